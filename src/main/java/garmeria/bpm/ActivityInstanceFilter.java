/*
 * Holds search criteria for activity instances: an id, activity and instance names, an initiator,
 * from/to ranges for initiation and completion dates, and aborted, completed and expired flags. A
 * text or date criterion counts as set when it is non-null, and a flag counts when it is true;
 * countCriteria reports how many are set. The filter has its own uid, built from a java.rmi VMID
 * string. Equality and hashing depend only on that uid, so two filters with identical criteria are
 * still unequal.
 */
package garmeria.bpm;

import java.rmi.dgc.VMID;
import java.util.Date;

public class ActivityInstanceFilter {

	// UID of the filter itself.
	private String uid = new VMID().toString()
	.replaceAll(":", "")
	.replaceAll("-8000", "")
	.replaceAll("-", "");	
	
	/**
	 * A null here means this criterion is unset, as countCriteria treats it.
	 */
	private String activityInstanceId = null;
	private String activityName = null;
	private String activityInstanceName = null;
	private String initiator = null;
	
	private Date initiatedFrom = null;
	private Date initiatedTo = null;

	private Date completedFrom = null;
	private Date completedTo = null;
	
	/**
	 * A false flag is not counted by countCriteria; only a true flag adds a criterion.
	 */
	private boolean aborted = false;
	private boolean completed = false;
	private boolean expired = false;
	
	public ActivityInstanceFilter(String activityInstanceId, String activityName, String activityInstanceName, String initiator, Date initiatedFrom, Date initiatedTo, Date completedFrom, Date completedTo, boolean aborted, boolean completed, boolean expired) {
		this.activityInstanceId = activityInstanceId;
		this.activityName = activityName;
		this.activityInstanceName = activityInstanceName;
		this.initiator = initiator;
		this.initiatedFrom = initiatedFrom;
		this.initiatedTo = initiatedTo;
		this.completedFrom = completedFrom;
		this.completedTo = completedTo;
		this.aborted = aborted;
		this.completed = completed;
		this.expired = expired;		
	}
	
	public String getUid() {
		return uid;
	}
	
	/**
	 * Replacing the uid changes equals and hashCode, so it must not be done while the filter is
	 * held in a hash-based collection.
	 */
	protected void setUid(String uid) {
		this.uid = uid;
	}	
	
	
	/**
	 * Leaves the dates null and the flags false, so only the four string criteria are set.
	 */
	public ActivityInstanceFilter(String activityInstanceId, String activityName, String activityInstanceName, String initiator) {
		
		this.activityInstanceId = activityInstanceId;
		this.activityName = activityName;
		this.activityInstanceName = activityInstanceName;
		this.initiator = initiator;
		
	}
	
	/**
	 * With no arguments every criterion is unset, and countCriteria returns 0.
	 */
	public ActivityInstanceFilter() {
		
		
	}	
		

	public String getActivityInstanceId() {
		return activityInstanceId;
	}

	public void setActivityInstanceId(String activityInstanceId) {
		this.activityInstanceId = activityInstanceId;
	}

	public String getActivityInstanceName() {
		return activityInstanceName;
	}

	public void setActivityInstanceName(String activityInstanceName) {
		this.activityInstanceName = activityInstanceName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public Date getInitiatedFrom() {
		return initiatedFrom;
	}

	public void setInitiatedFrom(Date initiatedFrom) {
		this.initiatedFrom = initiatedFrom;
	}

	public Date getInitiatedTo() {
		return initiatedTo;
	}

	public void setInitiatedTo(Date initiatedTo) {
		this.initiatedTo = initiatedTo;
	}

	public Date getCompletedFrom() {
		return completedFrom;
	}

	public void setCompletedFrom(Date completedFrom) {
		this.completedFrom = completedFrom;
	}

	public Date getCompletedTo() {
		return completedTo;
	}

	public void setCompletedTo(Date completedTo) {
		this.completedTo = completedTo;
	}

	public boolean getAborted() {
		return aborted;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}
	
	public boolean getCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}	
	
	public boolean getExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}		
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        final ActivityInstanceFilter other = (ActivityInstanceFilter) obj;
        return getUid().equals(other.getUid());
    }

	@Override
    public int hashCode() {
        // Same scheme as ActivityInstance: the result is 217 plus the uid's hash code, since 31 *
        // 7 = 217.
        int hash = 7;
        hash = 31 * hash + getUid().hashCode();
        return hash;
    }		
	

	/**
	 * Each range end counts on its own. Example: activityName and initiatedFrom set with completed
	 * true gives 3, and adding initiatedTo makes it 4.
	 */
	protected int countCriteria() {
		int result = 0;
		if(activityInstanceId != null) result++;
		if(activityInstanceName != null) result++;
		if(activityName != null) result++;
		if(initiator != null) result++;
		if(initiatedFrom != null) result++;
		if(initiatedTo != null) result++;
		if(completedFrom != null) result++;
		if(completedTo != null) result++;
		if(aborted) result++;
		if(completed) result++;
		if(expired) result++;
		return result;
	}	
}
