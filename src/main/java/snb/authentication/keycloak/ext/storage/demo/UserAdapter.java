/*
 * Presents a User from the login service as a Keycloak user and keeps any other attributes in
 * federated storage. The constructor derives the Keycloak id and records the new-password flag. It
 * then checks the current request: a token exchange whose requested subject differs from the
 * subject token's preferred username aborts construction, and the site_id form field is recorded.
 * Username, email and name reads and writes go straight to the wrapped User. Roles and the
 * login-service user id are fetched on first attribute read and cached in fields.
 */
package snb.authentication.keycloak.ext.storage.demo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

import snb.authentication.keycloak.ext.service.SnpLoginService;
import snb.authentication.keycloak.ext.service.SnpServiceFactory;

public class UserAdapter extends AbstractUserAdapterFederatedStorage {
	private static final Logger log = Logger.getLogger(UserAdapter.class);
	private final User user;
	private String keycloakId = null;
	/**
	 * Stays "NA" when the request carries no site_id. That value is passed on to the login service
	 * for role and user-id lookups.
	 */
	private String siteId = "NA";
	private static final String SITE_PARAM_NAME = "site_id";
	private static final String SNP_ROLES = "snb_role";
	private static final String SNP_USER_ID = "snp_user_id";
	/**
	 * "N/A" means the id has not been fetched yet. getAttribute checks for it, and a failed fetch
	 * leaves it so the next read retries.
	 */
	private String snpUserId = "N/A";
	private static final String TOKEN_EXCHANGE_GRANT_TYPE = "token-exchange";
	private static final String GRANT_TYPE = "grant_type";
	private static final String REQUESTED_SUBJECT = "requested_subject";
	private static final String SUBJECT_TOKEN = "subject_token";
	private Boolean isUsedNewPassword;
	/**
	 * Empty means roles are not loaded. A user with no roles therefore triggers a service call on
	 * every read.
	 */
	private List<String> snpRoles = new ArrayList<>();

	public UserAdapter(final KeycloakSession session,
			final RealmModel realm,
			final ComponentModel model,
			final User user) {
		super(session, realm, model);

		this.user = user;

		// Combines the component id and the external id into the storage id that Keycloak later
		// passes to getUserById.
		keycloakId = StorageId.keycloakId(model, user.getId());
		// A null flag from the service counts as false, so the provider adds UPDATE_PASSWORD.
		isUsedNewPassword = Boolean.TRUE.equals(user.getUsedNewPassword());

		final HttpRequest req = session.getContext().getContextObject(HttpRequest.class);

		Boolean validate = Boolean.FALSE;

		try {

			// Any exception during the check is logged and counts as a failed check, which aborts
			// construction below.
			validate = validateUserImpersonate(req);
		} catch (final Exception e) {
			log.errorv("There was error while validate user impersonate. Error = {0}", e);
			e.printStackTrace();
			validate = Boolean.FALSE;
		}

		if (!validate) {
			// Throwing from the constructor makes the lookup that builds this adapter fail instead
			// of returning a user.
			throw new RuntimeException("invalid user exchange");
		}

		// The form is parsed again for site_id. A parse failure is only logged and leaves siteId
		// as "NA".
		if (req != null) {

			MultivaluedMap<String, String> formParameters = null;
			try {
				formParameters = req.getDecodedFormParameters();
			} catch (final Exception e) {
				log.errorv("Cannot get form parameters. Request = {0} , Exception = {1}", Objects.toString(req), e);
			}

			if (formParameters != null) {
				final List<String> siteIds = formParameters.get(SITE_PARAM_NAME);
				if (siteIds != null && siteIds.size() > 0) {
					this.siteId = siteIds.get(0);
				}
			}
		}
	}

	@Override
	public String getId() {
		return keycloakId != null ? keycloakId : "";
	}

	@Override
	public String getUsername() {
		return user.getUserName();
	}

	@Override
	public void setUsername(final String username) {
		user.setUserName(username);
	}

	@Override
	public String getEmail() {
		return user.getEmail();
	}

	@Override
	public void setEmail(final String email) {
		user.setEmail(email);
	}

	@Override
	public String getFirstName() {
		return user.getFirstName();
	}

	@Override
	public void setFirstName(final String firstName) {
		user.setFirstName(firstName);
	}

	@Override
	public String getLastName() {
		return user.getLastName();
	}

	@Override
	public void setLastName(final String lastName) {
		user.setLastName(lastName);
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(final String siteId) {
		this.siteId = siteId;
	}

	public Boolean getUsedNewPassword() {
		return isUsedNewPassword;
	}

	public void setUsedNewPassword(final Boolean usedNewPassword) {
		this.isUsedNewPassword = usedNewPassword;
	}

	@Override
	public List<String> getAttribute(final String name) {

		log.infov("Begin get attributes of user");
		// "username" and site_id are answered from fields, not from federated storage.
		if ("username".equals(name)) {
			return Collections.singletonList(getUsername());
		}
		else if (SITE_PARAM_NAME.equals(name)) {
			return Collections.singletonList(siteId);
		}

		// SNP return role value
		else if (SNP_ROLES.equals(name)) {
			// Roles load from the login service using the realm name and site id. A failure is
			// logged and the current, possibly empty, list is returned.
			if (Objects.isNull(snpRoles) || snpRoles.isEmpty()) {
				try {
					setSnpRoles(realm.getName());
				} catch (final Exception e) {
					log.errorv("Cannot set role to user. Error = {0}.", e);
				}

			}
			return snpRoles;
		}

		else if (SNP_USER_ID.equals(name)) {
			if ("N/A".equals(snpUserId)) {
				setSnpUserId(realm.getName());
			}

			return Collections.singletonList(snpUserId);
		} else {
			// Any other name is read from federated storage under this adapter's id. A missing
			// attribute gives an empty list, not null.
			final List<String> result = getFederatedStorage().getAttributes(realm, getId()).get(mapAttribute(name));
			return result == null ? Collections.emptyList() : result;
		}
	}

	private void setSnpRoles(final String realmName) {

		final SnpLoginService service = SnpServiceFactory.getInstance(realmName);
		final List<Object> roleResult = service.getRoleByUserName(getUsername(), getSiteId(), realmName);

		if (roleResult == null || roleResult.isEmpty()) {
			return;
		}

		// Only a two-element result is used, with the role names taken from its second element
		// through an unchecked cast. Any other size leaves the roles unchanged.
		if (roleResult.size() == 2) {

			this.snpRoles = (List<String>) roleResult
					.get(1);
		}

	}

	private void setSnpUserId(final String realmName) {
		try {
			final SnpLoginService service = SnpServiceFactory.getInstance(realmName);
			// Exceptions are swallowed, so snpUserId stays "N/A" and the next read retries.
			snpUserId = service.getUserIdByUsername(getUsername(), getSiteId(), realmName);
		} catch (final Exception e) {
		}
	}

	/**
	 * Returns false only for a token-exchange grant that names a requested_subject not matching
	 * the subject token's preferred_username. A missing request, a non-form request, unreadable
	 * form parameters or any other grant all pass.
	 */
	private Boolean validateUserImpersonate(final HttpRequest req) throws JsonProcessingException {

		// Only a form request has parameters; reading them from any other request throws
		if ((Objects.isNull(req)) || !MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(req.getHttpHeaders().getMediaType())
				|| Objects.isNull(req.getFormParameters())) {
			log.errorv("Request or parameters is null. Request = {0}", Objects.toString(req));
			return true;
		}

		MultivaluedMap<String, String> formParameters = null;
		try {
			formParameters = req.getDecodedFormParameters();
		} catch (final Exception e) {
			log.errorv("Cannot get form parameters. Request = {0} , Exception = {1}", Objects.toString(req), e);
		}

		if (Objects.isNull(formParameters)) {
			return true;
		}

		// endsWith lets the full RFC 8693 URN "urn:ietf:params:oauth:grant-type:token-exchange"
		// match as well as a bare "token-exchange".
		final String action = formParameters.getFirst(GRANT_TYPE);

		final boolean isNullRequestedSubject = Objects.isNull(formParameters.get(REQUESTED_SUBJECT));
		// A token exchange asking for another subject must match the subject token's user
		if (action != null &&
				action.endsWith(TOKEN_EXCHANGE_GRANT_TYPE) &&
				!isNullRequestedSubject) {

			final String requestedSubject = formParameters.getFirst(REQUESTED_SUBJECT);

			// JWT segments are base64url encoded
			final Base64.Decoder decoder = Base64.getUrlDecoder();

			final List<String> jwts = formParameters.get(SUBJECT_TOKEN);
			// Only the first subject_token value is examined.
			final String jwt = jwts.get(0);
			final String[] chunks = jwt.split("\\.");

			// The header segment is decoded but its result is discarded.
			new String(decoder.decode(chunks[0]));
			// The second dot-separated segment is the payload. It is parsed as JSON, and claims
			// that JwtPreferUserName lacks are ignored.
			final String payload = new String(decoder.decode(chunks[1]));

			final ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			final JwtPreferUserName user = mapper.readValue(payload, JwtPreferUserName.class);
			// The comparison ignores case, so a token for "user1" allows requested_subject
			// "USER1".
			if (user.getPreferred_username().equalsIgnoreCase(requestedSubject)) {
				return true;
			} else {
				return false;
			}

		} else {
			return true;
		}
	}

}
