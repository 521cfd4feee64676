/*
 * Checks Audit.post against a local HTTP server that records each request body and answers with a
 * status the test can change. Setup points the audit settings in SATMain.satProperties at that
 * server and turns auditing back on. This matters because doAudit is static, and a failing test
 * would otherwise leave it off for the next one. postAndWait joins the audit thread so the
 * assertions see the finished request.
 */
package com.pelviza.satool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class AuditTest {
    HttpServer server;
    final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * Read on the server's thread, hence volatile; a value of 500 makes the post fail.
     */
    volatile int status = 200;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/audit", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 matches the two bytes written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("no".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        SATMain.satProperties.setProperty("pbm.audit.protocol", "http");
        SATMain.satProperties.setProperty("pbm.audit.server", "localhost");
        SATMain.satProperties.setProperty("pbm.audit.port", String.valueOf(server.getAddress().getPort()));
        SATMain.satProperties.setProperty("pbm.audit.path", "/audit");
        SATMain.satProperties.setProperty("APIConnectTimeout", "5000");
        SATMain.doAudit = true;
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    static void postAndWait(String area, String function, String notes) throws InterruptedException {
        new Audit().post(area, function, notes);
        // The post runs on a thread named "Audit Thread". If that thread has already ended it is
        // not listed, and nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Audit Thread".equals(thread.getName())) {
                thread.join(10000);
            }
        }
    }

    @Test
    void recordCarriesItsFieldsAndTheSession() throws InterruptedException {
        postAndWait("XML API", "Send", "<SID & Co>");
        assertEquals(1, posted.size());
        String soap = posted.get(0);
        assertTrue(soap.contains("<AreaName>XML API</AreaName>"));
        assertTrue(soap.contains("<FunctionName>Send</FunctionName>"));
        // Notes are XML-escaped in the SOAP body.
        assertTrue(soap.contains("<Notes>&lt;SID &amp; Co&gt;</Notes>"));
        assertTrue(soap.contains("<SessionID>" + SATMain.SessionID + "</SessionID>"));
        assertTrue(SATMain.doAudit);
    }

    @Test
    void failureStopsFurtherPosts() throws InterruptedException {
        status = 500;
        postAndWait("SAT", "Start", "");
        // One failed post clears doAudit, so the second post sends nothing and the count stays at
        // one.
        assertFalse(SATMain.doAudit);
        postAndWait("XML API", "Send", "TEST");
        assertEquals(1, posted.size());
    }
}
