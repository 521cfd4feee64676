/*
 * Exercises loadEnvironments and chooseEnvironment on a CSV in a temporary folder and on
 * hand-built rows. Results are read through the shared static helper and results area. Because
 * results is static and keeps text from earlier tests, messages are checked with contains.
 */
package com.pelviza.satool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import BRIVERIA.EnvironmentObject;

class EnvironmentTest {

    @Test
    void rowsLoadAndChoosingOneDecodesItsPassword(@TempDir Path dir) throws Exception {
        // The header names must match the EnvironmentObject properties, and each row's stored
        // password must decode to the plain value asserted below.
        Path csv = Files.writeString(dir.resolve("environments.csv"),
                "SID,Customer,AppServer_URL,API_Password,AppUser\n"
                + "AES,New,http://localhost:1/wfc,phucNAhR3znHljaGp7eV6A==,apiuser\n"
                + "OLD,Old,http://localhost:2/wfc,34313A3<3@,olduser\n");
        List<EnvironmentObject> environments = SATMain.loadEnvironments(csv.toString());
        assertEquals(2, environments.size());

        SATMain.chooseEnvironment(environments.get(0));
        assertEquals("apiuser", SATMain.xmlApiHelper.getUserName());
        assertEquals("wfcSecret1", SATMain.xmlApiHelper.getPassword());

        // Choosing a second row replaces the first row's user and password in the helper.
        SATMain.chooseEnvironment(environments.get(1));
        assertEquals("olduser", SATMain.xmlApiHelper.getUserName());
        assertEquals("admin", SATMain.xmlApiHelper.getPassword());
    }

    @Test
    void rowWithEmptyUserIsRefused() {
        EnvironmentObject environment = new EnvironmentObject();
        environment.setSID("NOUSER");
        environment.setAppServer_URL("http://localhost:1/wfc");
        environment.setAPI_Password("34313A3<3@");
        environment.setAppUser("");
        // The helper's refusal is caught, and its message is written to the results area.
        SATMain.chooseEnvironment(environment);
        assertTrue(SATMain.results.getText().contains("User Name cannot be null or empty"));
    }

    @Test
    void missingFileGivesAnEmptyList(@TempDir Path dir) {
        assertTrue(SATMain.loadEnvironments(dir.resolve("none.csv").toString()).isEmpty());
        assertTrue(SATMain.results.getText().contains("none.csv"));
    }
}
