/*
 * Stand-in for the AuthGateway SOAP service (AuthGateway.svc) that SoapService calls; it is not the real gateway.
 * It answers the five operations that SoapService sends from a small data file read at start.
 * Run: java stubs/AuthGateway.java <port> <data file>   (listens on 127.0.0.1 only)
 * Data file lines, fields split by '|':
 *   user|site|user name|password|user id|role id
 *   role|role id|name
 *   role_features|role id|feature id,feature id,...
 *   feature|site|id|menu id|name|description|common (true or false)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthGateway {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DATA_NS = "http://schemas.datacontract.org/2004/07/AuthGateway";
    private static final List<String[]> users = new ArrayList<>();
    private static final Map<String, String> roles = new HashMap<>();
    private static final Map<String, List<String>> roleFeatures = new HashMap<>();
    private static final List<String[]> features = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            String[] values = Arrays.copyOfRange(fields, 1, fields.length);
            switch (fields[0]) {
                case "user": users.add(values); break;
                case "role": roles.put(values[0], values[1]); break;
                case "role_features": roleFeatures.put(values[0], Arrays.asList(values[1].split(","))); break;
                case "feature": features.add(values); break;
                default: throw new IllegalArgumentException("Unknown data line: " + line);
            }
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/ePortNew_Gateway/AuthGateway.svc", AuthGateway::handle);
        server.start();
        System.out.println("AuthGateway stand-in listening on http://" + address.getAddress().getHostAddress() + ":" + args[0]
                + "/ePortNew_Gateway/AuthGateway.svc");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
            String operation = action.substring(action.lastIndexOf('/') + 1);
            Map<String, String> request = readRequest(exchange);
            body = "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result xmlns:a=\""
                    + DATA_NS + "\">" + answer(operation, request) + "</" + operation + "Result></" + operation + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></s:Fault>";
        }
        // Nothing may stand between Body and its first child: SoapService reads Login's result from it.
        byte[] response = ("<s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /** The fields of the operation element, by local name. */
    private static Map<String, String> readRequest(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        Map<String, String> fields = new HashMap<>();
        NodeList nodes = body.getElementsByTagNameNS("http://tempuri.org/", "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            fields.put(node.getLocalName(), node.getTextContent());
        }
        return fields;
    }

    private static String answer(String operation, Map<String, String> request) {
        String siteId = request.get("siteId");
        StringBuilder result = new StringBuilder();
        switch (operation) {
            case "Login":
                boolean valid = users.stream().anyMatch(u -> u[0].equals(siteId) && u[1].equals(request.get("username"))
                        && u[2].equals(request.get("password")));
                return String.valueOf(valid);
            case "GetUserByUsername":
                for (String[] user : users) {
                    if (user[0].equals(siteId) && user[1].equals(request.get("userName"))) {
                        return element("USER_ID", user[3]) + element("ROLE_ID", user[4]);
                    }
                }
                return "";
            case "GetAmRoleById":
                String name = roles.get(request.get("roleId"));
                return name == null ? "" : element("NAME", name);
            case "GetFeatureIdsByRoleId":
                for (String id : roleFeatures.getOrDefault(request.get("roleId"), List.of())) {
                    result.append(element("int", id));
                }
                return result.toString();
            case "FeatureGetAll":
                for (String[] feature : features) {
                    if (feature[0].equals(siteId)) {
                        result.append("<a:AM_FEATURE>").append(element("ID", feature[1]))
                                .append(element("MENU_ID", feature[2])).append(element("NAME", feature[3]))
                                .append(element("DESCRIPTION", feature[4])).append(element("IS_COMMON", feature[5]))
                                .append("</a:AM_FEATURE>\n");
                    }
                }
                return result.toString();
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    private static String element(String name, String value) {
        return "<a:" + name + ">" + escape(value) + "</a:" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
