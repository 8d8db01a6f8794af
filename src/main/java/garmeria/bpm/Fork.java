package garmeria.bpm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
* Fork - BPMN 2.0 Action Type.
* The Fork action spawns a child token for each outgoing flow and
* walks each child token along its flow in its own thread. The Fork
* action does not return from exit until all of these threads have finished,
* and then throws the first error that one of them met.
*/
public class Fork extends BaseAction {

    public Fork() {
        setName("FORK");
        setAutoStart(true);
        setAutoComplete(true);
    }

    /**
     * An aborted instance stops here without spawning children.
     */
    protected void exit(final Token token) throws Exception {
    	if (token.getAi().isAborted()) {
    		return;
    	}
    	
        super.exit(token);

        // One child per outgoing flow, and child i is paired with flow i, so the two lists must
        // match in count and order.
        final List<Flow> outgoingFlows = getParentActivity().getOutgoingFlows(this);
        final List<Token> childTokens = token.generateChildTokens(outgoingFlows.size());

        // Set the $COUNT_OF_CHILDREN_ENTERED to zero
        Variable newVariable = new Variable();
        // Join counts arrivals in this variable on the parent token. It must be set to 0 and saved
        // before any child thread starts.
        newVariable.setName("$COUNT_OF_CHILDREN_ENTERED");
        newVariable.setType(Variable.TYPE_INTEGER);
        newVariable.setStatus(Variable.STATUS_NEW);
        token.addLocalVariable(newVariable);
        token.setValue("$COUNT_OF_CHILDREN_ENTERED", new Integer(0));

        token.getPm().saveToken(token);

        List<Thread> threads = new ArrayList<Thread>();
        // A Vector, because several child threads may add errors at once.
        final List<Exception> errors = new Vector<Exception>();
        for (int i = 0; i < childTokens.size(); i++) {

            final Token childToken = childTokens.get(i);
            final Flow flow = outgoingFlows.get(i);

            // Get this child token to walk/migrate to the associated destination
            Thread thread = new Thread() {
                public void run() {
                    // take the flow object code
                    flow.take(childToken);
                    try {
                        // enter immediately following action
                        flow.getTo().enter(childToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errors.add(e);
                    }
                }
            };
            thread.start();
            threads.add(thread);
        }
        // Waits for every branch. Only the first collected error, in arrival order, is rethrown;
        // an interrupt propagates as InterruptedException.
        for (Thread t : threads) {
            t.join();
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
    }
}
