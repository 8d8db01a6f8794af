package garmeria.bpm;

import java.util.Date;

/**
 * A WaitInstance holds a token in a wait-state until it is completed.
 * It carries the "wake-up" options of its Wait action, such as a fixed point
 * in time, or a dynamically resolved date.
 */
public class WaitInstance {

    protected boolean isNew = true;
    /**
     * The uid is generated at construction, and equals and hashCode use only it. Changing it with
     * setUid while the instance is in a hash-based collection loses it there.
     */
    protected String uid = ProcessManager.generateUid();

    protected Token token = null;
    protected Wait waitAction = null;
    protected ActivityInstance ai = null;
    protected Activity activity = null;

    protected Date fixedDate = null;
    protected boolean useDynamicDate;
    protected String dynamicDate = null;
    protected int leadTime = 0;
    protected String onEvaluate = null;

    protected Date dateStarted = null;
    protected Date dateCompleted = null;

    /**
     * The state starts at 0. Wait.start replaces it with the token's state, and complete sets
     * Token.STATE_COMPLETED.
     */
    protected int state = 0;

    /**
     * The constructor is protected, so instances are created within the package, as in Wait.start,
     * which sets the token and wait action that complete relies on.
     */
    protected WaitInstance() {

    }

    /**
     * This requires the token and wait action to be set, as Wait.start does. The completion date
     * is the time of this call.
     */
    public void complete() throws Exception {
        // called directly, or indirectly through an event/listener, after the start event
        this.dateCompleted = new Date();
        state = Token.STATE_COMPLETED;

        // save the wait instance (with the complete date set)
        token.getPm().saveWaitInstance(this);

        // call complete on the wait parent action, which must handle any clean-up
        // according to the specific behaviour of wait
        waitAction.complete(this.token);
    }

    /**
     * @return the uid
     */
    protected String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the token
     */
    public Token getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    protected void setToken(Token token) {
        this.token = token;
    }

    /**
     * @return the action
     */
    public Wait getWaitAction() {
        return waitAction;
    }

    /**
     * @param waitAction the action to set
     */
    protected void setWaitAction(Wait waitAction) {
        this.waitAction = waitAction;
    }

    /**
     * @return the fixedDate
     */
    public Date getFixedDate() {
        return fixedDate;
    }

    /**
     * @param fixedDate the fixedDate to set
     */
    public void setFixedDate(Date fixedDate) {
        this.fixedDate = fixedDate;
    }

    /**
     * @return the useDynamicDate
     */
    public boolean isUseDynamicDate() {
        return useDynamicDate;
    }

    /**
     * @param useDynamicDate the useDynamicDate to set
     */
    public void setUseDynamicDate(boolean useDynamicDate) {
        this.useDynamicDate = useDynamicDate;
    }

    /**
     * @return the dynamicDate
     */
    public String getDynamicDate() {
        return dynamicDate;
    }

    /**
     * @param dynamicDate the dynamicDate to set
     */
    public void setDynamicDate(String dynamicDate) {
        this.dynamicDate = dynamicDate;
    }

    /**
     * @return the leadTime
     */
    public int getLeadTime() {
        return leadTime;
    }

    /**
     * @param leadTime the leadTime to set
     */
    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    /**
     * @return the onEvaluate
     */
    public String getOnEvaluate() {
        return onEvaluate;
    }

    /**
     * @param onEvaluate the onEvaluate to set
     */
    public void setOnEvaluate(String onEvaluate) {
        this.onEvaluate = onEvaluate;
    }

    /**
     * @return the dateStarted
     */
    public Date getDateStarted() {
        return dateStarted;
    }

    /**
     * @param dateStarted the dateStarted to set
     */
    protected void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    /**
     * @return the dateCompleted
     */
    public Date getDateCompleted() {
        return dateCompleted;
    }

    /**
     * @param dateCompleted the dateCompleted to set
     */
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        WaitInstance other = (WaitInstance)obj;
        return this.getUid().equals(other.getUid());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.getUid().hashCode();
        return hash;
    }
    
    public ActivityInstance getAi() {
        return ai;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void setAi(ActivityInstance ai) {
        this.ai = ai;
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

}
