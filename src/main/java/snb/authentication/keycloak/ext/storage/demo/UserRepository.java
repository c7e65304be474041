/*
 * Sends lookups, password checks and password changes to the login service that SnpServiceFactory
 * returns for the realm name, fetched again on every call. An in-memory user list, empty at
 * construction, backs the count, the full listing and the substring search. That list is the only
 * state kept between calls.
 */
package snb.authentication.keycloak.ext.storage.demo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;

import snb.authentication.keycloak.ext.service.SnpLoginService;
import snb.authentication.keycloak.ext.service.SnpServiceFactory;

class UserRepository {
	private static final Logger log = Logger.getLogger(UserRepository.class);

	private List<User> users = new ArrayList<User>();

	public UserRepository() {

	}

	public List<User> getAllUsers() {
		// Returns the live list, not a copy.
		return users;
	}

	public int getUsersCount() {
		return users.size();
	}

	public User findUserById(final String id, final String realmName) {
		final SnpLoginService service = SnpServiceFactory.getInstance(realmName);
		return service.getUserById(id, realmName);
	}

	public User findUserByUsernameOrEmail(final String username, final String realmName) {
		final SnpLoginService service = SnpServiceFactory.getInstance(realmName);
		return service.getUserByUserName(username, realmName);
	}

	public List<User> findUsers(final String query) {
		return users.stream()
				.filter(user -> user.getUserName().contains(query) || user.getEmail().contains(query))
				.collect(Collectors.toList());
	}

	public Boolean validateCredentialWithSite(final String userName, final String password, final String siteId,
			final String realmName,
			final String ipAddress,
			final String agent)
			throws InstantiationException, IllegalAccessException {

		log.infov(
				"[UserRepository][validateCredentialWithSite] Validate credential. username = {0}, siteId = {1}, realmName = {2}",
				userName, siteId, realmName);
		// A null username, password or site id fails fast without calling the service. An empty
		// site id from the provider is still sent.
		if ((userName == null || password == null || siteId == null)) {
			return false;
		}

		final SnpLoginService service = SnpServiceFactory.getInstance(realmName);
		// The service's Boolean is returned unchanged, including a null.
		final Boolean result = service.loginService(userName, password, siteId, realmName, ipAddress, agent);
		log.infov("[UserRepository] Validate credential using service {0}", service.getClass());
		log.infov(
				"[UserRepository][validateCredentialWithSite] Request to call login service complete. Result = {0}",
				result);
		return result;

	}

	public boolean updateCredentials(final String userId, final String password, final String realmName) {
		final SnpLoginService service = SnpServiceFactory.getInstance(realmName);

		return service.updateCredential(userId, password, realmName);
	}
}
