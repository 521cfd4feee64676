/*
 * Starts the desktop tool and keeps its shared state in static fields: settings, the environment
 * box, the XML API helper and the results area. main loads the settings, posts a start audit
 * record, then builds the window on the Swing event thread. Choosing a row in the environment box
 * points the helper at that environment. The Send button passes the request text through the
 * helper and saves any answer under output/, and the package button zips the results under a
 * time-stamped name. Messages and answers reach the results area through appendResults.
 */
package com.pelviza.satool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.opencsv.bean.CsvToBeanBuilder;

import BRIVERIA.EnvironmentObject;
import BRIVERIA.KronosPassword;

/*
 * Start of the tool: reads sat.properties from the working folder and opens the window.
 */
public class SATMain {
    public static final Logger logger = LogManager.getLogger(SATMain.class);
    /**
     * Filled by loadSettings and read by key. Other classes' settings live here too, such as the
     * pbm.audit.* target and the API timeouts that the tests set.
     */
    public static final Properties satProperties = new Properties();
    public static final JCheckBox disableSSL = new JCheckBox("Disable SSL validation");
    /**
     * Comes from the jar manifest's Implementation-Version. It is null when the classes run
     * without one, and the title then reads "SAT null".
     */
    public static final String toolVersion = SATMain.class.getPackage().getImplementationVersion();
    /**
     * One random id per run, carried in each audit record, as AuditTest checks.
     */
    public static final String SessionID = UUID.randomUUID().toString();
    /**
     * Cleared once an audit post fails, after which posts send nothing. It is volatile because the
     * post runs on its own thread while other threads read the flag.
     */
    public static volatile boolean doAudit = true;
    public static String licenseKey = "";
    static final JTextArea results = new JTextArea(20, 80);
    static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");
    static final JComboBox<EnvironmentObject> environmentBox = new JComboBox<>();
    // Loaded with resetWfcServerInfo when an environment is chosen.
    static final XmlApiHelper xmlApiHelper = new XmlApiHelper();
    /**
     * SID of the last environment chosen without error. It keeps its old value when choosing
     * fails, and send uses it as the audit note, empty before any choice.
     */
    static String chosenSID = "";

    public static void main(String[] args) {
        // Must come before the audit post, which takes its target from satProperties.
        loadSettings("sat.properties");
        logger.info("SAT " + toolVersion + " started, session " + SessionID);
        new Audit().post("SAT", "Start", "");
        SwingUtilities.invokeLater(SATMain::createWindow);
    }

    // Reads the environments file; a missing or unreadable file gives an empty list.
    static List<EnvironmentObject> loadEnvironments(String fileName) {
        // The file is read as UTF-8 whatever the platform charset. opencsv maps each header name
        // to the bean property of that name, as the SID, Customer, AppServer_URL, API_Password and
        // AppUser columns in EnvironmentTest show.
        try (Reader reader = new FileReader(fileName, StandardCharsets.UTF_8)) {
            return new CsvToBeanBuilder<EnvironmentObject>(reader).withType(EnvironmentObject.class).build().parse();
        } catch (IOException | RuntimeException ex) {
            String message = "Could not read " + fileName + ": " + ex;
            logger.error(message);
            appendResults(message);
            return new ArrayList<>();
        }
    }

    // Points the XML API helper at the chosen environment, with its API password decoded.
    static void chooseEnvironment(EnvironmentObject environment) {
        try {
            // The decoding or the helper may throw IllegalArgumentException; for example, an empty
            // AppUser gives "User Name cannot be null or empty". chosenSID is assigned only after
            // this call succeeds.
            xmlApiHelper.resetWfcServerInfo(environment.getAppServer_URL(), environment.getAppUser(),
                    new KronosPassword(environment.getAPI_Password()).toDecodedString(KronosPassword.passwordKey));
            chosenSID = environment.getSID();
            logger.info("Environment " + chosenSID + " chosen.");
        } catch (IllegalArgumentException ex) {
            logger.error(ex.getMessage());
            appendResults(ex.getMessage());
        }
    }

    // Loads the settings file into satProperties and applies the ones read at start.
    static void loadSettings(String fileName) {
        try (InputStream in = new FileInputStream(fileName)) {
            satProperties.load(in);
        } catch (IOException ex) {
            logger.error("Could not read " + fileName + ": " + ex);
        }
        // A missing key gives null, which parseBoolean turns into false, so without the file the
        // box stays unticked. Properties.load adds to earlier keys rather than clearing them.
        disableSSL.setSelected(Boolean.parseBoolean(satProperties.getProperty("sat.disable.ssl.validation")));
        licenseKey = satProperties.getProperty("sat.license.key", "");
    }

    // Sends the request through the chosen environment; the answer is shown and saved under output/.
    static String send(String request) {
        new Audit().post("XML API", "Send", chosenSID);
        String answer = xmlApiHelper.sendXmlApi(request);
        // The helper gives null for a failed request. send then neither shows nor saves anything
        // and simply returns null.
        if (answer != null) {
            appendResults(answer);
            try {
                // createDirectories also succeeds when output/ already exists; the folder is
                // relative to the working folder.
                Path outputFolder = Files.createDirectories(Paths.get("output"));
                Path answerFile = outputFolder.resolve("response_" + LocalDateTime.now().format(FILE_STAMP) + ".xml");
                Files.writeString(answerFile, answer, StandardCharsets.UTF_8);
                appendResults("Saved to " + answerFile);
            } catch (IOException ex) {
                logger.error(ex);
                appendResults("Could not save the answer: " + ex);
            }
        }
        return answer;
    }

    // Packs the Excel template, logs/ and output/ into the zip of that name.
    static void packageResults(String zipName) {
        new Audit().post("Results", "Package", zipName);
        try {
            // The tests expect an existing zipName to fail with FileAlreadyExistsException, which
            // lands in the results area, rather than be overwritten.
            zipDirectory.pack("output", zipName);
            appendResults("Results packaged in " + zipName);
        } catch (IOException ex) {
            logger.error(ex);
            appendResults("Could not package the results: " + ex);
        }
    }

    private static void createWindow() {
        JFrame frame = new JFrame("SAT " + toolVersion);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel top = new JPanel();
        // Shows each row as "SID - Customer". Any other value, such as null in an empty box, keeps
        // the default text.
        environmentBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof EnvironmentObject environment) {
                    setText(environment.getSID() + " - " + environment.getCustomer());
                }
                return this;
            }
        });
        // Added before the rows, so that the first row, selected when it is added, is chosen too.
        environmentBox.addActionListener(e -> chooseEnvironment((EnvironmentObject) environmentBox.getSelectedItem()));
        loadEnvironments("environments.csv").forEach(environmentBox::addItem);
        top.add(environmentBox);
        top.add(disableSSL);
        JTextArea request = new JTextArea(10, 80);
        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> send(request.getText()));
        JButton packageButton = new JButton("Package results");
        packageButton.addActionListener(
                e -> packageResults("SAT_Results_" + LocalDateTime.now().format(FILE_STAMP) + ".zip"));
        JPanel buttons = new JPanel();
        buttons.add(sendButton);
        buttons.add(packageButton);
        results.setEditable(false);
        frame.add(top, BorderLayout.NORTH);
        frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(request), new JScrollPane(results)),
                BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }

    public static void appendResults(String text) {
        results.append(text + "\n");
    }
}
