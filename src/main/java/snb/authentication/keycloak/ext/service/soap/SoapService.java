/*
 * Talks to a remote SOAP authentication gateway to check logins, find a user's id, role name and
 * feature permissions, and list every feature of a site. Each public method asks a createXRequest
 * helper for a new message. That helper has an envelope builder fill the body, then adds the
 * SOAPAction header. The method sends the message to the URL getEndPoint picks for the realm name,
 * turns the response into a string with transform, and reads values out of it with regular
 * expressions. The only shared state is the static realm-to-URL map, which is filled once when the
 * class loads and only read afterwards. getRoleByUserName chains three gateway calls: user lookup,
 * role-name lookup, and feature ids resolved through TempCacheUtil.
 */
package snb.authentication.keycloak.ext.service.soap;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.soap.SOAPPart;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.logging.Logger;

import snb.authentication.keycloak.ext.model.AmFeature;
import snb.authentication.keycloak.ext.service.SnpLoginService;
import snb.authentication.keycloak.ext.storage.demo.User;
import snb.authentication.keycloak.ext.util.TempCacheUtil;

/**
 * Every helper here is static, so instances hold no state of their own and may be shared.
 */
public class SoapService implements SnpLoginService {
    private static final Logger log = Logger.getLogger(SoapService.class);
    /**
     * The action constants are sent only as the SOAPAction MIME header. Each envelope builder sets
     * the body's operation element name separately, so the two must be changed together.
     */
    private static final String LOGIN_ACTION = "http://tempuri.org/IAuthGateway/Login";
    private static final String GET_USER_BY_USERNAME_ACTION = "http://tempuri.org/IAuthGateway/GetUserByUsername";
    private static final String GET_ALL_VIEW_FEATURE_ACTION = "http://tempuri.org/IAuthGateway/GetAllViewFeature";
    private static final String GET_ALL_FEATURES_ACTION = "http://tempuri.org/IAuthGateway/FeatureGetAll";
    private static final String GET_FEATURE_IDS_BY_ROLE = "http://tempuri.org/IAuthGateway/GetFeatureIdsByRoleId";
    /**
     * getEndPoint falls back to this URL for any realm name with no entry in SOAP_ENDPOINTS.
     */
    private final static String DEFAULT_END_POINT = "http://203.0.113.7/ePortNew_Gateway/AuthGateway.svc";
    private static final String GET_AC_ROLE_ACTION = "http://tempuri.org/IAuthGateway/GetAmRoleById";
    /**
     * Prepended to each non-common feature name so feature permissions can share one list with the
     * real role name. For example, a feature named Report becomes the entry "Fea_Report".
     */
    private final static String FEATURE_ROLE_PREFIX = "Fea_";
    /**
     * Keyed by realm name. It is written only in the static initializer below and read only by
     * getEndPoint.
     */
    private static final Map<String, String> SOAP_ENDPOINTS = new HashMap<>();

    static {
        SOAP_ENDPOINTS.put("eport-realm-dev", "http://203.0.113.7:1001/ePortNew_Gateway/AuthGateway.svc");
        SOAP_ENDPOINTS.put("eport-realm-qa", "http://203.0.113.7/ePortNew_Gateway/AuthGateway.svc");
        SOAP_ENDPOINTS.put("eport-realm-uat", "http://203.0.113.7:91/ePortNew_Gateway/AuthGateway.svc");
        SOAP_ENDPOINTS.put("eport-realm-production", "");
        // The override applies only when both environment variables are set. It is stored after
        // the built-in entries, so a realm name equal to one of them replaces that built-in URL.
        String eportRealm = System.getenv("eport_realm");
        String eportRealmSoapUrl = System.getenv("eport_realm_url");
        if (Objects.nonNull(eportRealm) && Objects.nonNull(eportRealmSoapUrl)) {
            SOAP_ENDPOINTS.put(eportRealm, eportRealmSoapUrl);
        }
    }

    public static void main(String[] args) {
    }

    /**
     * Resolves the gateway URL for a realm, e.g. "eport-realm-uat" gives its mapped URL and an
     * unknown name such as "other" gives DEFAULT_END_POINT.
     */
    private static String getEndPoint(String realmName) {
        String endPoint = SOAP_ENDPOINTS.get(realmName);
        // Only a missing key falls back to the default. Any value stored in the map is returned
        // unchanged.
        if (Objects.isNull(endPoint)) {
            endPoint = DEFAULT_END_POINT;
        }
        log.infov("Endpoint with {0} = {1}", realmName, endPoint);
        return endPoint;
    }

    /**
     * @param soapMessage SOAPMessage
     * @return SOAPMessage
     * @throws SOAPException SOAPException
     */
    private static SOAPMessage createLoginEnvelope(SOAPMessage soapMessage, String userName, String password, String siteId) throws SOAPException {
        // Fills the SOAP part of the given message in place and returns that same message object,
        // which createLoginRequest ignores.
        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        String myNamespace = "tem";
        String myNamespaceURI = "http://tempuri.org/";
        SOAPEnvelope envelope = soapPart.getEnvelope();
        // The "tem" prefix declared here qualifies the operation element and every parameter
        // element added below.
        envelope.addNamespaceDeclaration(myNamespace, myNamespaceURI);

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();
        SOAPElement operation = soapBody.addChildElement("Login", myNamespace);
        // Elements are appended in creation order, so the parameter order in the XML follows these
        // lines, not the order in which text is set further down.
        SOAPElement siteIdElem = operation.addChildElement("siteId", myNamespace);
        SOAPElement usernameElem = operation.addChildElement("username", myNamespace);
        SOAPElement passwordElem = operation.addChildElement("password", myNamespace);
        SOAPElement wsUsernameElem = operation.addChildElement("wsUsername", myNamespace);
        SOAPElement wsPasswordElem = operation.addChildElement("wsPassword", myNamespace);
        SOAPElement wsSecureKeyElem = operation.addChildElement("wsSecureKey", myNamespace);

        siteIdElem.addTextNode(siteId);
        passwordElem.addTextNode(password);
        usernameElem.addTextNode(userName);
        // Every request built in this class sends the literal text "?" in wsUsername, wsPassword
        // and wsSecureKey.
        wsUsernameElem.addTextNode("?");
        wsPasswordElem.addTextNode("?");
        wsSecureKeyElem.addTextNode("?");

        return soapMessage;
    }

    @Override
    public Boolean loginService(String userName, String password, String siteId, String realmName, String ipAddress, String agent) {
        // Starts as false, so any exception below leaves the method returning false.
        Boolean result = Boolean.FALSE;
        try {
            log.infov("[SOAPClient][loginService] Request to login with username = {0}, siteId = {1}, realmName = {2}", userName, siteId, realmName);
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            // Send SOAP Message to SOAP Server
            SOAPMessage soapResponse = soapConnection.call(createLoginRequest(LOGIN_ACTION, userName, password, siteId), getEndPoint(realmName));
            log.infov("[SOAPClient][loginService] Request to login with SOAP response = {0}", soapResponse);
            // Reads all text under the body's first child. Boolean.parseBoolean gives true only
            // for "true" in any letter case, so any other reply text yields false.
            result = Boolean.parseBoolean(soapResponse.getSOAPBody().getFirstChild().getTextContent());
            soapConnection.close();
        } catch (Exception e) {
            // The exception is printed rather than rethrown, so the caller only ever sees true or
            // false.
            e.printStackTrace();
        }
        log.infov("[SOAPClient][loginService] Request to login with result from SOAP = {0}", result);
        return result;
    }

    @Override
    public List<Object> getRoleByUserName(String userName, String siteId, String realmName) {
        // On success, index 0 holds the user id string and index 1 holds the list of role and
        // feature names. Both are added only at the end, so any exception makes the method return
        // an empty list.
        List<Object> result = new ArrayList<>();
        List<String> roleList = new ArrayList<>();
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            // Send SOAP Message to SOAP Server
            SOAPMessage soapResponse = soapConnection.call(createGetUserRequest(GET_USER_BY_USERNAME_ACTION, userName,
                    siteId), getEndPoint(realmName));
            String strResponse = transform(soapResponse);
            // DOTALL lets the id span line breaks. The lazy group stops at the first closing tag,
            // and only the first ROLE_ID in the response is used.
            Pattern p = Pattern.compile("<a:ROLE_ID>(.+?)</a:ROLE_ID>", Pattern.DOTALL);
            Matcher m = p.matcher(strResponse);
            // Stays null when the response has no ROLE_ID, and the feature request below is still
            // sent with that value.
            String strRoleId = null;
            if (m.find()) {
                strRoleId = m.group(1);
                String roleName = getRoleByRoleId(strRoleId, siteId, realmName);
                if (roleName != null) {
                    roleList.add(roleName);
                }
            }
            // Parsed from the same user response. It is an empty string when the tag is absent.
            String userId = getSnpUserId(strResponse);
            // A second call on the same connection fetches the feature ids for the role found
            // above.
            soapResponse = soapConnection.call(createGetFeatureByRoleRequest(GET_FEATURE_IDS_BY_ROLE, strRoleId,
                    siteId), getEndPoint(realmName));
            List<AmFeature> amFeatures = getFeatureIds(transform(soapResponse), siteId, realmName);
            for (AmFeature feature : amFeatures) {
                // Features marked common are left out, so only role-specific features become
                // prefixed role entries.
                if (feature.getCommon()) {
                    continue;
                }
                //include prefix_ for feature
                roleList.add(FEATURE_ROLE_PREFIX + feature.getName());
            }
            result.add(0, userId);
            result.add(1, roleList);
            soapConnection.close();
            return result;
        } catch (Exception e) {
            log.errorv("[SOAPClient][getRoleByUserName] Cannot get roles of username = {0}, siteId = {1}. Error = {2}", userName, siteId, e);
            return result;
        }
    }

    @Override
    public String getUserIdByUsername(String userName, String siteId, String realmName) {
        try {
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            SOAPConnection soapConnection = soapConnectionFactory.createConnection();
            // Send SOAP Message to SOAP Server
            SOAPMessage soapResponse = soapConnection.call(createGetUserRequest(GET_USER_BY_USERNAME_ACTION, userName, siteId),
                    getEndPoint(realmName));
            String strResponse = transform(soapResponse);
            String userId = getSnpUserId(strResponse);
            soapConnection.close();
            return userId;
        } catch (Exception e) {
            log.errorv("[SOAPClient][getUserIdByUsername] Cannot get user id of username = {0}, siteId = {1}. Error = {2}", userName, siteId, e);
            return null;
        }
    }

    @Override
    public List<AmFeature> getAllFeatures(String siteId, String realmName) throws Exception {
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection soapConnection = soapConnectionFactory.createConnection();
        // Send SOAP Message to SOAP Server
        SOAPMessage soapResponse = soapConnection.call(createAllGetFeatureRequest(GET_ALL_FEATURES_ACTION, siteId),
                getEndPoint(realmName));
        String strResponse = transform(soapResponse);
        soapConnection.close();
        return parseAllFeatures(strResponse);
    }

    @Override
    public User getUserByUserName(String userName, String realmName) {
        // Builds a User from the given name without contacting the gateway.
        return new User(userName);
    }

    @Override
    public User getUserById(String id, String realmName) {
        return new User(id);
    }

    @Override
    public Boolean updateCredential(String id, String password, String realmName) {
        return Boolean.TRUE;
    }

    /**
     * @param soapResponse SOAP response as XML string
     * @return list of AmFeature
     */
    private static List<AmFeature> getFeatureIds(String soapResponse, String siteId, String realmName) throws Exception {
        // Each <a:int> value is taken as a feature id and resolved with the site and realm through
        // TempCacheUtil. The list keeps response order and any duplicates. Without DOTALL, an id
        // must sit on one line to match.
        List<AmFeature> amFeatures = new ArrayList<>();
        Matcher m = Pattern.compile("<a:int>(.+?)</a:int>").matcher(soapResponse);
        while (m.find()) {
            String id = m.group(1);
            amFeatures.add(TempCacheUtil.getByFeatureIdAndSiteId(id, siteId, realmName));
        }
        return amFeatures;
    }

    /**
     * @param soapBody SOAP response as XML string
     * @return UserId
     */
    private static String getSnpUserId(String soapBody) {
        // Returns the first USER_ID in the text and never returns null: the result is an empty
        // string when the tag is absent.
        String userId = "";
        Pattern p = Pattern.compile("<a:USER_ID>(.+?)</a:USER_ID>", Pattern.DOTALL);
        Matcher m = p.matcher(soapBody);
        if (m.find()) {
            userId = m.group(1);
        }
        return userId;
    }

    /**
     * @param roleId role id
     * @return RoleName
     */
    private static String getRoleByRoleId(String roleId, String siteId, String realmName) throws Exception {
        // Opens a connection of its own, separate from the caller's. Exceptions propagate, so in
        // getRoleByUserName they end in its catch and an empty result.
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection soapConnection = soapConnectionFactory.createConnection();
        // Send SOAP Message to SOAP Server
        SOAPMessage soapResponse = soapConnection.call(createGetRoleRequest(GET_AC_ROLE_ACTION, roleId, siteId),
                getEndPoint(realmName));
        String strResponse = transform(soapResponse);
        soapConnection.close();
        Pattern p = Pattern.compile("<a:NAME>(.+?)</a:NAME>", Pattern.DOTALL);
        Matcher m = p.matcher(strResponse);
        if (m.find()) {
            // Returns only the first NAME element found. Null means the response carried no name,
            // and the caller then adds no role.
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Serializes the whole SOAP part, envelope included, with an identity transformer. All parsing
     * in this class matches the literal "a:" prefix in this text, so a response using a different
     * prefix yields no matches.
     */
    private static String transform(SOAPMessage message) {
        StringWriter sw = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message.getSOAPPart()), new StreamResult(sw));
        } catch (TransformerException e) {
            // Wraps the checked exception in an unchecked one, so the callers' generic Exception
            // handlers still catch it.
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    /**
     * @param soapAction action
     * @return SOAPMessage
     */
    private static SOAPMessage createLoginRequest(String soapAction, String userName, String password, String siteId) throws Exception {
        // Builds a new message on every call. saveChanges runs after the header is added, so the
        // header and body are final before the message is sent.
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        createLoginEnvelope(soapMessage, userName, password, siteId);
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);
        soapMessage.saveChanges();
        return soapMessage;
    }

    private static SOAPMessage createGetUserRequest(String soapAction, String userName, String siteId) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        createGetUserEnvelope(soapMessage, userName, siteId);
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);
        soapMessage.saveChanges();
        return soapMessage;
    }

    private static SOAPMessage createGetRoleRequest(String soapAction, String roleId, String siteId) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        // Role lookup and feature-id lookup share one envelope builder. Only the operation element
        // name differs: "GetAmRoleById" here, "GetFeatureIdsByRoleId" in
        // createGetFeatureByRoleRequest.
        createGetRoleEnvelope(soapMessage, "GetAmRoleById", roleId, siteId);
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);
        soapMessage.saveChanges();
        return soapMessage;
    }

    private static SOAPMessage createAllGetFeatureRequest(String soapAction, String siteId) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        // The FeatureGetAll body carries only siteId plus the three fixed ws fields.
        createGetCommonEnvelope(soapMessage, "FeatureGetAll", siteId);
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);
        soapMessage.saveChanges();
        return soapMessage;
    }

    private static SOAPMessage createGetFeatureByRoleRequest(String soapAction, String roleId, String siteId) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        createGetRoleEnvelope(soapMessage, "GetFeatureIdsByRoleId", roleId, siteId);
        MimeHeaders headers = soapMessage.getMimeHeaders();
        headers.addHeader("SOAPAction", soapAction);
        soapMessage.saveChanges();
        return soapMessage;
    }

    /**
     * Builds a body holding only the site parameters, under an operation element named by the
     * caller. That name must agree with the SOAPAction header the caller adds.
     */
    private static SOAPMessage createGetCommonEnvelope(SOAPMessage soapMessage, String name, String siteId) throws SOAPException {
        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        String myNamespace = "tem";
        String myNamespaceURI = "http://tempuri.org/";
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration(myNamespace, myNamespaceURI);

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();
        SOAPElement operation = soapBody.addChildElement(name, myNamespace);
        SOAPElement siteIdElem = operation.addChildElement("siteId", myNamespace);
        SOAPElement wsUsernameElem = operation.addChildElement("wsUsername", myNamespace);
        SOAPElement wsPasswordElem = operation.addChildElement("wsPassword", myNamespace);
        SOAPElement wsSecureKeyElem = operation.addChildElement("wsSecureKey", myNamespace);

        siteIdElem.addTextNode(siteId);
        wsUsernameElem.addTextNode("?");
        wsPasswordElem.addTextNode("?");
        wsSecureKeyElem.addTextNode("?");

        return soapMessage;
    }

    /**
     * Builds the GetUserByUsername body: siteId and userName, then the three fixed ws fields, in
     * that element order.
     */
    private static SOAPMessage createGetUserEnvelope(SOAPMessage soapMessage, String userName, String siteId) throws SOAPException {
        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        String myNamespace = "tem";
        String myNamespaceURI = "http://tempuri.org/";
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration(myNamespace, myNamespaceURI);

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();
        SOAPElement operation = soapBody.addChildElement("GetUserByUsername", myNamespace);
        SOAPElement siteIdElem = operation.addChildElement("siteId", myNamespace);
        SOAPElement userNameElem = operation.addChildElement("userName", myNamespace);
        SOAPElement wsUsernameElem = operation.addChildElement("wsUsername", myNamespace);
        SOAPElement wsPasswordElem = operation.addChildElement("wsPassword", myNamespace);
        SOAPElement wsSecureKeyElem = operation.addChildElement("wsSecureKey", myNamespace);

        siteIdElem.addTextNode(siteId);
        userNameElem.addTextNode(userName);
        wsUsernameElem.addTextNode("?");
        wsPasswordElem.addTextNode("?");
        wsSecureKeyElem.addTextNode("?");

        return soapMessage;
    }

    /**
     * The action argument becomes the operation element name, so one builder serves every call
     * that takes a roleId and a siteId.
     */
    private static SOAPMessage createGetRoleEnvelope(SOAPMessage soapMessage, String action, String roleId, String siteId) throws SOAPException {
        SOAPPart soapPart = soapMessage.getSOAPPart();

        // SOAP Envelope
        String myNamespace = "tem";
        String myNamespaceURI = "http://tempuri.org/";
        SOAPEnvelope envelope = soapPart.getEnvelope();
        envelope.addNamespaceDeclaration(myNamespace, myNamespaceURI);

        // SOAP Body
        SOAPBody soapBody = envelope.getBody();
        SOAPElement operation = soapBody.addChildElement(action, myNamespace);
        SOAPElement siteIdElem = operation.addChildElement("siteId", myNamespace);
        SOAPElement roleIdElem = operation.addChildElement("roleId", myNamespace);
        SOAPElement wsUsernameElem = operation.addChildElement("wsUsername", myNamespace);
        SOAPElement wsPasswordElem = operation.addChildElement("wsPassword", myNamespace);
        SOAPElement wsSecureKeyElem = operation.addChildElement("wsSecureKey", myNamespace);

        siteIdElem.addTextNode(siteId);
        roleIdElem.addTextNode(roleId);
        wsUsernameElem.addTextNode("?");
        wsPasswordElem.addTextNode("?");
        wsSecureKeyElem.addTextNode("?");

        return soapMessage;
    }

    /**
     * Splits the response into AM_FEATURE blocks and reads the fields of each. Without DOTALL, a
     * block that contains a line break is not matched and is skipped.
     */
    private static List<AmFeature> parseAllFeatures(String soapResponse) {
        List<AmFeature> allFeature = new ArrayList<>();
        Matcher m = Pattern.compile("<a:AM_FEATURE>(.+?)</a:AM_FEATURE>").matcher(soapResponse);
        while (m.find()) {
            // m.group() is the whole match including the outer tags, so each field search is
            // confined to the current feature block.
            String id = getTextContent(m.group(), "ID");
            String menuId = getTextContent(m.group(), "MENU_ID");
            String name = getTextContent(m.group(), "NAME");
            String description = getTextContent(m.group(), "DESCRIPTION");
            // true only when IS_COMMON reads "true" in any letter case. A missing tag or any other
            // text gives false.
            Boolean isCommon = Boolean.TRUE.toString().equalsIgnoreCase(getTextContent(m.group(), "IS_COMMON"));
            AmFeature amFeature = new AmFeature();
            amFeature.setId(id);
            amFeature.setMenuId(menuId);
            amFeature.setName(name);
            amFeature.setDescription(description);
            amFeature.setCommon(isCommon);
            allFeature.add(amFeature);
        }
        return allFeature;
    }

    /**
     * nodeName is inserted into the regex as is, so it must hold no regex metacharacters. For
     * input "<a:MENU_ID>3</a:MENU_ID><a:ID>7</a:ID>" and "ID", the result is "7": the pattern
     * needs "<a:ID>" exactly, so it skips MENU_ID. Absent tags give an empty string.
     */
    private static String getTextContent(String input, String nodeName) {
        String result = "";
        Matcher m = Pattern.compile("<a:" + nodeName + ">(.+?)</a:" + nodeName + ">").matcher(input);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }
}
