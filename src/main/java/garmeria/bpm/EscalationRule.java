package garmeria.bpm;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.JSONStringer;

/**
 * EscalationRule - An object that implements timed rules for task escalation.
 *
 */
public class EscalationRule implements JSONString {
    /**
     * The internal system assigned unique id for this escalation rule.
     */
    private String uid = ProcessManager.generateUid();
    /**
     * The task with which this escalation rule is associated.
     */
    private Task task = null;
    /**
     * The duration, defaults to 0.
     */
    private int duration = 0;
    /**
     * Represents the target action actor to whom this task instance
     * should be assigned.
     */
    private String targetActor = null;
    /**
     * Represents the target action actor group to whom this task
     * instance should be assigned.
     */
    private String targetGroup = null;
    /**
     * The mechanism that's executed after escalation. It contains
     * an optional piece of javascript to be executed after the taskInstance
     * is escalated.
     */
    private String onEscalate;

    public EscalationRule() {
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
     * @return the task
     */
    public Task getTask() {
        return task;
    }

    /**
     * @param task the task to set
     */
    protected void setTask(Task task) {
        this.task = task;
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return the targetActor
     */
    public String getTargetActor() {
        return targetActor;
    }

    /**
     * @param targetActor the targetActor to set
     */
    public void setTargetActor(String targetActor) {
        this.targetActor = targetActor;
    }

    /**
     * @return the targetGroup
     */
    public String getTargetGroup() {
        return targetGroup;
    }

    /**
     * @param targetGroup the targetGroup to set
     */
    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    /**
     * @return the onEscalate
     */
    public String getOnEscalate() {
        return onEscalate;
    }

    /**
     * @param onEscalate the onEscalate to set
     */
    public void setOnEscalate(String onEscalate) {
        this.onEscalate = onEscalate;
    }

    /**
     * Equality rests on the uid alone, so two rules with the same uid are equal even if duration
     * or targets differ. A subclass instance never equals a base instance.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        // object must be of the same type
        EscalationRule other = (EscalationRule) obj;
        return (getUid().equals(other.getUid()));
    }

    /**
     * Hashes only the uid, to stay consistent with equals. Changing the uid through setUid while
     * the rule sits in a hash set or map leaves it in the wrong bucket.
     */
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + getUid().hashCode();
        return hash;
    }

    /**
     * Writes the five persisted keys; the task is not written, so fromJSON takes it as a separate
     * argument. Null targets and a null onEscalate are written as JSON null.
     */
    @Override
    public String toJSONString() {
        JSONStringer json = new JSONStringer();
        try {
            json.object()
                    .key("uid").value(getUid())
                    .key("duration").value(getDuration())
                    .key("targetactor").value(getTargetActor())
                    .key("targetgroup").value(getTargetGroup())
                    .key("onescalate").value(getOnEscalate())
                    .endObject();
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return (json.toString());
    }

    /**
     * Reads back the keys written by toJSONString. "uid" and "duration" are required and
     * getString/getInt throw when they are absent. The given task is attached as is.
     */
    public static EscalationRule fromJSON(JSONObject jo, Task task)
            throws Exception {
        EscalationRule er = new EscalationRule();

        // Replaces the uid generated at construction, so identity and equality survive a round
        // trip.
        er.setUid(jo.getString("uid"));
        er.setDuration(jo.getInt("duration"));
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // the field null.
        if (!jo.isNull("targetactor")) {
            er.setTargetActor(jo.getString("targetactor"));
        } else {
            er.setTargetActor(null);
        }
        if (!jo.isNull("targetgroup")) {
            er.setTargetGroup(jo.getString("targetgroup"));
        } else {
            er.setTargetGroup(null);
        }
        if (!jo.isNull("onescalate")) {
            er.setOnEscalate(jo.getString("onescalate"));
        } else {
            er.setOnEscalate(null);
        }

        er.setTask(task);

        return (er);
    }
}
