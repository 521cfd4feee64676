/*
 * Loads a temporary settings file and checks that it ticks disableSSL and keeps other keys as
 * text. It then logs a line and expects it in logs/sat.log under the working folder, so the
 * logging setup must write there at once.
 */
package com.pelviza.satool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void settingsTickTheBoxAndTheLogIsWritten(@TempDir Path dir) throws Exception {
        Path settings = Files.writeString(dir.resolve("sat.properties"),
                "sat.disable.ssl.validation=true\nAPIReadTimeout=1234\n");
        SATMain.disableSSL.setSelected(false);
        SATMain.loadSettings(settings.toString());
        assertTrue(SATMain.disableSSL.isSelected());
        assertEquals("1234", SATMain.satProperties.getProperty("APIReadTimeout"));
        SATMain.logger.info("start test");
        assertTrue(Files.readString(Path.of("logs", "sat.log")).contains("start test"));
    }
}
