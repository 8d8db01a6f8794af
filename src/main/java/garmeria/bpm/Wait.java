/*
 * Defines the WAIT action, which parks a token until its WaitInstance is completed from outside.
 * On start, it copies its own wake-up settings and the token's current context into a new
 * WaitInstance and saves that through the token's process manager. It then returns without
 * completing. Later, WaitInstance.complete stamps a completion date, saves again and calls
 * complete on this action with the same token. toJSONString and fromJSON convert the action to and
 * from a JSON object with matching keys and date format.
 */
package garmeria.bpm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Wait extends Action {


    /**
     * The date settings, leadTime and onEvaluate are only stored here and copied unchanged into
     * each WaitInstance at start; this class never evaluates them.
     */
    protected Date fixedDate = null;
    protected String dynamicDate = null;
    protected boolean useDynamicDate = false;
    protected int leadTime = 0;
    protected String onEvaluate = null;

    /**
     * Auto-complete is off, so the token stays at this action until WaitInstance.complete calls
     * complete on it.
     */
    public Wait() {
        setName("WAIT");
        setAutoStart(true);
        setAutoComplete(false);
    }

    @Override
    protected void start(Token token) throws Exception {
        // exit immediately if instance is already aborted
        if (token.getAi().isAborted()) {
            return;
        }

        // The token's start date and state are read below, after this call, so they reflect
        // whatever the base start sets.
        super.start(token);

        WaitInstance wi = new WaitInstance();
        wi.setToken(token);
        wi.setWaitAction(this);

        wi.setFixedDate(this.fixedDate);
        wi.setDynamicDate(this.dynamicDate);
        wi.setUseDynamicDate(this.useDynamicDate);
        wi.setLeadTime(this.leadTime);
        wi.setOnEvaluate(this.onEvaluate);
        wi.setDateStarted(token.getDateStarted());
        // dateCompleted stays null until WaitInstance.complete sets it to the current time.
        wi.setDateCompleted(null);
        wi.setState(token.getState());
        wi.setActivity(token.getCurrentActivity());

        wi.setAi(token.getAi());

        // save the wait instance
        token.getPm().saveWaitInstance(wi);

        // and return at the end; the wait instance must be explicitly completed.
    }

    public Date getFixedDate() {
        return fixedDate;
    }

    public void setFixedDate(Date fixedDate) {
        this.fixedDate = fixedDate;
    }

    public String getDynamicDate() {
        return dynamicDate;
    }

    public void setDynamicDate(String dynamicDate) {
        this.dynamicDate = dynamicDate;
    }

    public boolean isUseDynamicDate() {
        return useDynamicDate;
    }

    public void setUseDynamicDate(boolean useDynamicDate) {
        this.useDynamicDate = useDynamicDate;
    }

    public int getLeadTime() {
        return leadTime;
    }

    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    public String getOnEvaluate() {
        return onEvaluate;
    }

    public void setOnEvaluate(String onEvaluate) {
        this.onEvaluate = onEvaluate;
    }



    /**
     * Returns the JSON representation of this object.
     */
    @Override
    public String toJSONString() {
        JSONStringer json = new JSONStringer();
        String fixedDateStr = null;
        if (this.getFixedDate() != null) {
            // Formatted with the Garmeria date format, not the ISO 8601 format Variable uses;
            // fromJSON parses with the same format, so the two must stay in step. A null date is
            // written as JSON null.
            fixedDateStr = Util.getGarmeriaDateFormat().format(this.getFixedDate());
        }
        try {
            json.object().
                    key("uid").value(this.getUid()).
                    key("name").value(this.getName()).
                    key("description").value(this.getDescription()).
                    key("type").value(this.getClass().getSimpleName().toLowerCase()). // always wait
                    key("parentactivity-uid").value(this.getParentActivity().getUid()).
                    key("actor").value(this.getActor()).
                    key("group").value(this.getGroup()).
                    key("autostart").value(this.isAutoStart()).
                    key("autocomplete").value(this.isAutoComplete()).
                    key("estimatedduration").value(this.getEstimatedDuration()).
                    key("estimatedcost").value(this.getEstimatedCost()).
                    key("milestone").value(this.getMilestone()).
                    key("x").value(this.getX()).
                    key("y").value(this.getY()).
                    key("onenter").value(this.getOnEnter()).
                    key("onstart").value(this.getOnStart()).
                    key("onexecute").value(this.getOnExecute()).
                    key("oncomplete").value(this.getOnComplete()).
                    key("onexit").value(this.getOnExit()).
                    key("fixeddate").value(fixedDateStr).
                    key("dynamicdate").value(this.getDynamicDate()).
                    key("usedynamicdate").value(this.isUseDynamicDate()).
                    key("leadtime").value(this.getLeadTime()).
                    key("onevaluate").value(this.getOnEvaluate()).
                    endObject();
        }
        catch (JSONException je) {
            // The exception is not rethrown, so the caller still receives json.toString() after a
            // failure.
            je.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The parent is set from the argument because it is not stored in the JSON. Keys read with
     * getBoolean, getLong or getInt must be present, or a JSONException is thrown.
     */
    public static Wait fromJSON(JSONObject jo, Activity parentActivity) throws Exception {
            Wait w = new Wait();
            w.setParentActivity(parentActivity);
            w.setUid(jo.getString("uid"));
            if (!jo.isNull("name")) {
                w.setName(jo.getString("name"));
            }
            else {
                w.setName(null);
            }
            if (!jo.isNull("description")) {
                w.setDescription(jo.getString("description"));
            }
            else {
                w.setDescription(null);
            }
            if (!jo.isNull("actor")) {
                w.setActor(jo.getString("actor"));
            }
            else {
                w.setActor(null);
            }
            if (!jo.isNull("group")) {
                w.setGroup(jo.getString("group"));
            }
            else {
                w.setGroup(null);
            }
            w.setAutoStart(jo.getBoolean("autostart"));
            w.setAutoComplete(jo.getBoolean("autocomplete"));
            w.setEstimatedDuration(jo.getLong("estimatedduration"));
            w.setEstimatedCost(jo.getLong("estimatedcost"));
            if (!jo.isNull("milestone")) {
                w.setMilestone(jo.getString("milestone"));
            }
            else {
                w.setMilestone(null);
            }
            w.setX(jo.getInt("x"));
            w.setY(jo.getInt("y"));
            if (!jo.isNull("onenter")) {
                w.setOnEnter(jo.getString("onenter"));
            }
            else {
                w.setOnEnter(null);
            }
            if (!jo.isNull("onstart")) {
                w.setOnStart(jo.getString("onstart"));
            }
            else {
                w.setOnStart(null);
            }
            if (!jo.isNull("onexecute")) {
                w.setOnExecute(jo.getString("onexecute"));
            }
            else {
                w.setOnExecute(null);
            }
            if (!jo.isNull("oncomplete")) {
                w.setOnComplete(jo.getString("oncomplete"));
            }
            else {
                w.setOnComplete(null);
            }
            if (!jo.isNull("onexit")) {
                w.setOnExit(jo.getString("onexit"));
            }
            else {
                w.setOnExit(null);
            }
            // A null result, or the text "null" in any case with surrounding spaces, means no
            // fixed date. Any other text is parsed with the Garmeria date format, and a
            // ParseException propagates to the caller.
            String fixedDateAsString = jo.getString("fixeddate");
            if (fixedDateAsString == null || fixedDateAsString.trim().equalsIgnoreCase("null")) {
                w.setFixedDate(null);
            }
            else {
                w.setFixedDate(Util.getGarmeriaDateFormat().parse(fixedDateAsString));
            }
            // isNull is also true for a missing key, so an absent dynamicdate or onevaluate key
            // becomes null rather than an error.
            w.setDynamicDate(jo.isNull("dynamicdate") ? null : jo.getString("dynamicdate"));
            w.setUseDynamicDate(jo.getBoolean("usedynamicdate"));
            w.setLeadTime(jo.getInt("leadtime"));
            w.setOnEvaluate(jo.isNull("onevaluate") ? null : jo.getString("onevaluate"));
            return w;
    }

}
