package com.pelviza.satool;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Start of the tool: reads sat.properties from the working folder and opens the window.
 */
public class SATMain {
    public static final Logger logger = LogManager.getLogger(SATMain.class);
    public static final Properties satProperties = new Properties();
    public static final JCheckBox disableSSL = new JCheckBox("Disable SSL validation");
    public static final String toolVersion = SATMain.class.getPackage().getImplementationVersion();
    public static final String SessionID = UUID.randomUUID().toString();
    public static volatile boolean doAudit = true;
    public static String licenseKey = "";
    static final JTextArea results = new JTextArea(20, 80);

    public static void main(String[] args) {
        loadSettings("sat.properties");
        logger.info("SAT " + toolVersion + " started, session " + SessionID);
        SwingUtilities.invokeLater(SATMain::createWindow);
    }

    // Loads the settings file into satProperties and applies the ones read at start.
    static void loadSettings(String fileName) {
        try (InputStream in = new FileInputStream(fileName)) {
            satProperties.load(in);
        } catch (IOException ex) {
            logger.error("Could not read " + fileName + ": " + ex);
        }
        disableSSL.setSelected(Boolean.parseBoolean(satProperties.getProperty("sat.disable.ssl.validation")));
        licenseKey = satProperties.getProperty("sat.license.key", "");
    }

    private static void createWindow() {
        JFrame frame = new JFrame("SAT " + toolVersion);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel top = new JPanel();
        top.add(disableSSL);
        results.setEditable(false);
        frame.add(top, BorderLayout.NORTH);
        frame.add(new JScrollPane(results), BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }

    public static void appendResults(String text) {
        results.append(text + "\n");
    }
}
