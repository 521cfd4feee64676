/*
 * Checks that ticking SATMain.disableSSL lets a new XmlApiHelper reach an HTTPS server with a
 * self-signed certificate. keytool from the running JDK makes a one-day key pair for localhost in
 * a temporary folder, and the server is built from it. The request must then come back with
 * SendTest's answer. The box is left ticked afterwards, and it is shared static state.
 */
package com.pelviza.satool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class SslTest {

    @Test
    void disableSslReachesSelfSignedServer(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("wfc.p12").toString();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "wfc", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret1").inheritIO().start();
        // A nonzero exit means there is no keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret1".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The server only presents its key; null trust managers and a null random take the
        // defaults.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        SendTest.answer = "<KRONOS_WFC><Response Status=\"Success\"/><Response Status=\"Success\" Object=\"System\"/></KRONOS_WFC>";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/wfc/XmlService", SendTest::answer);
        server.start();
        try {
            SATMain.disableSSL.setSelected(true);
            XmlApiHelper helper = new XmlApiHelper("https://localhost:" + server.getAddress().getPort() + "/wfc", "apiuser", "pw");
            assertEquals(SendTest.answer, helper.sendXmlApi("<Request Object=\"System\" Action=\"Echo\"/>"));
        } finally {
            server.stop(0);
        }
    }
}
