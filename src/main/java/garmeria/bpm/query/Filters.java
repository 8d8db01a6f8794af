/*
 * Builds SQL WHERE fragments from composable filter objects and runs them to collect matching
 * uids. Leaf filters (integer, boolean, string pattern, object reference, timestamp range) each
 * render a condition, and AllFilter, AnyFilter and NotFilter combine them by nesting their SQL
 * text. getSqlClauseFromFilter wraps the tree in a uid SELECT on a table and swaps the generic
 * LIKE escape clause for a MySQL or PostgreSQL form. DefaultFilterSkeleton executes that query,
 * appends subclass clauses and a LIMIT, and keeps only the uids its subclass says can be seen,
 * together with a count.
 */
package garmeria.bpm.query;

import garmeria.GarmeriaException;
import garmeria.Util;
import garmeria.bpm.ProcessManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class Filters {
	
	private final static Logger log = Logger.getLogger(Filters.class);

	/**
	 * The Java literal holds two backslash characters. StringTypeFilter writes this same text into
	 * its escape clause, and getSqlClauseFromFilter later searches for it.
	 */
	protected static final String ESCAPE_CHAR = "\\\\";
	/**
	 * Turns user search text into a LIKE pattern. Literal backslash, % and _ are escaped with one
	 * backslash, quotes are doubled, and the user wildcards * and ? become % and _. Order matters:
	 * _ is escaped before ? is converted, and % before * is converted, so only the user wildcards
	 * stay active. Example: a_b*c% becomes a\_b%c\%. Null is returned unchanged.
	 */
	protected static String convertCharsToSQLSafe(String s) {
		if (s==null) return s;
		
		String sqlSafeStr = s;
		
		// Escape pre-existing escape characters, % and '
		String escapeChar = ESCAPE_CHAR;
		// With the default constant, the escape used inside the pattern is one backslash, matching
		// the single character the SQL escape clause declares.
		if (ESCAPE_CHAR.equals("\\\\"))
			escapeChar = "\\";
		
		// Backslashes must be doubled first, otherwise the backslashes added by the following
		// replacements would be doubled too.
		sqlSafeStr = sqlSafeStr.replace(escapeChar, escapeChar + escapeChar);
		sqlSafeStr = sqlSafeStr.replace("%", escapeChar + "%");
		sqlSafeStr = sqlSafeStr.replace("'", "''");
		
		// Escape pre-existing _ caracters
		sqlSafeStr = sqlSafeStr.replace("_", escapeChar + "_");
		
		// * is a user wildcard equivalent to %
		sqlSafeStr = sqlSafeStr.replace("*", "%");
		
		// ? is a user wildcard equivalent to _
		sqlSafeStr = sqlSafeStr.replace("?", "_");
		
		return sqlSafeStr;
	}
	
	/**
	 * Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; it
	 * is used for equality tests, not LIKE patterns.
	 */
	private static String escapeStringLiteral(String s) {
		if (s == null) return s;
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Wraps the filter in a uid query on the given table. The leading (1=0) OR keeps the condition
	 * equivalent to the filter alone, while giving later appended clauses a fixed prefix.
	 */
	public static String getSqlClauseFromFilter(ProcessManager pm, String tableName, Filter filter) {
		String sql = "SELECT uid FROM " + tableName + " WHERE (1=0) OR (" + filter.getSqlWhere() + ")";
		// PostgreSQL reads the JDBC escape clause's '\\' as two characters: give it E'\\'
		String escapeClause = " escape E'\\\\'";
		try {

			// Only a driver name containing mysql switches to the plain literal. Any other driver,
			// or a failed metadata lookup, keeps the E-string form.
			if (pm.getConnection().getMetaData().getDriverName().toLowerCase().contains("mysql"))
				escapeClause = " escape '\\\\'";
		} catch (SQLException e) {
			log.warn("Fail to get database driver name, assuming postgresql.", e);
		}catch (Exception e) {
			log.warn("Fail to get database driver name, assuming postgresql.", e);
		}
		// Rewrites every escape clause produced by StringTypeFilter and leaves all other text
		// unchanged.
		sql = sql.replace(" {escape '\\\\'}", escapeClause);
		
		return sql;
	}
	
	/**
	 * Base for query results. Subclasses choose the extra SQL, the visibility check, and how
	 * stored uids become objects for get and subList.
	 */
	protected abstract static class DefaultFilterSkeleton{
		protected final static Logger log = Logger.getLogger(DefaultFilterSkeleton.class);
		
		/**
		 * Filled only by execute; holds the visible uids in query order.
		 */
		protected List<String> objectUids = new ArrayList<String>();
		protected int count = 0;
		/**
		 * Null, zero or a negative value means no LIMIT is added.
		 */
		protected Integer limit = null; 
	
		protected Filter filter;
		protected ProcessManager pm;
		
		public DefaultFilterSkeleton(ProcessManager pm, Integer limit){
			this.pm = pm;
			
			this.limit = limit;
		}
		
		public Integer getLimit() {
			return limit;
		}

		public void setLimit(Integer limit) {
			this.limit = limit;
		}

		/**
		 * setFilter must have been called first, since the query text comes from the filter. The
		 * LIMIT applies in SQL before canSeeObject runs, so count can end below the limit when
		 * rows are hidden. The result set and statement are closed, while the connection from the
		 * process manager is left open.
		 */
		protected void execute(String tableName, String uidColumnName) throws Exception{
			// Resets state so that a repeated execute replaces the previous result rather than
			// extending it.
			objectUids.clear();
			count = 0;
			
		    Connection conn = pm.getConnection();
			Statement st = null;
			ResultSet rs = null;
			
			try {
				st = conn.createStatement();
				String sql = getSqlClauseFromFilter(pm, tableName, filter);
				
				// Add additional where clause
				String additionalWhereClause = getAdditionalWhereClauses();
				if (additionalWhereClause != null ){
					// The appended text is raw SQL and must start with its own operator, e.g. "
					// AND x". Because AND binds tighter than OR, (1=0) OR (f) AND x reads as f AND
					// x.
					sql += additionalWhereClause;
				}
				
				// Add a limit
				if (limit != null && limit>0)
					sql += " LIMIT " + limit;
				
				log.debug(sql);
	
				rs = st.executeQuery(sql);
				while(rs.next())
				{
					String uid = rs.getString(uidColumnName);
					
					// Ensure we can see the object
					try{
						if (canSeeObject(uid)){
							objectUids.add(uid);
							
							count++;
						}
					}
					catch(Exception e){
						// Only a GarmeriaException whose message begins with this code is
						// swallowed, skipping that row; any other failure aborts the whole
						// execute.
						if (e instanceof GarmeriaException && e.getMessage().startsWith("EBK-172")){
							// The uid could not be found, skip it
						} else {
							throw e;
						}
					}
				}
			}
	        finally
	        {
	            if (rs != null) rs.close();
	            if (st != null) st.close();	          
	        }
		}
		
		public abstract String getAdditionalWhereClauses();
		
		public abstract Object get(int index);
		
		public abstract List<? extends Object> subList(int fromIndex, int toIndex);

		public abstract boolean canSeeObject(String uid) throws Exception;
		
		public int getCount() {
			return count;
		}
		
		public void  setFilter(Filter filter){
			this.filter = filter;
		}

		public Filter getFilter() {
			return filter;
		}
		
	}
	
	/**
	 * A condition that renders itself as a SQL boolean expression, without the WHERE keyword.
	 */
	public interface Filter {
		String getSqlWhere();
	}
	
	protected abstract static class PredicateFilter implements Filter {
		protected List<Filter> predicateList = null;
		
		public PredicateFilter(){
			predicateList = new ArrayList<Filter>();
		}
		
		/**
		 * Keeps the given list itself, so later changes to that list change the rendered SQL.
		 */
		public PredicateFilter(List<Filter> inclusionList) {
			predicateList = inclusionList;
		}
		
		/**
		 * Returns the live list, so callers can add or remove child filters in place.
		 */
		public List<Filter> modifyPredicateList() {
			return predicateList;
		}
	
		protected abstract String getSqlOperator();
		
		/**
		 * An empty list yields a condition that matches nothing, and a single child is returned
		 * without extra parentheses. Otherwise each child is parenthesised and joined, e.g. a, b,
		 * c under AllFilter give (a) AND (b) AND (c).
		 */
		public String getSqlWhere(){
			if (predicateList.size() == 0)
				return "(1=0)";
			if (predicateList.size() == 1)
				return predicateList.get(0).getSqlWhere();
			
			String returnValue = "(" + predicateList.get(0).getSqlWhere() + ")";
			
			for (int i = 1 ; i < predicateList.size(); i++) {
				Filter filter = predicateList.get(i);
				returnValue = returnValue + " " + getSqlOperator() + " (" + filter.getSqlWhere() + ")";
			}
			
			return returnValue;
		}
	}
	
	public static class AllFilter extends PredicateFilter {
		public AllFilter(){
		};
		
		public AllFilter(List<Filter> inclusionList) {
			super(inclusionList);
		}
		
		protected String getSqlOperator() {
			return "AND";
		}
	}
	
	public static class AnyFilter extends PredicateFilter {
		public AnyFilter(){
		};
		
		public AnyFilter(List<Filter> inclusionList) {
			super(inclusionList);
		}
		
		protected String getSqlOperator() {
			return "OR";
		}
	}

	public static class NotFilter implements Filter {
		private Filter filter;
		
		public NotFilter(Filter filter){
			this.filter = filter;
		}
	
		public String getSqlWhere(){
			// The parentheses make a combined child such as (a) OR (b) negate as a whole.
			return "NOT (" + filter.getSqlWhere() + ")";
		}

	}
	
	protected static class IntegerTypeFilter implements Filter {
		private int value;
		private String columnName;
		
		public IntegerTypeFilter(String columnName, int value) {
			this.columnName = columnName;
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
		
		public String getSqlWhere(){
			return columnName + " = " + value;
		}
	}
	
	public static class BooleanTypeFilter implements Filter {
		private boolean value;
		private String columnName;
		
		public BooleanTypeFilter(String columnName, boolean value) {
			this.columnName = columnName;
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}

		public void setValue(boolean value) {
			this.value = value;
		}
		
		public String getSqlWhere(){
			// True is written as 1 and false as 0, so the column is compared with numbers.
			return columnName + " = " + (value ? 1 : 0); // TODO double check how to correctly encode a true in SQL
		}
	}
	
	public static class StringTypeFilter implements Filter {
		private String value;
		private String columnName;
		
		/**
		 * The two-argument constructor passes false, so every constructor overwrites this initial
		 * value.
		 */
		private boolean isCaseInsensitive = true;
		
		public StringTypeFilter(String columnName, String value) {
			this(columnName, value, false);
		}

		public StringTypeFilter(String columnName, String value, boolean isCaseInsensitive) {
			this.columnName = columnName;
			this.value = value;
			this.isCaseInsensitive = isCaseInsensitive;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setCaseInsensitive(boolean isCaseInsensitive) {
			this.isCaseInsensitive = isCaseInsensitive;
		}
		
		public boolean isCaseInsensitive() {
			return isCaseInsensitive;
		}
	
		/**
		 * A null value tests for SQL null. Otherwise the method builds a LIKE test, lowering both
		 * sides when case-insensitive, and ends with a JDBC-style escape clause that
		 * getSqlClauseFromFilter rewrites per database.
		 */
		public String getSqlWhere(){
			String returnedVal = "";
			
			// Handle NULL value
			if (this.value == null)
				return columnName + " is null";
			
			if (isCaseInsensitive) {
				returnedVal += "lower(" + columnName + ") like lower('" + convertCharsToSQLSafe(value) + "')";
			} else {
				returnedVal += columnName + " like '" + convertCharsToSQLSafe(value) + "'";
			}
			
			// % = any string
			// _ = any character
			// \ = escape for %, _ and \
			// ex1 : blah_blah will match blahXblah 
			// ex2 : blah\_blah will ONLY match blah_blah and NOT blahXblah 
			returnedVal += " {escape '" + ESCAPE_CHAR + "'}";
			
			return returnedVal;
		}
	}
	
	/**
	 * Equality test on a single column; getSqlValue supplies the stored form of the value.
	 */
	protected static class ObjectFilter implements Filter {
		
		private String columnUidName;
		private Object value;

		public ObjectFilter(String columnUidName, Object value) {
			this.columnUidName = columnUidName;
			this.value = value;
		}

		public Object getValue() {
			return this.value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
		
		/**
		 * Returns null here, so this class on its own always renders an is null test; subclasses
		 * supply the real value.
		 */
		public String getSqlValue(){
			return null;
		}
	
		public String getSqlWhere(){
			// Handle NULL value
			String sqlValue = getSqlValue();
			if (sqlValue == null)
				return columnUidName + " is null";
			else
				return columnUidName + " = '" + escapeStringLiteral(sqlValue) + "'";
		}
	}
	
	public static class TimestampTypeFilter implements Filter {

		private String columnName;
		private Date minBound;
		private Date maxBound;
		
		public TimestampTypeFilter(String columnName, Date minBound, Date maxBound){
			this.columnName = columnName;
			this.minBound = minBound;
			this.maxBound = maxBound;
		}
		
		public Date getMinBound() {
			return minBound;
		}

		public void setMinBound(Date minBound) {
			this.minBound = minBound;
		}

		public Date getMaxBound() {
			return maxBound;
		}

		public void setMaxBound(Date maxBound) {
			this.maxBound = maxBound;
		}

		/**
		 * Bounds are inclusive and written in UTC as yyyy-MM-dd HH:mm:ss, and with no bounds the
		 * filter matches only null. A new formatter is created per call, so no formatter instance
		 * is shared between callers.
		 */
		public String getSqlWhere(){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(Util.getUtcTimeZone());
			
			if (minBound == null && maxBound == null)
				return columnName + " is null";
			
			if (minBound == null)
				return columnName + " <= '" + df.format(maxBound) + "'";
			
			if (maxBound == null)
				return columnName + " >= '" + df.format(minBound) + "'";
			
			return columnName + " >= '" + df.format(minBound) + "' AND " + columnName + " <= '" + df.format(maxBound) + "'";
		}
	}
}
