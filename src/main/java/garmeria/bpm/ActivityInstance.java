/*
 * Records one run of an Activity: who launched it and when, whether and when it completed or was
 * aborted, and a root token that carries its variable values. The launch constructor creates the
 * root token and points it back at this instance. An instance made with the no-argument
 * constructor may carry only rootTokenUid, and getRootToken then loads the token through the
 * process manager, so pm must be set first. Equality and hashing use only the uid, which is
 * generated at construction and can be replaced by setUid.
 */
package garmeria.bpm;

import java.util.Date;

public class ActivityInstance {
	protected boolean isNew = true;
	/**
	 * Marked transient, so Java serialization leaves it out, and setPm is needed again before the
	 * root token can be loaded lazily.
	 */
	private transient ProcessManager pm = null;
	private String uid = ProcessManager.generateUid();
	private Activity activity = null;
	
	/**
	 * getRootToken and setRootToken both clear this once a token object is held.
	 */
	protected String rootTokenUid = null;
	protected Token rootToken = null;
	
	private String launchedBy = null;
	private Date launchedWhen = null;
	private boolean completed = false;
	private Date completedWhen = null;
	private boolean aborted = false;
	private Date abortedWhen = null;
	private String abortedBy = null;
	private String name = null;
	
	protected ActivityInstance() {
		;
	}
	
	protected ActivityInstance(Activity activity, String actor, ProcessManager pm) {
		this.activity = activity;
		rootToken = new Token();
		rootToken.setAi(this);
		this.launchedBy = actor;
		// The launch time is the moment this constructor runs.
		this.launchedWhen = new Date();
		this.pm = pm;
	}
	
	public ProcessManager getPm() {
		return pm;
	}
	
	public void setPm(ProcessManager pm) {
		this.pm = pm;
	}

	public String getUid() {
		return uid;
	}
	
	protected void setUid(String uid) {
		this.uid = uid;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	protected void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public Token getRootToken() throws Exception {
		if(rootToken==null && rootTokenUid != null) {
			// Lazily load the root token through the process manager
			rootToken = getPm().getTokenByUid(rootTokenUid);
			// The uid is dropped so the lookup is not repeated; if the manager returned null, both
			// fields stay null and later calls return null.
			rootTokenUid = null;
		}
		return rootToken;
	}
	
	protected void setRootToken(Token rootToken) {
		this.rootToken = rootToken;
		this.rootTokenUid = null;
	}	
	
	public String getLaunchedBy() {
		return launchedBy;
	}
	
	protected void setLaunchedBy(String launchedBy) {
		this.launchedBy = launchedBy;
	}	
	
	public Date getLaunchedWhen() {
		return launchedWhen;
	}
	
	protected void setLaunchedWhen(Date launchedWhen) {
		this.launchedWhen = launchedWhen;
	}		

	public boolean isCompleted() {
		return completed;
	}
	
	protected void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public Date getCompletedWhen() {
		return completedWhen;
	}
	
	protected void setCompletedWhen(Date completedWhen) {
		this.completedWhen = completedWhen;
	}	
	
	
	public boolean isAborted() {
		return aborted;
	}
	
	protected void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public Date getAbortedWhen() {
		return abortedWhen;
	}
	
	public void setAbortedWhen(Date abortedWhen) {
		this.abortedWhen = abortedWhen;
	}	
	
	protected String getAbortedBy() {
		return abortedBy;
	}
	
	protected void setAbortedBy(String abortedBy) {
		this.abortedBy = abortedBy;
	}	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}		
	
	/**
	 * These three calls delegate to the root token and fail when there is none.
	 */
	public void addVariable(Variable v) throws Exception  {
		getRootToken().addVariable(v);
	}
	
	public Object getValue(String variableName) throws Exception {
		return getRootToken().getValue(variableName);
	}
	
	public void setValue(String variableName, Object value) throws Exception {
		getRootToken().setValue(variableName, value);
	}	

	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        final ActivityInstance other = (ActivityInstance) obj;
        return getUid().equals(other.getUid());
    }

	@Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + getUid().hashCode();
        return hash;
    }	
}
