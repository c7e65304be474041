/*
 * Keycloak factory registered under "snb-provider". For each session and component it builds a
 * SnbUserStorageProvider with a new UserRepository. It also declares one string configuration
 * property, "myParam", for the admin console, which the provider shown never reads.
 */
package snb.authentication.keycloak.ext.storage.demo;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

public class SnbUserStorageProviderFactory implements UserStorageProviderFactory<SnbUserStorageProvider> {
	private static final Logger log = Logger.getLogger(SnbUserStorageProviderFactory.class);

	@Override
	public void init(final Config.Scope config) {
		// The value read here is discarded.
		config.get("someProperty");
	}

	@Override
	public SnbUserStorageProvider create(final KeycloakSession session, final ComponentModel model) {
		// A new repository per create call, so its in-memory user list is never shared between
		// provider instances.
		final UserRepository repository = new UserRepository();
		return new SnbUserStorageProvider(session, model, repository);
	}

	@Override
	public String getId() {
		// A user federation component selects this factory by this id.
		return "snb-provider";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return ProviderConfigurationBuilder
				.create()
				.property()
				.name("myParam")
				.label("My Param")
				.helpText("Some Description")
				.type("String")
				.defaultValue("some value")
				.add()
				.build();
	}
}
