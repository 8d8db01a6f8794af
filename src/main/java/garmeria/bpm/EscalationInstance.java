/*
 * Holds one escalation record for a task instance: its expiry date, the actor and group it
 * targets, when it was escalated, and a script kept as text. Identity rests only on the uid, so
 * equals and hashCode agree whenever uids match.
 */
package garmeria.bpm;

import java.util.Date;

public class EscalationInstance {

  protected boolean isNew = true;
  /**
   * Each new instance draws a fresh uid, and setUid can replace it. Changing the uid of an
   * instance already held in a hash set or map strands it there.
   */
  protected String uid = ProcessManager.generateUid();
  protected TaskInstance ti = null;
  protected Date expiryDate = null;
  protected String targetActor = null;
  protected String targetGroup = null;
  protected Date dateEscalated = null;
  protected String onEscalate = null;

  protected EscalationInstance() {
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public TaskInstance getTi() {
    return ti;
  }

  public void setTi(TaskInstance ti) {
    this.ti = ti;
  }

  public Date getExpiryDate() {
    return expiryDate;
  }

  public void setExpiryDate(Date expiryDate) {
    this.expiryDate = expiryDate;
  }

  public String getTargetActor() {
    return targetActor;
  }

  public void setTargetActor(String targetActor) {
    this.targetActor = targetActor;
  }

  public String getTargetGroup() {
    return targetGroup;
  }

  public void setTargetGroup(String targetGroup) {
    this.targetGroup = targetGroup;
  }

  public Date getDateEscalated() {
    return dateEscalated;
  }

  public void setDateEscalated(Date dateEscalated) {
    this.dateEscalated = dateEscalated;
  }

  public String getOnEscalate() {
    return onEscalate;
  }

  public void setOnEscalate(String onEscalate) {
    this.onEscalate = onEscalate;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // Comparing exact classes means a subclass never equals a parent-class instance, even with the
    // same uid.
    if ((obj == null) || (obj.getClass() != this.getClass())) {
      return false;
    }

    EscalationInstance other = (EscalationInstance) obj;
    return (this.getUid().equals(other.getUid()));
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // The result is 217 plus the uid's hash, so equal uids always hash alike.
    hash = 31 * hash + this.getUid().hashCode();
    return hash;
  }

}
