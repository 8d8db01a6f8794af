/*
 * Serves a fixed in-memory set of fourteen actors and three groups, built in the constructor, so
 * workflows can run without a user repository. Group membership comes from groupActorMap.
 * getNextActorInCustomAlgo uses that map to pick a random member of the task's group. CEO belongs
 * to no group, so it appears in getActors but in no group lookup.
 */
package garmeria.bpm.identity;

import garmeria.bpm.Config;
import garmeria.bpm.Task;
import garmeria.bpm.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DummyIdentityManager implements IdentityManager {
	
	private Config config = null;
	
	private List<String> actors = new ArrayList<String>();
	
	private List<String> groups = new ArrayList<String>();
	
	private Map<String, List<String>> groupActorMap = new HashMap<String, List<String>>();
	
	public DummyIdentityManager()
	{
		actors.add("HR1");
		actors.add("HR2");
		actors.add("HR3");
		actors.add("HR4");
		actors.add("HR5");
		actors.add("DEV1");
		actors.add("DEV2");
		actors.add("DEV3");
		actors.add("DEV4");
		actors.add("DEV5");
		actors.add("CEO");
		actors.add("MGR1");
		actors.add("MGR2");
		actors.add("MGR3");
		
		groups.add("HR");
		groups.add("DEV");
		groups.add("MGT");
		
		// Arrays.asList lists are fixed-size, and getActorsForGroup returns them without wrapping;
		// a group name not in the map yields null.
		groupActorMap.put("HR", Arrays.asList(new String[] {"HR1","HR2","HR3","HR4","HR5"}));
		groupActorMap.put("DEV", Arrays.asList(new String[] {"DEV1","DEV2","DEV3","DEV4","DEV5"}));
		groupActorMap.put("MGT", Arrays.asList(new String[] {"MGR1","MGR2","MGR3"}));
	}
	
	@Override
	public List<String> getActors() {
		return Collections.unmodifiableList(actors);
	}
	
	@Override
	public List<String> getActorsForGroup(String group) {
		return groupActorMap.get(group);
	}
	
	@Override
	public List<String> getGroups() {
		return Collections.unmodifiableList(groups);
	}

	@Override
	public String getNextActorInCustomAlgo(Task task, Token token) {
		String group = task.getGroup();
		List<String> actors = getActorsForGroup(group);
		//Return a random actor from the given group
		Random rand = new Random();
		// nextInt(n) yields 0 to n-1, so for DEV with five members i is 0 to 4 and selects DEV1 to
		// DEV5.
		int i = rand.nextInt(actors.size());
		return actors.get(i);
	}
	
	@Override
	public String getEmailAddressForActor(String actor) {
		return actor.toLowerCase() + "@mail.example";  //dummy
	}

	@Override
	public void init(Config config) {
		this.config = config;
	}

	@Override
	public boolean canAbortActivityInstance(String actor) {
		return true;
	}

	@Override
	public boolean canLaunchActivityInstance(String actor) {
		return true;
	}

	@Override
	public String getNextGroupInCustomAlgo(Task task, Token token) {

		return null;
	}
}
