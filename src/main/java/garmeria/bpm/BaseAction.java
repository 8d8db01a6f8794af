package garmeria.bpm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;
import org.json.JSONStringer;

/**
 * The base class for all actions.
 */
public class BaseAction implements JSONString, Serializable {

  private static final long serialVersionUID = 7027732666875230581L;
  /**
   * A fresh uid is generated per instance; fromJSON replaces it with the stored uid. equals and
   * hashCode depend only on it, so it must never be null.
   */
  private String uid = ProcessManager.generateUid();
  private String name = null;
  private String actor = null;
  private String group = null;
  private Activity parentActivity = null;
  private boolean autoStart = false;
  private boolean autoComplete = false;
  private String onEnter = null;
  private String onStart = null;
  private String onExecute = null;
  private String onComplete = null;
  private String onExit = null;
  private long estimatedDuration = 0;
  private long estimatedCost = 0;
  private String milestone = null;
  private String description = null;
  private int x = 0;
  private int y = 0;

  public String getUid() {
    return uid;
  }
  /**
   * Set uid.
   * 
   * @param uid
   */
  public void setUid(String uid) {
    this.uid = uid;
  }
  /**
   * Get name.
   * 
   * @return name
   */
  public String getName() {
    return name;
  }
  /**
   * Set name.
   * 
   * @param name
   */
  public void setName(String name) {
    this.name = name;
  }
  /**
   * Get actor.
   * 
   * @return
   */
  public String getActor() {
    return actor;
  }
  /**
   * Set actor.
   * 
   * @param actor
   */
  public void setActor(String actor) {
    this.actor = actor;
  }
  /**
   * Get group.
   * 
   * @return
   */
  public String getGroup() {
    return group;
  }
  /**
   * Set group.
   * 
   * @param group
   */
  public void setGroup(String group) {
    this.group = group;
  }
  /**
   * Get parent activity.
   * 
   * @return parentActivity
   */
  public Activity getParentActivity() {
    return parentActivity;
  }
  /**
   * Set parent activity.
   * 
   * @param parentActivity
   */
  public void setParentActivity(Activity parentActivity) {
    this.parentActivity = parentActivity;
  }
  /**
   * Is auto start flag set?
   * 
   * @return autoStart
   */
  public boolean isAutoStart() {
    return autoStart;
  }
  /**
   * Set auto start flag.
   * 
   * @param autoStart
   */
  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }
  /**
   * Is auto complete flag set?
   * 
   * @return
   */
  public boolean isAutoComplete() {
    return autoComplete;
  }
  /**
   * Set auto complete flag.
   * 
   * @param autoComplete
   */
  public void setAutoComplete(boolean autoComplete) {
    this.autoComplete = autoComplete;
  }
  /**
   * Get script for onEnter.
   * 
   * @return onEnter
   */
  public String getOnEnter() {
    return onEnter;
  }
  /**
   * Set script for onEnter.
   * 
   * @param onEnter
   */
  public void setOnEnter(String onEnter) {
    this.onEnter = onEnter;
  }
  /**
   * Get script for onStart.
   * 
   * @return onStart
   */
  public String getOnStart() {
    return onStart;
  }
  /**
   * Set script for onStart.
   * 
   * @param onStart
   */
  public void setOnStart(String onStart) {
    this.onStart = onStart;
  }
  /**
   * Get script for onExecute.
   * 
   * @return onExecute
   */
  public String getOnExecute() {
    return onExecute;
  }
  /**
   * Set script for onExecute.
   * 
   * @param onExecute
   */
  public void setOnExecute(String onExecute) {
    this.onExecute = onExecute;
  }
  /**
   * Get script for onComplete.
   * 
   * @return onComplete
   */
  public String getOnComplete() {
    return onComplete;
  }
  /**
   * Set script for onComplete.
   * 
   * @param onComplete
   */
  public void setOnComplete(String onComplete) {
    this.onComplete = onComplete;
  }
  /**
   * Get script for onExit.
   * 
   * @return
   */
  public String getOnExit() {
    return onExit;
  }
  /**
   * Set script for onExit.
   * 
   * @param onExit
   */
  public void setOnExit(String onExit) {
    this.onExit = onExit;
  }
  /**
   * Get estimated duration.
   * 
   * @return
   */
  public long getEstimatedDuration() {
    return estimatedDuration;
  }
  /**
   * Set estimated duration.
   * 
   * @param estimatedDuration
   */
  public void setEstimatedDuration(long estimatedDuration) {
    this.estimatedDuration = estimatedDuration;
  }
  /**
   * Get estimated cost.
   * 
   * @return
   */
  public long getEstimatedCost() {
    return estimatedCost;
  }
  /**
   * Set estimated cost.
   * 
   * @param estimatedCost
   */
  public void setEstimatedCost(long estimatedCost) {
    this.estimatedCost = estimatedCost;
  }
  /**
   * Get milestone name.
   * 
   * @return
   */
  public String getMilestone() {
    return milestone;
  }
  /**
   * Set milestone name.
   * 
   * @param milestone
   */
  public void setMilestone(String milestone) {
    this.milestone = milestone;
  }
  /**
   * Get description.
   * 
   * @return
   */
  public String getDescription() {
    return description;
  }
  /**
   * Set description.
   * 
   * @param description
   */
  public void setDescription(String description) {
    this.description = description;
  }
  /**
   * Get the x co-ordinate of the action on the process design canvas.
   * 
   * @return x
   */
  public int getX() {
    return x;
  }
  /**
   * Set the x co-ordinate of the action on the process design canvas.
   * 
   * @param x
   */
  public void setX(int x) {
    this.x = x;
  }
  /**
   * Get the y co-ordinate of the action on the process design canvas.
   * 
   * @return y
   */
  public int getY() {
    return y;
  }
  /**
   * Set the y co-ordinate of the action on the process design canvas.
   * 
   * @param y
   */
  public void setY(int y) {
    this.y = y;
  }
  /**
   * The entry point for a token into an action. This method checks for certain
   * conditions and executes the appropriate event handlers. It finally calls
   * start() to start the action if autoStart is set to true.
   * 
   * @param token
   * @throws Exception
   */
  protected void enter(Token token) throws Exception {

    // Every lifecycle stage returns early once the instance is aborted, so the token stays where
    // it is and no further event is logged or saved.
    if (token.getAi().isAborted()) {
      return;
    }

    token.setCurrentActivity(parentActivity);
    token.setCurrentAction(this);

    // find who can start this action
    if (!(this instanceof Task)) {
      // Tasks skip this, so for them the token keeps whatever actor and group it already carried.
      token.setCurrentActor(actor);
      token.setCurrentGroup(group);
    }

    token.setState(Token.STATE_ENTERED);
    token.setDateEntered(new Date());
    // Actual cost starts at the estimate on every entry and is reset to 0 on exit. The COMPLETED
    // event reports whatever the token holds by then, including changes made by handlers.
    token.setActualCost(estimatedCost); // reset each time you enter an action

    // ActionEvent
    ActionEvent ae = new ActionEvent();
    ae.action = this;
    ae.name = this.name;
    ae.state = token.getState();
    ae.type = this.getClass().getName();
    ae.activity = this.parentActivity;
    ae.ai = token.getAi();
    ae.event = "ENTERED";
    ae.eventDate = token.getDateEntered();
    ae.actor = token.getCurrentActor();
    ae.estimatedCost = estimatedCost;
    ae.actualCost = 0;
    ae.estimatedDuration = estimatedDuration;
    ae.actualDuration = 0; // starts as 0
    ae.milestone = null; // milestoneNames have to be logged only for complete action events
    token.getPm().logActionEvent(ae);

    // save the token
    token.getPm().saveToken(token);

    // The handler runs after the ENTERED event is logged and the token saved. Token changes it
    // makes are persisted only by the next save.
    executeEventHandler(onEnter, token);

    if (autoStart) {
      // start can chain into complete and exit, and subclass exits enter the next node. So with
      // auto flags set, enter returns only after the whole chain has run, and the call stack grows
      // with each chained node.
      start(token);
    }

  }
  /**
   * Start a node. This is the second stage in the lifecycle of an action. In
   * this method, the onStart event handler is called and execute() is called.
   * Once execution of this method ends, the node is put into the EXECUTED
   * state. If autoComplete is set to true, the node is completed immediately.
   * 
   * @param token
   * @throws Exception
   */
  protected void start(Token token) throws Exception {

    if (token.getAi().isAborted()) {
      return;
    }

    token.setState(Token.STATE_STARTED);
    token.setDateStarted(new Date());
    // An Activity's own start time is kept apart because nested actions overwrite dateStarted on
    // the same token. complete uses it for the Activity's duration.
    if (this instanceof Activity) {
      token.setActivityDateStarted(token.getDateStarted());
    }

    // ActionEvent
    ActionEvent ae = new ActionEvent();
    ae.action = this;
    ae.name = this.name;
    ae.state = token.getState();
    ae.type = this.getClass().getName();
    ae.activity = this.parentActivity;
    ae.ai = token.getAi();
    ae.event = "STARTED";
    ae.eventDate = token.getDateStarted();
    ae.actor = token.getCurrentActor();
    ae.estimatedCost = estimatedCost;
    ae.actualCost = 0;
    ae.estimatedDuration = estimatedDuration;
    ae.actualDuration = 0; // starts as 0
    ae.milestone = null; // milestoneNames have to be logged only for complete action events
    token.getPm().logActionEvent(ae);

    // save the token
    token.getPm().saveToken(token);

    // execute the onStart event handler
    executeEventHandler(onStart, token);

    // The task instance's start date mirrors the token's and is saved at once.
    if (this instanceof Task) {
      TaskInstance ti = token.getCurrentTaskInstance();
      if (ti != null) {
        ti.setDateStarted(token.getDateStarted());
        ti.save();
      }
    }

    // now execute the action
    execute(token);

    // Reached only if execute returns normally. An exception from execute propagates and no
    // EXECUTED event is logged.
    token.setState(Token.STATE_EXECUTED);
    token.setDateExecuted(new Date());

    // ActionEvent
    ae = new ActionEvent();
    ae.action = this;
    ae.name = this.name;
    ae.state = token.getState();
    ae.type = this.getClass().getName();
    ae.activity = this.parentActivity;
    ae.ai = token.getAi();
    ae.event = "EXECUTED";
    ae.eventDate = token.getDateExecuted();
    ae.actor = token.getCurrentActor();
    ae.estimatedCost = estimatedCost;
    ae.actualCost = 0;
    ae.estimatedDuration = estimatedDuration;
    ae.actualDuration = 0; // starts as 0
    ae.milestone = null; // milestoneNames have to be logged only for complete action events
    token.getPm().logActionEvent(ae);

    // save the token
    token.getPm().saveToken(token);

    // With autoComplete unset, the token rests in EXECUTED until complete is called from
    // elsewhere.
    if (autoComplete) {
      complete(token);
    }

  }
  /**
   * Execute the action. The onExecute event handler is run here. Subclasses can
   * override this method if they wish to introduce custom behaviour (such as
   * running node-type-specific event handlers). The start() method in this
   * class automatically calls execute().
   * 
   * @param token
   * @throws Exception
   */
  protected void execute(Token token) throws Exception {

    if (token.getAi().isAborted()) {
      return;
    }

    if (onExecute == null || onExecute.trim().length() == 0) {
      return;
    }

    executeEventHandler(onExecute, token);

  }
  /**
   * Complete an action.
   * 
   * @param token
   * @throws Exception
   */
  protected void complete(Token token) throws Exception {

    if (token.getAi().isAborted()) {
      return;
    }

    token.setState(Token.STATE_COMPLETED);
    // The action is appended on every completion.
    token.getCompletedActions().add(this);
    token.setDateCompleted(new Date());

    // Requires start to have run for this token so dateStarted is set. Example: started at
    // 10:00:00.000 and completed at 10:00:02.500 gives 2500 ms.
    long actualDuration = token.getDateCompleted().getTime() - token.getDateStarted().getTime();
    if (this instanceof Activity) {
      // The activity start is cleared after use, so the next Activity on this token must set it
      // again in start.
      actualDuration = token.getDateCompleted().getTime() - token.getActivityDateStarted().getTime();
      token.setActivityDateStarted(null);
    }

    long actualCost = token.getActualCost();

    // ActionEvent
    ActionEvent ae = new ActionEvent();
    ae.action = this;
    ae.name = this.name;
    ae.state = token.getState();
    ae.type = this.getClass().getName();
    ae.activity = this.parentActivity;
    ae.ai = token.getAi();
    ae.event = "COMPLETED";
    ae.eventDate = token.getDateCompleted();
    ae.actor = token.getCurrentActor();
    ae.estimatedCost = estimatedCost;
    ae.actualCost = actualCost;
    ae.estimatedDuration = estimatedDuration;
    ae.actualDuration = actualDuration;
    // Only COMPLETED events carry the milestone; all other events log null.
    ae.milestone = milestone; // milestoneNames have to be logged only for complete action events
    token.getPm().logActionEvent(ae);

    // save the token
    token.getPm().saveToken(token);

    // now execute the onComplete script
    executeEventHandler(onComplete, token);

    // at this point, call exit on this action
    exit(token);

  }
  /**
   * Exit an action.
   * 
   * @param token
   * @throws Exception
   */
  protected void exit(Token token) throws Exception {

    if (token.getAi().isAborted()) {
      return;
    }

    // After the EXITED event and onExit, the token's actual cost is reset to 0.
    token.setState(Token.STATE_EXITED);
    token.setDateExited(new Date());

    // ActionEvent
    ActionEvent ae = new ActionEvent();
    ae.action = this;
    ae.name = this.name;
    ae.state = token.getState();
    ae.type = this.getClass().getName();
    ae.activity = this.parentActivity;
    ae.ai = token.getAi();
    ae.event = "EXITED";
    ae.eventDate = token.getDateExited();
    ae.actor = token.getCurrentActor();
    ae.estimatedCost = estimatedCost;
    ae.actualCost = 0;
    ae.estimatedDuration = estimatedDuration;
    ae.actualDuration = 0; // starts as 0
    ae.milestone = null; // milestoneNames have to be logged only for complete action events
    token.getPm().logActionEvent(ae);

    // save the token
    token.getPm().saveToken(token);

    // execute the onExit event handler
    executeEventHandler(onExit, token);

    // reset actual cost on the token
    token.setActualCost(0);

  }
  /**
   * Execute an event handler script.
   *
   * @param eventHandler
   * @param token The token that is acted on
   */
  protected void executeEventHandler(String eventHandler, Token token) {

    // Script failures are caught here and reported, never rethrown, so a failing handler does not
    // stop the lifecycle.
    try {
      // A null or blank script is a no-op.
      if (eventHandler == null || eventHandler.trim().length() == 0) {
        return;
      }
      if (token.getAi().isAborted()) {
        return;
      }
      // check if we should use a sandbox
      if (token.getPm().getProperty("repo.script.sandbox").trim().equalsIgnoreCase("true")) {
        // The sandbox is used only when repo.script.sandbox is "true", ignoring case and
        // surrounding spaces. A non-numeric repo.script.timeout throws, and the catch below
        // swallows it.
        long timeOutMs = Long.parseLong(token.getPm().getProperty("repo.script.timeout").trim());
        SecureScriptRunner.execute(eventHandler, timeOutMs, "execute", token, this);
      } else {
        OpenScriptRunner.execute(eventHandler, "execute", token, this);
      }
    } catch (Exception e) {
      // Reporting to the console can itself fail. The stack trace is then the only record.
      try {
        token.getAi().getPm().getConsole().error(e);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      e.printStackTrace();
    }

  }
  /**
   * Constructs a JSON representation of this BaseAction.
   * 
   * @return JSON representation of this BaseAction.
   */
  @Override
  public String toJSONString() {
    // Keys mirror those read by fromJSON. type is the lowercased simple class name, e.g. Decision
    // gives "decision".
    JSONStringer json = new JSONStringer();
    String parentActivityUid = null;
    if (getParentActivity() != null) {
      parentActivityUid = getParentActivity().getUid();
    }
    try {
      json.object().key("uid").value(getUid()).
          key("name").value(getName()).
          key("description").value(getDescription()).
          key("type").value(this.getClass().getSimpleName().toLowerCase()).
          key("parentactivity-uid").value(parentActivityUid).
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
          endObject();
    } catch (JSONException je) {
      je.printStackTrace();
    }
    return json.toString();

  }
  /**
   * Equality test.
   * 
   * @param obj Object
   * @return true if equal, false if not equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // An exact class match is required, so two actions of different subclasses are never equal
    // even with the same uid.
    if ((obj == null) || (obj.getClass() != this.getClass())) {
      return false;
    }

    BaseAction other = (BaseAction) obj;
    return (this.getUid().equals(other.getUid()));
  }
  /**
   * Returns hash code.
   * 
   * @return hash code.
   */
  @Override
  public int hashCode() {
    // Derived from uid only, consistent with equals.
    int hash = 7;
    hash = 31 * hash + this.getUid().hashCode();
    return hash;
  }
  /**
   * Returns a BaseAction from the specified JSON representation.
   *
   * @param jo JSONObject
   * @param parentActivity Activity is the parent activity of the action.
   * @param varMap variables passed on to tasks
   * @return BaseAction
   * @throws Exception
   */
  public static BaseAction fromJSON(JSONObject jo, Activity parentActivity, Map<String, Variable> varMap)
      throws Exception {

    BaseAction ba = null;

    // activity, task and wait are built by their own fromJSON and return here, skipping the common
    // field reading below.
    if (jo.getString("type").equals("activity")) {
      return Activity.fromJSON(jo, parentActivity);
    } else if (jo.getString("type").equals("task")) {
      return Task.fromJSON(jo, parentActivity, varMap);
    } else if (jo.getString("type").equals("wait")) {
      return Wait.fromJSON(jo, parentActivity);
    } else if (jo.getString("type").equals("decision")) {
      ba = new Decision();
    } else if (jo.getString("type").equals("end")) {
      ba = new End();
    } else if (jo.getString("type").equals("final")) {
      ba = new Final();
    } else if (jo.getString("type").equals("fork")) {
      ba = new Fork();
    } else if (jo.getString("type").equals("join")) {
      ba = new Join();
    } else if (jo.getString("type").equals("merge")) {
      ba = new Merge();
    } else if (jo.getString("type").equals("start")) {
      ba = new Start();
    } else if (jo.getString("type").equals("action")) {
      ba = new Action();
    } else {
      // An unknown type throws. A missing "type" key makes getString throw before this.
      throw new Exception("Unrecognized BaseAction type");
    }

    // These values overwrite constructor defaults, e.g. Decision's "DECISION" name and its auto
    // flags.
    ba.setParentActivity(parentActivity);
    ba.setUid(jo.getString("uid"));
    if (!jo.isNull("name")) {
      ba.setName(jo.getString("name"));
    } else {
      ba.setName(null);
    }
    if (!jo.isNull("description")) {
      ba.setDescription(jo.getString("description"));
    } else {
      ba.setDescription(null);
    }
    if (!jo.isNull("actor")) {
      ba.setActor(jo.getString("actor"));
    } else {
      ba.setActor(null);
    }
    if (!jo.isNull("group")) {
      ba.setGroup(jo.getString("group"));
    } else {
      ba.setGroup(null);
    }
    // These keys are required. getBoolean, getLong and getInt throw when one is missing or of the
    // wrong type.
    ba.setAutoStart(jo.getBoolean("autostart"));
    ba.setAutoComplete(jo.getBoolean("autocomplete"));
    ba.setEstimatedDuration(jo.getLong("estimatedduration"));
    ba.setEstimatedCost(jo.getLong("estimatedcost"));
    if (!jo.isNull("milestone")) {
      ba.setMilestone(jo.getString("milestone"));
    } else {
      ba.setMilestone(null);
    }
    ba.setX(jo.getInt("x"));
    ba.setY(jo.getInt("y"));
    if (!jo.isNull("onenter")) {
      ba.setOnEnter(jo.getString("onenter"));
    } else {
      ba.setOnEnter(null);
    }
    if (!jo.isNull("onstart")) {
      ba.setOnStart(jo.getString("onstart"));
    } else {
      ba.setOnStart(null);
    }
    if (!jo.isNull("onexecute")) {
      ba.setOnExecute(jo.getString("onexecute"));
    } else {
      ba.setOnExecute(null);
    }
    if (!jo.isNull("oncomplete")) {
      ba.setOnComplete(jo.getString("oncomplete"));
    } else {
      ba.setOnComplete(null);
    }
    if (!jo.isNull("onexit")) {
      ba.setOnExit(jo.getString("onexit"));
    } else {
      ba.setOnExit(null);
    }

    return ba;

  }

}
