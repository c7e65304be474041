/*
 * Keycloak user storage provider that finds users and checks and changes their passwords through a
 * repository, which forwards each call to a login service chosen by realm name. Each lookup wraps
 * the returned User in a UserAdapter and then syncs the UPDATE_PASSWORD and "SuccessPage" required
 * actions with the user's new-password flag. A password check collects four values from the
 * current request and passes them with the password to the repository: the site_id form field, a
 * realm name cut from the request path, the client address and the User-Agent. Paged queries
 * ignore their paging arguments, and map-based and attribute-based searches return null or empty
 * lists.
 */
package snb.authentication.keycloak.ext.storage.demo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputUpdater;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.policy.PasswordPolicyManagerProvider;
import org.keycloak.policy.PolicyError;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.storage.user.UserQueryProvider;

public class SnbUserStorageProvider implements
		UserStorageProvider,
		UserLookupProvider,
		UserQueryProvider,
		CredentialInputUpdater,
		CredentialInputValidator {

	private static final Logger log = Logger.getLogger(SnbUserStorageProvider.class);

	private final KeycloakSession session;

	private final ComponentModel model;

	/**
	 * One repository per provider instance, supplied by the factory; every lookup and credential
	 * call goes through it.
	 */
	private final UserRepository repository;

	public SnbUserStorageProvider(final KeycloakSession session,
			final ComponentModel model,
			final UserRepository repository) {

		this.session = session;
		this.model = model;
		this.repository = repository;
	}

	// CredentialInputValidator methods

	@Override
	public boolean supportsCredentialType(final String credentialType) {
		// Only the literal "password" type is handled, so isValid and updateCredential reject
		// every other credential type.
		return "password".equals(credentialType);
	}

	@Override
	public boolean isConfiguredFor(final RealmModel realm, final UserModel user, final String credentialType) {
		// Reports a password for every user without consulting the user or the repository.
		return supportsCredentialType(credentialType);
	}

	@Override
	public boolean isValid(final RealmModel realm, final UserModel user, final CredentialInput input) {

		final boolean isUserCredentialModel = input instanceof UserCredentialModel;
		if (supportsCredentialType(input.getType()) && isUserCredentialModel) {
			final UserCredentialModel cred = (UserCredentialModel) input;
			// The first decoded site_id form value, or an empty string when there is no HTTP
			// request or no such field.
			final String siteId = getParam("site_id");
			final String realmName = getRealmName();
			// X-Forwarded-For is preferred and passed as is, so a proxy chain stays one
			// comma-separated string. The socket's remote address is used only when the header is
			// absent.
			String ipAddress = session.getContext().getRequestHeaders().getHeaderString("X-FORWARDED-FOR");
			if (Objects.isNull(ipAddress)) {
				ipAddress = session.getContext().getConnection().getRemoteAddr();
			}
			final String agent = session.getContext().getRequestHeaders().getHeaderString("User-Agent");
			log.infov("[SnbUserStorageProvider][getRealmName] getRealmName = {0}", realmName);
			log.infov(
					"[SnbUserStorageProvider][isValid] RealmModel = {0}, realmName = {1}, realmDisplayName = {2}, ipaddress = {3}, user-agent = {4}",
					realm, realm.getName(), realm.getDisplayName(), ipAddress, agent);
			try {
				// The repository's Boolean is unboxed here. A null result throws inside the try
				// and ends up as false through the generic catch branch.
				return repository.validateCredentialWithSite(user.getUsername(), cred.getChallengeResponse(), siteId,
						realmName, ipAddress, agent);
			} catch (final Exception e) {
				// Only an exception whose message is exactly UNAUTHENTICATED_ACCOUNT becomes a
				// ModelException with the key "unauthenticatedAccount", which reaches the login
				// flow. Any other exception is logged and counts as a wrong password.
				if (Objects.nonNull(e.getMessage()) && e.getMessage().equals("UNAUTHENTICATED_ACCOUNT")) {
					throw new ModelException("unauthenticatedAccount");

				}
				else {
					log.errorv("Error while login. Exception = {0}", e);

					return false;
				}
			}
		}
		else {
			return false;
		}
	}

	// CredentialInputUpdater methods

	@Override
	public boolean updateCredential(final RealmModel realm, final UserModel user, final CredentialInput input) {

		// Declines with false, not an exception, for other credential types or input classes.
		if (!supportsCredentialType(input.getType()) || !(input instanceof UserCredentialModel)) {
			return false;
		}

		final UserCredentialModel cred = (UserCredentialModel) input;
		final PasswordPolicyManagerProvider pwPolicyManager = session
				.getProvider(PasswordPolicyManagerProvider.class);
		// The realm's password policy runs first. A violation throws with the policy's message and
		// parameters, and the login service is never called.
		final PolicyError err = pwPolicyManager.validate(user.getUsername(),
				cred.getValue());
		if (err != null) {
			throw new ModelException(err.getMessage(), err.getParameters());
		}

		// user.getId() is the storage id that UserAdapter builds from the component id and the
		// external id. StorageId.externalId strips it back to the id the login service uses.
		final String externalId = StorageId.externalId(user.getId());
		final boolean updateCompleted = repository.updateCredentials(externalId, cred.getChallengeResponse(),
				realm.getName());
		if (updateCompleted) {
			// Marks a successful change with the custom "SuccessPage" action. updatePassword
			// removes it on a later lookup once the user's new-password flag is true.
			user.addRequiredAction("SuccessPage");
		}
		return updateCompleted;
	}

	@Override
	public void disableCredentialType(final RealmModel realm, final UserModel user, final String credentialType) {
	}

	@Override
	public Set<String> getDisableableCredentialTypes(final RealmModel realm, final UserModel user) {
		// The empty set tells Keycloak that no credential type can be disabled for these users.
		return Collections.emptySet();
	}

	@Override
	public void preRemove(final RealmModel realm) {

	}

	@Override
	public void preRemove(final RealmModel realm, final GroupModel group) {

	}

	@Override
	public void preRemove(final RealmModel realm, final RoleModel role) {

	}

	@Override
	public void close() {

	}

	// UserLookupProvider methods

	@Override
	public UserModel getUserById(final String id, final RealmModel realm) {

		// Reduces the Keycloak id to the external id and fetches the user from the realm's login
		// service by that id and realm name.
		final String externalId = StorageId.externalId(id);
		final UserAdapter userModel = new UserAdapter(session, realm, model,
				repository.findUserById(externalId, realm.getName()));

		// Required actions are re-synced on every load, so the flag returned by the service
		// decides each time whether UPDATE_PASSWORD applies.
		updatePassword(userModel);
		return userModel;
	}

	@Override
	public UserModel getUserByUsername(final String username, final RealmModel realm) {

		// Usernames and emails share this one service lookup, which is why getUserByEmail simply
		// delegates here. Returns null when the service finds no user.
		final User user = repository.findUserByUsernameOrEmail(username, realm.getName());
		if (Objects.isNull(user)) {
			return null;
		}

		final UserAdapter userModel = new UserAdapter(session, realm, model, user);
		updatePassword(userModel);
		return userModel;
	}

	@Override
	public UserModel getUserByEmail(final String email, final RealmModel realm) {
		return getUserByUsername(email, realm);
	}

	@Override
	public int getUsersCount(final RealmModel realm) {
		// Counts only the repository's in-memory list, not the users known to the login service.
		return repository.getUsersCount();
	}

	@Override
	public List<UserModel> getUsers(final RealmModel realm) {
		// Lists only the in-memory users, and these adapters skip the updatePassword sync.
		return repository.getAllUsers()
				.stream()
				.map(user -> new UserAdapter(session, realm, model, user))
				.collect(Collectors.toList());
	}

	@Override
	public List<UserModel> getUsers(final RealmModel realm, final int firstResult, final int maxResults) {
		// firstResult and maxResults are ignored; the whole list is always returned.
		return getUsers(realm);
	}

	@Override
	public List<UserModel> searchForUser(final String search, final RealmModel realm) {
		// A case-sensitive substring match on username or email, limited to the in-memory list.
		return repository.findUsers(search)
				.stream()
				.map(user -> new UserAdapter(session, realm, model, user))
				.collect(Collectors.toList());
	}

	@Override
	public List<UserModel> searchForUser(final String search, final RealmModel realm,
			final int firstResult, final int maxResults) {
		// Paging arguments are ignored, as in the paged getUsers.
		return searchForUser(search, realm);
	}

	/*
	 * Not supported
	 */
	@Override
	public List<UserModel> searchForUser(final Map<String, String> params, final RealmModel realm) {
		return null;
	}

	/*
	 * Not supported
	 */
	@Override
	public List<UserModel> searchForUser(final Map<String, String> params, final RealmModel realm,
			final int firstResult, final int maxResults) {
		return null;
	}

	/*
	 * Not supported
	 */
	@Override
	public List<UserModel> getGroupMembers(final RealmModel realm, final GroupModel group,
			final int firstResult, final int maxResults) {
		return Collections.emptyList();
	}

	/*
	 * Not supported
	 */
	@Override
	public List<UserModel> getGroupMembers(final RealmModel realm, final GroupModel group) {
		return Collections.emptyList();
	}

	/*
	 * Not supported
	 */
	@Override
	public List<UserModel> searchForUserByUserAttribute(final String attrName, final String attrValue,
			final RealmModel realm) {
		return null;
	}

	/**
	 * Returns the first decoded form value for the name. Returns an empty string when no
	 * HttpRequest is in context or the field is missing or has no values.
	 */
	private String getParam(final String param) {
		String result = "";

		final HttpRequest req = session.getContext().getContextObject(HttpRequest.class);
		if (req != null) {
			final List<String> siteIds = req.getDecodedFormParameters().get(param);
			if (siteIds != null && siteIds.size() > 0) {
				result = siteIds.get(0);
			}
		}

		return result;
	}

	/**
	 * Returns the path segment that follows "realms/", or an empty string when no HttpRequest is
	 * in context.
	 */
	private String getRealmName() {

		final HttpRequest req = session.getContext().getContextObject(HttpRequest.class);
		if (req != null) {
			final String path = req.getUri().getPath();
			// With "/protocol" in the path, the name ends there:
			// "/auth/realms/demo/protocol/openid-connect/token" gives "demo". Otherwise it ends at
			// the next slash: "/auth/realms/demo/login-actions/authenticate" also gives "demo".
			if (path.indexOf("/protocol") == -1) {
				return path.substring(
						path.indexOf("realms/") + "realms/".length(),
						path.indexOf("/", path.indexOf("realms/") + "realms/".length()));
			}
			return path.substring(
					path.indexOf("realms/") + "realms/".length(),
					path.indexOf("/protocol"));
		}

		return "";
	}

	/**
	 * A user whose new-password flag is false gets UPDATE_PASSWORD. Once the flag is true, both
	 * UPDATE_PASSWORD and the "SuccessPage" marker left by updateCredential are removed.
	 */
	private void updatePassword(final UserAdapter userModel) {
		if (!userModel.getUsedNewPassword()) {
			userModel.addRequiredAction(UserModel.RequiredAction.UPDATE_PASSWORD);
		}
		else {
			// Each action is removed only if its name is already among the stored required
			// actions.
			if (userModel.getRequiredActions().contains(UserModel.RequiredAction.UPDATE_PASSWORD.name())) {
				userModel.removeRequiredAction(UserModel.RequiredAction.UPDATE_PASSWORD);
			}
			if (userModel.getRequiredActions().contains("SuccessPage")) {
				userModel.removeRequiredAction("SuccessPage");
			}
		}
	}
}
