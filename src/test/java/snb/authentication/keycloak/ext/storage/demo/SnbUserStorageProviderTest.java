/*
 * Builds the provider through its factory on mocked Keycloak objects and runs it against a gateway
 * process started once for the class. setUp wires the mocks so every call sees a form-encoded
 * request, and tests change its form map and path between calls to steer site_id, grant fields and
 * the realm path. Expected users, ids, roles and features come from the gateway's data file, so
 * editing that file changes these assertions.
 */
package snb.authentication.keycloak.ext.storage.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.common.ClientConnection;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ModelException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.policy.PasswordPolicyManagerProvider;
import org.keycloak.policy.PolicyError;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

import snb.authentication.keycloak.ext.model.AmFeature;
import snb.authentication.keycloak.ext.util.TempCacheUtil;

/**
 * Goes through the provider as Keycloak joins it, against the stand-in gateway in stubs/ that
 * eport_realm and eport_realm_url (set by Surefire) point the test realm at.
 */
class SnbUserStorageProviderTest {
	/**
	 * Read from the environment, not a system property; if unset it is null and concatenation
	 * turns the paths below into "/realms/null/...".
	 */
	private static final String REALM = System.getenv("eport_realm");
	private static Process gateway;

	/**
	 * JUnit 5 makes a new test instance per method by default, so each test gets fresh mocks, an
	 * empty form and a new provider.
	 */
	private final KeycloakSession session = mock(KeycloakSession.class);
	private final KeycloakContext context = mock(KeycloakContext.class);
	private final HttpRequest request = mock(HttpRequest.class);
	private final HttpHeaders headers = mock(HttpHeaders.class);
	private final UserFederatedStorageProvider federatedStorage = mock(UserFederatedStorageProvider.class);
	private final RealmModel realm = mock(RealmModel.class);
	/**
	 * A real map, not a mock, returned for both raw and decoded form parameters, so a putSingle in
	 * a test reaches the provider's next read.
	 */
	private final MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
	private final ComponentModel model = new ComponentModel();
	private SnbUserStorageProvider provider;

	@BeforeAll
	static void startGateway() throws Exception {
		// URI.getPort gives -1 when the URL names no port, so eport_realm_url must state one.
		final int port = URI.create(System.getenv("eport_realm_url")).getPort();
		// Runs the stub as a single source file on the tests' own JDK; the paths are relative, so
		// the working directory must be the project root.
		gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AuthGateway.java", String.valueOf(port), "stubs/gateway-data.txt").inheritIO().start();
		// Polls up to 300 times at 100 ms, about 30 seconds, until a TCP connect succeeds; the
		// probe socket closes at once.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (final IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The stand-in gateway did not start");
	}

	@AfterAll
	static void stopGateway() {
		// destroy asks the process to end and does not wait for it to exit.
		gateway.destroy();
	}

	@BeforeEach
	void setUp() {
		// Set before create so the provider and StorageId.keycloakId agree; ids then read
		// f:snb-component:alice.
		model.setId("snb-component");
		when(session.getContext()).thenReturn(context);
		when(session.userFederatedStorage()).thenReturn(federatedStorage);
		// The request and the context hand out the same headers mock, which reports a form-encoded
		// body.
		when(context.getContextObject(HttpRequest.class)).thenReturn(request);
		when(context.getRequestHeaders()).thenReturn(headers);
		when(request.getHttpHeaders()).thenReturn(headers);
		when(headers.getMediaType()).thenReturn(MediaType.APPLICATION_FORM_URLENCODED_TYPE);
		when(context.getConnection()).thenReturn(mock(ClientConnection.class));
		when(request.getFormParameters()).thenReturn(form);
		when(request.getDecodedFormParameters()).thenReturn(form);
		when(realm.getName()).thenReturn(REALM);
		// The realm name sits in the segment after /realms/; the other test paths keep that shape.
		requestPath("/realms/" + REALM + "/protocol/openid-connect/token");
		// SITE1 is the default; tests needing SITE2 overwrite this key.
		form.putSingle("site_id", "SITE1");
		provider = new SnbUserStorageProviderFactory().create(session, model);
	}

	private void requestPath(final String path) {
		// Each call installs a new UriInfo mock, so later provider calls see the last path set.
		final UriInfo uri = mock(UriInfo.class);
		when(uri.getPath()).thenReturn(path);
		when(request.getUri()).thenReturn(uri);
	}

	@Test
	void factoryGivesTheProvider() {
		final SnbUserStorageProviderFactory factory = new SnbUserStorageProviderFactory();
		assertEquals("snb-provider", factory.getId());
		assertEquals("myParam", factory.getConfigProperties().get(0).getName());
		assertNotNull(factory.create(session, model));
	}

	@Test
	void passwordLoginIsCheckedAtTheGatewayForTheRequestsSite() {
		final UserModel alice = provider.getUserByUsername("alice", realm);
		assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-pass")));
		// alice-site2 fails while the form names SITE1 and passes once it names SITE2 with the
		// same UserModel, so the site is read from the request on each check.
		assertFalse(provider.isValid(realm, alice, UserCredentialModel.password("alice-site2")));
		form.putSingle("site_id", "SITE2");
		assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-site2")));
	}

	@Test
	void realmNameIsReadFromLoginActionsAndAccountPathsToo() {
		// The lookup runs under the login-actions path and the check under both it and the account
		// path.
		requestPath("/realms/" + REALM + "/login-actions/authenticate");
		final UserModel alice = provider.getUserByUsername("alice", realm);
		assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-pass")));
		requestPath("/realms/" + REALM + "/account/password");
		assertTrue(provider.isValid(realm, alice, UserCredentialModel.password("alice-pass")));
	}

	@Test
	void usersAreFoundByNameEmailAndId() throws Exception {
		final UserModel byName = provider.getUserByUsername("alice", realm);
		assertEquals("alice", byName.getUsername());
		// The user name serves as the external id inside the Keycloak id, which getUserById turns
		// back into alice below.
		assertEquals(StorageId.keycloakId(model, "alice"), byName.getId());
		assertEquals("alice", provider.getUserByEmail("alice", realm).getUsername());
		assertEquals("alice", provider.getUserById(byName.getId(), realm).getUsername());
		// A request without a form, such as userinfo or the account console
		when(context.getContextObject(HttpRequest.class)).thenReturn(MockHttpRequest.get("/realms/" + REALM + "/account/"));
		assertEquals("alice", provider.getUserById(byName.getId(), realm).getUsername());
	}

	@Test
	void snbRoleHoldsTheRoleAndItsNonCommonFeatures() {
		// The role name comes first, then the names of that role's features not marked common;
		// assertEquals on lists also checks this order.
		assertEquals(List.of("Operator", "Fea_Vessel", "Fea_Billing"),
				provider.getUserByUsername("alice", realm).getAttribute("snb_role"));
		// A feature id that FeatureGetAll doesn't list leaves the roles empty.
		assertEquals(List.of(), provider.getUserByUsername("carol", realm).getAttribute("snb_role"));
	}

	@Test
	void userIdAndSiteAttributesFollowTheRequestsSite() {
		form.putSingle("site_id", "SITE2");
		final UserModel alice = provider.getUserByUsername("alice", realm);
		// 2001 is alice's SITE2 user id in the gateway data, and site_id echoes the form's value.
		assertEquals(List.of("2001"), alice.getAttribute("snp_user_id"));
		assertEquals(List.of("SITE2"), alice.getAttribute("site_id"));
	}

	@Test
	void featuresAreFetchedOncePerRealmAndSite() throws Exception {
		// The cache is static and may already hold SITE1 from earlier tests; assertSame passes
		// either way, while SITE2 must give another list.
		final List<AmFeature> site1 = TempCacheUtil.getAllFeatures("SITE1", REALM);
		assertEquals(4, site1.size());
		assertSame(site1, TempCacheUtil.getAllFeatures("SITE1", REALM));
		assertNotSame(site1, TempCacheUtil.getAllFeatures("SITE2", REALM));
	}

	@Test
	void tokenExchangeMustRequestTheSubjectTokensUser() {
		final String payload = "{\"sub\":\"x\",\"preferred_username\":\"alice\"}";
		form.putSingle("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange");
		// Shaped like a JWT, three dot-separated parts with the payload base64url-encoded without
		// padding; the signature part is plain text.
		form.putSingle("subject_token", "e30." + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature");
		form.putSingle("requested_subject", "bob");
		// requested_subject bob differs from the token's preferred_username alice, so the lookup
		// must throw with exactly this message.
		final RuntimeException e = assertThrows(RuntimeException.class, () -> provider.getUserByUsername("bob", realm));
		assertEquals("invalid user exchange", e.getMessage());
		form.putSingle("requested_subject", "alice");
		assertNotNull(provider.getUserByUsername("alice", realm));
	}

	@Test
	void passwordUpdateFollowsThePasswordPolicy() {
		final PasswordPolicyManagerProvider policy = mock(PasswordPolicyManagerProvider.class);
		when(session.getProvider(PasswordPolicyManagerProvider.class)).thenReturn(policy);
		// Only "short" is stubbed; for any other password the mock returns null, which Keycloak
		// reads as no policy error.
		when(policy.validate("alice", "short")).thenReturn(new PolicyError("invalidPasswordMinLengthMessage", 8));
		final UserModel alice = provider.getUserByUsername("alice", realm);
		assertThrows(ModelException.class,
				() -> provider.updateCredential(realm, alice, UserCredentialModel.password("short")));
		verify(federatedStorage, never()).addRequiredAction(realm, alice.getId(), "SuccessPage");
		assertTrue(provider.updateCredential(realm, alice, UserCredentialModel.password("long-enough")));
		// verify defaults to times(1), so the action must be added exactly once after the valid
		// update.
		verify(federatedStorage).addRequiredAction(realm, alice.getId(), "SuccessPage");
	}

	@Test
	void lookupClearsUpdatePasswordOnceTheNewPasswordIsUsed() {
		final String id = StorageId.keycloakId(model, "alice");
		// Both actions are reported pending; the lookup alone must remove each and never add
		// UPDATE_PASSWORD back.
		when(federatedStorage.getRequiredActions(realm, id)).thenReturn(Set.of("UPDATE_PASSWORD", "SuccessPage"));
		provider.getUserByUsername("alice", realm);
		verify(federatedStorage).removeRequiredAction(realm, id, "UPDATE_PASSWORD");
		verify(federatedStorage).removeRequiredAction(realm, id, "SuccessPage");
		verify(federatedStorage, never()).addRequiredAction(any(), any(), eq("UPDATE_PASSWORD"));
	}

	@Test
	void listSearchAndCountGoThroughTheRepository() {
		// The gateway holds users, yet count, listing and search all come back empty.
		assertEquals(0, provider.getUsersCount(realm));
		assertEquals(List.of(), provider.getUsers(realm, 0, 10));
		assertEquals(List.of(), provider.searchForUser("ali", realm, 0, 10));
	}
}
