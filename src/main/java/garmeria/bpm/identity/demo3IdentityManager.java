/*
 * Resolves actors, groups and email addresses from the repository through sessions opened by
 * getSessionObject with the Config given to init. Actor names, group names and a group-to-members
 * map are cached after the first successful fetch. The membership map is built in one pass over
 * all groups on the first getActorsForGroup call and is then served from memory, so this instance
 * does not see later repository changes. Custom routing reads a person-in-charge value from the
 * activity instance and switches to the launcher for one named task; the abort and launch checks
 * always allow.
 */
package garmeria.bpm.identity;

import garmeria.GarmeriaException;
import garmeria.Group;
import garmeria.Principal;
import garmeria.Repositories;
import garmeria.Repository;
import garmeria.Session;
import garmeria.bpm.Config;
import garmeria.bpm.Task;
import garmeria.bpm.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class demo3IdentityManager implements IdentityManager {

	private Config config = null;

	private List<String> actors = new ArrayList<String>();

	private List<String> groups = new ArrayList<String>();

	private Map<String, List<String>> groupActorMap = new HashMap<String, List<String>>();

	private Session getSessionObject() {
		Session sessionObj = null;
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			sessionObj = repo.open(config.identityManagerUser, config.identityManagerPassword);
		} catch (GarmeriaException e) {
			e.printStackTrace();
		}
		return sessionObj;
	}

	@Override
	public void init(Config config) {
		this.config = config;
	}

	@Override
	public List<String> getActors() {
		if (actors.size() < 1) {
			Session sessionObj = null;
			try {
				sessionObj = getSessionObject();
				List<Principal> principalList = sessionObj.getAllPrincipals();
				for (Principal principal : principalList) {
					if (principal instanceof Group) {
					} else {
						actors.add(principal.getUserName());
					}
				}
				return Collections.unmodifiableList(actors);
			} catch (GarmeriaException e) {
				e.printStackTrace();
				actors.clear();
				return null;
			} finally {
				if (sessionObj != null)
					try { sessionObj.close(); } catch (GarmeriaException e) {}
			}
		} else {
			return Collections.unmodifiableList(actors);
		}
	}

	@Override
	public List<String> getActorsForGroup(String group) {
		// The first call loads every group, not just the one requested; after that, a group name
		// not in the map returns null.
		if (groupActorMap.size() < 1) {
			Session sessionObj = null;
			try {
				sessionObj = getSessionObject();
				List<Principal> groupList = sessionObj.getAllGroups();
				List<Principal> principalList = new ArrayList<Principal>();
				Group tempGroup = null;
				for (Principal groupPrincipal : groupList) {
					List<String> userList = new ArrayList<String>();
					tempGroup = (Group) groupPrincipal;
					principalList = tempGroup.getMembers();
					for (Principal principal : principalList) {
						// Only direct non-group members are recorded; members of nested groups are
						// not expanded.
						if (principal instanceof Group) {
						} else {
							userList.add(principal.getUserName());
						}
					}
					// Keys are group user names, so callers must pass the group in that same form.
					groupActorMap.put(groupPrincipal.getUserName(), userList);
				}
				return groupActorMap.get(group);
			} catch (GarmeriaException e) {
				e.printStackTrace();
				// Clearing drops every entry added before the error, so the next call rebuilds the
				// whole map.
				groupActorMap.clear();
				return null;
			} finally {
				if (sessionObj != null)
					try { sessionObj.close(); } catch (GarmeriaException e) {}
			}
		} else {
			return groupActorMap.get(group);
		}
	}

	private Map<String, List<String>> updateGroupActorMap(Map<String, List<String>> groupActorMap,
			List<Principal> principalList) throws Exception {
		List<String> userList = new ArrayList<String>();
		for (Principal principal : principalList) {
			if (principal instanceof Group) {
				continue;
			} else {
				userList.add(principal.getUserName());
			}
		}
		return groupActorMap;
	}

	@Override
	public List<String> getGroups() {
		if (groups.size() < 1) {
			Session sessionObj = null;
			try {
				sessionObj = getSessionObject();
				List<Principal> groupList = sessionObj.getAllGroups();
				for (Principal group : groupList) {
					groups.add(group.getUserName());
				}
				return Collections.unmodifiableList(groups);
			} catch (GarmeriaException e) {
				e.printStackTrace();
				groups.clear();
				return null;
			} finally {
				if (sessionObj != null)
					try { sessionObj.close(); } catch (GarmeriaException e) {}
			}
		} else {
			return Collections.unmodifiableList(groups);
		}
	}

	@Override
	public String getNextActorInCustomAlgo(Task task, Token token) {
		String actor = "";
		try {
			// The actor starts as the activity instance value named Person In Charge; if that read
			// throws, the actor stays the empty string.
			actor = (String) token.getAi().getValue("Person In Charge");
			// The name match ignores case; for this one task the launcher replaces the person in
			// charge.
			if (task.getName().equalsIgnoreCase("Update OutGoing Document Details")) {
				actor = token.getAi().getLaunchedBy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actor;
	}

	/**
	 * Returns the launcher of the token's activity instance, or the empty string if reading it
	 * throws.
	 */
	public String getLaunchByActor(Task task, Token token) {
		String actor = "";
		try {
			actor = token.getAi().getLaunchedBy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actor;
	}

	@Override
	public String getEmailAddressForActor(String actor) {
		String emailAddress = null;
		Session sessionObj = null;
		try {
			sessionObj = getSessionObject();
			Principal principal = sessionObj.getPrincipalByUserName(actor);
			emailAddress = principal == null ? null : principal.getEmail();
		} catch (GarmeriaException e) {
			e.printStackTrace();
		} finally {
			if (sessionObj != null)
				try { sessionObj.close(); } catch (GarmeriaException e) {}
		}
		return emailAddress;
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
