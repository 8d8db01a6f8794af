/*
 * Pairs an activity uid with an ACL uid; the accessors for the ACL uid are named getAcl and
 * setAcl, and main has an empty body.
 */
package garmeria.bpm;

public class ActivityAcl {
	
	private String activityUid;	

	private String aclUid;	
	
	public String getActivityUid() {
		return activityUid;
	}
	public void setActivityUid(String activityUid) {
		this.activityUid = activityUid;
	}
	public String getAcl() {
		return aclUid;
	}
	public void setAcl(String acl) {
		this.aclUid = acl;
	}		
	
	
	public static void main(String[] args) {		

	}	

}
