/*
 * Holds one string, preferred_username, with a getter and no setter.
 */
package snb.authentication.keycloak.ext.storage.demo;

/**
 * The part of a JWT payload that the token exchange guard reads.
 */
public class JwtPreferUserName {
	private String preferred_username;

	public String getPreferred_username() {
		return preferred_username;
	}
}
