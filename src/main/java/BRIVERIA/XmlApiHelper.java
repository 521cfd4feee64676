/*
 * Sends requests to a server's XML service. The caller's XML body is wrapped between a logon
 * request built from the stored credentials and a logoff request, then posted to url plus
 * SERVICE_NAME. The response is parsed and the Status attribute of its first Response decides
 * whether the raw text is returned. Credentials are validated and XML-escaped either by the
 * three-argument constructor or by resetWfcServerInfo, and one of them must run before sendXmlApi.
 * SSL handling and timeouts are read from the shared SATMain properties.
 */
package BRIVERIA;

import com.pelviza.satool.SATMain;
import com.pelviza.satool.SSLTruster;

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

/*
 * Helper class to post Xml messages to WFC servers. 
 *
 */
public class XmlApiHelper {
    /**
     * Sent as the Content-Type request header on every post.
     */
    private static final String CONTENT_TYPE = "text/xml";
    private static final String accept = "*/*";
    private static final String Encoding = "gzip, deflate";
    private static final String Language = "en-US,en;q=0.8";
    private String url;
    /**
     * Appended as is, so a url ending in "/wfc" posts to ".../wfc/XmlService".
     */
    private final static String SERVICE_NAME = "/XmlService";
    
    private String userName;
    /**
     * Stored XML-escaped, because getLoginXml writes it straight into an attribute value.
     */
    private String password;
    /**
     * Read for the timeout keys, while sendXmlApi reads the SSL switch from SATMain.satProperties
     * directly.
     */
    Properties properties = SATMain.satProperties;

    /*
     *
     * @param userName user name used to log on to WFC server
     * @param password user password
     * @param url Url of the WFC Server being accessed
     *
     * @throws java.lang.IllegalArgumentException if userName, password or url are missing
     */
    public XmlApiHelper(String url, String userName, String password) {
        if (null == userName || userName.isEmpty()) {
            SATMain.logger.error("User Name cannot be null or empty");
            throw new IllegalArgumentException("User Name cannot be null or empty");
        }
        if (null == password || password.isEmpty()) {
            SATMain.logger.error("Password cannot be null or empty");
            throw new IllegalArgumentException("Password cannot be null or empty");
        }
        if (null == url || url.isEmpty()) {
            SATMain.logger.error("URL cannot be null or empty");
            throw new IllegalArgumentException("URL cannot be null or empty");
        }

        // Escaping keeps the credentials inside their attributes, for example a password a"b is
        // written as a&quot;b.
        this.userName = StringEscapeUtils.escapeXml11(userName);
        this.password = StringEscapeUtils.escapeXml11(password);
        this.url = url;
    }

    /**
     * Leaves url and the credentials null. sendXmlApi then builds the address "null/XmlService",
     * fails with an IOException and returns null, unless resetWfcServerInfo is called first.
     */
    public XmlApiHelper() {

    }

    /*
     * Reset the server information in XmlApiHelper
     * @param userName user name used to log on to WFC server
     * @param password user password
     * @param url Url of the WFC Server being accessed
     *
     * @throws java.lang.IllegalArgumentException if userName, password or url are missing
     */
    public void resetWfcServerInfo(String url, String userName, String password){
        // Runs the same checks as the constructor but without logging, letting one instance be
        // pointed at another server or user.
        if (null == userName || userName.isEmpty()) {
            throw new IllegalArgumentException("User Name cannot be null or empty");
        }
        if (null == password || password.isEmpty()) {
            throw new IllegalArgumentException("Password cannot be null or empty");
        }
        if (null == url || url.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be null or empty");
        }

        this.userName = StringEscapeUtils.escapeXml11(userName);
        this.password = StringEscapeUtils.escapeXml11(password);
        this.url = url;
    }



    public  String sendXmlApi(String xmlBody) {
        SATMain.logger.info("---> sendXmlApi");
        // Boolean.parseBoolean gives false for a missing key or any value other than "true" in any
        // case, so the truster is set up only when the switch is explicitly on.
        if (Boolean.parseBoolean(SATMain.satProperties.getProperty("sat.disable.ssl.validation"))){
            SATMain.logger.info("Trusting all SSL Certs via properties switch.");
            // Instance of the SSLTruster
            SSLTruster sslTruster = new SSLTruster();

            // Initialise the truster
            try{
                // Failure is only logged, and the request goes ahead without the truster.
                sslTruster.createSSLTruster();
            }catch(KeyManagementException | NoSuchAlgorithmException ex){
                SATMain.logger.error(ex);
            }
        }

        URLConnection urlConnection=null;
        String xmlContent = null;


        // The assert runs only with assertions enabled; otherwise a null body is concatenated as
        // the text "null".
        assert null != xmlBody;
        try {
            URL serverUrl = new URL(url+SERVICE_NAME);
            SATMain.logger.info(serverUrl);
            urlConnection = serverUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            //Set Connection and Read Timeouts
            try {
                // Values are in milliseconds. A non-numeric connect timeout also skips the read
                // timeout, because both share one try block.
                if (properties.containsKey("APIConnectTimeout")){
                    urlConnection.setConnectTimeout(Integer.parseInt(properties.getProperty("APIConnectTimeout")));
                }
                if (properties.containsKey("APIReadTimeout")){
                    urlConnection.setReadTimeout(Integer.parseInt(properties.getProperty("APIReadTimeout")));
                }
            } catch (NumberFormatException ex){
                SATMain.logger.error("Failed to set the timeout properties. " + ex);
            }

            urlConnection.setRequestProperty("Content-Type", CONTENT_TYPE);

            SATMain.logger.info(xmlBody);
            // The logon request comes first and the logoff request with the closing root tag last.
            // So xmlBody must be bare Request elements with no XML declaration or root element of
            // its own.
            IOUtils.write(getLoginXml() + xmlBody + getLogOffXml(), urlConnection.getOutputStream(), StandardCharsets.UTF_8);

            // The whole response is read into memory as UTF-8 before parsing.
            try (BufferedReader bufferedReader= new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))){
                xmlContent = IOUtils.toString(bufferedReader);
            }
            // Parse the response and check its status.
            InputSource xmlSource=new InputSource(new StringReader(xmlContent));
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the server response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document responseDoc=db.parse(xmlSource);
            XPath xPath = XPathFactory.newInstance().newXPath();
            // The string value of this XPath is the Status of the first matching Response in
            // document order, normally the logon reply. Statuses of later Responses do not affect
            // the outcome.
            String logonResult=xPath.evaluate("//Response[1]/@Status",responseDoc);
            SATMain.logger.info(xmlContent);
            // A missing Status attribute evaluates to an empty string, which counts as success
            // here.
            if(!logonResult.equals("Failure")){
                return xmlContent;
            }else{
                String errorMessage = xPath.evaluate("//Response[1]/@Message",responseDoc);
                SATMain.logger.error("Error logging on to WFC.");
                // On failure the server's Message attribute is added to the run results, and
                // callers get null.
                SATMain.appendResults(errorMessage);
                return null;
            }

        } catch (IOException ex) {
            // Connection, write and read errors, including a malformed URL, all end here and
            // return null.
            SATMain.appendResults("Error connecting to the WFC server using URL "+url);
            SATMain.logger.error("Error connecting to the WFC server using URL " + url);
            SATMain.logger.error(ex);
            return null;
        } catch (XPathExpressionException ex) {
            // Parsing or XPath errors fall through to the final return, which gives back the raw
            // response text.
            SATMain.logger.error(ex);
        } catch (SAXException | ParserConfigurationException ex) {
            SATMain.logger.error(ex);
        }finally{
            // Runs on every path, including the early returns above.
            IOUtils.close(urlConnection);
            SATMain.logger.info("Closing connection.");
        }

        // Reached only after a parse or XPath error; xmlContent is then the raw response, or null
        // if the failure came before it was read.
        return xmlContent;
    }

    /**
     * userName and password are already escaped, so they go into the attributes unchanged.
     */
    private String getLoginXml() {
        return new StringBuffer().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<KRONOS_WFC version=\"1.0\">")
                .append("<Request Object=\"System\" Action=\"Logon\" Username=\"")
                .append(userName)
                .append("\" Password=\"")
                .append(password)
                .append("\"/>")
                .toString();
    }

    private String getLogOffXml(){
        return "<Request Object=\"System\" Action=\"Logoff\"></Request></KRONOS_WFC>";
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the XML-escaped form, not the value passed in.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "XmlApiHelper{" + "url=" + url + ", userName=" + userName + ", password=" + password + '}';
    }

}
