package garmeria.bpm;

import java.util.ArrayList;
import java.util.List;

/**
 * A BPM Model Action
 */
public class Action extends BaseAction {
	
	public Action() {
		setName("ACTION");
		setAutoStart(false);
		setAutoComplete(false);
	}	

	@Override
	protected void exit(final Token token) throws Exception {
		if (token.getAi().isAborted()) {
			return;
		}		
		
		super.exit(token);
		final List<Flow> outgoingFlows = getParentActivity().getOutgoingFlows(this);
		final List<Thread> threads = new ArrayList<Thread>();
		// Follow every outgoing flow in its own thread and wait for all of them
		for(Flow flow : outgoingFlows) {
			final Flow f = flow;
			final Token t = token;
			Thread thread = new Thread() {
				Flow ff = f;
				@Override
				public void run() {
					ff.take(t);
					try {
						ff.getTo().enter(t);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}		
			};
			thread.start();
			threads.add(thread);
		}			
		
		for(Thread t : threads) {
			t.join();
		}
		
	}	
}
