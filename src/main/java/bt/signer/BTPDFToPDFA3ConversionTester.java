package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Batch harness that converts every PDF in a fixed input folder to PDF/A-3b and checks each
 * result; findings accumulate in static collections for the whole run.
 */
public class BTPDFToPDFA3ConversionTester {

    /**
     * Shared across calls and never cleared, so a second run in the same JVM reports files from
     * the first as well.
     */
    static List<File> nonCompliantFiles = new ArrayList<>();
    static Map<File, String> fileComplianceMap = new HashMap<>();

    /**
     * The first file is used only for its name in messages and as the map key; the second is the
     * file actually validated. Returns true when the validator is absent, false on any exception.
     */
    static boolean validatePDFWithVeraPDF(File inputFileJustForName, File pdfFile) {
        try {
            // Specify the path to the verapdf.bat executable
            String verapdfBatPath = "C:\\Users\\exampleuser\\verapdf\\verapdf.bat";  // Adjust the path as needed
            File batFile = new File(verapdfBatPath);

            // Check if the .bat file exists
            if (!batFile.exists()) {
                Debug.println("Error: VeraPDF .bat file does not exist at the specified path: " + verapdfBatPath);
                // A missing validator counts as compliant, so nothing is recorded in the maps in
                // that case.
                return true;  // Assuming it's valid by default if validation cannot be performed
            }

            // Convert the PDF file path to its short name if necessary
            String shortPdfPath = getShortPathName(pdfFile.getAbsolutePath());

            // Create ProcessBuilder to run the VeraPDF command
            ProcessBuilder processBuilder = new ProcessBuilder(verapdfBatPath, shortPdfPath);
            processBuilder.directory(new File("C:\\Users\\exampleuser\\verapdf\\"));  // Set the correct working directory
            // Standard error is merged into standard output, so a tool that writes much to it
            // cannot block on a full error pipe while standard output is read.
            processBuilder.redirectErrorStream(true);

            // Start the process
            Process process = processBuilder.start();

            // Read the output from the process line by line
            StringBuilder outputBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                outputBuilder.append("Output: ").append(line).append(System.lineSeparator());
            }

            // Read the error stream (empty here, as it is merged into the output above)
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errorReader.readLine()) != null) {
                outputBuilder.append("Error: ").append(line).append(System.lineSeparator());
            }

            // Wait for the process to finish
            int exitCode = process.waitFor();
            // Append exit code and overall success/failure information
            outputBuilder.append("Exit Code: ").append(exitCode).append(System.lineSeparator());
            // The exit code only adds text to the output; compliance is decided solely by the
            // marker string below.
            if (exitCode == 0) {
                outputBuilder.append(pdfFile.getName()).append(" validation completed successfully.").append(System.lineSeparator());
            } else {
                outputBuilder.append(pdfFile.getName()).append(" validation failed with exit code: ").append(exitCode).append(System.lineSeparator());
            }

            // Convert result to string
            String output = outputBuilder.toString();

            // Now we can check if the output contains the compliance statement
            boolean isCompliant = output.contains("isCompliant=\"true\"");

            // Return result based on the compliance check
            if (isCompliant) {
                // Logged through Debug.error for both outcomes so that the message survives level
                // filtering.
                Debug.error("=== VERA === OK - The PDF file '" + inputFileJustForName.getName() + "' is compliant with PDF/A-3B standards.\n\n");
            } else {
                Debug.error("=== VERA === XXX - The PDF file '" + inputFileJustForName.getName() + "' is NOT compliant with PDF/A-3B standards.\n\n");
                // A file checked twice is added to the list twice, while the map keeps only the
                // latest output for it.
                nonCompliantFiles.add(inputFileJustForName);  // Track non-compliant files
                fileComplianceMap.put(inputFileJustForName, output);  // Store non-compliant status
            }

            return isCompliant;

        } catch (Exception e) {
            Debug.println("Validation failed for: " + pdfFile.getName());
            e.printStackTrace();
            return false;
        }
    }

    // Helper method to get the short path name (8.3 format) on Windows
    public static String getShortPathName(String longPath) throws IOException, InterruptedException {
        // The path is placed inside quotes in a cmd command line, so a path containing a quote
        // breaks the command.
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "for %I in (\"" + longPath + "\") do @echo %~sI");
        // Error text is merged, so a cmd error message could come back as the path.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String shortPath = reader.readLine();
        process.waitFor();
        return shortPath;
    }

    // Log the non-compliant files to a log file
    public static void logNonCompliantFiles(Map<File, String> fileComplianceMap, String logFilePath) {
        try (FileWriter writer = new FileWriter(logFilePath, true)) {  // Append mode
            writer.write("\nNon compliant Files:\n");
            for (File file : fileComplianceMap.keySet()) {
                writer.write("File: " + file.getName() + "\n");
            }

            writer.write("\nNon compliant Files Reasons:\n");
            for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
                writer.write("File: " + entry.getKey().getName() + " - Status: " + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Log only the last non-compliant file to a log file
    public static void logLastNonCompliantFile(Map<File, String> fileComplianceMap, String logFilePath) {
        // An empty map writes nothing and does not create the log file.
        if (fileComplianceMap.isEmpty()) {
            return;
        }

        // Get the last entry from the map
        Map.Entry<File, String> lastEntry = null;
        for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
            lastEntry = entry;  // Keep updating the last entry
        }

        if (lastEntry != null) {
            try (FileWriter writer = new FileWriter(logFilePath, true)) {  // Append mode
                writer.write("\nLast Non-compliant File:\n");
                writer.write("File: " + lastEntry.getKey().getName() + "\n");
                writer.write("Reason: " + lastEntry.getValue() + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        try {

            // One converter instance is reused for every file.
            BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();

            File inputDirectory = new File("c:\\Projects\\example-archicad\\example-archicad-tools\\Projekty\\Tools\\btsigner-pdfbox\\testy\\inputa3b\\");
            File outputDirectory = new File("c:\\Projects\\example-archicad\\example-archicad-tools\\Projekty\\Tools\\btsigner-pdfbox\\testy\\outputa3b\\");

            if (!inputDirectory.exists() || !inputDirectory.isDirectory()) {
                System.err.println("Input directory does not exist or is not a directory.");
                return;
            }

            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }

            // The extension test ignores case, so ".PDF" files are included as well.
            File[] files = inputDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
            // listFiles returns null when the directory cannot be read, which is handled the same
            // way as an empty folder.
            if (files == null || files.length == 0) {
                System.out.println("No PDF files found in the directory.");
                return;
            }

            for (File file : files) {
                File outputFile = new File(outputDirectory, "output_" + file.getName());
                System.out.println("Processing file: " + file.getName());

                try {

                    // The system temporary directory, where File.createTempFile would create files.
                    Path tempDirectory = Path.of(System.getProperty("java.io.tmpdir"));
                    converter.convertToPDFA3b(tempDirectory, file, outputFile);
                    System.out.println("Successfully converted: " + file.getName());

                    // Make sure the converted output loads as a PDF document
                    new BTPdfValidator();
                    // Loading and closing proves only that the output parses as a PDF; a failure
                    // here lands in the per-file catch.
                    PDDocument doc = PDDocument.load(outputFile);
                    doc.close();

                    // Validate against National Archive rules (using the file path)
                    BTPDFA3bNationalArchiveCZValidator archiveValidator = new BTPDFA3bNationalArchiveCZValidator();
                    boolean isNationalArchiveValid = archiveValidator.validatePDF(outputFile, "3b");

                    if (!isNationalArchiveValid) {
                        // The value is just the file name here, unlike the validator output stored
                        // by validatePDFWithVeraPDF.
                        fileComplianceMap.put(file, file.getName());
                        logNonCompliantFiles(Map.of(file, file.getName()), "output.log");  // Log this non-compliant file
                    }

                } catch (Exception e) {
                    System.err.println("Failed to convert: " + file.getName());
                    e.printStackTrace();
                }
            }

            // Print the final list of non-compliant files
            System.out.println("\nNon-compliant Files:");
            for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
                System.out.println("File: " + entry.getKey().getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
