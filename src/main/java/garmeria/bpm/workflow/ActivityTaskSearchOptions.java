/*
 * Holds the filters and paging of a task summary search, filled through setters and read by the
 * search, with no checks here. Booleans start false, strings null, and limit and start 0.
 */
package garmeria.bpm.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The search options of the task summaries (ProcessManager.getTaskInstancesSummary).
 */
public class ActivityTaskSearchOptions {

	private boolean uncompleted;
	private String actor;
	private boolean groupSearch;
	/**
	 * Starts as an empty list rather than null, so a caller can add groups without first setting a
	 * list.
	 */
	private List<String> groups = new ArrayList<String>();
	private String search;
	private String nodeId;
	private int limit;
	private int start;

	public boolean isUncompleted() {
		return uncompleted;
	}

	public void setUncompleted(boolean uncompleted) {
		this.uncompleted = uncompleted;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}

	public boolean isGroupSearch() {
		return groupSearch;
	}

	public void setGroupSearch(boolean groupSearch) {
		this.groupSearch = groupSearch;
	}

	/**
	 * Returns the stored list itself, so changes made through it change these options.
	 */
	public List<String> getGroups() {
		return groups;
	}

	/**
	 * Stores the given list without copying it. A null is accepted, and getGroups then returns
	 * null.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}
}
