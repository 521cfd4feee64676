/*
 * Bundles three sources into one new zip file, in this order: a fixed spreadsheet read from the
 * working directory, every regular file under ./logs stored under "logs/", and every regular file
 * under sourceDirPath stored under "output/". All entries go through one ZipOutputStream, which is
 * closed when pack ends.
 */
package com.pelviza.satool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class zipDirectory {

    public static void pack( final String sourceDirPath, final String zipFilePath ) throws IOException{
        SATMain.logger.info("Zipping contents to "+zipFilePath);
        // createFile throws FileAlreadyExistsException if the zip already exists. This happens
        // before the stream opens, so nothing is written and an existing file is not overwritten.
        Path zipPath = Files.createFile(Paths.get(zipFilePath));
        try (ZipOutputStream zipStream = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            // Add the Excel sheet to the zip.
            File excelFile = new File("Solution Assessment Blank Template.xlsx");
            SATMain.logger.info("Adding file: "+excelFile.getName());
            ZipEntry excelZipEntry = new ZipEntry(excelFile.getName());
            zipStream.putNextEntry(excelZipEntry);
            Files.copy( excelFile.toPath(), zipStream);
            zipStream.closeEntry();
            // Add the log files
            Path logsPath = Paths.get("./logs/");
            // Files.walk includes the root and every subdirectory. Directories are filtered out,
            // so empty folders are not recorded in the zip.
            try (Stream<Path> logFiles = Files.walk( logsPath )) {
                logFiles
                        .filter(path -> !Files.isDirectory(path))
                        .forEach(path -> {
                            // relativize keeps the subfolder structure, so ./logs/old/a.log is
                            // stored as logs/old/a.log.
                            ZipEntry zipEntry = new ZipEntry("logs/"+logsPath.relativize(path).toString());
                            SATMain.logger.info("Adding Directory: logs/"+logsPath.relativize(path).toString());
                            // A failure on one file is logged and that file is skipped, and the
                            // walk goes on with the rest.
                            try {
                                zipStream.putNextEntry(zipEntry);
                                Files.copy(path, zipStream);
                                zipStream.closeEntry();
                            } catch( IOException ioe ) {
                                SATMain.logger.error( ioe );
                            }
                        });
            }
            // Add the Output file to the zip.
            Path sourcePath = Paths.get(sourceDirPath);
            // If sourceDirPath does not exist, Files.walk throws NoSuchFileException out of pack
            // after the spreadsheet and logs have already been added.
            try (Stream<Path> outputFiles = Files.walk(sourcePath)) {
                outputFiles
                        .filter(path -> !Files.isDirectory(path))
                        .forEach(path -> {
                            ZipEntry zipEntry = new ZipEntry("output/"+sourcePath.relativize(path).toString());
                            SATMain.logger.info("Adding Directory: output/"+sourcePath.relativize(path).toString());
                            try {
                                zipStream.putNextEntry(zipEntry);
                                Files.copy(path, zipStream);
                                zipStream.closeEntry();
                            } catch (IOException ioe) {
                                SATMain.logger.error( ioe );
                            }
                        });
            }
        } 
    }
}
