/*
 * Stores workflow definitions and their runtime state in a relational database through JDBC, and
 * launches and aborts activity instances on top of that store. Each thread keeps its own
 * connection, explicit-transaction flag and implicit-transaction flag in thread-local slots, which
 * getConnection fills lazily. Every write follows one pattern: when the thread has no transaction
 * open, the write opens an implicit one with a savepoint and commits or rolls it back itself;
 * otherwise the outcome is left to whoever opened the transaction. Activities, tokens and
 * variables are stored as XStream XML. Activities, activity instances and tokens loaded by uid are
 * kept in a per-manager Ehcache cache that deployActivity and rollbackTransaction empty. List
 * queries select uids first and then load each object through the single-object loaders.
 */
package garmeria.bpm;

import com.thoughtworks.xstream.XStream;

import garmeria.Session;
import garmeria.bpm.identity.IdentityManager;
import garmeria.bpm.query.Filters;
import garmeria.bpm.workflow.ActivityTaskSearchOptions;
import garmeria.bpm.workflow.TaskInstanceSummary;
import garmeria.bpm.workflow.TokenState;
import garmeria.config.ConfigClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;

public class ProcessManager {
    /**
     * Key passed to ConfigClient to fetch this manager's repository properties; dispose sets it
     * back to null.
     */
    protected String serviceId = null;
    /**
     * Lookup used by generateUid: the value of a leading digit is the index, so a UUID starting
     * with '7' gets LETTERS[7] as its first character.
     */
    private static final String[] LETTERS = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" };
    /**
     * Generated once per manager at construction and used only to make cacheName distinct from
     * that of every other manager.
     */
    private String uid = generateUid();
    /**
     * Set true only at the end of the public constructor and false in dispose; finalize reads it
     * to decide whether dispose still has to run.
     */
    protected boolean isOpen = false;
    /**
     * Name of this manager's own Ehcache region, so two managers in the same JVM never hand each
     * other cached activities, instances or tokens.
     */
    protected final String cacheName = "procmgr-" + uid;
    /**
     * Shared by all managers in the class loader; created once in the static block, with one cache
     * per manager registered under cacheName.
     */
    protected transient static CacheManager cacheMgr;
    protected Config config = null;
    protected IdentityManager im = null;
    protected Properties props = null;

    /**
     * Formatted with a node id and wrapped in % wildcards, then matched with LIKE against the
     * serialized variables_ column. Only rows whose stored XML contains this exact text match,
     * including the newline and the six-space indentation.
     */
    private static final String INITIATING_RECORD_CLAUSE =
      "<name>Initiating Record</name>\n" +
      "      <value class=\"string\">%s</value>\n" +
      "      <type>100</type>";

    /**
     * Inheritable, so a thread started while its parent holds a connection begins with the same
     * Connection object. The null initial value makes getConnection open a connection on first use
     * in each thread.
     */
    protected transient ThreadLocal<Connection> connection = new InheritableThreadLocal<Connection>(){
        protected synchronized Connection initialValue(){
            return null;
        }
    };

    /**
     * True only between a successful beginTransaction and the next commitTransaction or
     * rollbackTransaction on the same thread; remove() brings it back to the false initial value.
     */
    protected transient ThreadLocal<Boolean> transaction = new InheritableThreadLocal<Boolean>(){
        protected synchronized Boolean initialValue(){
            return false;
        }
    };

    /**
     * Set by a write method that opened its own savepoint because no transaction was active. While
     * it is set, nested writes on the same thread (saveActivityInstance calling saveToken,
     * deployActivity calling saveSubActivity) join that unit of work instead of committing
     * separately.
     */
    protected transient ThreadLocal<Boolean> isInImplicitTransaction = new InheritableThreadLocal<Boolean>(){
        protected synchronized Boolean initialValue(){
            return false;
        }
    };

    static {
        // CacheManager.create returns the process-wide singleton manager, so every ProcessManager
        // registers its cache in the same CacheManager.
        cacheMgr = CacheManager.create();
    }

    /**
     * Leaves configuration, identity manager and cache unset, and isOpen false, so finalize never
     * calls dispose for an instance built this way.
     */
    protected ProcessManager(){
    }

    public ProcessManager(String serviceId) throws Exception{
        // The order matters: reinit runs before the cache is added, so a configuration failure
        // throws before any cache is registered, and isOpen becomes true only once both steps have
        // succeeded.
        this.serviceId = serviceId;
        reinit();
        cacheMgr.addCache(cacheName);
        isOpen = true;
    }

    /**
     * Can be called again on a live manager to reload properties. It rebuilds Config, gives it a
     * back-reference to this manager, and instantiates and initializes a fresh identity manager.
     * The cache and the thread-local connections are left as they are.
     */
    public void reinit() throws Exception{
        props = ConfigClient.getRepositoryConfig(serviceId);
        config = new Config(props);
        config.setPm(this);
        // The class name comes from the bpm.identityManager.class property and is loaded through
        // the calling thread's context class loader. newInstance requires the class to have an
        // accessible no-argument constructor.
        im = (IdentityManager) Class.forName(config.getProperty("bpm.identityManager.class").trim(),
                                             true,
                                             Thread.currentThread().getContextClassLoader()).newInstance();
        im.init(config);
    }

    public String getServiceId() {
        return serviceId;
    }

    protected boolean isInImplicitTransaction(){
      return isInImplicitTransaction.get();
    }

    public static void clearThreadLocals(){

    }

    /**
     * Exceptions from removing the cache are swallowed. cleanUp still runs in finally, so the
     * calling thread's connection is closed even when the cache is already gone. Only the calling
     * thread's thread-local slots are cleared; other threads keep theirs.
     */
    public void dispose(){
        try{
            cacheMgr.removeCache(cacheName);
            isOpen = false;
            serviceId = null;
        } catch(Exception e){
            ;
        }finally{
            cleanUp();
        }
    }

    /**
     * Performs cleanup operations such as freeing underlying connection.
     * This method is automatically invoked by dispose().
     */
    public void cleanUp(){
        // Acts only on the calling thread: its connection is closed and its explicit and implicit
        // transaction flags reset, so a transaction left open on this thread is dropped with the
        // connection.
        freeConnection();
        connection.remove();
        transaction.remove();
        isInImplicitTransaction.remove();
    }

    /**
     * A failure to close is printed, not thrown. The finally block empties the slot anyway, so the
     * next getConnection on this thread opens a fresh connection.
     */
    protected void freeConnection(){
        Connection conn = connection.get();
        try{
            if(conn != null){
                conn.close();
                conn = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            connection.remove();
        }
    }

   /**
     * Acquires a connection for the current thread. A new connection is
     * opened when none is held, when the held one is closed, or when a
     * non-PostgreSQL connection fails its validity check.
     *
     * @return
     *      An <code>Open</code> <code>Connection</code> specific to the current
     *      thread.
     */
    public synchronized Connection getConnection() throws Exception{
        // Synchronized on the manager, so only one thread at a time checks or replaces its
        // connection, though each thread still gets only its own slot. A missing or closed
        // connection is replaced outright.
        if(connection.get() == null || connection.get().isClosed()){
            connection.set(getDatabaseConnection());
        }else{
            try{
                /**
                 * Do not test PostgreSQL connections.
                 */
                if(!connection.get().getMetaData().getDatabaseProductName().equals("PostgreSQL")){
                    if(!connection.get().isValid(3)){
                        Connection invalid = connection.get();
                        connection.set(getDatabaseConnection());
                        invalid.close();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return connection.get();
    }

    /**
     * Used to mark the beginning of a transaction within the current
     * ProcessManager context. The method returns before the transaction is
     * committed. This method autosets the AutoCommit of the underlying
     * Connection to <code>false</code>. Mark the transaction for ending
     * by explicitly calling commitTransaction or rollbackTransaction, upon
     * which subsequently, the <code>AutoCommit</code> is automatically
     * set to <code>true</code>, irrespective of the originating boolean value for
     * <code>AutoCommit</code> before <code>beginTransaction()</code> is invoked.
     * Does nothing if a transaction is already in progress.
     *
     * @throws Exception
     *              If the <code>AutoCommit</code> of the underlying
     *              <code>Connection</code> cannot be set to <code>false</code>.
     */
    public void beginTransaction() throws Exception{
        // A second call while a transaction is open does nothing. The flag is set only after
        // auto-commit has been turned off, so a failure leaves isInTransaction false and the
        // caller sees the wrapped SQLException.
        if(!isInTransaction()){
            Connection c = getConnection();
            try{
                c.setAutoCommit(false);
            }catch (SQLException sqle){
                sqle.printStackTrace();
                throw new Exception("Failed to begin transaction.", sqle);
            }
            transaction.set(true);
        }
    }

    /**
     * Per-thread: a thread that never called beginTransaction reads false from the initial value.
     */
    public boolean isInTransaction(){
        return this.transaction.get();
    }

    /**
     * Commits the current transactions and is used in conjunction with
     * <code>beginTransaction()</code>. This method autosets the AutoCommit of the
     * underlying Connection to <code>true</code> and the <code>transaction</code>
     * of the <code>ProcessManager</code>  to <code>false</code>
     *
     * @throws SQLException
     *              If the commit or the reset of <code>AutoCommit</code> fails.
     */
    public void commitTransaction() throws SQLException{
        // With no connection on this thread there is nothing to commit, but the finally block
        // still clears the flag. A failed commit also clears it, so only the connection state, not
        // the flag, tells rollbackTransaction what to undo.
        try{
            if(this.connection.get() != null){
                this.connection.get().commit();
                try{
                    this.connection.get().setAutoCommit(true);
                }catch (SQLException sqle){
                    sqle.printStackTrace();
                    throw sqle;
                }
            }
        }catch (SQLException sqle){
            sqle.printStackTrace();
                throw sqle;
        }finally{
            transaction.remove();
        }
    }

    /**
     * Rolls back the current transactions and is used in conjunction with
     * <code>beginTransaction()</code>. This method autosets the AutoCommit of the
     * underlying Connection to <code>true</code> and the <code>transaction</code>
     * of the <code>ProcessManager</code>  to <code>false</code>
     *
     * @throws SQLException
     *              If the rollback or the reset of <code>AutoCommit</code> fails.
     */
    public void rollbackTransaction() throws SQLException{
        // Mirrors commitTransaction, but in its finally block also empties this manager's whole
        // cache. Later lookups then reload from the database instead of returning objects cached
        // during the rolled-back work. The cache is shared by every thread using this manager, so
        // their entries are dropped too.
        try{
            if (this.connection.get() != null){
                this.connection.get().rollback();
                try{
                    this.connection.get().setAutoCommit(true);
                }catch(SQLException sqle){
                    sqle.printStackTrace();
                    throw sqle;
                }
            }
        }catch (SQLException sqle){
            sqle.printStackTrace();
            throw sqle;
        }finally{
            transaction.remove();
            cacheMgr.getCache(cacheName).removeAll();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try{
            if(isOpen){
                dispose();
            }
        }finally{
            super.finalize();
        }
    }

    /**
     * Loads the driver class named in Config so it can register with DriverManager, then connects
     * with the configured URL, user and decrypted password. Auto-commit is set explicitly so every
     * new connection starts outside a transaction. Any failure is printed to stderr and rethrown.
     */
    private Connection getDatabaseConnection() throws Exception{
        Connection con = null;
        try{
            Class.forName (config.databaseDriverName).newInstance ();
            con = DriverManager.getConnection(config.jdbcUrl, config.databaseUser, config.getDecryptedDatabasePassword());
            con.setAutoCommit(true);
        }catch(Exception e){
            System.err.println ("Exception: " + e.getMessage());
            throw e;
        }
        return con;
    }
    
    /**
     * Picks the row with the newest ts for the task. If several rows share that timestamp, the
     * first one the database returns wins. No rows gives null, which getNextActorInRoundRobinAlgo
     * treats as a task never assigned before.
     */
    public String getLastActorForTask(Task task) throws Exception{
    	Connection connection = this.getConnection();
        String sql = "select last_actor from task_last_actor where task_uid = ? and ts = (select max(ts) from task_last_actor where task_uid = ?) ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        String lastActorForTask = null;

        try{
        	pst = connection.prepareStatement(sql);
            pst.setString(1, task.getUid());
            pst.setString(2, task.getUid());
            
            rs = pst.executeQuery();
            if(rs.next()){
            	lastActorForTask = rs.getString(1);
                  
            }//end of if(rs.next()) 
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally{
            try{
                if(rs != null){
                    rs.close();
                }
                
                if(pst != null){
                    pst.close();
                }
            } catch(Exception ee){ee.printStackTrace();}
        }
        return lastActorForTask;
    }
    
    /**
     * Appends a new row stamped with the current time in UTC rather than updating an old one, so
     * the table keeps the whole assignment history and getLastActorForTask picks the newest row.
     */
    public synchronized void saveLastActorForTask(Task task, String lastActor) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql =
            "insert into task_last_actor(task_uid, last_actor, ts) values (?, ?, ?)";
        PreparedStatement pst = null;
        	
            try{
                // Opens an implicit transaction only when the caller began none and no enclosing
                // write on this thread already opened one. savepoint stays null otherwise, and
                // that null is what the commit and rollback branches below test, so only the call
                // that opened the unit of work ends it.
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, task.getUid());
                pst.setString(2, lastActor);
                pst.setTimestamp(3, new Timestamp(new Date().getTime()), garmeria.Util.getUtcCalendar());
                
                pst.execute();
                     
                // Commits only when this call opened the implicit transaction. It then restores
                // auto-commit and clears the implicit flag, so the thread's next write starts its
                // own unit of work.
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                // Rolls back only to the savepoint this call set and restores auto-commit. Errors
                // from the rollback itself are swallowed so the caller receives the original
                // exception, and the implicit flag is cleared in finally whatever happens.
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }	
    }
        
    /**
     * Static, so no manager or connection is needed. It wraps each non-null Properties from the
     * configuration service in a Config, and null entries are skipped, so the list may be shorter
     * than the number of repositories.
     */
    public static List<Config> getAllConfigs() throws Exception{
        List<Config> configs = new ArrayList<Config>();
        List<Properties> allProps = ConfigClient.getRepositoryConfigs();

        for(Properties p : allProps){
            if(p != null){
                configs.add(new Config(p));
            }
        }

        return configs;
    }


    public ActivityInstance launch(Activity activity, String actor, String activityInstanceName) throws Exception{
        // The identity manager decides whether the actor may launch; a refusal throws before
        // anything is created or written.
        if(im.canLaunchActivityInstance(actor)){

            ActivityInstance ai = new ActivityInstance(activity, actor, this);
            ai.setName(activityInstanceName);

            Map<String, Variable> variables = activity.getVariables();
            // Each definition variable is copied into a fresh Variable marked STATUS_NEW, carrying
            // its name, type, lookup settings and default value. If setValue rejects the default,
            // the error is printed and the variable is still added without it.
            for(Variable v :  variables.values()){
                Variable newV = new Variable();
                newV.setName(v.getName());
                newV.setType(v.getType());
                newV.setStatus(Variable.STATUS_NEW);
                newV.setHasLookupValues(v.hasLookupValues());
                newV.setAllowNonMatchingValues(v.allowNonMatchingValues());
                newV.setLookupValues(v.getLookupValues());
                try{
                    newV.setValue(v.getValue());
                }catch(Exception e){
                    e.printStackTrace();
                }
                ai.addVariable(newV);
            }

            // The instance, and through it the root token, is written before activity.enter moves
            // the root token, so the instance row exists by the time the process starts running.
            saveActivityInstance(ai);
            activity.enter(ai.getRootToken());
            return ai;
        }else{
            throw new Exception("Actor is not authorized to launch new Activity instances");
        }
    }

    /**
     * Same steps as the named overload, except no name is set, so saveActivityInstance gives the
     * instance the default "<activity name> - <launch date>" name.
     */
    public ActivityInstance launch(Activity activity, String actor) throws Exception{
        if(im.canLaunchActivityInstance(actor)){

            ActivityInstance ai = new ActivityInstance(activity, actor, this);

            Map<String, Variable> variables = activity.getVariables();
            for(Variable v :  variables.values()){
                Variable newV = new Variable();
                newV.setName(v.getName());
                newV.setType(v.getType());
                newV.setStatus(Variable.STATUS_NEW);
                newV.setHasLookupValues(v.hasLookupValues());
                newV.setAllowNonMatchingValues(v.allowNonMatchingValues());
                newV.setLookupValues(v.getLookupValues());
                try{
                    newV.setValue(v.getValue());
                }catch(Exception e){
                    e.printStackTrace();
                }
                ai.addVariable(newV);
            }

            saveActivityInstance(ai);
            activity.enter(ai.getRootToken());
            return ai;
        }else{
            throw new Exception("Actor is not authorized to launch new Activity instances");
        }
    }

    /**
     * Defaults are copied first and the caller's map is applied to the root token afterwards, so
     * for a shared name the map's value is the last one set. The map must not be null, because its
     * keys are iterated without a check.
     */
    public ActivityInstance launch(Activity activity, String actor, Map<String, Object> varName_Values) throws Exception{
        if(im.canLaunchActivityInstance(actor)){

            ActivityInstance ai = new ActivityInstance(activity, actor, this);

            Map<String, Variable> variables = activity.getVariables();
            for(Variable v :  variables.values()){
                Variable newV = new Variable();
                newV.setName(v.getName());
                newV.setType(v.getType());
                newV.setStatus(Variable.STATUS_NEW);
                newV.setHasLookupValues(v.hasLookupValues());
                newV.setAllowNonMatchingValues(v.allowNonMatchingValues());
                newV.setLookupValues(v.getLookupValues());
                try{
                    newV.setValue(v.getValue());
                }catch(Exception e){
                    e.printStackTrace();
                }
                ai.addVariable(newV);
            }

            for(String varName : varName_Values.keySet()){
                Object val = varName_Values.get(varName);
                ai.getRootToken().setValue(varName, val);
            }

            saveActivityInstance(ai);
            activity.enter(ai.getRootToken());
            return ai;
        }else{
            throw new Exception("Actor is not authorized to launch new Activity instances");
        }
    }

    /**
     * Combines the named and initial-values overloads: the name is set on the new instance, then
     * defaults are copied, then the map's values are applied to the root token.
     */
    public ActivityInstance launch(Activity activity, String actor, Map<String, Object> varName_Values, String activityInstanceName) throws Exception{
        if(im.canLaunchActivityInstance(actor)){

            ActivityInstance ai = new ActivityInstance(activity, actor, this);
            ai.setName(activityInstanceName);

            Map<String, Variable> variables = activity.getVariables();
            for(Variable v :  variables.values()){
                Variable newV = new Variable();
                newV.setName(v.getName());
                newV.setType(v.getType());
                newV.setStatus(Variable.STATUS_NEW);
                newV.setHasLookupValues(v.hasLookupValues());
                newV.setAllowNonMatchingValues(v.allowNonMatchingValues());
                newV.setLookupValues(v.getLookupValues());
                try{
                    newV.setValue(v.getValue());
                }catch(Exception e){
                    e.printStackTrace();
                }
                ai.addVariable(newV);
            }

            for(String varName : varName_Values.keySet()){
                Object val = varName_Values.get(varName);
                ai.getRootToken().setValue(varName, val);
            }

            saveActivityInstance(ai);
            activity.enter(ai.getRootToken());
            return ai;
        }else{
            throw new Exception("Actor is not authorized to launch new Activity instances");
        }
    }

    /**
     * Permission is checked first. A completed instance (completedWhen set) is refused. Otherwise
     * the root token is marked aborted, and its abort date is copied onto the instance before
     * saving.
     */
    public void abort(ActivityInstance ai, String actor) throws Exception{
        if(im.canAbortActivityInstance(actor)){
            if(ai.getCompletedWhen() == null){
                ai.getRootToken().setState(Token.STATE_ABORTED);
                ai.getRootToken().setDateAborted(new Date());
                ai.setAborted(true);
                ai.setAbortedWhen(ai.getRootToken().getDateAborted());
                ai.setAbortedBy(actor);
                saveActivityInstance(ai);

                // Pending work is removed after the instance is saved: each uncompleted task
                // instance loses its unexecuted escalations before the task row itself is deleted,
                // then pending wait instances are deleted. Without beginTransaction around the
                // call, each save and delete commits separately.
                List<TaskInstance> taskInstances = getUncompletedTaskInstancesByActivityInstance(ai);
                for(TaskInstance ti : taskInstances){
                    deleteAllUnexecutedEscalationInstancesForTaskInstance(ti);
                    deleteTaskInstance(ti);
                }

                List<WaitInstance> waitInstances = getUncompletedWaitInstancesByActivityInstance(ai);
                for(WaitInstance wi : waitInstances){
                    deleteWaitInstance(wi);
                }

            }else{
                throw new Exception("Activity Instance has been completed.");
            }
        }else{
            throw new Exception("Actor is not authorized to abort new Activity instances");
        }
    }

    /**
     * Parses the JSON into an Activity and hands it to the object overload, so all versioning and
     * uid renewal happen there.
     */
    public void deployActivity(String jsonSrc) throws Exception{
        Activity activity = fromJSON(jsonSrc);
        deployActivity(activity);
    }

    /**
     * An activity that was loaded from the repository (isNew false) empties the whole cache first.
     * The activity and its nested parts then get fresh uids and isNew is forced true, so every
     * deploy inserts a new row rather than overwriting the old version.
     */
    public synchronized void deployActivity(Activity activity) throws Exception{
        if(!activity.isNew){
            cacheMgr.getCache(cacheName).removeAll();
        }
        regenerateObjectUids(activity);
        activity.isNew = true;
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        // Looks only at top-level rows (is_sub = 0) with the same name, since sub-activity rows
        // always carry version -1.
        String sql0 = "select max(version) from activity where name = ? and is_sub = 0";
        ResultSet rs = null;

        int latestVersion = 0;

        String sql = null;
        
        if(activity.isNew){
            sql = "insert into activity (name, version, activity_graph, description, uid) values (?, ?, ?, ?, ?)";
        }else {
            sql = "update activity set name=?, version=?, activity_graph=?, description=? where uid = ?";
        }
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql0);
                pst.setString(1, activity.getName());
                rs = pst.executeQuery();
                // With no earlier version, max() still returns one row holding NULL, and getInt
                // reads that as 0, so the first deployment gets version 1; existing versions 1 and
                // 2 give version 3.
                if(rs.next()){
                    latestVersion = rs.getInt(1);
                }
                rs.close();
                pst.close();

                pst = connection.prepareStatement(sql);
                pst.setString(1, activity.getName());
                pst.setInt(2, latestVersion + 1);
                // The version is set on the object before serialization, so the XML stored in
                // activity_graph carries the same version as the version column.
                activity.setVersion(latestVersion + 1);
                XStream xstream = new XStream();
                String xml = xstream.toXML(activity);
                pst.setString(3, xml);
                pst.setString(4, activity.getDescription());
                pst.setString(5, activity.getUid());
                pst.execute();

                // Every activity nested anywhere in the flows is written as its own row inside the
                // same implicit or explicit transaction as the parent, so a failure rolls back the
                // parent insert too when this call opened the savepoint.
                Set<Activity> subActivities = getSubActivitiesDeeply(activity);
                for(Activity subActivity : subActivities){
                    saveSubActivity(subActivity);
                }
                
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(rs != null){
                        rs.close();
                    }
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Nested activities are always stored with version -1 and is_sub = 1. That keeps them out of
     * every lookup that filters on is_sub = 0, while getActivityByUid can still load them.
     */
    protected synchronized void saveSubActivity(Activity activity) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(activity.isNew){
            sql = "insert into activity (name, version, activity_graph, description,  is_sub, uid) values (?, ?, ?, ?, ?, ?)";
        }else{
            sql = "update activity set name=?, version=?, activity_graph=?, description=?, is_sub=? where uid = ?";
        }
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, activity.getName());
                pst.setInt(2, -1);
                activity.setVersion(-1);
                XStream xstream = new XStream();
                String xml = xstream.toXML(activity);
                pst.setString(3, xml);
                pst.setString(4, activity.getDescription());
                pst.setInt(5, 1);                
                pst.setString(6, activity.getUid());

                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Resolves the uid of the row with this name and version, then deletes that row. The lookup
     * does not filter on is_sub. An unknown name or version finds no uid and deletes nothing,
     * without error. The cache is not touched, so a copy already loaded by uid is still returned
     * by getActivityByUid.
     */
    public synchronized void undeployActivity(String activityName, int version) throws Exception{
        Connection connection = this.getConnection();

        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql1 = "select uid from activity where name = ? and version = ?";
        String sql2 = "delete from activity where uid = ?";
        String uid = null;
        PreparedStatement pst1 = null;
        ResultSet rs1 = null;
        PreparedStatement pst2 = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst1 = connection.prepareStatement(sql1);                

                pst1.setString(1, activityName);
                pst1.setInt(2, version);
                rs1 = pst1.executeQuery();
                if(rs1.next()){
                    uid = rs1.getString(1);
                }
                rs1.close();
                pst1.close();

                if(uid != null){
                    pst2 = connection.prepareStatement(sql2);
                    pst2.setString(1, uid);
                    pst2.execute();
                }
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(rs1 != null){
                        rs1.close();
                    }
                    if(pst1 != null){
                        pst1.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
                try{
                    if(pst2 != null){
                        pst2.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Collects only the endpoints of this activity's own flows, one level deep. An action that is
     * neither the source nor the target of any flow is not included.
     */
    private Set<BaseAction> getChildBaseActions(Activity activity){
        Set<BaseAction> baseActions = new HashSet<BaseAction>();

        for(Flow f : activity.getFlows()){
            if(f.getFrom() != null){
                baseActions.add(f.getFrom());
            }
            if(f.getTo() != null){
                baseActions.add(f.getTo());
            }
        }

        return baseActions;
    }


    /**
     * Adds every flow endpoint and, when an endpoint is itself an Activity, that activity's
     * endpoints too, at any depth. The nesting must be acyclic: an activity reachable from itself
     * would recurse until the stack overflows.
     */
    public Set<BaseAction> getChildBaseActionsDeeply(Activity activity){
        Set<BaseAction> baseActions = new HashSet<BaseAction>();

        for(Flow f : activity.getFlows()){
            if(f.getFrom() != null){
                baseActions.add(f.getFrom());
                if(f.getFrom() instanceof Activity){
                    baseActions.addAll(getChildBaseActionsDeeply((Activity) f.getFrom()));
                }
            }
            if(f.getTo() != null){
                baseActions.add(f.getTo());
                if(f.getTo() instanceof Activity){
                    baseActions.addAll(getChildBaseActionsDeeply((Activity) f.getTo()));
                }
            }
        }

        return baseActions;
    }

    /**
     * Same walk as getChildBaseActionsDeeply, but keeps only endpoints that are Activities, so
     * deployActivity can store each nested activity as its own row.
     */
    public Set<Activity> getSubActivitiesDeeply(Activity activity){
        Set<Activity> subActivities = new HashSet<Activity>();

        for(Flow f : activity.getFlows()){
            if(f.getFrom() != null && f.getFrom() instanceof Activity){
                subActivities.add((Activity) f.getFrom());
                subActivities.addAll(getSubActivitiesDeeply((Activity) f.getFrom()));
            }
            if(f.getTo() != null && f.getTo() instanceof Activity){
                subActivities.add((Activity) f.getTo());
                subActivities.addAll(getSubActivitiesDeeply((Activity) f.getTo()));
            }
        }

        return subActivities;
    }
    /**
     * Looks in the cache first. On a miss it loads the row, resolves the definition through
     * getActivityByUid, and records only the root token's uid without loading the token. Because
     * of that, getTokenByUid can call back here without looping. An unknown uid returns null and
     * caches nothing.
     */
    public ActivityInstance getActivityInstance(String activityInstanceUid) throws Exception{
        Cache cache = cacheMgr.getCache(cacheName);
        Element element = null;
        if(cache != null){
            element = cache.get(activityInstanceUid);
            if(element != null){
                ActivityInstance cached = (ActivityInstance) element.getObjectValue();
                if(cached != null){
                    return cached;
                }
            }
        }

        Connection connection = this.getConnection();
        String sql = "select * from activity_instance where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        ActivityInstance ai = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityInstanceUid);
            rs = pst.executeQuery();
            if(rs.next()){
                ai  = new ActivityInstance();
                ai.setPm(this);                

                ai.setUid(rs.getString("uid"));

                String activityUid = rs.getString("activity_uid");
                if(activityUid != null){
                    ai.setActivity(getActivityByUid(activityUid));
                }

                String rootTokenUid = rs.getString("root_token_uid");
                if(rootTokenUid != null){
                    ai.rootToken = null;
                    ai.rootTokenUid = rootTokenUid;
                }

                ai.setLaunchedBy(rs.getString("launched_by"));

                // Timestamps are read with the same UTC calendar the save methods use for writing,
                // so a stored instant comes back unchanged whatever the JVM time zone is.
                if(rs.getTimestamp("launched_when", garmeria.Util.getUtcCalendar()) == null){
                    ai.setLaunchedWhen(null);
                }else{
                    ai.setLaunchedWhen(new Date(rs.getTimestamp("launched_when", garmeria.Util.getUtcCalendar()).getTime()));
                }

                ai.setCompleted(rs.getBoolean("completed"));
                
                if(rs.getTimestamp("completed_when", garmeria.Util.getUtcCalendar()) == null){
                    ai.setCompletedWhen(null);
                }else{
                    ai.setCompletedWhen(new Date(rs.getTimestamp("completed_when", garmeria.Util.getUtcCalendar()).getTime()));
                }

                ai.setAborted(rs.getBoolean("aborted"));
                
                if(rs.getTimestamp("aborted_when", garmeria.Util.getUtcCalendar()) == null){
                    ai.setAbortedWhen(null);
                }else{
                    ai.setAbortedWhen(new Date(rs.getTimestamp("aborted_when", garmeria.Util.getUtcCalendar()).getTime()));
                }

                ai.setAbortedBy(rs.getString("aborted_by"));

                ai.setName(rs.getString("name"));
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }
                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        // The loaded instance is cached under its uid and marked not new, so a later
        // saveActivityInstance issues an update instead of a second insert.
        if(ai != null){
            element = new Element(ai.getUid(), ai);
            cache.put(element);
            ai.isNew = false;
        }
        return ai;
    }

    /**
     * The query only selects uids of instances neither completed nor aborted; each one is then
     * loaded through getActivityInstance, costing one query per instance on a cache miss.
     */
    public List<ActivityInstance> getUncompletedActivityInstances() throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity_instance where completed = 0 and aborted = 0 ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<ActivityInstance> ais = new LinkedList<ActivityInstance>();

        try{
            pst = connection.prepareStatement(sql);            

            rs = pst.executeQuery();

            while(rs.next()){
                String aiUid = rs.getString(1);
                ActivityInstance ai = this.getActivityInstance(aiUid);
                if(ai != null){
                    ais.add(ai);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return ais;
    }

    /**
     * Loads every stored instance, one getActivityInstance call per uid.
     * getActivityInstanceByFilter also uses it when no criteria are set.
     */
    public List<ActivityInstance> getAllActivityInstances() throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity_instance";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<ActivityInstance> ais = new LinkedList<ActivityInstance>();

        try{
            pst = connection.prepareStatement(sql);

            rs = pst.executeQuery();

            while(rs.next()){
                String aiUid = rs.getString(1);
                ActivityInstance ai = this.getActivityInstance(aiUid);
                if(ai != null){
                    ais.add(ai);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return ais;
    }

    /**
     * Matches on the definition's uid, so only instances of that exact deployed version are
     * returned, not those of other versions with the same name.
     */
    public List<ActivityInstance> getActivityInstancesByActivity(Activity activity) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity_instance where activity_uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<ActivityInstance> ais = new LinkedList<ActivityInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activity.getUid());
            rs = pst.executeQuery();

            while(rs.next()){
                String aiUid = rs.getString(1);
                ActivityInstance ai = this.getActivityInstance(aiUid);
                if(ai != null){
                    ais.add(ai);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return ais;
    }

    /**
     * Cache first. On a miss the stored XML graph is deserialized with XStream. A missing row or a
     * NULL graph returns null.
     */
    public Activity getActivityByUid(String activityUid) throws Exception{
        Cache cache = cacheMgr.getCache(cacheName);
        Element element = null;
        if(cache != null){
            element  = cache.get(activityUid);
            if(element != null){
                Activity cached = (Activity) element.getObjectValue();
                if(cached != null){
                    return cached;
                }
            }
        }

        Connection connection = this.getConnection();
        String sql = "select activity_graph from activity where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Activity activity = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityUid);
            rs = pst.executeQuery();
            if(rs.next()){
                String xml = rs.getString(1);
                if(xml != null){
                    XStream xstream = new XStream();
                    activity = (Activity) xstream.fromXML(xml);
                }
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        // The cache key is the uid inside the deserialized object, not the uid passed in. isNew is
        // set false, which deployActivity later reads to decide whether to empty the cache.
        if(activity != null){
            element = new Element(activity.getUid(), activity);
            cache.put(element);            
            activity.isNew = false;
        }
        return activity;
    }

    /**
     * Returns the highest top-level version of the named activity, or null when no top-level row
     * has that name.
     */
    public Activity getActivityByName(String activityName) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity where is_sub = 0 and name = ? and version = (select max(version) from activity where name = ? and is_sub = 0) ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Activity activity = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityName);
            pst.setString(2, activityName);
            rs = pst.executeQuery();
            if(rs.next()){
                String activityUid = rs.getString(1);
                activity = getActivityByUid(activityUid);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return activity;
    }

    /**
     * Only top-level rows can match, so a version of -1 (the sub-activity marker) never finds
     * anything here.
     */
    public Activity getActivityByNameAndVersion(String activityName, int version) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity where is_sub = 0 and name = ? and version = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Activity activity = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityName);
            pst.setInt(2, version);
            rs = pst.executeQuery();
            if(rs.next()){
                String activityUid = rs.getString(1);
                activity = getActivityByUid(activityUid);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return activity;
    }

    /**
     * Each top-level name appears once, in ascending order, however many versions of it are
     * deployed.
     */
    public List<String> getAllActivityNames() throws Exception{
        Connection connection = this.getConnection();
        String sql = "select distinct(name) from activity where is_sub = 0 order by name asc";
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<String> names = new LinkedList<String>();
        try{
            pst = connection.prepareStatement(sql);
            rs = pst.executeQuery();
            while(rs.next()){
                names.add(rs.getString(1));    
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return names;
    }

    public List<Activity> getAllActivities() throws Exception{
        Connection connection = this.getConnection();
        // Both keys sort ascending: names alphabetically, and versions oldest first within each
        // name.
        String sql = "select uid from activity where is_sub = 0 order by name, version asc";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Activity activity = null;
        List<Activity> activities = new ArrayList<Activity>();

        try{
            pst = connection.prepareStatement(sql);
            rs = pst.executeQuery();
            while(rs.next()){
                activity = getActivityByUid(rs.getString(1));
                activities.add(activity);
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return activities;
    }

    /**
     * Versions come oldest first, so the last element is the one getActivityByName would return.
     */
    public List<Activity> getActivitiesByName(String activityName) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from activity where is_sub = 0 and name = ? order by version asc";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Activity activity = null;
        List<Activity> activities = new ArrayList<Activity>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityName);
            rs = pst.executeQuery();
            while(rs.next()){
                activity = getActivityByUid(rs.getString(1));
                activities.add(activity);
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return activities;
    }

    /**
     * Not cached, so every call builds a new TaskInstance. Its activity instance, definition and
     * token come through the cached loaders, so they are shared objects.
     */
    public TaskInstance getTaskInstanceByUid(String taskInstanceUid) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select * from task_instance where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        TaskInstance ti = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, taskInstanceUid);
            rs = pst.executeQuery();
            if(rs.next()){
                ti = new TaskInstance();
                
                ti.setUid(rs.getString("uid"));

                String aiUid = rs.getString("activity_instance_uid");
                if(aiUid != null){
                    ti.setAi(getActivityInstance(aiUid));
                }

                String activityUid = rs.getString("activity_uid");
                if(activityUid != null){
                    ti.setActivity(getActivityByUid(activityUid));
                }

                String tokenUid = rs.getString("token_uid");
                if(tokenUid != null){
                    ti.setToken(getTokenByUid(tokenUid));
                }

                if(rs.getTimestamp("date_entered", garmeria.Util.getUtcCalendar()) == null){
                    ti.setDateEntered(null);
                }else{
                    ti.setDateEntered(new Date(rs.getTimestamp("date_entered", garmeria.Util.getUtcCalendar()).getTime()));
                }

                // The task is found by searching the definition's action graph for the stored uid.
                // If the definition could not be loaded, the task is left unset.
                String taskUid = rs.getString("task_uid");
                if(taskUid == null){
                    ti.task = null;
                }else if(ti.activity != null){
                    ti.task = (Task) this.getBaseActionByUidFromActivity(ti.activity, taskUid);
                }

                ti.swimlane = rs.getString("swimlane");
                
                if(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()) == null){
                    ti.setDateStarted(null);
                }else{
                    ti.setDateStarted(new Date(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()).getTime()));
                }

                if(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()) == null){
                    ti.setDateCompleted(null);
                }else{
                    ti.setDateCompleted(new Date(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()).getTime()));
                }

                ti.actor = rs.getString("actor");

                ti.group = rs.getString("group_");

                ti.actualCost = rs.getLong("actual_cost");

                XStream xstream = new XStream();
                String xml = rs.getString("variables_");
                // The variables column holds the XStream XML written by saveTaskInstance and is
                // read back as a raw Map.
                ti.variables = (Map) xstream.fromXML(xml);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        // Marked not new so that saveTaskInstance on the returned object updates the existing row.
        if(ti != null){
            ti.isNew = false;
        }
        return ti;
    }

    /**
     * Builds a new WaitInstance on each call. Token, definition and activity instance come through
     * the loaders, and the wait action is found in the definition's graph by uid, so it stays
     * unset when the definition is missing.
     */
    public WaitInstance getWaitInstanceByUid(String waitInstanceUid) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select * from wait_instance where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        WaitInstance wi = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, waitInstanceUid);
            rs = pst.executeQuery();
            if(rs.next()){
                wi = new WaitInstance();
                wi.setUid(rs.getString("uid"));

                String tokenUid = rs.getString("token_uid");
                if(tokenUid != null){
                    wi.setToken(getTokenByUid(tokenUid));
                }

                String activityUid = rs.getString("activity_uid");
                if(activityUid != null){
                    wi.setActivity(getActivityByUid(activityUid));
                }

                String aiUid = rs.getString("activity_instance_uid");
                if(aiUid != null){
                    wi.setAi(getActivityInstance(aiUid));
                }

                String waitUid = rs.getString("wait_uid");
                if(waitUid == null){
                    wi.waitAction = null;
                }else if(wi.activity != null){
                    wi.waitAction = (Wait) this.getBaseActionByUidFromActivity(wi.activity, waitUid);
                }

                if(rs.getTimestamp("fixed_date", garmeria.Util.getUtcCalendar()) == null){
                    wi.fixedDate = null;
                }else{
                    wi.fixedDate = new Date(rs.getTimestamp("fixed_date", garmeria.Util.getUtcCalendar()).getTime());
                }

                wi.useDynamicDate = rs.getBoolean("use_dynamic_date");
                wi.dynamicDate = rs.getString("dynamic_date");
                wi.leadTime = rs.getInt("lead_time");
                wi.onEvaluate = rs.getString("on_evaluate");

                if(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()) == null){
                    wi.setDateStarted(null);
                }else{
                    wi.setDateStarted(new Date(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()).getTime()));
                }

                if(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()) == null){
                    wi.setDateCompleted(null);
                }else{
                    wi.setDateCompleted(new Date(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()).getTime()));
                }

                // The state column is copied as the raw integer the save method wrote;
                // getUncompletedWaitInstances compares it against Token.STATE_COMPLETED.
                wi.state = rs.getInt("state");
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        if(wi != null){
            wi.isNew = false;
        }
        return wi;
    }

    /**
     * Each uid is loaded fully through getEscalationInstanceByUid, and that reloads the owning
     * task instance, so a task with three escalations is read three more times.
     */
    public List<EscalationInstance> getEscalationInstanceByTask(TaskInstance ti) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from escalation_instance where task_instance_uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        List<EscalationInstance> eis = new LinkedList<EscalationInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ti.getUid());
            rs = pst.executeQuery();
            while(rs.next()){
                String eiUid = rs.getString(1);
                EscalationInstance ei = getEscalationInstanceByUid(eiUid);
                if(ei != null){
                    eis.add(ei);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        
        return eis;
    }

    /**
     * The owning task instance is loaded fresh through getTaskInstanceByUid. A missing row returns
     * null, and the caller's loop skips it.
     */
    public EscalationInstance getEscalationInstanceByUid(String eiUid) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select * from escalation_instance where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        EscalationInstance ei = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, eiUid);
            rs = pst.executeQuery();
            if(rs.next()){
                ei = new EscalationInstance();
                ei.setUid(rs.getString("uid"));

                String tiUid = rs.getString("task_instance_uid");
                if(tiUid != null){
                    ei.ti = getTaskInstanceByUid(tiUid);
                }

                if(rs.getTimestamp("expiry_date", garmeria.Util.getUtcCalendar()) == null){
                    ei.expiryDate = null;
                }else{
                    ei.expiryDate = new Date(rs.getTimestamp("expiry_date", garmeria.Util.getUtcCalendar()).getTime());
                }

                ei.targetActor = rs.getString("target_actor");
                ei.targetGroup = rs.getString("target_group");

                if(rs.getTimestamp("date_escalated", garmeria.Util.getUtcCalendar()) == null){
                    ei.dateEscalated = null;
                }else{
                    ei.dateEscalated = new Date(rs.getTimestamp("date_escalated", garmeria.Util.getUtcCalendar()).getTime());
                }
                
                ei.onEscalate = rs.getString("on_escalate");
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        if(ei != null){
            ei.isNew = false;
        }
        return ei;
    }

    /**
     * Uses performDatabaseAction, so the statement and result set are closed there, and any
     * failure arrives as a RuntimeException rather than the checked exception used elsewhere.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByActor(String actor)  throws Exception{
        String sql = "select uid from task_instance where date_completed is null and actor = ? ";
        PreparedStatement pst = getConnection().prepareStatement(sql);
        pst.setString(1, actor);

        return performDatabaseAction(pst, new DatabaseAction<List<TaskInstance>>() {
            @Override
            public List<TaskInstance> processResultSet(ResultSet resultSet) throws Exception {
                List<TaskInstance> tis = new LinkedList<TaskInstance>();

                while(resultSet.next()){
                    String tiUid = resultSet.getString(1);
                    TaskInstance ti = getTaskInstanceByUid(tiUid);
                    if(ti != null){
                        tis.add(ti);
                    }
                }//end of while(rs.next())

                return tis;
            }
        });
    }

    /**
     * Uses the same joins and filters as getTaskInstancesSummary but without limit and offset, so
     * it gives the total a paged view needs. count(*) always returns exactly one row, so the
     * single next() call is enough.
     */
    public int getTaskInstancesSummaryCount(Session garmeriaSession, ActivityTaskSearchOptions activityTaskSearchOptions) throws Exception {
        String sql = "select count(*) as count ";
        PreparedStatement pst = buildPreparedStatement(sql, false, activityTaskSearchOptions);
        return performDatabaseAction(pst, new DatabaseAction<Integer>() {
            @Override
            public Integer processResultSet(ResultSet rs) throws Exception {
                rs.next();
                return rs.getInt("count");
            }
        });
    }

    /**
     * For each row, the definition graph is deserialized from the joined activity row rather than
     * through the cache. The task is then found in it by uid to supply the task name and the
     * estimated duration used for the due date.
     */
    public List<TaskInstanceSummary> getTaskInstancesSummary(Session garmeriaSession, ActivityTaskSearchOptions activityTaskSearchOptions) throws Exception {
        String sql = "select ti.uid as ti_uid, ti.date_started, ti.task_uid, ai.name as ai_name, ai.uid as ai_uid, a.activity_graph, t.state, ti.date_entered, ti.date_started ";

        PreparedStatement pst = buildPreparedStatement(sql, true, activityTaskSearchOptions);

            return performDatabaseAction(pst, new DatabaseAction<List<TaskInstanceSummary>>() {
                @Override
                public List<TaskInstanceSummary> processResultSet(ResultSet rs) throws Exception {
                    List<TaskInstanceSummary> taskInstances = new ArrayList<TaskInstanceSummary>();

                    while (rs.next()) {

                        TaskInstanceSummary taskInstanceSummary = new TaskInstanceSummary();
                        taskInstanceSummary.setUid(rs.getString("ti_uid"));
                        taskInstanceSummary.setTaskId(rs.getString("task_uid"));
                        taskInstanceSummary.setActivityInstanceName(rs.getString("ai_name"));
                        taskInstanceSummary.setActivityInstanceId(rs.getString("ai_uid"));

                        Timestamp dateStarted = rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar());
                        if(dateStarted != null){
                            taskInstanceSummary.setTaskInstanceDateStarted(new Date(dateStarted.getTime()));
                        }

                        // date_entered is read without a null check, so every matched task
                        // instance is expected to have an entry date.
                        Date dateEntered = new Date(rs.getTimestamp("date_entered", garmeria.Util.getUtcCalendar()).getTime());

                        // The state comes from the joined token row, not from the task instance,
                        // and is mapped through TokenState.getById.
                        taskInstanceSummary.setState(TokenState.getById(rs.getInt("state")));

                        String xml = rs.getString("activity_graph");
                        XStream xstream = new XStream();
                        Activity activity = (Activity) xstream.fromXML(xml);
                        taskInstanceSummary.setActivityName(activity.getName());

                        Task t = (Task) getBaseActionByUidFromActivity(activity, rs.getString("task_uid"));
                        taskInstanceSummary.setTaskInstanceName(t.getName());
                        taskInstanceSummary.setTaskInstanceDateDue(dateEntered, t.getEstimatedDuration());
                        taskInstances.add(taskInstanceSummary);
                    }//end of while(rs.next())

                    return taskInstances;
                }
            });
        }

        private PreparedStatement buildPreparedStatement(String selectStatement, boolean paginate, ActivityTaskSearchOptions activityTaskSearchOptions) throws SQLException, Exception {
        // Builds the SQL text and a position-to-value map at the same time. Each optional filter
        // appends one or more placeholders and records its value under the next index. Example:
        // actor "ann", groups g1 and g2, search "inv", paged: ann=1, g1=2, g2=3, "%inv%"=4,
        // limit=5, offset=6.
        String clause = selectStatement + " from task_instance ti, token t, activity_instance ai, activity a where ti.token_uid = t.uid and ti.activity_instance_uid = ai.uid and ti.activity_uid = a.uid";
        int preparedStatementIndex = 1;

            Map<Integer, String> parameters = new HashMap<Integer, String>();
            if (activityTaskSearchOptions.isUncompleted()) {
                clause += " and ti.date_completed is null";
            }

            if (!StringUtils.isBlank(activityTaskSearchOptions.getActor())) {
                clause += " and ti.actor = ?";
                parameters.put(preparedStatementIndex++, activityTaskSearchOptions.getActor());
            }

            if (activityTaskSearchOptions.isGroupSearch()) {
                // An empty group list adds a condition that is always false, giving no rows
                // instead of an invalid "in ()".
                if (activityTaskSearchOptions.getGroups().isEmpty()) {
                    clause += " and false ";
                } else {
                    clause += " and ti.group_ in (";
                    Iterator<String> i = activityTaskSearchOptions.getGroups().iterator();

                    while (i.hasNext()) {
                        parameters.put(preparedStatementIndex++, i.next());
                        clause += "?" + (i.hasNext() ? "," : "");
                    }//end of while(i.hasNext())

                    // Besides matching a listed group, the group must be non-empty and the actor
                    // unassigned. (ti.actor <> '') is false for '' and NULL for a NULL actor, and
                    // IS NOT TRUE accepts both.
                    clause += ") and (ti.group_ <> '') and ((ti.actor <> '') IS NOT TRUE) ";
                }
            }

            if (!StringUtils.isBlank(activityTaskSearchOptions.getSearch())) {
                clause += " and ai.name like ?";
                // The search text is wrapped in % for a substring match on the instance name; any
                // % or _ inside the user's text also acts as a wildcard.
                parameters.put(preparedStatementIndex++, "%" + activityTaskSearchOptions.getSearch() + "%");
            }

            if (!StringUtils.isBlank(activityTaskSearchOptions.getNodeId())) {
                clause += " and ti.variables_ like ?";
                parameters.put(preparedStatementIndex++, "%" + String.format(INITIATING_RECORD_CLAUSE, activityTaskSearchOptions.getNodeId()) + "%");
            }

            if (paginate) {
                clause += " limit ? offset ?";
            }

            PreparedStatement pst = this.getConnection().prepareStatement(clause);

            // Iteration order of the HashMap does not matter, because each value is bound to the
            // index stored with it.
            for (int i : parameters.keySet()) {
                pst.setString(i, parameters.get(i));
            }

            // Limit and offset are bound last, after all string parameters, matching the order in
            // which their placeholders were appended; getStart is used as the number of rows to
            // skip.
            if (paginate) {
                pst.setInt(preparedStatementIndex++, activityTaskSearchOptions.getLimit());
                pst.setInt(preparedStatementIndex++, activityTaskSearchOptions.getStart());
            }

        return pst;
    }

        /**
         * Runs the query, hands the open result set to the callback, then closes both result set
         * and statement whether or not the callback succeeded, so callbacks must not keep the
         * ResultSet. Every failure becomes an unchecked RuntimeException.
         */
        private <T> T performDatabaseAction(PreparedStatement pst, DatabaseAction<T> action) {
            ResultSet rs = null;

            try {
                rs = pst.executeQuery();
                return action.processResultSet(rs);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }

                    if (pst != null) {
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
        }

    /**
     * Matches unfinished task instances of one actor whose serialized variables contain the
     * initiating-record fragment for nodeID; see INITIATING_RECORD_CLAUSE for how exact that text
     * match is.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByActorFromRecord(String actor, String nodeID)  throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from task_instance where date_completed is null and actor = ? and variables_ like ?";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, actor);
            pst.setString(2, "%" + String.format(INITIATING_RECORD_CLAUSE, nodeID) + "%");

            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }
    /**
     * Same record match as the actor variant but for every actor and group, loading each hit
     * through getTaskInstanceByUid.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByRecord(String nodeID)  throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from task_instance where date_completed is null "+
                     " and variables_ like ?";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, "%" + String.format(INITIATING_RECORD_CLAUSE, nodeID) + "%");
           
            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }
    
    /**
     * Every task instance without a completion date, each one fully loaded, so the cost grows with
     * one query per row.
     */
    public List<TaskInstance> getUncompletedTaskInstances()  throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from task_instance where date_completed is null ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();

        try{
            pst = connection.prepareStatement(sql);
            
            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }

    /**
     * abort calls this to find the task instances it must delete along with their escalations.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByActivityInstance(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from task_instance where date_completed is null and activity_instance_uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();
        
        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }

    /**
     * Counts without loading objects; getActorWithLeastWork calls this once per candidate actor.
     */
    public int getCountOfUncompletedTaskInstancesByActor(String actor) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select count(*) from task_instance where date_completed is null and actor = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        int count = 0;
        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, actor);
            rs = pst.executeQuery();
            if(rs.next()){
                count = rs.getInt(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return count;
    }

    /**
     * Unassigned work in a group: only task instances whose actor is NULL or empty.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByGroup(String group) throws Exception{
        return this.getUncompletedTaskInstancesByGroupWithWhereClause(group, "(actor is null  or actor = '') and");
    }

    /**
     * The opposite split: task instances in the group that already have a non-empty actor.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByGroup2(String group) throws Exception{
        return this.getUncompletedTaskInstancesByGroupWithWhereClause(group, "(actor is not null  and actor <> '') and");
    }

    private List<TaskInstance> getUncompletedTaskInstancesByGroupWithWhereClause(String group, String whereClause) throws Exception{
        Connection connection = this.getConnection();
        // whereClause is concatenated directly into the SQL and must end with "and"; both callers
        // pass fixed text, and group is still bound as a parameter.
        String sql = "select uid from task_instance where date_completed is null and " + whereClause + " group_ = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();
        
        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, group);
            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }


    /**
     * Only the unassigned variant exists for record matching: actor NULL or empty, the given
     * group, and the initiating-record fragment for nodeID.
     */
    public List<TaskInstance> getUncompletedTaskInstancesByGroupFromRecord(String group, String nodeID) throws Exception{
            return this.getUncompletedTaskInstancesByGroupFromRecordWithWhereClause(group, "(actor is null  or actor = '') and",nodeID);
    }

    private List<TaskInstance> getUncompletedTaskInstancesByGroupFromRecordWithWhereClause(String group, String whereClause, String nodeID) throws Exception{
        Connection connection = this.getConnection();
        // whereClause is concatenated as given and must end with "and"; group and the record
        // pattern are bound as parameters 1 and 2.
        String sql = "select uid from task_instance where date_completed is null and " + whereClause + " group_ = ? and variables_ like ?";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<TaskInstance> tis = new LinkedList<TaskInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, group);
            pst.setString(2, "%" + String.format(INITIATING_RECORD_CLAUSE, nodeID) + "%");
            rs = pst.executeQuery();

            while(rs.next()){
                String tiUid = rs.getString(1);
                TaskInstance ti = getTaskInstanceByUid(tiUid);
                if(ti != null){
                    tis.add(ti);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return tis;
    }


    /**
     * The subquery's max ignores NULL completion dates, so it finds the latest completed task
     * instance for this swimlane, activity instance and definition. If several share that exact
     * time, the first row returned is used. No completed rows gives null.
     */
    protected TaskInstance getMostRecentlyCompletedTaskInstance(ActivityInstance ai, Activity activity, String swimlane) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from task_instance where  date_completed is not null and swimlane = ? and activity_instance_uid = ? and activity_uid = ?  and  date_completed = ( select max(date_completed) from task_instance where swimlane = ? and activity_instance_uid = ? and activity_uid = ? )";
        PreparedStatement pst = null;
        ResultSet rs = null;
        TaskInstance ti = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, swimlane);
            pst.setString(2, ai.getUid());
            pst.setString(3, activity.getUid());
            pst.setString(4, swimlane);
            pst.setString(5, ai.getUid());
            pst.setString(6, activity.getUid());
            rs = pst.executeQuery();
            if(rs.next()){
                String tiUid = rs.getString(1);
                ti = getTaskInstanceByUid(tiUid);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return ti;
    }

    public List<WaitInstance> getUncompletedWaitInstances() throws Exception{
        Connection connection = this.getConnection();
        // Excludes both rows with a completion date and rows already in the completed token state,
        // so a wait must pass both tests to count as pending.
        String sql = "select uid from wait_instance where date_completed is null and state <> ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<WaitInstance> wis = new LinkedList<WaitInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setInt(1, Token.STATE_COMPLETED);
            rs = pst.executeQuery();

            while(rs.next()){
                String wiUid = rs.getString(1);
                WaitInstance wi = getWaitInstanceByUid(wiUid);
                if(wi != null){
                    wis.add(wi);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return wis;
    }


    /**
     * Same pending test scoped to one activity instance; abort deletes each wait this returns.
     */
    public List<WaitInstance> getUncompletedWaitInstancesByActivityInstance(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select uid from wait_instance where date_completed is null and state <> ? and activity_instance_uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<WaitInstance> wis = new LinkedList<WaitInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setInt(1, Token.STATE_COMPLETED);
            pst.setString(2, ai.getUid());
            rs = pst.executeQuery();

            while(rs.next()){
                String wiUid = rs.getString(1);
                WaitInstance wi = getWaitInstanceByUid(wiUid);
                if(wi != null){
                    wis.add(wi);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return wis;
    }

    public List<EscalationInstance> getDueEscalationInstances() throws Exception{
        Connection connection = this.getConnection();
        // Due means not escalated yet and expiring no later than the current time, bound as a UTC
        // timestamp like the stored dates; the earliest expiry comes first.
        String sql = "select uid from escalation_instance where date_escalated is null and expiry_date <= ? order by expiry_date asc ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<EscalationInstance> eis = new LinkedList<EscalationInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setTimestamp(1, new Timestamp(new Date().getTime()), garmeria.Util.getUtcCalendar());
            rs = pst.executeQuery();

            while(rs.next()){
                String eiUid = rs.getString(1);
                EscalationInstance ei = getEscalationInstanceByUid(eiUid);
                if(ei != null){
                    eis.add(ei);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return eis;
    }

    /**
     * Retrieves the list of Escalation Instances that have not been executed that
     * are attached to task instance <code>TaskInstance</code>
     *
     * @param ti
     *            Task Instance
     * @return EscalationInstance List
     * @throws Exception
     */
    public List<EscalationInstance> getUnexecutedEscalationInstancesByTaskInstance(TaskInstance ti) throws Exception{
        Connection connection = this.getConnection();
        // Like getDueEscalationInstances without the time bound: every pending escalation of the
        // task instance, earliest expiry first.
        String sql = "select uid from escalation_instance where date_escalated is null and task_instance_uid = ? order by expiry_date asc ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<EscalationInstance> eis = new LinkedList<EscalationInstance>();

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ti.getUid());
            rs = pst.executeQuery();

            while(rs.next()){
                String eiUid = rs.getString(1);
                EscalationInstance ei = getEscalationInstanceByUid(eiUid);
                if(ei != null){
                    eis.add(ei);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return eis;
    }

    /**
     * Only pending escalations are removed; rows with date_escalated set stay as a record of
     * escalations that already fired.
     */
    public synchronized void deleteAllUnexecutedEscalationInstancesForTaskInstance(TaskInstance ti) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;

        String sql = "delete from escalation_instance where date_escalated is null and task_instance_uid = ? ";
        PreparedStatement pst = null;

        

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ti.getUid());

                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();
                    }
                }
                e.printStackTrace();
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Saves <code>ActivityInstance</code> to a repository.
     *
     * @param ai
     * @throws Exception
     * @see saveToken(Token token)
     */
    public synchronized void saveActivityInstance(ActivityInstance ai) throws Exception{
        // The root token, and through saveToken its ancestors, is written before this method opens
        // its own implicit transaction. Without an explicit transaction, that token write is
        // therefore committed by saveToken on its own.
        if(ai.getRootToken() != null){
            saveToken(ai.getRootToken());
        }        
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(ai.isNew){
            sql = "insert into activity_instance (activity_uid, root_token_uid, launched_by, launched_when, completed, completed_when, aborted, aborted_when, aborted_by, name, uid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }else{
            sql = "update activity_instance set activity_uid=?, root_token_uid=?, launched_by=?, launched_when=?, completed=?, completed_when=?, aborted=?, aborted_when=?, aborted_by=?, name = ? where uid = ?";
        }

        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ai.getActivity().getUid());
                pst.setString(2, ai.getRootToken().getUid());
                pst.setString(3, ai.getLaunchedBy());

                if(ai.getLaunchedWhen() != null){
                    pst.setTimestamp(4, new Timestamp(ai.getLaunchedWhen().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(4, Types.TIMESTAMP);
                }
                
                // Booleans are bound as SMALLINT, which the driver stores as 1 or 0; that is the
                // form the completed = 0 and aborted = 0 filters rely on.
                pst.setObject(5, ai.isCompleted(), Types.SMALLINT);

                if(ai.getCompletedWhen() != null){
                    pst.setTimestamp(6, new Timestamp(ai.getCompletedWhen().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(6, Types.TIMESTAMP);
                }

                pst.setObject(7, ai.isAborted(), Types.SMALLINT);

                if(ai.getAbortedWhen() != null){
                    pst.setTimestamp(8, new Timestamp(ai.getAbortedWhen().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(8, Types.TIMESTAMP);
                }

                pst.setString(9, ai.getAbortedBy());

                // A blank name is replaced before binding, and on the object too, so memory and
                // row agree. Example: activity "Invoice" launched at some date gives "Invoice - "
                // followed by Date.toString() of that date, or just "Invoice - " without a launch
                // date.
                if(ai.getName() == null || ai.getName().trim().length() == 0){
                    ai.setName(ai.getActivity().getName() + " - " + (ai.getLaunchedWhen() != null? ai.getLaunchedWhen(): ""));
                }

                pst.setString(10, ai.getName());

                pst.setString(11, ai.getUid());

                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
                // isNew turns false only after the statement succeeds, so an instance whose insert
                // failed is inserted again on the next save.
                ai.isNew = false;
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }
    
    /**
     * Saves <code>Token</code> to a repository. If the <code>Token</code> has
     * a parent-token, that parent Token is implicitly saved before the Token
     * on which <code>saveToken(..)</code> is called. When no transaction is
     * active, the save runs in its own implicit transaction that is rolled back
     * on failure; the original exception is always propagated to the caller.
     *
     * @param token
     * @throws Exception
     * @see beginTransaction()
     * @see commitTransaction()
     * @see rollbackTransaction()
     */
    protected synchronized void saveToken(Token token) throws Exception{
        // Recursion writes the whole ancestor chain first, root first, so a parent row exists
        // before a child refers to it; saving a grandchild writes root, child and grandchild in
        // that order, updating ancestors already stored.
        if(token.getParentToken() != null){
            saveToken(token.getParentToken());
        }

        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(token.isNew){
            sql = "insert into token (activity_instance_uid, " +
                                     "variables_, " +
                                     "parent_token_uid, " +
                                     "current_activity_uid, " +
                                     "current_action_uid, " +
                                     "current_actor, " +
                                     "current_group, " +
                                     "state, " +
                                     "completed_actions, " +
                                     "date_entered, " +
                                     "date_started, " +
                                     "date_executed, " +
                                     "date_completed, " +
                                     "date_exited, " +
                                     "date_aborted, " +
                                     "sibling_size, " +
                                     "actual_cost, " +
                                     "activity_date_started, " +
                                     "uid" +
                                     ") " +
                                     "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }else{
            sql = "update token set activity_instance_uid=?, " +
                                   "variables_=?, " +
                                   "parent_token_uid=?, " +
                                   "current_activity_uid=?, " +
                                   "current_action_uid=?, " +
                                   "current_actor=?, " +
                                   "current_group=?, " +
                                   "state=?, " +
                                   "completed_actions=?, " +
                                   "date_entered=?, " +
                                   "date_started=?, " +
                                   "date_executed=?, " +
                                   "date_completed=?, " +
                                   "date_exited=?, " +
                                   "date_aborted=?, " +
                                   "sibling_size=?, " +
                                   "actual_cost=?, " +
                                   "activity_date_started=? " +
                                   "where uid = ?";
        }

        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                // The owning activity instance must be set on the token, since its uid is read
                // without a check.
                pst.setString(1, token.getAi().getUid());

                XStream xstream = new XStream();

                // Variables and the completed-action list are stored as XStream XML, and
                // getTokenByUid reads them back as Map and List.
                String xml = xstream.toXML(token.variables);
                pst.setString(2, xml);

                if(token.getParentToken() != null){
                    pst.setString(3, token.getParentToken().getUid());
                }else{
                    pst.setNull(3, Types.VARCHAR);
                }

                if(token.getCurrentActivity() != null){
                    pst.setString(4, token.getCurrentActivity().getUid());
                }else{
                    pst.setNull(4, Types.VARCHAR);
                }

                if(token.getCurrentAction() != null){
                    pst.setString(5, token.getCurrentAction().getUid());
                }else{
                    pst.setNull(5, Types.VARCHAR);
                }

                pst.setString(6, token.getCurrentActor());
                pst.setString(7, token.getCurrentGroup());
                pst.setInt(8, token.getState());

                xml = xstream.toXML(token.completedActions);
                pst.setString(9, xml);

                if(token.getDateEntered() != null){
                    pst.setTimestamp(10, new Timestamp(token.getDateEntered().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(10, Types.TIMESTAMP);
                }

                if(token.getDateStarted() != null){
                    pst.setTimestamp(11, new Timestamp(token.getDateStarted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(11, Types.TIMESTAMP);
                }

                if(token.getDateExecuted() != null){
                    pst.setTimestamp(12, new Timestamp(token.getDateExecuted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(12, Types.TIMESTAMP);
                }

                if(token.getDateCompleted() != null){
                    pst.setTimestamp(13, new Timestamp(token.getDateCompleted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(13, Types.TIMESTAMP);
                }

                if(token.getDateExited() != null){
                    pst.setTimestamp(14, new Timestamp(token.getDateExited().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(14, Types.TIMESTAMP);
                }

                if(token.getDateAborted() != null){
                    pst.setTimestamp(15, new Timestamp(token.getDateAborted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(15, Types.TIMESTAMP);
                }

                pst.setInt(16, token.getSiblingSize());
                pst.setLong(17, token.getActualCost());

                if(token.getActivityDateStarted() != null){
                    pst.setTimestamp(18, new Timestamp(token.getActivityDateStarted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(18, Types.TIMESTAMP);
                }

                pst.setString(19, token.getUid());

                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
                // Cleared only after a successful write, so a token whose insert failed is
                // inserted again rather than updated.
                token.isNew = false;
            }catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e2){
                      e2.printStackTrace();
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Saves <code>TaskInstance</code> to a repository.
     *
     * @param ti
     * @throws Exception
     */
    public synchronized void saveTaskInstance(TaskInstance ti) throws Exception{
        // The activity instance, definition, token and task must all be set on the task instance,
        // because their uids are read without null checks.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(ti.isNew){
            sql = "insert into task_instance (activity_instance_uid, activity_uid, token_uid, date_entered, task_uid, swimlane, date_started, date_completed, actor, group_, actual_cost, variables_, uid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }else {
            sql = "update task_instance set activity_instance_uid=?, activity_uid=?, token_uid=?, date_entered=?, task_uid=?, swimlane=?, date_started=?, date_completed=?, actor=?, group_=?, actual_cost=?, variables_=? where uid = ?";
        }//end of if-else

        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ti.getAi().getUid());
                pst.setString(2, ti.getActivity().getUid());
                pst.setString(3, ti.getToken().getUid());

                if(ti.getDateEntered() != null){
                    pst.setTimestamp(4, new Timestamp(ti.getDateEntered().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(4, Types.TIMESTAMP);
                }

                pst.setString(5, ti.getTask().getUid());
                pst.setString(6, ti.getSwimlane());

                if(ti.getDateStarted() != null){
                    pst.setTimestamp(7, new Timestamp(ti.getDateStarted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(7, Types.TIMESTAMP);
                }

                if(ti.getDateCompleted() != null){
                    pst.setTimestamp(8, new Timestamp(ti.getDateCompleted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(8, Types.TIMESTAMP);
                }

                pst.setString(9, ti.getActor());
                pst.setString(10, ti.getGroup());
                pst.setLong(11, ti.getActualCost());

                XStream xstream = new XStream();
                // Variables are stored as XStream XML; the record searches match substrings of
                // this text with LIKE.
                String xml = xstream.toXML(ti.variables);
                pst.setString(12, xml);

                pst.setString(13, ti.getUid());

                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
                ti.isNew = false;
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Deletes the activity's existing rows and then inserts one, so afterwards the activity has
     * exactly the ACL just given. With an implicit transaction both steps commit or roll back
     * together.
     */
    public synchronized void saveActivityAcl(ActivityAcl aacl) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql1 = "delete from activity_acl where activity_uid = ? ";
        String sql2 = "insert into activity_acl(activity_uid, acl_uid) values (?, ?)";
        PreparedStatement pst1 = null;
        PreparedStatement pst2 = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst1 = connection.prepareStatement(sql1);

                pst1.setString(1, aacl.getActivityUid());
                pst1.execute();

                pst2 = connection.prepareStatement(sql2);
                pst2.setString(1, aacl.getActivityUid());
                pst2.setString(2, aacl.getAcl());
                pst2.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst1 != null){
                        pst1.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
                try{
                    if(pst2 != null){
                        pst2.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Always returns an object. When no row exists, its ACL is null rather than the method
     * returning null; with several rows, the first returned is used.
     */
    public ActivityAcl getActivityAcl(String activityUid) throws Exception{
        Connection connection = this.getConnection();
        String sql = "select acl_uid from activity_acl where activity_uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        String aclUid = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, activityUid);
            rs = pst.executeQuery();
            if(rs.next()){
                aclUid = rs.getString(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        ActivityAcl aacl = new ActivityAcl();
        aacl.setActivityUid(activityUid);
        aacl.setAcl(aclUid);
        
        return aacl;
    }

    /**
     * Removes every ACL row of the activity; an activity with none is not an error.
     */
    public synchronized void deleteActivityAcl(ActivityAcl aacl) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = "delete from activity_acl where activity_uid = ? ";
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, aacl.getActivityUid());

                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                e.printStackTrace();
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }


    /**
     * Saves <code>EscalationInstance</code> to a repository.
     *
     * @param ei
     * @throws Exception
     */
    public synchronized void saveEscalationInstance(EscalationInstance ei) throws Exception{
        // The owning task instance must be set, since its uid is bound without a check.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(ei.isNew){
            sql = "insert into escalation_instance(task_instance_uid, expiry_date, target_actor, target_group, date_escalated, on_escalate, uid) values (?, ?, ?, ?, ?, ?, ?)";
        }else{
            sql = "update escalation_instance set task_instance_uid=?, expiry_date=?, target_actor=?, target_group=?, date_escalated=?, on_escalate=? where uid = ?";
        }
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ei.getTi().getUid());

                if(ei.getExpiryDate() != null){
                    pst.setTimestamp(2, new Timestamp(ei.getExpiryDate().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(2, Types.TIMESTAMP);
                }

                pst.setString(3, ei.getTargetActor());
                pst.setString(4, ei.getTargetGroup());

                if(ei.getDateEscalated() != null){
                    pst.setTimestamp(5, new Timestamp(ei.getDateEscalated().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(5, Types.TIMESTAMP);
                }

                pst.setString(6, ei.getOnEscalate());

                pst.setString(7, ei.getUid());

                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
                ei.isNew = false;
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * <code>EscalationInstance</code> previously persisted using <code>saveEscalationInstance(...)</code> is deleted
     * from the repository
     *
     * @see saveEscalationInstance(EscalationInstance ei)
     * @param ei
     * @throws Exception
     */
    public synchronized void deleteEscalationInstance(EscalationInstance ei) throws Exception{
        // Deletes by uid only; a uid that matches nothing is not an error.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = "delete from escalation_instance where uid = ? ";
        PreparedStatement pst = null;
        try{
            
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ei.getUid());
                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                e.printStackTrace();
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * <code>TaskInstance</code> previously persisted using <code>saveTaskInstance(...)</code> is deleted
     * from the repository
     *
     * @see saveTaskInstance(TaskInstance ti)
     * @param ti
     * @throws Exception
     */
    public synchronized void deleteTaskInstance(TaskInstance ti) throws Exception{
        // Only the task_instance row is removed; pending escalations must be deleted separately,
        // as abort does before calling this.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = "delete from task_instance where uid = ? ";
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, ti.getUid());
                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                e.printStackTrace();
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * <code>WaitInstance</code> previously persisted using <code>saveWaitInstance(...)</code> is deleted
     * from the repository
     *
     * @see saveWaitInstance(WaitInstance wi)
     * @param wi
     * @throws Exception
     */
    public synchronized void deleteWaitInstance(WaitInstance wi) throws Exception{
        // Deletes by uid only; a uid that matches nothing is not an error.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = "delete from wait_instance where uid = ? ";
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, wi.getUid());
                pst.execute();
                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                e.printStackTrace();
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }

    /**
     * Saves a <code>WaitInstance</code> object in a repository. Updates existing record. Inserts new if
     * relevant primary key (i.e. <code>uid</code>) attribute of object is not yet present. Uses javabean property
     * <code>isNew</code> to decide what action applies.
     *
     * @param wi
     * @throws Exception
     */
    public synchronized void saveWaitInstance(WaitInstance wi) throws Exception{
        // Token, wait action, activity instance and definition must all be set, since their uids
        // are bound without checks.
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = null;

        if(wi.isNew){
            sql = "insert into wait_instance (token_uid, wait_uid, activity_instance_uid, activity_uid, fixed_date, use_dynamic_date, dynamic_date, lead_time, on_evaluate, date_started, date_completed, state, uid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }else{
            sql = "update wait_instance set token_uid=?, wait_uid=?, activity_instance_uid=?, activity_uid=?, fixed_date=?, use_dynamic_date=?, dynamic_date=?, lead_time=?, on_evaluate=?, date_started=?, date_completed=?, state=? where uid = ?";
        }
        PreparedStatement pst = null;

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);
                pst.setString(1, wi.getToken().getUid());
                pst.setString(2, wi.getWaitAction().getUid());
                pst.setString(3, wi.getAi().getUid());
                pst.setString(4, wi.getActivity().getUid());

                if(wi.getFixedDate() != null){
                    pst.setTimestamp(5, new Timestamp(wi.getFixedDate().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(5, Types.TIMESTAMP);
                }

                // Bound as SMALLINT like the instance flags, so the column holds 1 or 0.
                pst.setObject(6, wi.isUseDynamicDate(), Types.SMALLINT);
                pst.setString(7, wi.getDynamicDate());
                pst.setInt(8, wi.getLeadTime());
                pst.setString(9, wi.getOnEvaluate());
                
                if(wi.getDateStarted() != null){
                    pst.setTimestamp(10, new Timestamp(wi.getDateStarted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(10, Types.TIMESTAMP);
                }

                if(wi.getDateCompleted() != null){
                    pst.setTimestamp(11, new Timestamp(wi.getDateCompleted().getTime()), garmeria.Util.getUtcCalendar());
                }else{
                    pst.setNull(11, Types.TIMESTAMP);
                }

                pst.setInt(12, wi.getState());

                pst.setString(13, wi.getUid());

                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
                wi.isNew = false;
            } catch (Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch(Exception ee){ee.printStackTrace();}
            }
    }


    /**
     * Always inserts; there is no isNew check, so logging the same event twice fails if uid is a
     * unique key or stores two rows if it is not. The activity may be null, but the action,
     * activity instance and event date must be set.
     */
    public synchronized void logActionEvent(ActionEvent ae) throws Exception{
        Connection connection = this.getConnection();
        boolean isInTransaction = isInTransaction();
        Savepoint savepoint = null;
        String sql = "insert into action_event (action_uid, action_name, state, action_type, activity_uid, activity_instance_uid, event, event_date, actor, estimated_cost, actual_cost, estimated_duration, actual_duration, milestone, uid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pst = null;

    

            try{
                if(!isInTransaction && !isInImplicitTransaction()){
                    connection.setAutoCommit(false);
                    savepoint = connection.setSavepoint();
                    isInImplicitTransaction.set(true);
                }

                pst = connection.prepareStatement(sql);

                pst.setString(1, ae.getAction().getUid());
                pst.setString(2, ae.getAction().getName());
                pst.setInt(3, ae.getState());
                pst.setString(4, ae.getType());

                if(ae.getActivity() != null){
                    pst.setString(5,ae.getActivity().getUid());
                }else{
                    pst.setNull(5, Types.VARCHAR);
                }

                pst.setString(6, ae.getAi().getUid());
                pst.setString(7, ae.getEvent());
                pst.setTimestamp(8, new Timestamp(ae.getEventDate().getTime()), garmeria.Util.getUtcCalendar());
                pst.setString(9, ae.getActor());
                pst.setLong(10, ae.getEstimatedCost());
                pst.setLong(11, ae.getActualCost());
                pst.setLong(12, ae.getEstimatedDuration());
                pst.setLong(13, ae.getActualDuration());
                pst.setString(14, ae.getMilestone());
                pst.setString(15, ae.getUid());
                
                pst.execute();

                if(!isInTransaction && savepoint != null){
                    connection.commit();
                    connection.setAutoCommit(true);
                    isInImplicitTransaction.remove();;
                    savepoint = null;
                }
            } catch(Exception e){
                if(!isInTransaction && savepoint != null){
                    try{
                        connection.rollback(savepoint);
                        connection.setAutoCommit(true);
                    } catch (SQLException e1){
                      ;
                    } finally{
                        savepoint =  null;
                        isInImplicitTransaction.remove();;
                    }
                }
                throw e;
            } finally{
                try{
                    if(pst != null){
                        pst.close();
                    }
                } catch (Exception ee){ee.printStackTrace();}
            }
    }


    public String getCurrentMilestone(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        // The newest completed event that carries a milestone wins; none gives null.
        String sql = "select milestone from action_event where activity_instance_uid = ? and  milestone is not null and event = ? order by event_date desc ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        String milestone = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
            if(rs.next()){
                milestone = rs.getString(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        return milestone;
    }

    public long getEstimatedDuration(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        // Counts only COMPLETED events and leaves out rows whose action type is the Activity
        // class, so only non-activity actions contribute. Without matching rows, sum is NULL and
        // getLong returns 0.
        String sql = "select sum(estimated_duration) from action_event where activity_instance_uid = ? and event = ? and action_type <> 'garmeria.bpm.Activity'";
        PreparedStatement pst = null;
        ResultSet rs = null;
        long sumOfEstimatedDuration = 0L;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
            if(rs.next()){
                sumOfEstimatedDuration = rs.getLong(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        
        return sumOfEstimatedDuration;
    }

    public long getActualDuration(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        // Same filter as getEstimatedDuration, summing actual_duration; 0 when nothing has
        // completed.
        String sql = "select sum(actual_duration) from action_event where activity_instance_uid = ? and event = ? and action_type <> 'garmeria.bpm.Activity'";
        PreparedStatement pst = null;
        ResultSet rs = null;
        long sumOfActualDuration = 0L;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
            if(rs.next()){
                sumOfActualDuration = rs.getLong(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return sumOfActualDuration;
    }
    public long getEstimatedCost(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        // Same filter, summing estimated_cost; 0 when nothing has completed.
        String sql = "select sum(estimated_cost) from action_event where activity_instance_uid = ? and event = ? and action_type <> 'garmeria.bpm.Activity'";
        PreparedStatement pst = null;
        ResultSet rs = null;
        long sumOfEstimatedCost = 0L;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
            if(rs.next()){
                sumOfEstimatedCost = rs.getLong(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return sumOfEstimatedCost;
    }
    
    public long getActualCost(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();
        // Same filter, summing actual_cost; 0 when nothing has completed.
        String sql = "select sum(actual_cost) from action_event where activity_instance_uid = ? and event = ? and action_type <> 'garmeria.bpm.Activity'";
        PreparedStatement pst = null;
        ResultSet rs = null;
        long sumOfActualCost = 0L;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
            if(rs.next()){
                sumOfActualCost = rs.getLong(1);
            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return sumOfActualCost;
    }

    public List<ActionEvent> getTimeLine(ActivityInstance ai) throws Exception{
        Connection connection = this.getConnection();

        List<ActionEvent> timeline = new ArrayList<ActionEvent>();
        // Completed events of non-activity actions in time order. Each row is built into an
        // ActionEvent whose action is looked up in the definition graph by uid.
        String sql = "select * from action_event  where activity_instance_uid = ? and event = ?  and action_type <> 'garmeria.bpm.Activity' order by event_date asc ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setString(2, "COMPLETED");
            rs = pst.executeQuery();
                while(rs.next()){
                    ActionEvent ae = new ActionEvent();
                    ae.uid = rs.getString("uid");

                    String activityUid = rs.getString("activity_uid");
                    if(activityUid != null){
                        ae.activity = getActivityByUid(activityUid);
                    }

                    String aiUid = rs.getString("activity_instance_uid");
                    if(aiUid != null){
                        ae.ai = getActivityInstance(aiUid);
                    }

                    String actionUid = rs.getString("action_uid");
                    if(actionUid != null){
                        ae.action = this.getBaseActionByUidFromActivity(ae.activity, actionUid);
                    }

                    ae.name = rs.getString("action_name");
                    ae.type = rs.getString("action_type");
                    ae.state = rs.getInt("state");
                    ae.event = rs.getString("event");
                    if(rs.getTimestamp("event_date", garmeria.Util.getUtcCalendar()) == null){
                        ae.eventDate = null;
                    }else{
                        ae.eventDate = new Date(rs.getTimestamp("event_date", garmeria.Util.getUtcCalendar()).getTime());
                    }
                    ae.actor = rs.getString("actor");
                    ae.estimatedCost = rs.getLong("estimated_cost");
                    ae.actualCost = rs.getLong("actual_cost");
                    ae.estimatedDuration = rs.getLong("estimated_duration");
                    ae.actualDuration = rs.getLong("actual_duration");
                    ae.milestone = rs.getString("milestone");

                    timeline.add(ae);
                    
                }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return timeline;
    }

    /**
     * Builds a per-action history of dates mapped to states, completed events first. An entered
     * event for an action with no completion is in progress straight away. Otherwise its date is
     * added to the history, and the action is in progress only if its latest date is an entry.
     * Example: entered 10:00, completed 10:05, entered 10:10 gives a last key of 10:10, an entry,
     * so it is included.
     */
    public List<ActionEvent> getActionEventsInProgress(ActivityInstance ai) throws Exception{
        List<ActionEvent> actionEvents = new ArrayList<ActionEvent>();
        Map<String, SortedMap<Date, Integer>> actionEventTracker = new HashMap<String, SortedMap<Date, Integer>>();
        for(ActionEvent ae : ai.getPm().getActionEventsFromTokenState(ai, Token.STATE_COMPLETED)){
            String aeUid = ae.getAction().getUid();
            if(actionEventTracker.get(aeUid) == null){
                actionEventTracker.put(aeUid, new TreeMap<Date, Integer>());
            }
            actionEventTracker.get(aeUid).put(ae.getEventDate(), Token.STATE_COMPLETED);
        }

        Map<String, ActionEvent> aeUidForComparison = new HashMap<String, ActionEvent>();
        for(ActionEvent ae : ai.getPm().getActionEventsFromTokenState(ai, Token.STATE_ENTERED)){
            String aeUid = ae.getAction().getUid();

            if(!actionEventTracker.containsKey(aeUid)){
                // An action with no completion at all adds every entered event it has, so an
                // action entered twice without finishing appears twice.
                actionEvents.add(ae);
            }else{
                actionEventTracker.get(aeUid).put(ae.getEventDate(), Token.STATE_ENTERED);
                // Events arrive oldest first, so each put overwrites the previous one and the map
                // ends up holding the latest entered event of each action. At an identical
                // timestamp the entry overwrites the completion in the history.
                aeUidForComparison.put(aeUid, ae);
            }
        }

        for(String aeUid : aeUidForComparison.keySet()){
            SortedMap<Date, Integer> history = actionEventTracker.get(aeUid);
            if(history.get(history.lastKey()).intValue() == Token.STATE_ENTERED){
                // The most recently recorded state is still in execution.
                ActionEvent ae = aeUidForComparison.get(aeUid);
                actionEvents.add(ae);
            }
        }
        return actionEvents;
    }

    /**
     * Filters on the state column (the token state saved with the event), not on the event text,
     * and skips activity-type rows; results are oldest first.
     */
    public List<ActionEvent> getActionEventsFromTokenState(ActivityInstance ai, int tokenState) throws Exception{
        Connection connection = this.getConnection();

        List<ActionEvent> actionEvents = new ArrayList<ActionEvent>();
        String sql = "select * from action_event  where activity_instance_uid = ? and state = ?  and action_type <> 'garmeria.bpm.Activity' order by event_date asc ";
        PreparedStatement pst = null;
        ResultSet rs = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, ai.getUid());
            pst.setInt(2, tokenState);
            rs = pst.executeQuery();
            while(rs.next()){
                ActionEvent ae = new ActionEvent();
                ae.uid = rs.getString("uid");

                String activityUid = rs.getString("activity_uid");
                if(activityUid != null){
                    ae.activity = getActivityByUid(activityUid);
                }

                String aiUid = rs.getString("activity_instance_uid");
                if(aiUid != null){
                    ae.ai = getActivityInstance(aiUid);
                }

                String actionUid = rs.getString("action_uid");
                if(actionUid != null){
                    ae.action = this.getBaseActionByUidFromActivity(ae.activity, actionUid);
                }

                ae.name = rs.getString("action_name");
                ae.type = rs.getString("action_type");
                ae.state = rs.getInt("state");
                ae.event = rs.getString("event");
                if(rs.getTimestamp("event_date", garmeria.Util.getUtcCalendar()) == null){
                    ae.eventDate = null;
                }else{
                    ae.eventDate = new Date(rs.getTimestamp("event_date", garmeria.Util.getUtcCalendar()).getTime());
                }
                ae.actor = rs.getString("actor");
                ae.estimatedCost = rs.getLong("estimated_cost");
                ae.actualCost = rs.getLong("actual_cost");
                ae.estimatedDuration = rs.getLong("estimated_duration");
                ae.actualDuration = rs.getLong("actual_duration");
                ae.milestone = rs.getString("milestone");

                actionEvents.add(ae);

            }//end of while(rs.next())
            
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return actionEvents;
    }

    /**
     * Keeps the first actor with the lowest count, so ties go to the earlier actor: counts 3, 1, 1
     * pick the second actor. An empty list returns null. Each actor costs one count query.
     */
    protected String getActorWithLeastWork(List<String> actors) throws Exception{
        int lastCount = -1;
        String leastBusiestActor = null;
        for(String actor : actors){
            int count = getCountOfUncompletedTaskInstancesByActor(actor);
            if(lastCount == -1 || count < lastCount){
                lastCount = count;
                leastBusiestActor = actor;
            }
        }
        return leastBusiestActor;
    }
    
    /**
     * Reads the last recorded actor and advances through the group's actor list, wrapping at the
     * end, and records each choice so the next call continues from it. Example: group a, b, c with
     * last b gives c; last c gives a; a last actor no longer in the group gives a. An empty group
     * fails on get(0).
     */
    protected String getNextActorInRoundRobinAlgo(Task task) throws Exception{    	
    	String lastActorForTask = getLastActorForTask(task);    	
    	if(lastActorForTask == null){
    		//No last actor is recorded in table task_last_actor,
    		//i.e. this Task is yet to be invoked.
    		String group = task.getGroup();
            List<String> actors = getIm().getActorsForGroup(group);
            String nextActor = actors.get(0);
            saveLastActorForTask(task, nextActor);
            return nextActor;
    	}//end of if(lastActorForTask == null)
    	
    	String group = task.getGroup();
        List<String> actors = getIm().getActorsForGroup(group);
        int idx = actors.indexOf(lastActorForTask);
        if(idx == -1){
        	String nextActor = actors.get(0);
            saveLastActorForTask(task, nextActor);
            return nextActor;
        }else {             
          if((idx + 1) < (actors.size())){
        	String nextActor = actors.get(idx + 1);
            saveLastActorForTask(task, nextActor);
            return nextActor;
          
          }else{
        	String nextActor = actors.get(0);
            saveLastActorForTask(task, nextActor);
            return nextActor;
          }
        }
    }

    /**
     * Each criterion that is set becomes one filter, and all filters are combined with AND. The
     * aborted, completed and expired flags add a filter only when true; false means no
     * restriction, not "not aborted".
     */
    public List<ActivityInstance> getActivityInstanceByFilter(ActivityInstanceFilter activityInstanceFilter) {
        ActivityInstanceFilter f = activityInstanceFilter;
        List<Filters.Filter> filters = new ArrayList<Filters.Filter>();
        if(f.getActivityInstanceId() != null){
            filters.add(new Filters.StringTypeFilter("uid", f.getActivityInstanceId(), false));
        }
        if(f.getActivityName() != null){
            final Filters.Filter name = new Filters.StringTypeFilter("name", f.getActivityName(), false);
            // The activity-name filter becomes a subquery on the activity table without an is_sub
            // condition, matching instances of any version with that name.
            filters.add(() -> "activity_uid in (select uid from activity where " + name.getSqlWhere() + ")");
        }
        if(f.getActivityInstanceName() != null){
            filters.add(new Filters.StringTypeFilter("name", f.getActivityInstanceName(), true));
        }
        if(f.getInitiator() != null){
            filters.add(new Filters.StringTypeFilter("launched_by", f.getInitiator(), true));
        }
        if(f.getInitiatedFrom() != null || f.getInitiatedTo() != null){
            filters.add(new Filters.TimestampTypeFilter("launched_when", f.getInitiatedFrom(), f.getInitiatedTo()));
        }
        if(f.getCompletedFrom() != null || f.getCompletedTo() != null){
            filters.add(new Filters.TimestampTypeFilter("completed_when", f.getCompletedFrom(), f.getCompletedTo()));
        }
        if(f.getAborted()){
            filters.add(new Filters.BooleanTypeFilter("aborted", true));
        }
        if(f.getCompleted()){
            filters.add(new Filters.BooleanTypeFilter("completed", true));
        }
        if(f.getExpired()){
            // Expired is judged by the root token's state, through a subquery on the token table.
            filters.add(() -> "root_token_uid in (select uid from token where state = " + Token.STATE_EXPIRED + ")");
        }
        try{
            // No criteria at all skips SQL generation and returns every instance.
            if(f.countCriteria() == 0){
                return getAllActivityInstances();
            }
            // The generated clause selects uids from activity_instance and is wrapped in "uid in
            // (...)"; failures become RuntimeException.
            return getActivityInstancesByFilter("uid in (" + Filters.getSqlClauseFromFilter(this, "activity_instance", new Filters.AllFilter(filters)) + ")");
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    public List<ActivityInstance> getActivityInstancesByFilter(String whereClause) throws Exception{
        Connection connection = this.getConnection();
        // whereClause is appended to the SQL exactly as given, with no parameter binding, so
        // callers must pass SQL they built themselves.
        String sql = "select uid from activity_instance where " + whereClause;
        PreparedStatement pst = null;
        ResultSet rs = null;

        List<ActivityInstance> ais = new LinkedList<ActivityInstance>();

        try{
            pst = connection.prepareStatement(sql);            

            rs = pst.executeQuery();

            while(rs.next()){
                String aiUid = rs.getString(1);
                ActivityInstance ai = this.getActivityInstance(aiUid);
                if(ai != null){
                    ais.add(ai);
                }
            }//end of while(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }

        return ais;
    }

    public Config getConfig() {
        return config;
    }


    public IdentityManager getIm() {
        return im;
    }


    /**
     * Cache first. On a miss the row is read, and the activity instance, parent token and current
     * activity come through their own loaders. The parent is loaded recursively before this token
     * is cached. The current action is found in the current activity's graph by uid.
     */
    public Token getTokenByUid(String tokenUid) throws Exception{
        Cache cache = cacheMgr.getCache(cacheName);
        Element element = null;
        if(cache != null){
            element = cache.get(tokenUid);
            if(element != null){
                 Token cached = (Token) element.getObjectValue();
                 if(cached != null){
                     return cached;
                 }
            }
        }

        Connection connection = this.getConnection();
        String sql = "select * from token where uid = ? ";
        PreparedStatement pst = null;
        ResultSet rs = null;
        Token token = null;

        try{
            pst = connection.prepareStatement(sql);
            pst.setString(1, tokenUid);
            rs = pst.executeQuery();
            if(rs.next()){
                token = new Token();
                token.setUid(rs.getString("uid"));

                String aiUid = rs.getString("activity_instance_uid");
                
                if(aiUid != null){
                   token.setAi(getActivityInstance(aiUid));
                }

                XStream xstream = new XStream();
                String xml = rs.getString("variables_");                    
                token.variables = (Map) xstream.fromXML(xml);

                String parentTokenUid = rs.getString("parent_token_uid");
                if(parentTokenUid != null){
                    token.parentToken =  getTokenByUid(parentTokenUid);
                }

                String activityUid = rs.getString("current_activity_uid");
                if(activityUid != null){
                    token.currentActivity = getActivityByUid(activityUid);
                }

                String currentActionUid = rs.getString("current_action_uid");
                if(currentActionUid == null){
                    token.currentAction = null;
                }else if(token.currentActivity != null){
                    token.currentAction = this.getBaseActionByUidFromActivity(token.currentActivity, currentActionUid);
                }
                
                token.currentActor = rs.getString("current_actor");
                token.currentGroup = rs.getString("current_group");
                token.state = rs.getInt("state");

                xml = rs.getString("completed_actions");
                // Completed actions are read back as a List from the XStream XML saveToken wrote.
                token.completedActions = (List) xstream.fromXML(xml);

                if(rs.getTimestamp("date_entered", garmeria.Util.getUtcCalendar()) == null){
                    token.setDateEntered(null);
                }else{
                    token.setDateEntered(new Date(rs.getTimestamp("date_entered", garmeria.Util.getUtcCalendar()).getTime()));
                }

                if(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()) == null){
                    token.setDateStarted(null);
                }else{
                    token.setDateStarted(new Date(rs.getTimestamp("date_started", garmeria.Util.getUtcCalendar()).getTime()));
                }

                if(rs.getTimestamp("date_executed", garmeria.Util.getUtcCalendar()) == null){
                    token.dateExecuted = null;
                }else{
                    token.dateExecuted = new Date(rs.getTimestamp("date_executed", garmeria.Util.getUtcCalendar()).getTime());
                }

                if(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()) == null){
                    token.dateCompleted = null;
                }else{
                    token.dateCompleted = new Date(rs.getTimestamp("date_completed", garmeria.Util.getUtcCalendar()).getTime());
                }

                if(rs.getTimestamp("date_exited", garmeria.Util.getUtcCalendar()) == null){
                    token.dateExited = null;
                }else{
                    token.dateExited = new Date(rs.getTimestamp("date_exited", garmeria.Util.getUtcCalendar()).getTime());
                }

                if(rs.getTimestamp("date_aborted", garmeria.Util.getUtcCalendar()) == null){
                    token.dateAborted = null;
                }else{
                    token.dateAborted = new Date(rs.getTimestamp("date_aborted", garmeria.Util.getUtcCalendar()).getTime());
                }

                token.siblingSize = rs.getInt("sibling_size");
                token.actualCost = rs.getLong("actual_cost");

                if(rs.getTimestamp("activity_date_started", garmeria.Util.getUtcCalendar()) == null){
                    token.activityDateStarted = null;
                }else{
                    token.activityDateStarted = new Date(rs.getTimestamp("activity_date_started", garmeria.Util.getUtcCalendar()).getTime());
                }

            }//end of if(rs.next())
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            try{
                if(rs != null){
                    rs.close();
                }

                if(pst != null){
                    pst.close();
                }
            }catch(Exception ee){ee.printStackTrace();}
        }
        
        // Cached only after every field has been read, and marked not new so a later saveToken
        // updates the row.
        if(token != null){
            element = new Element(token.getUid(), token);
            cache.put(element);
            token.isNew = false;
        }
        return token;
    }

    /**
     * Rebuilds the full deep action set on every call and scans it linearly; an unknown uid
     * returns null.
     */
    public BaseAction getBaseActionByUidFromActivity(Activity activity, String actionUid){
        Set<BaseAction> baseActions = getChildBaseActionsDeeply(activity);

        for(BaseAction ba : baseActions){
            if(ba.getUid().equals(actionUid)){
                return ba;
            }
        }

        return null;
    }

    /**
     * Replaces a leading digit with the letter at that digit's index in LETTERS and drops the
     * hyphens, so the result is 32 characters and always starts with a letter. Example: a UUID
     * starting "7e1b" becomes "he1b..." before the hyphens are removed.
     */
    public static String generateUid(){
        String uid = UUID.randomUUID().toString();
        char c = uid.charAt(0);
        if(Character.isDigit(c)){
            uid = LETTERS[Character.getNumericValue(c)] + uid.substring(1);
        }
        return uid.replaceAll("-", "");
    }

    public static String toJSONString(Activity activity) throws Exception{
        return activity.toJSONString();
    }

    public static Activity fromJSON(String activityJsonStr) throws Exception{
        return Activity.fromJSON(activityJsonStr);
    }

    /**
     * Gives the activity, every nested action (nested activities included) and each task's
     * escalation rules new uids. Variables and flows are renewed only on the top-level activity,
     * since those two loops do not descend.
     */
    private void regenerateObjectUids(Activity activity){
        activity.setUid(generateUid());

        Set<BaseAction> baseActions = this.getChildBaseActionsDeeply(activity);
        for(BaseAction ba : baseActions){
            ba.setUid(generateUid());
            if(ba instanceof Task){
                Task t = (Task) ba;
                for(EscalationRule er : t.getEscalationRules()){
                    er.setUid(generateUid());
                }
            }
        }

        for(Variable v : activity.getVariables().values()){
            v.setUid(generateUid());
        }

        for(Flow f : activity.getFlows()){
            f.setUid(generateUid());
        }
    }

    /**
     * Reads from the properties loaded by reinit and trims the value; a key that is absent makes
     * trim throw a NullPointerException.
     */
    public String getProperty(String key) {
        return props.getProperty(key).trim();
    }
    
    /**
     * Creates a new Console bound to this manager on every call.
     */
    public Console getConsole(){
    	return new Console(this);
    }
    /**
     * Callback for performDatabaseAction: it receives the open result set and returns the mapped
     * value before the set is closed.
     */
    private interface DatabaseAction<T> {
            public T processResultSet(ResultSet resultSet) throws Exception;
        }
}
