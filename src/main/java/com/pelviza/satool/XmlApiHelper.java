/*
 * Sends XML API requests to a server over HTTP. The constructor or resetWfcServerInfo stores a
 * base URL and XML-escaped credentials, and sendXmlApi posts the caller's body between a logon
 * request and a logoff request, then parses the reply. The reply is read as one Response element
 * per request, so the first Response gives the logon result and the second gives the result of the
 * caller's request. Failures reach the user through a dialog, SATMain.appendResults or the log,
 * and reach the caller as a null return. Credentials must be set before sendXmlApi is called,
 * because the no-argument constructor leaves them null.
 */
package com.pelviza.satool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlApiHelper {
    private static final String CONTENT_TYPE = "text/xml";
    private static final String accept = "*/*";
    private static final String Encoding = "gzip, deflate";
    private static final String Language = "en-US,en;q=0.8";
    /**
     * Appended directly to the base URL, so a base ending in /app becomes /app/XmlService.
     */
    private static final String SERVICE_NAME = "/XmlService";
    private String url;
    /**
     * The user name and password are stored already escaped, because getLoginXml places them
     * straight into attribute values.
     */
    private String userName;
    private String password;
    /**
     * Holds the SATMain.satProperties reference as it was when this object was created, and
     * sendXmlApi reads its timeouts from it.
     */
    Properties properties= SATMain.satProperties;
    /**
     * @param url            URL to the WFC server
     * @param userName       WFC User Name
     * @param password       WFC Password
     */
    public XmlApiHelper(String url, String userName, String password) {

        // User name, password and URL are checked in that order. When several are empty, the
        // message names the first one, and no field is assigned unless all three pass.
        if (null != userName && !userName.isEmpty()) {
            if (null != password && !password.isEmpty()) {
                if (null != url && !url.isEmpty()) {
                    this.userName = StringEscapeUtils.escapeXml11(userName);
                    this.password = StringEscapeUtils.escapeXml11(password);
                    this.url = url;
                } else {
                   SATMain.logger.error("URL cannot be null or empty");
                    throw new IllegalArgumentException("URL cannot be null or empty");
                }
            } else {
                SATMain.logger.error("Password cannot be null or empty");
                throw new IllegalArgumentException("Password cannot be null or empty");
            }
        } else {
            SATMain.logger.error("User Name cannot be null or empty");
            throw new IllegalArgumentException("User Name cannot be null or empty");
        }
    }
    // This constructor will require the user to reload the information with the resetWfcServerInfo method.
    public XmlApiHelper() {

    }

    /**
     * Runs the same checks as the constructor but does not log. On failure the fields keep their
     * earlier values, because assignment happens only after every check passes.
     */
    public void resetWfcServerInfo( String url, String userName, String password ) {

        if (null != userName && !userName.isEmpty()) {
            if (null != password && !password.isEmpty()) {
                if (null != url && !url.isEmpty()) {
                    this.userName = StringEscapeUtils.escapeXml11(userName);
                    this.password = StringEscapeUtils.escapeXml11(password);
                    this.url = url;
                } else {
                    throw new IllegalArgumentException("URL cannot be null or empty");
                }
            } else {
                throw new IllegalArgumentException("Password cannot be null or empty");
            }
        } else {
            throw new IllegalArgumentException("User Name cannot be null or empty");
        }
    }
    /**
     * @param xmlBody XML body
     * @return Response from the server.
     *
     */
    public String sendXmlApi(String xmlBody ) {
        SATMain.logger.info("---> sendXmlApi");
        // The checkbox is read on every call. If the SSL truster cannot be created, the error is
        // only logged and the request goes ahead.
        if( SATMain.disableSSL.isSelected() )
        {
            SATMain.logger.info("Trusting all SSL Certs via properties switch.");
            SSLTruster sslTruster = new SSLTruster();
            try {
                sslTruster.createSSLTruster();
            } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                SATMain.logger.error(ex);
            }
        }
        URLConnection urlConnection = null;
        String xmlContent = null;
        // The assert runs only when assertions are enabled. Otherwise a null body reaches the
        // concatenation below as the text "null".
        assert (null != xmlBody);
        try {
            URL serverUrl = new URL(url + SERVICE_NAME);
            SATMain.logger.info(serverUrl);
            urlConnection = serverUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
           
            try {
                // Each timeout is set only if its key exists, in milliseconds. A non-numeric
                // connect timeout skips the read timeout as well, because both share one catch,
                // and the defaults stay in place.
                if (properties.containsKey("APIConnectTimeout")) {
                    urlConnection.setConnectTimeout(Integer.parseInt(properties.getProperty("APIConnectTimeout")));
                }

                if (properties.containsKey("APIReadTimeout")) {
                    urlConnection.setReadTimeout(Integer.parseInt(properties.getProperty("APIReadTimeout")));
                }
            } catch (NumberFormatException ex) {
                SATMain.logger.error("Failed to set the timeout properties. " + ex);
            }

            urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
            SATMain.logger.info(xmlBody);
            // Wrap the request between a logon and a logoff request.
            IOUtils.write(getLoginXml() + xmlBody + getLogOffXml(), urlConnection.getOutputStream(), StandardCharsets.UTF_8);

            try( BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8) ) ) {
                xmlContent = IOUtils.toString(bufferedReader );
            }
            InputSource xmlSource = new InputSource(new StringReader(xmlContent));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A reply that contains a DOCTYPE is rejected with a SAXException, and entity
            // references are not expanded.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document responseDoc = db.parse(xmlSource);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // XPath returns an empty string when the attribute is missing, so only the exact text
            // "Failure" counts as a failed logon.
            String logonResult = xPath.evaluate("//Response[1]/@Status", responseDoc);
            SATMain.logger.info( xmlContent );
            String errorMessage;
            if( logonResult.equals("Failure"))
            {
                errorMessage = xPath.evaluate("//Response[1]/@Message", responseDoc);
                JOptionPane.showMessageDialog(null,errorMessage,"Error!",JOptionPane.ERROR_MESSAGE);
                SATMain.logger.error("Error logging on to WFC.");
                SATMain.appendResults(errorMessage);
                return null;
            }
            // Any status other than "Failure", including an empty one when no second Response
            // exists, is treated as success, and the raw reply text is returned.
            String apiResult = xPath.evaluate("//Response[2]/@Status", responseDoc);
            if(!apiResult.equals("Failure"))
            {
                return xmlContent;
            } else {
                // The request error message is read from a child Error element. For the logon
                // failure above it is read from the Response element itself.
                errorMessage = xPath.evaluate("//Response[2]/Error/@Message", responseDoc);
                SATMain.logger.error("Error sending API Request.");
                SATMain.appendResults(errorMessage);
                return null;
            }

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Error connecting to the WFC server.", "Error!", JOptionPane.ERROR_MESSAGE);
            SATMain.appendResults("Error connecting to the WFC server using URL "+url);
            SATMain.logger.error("Error connecting to the WFC server using URL "+url);
            SATMain.logger.error(ex);
            return null;

        }  catch (XPathExpressionException|SAXException|ParserConfigurationException ex) {
            // Parser and XPath errors happen after the reply has been read. They are only logged,
            // and execution falls through to return the raw, unchecked reply text.
            SATMain.logger.error(ex);
        } finally {
            // Runs on every exit, including the returns above. With an HTTP connection the
            // commons-io close call disconnects it.
            IOUtils.close(urlConnection);
            SATMain.logger.info("Closing connection.");
        }
        return xmlContent;
    }

    /**
     * Builds the XML declaration, the opening root element and the logon request, with the
     * credentials as attributes. Because they were escaped when stored, a quote in a password
     * cannot end the attribute early.
     */
    private String getLoginXml() {
        return new StringBuffer()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<KRONOS_WFC version=\"1.0\">")
                .append("<Request Object=\"System\" Action=\"Logon\" Username=\"").append(userName).append("\" Password=\"").append(password).append("\"/>")
                .toString();
    }

    private String getLogOffXml() {
        return "<Request Object=\"System\" Action=\"Logoff\"></Request></KRONOS_WFC>";
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the escaped form, so a stored "a&b" comes back as "a&amp;b".
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "XmlApiHelper{" + "url=" + url + ", userName=" + userName + ", password=" + password + '}';
    }


}
