package garmeria.bpm;

/**
 * Join - BPMN 2.0 Action Type.
 * The Join action receives the child Tokens from the outgoing branches of a
 * Fork. This action keeps track of the number of child tokens that have
 * entered and, once all of them have entered, continues with the parent token.
 */
public class Join extends BaseAction {

    /**
     * Holds the last count seen by any child; transient keeps it out of Java serialization.
     */
    private transient int countEntered = 0;

    public Join() {
        setName("JOIN");
        setAutoStart(false);
        setAutoComplete(false);
    }

    protected void enter(final Token token) throws Exception {
    	if (token.getAi().isAborted()) {
    		return;
    	}
    	
        super.enter(token);
        token.setActualCost(0L);
        token.getPm().saveToken(token);
        int entered;
        // Locking the parent token makes concurrent children from a Fork increment one at a time.
        // The read and write must stay inside this block, and all children must share the same
        // parent instance.
        synchronized (token.getParentToken()) {
            entered = (Integer) token.getParentToken().getValue("$COUNT_OF_CHILDREN_ENTERED");
            // this thread has entered, increase the count
            entered++;
            countEntered = entered;
            token.getParentToken().setValue("$COUNT_OF_CHILDREN_ENTERED", entered);
        }
        token.getPm().saveToken(token.parentToken);
        // check count
        int totalNumberOfChildTokens = token.getSiblingSize();
        // if this is the last child token
        if (entered >= totalNumberOfChildTokens) {
            enterWithParentToken(token.getParentToken());
        }
    }

    /**
     * The parent token enters, starts and completes in one call, because Join clears autoStart and
     * autoComplete.
     */
    protected void enterWithParentToken(final Token token) throws Exception {
        super.enter(token);
        // start immediately
        start(token);
        // complete immediately
        complete(token);
    }

    protected void exit(final Token token) throws Exception {
        super.exit(token);
        // Only the first outgoing flow is used. With no outgoing flows get(0) throws, so the null
        // check covers only a null entry.
        Flow flow = getParentActivity().getOutgoingFlows(this).get(0);
        if (flow != null) {
            // take the flow object code
            flow.take(token);
            // enter immediately following action
            flow.getTo().enter(token);
        }
    }
}
