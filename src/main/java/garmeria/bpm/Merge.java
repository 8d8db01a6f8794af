package garmeria.bpm;

/**
 * Merge - BPMN 2.0 Action Type.
 * The Merge action doesn't wait for other tokens to enter; each token
 * that enters is passed on along the first outgoing flow.
 */
public class Merge extends BaseAction {

    public Merge() {
        setName("MERGE");
        setAutoStart(true);
        setAutoComplete(true);
    }

    /**
     * An aborted instance stops here without passing the token on.
     */
    protected void exit(final Token token) throws Exception {
    	if (token.getAi().isAborted()) {
    		return;
    	}
    	
        super.exit(token);

        // Only the first outgoing flow is used. With no outgoing flows get(0) throws rather than
        // returning null.
        Flow flow = getParentActivity().getOutgoingFlows(this).get(0);
        if (flow != null) {
            // take the flow object code
            flow.take(token);
            // enter immediately following action
            flow.getTo().enter(token);
        }
    }
}
