/*
 * Builds the work item that a token produces when it reaches a task. The constructor records the
 * token's activity instance, activity, task, entry date and cost, and takes a working copy of its
 * variables as new Variable objects. It picks an actor and group from the task's assignment
 * setting, overrides them with the last completed instance in the same swimlane, and writes the
 * result back to the token. start() stamps, saves and starts the token's current action.
 * complete() checks mandatory variables, runs the validation script, stamps and saves, then merges
 * variables back into the token before completing the action. Equality and hashing use only the
 * uid.
 */
package garmeria.bpm;

import garmeria.bpm.identity.IdentityManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineManager;

public class TaskInstance implements Serializable {

    private static final long serialVersionUID = 962581093269692200L;
    
    private static transient ScriptEngineManager manager = new ScriptEngineManager(BaseAction.class.getClassLoader());

    protected boolean isNew = true;
    
    /**
     * Generated once per new object; equals and hashCode depend on it alone, and setUid can
     * replace it.
     */
    private String uid = ProcessManager.generateUid();

    protected ActivityInstance ai = null;
    protected Activity activity = null;
    protected Token token = null;
    protected Date dateEntered = null;
    protected Task task = null;
    protected String swimlane = null;
    protected Date dateStarted = null;
    protected Date dateCompleted = null;
    protected String actor;
    protected String group;
    protected long actualCost = 0L;
    /**
     * Keyed by variable name; these are separate Variable objects from the token's, so edits stay
     * local until complete() merges them back.
     */
    protected Map<String, Variable> variables = new HashMap<String, Variable>();
    /**
     * Transient, so it is null after deserialization; removeVariable recreates it on demand before
     * adding to it.
     */
    private transient Map<String, Variable> removedVariables = new HashMap<String, Variable>();
    
    /**
     * Leaves token, task and the other references null; start, save and complete dereference token
     * and task, so setters must fill them first.
     */
    protected TaskInstance() {
    }

    /**
     * Order matters: task must be taken from the token before swimlane and assignment are read,
     * and the token's current action must be a Task or the cast throws ClassCastException.
     */
    protected TaskInstance(Token token) throws Exception {
        this.ai = token.getAi();
        this.activity = token.getCurrentActivity();
        this.token = token;
        this.dateEntered = token.getDateEntered();
        this.dateCompleted = null;
        this.task = (Task) token.getCurrentAction();
        this.actualCost = token.getActualCost();
        this.swimlane = task.getSwimlane();
        
        // 0 = fixed assignment, 1 = round robin, 2 = least work, 3 = custom
        if (task.getAutoAssignAlgorithm() == Task.AUTO_ASSIGN_NONE) {
            actor = task.getActor();
            group = task.getGroup();
        } else if (task.getAutoAssignAlgorithm() == Task.AUTO_ASSIGN_ROUND_ROBIN) {
            actor = getNextActorInRoundRobinAlgo(token.getPm());
            group = null;
        } else if (task.getAutoAssignAlgorithm() == Task.AUTO_ASSIGN_LEAST_WORK) {
            actor = getNextActorInLeastWorkAlgo(token.getPm());
            group = null;
        } else if (task.getAutoAssignAlgorithm() == Task.AUTO_ASSIGN_CUSTOM_ALGO) {
            actor = getNextActorInCustomAlgo(token.getPm());
            group = getNextGroupInCustomAlgo(token.getPm());
        }
        this.variables = token.getAllVariablesCloned();
        
        // A non-blank swimlane overrides whatever the algorithm chose: the most recently completed
        // instance for the same activity instance, activity and lane supplies actor and group. If
        // none exists, the algorithm's pick stays. For example, a second visit to a task in lane
        // "review" goes to whoever finished the first.
        if (this.swimlane != null && this.swimlane.trim().length() != 0) {
            TaskInstance mrti = token.getPm().getMostRecentlyCompletedTaskInstance(ai, activity, swimlane);
            if (mrti != null) {
                this.actor = mrti.getActor();
                this.group = mrti.getGroup();
            }
        }
        
        // Done last, so the token sees the final assignment after any swimlane override.
        token.setCurrentActor(actor);
        token.setCurrentGroup(group);
    }

    protected String getNextActorInRoundRobinAlgo(ProcessManager pm) throws Exception {
        return pm.getNextActorInRoundRobinAlgo(task);
    }

    /**
     * Candidates are the members of the task's group, and the process manager chooses among them;
     * the constructor then clears group.
     */
    protected String getNextActorInLeastWorkAlgo(ProcessManager pm) throws Exception {
        IdentityManager im = pm.getIm();
        List<String> actors = im.getActorsForGroup(task.getGroup());
        return pm.getActorWithLeastWork(actors);
    }

    protected String getNextActorInCustomAlgo(ProcessManager pm) {
        return pm.getIm().getNextActorInCustomAlgo(this.task, this.token);
    }

    protected String getNextGroupInCustomAlgo(ProcessManager pm) {
        return pm.getIm().getNextGroupInCustomAlgo(this.task, this.token);
    }

    /**
     * The date is set before saving, so the stored record carries it; only then is the token's
     * current action started.
     */
    public void start() throws Exception {
        this.dateStarted = new Date();
        token.getPm().saveTaskInstance(this);
        token.getCurrentAction().start(token);
    }
    
    public void save() throws Exception {
        token.getPm().saveTaskInstance(this);
    }

    /**
     * Only names are matched: every mandatory variable must exist in this instance's map with a
     * non-null value. An empty mandatory collection passes.
     */
    protected boolean validateMandatoryVariables() {
        Collection<Variable> mandatoryVariables = task.getMandatoryVariables();
        for(Variable mv : mandatoryVariables) {
            Variable var = getVariable(mv.getName());
            if (var == null || var.getValue() == null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns without running anything if the activity instance is aborted or the onValidate
     * script is blank. A trimmed, case-insensitive "true" sandbox property selects the runner with
     * a timeout parsed in milliseconds; a non-numeric timeout throws NumberFormatException.
     */
    protected void validate() throws Exception {
            if (token.getAi().isAborted()) return;
            if (task.getOnValidate() == null || task.getOnValidate().trim().length() == 0) return;
            if (token.getPm().getProperty("repo.script.sandbox").trim().equalsIgnoreCase("true")) {
                long timeOutMs = Long.parseLong(token.getPm().getProperty("repo.script.timeout").trim());
                SecureScriptRunner.execute(task.getOnValidate(), timeOutMs, "validate", token, this);
            } else {
                OpenScriptRunner.execute(task.getOnValidate(), "validate", token, this);
            }
    }
    
    /**
     * Any exception from the mandatory check or the validation script stops completion before the
     * date is stamped or anything is saved or merged.
     */
    public void complete() throws Exception {
        if (!validateMandatoryVariables()) {
            throw new Exception("BPM: Some variables mandatory for this Task do not have a value.");
        }
        validate();
        this.dateCompleted = new Date();
        token.getPm().saveTaskInstance(this);
        Collection<Variable> vars = variables.values();
        // A variable the token already has is copied back only if the task lists it as read-write,
        // so edits to read-only variables are dropped. A variable the token lacks is added through
        // token.addVariable, which stores it on the root token.
        for(Variable v : vars) {
            if (token.getVariable(v.getName()) != null) {
                if (readWriteVariablesContain(v.getName())) {
                    try {
                        token.setValue(v.getName(), v.getValue());
                    } catch (Exception e) {
                        // A failing value copy is printed and skipped; the remaining variables are
                        // still merged.
                        e.printStackTrace();
                    }
                }
            } else {
                token.addVariable(v);
            }
        }
        // Cost and action completion come after the merge, so the action sees the updated
        // variables.
        token.setActualCost(this.actualCost);
        token.getCurrentAction().complete(token);
    }

    /**
     * Reads the read-write list from the token's current action rather than the task field, using
     * a linear scan by name.
     */
    public boolean readWriteVariablesContain(String variableName) {
        Task task = (Task) token.getCurrentAction();
        for(Variable v : task.getReadWriteVariables()) {
            if (v.getName().equals(variableName)) return true;
        }
        return false;
    }

    public boolean readOnlyVariablesContain(String variableName) {
        Task task = (Task) token.getCurrentAction();
        for(Variable v : task.getReadOnlyVariables()) {
            if (v.getName().equals(variableName)) return true;
        }
        return false;
    }

    
    public void addVariable(Variable variable) {
        variables.put(variable.getName(), variable);
    }
    
    /**
     * Matches by name only; a name not present is a no-op. A removed variable is kept with
     * STATUS_REMOVED so its removal can still be seen.
     */
    public void removeVariable(Variable v) {
        Variable removed = variables.remove(v.getName());
        if (removed != null) {
            removed.setStatus(Variable.STATUS_REMOVED);
            if (removedVariables == null) removedVariables = new HashMap<String, Variable>();
            removedVariables.put(removed.getName(), removed);
        }
    }
    
    public Variable getVariable(String variableName) {
        return variables.get(variableName);
    }

    /**
     * An unknown name throws NullPointerException, because get returns null.
     */
    public Object getValue(String variableName) {
        return variables.get(variableName).getValue();
    }
    
    /**
     * Both values null, or equal by equals, means no change. Otherwise the value is set and the
     * status becomes dirty unless it is still new. For example, "a" to "a" does nothing, while "a"
     * to "b" marks an existing variable dirty. An unknown name throws, whereas Token.setValue
     * ignores it.
     */
    public void setValue(String variableName, Object value) throws Exception {
        Variable var = getVariable(variableName);
        if (var != null) {
            Object val = var.getValue();
            if (val == null && value == null) return;
            if (val != null && value != null) {
                if (val.equals(value)) return;
            }
            var.setValue(value);
            if (var.getStatus() != Variable.STATUS_NEW) var.setStatus(Variable.STATUS_DIRTY);
        } else {
            throw new Exception("BPM: No such variable of the name \"" + variableName + "\" can be found in the TaskInstance object.");
        }
    }

    public ActivityInstance getAi() {
        return ai;
    }

    protected void setAi(ActivityInstance ai) {
        this.ai = ai;
    }
    
    public Activity getActivity() {
        return activity;
    }
    
    protected void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    public Token getToken() {
        return token;
    }
    
    protected void setToken(Token token) {
        this.token = token;
    }
    
    public Date getDateEntered() {
        return dateEntered;
    }

    public Task getTask() {
        return task;
    }
    
    public String getSwimlane() {
        return swimlane;
    }
    
    public Date getDateStarted() {
        return dateStarted;
    }
    
    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }
    
    public Date getDateCompleted() {
        return dateCompleted;
    }
    
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }
    
    protected void setDateEntered(Date dateEntered) {
        this.dateEntered = dateEntered;
    }
    
    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getUid() {
        return uid;
    }

    protected void setUid(String uid) {
        this.uid = uid;
    }
    
    public long getActualCost() {
        return actualCost;
    }
    
    public void setActualCost(long actualCost) {
        this.actualCost = actualCost;
    }

    /**
     * The view is read-only; changes go through addVariable, removeVariable and setValue.
     */
    public Map<String, Variable> getVariables() {
        return Collections.unmodifiableMap(variables);
    }

    protected void setVariables(Map<String, Variable> variables) {
        this.variables = variables;
    }
    
    /**
     * The exact class must match, so a subclass instance never equals a base TaskInstance with the
     * same uid.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        TaskInstance other = (TaskInstance) obj;
        return this.getUid().equals(other.getUid());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.getUid().hashCode();
        return hash;
    }
}
