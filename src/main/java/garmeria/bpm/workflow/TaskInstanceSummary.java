/*
 * Carries a snapshot of one task instance: identifiers, names, start and due dates, and its
 * TokenState. Each field is set and read on its own through plain accessors, except the due date,
 * which can also be derived from an entry date plus a duration.
 */
package garmeria.bpm.workflow;

import java.util.Date;

import org.joda.time.DateTime;

public class TaskInstanceSummary {

	private String uid;
	private String taskId;
	private String activityInstanceName;
	private String activityInstanceId;
	private String activityName;
	private String taskInstanceName;
	private Date taskInstanceDateStarted;
	private Date taskInstanceDateDue;
	private TokenState state;

	public TokenState getState() {
		return state;
	}

	public void setState(TokenState state) {
		this.state = state;
	}

	public void setTaskInstanceDateDue(Date taskInstanceDateDue) {
		this.taskInstanceDateDue = taskInstanceDateDue;
	}

	/**
	 * Derives the due date as entry time plus durationInMilis using Joda DateTime; for example an
	 * entry at epoch millisecond 1000 with a duration of 3600000 gives 3601000. A null entry date
	 * raises an exception that is caught and printed, so the previous due date stays as it was.
	 */
	public void setTaskInstanceDateDue(Date dateTaskEntered,
			long durationInMilis) {
		try {
			DateTime dt = new DateTime(dateTaskEntered.getTime());
			dt = dt.plus(durationInMilis);

			taskInstanceDateDue = new Date(dt.getMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setActivityInstanceId(String activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	public void setActivityInstanceName(String activityInstanceName) {
		this.activityInstanceName = activityInstanceName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setTaskInstanceName(String taskInstanceName) {
		this.taskInstanceName = taskInstanceName;
	}

	public String getUid() {
		return uid;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getActivityInstanceId() {
		return activityInstanceId;
	}

	public String getActivityInstanceName() {
		return activityInstanceName;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getTaskInstanceName() {
		return taskInstanceName;
	}

	public Date getTaskInstanceDateStarted() {
		return taskInstanceDateStarted;
	}

	public void setTaskInstanceDateStarted(Date taskInstanceDateStarted) {
		this.taskInstanceDateStarted = taskInstanceDateStarted;
	}

	public Date getTaskInstanceDateDue() {
		return taskInstanceDateDue;
	}
}
