package garmeria.bpm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A BPM Model Action
 */
public class Action extends BaseAction {
	
	/**
	 * Actions start with auto-start and auto-complete off, unlike an Activity, which turns
	 * auto-start on.
	 */
	public Action() {
		setName("ACTION");
		setAutoStart(false);
		setAutoComplete(false);
	}	

	@Override
	protected void exit(final Token token) throws Exception {
		// Once the instance is aborted, no outgoing flow is followed from this action.
		if (token.getAi().isAborted()) {
			return;
		}		
		
		super.exit(token);
		final List<Flow> outgoingFlows = getParentActivity().getOutgoingFlows(this);
		final List<Thread> threads = new ArrayList<Thread>();
		// A Vector because the branch threads add to this list concurrently.
		final List<Exception> errors = new Vector<Exception>();
		// Follow every outgoing flow in its own thread and wait for all of them; an error of one reaches the caller
		for(Flow flow : outgoingFlows) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					flow.take(token);
					try {
						flow.getTo().enter(token);
					}catch(Exception e) {
						e.printStackTrace();
						errors.add(e);
					}
				}		
			};
			thread.start();
			threads.add(thread);
		}			
		
		// Every branch finishes before any error is rethrown; errors after the first are only
		// printed.
		for(Thread t : threads) {
			t.join();
		}
		if (!errors.isEmpty()) {
			throw errors.get(0);
		}
		
	}	
}
