/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package snb.authentication.keycloak.ext.exception;

public class FeatureNotFoundException extends Exception {
    public FeatureNotFoundException(String message) {
        super(message);
    }
}
