/*
 * Models a human task node in a process definition. It records which variables a user may see or
 * edit and which are mandatory, along with escalation rules, an assignment algorithm code, a
 * swimlane, a priority and a validation script, on top of the fields inherited from Action.
 * Entering with a token whose process instance is not aborted records the token's position and
 * creates and saves a TaskInstance. It also saves one EscalationInstance per rule, then runs the
 * inherited enter. toJSONString writes the definition as one JSON object, and fromJSON rebuilds
 * it, resolving variable uids against a map of variables.
 */
package garmeria.bpm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * A node is a humantask, which forms part of the activity work. When a token
 * reaches this node, control will be passed to a human to complete the activity
 * before using the outgoing flow pointed to by it.
 */
public class Task extends Action
{
  /**
   * Codes stored in autoAssignAlgorithm and written as autoassignalgo; fromJSON accepts any
   * integer without checking it against these.
   */
  public static final int AUTO_ASSIGN_NONE = 0;
  public static final int AUTO_ASSIGN_ROUND_ROBIN = 1;
  public static final int AUTO_ASSIGN_LEAST_WORK = 2;
  public static final int AUTO_ASSIGN_CUSTOM_ALGO = 3;

  /**
   * Priority codes start at 10, not 0; a new task defaults to PRIORITY_MEDIUM, and setPriority and
   * fromJSON accept any int.
   */
  public static final int PRIORITY_LOW = 10;
  public static final int PRIORITY_MEDIUM = 11;
  public static final int PRIORITY_HIGH = 12;

  public int autoAssignAlgorithm = AUTO_ASSIGN_NONE;
  private String swimlane = null;
  private int priority = PRIORITY_MEDIUM;
  private String onValidate = null;
  private List<EscalationRule> escalationRules = new ArrayList<EscalationRule>();

  /**
   * The read-only and read-write sets keep insertion order, which fixes the uid order in the JSON
   * arrays. The mandatory set is a HashSet, so its JSON order is unspecified, and mandatory status
   * is kept apart from the other two sets.
   */
  private Set<Variable> readOnlyVariables = new LinkedHashSet<Variable>();
  private Set<Variable> readWriteVariables = new LinkedHashSet<Variable>();
  private Set<Variable> mandatoryVariables = new HashSet<Variable>();
  
  /**
   * Constructs a task.
   */
  public Task()
  {
    super();
    setName("TASK");
    // Neither flag is set, so a person has to start and complete the task; fromJSON overwrites
    // both flags from the JSON.
    setAutoStart(false);
    setAutoComplete(false);
  }

  /**
   * Moving a variable through these setters keeps it in at most one of the read-only and
   * read-write sets: marking it read-only removes it from read-write, and the reverse. Set
   * membership uses Variable's equals and hashCode.
   */
  public void setVariableAsReadOnly(Variable var)
  {
    readOnlyVariables.add(var);

    readWriteVariables.remove(var);
  }

  public void setVariableAsReadWrite(Variable var)
  {
    readWriteVariables.add(var);

    readOnlyVariables.remove(var);
  }

  /**
   * Hidden means in neither set; mandatory status is left unchanged, so a hidden variable can
   * still be listed as mandatory.
   */
  public void setVariableAsHidden(Variable var)
  {
    readWriteVariables.remove(var);
    readOnlyVariables.remove(var);
  }
  
  public void setVariableAsMandatory(Variable var)
  {
    mandatoryVariables.add(var);
  }
  
   public void setVariableAsOptional(Variable var)
  {
    mandatoryVariables.remove(var);
  }

  public String getSwimlane()
  {
    return swimlane;
  }

  public void setSwimlane(String swimlane)
  {
    this.swimlane = swimlane;
  }

  /**
   * addEscalationRule and removeEscalationRule also set or clear the rule's task reference; adding
   * to this returned list directly does not.
   */
  public List<EscalationRule> getEscalationRules()
  {
    return escalationRules;
  }

  /**
   * Replaces the list as given and leaves the rules' task references as they are.
   */
  public void setEscalationRules(List<EscalationRule> escalationRules)
  {
    this.escalationRules = escalationRules;
  }

  public void addEscalationRule(EscalationRule er)
  {
    escalationRules.add(er);
    er.setTask(this);
  }

  public void removeEscalationRule(EscalationRule er)
  {
    escalationRules.remove(er);
    er.setTask(null);
  }

  public String getOnValidate()
  {
    return onValidate;
  }

  public void setOnValidate(String onValidate)
  {
    this.onValidate = onValidate;
  }

  @Override
  protected void enter(Token token) throws Exception
  {
    // For an aborted process instance nothing is recorded, no task instance or escalation is
    // created, and the inherited enter is not run.
    if (token.getAi().isAborted())
    {
      return;
    }
    token.setCurrentActivity(getParentActivity());
    token.setCurrentAction(this);
    token.setDateEntered(new Date());
    // The actual cost is set to the estimated cost at entry.
    token.setActualCost(getEstimatedCost());

    // The task instance is saved first, and each escalation instance below references it.
    TaskInstance ti = new TaskInstance(token);
    token.getPm().saveTaskInstance(ti);
    token.setCurrentTaskInstance(ti);

    Iterator<EscalationRule> i = escalationRules.iterator();
    while (i.hasNext())
    {
      EscalationRule er = i.next();

      // Duration is added to getTime(), so it is in milliseconds. Example: entry at T with a
      // duration of 3600000 gives an expiry of T plus one hour.
      Date expiryDate = new Date(ti.getDateEntered().getTime() + er.getDuration());

      EscalationInstance ei = new EscalationInstance();
      ei.setTi(ti);
      ei.setExpiryDate(expiryDate);
      ei.setTargetActor(er.getTargetActor());
      ei.setTargetGroup(er.getTargetGroup());
      ei.setOnEscalate(er.getOnEscalate());
      token.getPm().saveEscalationInstance(ei);
    }

    // The inherited enter runs only after the task instance and all escalation instances have been
    // saved.
    super.enter(token);
  }

  public Set<Variable> getReadOnlyVariables()
  {
    // These are read-only views backed by the live sets, so later setVariableAs calls show through
    // them.
    return Collections.unmodifiableSet(readOnlyVariables);
  }

  /**
   * Replaces the set directly, without the read-only/read-write separation kept by the
   * setVariableAs methods; fromJSON uses it with sets built from JSON.
   */
  protected void setReadOnlyVariables(Set<Variable> readOnlyVariables)
  {
    this.readOnlyVariables = readOnlyVariables;
  }

  public Set<Variable> getReadWriteVariables()
  {
    return Collections.unmodifiableSet(readWriteVariables);
  }

  protected void setReadWriteVariables(Set<Variable> readWriteVariables)
  {
    this.readWriteVariables = readWriteVariables;
  }

  public Set<Variable> getMandatoryVariables()
  {
    return Collections.unmodifiableSet(mandatoryVariables);
  }

  protected void setMandatoryVariables(Set<Variable> mandatoryVariables)
  {
    this.mandatoryVariables = mandatoryVariables;
  }

  public int getAutoAssignAlgorithm()
  {
    return autoAssignAlgorithm;
  }

  public void setAutoAssignAlgorithm(int autoAssignAlgorithm)
  {
    this.autoAssignAlgorithm = autoAssignAlgorithm;
  }

  public int getPriority()
  {
    return priority;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  /**
   * Fills the array in the set's iteration order, so the array order follows the set type.
   */
  private String[] toArrayOfUids(Set<Variable> variables)
  {
    String[] uids = new String[variables.size()];
    int i = 0;
    Iterator<Variable> ii = variables.iterator();
    while (ii.hasNext())
    {
      uids[i] = ii.next().getUid();
      i++;
    }
    return uids;
  }

  @Override
  public String toJSONString()
  {
    JSONStringer json = new JSONStringer();

    // composite readOnlyVariables and readWriteVariables into allVariables
    Set<Variable> allVariables = new LinkedHashSet<Variable>();
    // Read-only variables come first, then read-write ones whose uid is not already present; a
    // match is by uid, not by equals. Example: read-only {a, b} and read-write {b, c} give a, b,
    // c.
    for (Variable readOnlyVar : getReadOnlyVariables())
    {
      allVariables.add(readOnlyVar);
    }
    for (Variable readWriteVar : getReadWriteVariables())
    {
      boolean isSkip = false;
      for (Variable existingVar : allVariables)
      {
        if (readWriteVar.getUid().equals(existingVar.getUid()))
        {
          isSkip = true;
          break;
        }
      }
      if (!isSkip)
      {
        allVariables.add(readWriteVar);
      }
    }

    try
    {
      // Each value is written even when null and comes out as JSON null, which fromJSON reads back
      // through isNull. getParentActivity must not be null, or a NullPointerException escapes,
      // since only JSONException is caught.
      json.object().key("uid").value(getUid()).
              key("name").value(getName()).
              key("description").value(getDescription()).
              key("type").value(this.getClass().getSimpleName().toLowerCase()).
              key("parentactivity-uid").
              value(getParentActivity().getUid()).
              key("actor").value(getActor()).
              key("group").value(getGroup()).
              key("autostart").value(isAutoStart()).
              key("autocomplete").value(isAutoComplete()).
              key("estimatedduration").value(getEstimatedDuration()).
              key("estimatedcost").value(getEstimatedCost()).
              key("milestone").value(getMilestone()).
              key("x").value(getX()).
              key("y").value(getY()).
              key("onenter").value(getOnEnter()).
              key("onstart").value(getOnStart()).
              key("onexecute").value(getOnExecute()).
              key("oncomplete").value(getOnComplete()).
              key("onexit").value(getOnExit()).
              key("autoassignalgo").value(getAutoAssignAlgorithm()).
              key("swimlane").value(getSwimlane()).
              key("priority").value(getPriority()).
              key("escalationrules").value(new JSONArray(getEscalationRules())).
              key("readonlyvariables-uids").value(new JSONArray(toArrayOfUids(getReadOnlyVariables()))).
              key("readwritevariables-uids").value(new JSONArray(toArrayOfUids(getReadWriteVariables()))).
              key("mandatoryvariables-uids").value(new JSONArray(toArrayOfUids(getMandatoryVariables()))).
              key("allvariables-uids").value(new JSONArray(toArrayOfUids(allVariables))).
              key("onvalidate").value(getOnValidate()).
              endObject();
    }
    catch (JSONException je)
    {
      // After a JSON error the object is left unfinished, and JSONStringer.toString returns null
      // for an unfinished writer, so the method returns null.
      je.printStackTrace();
    }
    return json.toString();
  }

  /**
   * Builds the rules in array order, passing each one the task being rebuilt.
   */
  private static List<EscalationRule> toEscalationRulesList(JSONArray ja, Task task) throws Exception
  {
    List<EscalationRule> era = new ArrayList<EscalationRule>();
    for (int i = 0; i < ja.length(); i++)
    {
      JSONObject jo = ja.getJSONObject(i);
      EscalationRule er = EscalationRule.fromJSON(jo, task);
      era.add(er);
    }
    return era;
  }

  /**
   * Used for mandatory variables, where order is not kept; read-only and read-write use the
   * LinkedHashSet variant so their order survives a round trip.
   */
  private static Set<Variable> toVariableHashSet(JSONArray ja, Map<String, Variable> varMap) throws Exception
  {
    Set<Variable> varSet = new HashSet<Variable>();
    for (int i = 0; i < ja.length(); i++)
    {
      String varUid = ja.getString(i);
      Variable var = getVariableByUid(varUid, varMap);
      varSet.add(var);
    }
    return varSet;
  }

  private static Set<Variable> toVariableLinkedHashSet(JSONArray ja, Map<String, Variable> varMap) throws Exception
  {
    Set<Variable> varSet = new LinkedHashSet<Variable>();
    for (int i = 0; i < ja.length(); i++)
    {
      String varUid = ja.getString(i);
      Variable var = getVariableByUid(varUid, varMap);
      varSet.add(var);
    }
    return varSet;
  }

  /**
   * Searches the map's values by uid rather than looking up the key, so the map's keys are not
   * relied on. An unknown uid returns null, and callers add that null to their set unchanged.
   */
  private static Variable getVariableByUid(String uid, Map<String, Variable> varMap)
  {
    Iterator<Variable> i = varMap.values().iterator();
    while (i.hasNext())
    {
      Variable v = i.next();
      if (v.getUid().equals(uid))
      {
        return v;
      }
    }
    return null;
  }

  /**
   * Required keys are uid, autostart, autocomplete, estimatedduration, estimatedcost, x, y,
   * autoassignalgo, priority and the four arrays; a missing one makes its getter throw. Optional
   * string keys may be absent or JSON null, and both cases map to null.
   */
  public static Task fromJSON(JSONObject jo, Activity parentActivity, Map<String, Variable> varMap) throws Exception
  {
    Task t = new Task();
    // parentactivity-uid is not read from the JSON; the parent comes from the argument.
    t.setParentActivity(parentActivity);

    t.setUid(jo.getString("uid"));
    if (!jo.isNull("name"))
    {
      t.setName(jo.getString("name"));
    }
    else
    {
      t.setName(null);
    }
    if (!jo.isNull("description"))
    {
      t.setDescription(jo.getString("description"));
    }
    else
    {
      t.setDescription(null);
    }
    if (!jo.isNull("actor"))
    {
      t.setActor(jo.getString("actor"));
    }
    else
    {
      t.setActor(null);
    }
    if (!jo.isNull("group"))
    {
      t.setGroup(jo.getString("group"));
    }
    else
    {
      t.setGroup(null);
    }
    t.setAutoStart(jo.getBoolean("autostart"));
    t.setAutoComplete(jo.getBoolean("autocomplete"));
    t.setEstimatedDuration(jo.getLong("estimatedduration"));
    t.setEstimatedCost(jo.getLong("estimatedcost"));
    if (!jo.isNull("milestone"))
    {
      t.setMilestone(jo.getString("milestone"));
    }
    else
    {
      t.setMilestone(null);
    }
    t.setX(jo.getInt("x"));
    t.setY(jo.getInt("y"));
    if (!jo.isNull("onenter"))
    {
      t.setOnEnter(jo.getString("onenter"));
    }
    else
    {
      t.setOnEnter(null);
    }
    if (!jo.isNull("onstart"))
    {
      t.setOnStart(jo.getString("onstart"));
    }
    else
    {
      t.setOnStart(null);
    }
    if (!jo.isNull("onexecute"))
    {
      t.setOnExecute(jo.getString("onexecute"));
    }
    else
    {
      t.setOnExecute(null);
    }
    if (!jo.isNull("oncomplete"))
    {
      t.setOnComplete(jo.getString("oncomplete"));
    }
    else
    {
      t.setOnComplete(null);
    }
    if (!jo.isNull("onexit"))
    {
      t.setOnExit(jo.getString("onexit"));
    }
    else
    {
      t.setOnExit(null);
    }
    t.setAutoAssignAlgorithm(jo.getInt("autoassignalgo"));
    if (!jo.isNull("swimlane"))
    {
      t.setSwimlane(jo.getString("swimlane"));
    }
    else
    {
      t.setSwimlane(null);
    }
    t.setPriority(jo.getInt("priority"));
    JSONArray jers = jo.getJSONArray("escalationrules");
    t.setEscalationRules(toEscalationRulesList(jers, t));
    JSONArray jROVarUids = jo.getJSONArray("readonlyvariables-uids");
    // Each set is taken as stored, without the separation enforced by the setVariableAs methods.
    // allvariables-uids is not read, since toJSONString derives it.
    t.setReadOnlyVariables(toVariableLinkedHashSet(jROVarUids, varMap));
    JSONArray jRWVarUids = jo.getJSONArray("readwritevariables-uids");
    t.setReadWriteVariables(toVariableLinkedHashSet(jRWVarUids, varMap));
    JSONArray jMVarUids = jo.getJSONArray("mandatoryvariables-uids");
    t.setMandatoryVariables(toVariableHashSet(jMVarUids, varMap));
    if (!jo.isNull("onvalidate"))
    {
      t.setOnValidate(jo.getString("onvalidate"));
    }
    else
    {
      t.setOnValidate(null);
    }

    return t;
  }
}
