/*
 * Gives every caller one shared SoapService built when the class loads.
 */
package snb.authentication.keycloak.ext.service;

import snb.authentication.keycloak.ext.service.soap.SoapService;

public class SnpServiceFactory {
    private static final SnpLoginService SOAP_SERVICE = new SoapService();

    /**
     * @param realmName realm name; SoapService picks the gateway endpoint of the realm on each call
     * @return the login service
     */
    public static SnpLoginService getInstance(String realmName) {
        // realmName is never read, so every realm, even null, gets the same instance.
        return SOAP_SERVICE;
    }
}
