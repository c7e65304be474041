/*
 * Declares the password check, user, role and feature lookups and credential update, each scoped
 * by realm name; the user lookups by name or id and updateCredential take no site id.
 */
package snb.authentication.keycloak.ext.service;

import java.util.List;

import snb.authentication.keycloak.ext.model.AmFeature;
import snb.authentication.keycloak.ext.storage.demo.User;

public interface SnpLoginService {
    /**
     * Returns a boxed Boolean, so null is a possible answer besides true and false.
     */
    Boolean loginService(String userName, String password, String siteId, String realmName, String ipAddress, String agent);

    List<Object> getRoleByUserName(String userName, String siteId, String realmName);

    String getUserIdByUsername(String userName, String siteId, String realmName);

    List<AmFeature> getAllFeatures(String siteId, String realmName) throws Exception;

    User getUserByUserName(String userName, String realmName);

    User getUserById(String id, String realmName);

    Boolean updateCredential(String id, String password, String realmName);
}
