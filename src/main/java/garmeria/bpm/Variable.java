package garmeria.bpm;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.JSONStringer;

/**
 * A Variable is used to hold data/information for a specific point in time
 * during the execution of a process.
 * <p>
 * Variables hold only simple (scalar) datatypes. 
 */
public class Variable implements JSONString {

    /**
     * Type string
     */
    public static final int TYPE_STRING = 1;

   
    /**
     * Type boolean
     */
    public static final int TYPE_BOOLEAN = 2;
    
    /**
     * Type integer
     */
    public static final int TYPE_INTEGER = 3;
    
    /**
     * Type decimal
     */
    public static final int TYPE_DECIMAL = 4;

    /**
     * Type date
     */
    public static final int TYPE_DATE = 5;

    /**
     * Type URL (may represent a remote file)
     */
    public static final int TYPE_URL = 6;

    /**
     * Type file (does not represent an external file, but a path/name on
     * the local filesystem)
     */
    public static final int TYPE_FILE = 7;
    
    /**
     * Type text
     */
    public static final int TYPE_TEXT = 8;

    /**
     * Type garmeria node reference, used to hold a reference to an Garmeria Node
     * instance.
     */
    public static final int TYPE_GARMERIA_NODE_REF = 100;

    /**
     * Type garmeria principal reference, used to hold a reference to an Garmeria
     * Principal instance.
     */
    public static final int TYPE_GARMERIA_PRINCIPAL_REF = 102;
    
    
    // Status constants
    public static final int STATUS_NEW = 0;
    public static final int STATUS_CLEAN = 1;
    public static final int STATUS_DIRTY = 2;
    public static final int STATUS_REMOVED = 3;

    /**
     * A fresh uid is made at construction. equals and hashCode depend on it alone, so variables
     * with the same name and value but different uids are unequal. Changing the uid of a variable
     * held in a hash set or map loses it there.
     */
    private String uid = ProcessManager.generateUid();
    private String name = null;
    private Object value = null; // the value can be any of possible datatypes, this must be valid according to the type
    private int type = TYPE_STRING;
    
    /**
     * Not written to JSON, so a variable rebuilt by fromJSON stays at STATUS_NEW.
     */
    private transient int status = STATUS_NEW;


    // lookup values
    private boolean hasLookupValues = false;
    // indicates whether a value must match one of the lookup values, or can be anything
    private boolean allowNonMatchingValues = false; 
    /**
     * Starts as an empty array rather than null, so toJSONString can wrap it in a JSONArray even
     * if lookup values were never set.
     */
    private Object[] lookupValues = new Object[0]; 

    protected Variable() {
        
    }
    
    public Variable(String name, int type) {
        this.name = name;
        this.type = type;
    }


    /**
     * Returns the name of this variable.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the value to set
     * @throws Exception If the type of the variable does not match the given value.
     */
    public void setValue(Object value) throws Exception {
        // verifyValue is the only guard. null passes for every type, and an Integer is accepted
        // for TYPE_INTEGER, although valueFromString always produces a BigInteger.
        if (!verifyValue(value)) {
            throw new Exception("Wrong type of value is supplied.");
        }
        else {
            this.value = value;
        }
    }

    public String getUid() {
        return uid;
        
    }
    
    protected void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }


    /**
     * @param type the type to set
     */
    protected void setType(int type) {
        this.type = type;
    }
    
    protected int getStatus() {
        return status;
    }
    
    protected void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the value of this variable as a String, using a common 
     * representation irrespective of possible locale settings.
     */
    public String valueAsString() {
        if (value == null) {
            return null;
        }
        
        switch (type) {
            case TYPE_STRING:
                return (String)value;
            case TYPE_BOOLEAN:
                return (value).toString();
            case TYPE_INTEGER:
                return (value).toString();
            case TYPE_DECIMAL:
                return (value).toString();
            case TYPE_DATE:
                // This is the same ISO 8601 format valueFromString parses, so the text produced
                // here can be read back.
                return Util.getISO8601DateFormat().format(value);
            case TYPE_URL:
                return (value).toString();
            case TYPE_FILE:
                return (value).toString();
            case TYPE_TEXT:
                return (String)value;
            case TYPE_GARMERIA_NODE_REF:
                return (String)value;
            case TYPE_GARMERIA_PRINCIPAL_REF:
                return (String)value;
            default:
                return (String)value;
        }
    }
    
    /**
     * Given a String representation of a value for this variable
     * returns the corresponding value in a normalized representation.
     * 
     * For boolean values, any String that has a "true" when compared ignoring 
     * case is representad as a Boolean true value.
     * 
     * For integer and decimal values, the java BigInteger and BigDecimal classes are used.
     * 
     * For date values, the ISO8601DateFormat is used (see {@link Util}).
     * 
     * For URL and file values, the java URL and File classes are used.
     * 
     * @param strValue
     */
    public Object valueFromString(String strValue) throws ParseException {
        if (strValue == null) {
            return null;
        }
        
        switch (type) {
            case TYPE_STRING:
                return strValue;
            case TYPE_BOOLEAN:
                // Any text other than "true", in any case, gives false, so "yes" or "1" become
                // false rather than an error.
                return Boolean.valueOf(strValue);
            case TYPE_INTEGER:
                // Malformed numbers throw the unchecked NumberFormatException here; it is not
                // turned into a ParseException.
                return new BigInteger(strValue);
            case TYPE_DECIMAL:
                return new BigDecimal(strValue);
            case TYPE_DATE:
                return Util.getISO8601DateFormat().parse(strValue);
            case TYPE_URL:
                try {
                    return new URL(strValue);
                } catch (MalformedURLException e) {
                    // The whole input becomes the exception message, with error offset 0.
                    throw new ParseException(strValue, 0);
                }
            case TYPE_FILE:
                // Creating a File does not touch the filesystem, so any non-null text is accepted.
                return new File(strValue);
            case TYPE_TEXT:
                return strValue;
            case TYPE_GARMERIA_NODE_REF:
                return strValue;
            case TYPE_GARMERIA_PRINCIPAL_REF:
                return strValue;
            default:
                return strValue;
        }
    }

    /**
     * Checks whether the given value is valid for the current variable type
     * @param value
     */
    protected boolean verifyValue(Object value) {
        // null is always ok
        if (value == null) {
            return true;
        }
        else if (value instanceof String && (type == TYPE_STRING || type == TYPE_TEXT 
                || type == TYPE_GARMERIA_NODE_REF || type == TYPE_GARMERIA_PRINCIPAL_REF)) {
            return true;
        }
        else if (value instanceof Boolean && type == TYPE_BOOLEAN) {
            return true;
        }
        else if (value instanceof Date && type == TYPE_DATE) {
            return true;
        }
        else if (value instanceof BigDecimal && type == TYPE_DECIMAL) {
            return true;
        }
        else if ((value instanceof Integer || value instanceof BigInteger) && type == TYPE_INTEGER) {
            return true;
        }
        else if (value instanceof File && type == TYPE_FILE) {
            return true;
        }
        else if (value instanceof URL && type == TYPE_URL) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        Variable other = (Variable)obj;
        return this.getUid().equals(other.getUid());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.getUid().hashCode();
        return hash;
    }

    /**
     * @return the hasLookupValues
     */
    public boolean hasLookupValues() {
        return hasLookupValues;
    }

    /**
     * @param hasLookupValues the hasLookupValues to set
     */
    public void setHasLookupValues(boolean hasLookupValues) {
        this.hasLookupValues = hasLookupValues;
    }

    /**
     * @return the allowNonMatchingValues
     */
    public boolean allowNonMatchingValues() {
        return allowNonMatchingValues;
    }

    /**
     * @param allowNonMatchingValues the allowNonMatchingValues to set
     */
    public void setAllowNonMatchingValues(boolean allowNonMatchingValues) {
        this.allowNonMatchingValues = allowNonMatchingValues;
    }

    /**
     * @return the lookupValues
     */
    public Object[] getLookupValues() {
        return lookupValues;
    }

    /**
     * @param lookupValues the lookupValues to set
     */
    public void setLookupValues(Object[] lookupValues) {
        this.lookupValues = lookupValues;
    }

    /**
     * Returns the JSON representation of this object.
     */
    @Override
    public String toJSONString() {
        JSONStringer json = new JSONStringer();
        try {
            json.object().
                    key("uid").value(this.getUid()).
                    key("name").value(this.getName()).
                    key("type").value(this.getType()).
                    key("value").value(this.getValue() instanceof Date || this.getValue() instanceof BigDecimal
                            ? this.valueAsString() : this.getValue()). // dates and decimals as their strings
                    key("haslookupvalues").value(this.hasLookupValues()).
                    key("allownonmatchingvalues").value(this.allowNonMatchingValues()).
                    key("lookupvalues").value(new JSONArray(this.getLookupValues())).
                    endObject();
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return json.toString();        
    }
    
    // needed for parsing JSON lookupvalues field since it is stored as an array
    private static Object[] toObjectArray(JSONArray ja) throws Exception {
            Object[] oar = new Object[ja.length()];
            for (int i = 0; i < oar.length; i++) {
                oar[i] = ja.get(i);
            }
            return oar;
	}

        public static Variable fromJSON(JSONObject jo) throws Exception {
            Variable v = new Variable();
            // The uid from JSON replaces the one generated by the constructor, so the rebuilt
            // variable equals the one that was serialized.
            v.setUid(jo.getString("uid"));
            if (!jo.isNull("name")) {
                v.setName(jo.getString("name"));
            }
            else {
                v.setName(null);
            }
            // The type must be set before the value, because verifyValue and valueFromString both
            // switch on it.
            v.setType(jo.getInt("type"));
            if (!jo.isNull("value")) {
                Object value = jo.get("value");
                // dates, decimals, URLs and files come as strings
                v.setValue(v.verifyValue(value) ? value : v.valueFromString(value.toString()));
            }
            else {
                v.setValue(null);
            }
            // These keys are required; getBoolean and getJSONArray throw if one is missing, unlike
            // the name and value, which may be null.
            v.setHasLookupValues(jo.getBoolean("haslookupvalues"));
            v.setAllowNonMatchingValues(jo.getBoolean("allownonmatchingvalues"));
            JSONArray ja = jo.getJSONArray("lookupvalues");
            // Lookup values keep the types org.json parsed them into; they are not converted to
            // the variable's type or checked against it.
            v.setLookupValues(Variable.toObjectArray(ja));
            return v;

        }

    
}
