/*
 * Replacement for the usage-tracking web service that the tool posts its audit records to,
 * which cannot be had here. It reads the Tracking record of a UserTracking_Add SOAP request
 * and prints it on one line; the License element is not judged.
 *
 * Run: java stubs/AuditServer.java PORT PATH
 */
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class AuditServer {
    static final String[] FIELDS = { "ToolName", "ToolVersion", "AreaName", "FunctionName", "Notes", "SessionID",
            "TimeZone", "TimeZoneName" };

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext(args[1], exchange -> {
            try (exchange) {
                int status = 500;
                String answer = "Expected a POST of a UserTracking_Add SOAP request.";
                if ("POST".equals(exchange.getRequestMethod())) {
                    try {
                        Element tracking = tracking(exchange.getRequestBody().readAllBytes());
                        StringBuilder record = new StringBuilder("Tracking:");
                        for (String field : FIELDS) {
                            NodeList values = tracking.getElementsByTagNameNS("*", field);
                            record.append(' ').append(field).append('=')
                                    .append(values.getLength() > 0 ? values.item(0).getTextContent() : "");
                        }
                        System.out.println(record);
                        status = 200;
                        answer = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                                + "<UserTracking_AddResponse xmlns=\"http://Kronos.Paragon.Webservice/\"/></soap:Body></soap:Envelope>";
                    } catch (Exception ex) {
                        answer = "Not a tracking record: " + ex.getMessage();
                    }
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        System.out.println("Audit stand-in listening on port " + args[0] + ", path " + args[1]);
    }

    // The Tracking element inside Body/UserTracking_Add of a SOAP envelope.
    static Element tracking(byte[] soap) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(soap));
        NodeList adds = document.getElementsByTagNameNS("*", "UserTracking_Add");
        if (!"Envelope".equals(document.getDocumentElement().getLocalName()) || adds.getLength() == 0) {
            throw new IllegalArgumentException("no UserTracking_Add in a SOAP envelope");
        }
        NodeList trackings = ((Element) adds.item(0)).getElementsByTagNameNS("*", "Tracking");
        if (trackings.getLength() == 0) {
            throw new IllegalArgumentException("no Tracking record");
        }
        return (Element) trackings.item(0);
    }
}
