/*
 * Answers a workflow engine's identity questions by looking users and groups up in a repository.
 * Each lookup opens its own session through getSessionObject and closes it in a finally block.
 * init must run before any lookup, because getSessionObject reads the service id and
 * identity-manager credentials from the stored Config. Actor and group names are cached in
 * instance lists after the first successful fetch; a caught repository error clears that cache and
 * returns null. The abort and launch checks always allow, the custom routing hooks return fixed
 * values, and the constructor loads a property list file into a static configuration.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;

public class AirAsiaFinanceIdentityManager implements IdentityManager {

	/**
	 * The path is joined with backslash separators and starts with a backslash placed before the
	 * user's home directory.
	 */
	private static final String PLIST_PATH = "\\" + System.getProperty("user.home")
			+ "\\ebikko\\workflow\\Skyline Invoice Processing Workflow.plist";
	/**
	 * Static, so every instance loads into this same configuration object.
	 */
	private static XMLPropertyListConfiguration plist = new XMLPropertyListConfiguration();
	private Config config = null;
	private List<String> actors = new ArrayList<String>();
	private List<String> groups = new ArrayList<String>();

	public AirAsiaFinanceIdentityManager() {
		File file = new File(PLIST_PATH);
		// A missing file or a failed load only prints a stack trace, and construction still
		// completes.
		if (file.exists() && file.isFile()) {
			try {
				plist.load(file);
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		} else
			try {
				throw new Exception("File is not found: " + PLIST_PATH);
			} catch (Exception e) {
				e.printStackTrace();
			}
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
	public List<String> getActors() {
		// Only an empty cache triggers a fetch, so a repository with no non-group principals is
		// fetched again on every call.
		if (actors.size() < 1) {
			Session sessionObj = null;
			try {
				sessionObj = getSessionObject();
				List<Principal> principalList = sessionObj.getAllPrincipals();
				// Group principals are skipped, so the cache holds only individual user names.
				for (Principal principal : principalList)
					if (principal instanceof Group) {
					} else
						actors.add(principal.getUserName());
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
		Session sessionObj = null;
		List<String> actorsForGroup = new ArrayList<String>();
		try {
			sessionObj = getSessionObject();
			// The result is cast to Group; if the lookup returns null, an empty list is returned,
			// and after a caught error any names gathered so far are returned.
			Group selectedGroup = (Group) sessionObj.getPrincipalByUserName(group);
			if (selectedGroup != null)
				for (Principal principal : selectedGroup.getMembers())
					if (principal.getUserName() != null)
						actorsForGroup.add(principal.getUserName());
		} catch (GarmeriaException e) {
			e.printStackTrace();
		} finally {
			if (sessionObj != null)
				try { sessionObj.close(); } catch (GarmeriaException e) {}
		}
		return actorsForGroup;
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
	public List<String> getGroups() {
		if (groups.size() < 1) {
			Session sessionObj = null;
			try {
				sessionObj = getSessionObject();
				List<Principal> groupList = sessionObj.getAllGroups();
				for (Principal group : groupList)
					groups.add(group.getUserName());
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
		// Every task is routed to the fixed actor name ROOT.
		return "ROOT";
	}

	@Override
	public void init(Config config) {
		this.config = config;

	}

	/**
	 * Returns null when opening the session fails; the error is only printed.
	 */
	private Session getSessionObject() {
		Session sessionObj = null;
		try {
			Repository repo = Repositories.getRepository(config.serviceId);
			// Open a session with identity manager
			sessionObj = repo.open(config.identityManagerUser, config.identityManagerPassword);
		} catch (GarmeriaException e) {
			e.printStackTrace();
		}
		return sessionObj;
	}

	@Override
	public String getNextGroupInCustomAlgo(Task task, Token token) {

		return null;
	}
}
