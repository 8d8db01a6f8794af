/*
 * Answers identity questions against the repository. Each call opens a session with the
 * identity-manager credentials from Config and closes it in finally if it is still open. The abort
 * and launch checks read a permission flag from the actor's profile. Group membership is expanded
 * recursively down to login-capable human users, and actor and group name lists are cached after
 * the first fetch. Repository errors are logged and become false, null or empty results instead of
 * propagating, and the custom routing hooks read names from token values.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class GarmeriaIdentityManager implements IdentityManager {
	private static final Logger log = Logger.getLogger(GarmeriaIdentityManager.class);
	
	private Config config = null;
	
	private List<String> actors = new ArrayList<String>();
	
	private List<String> groups = new ArrayList<String>();

	/**
	 * Only the first non-null config is kept, so later init calls cannot replace the connection
	 * settings.
	 */
	@Override
	public void init(Config config) {
		if (this.config == null && config != null) {
			this.config = config;
		}
	}

	@Override
	public boolean canAbortActivityInstance(String actor) {
		// A null or empty name is refused before any session is opened.
		if (actor == null || actor.isEmpty())
			return false;
		Session session = null;
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			session = repo.open(config.identityManagerUser, config.identityManagerPassword);
			Principal actorPrincipal = session.getPrincipalByUserName(actor);
			// 102: workflow abort permission
			return actorPrincipal != null && Boolean.TRUE.equals(actorPrincipal.getProfile().getPermissions().get(102));
		} catch (GarmeriaException e) {
			log.error("Fail to retrieve WORKFLOW_ABORT permission for actor = " + actor, e);
			return false;
		} finally {
			if (session != null && session.isOpen())
				try { session.close(); } catch (GarmeriaException e) {}
		}
	}

	@Override
	public boolean canLaunchActivityInstance(String actor) {
		if (actor == null || actor.isEmpty())
			return false;
		Session session = null;
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			session = repo.open(config.identityManagerUser, config.identityManagerPassword);
			Principal actorPrincipal = session.getPrincipalByUserName(actor);
			// 101: workflow launch permission
			return actorPrincipal != null && Boolean.TRUE.equals(actorPrincipal.getProfile().getPermissions().get(101));
		} catch (GarmeriaException e) {
			log.error("Fail to retrieve WORKFLOW_LAUNCH permission for actor = " + actor, e);
			return false;
		} finally {
			if (session != null && session.isOpen())
				try { session.close(); } catch (GarmeriaException e) {}
		}
	}

	@Override
	public List<String> getActors() {
		Session session = null;
		// Fetches only while the cache is empty; after an error the partial list is cleared, so
		// that call returns an empty list and the next call tries again.
		if (actors.isEmpty()) {
			try {
				Repository repo = Repositories.getRepository(config.serviceId);
				session = repo.open(config.identityManagerUser, config.identityManagerPassword);
				List<Principal> principalList = session.getAllPrincipals();
				for (Principal principal: principalList) {
					if (!(principal instanceof Group))
						actors.add(principal.getUserName());
				}
			} catch (GarmeriaException e) {
				log.error("Unable to getActors", e);
				actors.clear();
			} finally {
				if (session != null && session.isOpen())
					try { session.close(); } catch (GarmeriaException e) {}
			}
		}
		return Collections.unmodifiableList(actors);
	}
	
	@Override
	public List<String> getActorsForGroup(String groupUserName) {
		Session session = null;
		List<String> actorsForGroup = new ArrayList<String>();
		// The set keeps a user reached through several nested groups only once; for example, a
		// user in group B, where B is itself a member of A, is listed once for A.
		Set<String> actorSet = new HashSet<String>();
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			session = repo.open(config.identityManagerUser, config.identityManagerPassword);
			Principal groupPrincipal = session.getPrincipalByUserName(groupUserName);
			addUsernameToSetRecursively(groupPrincipal, actorSet);
		} catch (GarmeriaException e) {
			log.error("GarmeriaException", e);
		} finally {
			if (session != null && session.isOpen())
				try { session.close(); } catch (GarmeriaException e) {}
			// Copying inside finally means names gathered before an exception are still returned,
			// in HashSet iteration order rather than membership order.
			for (String actor: actorSet)
				actorsForGroup.add(actor);
		}
		return actorsForGroup;
	}
	
	/**
	 * Walks depth-first, with groups recursing into their members. Other principals are added only
	 * if they are human type and allowed to log in. A null principal, as an unknown group name
	 * yields, adds nothing.
	 */
	private void addUsernameToSetRecursively(Principal principal, Set<String> actorsForGroup) throws GarmeriaException {
		if (principal == null)
			return;
		if (principal instanceof Group) {
			for (Principal childPrincipal: ((Group)principal).getMembers()) {
				addUsernameToSetRecursively(childPrincipal, actorsForGroup);
			}
		} else {
			// type 5: human principal
			if (principal.getType() == 5) {
				if (principal.isCanLogin())
					actorsForGroup.add(principal.getUserName());
			}
		}
	}
	
	@Override
	public String getEmailAddressForActor(String actor) {
		String emailAddress = null;
		Session session = null;
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			session = repo.open(config.identityManagerUser, config.identityManagerPassword);
			Principal principal = session.getPrincipalByUserName(actor);
			if (principal != null) {
				emailAddress = principal.getEmail();
			}
		} catch (GarmeriaException e) {
			log.error("Unable to get proper Email address", e);
		} finally {
			if (session != null && session.isOpen())
				try { session.close(); } catch (GarmeriaException e) {}
		}
		return emailAddress;
	}

	@Override
	public List<String> getGroups() {
		if (groups.isEmpty()) {
			Session session = null;
			try {
				Repository repo = Repositories.getRepository(config.serviceId);
				session = repo.open(config.identityManagerUser, config.identityManagerPassword);
				List<Principal> groupPrincipals = session.getAllGroups();
				for (Principal group: groupPrincipals)
					groups.add(group.getUserName());
			} catch (GarmeriaException e) {
				log.error("Problem getting groups", e);
				groups.clear();
			} finally {
				if (session != null && session.isOpen())
					try { session.close(); } catch (GarmeriaException e) {}
			}
		}
		return Collections.unmodifiableList(groups);
	}

	@Override
	public String getNextActorInCustomAlgo(Task task, Token token) {
		// An empty string is turned into null, so a blank stored choice is treated like no choice.
		String actor = (String)token.getValue("customActor");
		if ("".equals(actor)) {
			try {
				actor = null;
			} catch (Exception e) {
				log.error("Problem getting launcher principal from activity instance", e);
			}
		}
		return actor;
	}

	@Override
	public String getNextGroupInCustomAlgo(Task task, Token token) {
		// The custom group value gets the same empty-to-null treatment.
		String group = (String)token.getValue("customGroup");
		if ("".equals(group)) {
			try {
				group = null;
			} catch (Exception e) {
				log.error("Problem getting launcher principal from activity instance", e);
			}
		}
		return group;
	}

}
