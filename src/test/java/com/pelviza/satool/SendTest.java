/*
 * Runs SATMain.send and packageResults against a local HTTP server that plays the XML API,
 * returning whatever text the test has put in answer. Setup turns auditing off and chooses an
 * environment whose URL points at that server, so every test shares one chosen helper. Saved
 * answers land in output/ under the working folder and are not removed, so each test marks its
 * answer with a fresh UUID to find its own file. SslTest reuses answer and the handler.
 */
package com.pelviza.satool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import BRIVERIA.EnvironmentObject;

class SendTest {
    static HttpServer server;
    /**
     * Set by the test thread and read by the server's thread, hence volatile.
     */
    static volatile String answer;

    @BeforeAll
    static void startServerAndChooseIt() throws IOException {
        SATMain.doAudit = false;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/wfc/XmlService", SendTest::answer);
        server.start();
        EnvironmentObject environment = new EnvironmentObject();
        environment.setSID("TEST");
        // The URL ends in /wfc while the server listens at /wfc/XmlService, the path the helper's
        // requests are expected to reach.
        environment.setAppServer_URL("http://localhost:" + server.getAddress().getPort() + "/wfc");
        environment.setAppUser("apiuser");
        environment.setAPI_Password("34313A3<3@");
        SATMain.chooseEnvironment(environment);
    }

    // The tests' WFC server: answers with the answer that the test has set.
    static void answer(HttpExchange exchange) throws IOException {
        // The request body is drained before answering.
        exchange.getRequestBody().readAllBytes();
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    String sendAndSave() throws IOException {
        answer = "<KRONOS_WFC><Response Status=\"Success\"/><Response Status=\"Success\" Object=\"" + UUID.randomUUID()
                + "\"/><Response Status=\"Success\"/></KRONOS_WFC>";
        assertEquals(answer, SATMain.send("<Request Object=\"System\" Action=\"Echo\"/>"));
        boolean saved = false;
        try (Stream<Path> files = Files.list(Path.of("output"))) {
            for (Path file : files.toList()) {
                // Other files in output/ from earlier sends are read too; only an exact match
                // counts.
                saved |= answer.equals(Files.readString(file));
            }
        }
        assertTrue(saved);
        return answer;
    }

    @Test
    void answerIsReturnedAndSaved() throws IOException {
        sendAndSave();
    }

    @Test
    void packageHoldsTemplateLogsAndAnswer(@TempDir Path dir) throws IOException {
        String saved = sendAndSave();
        Path zip = dir.resolve("results.zip");
        SATMain.packageResults(zip.toString());
        Set<String> entries = new HashSet<>();
        boolean answerPacked = false;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Everything after the first slash is cut, so logs/sat.log and any output/ file
                // each count as their folder.
                entries.add(entry.getName().replaceAll("/.*", "/"));
                // The && keeps readAllBytes from running for entries outside output/.
                answerPacked |= entry.getName().startsWith("output/")
                        && saved.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.containsAll(Set.of("Solution Assessment Blank Template.xlsx", "logs/", "output/")));
        assertTrue(answerPacked);

        // Packing again to the same name must fail and report FileAlreadyExistsException.
        SATMain.packageResults(zip.toString());
        assertTrue(SATMain.results.getText().contains("FileAlreadyExistsException"));
    }

    @Test
    void failedRequestGivesNullAndItsError() {
        // A Failure in the middle Response makes send return null, and its error message must
        // reach the results area.
        answer = "<KRONOS_WFC><Response Status=\"Success\"/><Response Status=\"Failure\"><Error Message=\"No such object\"/>"
                + "</Response><Response Status=\"Success\"/></KRONOS_WFC>";
        assertNull(SATMain.send("<Request Object=\"Nothing\" Action=\"Load\"/>"));
        assertTrue(SATMain.results.getText().contains("No such object"));
    }
}
