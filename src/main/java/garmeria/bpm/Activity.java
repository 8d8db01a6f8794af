/*
 * Defines a process definition that is also an action. It holds a graph of flows between child
 * actions, named variables, and read-only, read-write and mandatory variable sets, and it can
 * write itself to JSON and be rebuilt from it. At run time, enter passes a fresh child token to
 * the base action's enter. When start is invoked, it finds the Start action among the flows and
 * enters it with that token. On exit, a nested activity continues in its parent activity with the
 * parent token, while a root activity marks the ActivityInstance completed and saves the root
 * token and the instance through the process manager.
 */
package garmeria.bpm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The Activity class represents an Activity definition.
 * Note: An Activity can be nested inside a Parent Activity in case where we want to nest processes. But be
 * aware that technically they are both Activity objects they are referenced by the same uid. 
 * @See ActivityInstance
 *
 */
public class Activity extends BaseAction {
	protected boolean isNew = true;
	/**
	 * Stays -1 unless setVersion assigns it, as fromJSON does from the "version" key.
	 */
	private int version = -1;
	/**
	 * The order of this list decides which flow getOutgoingFlows returns first, so it decides
	 * which flow a nested activity follows on exit and which Start action getStartAction finds.
	 */
	List<Flow> flows = new ArrayList<Flow>();
	/**
	 * Keyed by variable name, so adding a second variable with the same name replaces the first;
	 * the LinkedHashMap keeps insertion order for the JSON variables array.
	 */
	Map<String,Variable> variables = new LinkedHashMap<String, Variable>();
	
	/**
	 * setVariableAsReadOnly, setVariableAsReadWrite and setVariableAsHidden keep this set and the
	 * read-write set disjoint; insertion order is kept for serialization.
	 */
	private Set<Variable> readOnlyVariables = new LinkedHashSet<Variable>();
	private Set<Variable> readWriteVariables = new LinkedHashSet<Variable>();
	/**
	 * Independent of the two visibility sets, so a variable can be mandatory and hidden at the
	 * same time.
	 */
	private Set<Variable> mandatoryVariables = new HashSet<Variable>();	
	
	/**
	 * Auto-start is on by default, unlike Action, which turns it off.
	 */
	public Activity() {
		setAutoStart(true);
	}

	protected void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * Duplicate flows, judged by equals, are ignored; otherwise both endpoints get this activity
	 * as their parent.
	 */
	public void addFlow(Flow flow) {
		if(!flows.contains(flow)) {
			flows.add(flow);
			flow.getFrom().setParentActivity(this);
			flow.getTo().setParentActivity(this);
		}
	}
	
	public void removeFlow(Flow flow) {
		flows.remove(flow);
		// an action keeps its parent while another flow still connects it
		boolean toConnected = false, fromConnected = false;
		// Example: with flows A->B and B->C, removing A->B clears A's parent but keeps B's,
		// because B->C still touches B; endpoints are compared with equals, not by uid.
		for(Flow f : flows) {
			toConnected |= f.getFrom().equals(flow.getTo()) || f.getTo().equals(flow.getTo());
			fromConnected |= f.getFrom().equals(flow.getFrom()) || f.getTo().equals(flow.getFrom());
		}
		if(!toConnected) flow.getTo().setParentActivity(null);
		if(!fromConnected) flow.getFrom().setParentActivity(null);
	}
	
	public void addVariable(Variable v) {
		variables.put(v.getName(), v);
	}	
	
	public void removeVariable(Variable v) {
		// Removal is by name, so whichever variable is stored under v's name is removed.
		variables.remove(v.getName());
	}
	
	public Variable getVariable(String variableName) {
		return variables.get(variableName);
	}
	
	@Override
	protected void enter(Token token) throws Exception {
		// Check if the activity was already aborted. If so then return.
		if (token.getAi().isAborted()) {
			return;
		}			
		
		// The Activity is entered with a newly generated child token.
		List<Token> childTokens = token.generateChildTokens(1);
		// The child token, not the incoming one, moves through this activity's actions; exit later
		// uses its parent token to carry on in the enclosing activity.
		super.enter(childTokens.get(0));
		
	}	
	
	@Override
	protected void start(Token token) throws Exception {
		// Check if the activity was already aborted. If so then return.
		if (token.getAi().isAborted()) {
			return;
		}
		super.start(token);

		BaseAction start = getStartAction();
		start.enter(token);
	}
	
	
	@Override
	protected void exit(Token token) throws Exception {
		
		if (token.getAi().isAborted()) {
			return;
		}
		
		super.exit(token);
		// With a parent activity, execution continues with the parent token along the first outgoing flow
		if(getParentActivity() != null) 
		{
			List<Flow> outgoingFlows = getParentActivity().getOutgoingFlows(this);
			// Only the first outgoing flow is followed, unlike Action.exit, which follows every
			// flow in its own thread; with no outgoing flow, execution stops here.
			Flow f = outgoingFlows.isEmpty() ? null : outgoingFlows.get(0);
			if(f!=null) {
				f.take(token.getParentToken());
				f.getTo().enter(token.getParentToken());
			}
		}
		
		// This Activity must be the root and we can now close the ActivityInstance
		else {
			// Completion time is copied from the exiting token, so the instance and the root token
			// get the same timestamp.
			token.getAi().setCompleted(true);
			token.getAi().setCompletedWhen(token.getDateCompleted());
			Token rootToken = token.getAi().getRootToken();
			if(rootToken != null) {
				rootToken.setState(Token.STATE_COMPLETED);
				rootToken.setDateCompleted(token.getDateCompleted());
			}
			
			token.getPm().saveToken(rootToken);
			token.getPm().saveActivityInstance(token.getAi());

		}
		
	}
	
	
	/**
	 * Looks up the Start action among the flows of this Activity at call time, so the contents of this
	 * activity can be modified between creation of this object and actual execution.
	 */
	
	protected BaseAction getStartAction() {
		// Returns the first Start found in flow-list order; only the from side of each flow is
		// checked, so a Start that is only a flow target is not found.
		for(Flow f : flows) {
			if(f.getFrom() instanceof Start) {
				return f.getFrom();
			}
		}
		return null;
	}	
	
	
	
	/**
	 * Matches by uid rather than equals, so another object with the same uid as exitingAction also
	 * counts; returns a new list in flow order, empty when none match.
	 */
	protected List<Flow> getOutgoingFlows(BaseAction exitingAction) {
		List<Flow> outgoingFlows = new ArrayList<Flow>();
		for(Flow f : flows) {
			if(f.getFrom().getUid().equals(exitingAction.getUid())) {
				outgoingFlows.add(f);
			}
		}
		return outgoingFlows;		
	}

	/**
	 * Read-only view; changes must go through addFlow and removeFlow so that the parent links stay
	 * in step with the flows.
	 */
	public List<Flow> getFlows() {
		return Collections.unmodifiableList(flows);
	}
	
	/**
	 * Replaces the list as given, without updating the parent activities of the flow endpoints,
	 * unlike addFlow.
	 */
	protected void setFlows(List<Flow> flows) {
		this.flows = flows;
	}

	public int getVersion() {
		return version;
	}	
	
	public Map<String, Variable> getVariables() {
		return Collections.unmodifiableMap(variables);
	}	
	
	public void setVariableAsReadOnly(Variable var) {
		readOnlyVariables.add(var);
		readWriteVariables.remove(var);
	}
	
	public void setVariableAsReadWrite(Variable var) {
		readWriteVariables.add(var);
		readOnlyVariables.remove(var);
	}	
	
	/**
	 * Hidden means the variable is in neither visibility set; its mandatory status is left
	 * unchanged.
	 */
	public void setVariableAsHidden(Variable var) {
		readWriteVariables.remove(var);
		readOnlyVariables.remove(var);
	}		
	
	public void setVariableAsMandatory(Variable var) {
		mandatoryVariables.add(var);
	}
	
	public void setVariableAsOptional(Variable var) {
		mandatoryVariables.remove(var);
	}	
	
	public Set<Variable> getReadOnlyVariables() {
		return Collections.unmodifiableSet(readOnlyVariables);
	}
	
	/**
	 * Takes the set as given, without the disjointness kept by the setVariableAs methods; fromJSON
	 * uses it.
	 */
	protected void setReadOnlyVariables(Set<Variable> readOnlyVariables) {
		this.readOnlyVariables = readOnlyVariables;
	}
	
	
	public Set<Variable> getReadWriteVariables() {
		return Collections.unmodifiableSet(readWriteVariables);
	}

	protected void setReadWriteVariables(Set<Variable> readWriteVariables) {
		this.readWriteVariables = readWriteVariables;
	}
	
	
	public Set<Variable> getMandatoryVariables() {
		return Collections.unmodifiableSet(mandatoryVariables);
	}

	protected void setMandatoryVariables(Set<Variable> mandatoryVariables) {
		this.mandatoryVariables = mandatoryVariables;
	}	
	
	
	/**
	 * Keeps the set's iteration order, so the LinkedHashSets are written in insertion order.
	 */
	private String[] toArrayOfUids(Set<Variable> variables) {
		String[] uids = new String[variables.size()];
		int i = 0;
		for(Variable v : variables) {
			uids[i] = v.getUid();
			i++;
		}
		return uids;
	}	
	
	/**
	 * Collects each distinct action at either end of a flow; an action with no flow is left out,
	 * and the HashSet gives no fixed order.
	 */
	private Set<BaseAction> getChildBaseActions() {
		Set<BaseAction> baseActions = new HashSet<BaseAction>();
		for(Flow f : getFlows()) {
			if(f.getFrom() != null) {
				baseActions.add(f.getFrom());
			}
			if(f.getTo() != null) {
				baseActions.add(f.getTo());
			}			
		}
		return baseActions;			
	}	
	
	/**
	 * The type is written as the lowercased simple class name, so an Activity gives "activity";
	 * variables, flows and actions are nested arrays built from the objects, while the three
	 * variable sets are written as arrays of uids.
	 */
	@Override
	public String toJSONString() {
		
		JSONStringer json = new JSONStringer();
		
		try {
			json
				.object()
					.key("uid")
					.value(getUid())
					.key("name")
					.value(getName())
					.key("description")
					.value(getDescription())					
					.key("type")
					.value(this.getClass().getSimpleName().toLowerCase())
					.key("parentactivity-uid")
					.value(getParentActivity() != null ?  getParentActivity().getUid() : null)
					.key("actor")
					.value(getActor())
					.key("group")
					.value(getGroup())
					.key("autostart")
					.value(isAutoStart())
					.key("autocomplete")
					.value(isAutoComplete())
					.key("estimatedduration")
					.value(getEstimatedDuration())
					.key("estimatedcost")
					.value(getEstimatedCost())
					.key("milestone")
					.value(getMilestone())
					.key("x")
					.value(getX())
					.key("y")
					.value(getY())
					.key("onenter")
					.value(getOnEnter())
					.key("onstart")
					.value(getOnStart())
					.key("onexecute")
					.value(getOnExecute())
					.key("oncomplete")
					.value(getOnComplete())
					.key("onexit")
					.value(getOnExit())
					.key("version")
					.value(getVersion())
					.key("variables")
					.value(new JSONArray(getVariables().values()))
					.key("readonlyvariables-uids")
					.value(new JSONArray(toArrayOfUids(getReadOnlyVariables())))
					.key("readwritevariables-uids")
					.value(new JSONArray(toArrayOfUids(getReadWriteVariables())))
					.key("mandatoryvariables-uids")
					.value(new JSONArray(toArrayOfUids(getMandatoryVariables())))
					.key("flows")
					.value(new JSONArray(getFlows()))
					.key("actions")
					.value(new JSONArray(getChildBaseActions()))
				.endObject();
		} catch (JSONException je) {
			// The error is printed and not rethrown, so the caller still receives the stringer's
			// toString result.
			je.printStackTrace();
		}		
		return json.toString();		
	}	
	
	
	/**
	 * Parses a top-level activity, so the result has no parent.
	 */
	public static Activity fromJSON(String jsonString) throws Exception {
		JSONObject jo = new JSONObject(jsonString);
		return fromJSON(jo, null);
	}
	
	public static Activity fromJSON(JSONObject jo, Activity parentActivity) throws Exception {

		Activity a = new Activity();
		
		a.setParentActivity(parentActivity);		
		// The uid is required: getString throws when it is missing. The optional strings use
		// isNull, so a missing key and a JSON null both become null.
		a.setUid(jo.getString("uid"));
		if(!jo.isNull("name")) { a.setName(jo.getString("name")); } else { a.setName(null); }
		if(!jo.isNull("description")) { a.setDescription(jo.getString("description")); } else { a.setDescription(null); }
		if(!jo.isNull("actor")) { a.setActor(jo.getString("actor")); } else { a.setActor(null); }
		if(!jo.isNull("group")) { a.setGroup(jo.getString("group")); }	else { a.setGroup(null); }
		// These boolean and numeric keys are required, and a missing one makes the getter throw.
		a.setAutoStart(jo.getBoolean("autostart"));
		a.setAutoComplete(jo.getBoolean("autocomplete"));
		a.setEstimatedDuration(jo.getLong("estimatedduration"));
		a.setEstimatedCost(jo.getLong("estimatedcost"));
		if(!jo.isNull("milestone")) { a.setMilestone(jo.getString("milestone")); } else { a.setMilestone(null); } 
		a.setX(jo.getInt("x"));
		a.setY(jo.getInt("y"));
		if(!jo.isNull("onenter")) { a.setOnEnter(jo.getString("onenter")); } else { a.setOnEnter(null); }	
		if(!jo.isNull("onstart")) { a.setOnStart(jo.getString("onstart")); } else { a.setOnStart(null); }	
		if(!jo.isNull("onexecute")) { a.setOnExecute(jo.getString("onexecute")); } else { a.setOnExecute(null); }	
		if(!jo.isNull("oncomplete")) { a.setOnComplete(jo.getString("oncomplete")); } else { a.setOnComplete(null); }	
		if(!jo.isNull("onexit")) { a.setOnExit(jo.getString("onexit")); } else { a.setOnExit(null); }	
		
		a.setVersion(jo.getInt("version"));

		JSONArray jvars = jo.getJSONArray("variables");
		addVariablesToActivity(jvars, a);

		// Uids are resolved against the variables added just above; a uid that matches none puts a
		// null into the set.
		JSONArray jROVarUids = jo.getJSONArray("readonlyvariables-uids");	
		a.setReadOnlyVariables(toVariableLinkedHashSet(jROVarUids, a.getVariables()));	
		
		JSONArray jRWVarUids = jo.getJSONArray("readwritevariables-uids");	
		a.setReadWriteVariables(toVariableLinkedHashSet(jRWVarUids, a.getVariables()));		
		
		JSONArray jMVarUids = jo.getJSONArray("mandatoryvariables-uids");	
		a.setMandatoryVariables(toVariableHashSet(jMVarUids, a.getVariables()));		

		JSONArray jActions = jo.getJSONArray("actions");
		// Actions are built before flows because Flow.fromJSON receives this uid-keyed map of
		// actions.
		Map<String, BaseAction> stringBaseActionMap = toStringBaseActionMap(jActions, a, a.getVariables());

		JSONArray jFlows = jo.getJSONArray("flows");
		a.setFlows(toFlowList(jFlows, stringBaseActionMap)); 

		return a;
		
	}	
		
		
	private static List<Flow> toFlowList(JSONArray ja, Map<String,BaseAction> stringBaseActionMap) throws Exception {
		
		List<Flow> flows = new ArrayList<Flow>();

		for(int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			Flow f = Flow.fromJSON(jo, stringBaseActionMap);
			flows.add(f);
		}
		return flows;
	}

	
	private static void addVariablesToActivity(JSONArray jVars, Activity a) throws Exception {
		for(int i=0; i<jVars.length(); i++) {
			JSONObject jo = jVars.getJSONObject(i);
			Variable v = Variable.fromJSON(jo);
			a.addVariable(v);
		}
	}
	

	
	/**
	 * An action whose uid was already seen replaces the earlier one in the map.
	 */
	private static Map<String, BaseAction> toStringBaseActionMap(JSONArray ja, Activity a, Map<String,Variable> strVarMap) throws Exception {
		Map<String, BaseAction> bas = new HashMap<String, BaseAction>();
		for(int i=0; i<ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			BaseAction ba = BaseAction.fromJSON(jo, a, strVarMap);
			bas.put(ba.getUid(), ba);
		}
		
		return bas;
	}
	
	/**
	 * Mandatory variables go into an unordered HashSet, matching the field, while the visibility
	 * sets use toVariableLinkedHashSet to keep the JSON order.
	 */
	private static Set<Variable> toVariableHashSet(JSONArray ja, Map<String, Variable> varMap) throws Exception {
		Set<Variable> varSet = new HashSet<Variable>();
		for(int i=0; i<ja.length(); i++) {
			String varUid = ja.getString(i);
			Variable var = getVariableByUid(varUid, varMap);
			varSet.add(var);
		}
		return varSet;
	}
	
	
	private static Set<Variable> toVariableLinkedHashSet(JSONArray ja, Map<String, Variable> varMap) throws Exception {
		Set<Variable> varSet = new LinkedHashSet<Variable>();
		for(int i=0; i<ja.length(); i++) {
			String varUid = ja.getString(i);
			Variable var = getVariableByUid(varUid, varMap);
			varSet.add(var);
		}
		return varSet;
	}		
	
	/**
	 * Linear scan by uid over a map keyed by name; returns null when no variable has that uid.
	 */
	private static Variable getVariableByUid(String uid, Map<String, Variable> varMap) {
		for(Variable v : varMap.values()) {
			if(v.getUid().equals(uid)) {
				return v;
			}
		}		
		return null;
	}
	
}
