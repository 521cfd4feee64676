/*
 * Sends one usage-tracking record to a SOAP endpoint without blocking the caller. post builds the
 * envelope on a new thread and passes it to sendRequest, which reads the endpoint location and
 * timeout from SATMain.satProperties and POSTs it. The shared flag SATMain.doAudit works as a
 * switch: the first post that fails sets it false, and every later post then returns before
 * building anything. Each post starts its own thread, so several posts can be in flight at once.
 */
package com.pelviza.satool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

public class Audit {
    
    /**
     * Caller-supplied text is XML-escaped before it goes into the envelope, so a value such as
     * "a<b" arrives as "a&lt;b". The license key, version and session id are inserted as they are.
     */
    public void post( final String areaName, final String functionName, final String notes )
    {
        // Move to a separate Thread.  We don't want it to block the main thread.
        Runnable auditRunner = () -> {  
                   // If it has already failed then just return without trying again.
                   if( !SATMain.doAudit  )
                   {
                       // Returns before any envelope is built or any connection is made, so a
                       // disabled audit costs only the thread start.
                       return;
                   }
                   // Generate the SOAP body.
                   String auditData =
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Header>\n" +
                    "    <ATTAuthentication xmlns=\"http://Kronos.Paragon.Webservice/\">\n" +
                    "      <License>"+SATMain.licenseKey+"</License>\n" +
                    "    </ATTAuthentication>\n" +
                    "  </soap:Header>\n" +
                    "  <soap:Body>\n" +
                    "    <UserTracking_Add xmlns=\"http://Kronos.Paragon.Webservice/\">\n" +
                    "      <Tracking>\n" +
                    "        <ToolName>SAT</ToolName>\n" +
                    "        <ToolVersion>"+SATMain.toolVersion+"</ToolVersion>\n" +
                    "        <AreaName>"+StringEscapeUtils.escapeXml11(areaName)+"</AreaName>\n" +
                    "        <FunctionName>"+StringEscapeUtils.escapeXml11(functionName)+"</FunctionName>\n" +
                    "        <TimeZone>UTC "+ZoneOffset.systemDefault().getRules().getOffset(Instant.now()).toString()+"</TimeZone>\n" +
                    "        <Notes>"+StringEscapeUtils.escapeXml11(notes)+"</Notes>\n" +
                    "        <SessionID>"+SATMain.SessionID+"</SessionID>\n" +
                    "        <TimeZoneName>"+ TimeZone.getDefault().getID()+"</TimeZoneName>\n" +
                    "      </Tracking>\n" +
                    "    </UserTracking_Add>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";
                   // Try to post the SOAP to the Audit Server.
                    try {
                        // The flag takes the result of sendRequest. A false result, from a failed
                        // write or a non-200 reply, turns auditing off for every later post.
                        SATMain.doAudit = sendRequest(auditData);
                    } catch (IOException ex) {
                        // An IOException also turns auditing off, for example a malformed URL, a
                        // refused connection or a failure while the status is read.
                        SATMain.logger.error("Failed to contact the audit end point: "+ex);
                        SATMain.doAudit = false;
                    }
        };

        // The named thread is started and never joined, so post returns at once. The outcome shows
        // only in SATMain.doAudit and in the log.
        Thread auditThread = new Thread(auditRunner, "Audit Thread");
        auditThread.start(); 
    }
    
    /**
     * Returns true only when the server answers HTTP 200. It returns false when the body cannot be
     * written or when any other status comes back, and it throws IOException for failures while
     * connecting or reading the status.
     */
    public Boolean sendRequest( String postData ) throws IOException,MalformedURLException
    {
        String server = SATMain.satProperties.getProperty("pbm.audit.server");
        String webServicePath = SATMain.satProperties.getProperty("pbm.audit.path");
        // The port and APIConnectTimeout must be numeric. Integer.parseInt throws
        // NumberFormatException on a missing or non-numeric value, and that exception is not an
        // IOException.
        int port = Integer.parseInt(SATMain.satProperties.getProperty("pbm.audit.port"));
        String protocol = SATMain.satProperties.getProperty("pbm.audit.protocol");
        int timeout = Integer.parseInt(SATMain.satProperties.getProperty("APIConnectTimeout"));
        URL url = new URL(protocol+"://"+server+":"+port+webServicePath);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The timeout is in milliseconds and bounds only the wait for response data. A value of
        // zero means wait forever.
        con.setReadTimeout(timeout);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-type", "text/xml; charset=utf-8");
        // setDoOutput(true) must come before getOutputStream, which the write below depends on.
        con.setDoOutput(true);
        con.setDoInput(true);
        // Closing the writer at the end of the try flushes the whole body before the response code
        // is requested.
        try( OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream()) ) {
                out.write( postData );
           } catch( Exception ex )  {
                SATMain.logger.info("Unable to contact Audit server: "+ex);
                // Write failures are logged at info level and reported as false, not thrown, so
                // the IOException catch in post never sees them.
                return false;
            }
        // Asking for the response code completes the request and can throw IOException, which
        // passes up to the caller.
        if( con.getResponseCode() != HttpURLConnection.HTTP_OK )
        {
            try( InputStream error = con.getErrorStream() ) {
                // The error stream is null when the server sent no body, and the log then shows an
                // empty message.
                String errorBody = error == null ? "" : IOUtils.toString(error, "UTF-8");
                SATMain.logger.error( "Error posting Audit: "+errorBody );
            }
            con.disconnect();
            return false;
        }
            
        con.disconnect();
        return true;
    }
}
