/*
 * Holds one event log entry as public, mutable fields with getters. Each new entry gets its own
 * uid from ProcessManager.generateUid, and every other field starts as null or 0 until its creator
 * sets it.
 */
package garmeria.bpm;

import java.util.Date;

/**
 * An entry of the event log: a node entered, started, executed, completed, exited or escalated.
 */
public class ActionEvent {

  /**
   * Set when the object is constructed, so two entries never share a uid unless one is assigned by
   * hand.
   */
  public String uid = ProcessManager.generateUid();
  public BaseAction action = null;
  /**
   * Has no getter, so callers read the field directly, as in ae.name.
   */
  public String name = null;
  public int state = 0;
  public String type = null;
  public Activity activity = null;
  public ActivityInstance ai = null;
  public String event = null;
  public Date eventDate = null;
  public String actor = null;
  /**
   * Costs and durations default to 0, so an entry that never had them set reads as zero rather
   * than as missing.
   */
  public long estimatedCost = 0;
  public long actualCost = 0;
  public long estimatedDuration = 0;
  public long actualDuration = 0;
  public String milestone = null;

  public String getUid() {
    return uid;
  }

  public BaseAction getAction() {
    return action;
  }

  public int getState() {
    return state;
  }

  public String getType() {
    return type;
  }

  public Activity getActivity() {
    return activity;
  }

  public ActivityInstance getAi() {
    return ai;
  }

  public String getEvent() {
    return event;
  }

  public Date getEventDate() {
    return eventDate;
  }

  public String getActor() {
    return actor;
  }

  public long getEstimatedCost() {
    return estimatedCost;
  }

  public long getActualCost() {
    return actualCost;
  }

  public long getEstimatedDuration() {
    return estimatedDuration;
  }

  public long getActualDuration() {
    return actualDuration;
  }

  public String getMilestone() {
    return milestone;
  }

}
