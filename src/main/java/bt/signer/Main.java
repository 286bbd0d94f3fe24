package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

	/**
	 * This only has an effect when validation is on.
	 */
	static boolean useNACR = true; // true in order to use National Archive CR Validator

	private Path _tempDir;

    private static void logDebug(JSONObject config, String message) {
        // Check if "debug" exists and is true
        if (config.has("debug") && config.getBoolean("debug")) {
            // A missing "debug" key turns logging off. A value that is not boolean makes
            // getBoolean throw.
            Debug.println("[DEBUG] " + message);
        }
    }

    public static void main(String[] args) {

		Debug.println("Java Vendor: " + System.getProperty("java.vendor"));
		Debug.println("Java Version: " + System.getProperty("java.version"));

    // Create an instance of Main and execute its method
    Main mainApp = new Main();
    mainApp.executeMain(args);
}

	public void executeMain(String[] args) {
		try {
        // --list-certs prints the available certificates, otherwise a config file is expected
		if (args.length == 1 && "--list-certs".equalsIgnoreCase(args[0])) {
		    JSONArray certs = BTCertificateManager.getAllCertificatesAsJson();
		    // The output is indented 4 spaces per level.
		    System.out.println(certs.toString(4)); // Pretty-print JSON with 4 spaces indentation
		    // Listing certificates exits before any config is read, and only when it is the sole
		    // argument.
		    System.exit(0);
		}
		boolean toEmbeddTimeStamp = true; // used for embedding timestamp into signed PDF
		boolean toDeleteFiles = true; // used for deleting intermediate files of signing PDF 
		// decrypt config file and read it into Json object
        if (args.length != 1) {
            Debug.error("Invalid number of arguments. Expected one argument: [encryptedConfigFilePath]");
            System.exit(1);
        }
        // read the encrypted config file
        final String encryptedConfigFilePath = args[0];
        Debug.println("Received encrypted config file path: " + encryptedConfigFilePath);
        final String decryptedConfigJson = decryptConfigFile(encryptedConfigFilePath);
		Debug.println("Configuration file decrypted successfully.");
		JSONObject config = new JSONObject(decryptedConfigJson);
		// From the command line, timestamps are always embedded and intermediate files are always
		// deleted.
		runFromConfig(config, toEmbeddTimeStamp, toDeleteFiles);
		} catch (Exception e) {
			Debug.error("An error occurred: " + e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}

    public void runFromConfig(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles) throws Exception {

    	String task = config.getString("task");

		// Every temp file is created here, and Files.createTempFile throws if this directory does
		// not exist.
		_tempDir = Paths.get(config.getString("tempdir"));

    	// With this false, validatePDF does nothing for any file.
    	boolean toValidate = false; // for debug only

		if ("qrdetect".equalsIgnoreCase(task)) {
			qrCodeDetectMain(config); // Qr detect task
		} else if ("sign".equalsIgnoreCase(task)) {
			executeSignatureProcess(config, toEmbeddTimeStamp, toDeleteFiles, toValidate); // Signature process

		} else {
			Debug.error("Invalid task specified in the config file.");
			System.exit(1);
		}

    }

    public JSONArray qrCodeDetectMain(JSONObject config) throws Exception {
        Debug.println("QR Code detection phase started.");
        // Extract necessary parameters from the config JSON object
		JSONArray documents = config.getJSONArray("documents");
		JSONArray results = new JSONArray(); // Array to store all results
		for(int i=0; i < documents.length(); i++) {
			String inputPdfPath = documents.getJSONObject(i).getString("input");
			File inputPdf = new File(inputPdfPath);
			if (!inputPdf.exists()) {
				logDebug(config, "PDF file does not exist: " + inputPdfPath);
				continue; // Skip this file
			}
			// Extract original file name without extension
			String originalFileName = removeExtension(inputPdfPath);

			Path tempConvertedPdf = null; // Declare outside for use in 'finally'

			// There is no catch here, so an exception from the dumper ends the whole detection
			// loop. The finally still deletes this document's temp file, including when a continue
			// leaves the try.
			try {

				logDebug(config, "Creating in-memory PDF/A-3b conversion for analysis only");

				// Create a temp file for analysis only
				tempConvertedPdf = Files.createTempFile(_tempDir, "temp_analysis_"+originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

				try {
					// getBoolean throws when the key is missing. That exception, and any
					// conversion failure, is swallowed, so detection still runs on the input PDF.
					boolean testConversion = config.getBoolean("toTestConversion");
					if (testConversion) {
						BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
						converter.convertToPDFA3b(_tempDir, inputPdf, tempConvertedPdf.toFile());				
					}
				} catch (Exception e) {
					
				}

				// Extract images from the input PDF
				PdfImageDumper dumper = new PdfImageDumper(new PdfImageProcessor(new QRCodeProcessor()));

				List<PdfImageProcessor.ImageDataDump>imageDataDumps = dumper.getImages(inputPdfPath,	_tempDir);

				if (imageDataDumps == null || imageDataDumps.isEmpty()) {
					Debug.println("No images or QR codes found in the PDF.");
					// continue still passes through the finally, so the analysis temp file is
					// deleted.
					continue;
				}

				JSONArray imageDataDumpsArray = dumper.getImagesAsArray(imageDataDumps, inputPdfPath);
				results.putAll(imageDataDumpsArray);
			} finally {
				// Delete the temporary analysis file
				if (tempConvertedPdf != null) {
					try {
						Files.deleteIfExists(tempConvertedPdf);
						logDebug(config, "Temporary analysis file deleted: " + tempConvertedPdf);
					} catch (IOException e) {
						Debug.error("Failed to delete temporary analysis file: " + tempConvertedPdf);
					}
				}
			}
		}
        // results as output argument
        Debug.println("QR Code detection results: " + results.toString(4));
        return results;    	
    }


    // Helper method to convert the found QR code rectangle to a JSON object
    static JSONObject rectToJson(Rectangle2D qrCodeRect) {
        JSONObject rectJson = new JSONObject();
        rectJson.put("x", qrCodeRect.getX());
        rectJson.put("y", qrCodeRect.getY());
        rectJson.put("width", qrCodeRect.getWidth());
        rectJson.put("height", qrCodeRect.getHeight());
        return rectJson;
    }


    /**
     * The certificate is looked up once, outside the per-document try. A bad thumbprint stops
     * every document.
     */
    public void executeSignatureProcess(JSONObject config, boolean toEmbeddTimeStamp, boolean toDeleteFiles, boolean toValidate) throws Exception {

        // Logging configuration details at the beginning
        logConfig(config);

        BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(
        		config.getString("thumbprint"));

        BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(
        		certWithKey.getPrivateKey(), 
        		certWithKey.getCertificateChain());
        // generic info from json config

        JSONArray documents = config.getJSONArray("documents");
        // Each document has its own try, so a failure is logged and the next document still runs.
        // Intermediate files are removed only when a document finishes.
        for (int i = 0; i < documents.length(); i++) {
            try {
                JSONObject doc = documents.getJSONObject(i);
                String inputPdfPath = doc.getString("input");
                String outputPdfPath = doc.getString("output");

                // These keys are required for every document even when timestamping is off. A
                // missing key fails only this document.
                String tsaUrl = config.getString("tsa");
                String tsaUsername = config.getString("tsaUser");
                String tsaPassword = config.getString("tsaPass");

                File inputPdfFile = new File(inputPdfPath).getCanonicalFile();
                // Canonical paths resolve ".." and links, so the same-directory check below
                // compares real locations.
                File outputPdfFile = new File(outputPdfPath).getCanonicalFile();

                // An already-signed input is skipped rather than signed a second time.
                if (BTCreateVisibleSignatureWindowsStore.isFileAlreadySigned(inputPdfFile)) {
                	Debug.error("Error: The file is already signed: " + inputPdfPath);
                    continue;
                }

                // An output folder gets the input's name in it (copyAndCleanFiles), so that folder is checked
                File outputDir = outputPdfFile.isDirectory() ? outputPdfFile : outputPdfFile.getParentFile();
                if (!outputDir.canWrite()) {
                	Debug.error("Error: Access denied for output file: " + outputPdfPath);
                    continue;
                }

                // Both sides are canonical, so equal strings mean the output would land in the
                // input's own directory.
                if (inputPdfFile.getParent().equals(outputDir.getPath())) {
                	Debug.error("Error: The output directory cannot be the same as the input directory.");
                    continue;
                }

                // Extract original file name and extension
                String originalFileName = removeExtension(inputPdfPath);
                String originalExtension = getExtension(inputPdfPath);

                Path tempConvertedPdf = processConversion(inputPdfFile, originalFileName);
                validatePDF(tempConvertedPdf.toFile(), toValidate);

                // remove image
                Path tempRemovedImage = removeImage(tempConvertedPdf.toFile(), doc);
                validatePDF(tempRemovedImage.toFile(), toValidate);

                // Signing uses the same rect and imageId that removeImage used, so the signature
                // takes the place of the removed image.
                Path signedFile = signPdf(tempRemovedImage.toFile(), originalFileName, config, doc, signing, toValidate);

                // This TSA host needs the custom trust store, and it must be configured before
                // embedTimestamp connects. It is configured even when timestamping is off.
                if (tsaUrl.contains("tsabase.ica.cz")) {
                    Debug.println("Gonna use CustomTrustStore truststore for ICA TSA");
	        		logDebug(config, "Gonna timestamp with custom ICA truststore");
                    CustomTrustManager.configureCustomTrustStore();
                } else {
        			Debug.println("Gonna use default truststore for TSA");
                }

                if (toEmbeddTimeStamp) {
                    Path timestampedFile = embedTimestamp(signedFile.toFile(), tsaUrl, tsaUsername, tsaPassword, originalFileName);

                    Path ltFile = addValidationInformation(timestampedFile.toFile(), originalFileName);
                    copyAndCleanFiles(config, ltFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                    if (toDeleteFiles) {
                        // ltFile has already been deleted by copyAndCleanFiles, so only the
                        // timestamped copy is left to remove here.
                        timestampedFile.toFile().delete();
                    }
                } else {
                    copyAndCleanFiles(config, signedFile.toFile(), outputPdfPath, originalFileName, originalExtension, toDeleteFiles);
                }
                // copyAndCleanFiles deleted the copy it was given; the earlier intermediate copies go as well
                if (toDeleteFiles) {
                    // These deletes run only after the final copy has succeeded. An exception from
                    // the copy skips them.
                    for (Path temp : List.of(tempConvertedPdf, tempRemovedImage, signedFile)) {
                        temp.toFile().delete();
                    }
                }

            } catch (Exception e) {
                // Catch exceptions for individual file processing
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Debug.error(e.getMessage());
				Debug.error(sw.toString());
            }
        }    	
    } // executeSignatureProcess(...


    /**
     * Appends the original extension when the file name does not end with .pdf.
     *
     * @param filePath The current file path.
     * @param originalExtension The original file extension.
     * @return A new Path object with the original extension appended if necessary.
     */
    private static Path ensurePdfExtension(Path filePath, String originalExtension) {
        String fileName = filePath.toString();
        // The check ignores case, so "x.PDF" is left as is. "out/report" with ".pdf" becomes
        // "out/report.pdf", and with ".txt" it becomes "out/report.txt".
        if (!fileName.toLowerCase().endsWith(".pdf")) {
            fileName += originalExtension; // Append the original extension
        }
        return Paths.get(fileName);
    }

    private static void logConfig(JSONObject config) {
        logDebug(config, "Thumbprint: " + config.getString("thumbprint"));
        logDebug(config, "TSA URL: " + config.getString("tsa"));
        logDebug(config, "Reason: " + config.getString("reason"));
        logDebug(config, "Location: " + config.getString("location"));
        logDebug(config, "Contact: " + config.getString("contact"));
        logDebug(config, "Image Path: " + config.getString("image"));
    }

    private static String removeExtension(String filePath) {
        // Get the file name without extension
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");
        // Requiring dotIndex > 0 keeps a leading-dot name whole: ".hidden" stays ".hidden", and
        // "a.b.pdf" becomes "a.b".
        return dotIndex > 0 ? originalFileName.substring(0, dotIndex) : originalFileName;
    }

    private static String getExtension(String filePath) {
        // Get the original file extension
        String originalFileName = new File(filePath).getName();
        int dotIndex = originalFileName.lastIndexOf(".");
        // The extension keeps its dot and its case: "a.PDF" gives ".PDF", and "report" with no dot
        // gives ".pdf".
        return dotIndex > 0 ? originalFileName.substring(dotIndex) : ".pdf"; // Default to .pdf if no extension
    }

    private Path processConversion(File inputPdfFile, String originalFileName) throws Exception {
        // Create temp file within the temp directory
        Path tempConvertedPdf = createTempFile("converted_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

        // Convert the PDF to PDF/A-3b
        BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();
        converter.convertToPDFA3b(_tempDir, inputPdfFile, tempConvertedPdf.toFile());

        return tempConvertedPdf;
    }

    private void validatePDF(File pdfFile, boolean toValidate) throws Exception {

    	if (toValidate) {
	        // Validate the converted PDF/A-3b document
        	String norma = "3b";
	        BTPDFToPDFA3ConversionTester.validatePDFWithVeraPDF(pdfFile, pdfFile);
			if (useNACR) {
				if (!BTPDFA3bNationalArchiveCZValidator.validatePDF(pdfFile, norma)) {
		            throw new Exception("Validation failed for file: " + pdfFile.getAbsolutePath());
				}
			}
	
		    Debug.println("PDF validated successfully.");
		}
    }

    private Path removeImage(File convertedFile, JSONObject doc) throws IOException {

    	Path tempRemovedImage = createTempFile("removedimage_" + UUID.randomUUID().toString(), ".pdf"); 

    	int page = doc.getInt("page");
    	String imageId = doc.optString("imageId", "");
    	JSONObject rect = doc.getJSONObject("rect");
    	float x = rect.getFloat("x");
    	float y = rect.getFloat("y");
    	float width = rect.getFloat("width");
    	float height = rect.getFloat("height");

    	// Create Rectangle2D.Float with the extracted values
    	Rectangle2D.Float rectToRemove = new Rectangle2D.Float(x, y, width, height);

        RemoveImagesFromPDF.removeImageById(convertedFile, tempRemovedImage.toFile(), page, imageId, rectToRemove);

        return tempRemovedImage;
    }

    private Path signPdf(File removedImageFile, String originalFileName, JSONObject config, JSONObject doc,
                         BTCreateVisibleSignatureWindowsStore signing, boolean toValidate) throws Exception {
        Debug.println("Starting PDF signing process...");
        Debug.println("Original File Name: " + originalFileName);

        // Create temp file within the temp directory
        Path signedFile = createTempFile("signed_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");
        Debug.println("Temporary signed file created at: " + signedFile);

        Debug.println("Extracting rectangle data from JSON...");
        JSONObject rect = doc.getJSONObject("rect");
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        double width = rect.getDouble("width");
        double height = rect.getDouble("height");

        Debug.println("Rectangle Details - X: " + x + ", Y: " + y + ", Width: " + width + ", Height: " + height);

        // Prepare signing details
        String imageFile = config.getString("image");
        Debug.println("Image file path from config: " + imageFile);
        Rectangle2D.Double rect2D = new Rectangle2D.Double(x, y, width, height);
        // Check if the image file exists and proceed with signing
        if (imageFile != null && !imageFile.isEmpty()) {
            File file = new File(imageFile);
            if (Files.exists(file.toPath())) {
                Debug.println("Image file exists: " + imageFile);
                signing.setImageFile(file);  // Set the image file if it exists

            } else {
                Debug.println("File does not exist: " + imageFile);
            }
        } else {
            Debug.println("Invalid file path: " + imageFile);
        }

        Debug.println("Preparing to sign the PDF...");
        // Sign the PDF
        signing.signPDF(
                removedImageFile,
                signedFile.toFile(),
                doc.getInt("page") - 1,
                rect2D,
                doc.optString("imageId", ""),
                config.getBoolean("toIncludeSignature"),
                config.getString("reason"),
                config.getString("location"),
                config.getString("contact"));

        Debug.println("PDF signing completed successfully.");

        // Validate if required
        if (toValidate) {
            Debug.println("Validation requested. Validating signed PDF...");
            validatePDF(signedFile.toFile(), toValidate);
            Debug.println("Validation completed.");
        } else {
            Debug.println("Validation not requested. Skipping validation.");
        }

        // Return the signed file
        Debug.println("Returning signed file: " + signedFile);
        return signedFile;
    }


    private Path embedTimestamp(File signedFile, String tsaUrl, String tsaUsername, String tsaPassword, String originalFileName) throws IOException, URISyntaxException {
        Path tempSignedETS = createTempFile("signed_windowstore_ETS_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

        // Add timestamp to the signed PDF with managed parameters
        BTEmbedTimeStamp et = new BTEmbedTimeStamp(tsaUrl, tsaUsername, tsaPassword);
        et.embedTimeStamp(signedFile, tempSignedETS.toFile());

        return tempSignedETS;
    }

    private Path addValidationInformation(File timestampedFile, String originalFileName) throws IOException {
        Path tempSignedLT = createTempFile("signed_windowstore_LT_" + originalFileName + "_" + UUID.randomUUID().toString(), ".pdf");

        // Add validation information to the timestamped PDF
        BTAddValidationInformationLT av = new BTAddValidationInformationLT();
        av.validateSignature(timestampedFile, tempSignedLT.toFile());

        return tempSignedLT;
    }

    private static void copyAndCleanFiles(JSONObject config, File sourceFile, String outputPdfPath, String originalFileName, String originalExtension, boolean toDeleteFiles) throws IOException {

        logDebug(config, "Source File: " + sourceFile);
        logDebug(config, "Output Path: " + outputPdfPath);
        logDebug(config, "Original File Name: " + originalFileName);
        logDebug(config, "Delete Source File After Copy: " + toDeleteFiles); // Log deletion flag

        // Determine the destination path
        File outFile = new File(outputPdfPath);

        // If the outFile is a directory, append the original file name
        Path destPath = Files.isDirectory(outFile.toPath()) ? outFile.toPath().resolve(originalFileName) : outFile.toPath();

        // For a directory output the name here has no extension yet; ensurePdfExtension adds it
        // next.
        logDebug(config, "Destination Path before ensuring PDF extension: " + destPath);

        // Ensure the destination path has an extension
        Path correctedOutputPdfPath = ensurePdfExtension(destPath, originalExtension);

        logDebug(config, "Corrected Destination Path: " + correctedOutputPdfPath);

        // Copy the file and handle potential IO exceptions
        try {
            // An existing output file is overwritten.
            Files.copy(sourceFile.toPath(), correctedOutputPdfPath, StandardCopyOption.REPLACE_EXISTING);
            Debug.println("Signed and validated file at: " + correctedOutputPdfPath);
        } catch (IOException e) {
            Debug.error("Error while copying the file: " + e.getMessage());
            // Rethrowing skips the source delete below, and the caller's per-document catch logs
            // the failure.
            throw e; // Re-throw the exception to indicate failure
        }

        // Delete the source temporary file if toDeleteFiles is true
        if (toDeleteFiles) {
            if (sourceFile.delete()) {
                logDebug(config, "Source file deleted: " + sourceFile);
            } else {
                Debug.error("Failed to delete source file: " + sourceFile);
            }
        }
    }

    private Path createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(_tempDir, prefix, suffix);
    }

    private void deleteTempFolder(Path tempFolder) throws IOException {
    }

    // Common salt for consistent key generation
    private static final byte[] commonSalt = "CONFIG_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    /**
     * The salt is appended after the path bytes, so both the exact path text and the salt bytes
     * decide the key.
     */
    private static byte[] deriveKeyFromFileName(String filePath) throws Exception {
        // Combine the file name string and the common salt
        byte[] fileNameBytes = filePath.getBytes(StandardCharsets.UTF_8);
        byte[] keyMaterial = new byte[fileNameBytes.length + commonSalt.length];
        System.arraycopy(fileNameBytes, 0, keyMaterial, 0, fileNameBytes.length);
        System.arraycopy(commonSalt, 0, keyMaterial, fileNameBytes.length, commonSalt.length);

        // Hash the combined file name and common salt using SHA-256
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] key = sha256.digest(keyMaterial);

        // Apply PBKDF-like hashing for key derivation
        for (int i = 0; i < 378; i++) { // Number of iterations
            // One digest over path plus salt, then 378 more, makes 379 SHA-256 rounds. Only the
            // first 16 of the final 32 bytes are kept as the key.
            key = sha256.digest(key);
        }

        // Use the first 16 bytes of the final hash as the AES key (128-bit)
        return Arrays.copyOf(key, 16);
    }

    /**
     * The file holds a 16-byte IV followed by AES-128-CBC ciphertext with PKCS5 padding. The key
     * comes from the path string exactly as passed on the command line, so the same file named as
     * "cfg.enc" and "./cfg.enc" decrypts with different keys.
     */
    public static String decryptConfigFile(String encryptedFilePath) throws Exception {

        // Read the encrypted content
        byte[] fileContent = Files.readAllBytes(Paths.get(encryptedFilePath));
        
        // Derive the key from the file path
        byte[] key = deriveKeyFromFileName(encryptedFilePath);
        
        // Extract the IV from the first 16 bytes of the file content
        byte[] iv = new byte[16]; // AES block size is 16 bytes
        // A file shorter than 16 bytes makes this copy throw IndexOutOfBoundsException before any
        // decryption is tried.
        System.arraycopy(fileContent, 0, iv, 0, 16); // Extract IV
        
        // Extract the encrypted data (the remainder after the first 16 bytes)
        byte[] encryptedData = new byte[fileContent.length - 16];
        // The remainder must be a whole number of 16-byte blocks. A 96-byte file gives 80 bytes of
        // ciphertext and decrypts. A 100-byte file leaves 84, and doFinal throws
        // IllegalBlockSizeException.
        System.arraycopy(fileContent, 16, encryptedData, 0, encryptedData.length); // Extract encrypted data
        
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Initialize AES cipher in CBC mode with PKCS5Padding for decryption
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        
        // Decrypt the encrypted data
        byte[] decryptedData = cipher.doFinal(encryptedData);
        
        // Convert decrypted bytes to String
        return new String(decryptedData, StandardCharsets.UTF_8);
    }

}
