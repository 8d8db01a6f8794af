package garmeria.bpm.scheduler;

import garmeria.bpm.Config;
import garmeria.bpm.ProcessManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The job scheduler: for every repository's settings, runs the wait and escalation
 * timers on a ProcessManager of that repository at bpm.jobScheduler.interval.waits
 * and bpm.jobScheduler.interval.escalations (milliseconds), until the program is stopped.
 */
public class JobScheduler
{
	private static Logger log = Logger.getLogger(JobScheduler.class);

	public static void main(String[] args) throws Exception
	{
		start();
	}

	public static ScheduledExecutorService start() throws Exception
	{
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
		for (Config config : ProcessManager.getAllConfigs())
		{
			ProcessManager pm = new ProcessManager(config.serviceId);
			executor.scheduleWithFixedDelay(new WaitTimerTask(pm), 0, config.jobSchedulerIntervalForWaits, TimeUnit.MILLISECONDS);
			executor.scheduleWithFixedDelay(new EscalationTimerTask(pm), 0, config.jobSchedulerIntervalForEscalations, TimeUnit.MILLISECONDS);
			log.info("INFO: Job Scheduler started the timers for service " + config.serviceId);
		}
		return executor;
	}
}
