/*
 * Contract the workflow engine uses to resolve actors, groups, email addresses and abort or launch
 * permissions, and to choose the next actor or group for custom-routed tasks; the
 * repository-backed implementations need init called with a Config before any lookup.
 */
package garmeria.bpm.identity;

import garmeria.bpm.Config;
import garmeria.bpm.Task;
import garmeria.bpm.Token;

import java.util.List;

public interface IdentityManager {

	public void init(Config config);

	public List<String> getActorsForGroup(String p_group);

	public List<String> getActors();

	public List<String> getGroups();
	
	public String getEmailAddressForActor(String p_actor);
	
	public boolean canAbortActivityInstance(String p_username);
	
	public boolean canLaunchActivityInstance(String p_username);

	public String getNextActorInCustomAlgo(Task p_task, Token p_token);
	
	public String getNextGroupInCustomAlgo(Task p_task, Token p_token);
	
}
