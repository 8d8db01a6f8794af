package garmeria.bpm;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.JSONStringer;

/**
 * Flow - BPMN 2.0 Sequence Flow objects.
 */
public class Flow implements JSONString {
    /**
     * The internal system assigned unique id for this Flow object
     */
    private String uid = ProcessManager.generateUid();
    /**
     * The name of this Flow.
     */
    private String name = null;
    /**
     * The action from which this flow originates.
     */
    private BaseAction from = null;
    /**
     * The action to which this flow ends
     */
    private BaseAction to = null;
    /**
     * The piece of executable javascript at run time that determines if this guard
     * can be acquired by the current token. The function "matches" is the
     * executable script function and will receive the executing Token object and the Flow object as arguments. The script returns a java.lang.Boolean.TRUE if
     * this Flow object is acquired by the Token. The script returns a java.lang.Boolean.FALSE if this Flow cannot be taken by the Token. I.e.:
     * <script>
     * function matches(token, flow) {
     * return (java.lang.Boolean.valueOf(true));
     * }
     * </script>
     */
    private String guard = null;
    /**
     * The piece of executable javascript that gets executed when this Flow object
     * is taken by the token. The function "execute" is the executable script
     * function and it receives the executing Token object and the Flow object as
     * arguments.
     */
    private String onTake = null;
    /**
     * The line type, defaults to 1.
     */
    private int lineType = 1;

    public Flow() {
    }

    /**
     * @return the uid
     */
    public String getUid() {	return uid;    }

    /**
     * Allow internal (i.e. subclass) access to set the uid
     *
     * @param uid the uid to set
     */
    protected void setUid(String uid) {
        this.uid = uid;
    }

    /**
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
     * @return the from
     */
    public BaseAction getFrom() {
        return from;
    }

    /**
     * @param from the from to set
     */
    public void setFrom(BaseAction from) {
        this.from = from;
    }

    /**
     * @return the to
     */
    public BaseAction getTo() {
        return to;
    }

    /**
     * @param to the to to set
     */
    public void setTo(BaseAction to) {
        this.to = to;
    }

    /**
     * @return the guard
     */
    public String getGuard() {
        return guard;
    }

    /**
     * @param guard the guard to set
     */
    public void setGuard(String guard) {
        this.guard = guard;
    }

    /**
     * @return the onTake
     */
    public String getOnTake() {
        return onTake;
    }

    /**
     * @param onTake the onTake to set
     */
    public void setOnTake(String onTake) {
        this.onTake = onTake;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    /**
     * assertGuard - Asserts the guard for this flow.
     *
     * @param token Token
     * @return  boolean Returns a value of true if the guard is not defined or
     * if the guard is defined and asserts to true. Returns a value of false
     * if the guard is defined and asserts to false or if an error occurs.
     */
    protected boolean assertGuard(Token token) {
        // A missing or blank guard always lets the token pass; only a defined guard can block it.
        if ((guard == null) || (guard.trim().length() == 0)) {
            // no guard defined, return valid = true;
            return (true);
        }

        // The runner is chosen on each call: only "repo.script.sandbox" equal to "true", ignoring
        // case and surrounding spaces, uses the secure runner. Any failure reading the properties
        // lands in the catch below and refuses the flow.
        try {
            Boolean matches = false;

            // Execute the script in the secure sandbox?
            if (token.getPm().getProperty("repo.script.sandbox").trim()
                    .equalsIgnoreCase("true")) {
                // The timeout is taken as milliseconds. A non-numeric value throws
                // NumberFormatException, which is caught below, so the guard fails.
                long timeOutMs = Long.parseLong(
                        token.getPm().getProperty("repo.script.timeout").trim());
                // matches receives the token and this flow. Any return value that is not a Boolean
                // raises ClassCastException and the flow is refused.
                matches = (Boolean) SecureScriptRunner.execute(guard, timeOutMs,
                        "matches", token, this);
            } else {
                // Execute the script in the open sandbox
                matches = (Boolean) OpenScriptRunner.execute(guard, "matches",
                        token, this);
            }

            // A null result throws here and is treated as false through the catch.
            return (matches.booleanValue());
        } catch (java.lang.Exception e) {
            // Errors go to the process console, or to stderr if that fails too. The method then
            // returns false, so a broken guard never lets a token through.
            try {
               token.getAi().getPm().getConsole().error(e);
            } catch (Exception ee) {
            	ee.printStackTrace();
            }
        }
        return (false);
    }

    /**
     * Executes the onTake script of this flow, if one is defined.
     *
     * @param token the current Token of execution.
     */
    public void take(Token token) {
        // Without a script this does nothing. Script errors are logged and swallowed, so callers
        // such as Fork, Join and Merge always go on to enter the target action.
        if ((onTake == null) || (onTake.trim().length() == 0)) {
            // The onTake script isn't defined, return...
            return;
        }

        try {
            // Execute the script in the secure sandbox?
            if (token.getPm().getProperty("repo.script.sandbox").trim()
                    .equalsIgnoreCase("true")) {
                long timeOutMs = Long.parseLong(
                        token.getPm().getProperty("repo.script.timeout").trim());
                // The script's return value is ignored; only its side effects matter.
                SecureScriptRunner.execute(onTake, timeOutMs, "execute", token,
                        this);
            } else {
                // Execute the script in the open sandbox
                OpenScriptRunner.execute(onTake, "execute", token, this);
            }
        } catch (Exception e) {
            try {
                token.getAi().getPm().getConsole().error(e);
            } catch(Exception ee) {
            	ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }
    
    /**
     * Only the endpoint uids are stored. Both endpoints must be set, or getFrom().getUid() throws
     * NullPointerException, which this catch does not handle.
     */
    @Override
    public String toJSONString() {
        JSONStringer json = new JSONStringer();
        try {
            json.object().key("uid").value(getUid())
                    .key("name").value(getName())
                    .key("from-uid").value(getFrom().getUid())
                    .key("to-uid").value(getTo().getUid())
                    .key("guard").value(getGuard())
                    .key("ontake").value(getOnTake())
                    .key("linetype").value(getLineType())
                    .endObject();
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return (json.toString());
    }

    /**
     * Equal by uid only, as in EscalationRule.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        // object must be of the same type
        Flow other = (Flow) obj;
        return (getUid().equals(other.getUid()));
    }

    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + getUid().hashCode();
        return hash;
    }

    /**
     * Endpoints are resolved by uid through the given map, so the actions must be built first. An
     * unknown uid leaves that endpoint null rather than failing. "uid", "from-uid", "to-uid" and
     * "linetype" are required.
     */
    public static Flow fromJSON(JSONObject jo,
                                       Map<String, BaseAction> stringBaseActionMap)
            throws Exception {
        Flow f = new Flow();

        f.setUid(jo.getString("uid"));
        if (!jo.isNull("name")) {
            f.setName(jo.getString("name"));
        } else {
            f.setName(null);
        }
        String fromUid = jo.getString("from-uid");
        f.setFrom(stringBaseActionMap.get(fromUid));
        String toUid = jo.getString("to-uid");
        f.setTo(stringBaseActionMap.get(toUid));

        if (!jo.isNull("guard")) {
            f.setGuard(jo.getString("guard"));
        } else {
            f.setGuard(null);
        }
        if (!jo.isNull("ontake")) {
            f.setOnTake(jo.getString("ontake"));
        } else {
            f.setOnTake(null);
        }
        f.setLineType(jo.getInt("linetype"));

        return (f);
    }
}
