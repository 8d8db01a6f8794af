/*
 * Checks uncompleted wait instances and completes those whose due date has arrived and whose exit
 * condition holds. The due date comes either from a dynamic-date script or from the instance's
 * fixed date, moved earlier by the lead time. Scripts run sandboxed with a timeout or
 * unrestricted, depending on repository properties. A non-blocking cluster lock keyed by class and
 * service id keeps runs for one service from overlapping.
 */
package garmeria.bpm.scheduler;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.ILock;

import garmeria.bpm.OpenScriptRunner;
import garmeria.bpm.ProcessManager;
import garmeria.bpm.SecureScriptRunner;
import garmeria.bpm.Token;
import garmeria.bpm.Wait;
import garmeria.bpm.WaitInstance;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class WaitTimerTask implements Runnable
{
	private static Logger log = Logger.getLogger(WaitTimerTask.class);
	
	private ProcessManager pm = null;
	
	protected WaitTimerTask() { }
	
	public WaitTimerTask(ProcessManager pm) {
		super();
		
		this.pm = pm;
	}
	
	public void run()
	{
		// (Hazelcast) Get Lock
		ILock lock = Hazelcast.getDefaultInstance().getLock("bpm-" + getClass().getName() + "-"  + pm.getServiceId());
		if(!lock.tryLock()) return;

		log.info("INFO: Job Scheduler STARTED processing WaitInstances for service " + pm.getProperty("repo.id") + " on " + new Date());
		// Taken once, so every instance in this run is compared against the same instant.
		Date now = new Date();
		
		try
		{
			List<WaitInstance> waitInstances = pm.getUncompletedWaitInstances();
			for (WaitInstance wi : waitInstances)
			{
				Date dueDate = null;
				Token token = wi.getToken();
				Wait wait = wi.getWaitAction();
				// Instances without a token or a wait action are skipped silently.
				if (token!=null && wait!=null) {
					// Get the dueDate
					String dynamicDateScript = wait.getDynamicDate();
					String evaluateScript = wait.getOnEvaluate();

					if (wait.isUseDynamicDate())
					{
						// An enabled dynamic date with a blank script leaves dueDate null, which
						// below makes the wait due now.
						if (dynamicDateScript==null || dynamicDateScript.trim().length()==0)
						{
						}else{
							try
							{

								if(wi.getAi().getPm().getProperty("repo.script.sandbox").trim().equalsIgnoreCase("true")){
									long timeOutMs = Long.parseLong(wi.getAi().getPm().getProperty("repo.script.timeout").trim());

									// The cast is inside the try, so a script returning something
									// other than a Date is logged like any script error and leaves
									// dueDate null.
									dueDate = (Date) SecureScriptRunner.execute(dynamicDateScript, timeOutMs, "execute", token, wait);
								}else{
									dueDate = (Date) OpenScriptRunner.execute(dynamicDateScript, "execute", token, wait);
								}
							}
							catch(Exception e){
								try {
									token.getAi().getPm().getConsole().error(e);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								log.error(e, e);
							}
						}
					}
					else
					{
						dueDate = wi.getFixedDate();
					}
					
					// A missing due date counts as due immediately. Otherwise the lead time is
					// subtracted in milliseconds, e.g. a fixed date of 12:00 with a lead time of
					// 900000 becomes 11:45.
					if (dueDate==null)
						dueDate = now;
					else
						dueDate = new Date(dueDate.getTime() - wi.getLeadTime()); 
					
					// Is the dueDate reached?
					if (dueDate.compareTo(now)<=0)
					{
						// A due date equal to now counts as reached. Without an evaluation script,
						// a due wait completes unconditionally.
						boolean success = false;
	
						// Check if exit condition is true.
						if (evaluateScript!=null && evaluateScript.trim().length()>0)
						{
							try
							{
								// Only a Boolean false result holds the wait; null, true or any
								// other object lets it complete.
								Object result = null;
								if(wi.getAi().getPm().getProperty("repo.script.sandbox").trim().equalsIgnoreCase("true")){
									long timeOutMs = Long.parseLong(wi.getAi().getPm().getProperty("repo.script.timeout").trim());

									result = SecureScriptRunner.execute(evaluateScript, timeOutMs, "execute", token, wait);
									log.info("WaitTimerTask timeOutMse "+timeOutMs);
								}
								else{
									log.info("sandbox false"); 
									result = OpenScriptRunner.execute(evaluateScript, "execute", token, wait);
								}

								log.info("WaitTimerTask script Done");
								// a script that returns false holds the wait
								success = !Boolean.FALSE.equals(result);
							} 
							catch(Exception e){
								try {
									token.getAi().getPm().getConsole().error(e);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								log.error(e, e);
								// A failing evaluation leaves the wait uncompleted.
								success = false;
							}
						}
						else
							success = true;
						
						// Exit condition is true --> complete wait action
						if (success)
						{
							wi.complete();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("ERROR: Job Scheduler encountered errors while processing WaitInstances for service " + pm.getProperty("repo.id") + " on " + new Date());
			// An exception outside the per-script catches ends the whole run early, and the
			// finally still releases the lock.
			log.error(e, e);
			
		} finally {
			// (Hazelcast) Disable Lock
			lock.unlock();
		}
		
		log.info("INFO: Job Scheduler COMPLETED processing WaitInstances for repository " + pm.getProperty("repo.id") + " on " + new Date());
	}
}
