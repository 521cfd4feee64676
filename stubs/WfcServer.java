/*
 * Stand-in for the WFC application server's XML API (a whole host program, not rebuilt here),
 * so that the tool can be tried on this machine. It checks the logon against the user and
 * password of its command line, and answers each further Request with a Response holding the
 * request's own elements.
 *
 * Run: java stubs/WfcServer.java PORT USER PASSWORD [KEYSTORE STOREPASS]
 * With a PKCS12 keystore it serves HTTPS; the XML API is at any path ending in /XmlService.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WfcServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String user = args[1];
        String password = args[2];
        HttpServer server;
        if (args.length > 4) {
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[3], args[4].toCharArray())));
            server = httpsServer;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/", exchange -> {
            try (exchange) {
                int status = 404;
                byte[] body = "No XML API here.".getBytes(StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/XmlService")) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        body = answer(factory.newDocumentBuilder().parse(exchange.getRequestBody()), user, password);
                        status = 200;
                    } catch (Exception ex) {
                        status = 400;
                        body = ("Not a KRONOS_WFC document: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8);
                    }
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        System.out.println("WFC stand-in listening on port " + port + (args.length > 4 ? " (HTTPS)" : "") + ", user " + user);
    }

    // One Response for each Request, in order; a refused logon ends the answer.
    static byte[] answer(Document request, String user, String password) throws Exception {
        if (!"KRONOS_WFC".equals(request.getDocumentElement().getTagName())) {
            throw new IllegalArgumentException("root is " + request.getDocumentElement().getTagName());
        }
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element answerRoot = answer.createElement("KRONOS_WFC");
        answerRoot.setAttribute("version", "1.0");
        answer.appendChild(answerRoot);
        boolean first = true;
        for (Node node = request.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element requestElement) || !"Request".equals(requestElement.getTagName())) {
                continue;
            }
            String action = requestElement.getAttribute("Action");
            Element response = answer.createElement("Response");
            response.setAttribute("Object", requestElement.getAttribute("Object"));
            response.setAttribute("Action", action);
            answerRoot.appendChild(response);
            if (first) {
                first = false;
                String userName = requestElement.getAttribute("Username");
                if (!"Logon".equals(action) || !user.equals(userName) || !password.equals(requestElement.getAttribute("Password"))) {
                    response.setAttribute("Status", "Failure");
                    response.setAttribute("Message", "Logon failed for user '" + userName + "'.");
                    break;
                }
                response.setAttribute("Status", "Success");
            } else if (action.isEmpty()) {
                response.setAttribute("Status", "Failure");
                Element error = answer.createElement("Error");
                error.setAttribute("Message", "The Request has no Action.");
                response.appendChild(error);
            } else {
                response.setAttribute("Status", "Success");
                for (Node child = requestElement.getFirstChild(); child != null; child = child.getNextSibling()) {
                    response.appendChild(answer.importNode(child, true));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
        return out.toByteArray();
    }

    static SSLContext sslContext(String keystoreFile, char[] storePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }
}
