/*
 * Applies due escalations. Each run reassigns still-open task instances to the escalation's target
 * actor or group, records the escalation date and an ESCALATED action event, then runs the
 * escalation's script. A cluster lock keyed by class name and service id lets only one run per
 * service proceed at a time, and a run that cannot get the lock returns at once. Escalations whose
 * task instance is already completed are deleted instead.
 */
package garmeria.bpm.scheduler;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.ILock;

import garmeria.bpm.ActionEvent;
import garmeria.bpm.EscalationInstance;
import garmeria.bpm.OpenScriptRunner;
import garmeria.bpm.ProcessManager;
import garmeria.bpm.SecureScriptRunner;
import garmeria.bpm.Task;
import garmeria.bpm.TaskInstance;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class EscalationTimerTask implements Runnable
{
	private static Logger log = Logger.getLogger(EscalationTimerTask.class);
	private ProcessManager pm = null;
	
	protected EscalationTimerTask() { }
	
	public EscalationTimerTask(ProcessManager pm) {
		super();
		
		this.pm = pm;
	}
	
	public void run()
	{
		// (Hazelcast) Get Lock
		ILock lock = Hazelcast.getDefaultInstance().getLock("bpm-" + getClass().getName() + "-"  + pm.getServiceId());
		// tryLock does not wait: a run that finds the lock held skips this cycle entirely. Only a
		// run that got the lock reaches the finally that unlocks it.
		if(!lock.tryLock()) return;

		log.info("INFO: Job Scheduler STARTED processing EscalationInstances for service " + pm.getProperty("repo.id") + " on " + new Date());
		try
		{	
			List<EscalationInstance> escalationInstances = pm.getDueEscalationInstances();
			for (EscalationInstance ei : escalationInstances)
			{
				TaskInstance ti = ei.getTi();
				//Exclude to process taskInstance already Completed
				if(ti.getDateCompleted() == null){
					// The target value $CURRENT leaves the current actor in place, and the same
					// rule applies to the group below.
					if( ! ei.getTargetActor().equals("$CURRENT")) {
						ti.setActor(ei.getTargetActor());
					}
					if( ! ei.getTargetGroup().equals("$CURRENT")){
						ti.setGroup(ei.getTargetGroup());
					}
					
					//Update taskInstance and escalationInstance object
					pm.saveTaskInstance(ti); 
					// Stamped after the task instance is saved. The event below reuses this exact
					// date, so the log entry and the record agree.
					ei.setDateEscalated(new Date());
					pm.saveEscalationInstance(ei);
					log.info("save EscalationInstance Done");
					
					//Log Escalation event
					Task task = ti.getTask();
					ActionEvent ae = new ActionEvent();
					ae.action = task;
					ae.name = task.getName();
					ae.state = ti.getToken().getState();
					ae.type = task.getClass().getName();
					ae.activity = ti.getActivity();
					ae.ai = ti.getAi();
					ae.event = "ESCALATED";
					ae.eventDate = ei.getDateEscalated();
					// Read after reassignment, so the event names the new actor when one was set.
					ae.actor = ti.getActor();
					ae.estimatedCost = task.getEstimatedCost();
					ae.actualCost = 0;
					ae.estimatedDuration = task.getEstimatedDuration();
					ae.actualDuration = 0;
					ae.milestone = null;
					
					pm.logActionEvent(ae);
					
					// onEscalate
					onEscalate(ei, ti);
				}else
					pm.deleteEscalationInstance(ei);

			}
		}
		catch (Exception e)
		{
			// The catch sits outside the loop, so one failure stops the remaining escalations of
			// this run.
			log.error("ERROR: Job Scheduler encountered errors on processing EscalationInstances for service " + pm.getProperty("repo.id") + " on " + new Date());
			log.error(e);
		}finally {
			// (Hazelcast) Disable Lock
			lock.unlock();
		}
		log.info("INFO: Job Scheduler COMPLETED processing EscalationInstances for repository " + pm.getProperty("repo.id") + " on " + new Date());
	}
	
	/**
	 * Methodes to execute code when a timer is escalate, this methode analyse if the property sandbox = true,
	 * if it's true, we use the SecureScriptRunner
	 */
	public void onEscalate(EscalationInstance ei, TaskInstance ti)
	{
		String onEscalate = ei.getOnEscalate();
		 
		 if(onEscalate == null||onEscalate.trim().length() ==0)
			 return;
		 
		 try {
			 
				// When repo.script.sandbox is true (case-insensitive), the script runs sandboxed
				// with the configured timeout; otherwise it runs unrestricted. Either way its
				// execute function receives the escalation and the task instance.
				if(ti.getAi().getPm().getProperty("repo.script.sandbox").trim().equalsIgnoreCase("true")){
					long timeOutMs = Long.parseLong(ti.getAi().getPm().getProperty("repo.script.timeout").trim());

					SecureScriptRunner.execute(onEscalate, timeOutMs, "execute", ei, ti);
					log.info("timeOutMse "+timeOutMs);
				}
				else{
					log.info("sandbox false"); 
					OpenScriptRunner.execute(onEscalate, "execute", ei, ti);
				}
				log.info("script Done");
				
				
		}
		 catch (Exception e) {
			 // Script failures are reported to the process console and to the log but not
			 // rethrown, so run continues with the next escalation.
			 try {
				 ti.getAi().getPm().getConsole().error(e);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			 log.error(e.getMessage(), e);
				
		}	
	}
	
}
