/*
 * Tracks a process's execution position: current activity and action, assigned actor and group, a
 * lifecycle state code, timestamps, cost and variables. Tokens form a tree through parentToken,
 * and generateChildTokens creates children that share the parent's position but start with empty
 * local variables. Variable lookup and setValue fall through from a token to its ancestors.
 * addVariable and removeVariable act on the root token, while the Local variants act on this token
 * only. getAllVariablesCloned builds the fresh copy that TaskInstance works on. Equality and
 * hashing use only the uid.
 */
package garmeria.bpm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Token {
    
    protected boolean isNew = true;
    
    /**
     * State codes are spaced ten apart; a new token starts in STATE_INITIALIZED.
     */
    public static final int STATE_INITIALIZED = 0; 
    public static final int STATE_ENTERED = 10; 
    public static final int STATE_STARTED = 20; 
    public static final int STATE_EXECUTED = 30; 
    public static final int STATE_COMPLETED = 40; 
    public static final int STATE_EXITED = 50; 
    public static final int STATE_EXPIRED = 60; 
    public static final int STATE_ABORTED = 70; 
    
    protected String uid = ProcessManager.generateUid();
    
    protected ActivityInstance ai = null;
    
    /**
     * A ConcurrentHashMap rejects null keys and values; children built by generateChildTokens get
     * a plain HashMap instead.
     */
    protected Map<String, Variable> variables = new ConcurrentHashMap<String, Variable>();
    /**
     * Transient; holds variables taken out by the remove methods, each marked STATUS_REMOVED.
     */
    protected transient Map<String, Variable> removedVariables = new ConcurrentHashMap<String, Variable>();
    
    protected Token parentToken = null;
    
    protected Activity currentActivity = null;
    
    protected BaseAction currentAction = null;
    
    protected String currentActor = null;
    
    protected String currentGroup = null;
    
    protected int state = STATE_INITIALIZED;
    
    protected List<BaseAction> completedActions = new CopyOnWriteArrayList<BaseAction>();
    
    protected Date dateEntered = null;
    
    protected Date dateStarted = null;
    
    protected Date dateExecuted = null;
    
    protected Date dateCompleted = null;
    
    protected Date dateExited = null;
    
    protected Date dateAborted = null;
    
    /**
     * Set to the number of children created in the same generateChildTokens batch.
     */
    protected int siblingSize = 0;
    
    protected long actualCost = 0L;
    
    protected Date activityDateStarted = null;
    
    /**
     * Transient link to the task instance currently open on this token.
     */
    protected transient TaskInstance currentTaskInstance = null;
    
    public TaskInstance getCurrentTaskInstance() {
        return currentTaskInstance;
    }

    protected void setCurrentTaskInstance(TaskInstance currentTaskInstance) {
        this.currentTaskInstance = currentTaskInstance;
    }

    protected Token() {
    }
    
    protected ProcessManager getPm() throws Exception {
        return getAi().getPm();
    }
    
    
    public String getUid() {
        return uid;
    }
    
    protected void setUid(String uid) {
        this.uid = uid;
    }

    public ActivityInstance getAi() throws Exception {
        return ai;
    }
    
    protected void setAi(ActivityInstance ai) {
        this.ai = ai;
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }
    
    public void setVariables(Map<String, Variable> variables) {
        this.variables = variables;
    }

    public Map<String, Variable> getRemovedVariables() {
        return removedVariables;
    }
    
    public void setRemovedVariables(Map<String, Variable> removedVariables) {
        this.removedVariables = removedVariables;
    }
    
    public Token getParentToken() {
        return parentToken;
    }
    
    protected void setParentToken(Token parentToken) {
        this.parentToken = parentToken;
    }
    
    public Activity getCurrentActivity() {
        return currentActivity;
    }
    
    protected void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    
    public BaseAction getCurrentAction() {
        return currentAction;
    }
    
    protected void setCurrentAction(BaseAction currentAction) {
        this.currentAction = currentAction;
    }

    public String getCurrentActor() {
        return currentActor;
    }
    
    protected void setCurrentActor(String currentActor) {
        this.currentActor = currentActor;
    }
    
    public String getCurrentGroup() {
        return currentGroup;
    }
    
    protected void setCurrentGroup(String currentGroup) {
        this.currentGroup = currentGroup;
    }
    
    public int getState() {
        return state;
    }
    
    protected void setState(int state) {
        this.state = state;
    }
    
    protected List<BaseAction> getCompletedActions() {
        return completedActions;
    }
    
    protected void setCompletedActions(List<BaseAction> completedActions) {
        this.completedActions = completedActions;
    }

    public Date getDateEntered() {
        return dateEntered;
    }
    
    protected void setDateEntered(Date dateEntered) {
        this.dateEntered = dateEntered;
    }

    public Date getDateStarted() {
        return dateStarted;
    }
    
    protected void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateExecuted() {
        return dateExecuted;
    }
    
    protected void setDateExecuted(Date dateExecuted) {
        this.dateExecuted = dateExecuted;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }
    
    protected void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    protected Date getDateExited() {
        return dateExited;
    }
    
    public void setDateExited(Date dateExited) {
        this.dateExited = dateExited;
    }

    protected Date getDateAborted() {
        return dateAborted;
    }
    
    public void setDateAborted(Date dateAborted) {
        this.dateAborted = dateAborted;
    }

    protected int getSiblingSize() {
        return siblingSize;
    }
    
    protected void setSiblingSize(int siblingSize) {
        this.siblingSize = siblingSize;
    }
    
    /**
     * Creates max children, or an empty list for zero. Each gets a new uid, a link to this token,
     * the same activity instance, and a copy of the current activity, action, actor and group.
     * Each starts in STATE_INITIALIZED with no variables or completed actions. Dates and cost are
     * not copied. For example, max 3 gives three children, each with siblingSize 3.
     */
    protected List<Token> generateChildTokens(int max) throws Exception {
        List<Token> childTokens = new ArrayList<Token>();
        for (int i = 0; i < max; i++) {
            Token t = new Token();
            
            t.uid = ProcessManager.generateUid();
            
            t.parentToken = this;
            t.setAi(getAi());
            t.variables = new HashMap<String, Variable>();

            t.currentActivity = currentActivity;
            t.currentAction = currentAction;
            t.currentActor = currentActor;
            t.currentGroup = currentGroup;

            t.state = STATE_INITIALIZED;
            t.completedActions = new ArrayList<BaseAction>();

            t.siblingSize = max;
            childTokens.add(t);
        }
        return childTokens;
    }
    
    /**
     * Walks up to the root and stores the variable there, so every descendant finds it through
     * getVariable. For example, a grandchild's call lands in the root's map.
     */
    public void addVariable(Variable v) {
        if (parentToken != null) {
            parentToken.addVariable(v);
        } else {
            variables.put(v.getName(), v);
        }
    }

    /**
     * Stores on this token only, shadowing any ancestor variable with the same name.
     */
    public void addLocalVariable(Variable v) {
            variables.put(v.getName(), v);
    }
    
    /**
     * Removes from the root only, so a local variable with the same name on this token survives.
     */
    public void removeVariable(Variable v) {
        if (parentToken != null) {
            parentToken.removeVariable(v);
        } else {
            Variable removed = variables.remove(v.getName());
            if (removed != null) {
                removed.setStatus(Variable.STATUS_REMOVED);
                removedVariables.put(removed.getName(), removed);
            }
        }
    }

    public void removeLocalVariable(Variable v) {
        Variable removed = variables.remove(v.getName());
        if (removed != null) {
            removed.setStatus(Variable.STATUS_REMOVED);
            removedVariables.put(removed.getName(), removed);
        }
    }
    
    /**
     * The root returns its live map, so changes to the result change the token. A child returns a
     * new merged map in which entries nearer this token override ancestors' entries of the same
     * name.
     */
    public Map<String, Variable> getAllVariables() {
        Map<String, Variable> vars = new HashMap<String, Variable>(variables);
        if (parentToken == null) {
            return variables;
        } else {
            Map<String, Variable> parentVars = new HashMap<String, Variable>(parentToken.getAllVariables());
            parentVars.putAll(vars);
            return parentVars;
        }
    }
    
    /**
     * Copies name, type, lookup settings and value into new Variable objects marked STATUS_NEW. If
     * setting a value throws, the error is printed and the variable is still added without that
     * value.
     */
    protected Map<String, Variable> getAllVariablesCloned() {
        Map<String, Variable> varsCloned = new HashMap<String, Variable>();
        
        Set<String> varNames = variables.keySet();
        for (String name : varNames) {
            Variable v = variables.get(name);
            Variable newVariable = new Variable();
            newVariable.setName(name);
            newVariable.setType(v.getType());
            newVariable.setHasLookupValues(v.hasLookupValues());
            newVariable.setAllowNonMatchingValues(v.allowNonMatchingValues());
            newVariable.setLookupValues(v.getLookupValues());
            try {
                newVariable.setValue(v.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            newVariable.setStatus(Variable.STATUS_NEW);
            varsCloned.put(name, newVariable);
        }
        
        if (parentToken == null) {
            return varsCloned;
        } else {
            Map<String, Variable> parentVarsCloned = parentToken.getAllVariablesCloned();
            parentVarsCloned.putAll(varsCloned); // Overriding parents value with the value in the clone. Parents value is old.
            return parentVarsCloned;
        }
    }
    
    /**
     * The nearest token holding the name wins; null if no ancestor has it.
     */
    public Variable getVariable(String name) {
        Variable var = variables.get(name);
        if (var != null) {
            return var;
        } else {
            if (parentToken != null) {
                return parentToken.getVariable(name);
            } else {
                return null;
            }
        }
    }
    
    public Object getValue(String variableName) {
        Variable var = getVariable(variableName);
        if (var != null) {
            return var.getValue();
        }
        return null;
    }
    
    /**
     * An unknown name is silently ignored, and equal values leave everything unchanged. The change
     * is made on the Variable object held by whichever token owns it, and that object becomes
     * dirty unless it is still new.
     */
    public void setValue(String variableName, Object value) throws Exception {
        Variable var = getVariable(variableName);
        if (var != null) {
            if (value == null && var.getValue() == null) return;
            if (value != null) {
                if (value.equals(var.getValue())) return;
            }
            var.setValue(value);
            if (var.getStatus() != Variable.STATUS_NEW) {
                var.setStatus(Variable.STATUS_DIRTY);
            }
        }
    }

    protected long getActualCost() {
        return actualCost;
    }
    
    protected void setActualCost(long actualCost) {
        this.actualCost = actualCost;
    }
    
    protected Date getActivityDateStarted() {
        return activityDateStarted;
    }
    
    protected void setActivityDateStarted(Date activityDateStarted) {
        this.activityDateStarted = activityDateStarted;
    }
    
    /**
     * The exact class must match, and only uids are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        Token other = (Token) obj;
        return this.getUid().equals(other.getUid());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.getUid().hashCode();
        return hash;
    }
    
}
