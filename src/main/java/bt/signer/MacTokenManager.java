package bt.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class MacTokenManager {

    private static final Map<String, char[]> pinCache = new HashMap<>();
    private static final String PROVIDER_NAME_PREFIX = "SunPKCS11-";

    /**
     * Initializes or retrieves a PKCS#11 provider for the specified token.
     *
     * @param name           A name to identify the provider instance (e.g., "Bit4id", "ProID+ card").
     * @param libraryPath    The path to the library binary used for accessing the cryptographic token.
     * @param slotListIndex  The slot index to be used for the token (0 for the first slot).
     * @return               The initialized or existing PKCS#11 provider, or null if no token is present.
     * @throws Exception     If the provider cannot be initialized or if the configuration is invalid.
     */
    public static Provider getOrAddPKCS11Provider(String name, String libraryPath, int slotListIndex) throws Exception {
        // The provider is found by this full name, for example "SunPKCS11-Bit4id", so the same
        // name always returns the first provider made for it, even if libraryPath or slotListIndex
        // differ. The config parser drops the quotes around a name with a space, so they go here too.
        String providerName = PROVIDER_NAME_PREFIX + name.replace("\"", "");
        // Check if the provider already exists
        for (Provider provider : Security.getProviders()) {
            if (provider.getName().equals(providerName)) {
                Debug.println("Provider already exists: " + providerName);
                return provider; // Return the existing provider
            }
        }
        // Prepare the configuration string for the new provider with the specified slotListIndex
        String config = String.format(
                "name = %s\n" +
                "library = %s\n" +
                "slotListIndex = %d\n" +
                "attributes(*,*,*) = {\n" +
                "    CKA_SIGN = true\n" +
                "    CKA_TOKEN = true\n" +
                "}\n",
                name, libraryPath, slotListIndex
        );
        Debug.println("Adding new PKCS#11 provider: " + providerName);
        // The token check runs only when no provider of this name exists yet; after that the
        // cached provider comes back without checking again.
        if (isTokenPresent(libraryPath)) {
            // Add the new provider dynamically
            Provider newProvider = Security.getProvider("SunPKCS11").configure("--" + config);
            Security.addProvider(newProvider);
            return newProvider;

        }else
            Debug.error("No token present; skipping PKCS#11 provider initialization.");
            return null;


    }

    /**
     * Detects the current system architecture (e.g., Apple Silicon or Intel).
     *
     * @return The detected architecture (e.g., "arm64" or "x86_64").
     */
    public static String getArchitecture() {
        String arch = System.getProperty("os.arch").toLowerCase();
        // "arm" is checked before "x86", so any os.arch string holding "arm" or "aarch64" maps to
        // "arm64" whatever else it holds.
        if (arch.contains("arm") || arch.contains("aarch64")) {
            return "arm64"; // Apple Silicon or ARM-based Mac
        } else if (arch.contains("x86") || arch.contains("amd64")) {
            return "x86_64"; // Intel or AMD-based Mac
        } else {
            throw new UnsupportedOperationException("Unsupported architecture: " + arch);
        }
    }

    /**
     * Extracts a resource from the JAR and copies it to the specified directory.
     *
     * @param resourcePath    The path of the resource inside the JAR.
     * @param destinationDir  The directory where the resource should be copied.
     * @return The extracted file.
     * @throws IOException If the resource cannot be found or copied.
     */
    public static File extractResource(String resourcePath, String destinationDir) throws IOException {
        InputStream inputStream = MacTokenManager.class.getClassLoader().getResourceAsStream(resourcePath);
        if (inputStream == null) {
            throw new IOException("Resource not found: " + resourcePath);
        }
        // Only the last path segment is kept, so every resource under the same base path lands
        // flat in destinationDir; two resources with the same file name overwrite each other.
        File outputFile = new File(destinationDir, new File(resourcePath).getName());
        // REPLACE_EXISTING lets a second extraction into the same directory overwrite the file
        // instead of throwing.
        try (inputStream) {
            Files.copy(inputStream, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        outputFile.setExecutable(true); // Ensure it's executable
        outputFile.deleteOnExit(); // Cleanup temporary files on exit
        return outputFile;
    }

    /**
     * Extracts the appropriate `pkcs11-tool` binary and its dependencies from the JAR.
     *
     * @param resourceBasePath The base path of the resources for the current architecture (e.g., "bin/arm64").
     * @return The directory containing the extracted files.
     * @throws IOException If any file cannot be extracted.
     */
    public static File extractToolAndLibraries(String resourceBasePath) throws IOException {
        File tempDir = Files.createTempDirectory("pkcs11-tool-extracted").toFile();
        // deleteOnExit deletes only an empty directory, and the JVM deletes in reverse order of
        // registration; the files inside are registered later, so they are removed before the
        // directory.
        tempDir.deleteOnExit();

        String[] files = null;
        // The tool is extracted before getArchitecture is called, so an unsupported architecture
        // throws only after the tool file has already been written.
        extractResource(resourceBasePath + "/pkcs11-tool", tempDir.getAbsolutePath());
        String arch = getArchitecture();
             // On arm64 only libcrypto is extracted, and on x86_64 libopensc as well.
             if ("arm64".equals(arch)) {
                 files = new String[]{ "/lib/libcrypto.3.dylib" };
             } else if ("x86_64".equals(arch)) {
                 files = new String[]{ "/lib/libcrypto.3.dylib", "/lib/libopensc.12.dylib"};
             }

        // files is set only for "arm64" or "x86_64"; getArchitecture returns one of those or
        // throws, so the loop always gets an array.
        for (String lib : files) {
            extractResource(resourceBasePath + lib, tempDir.getAbsolutePath());
        }
        return tempDir;
    }

    /**
     * Checks if a token is present.
     *
     * @param pkcs11LibraryPath     The path to the PKCS#11 library.
     * @return `true` if a token is present; `false` otherwise.
     */
    public static boolean isTokenPresent(String pkcs11LibraryPath) {
        try {
            String arch = getArchitecture();
            String resourceBasePath = "bin/" + arch;

            // Extract the pkcs11-tool binary and its dependencies
            File tempDir = extractToolAndLibraries(resourceBasePath);

            File pkcs11Tool = new File(tempDir, "pkcs11-tool");

            // Configure the ProcessBuilder to run the pkcs11-tool command
            ProcessBuilder processBuilder = new ProcessBuilder(
                    pkcs11Tool.getAbsolutePath(),
                    "--module", pkcs11LibraryPath,
                    "--list-slots"
            );

            Map<String, String> environment = processBuilder.environment();
            // DYLD_LIBRARY_PATH points at the temp directory so the tool resolves the libcrypto
            // and libopensc copies extracted next to it.
            environment.put("DYLD_LIBRARY_PATH", tempDir.getAbsolutePath()); // Let the tool load the extracted libraries
            // Start the process
            Process process = processBuilder.start();

            // Read the output from the process
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // The tool's whole stdout is read line by line; the first line with either marker
                // returns false, and the tool is stopped, which closes its streams.
                if (line.contains("(empty)") || line.contains("not recognized)")) {
                    process.destroy();
                    return false; // Token is not present
                }
            }

            // Wait for the process to complete
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path that is not an "(empty)" or "not recognized)" line ends here, including any
        // exception from extraction or process start, so a failed check counts as a present token.
        return true; // Token is present (or the check could not be performed)
    }


    /**
     * Lists all available tokens by checking for the presence of known PKCS#11 libraries
     * and validating if they are connected to a token.
     *
     * @return A map of token names to their corresponding library paths.
     */
    public static Map<String, String> listAllTokens() {
        // Keys are fixed display names; only libraries that exist on disk and pass isTokenPresent
        // are added. HashMap gives no iteration order, so callers try the tokens in no set order.
        Map<String, String> tokens = new HashMap<>();
        try {
            // Known library paths
            String bit4idLibraryPath = "/Library/bit4id/pkcs11/libbit4ipki.dylib";
            String proIDLibraryPath = "/usr/local/lib/ProIDPlus/libproidproxyp11.dylib";
            String safeNetLibraryPath = "/usr/local/lib/libeTPkcs11.dylib";

            // Check Bit4id token
            if (new File(bit4idLibraryPath).exists() && isTokenPresent(bit4idLibraryPath)) {
                tokens.put("Bit4id", bit4idLibraryPath);
            }
            // Check ProID+ card
            if (new File(proIDLibraryPath).exists() && isTokenPresent(proIDLibraryPath)) {
                tokens.put("ProID+ card", proIDLibraryPath);
            }
            // Check safe net token
            if (new File(safeNetLibraryPath).exists() && isTokenPresent(safeNetLibraryPath)) {
                tokens.put("SafeNet Token - e5510 cc", safeNetLibraryPath);
            }

        } catch (Exception e) {
            Debug.error("Error listing tokens: " + e.getMessage());
        }
        return tokens;
    }

    /**
     * Lists all certificates available on all detected tokens.
     *
     * @return A map where the key is the token name and the value is a list of certificate thumbprints.
     */
    public static Map<String, List<String>> listAllCertificates() {
        Map<String, List<String>> tokenToThumbprints = new HashMap<>();
        Map<String, String> tokens = listAllTokens();

        if (tokens.isEmpty()) {
            Debug.println("No tokens available.");
            return tokenToThumbprints;
        }

        for (Map.Entry<String, String> token : tokens.entrySet()) {
            String tokenName = token.getKey();
            String libraryPath = token.getValue();

            try {
                // Retrieve certificates from the token
                char[] pin = pinCache.get(tokenName);
                if (pin == null) {
                    // A cancelled dialog throws RuntimeException; the catch below logs it and
                    // moves on to the next token.
                    pin = getPasswordFromGui(tokenName);
                    pinCache.put(tokenName, pin);
                }
                List<X509Certificate> certs = getCertificatesFromToken(tokenName, libraryPath, pin);

                // Extract thumbprints
                List<String> thumbprints = new ArrayList<>();
                for (X509Certificate cert : certs) {
                    thumbprints.add(BTCertificateManager.getSha1Hash(cert.getEncoded()));
                }
                // A token whose certificates could not be read still gets an entry here, with an
                // empty list, because getCertificatesFromToken catches and returns an empty list.
                tokenToThumbprints.put(tokenName, thumbprints);
            } catch (Exception e) {
                Debug.error("Error processing token " + tokenName + ": " + e.getMessage());
            }
        }

        return tokenToThumbprints;
    }

    /**
     * Loads the KeyStore for the specified token.
     *
     * @param tokenName      The name of the token (e.g., "Bit4id").
     * @param libraryPath    The library path for the token.
     * @param pin            The PIN for the token.
     * @return               The initialized KeyStore.
     * @throws Exception     If the KeyStore cannot be initialized or accessed.
     */
    public static KeyStore getTokenKeyStore(String tokenName, String libraryPath, char[] pin) throws Exception {
        // A name with a space is wrapped in double quotes before it goes into the "name = ..."
        // config line; the provider's name has none, for example SunPKCS11-ProID+ card.
        String safeTokenName = tokenName.contains(" ") ? "\"" + tokenName + "\"" : tokenName;

        // Retrieve or initialize the PKCS#11 provider
        Debug.println("Fetching or adding PKCS#11 provider...");
        // This returns null when no token is found.
        Provider    pkcs11Provider = getOrAddPKCS11Provider(safeTokenName, libraryPath, 0);
        if (pkcs11Provider == null) {
            throw new Exception("No token present for " + tokenName);
        }

        Debug.println("PKCS#11 provider loaded: " + pkcs11Provider.getName());

        // Initialize the KeyStore
        KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
        // No input stream; PKCS#11 keystores load from the token itself, and the PIN logs in to
        // it.
        keyStore.load(null, pin); // PIN is used for authentication
        Debug.println("KeyStore successfully loaded for token: " + tokenName);
        return keyStore;
    }

    /**
     * Retrieves all certificates from a specific token.
     *
     * @param tokenName      The name of the token (e.g., "Bit4id").
     * @param libraryPath    The library path for the token.
     * @param pin            The PIN for the token.
     * @return               A list of certificates available on the token.
     */
    public static List<X509Certificate> getCertificatesFromToken(String tokenName, String libraryPath, char[] pin) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            // Load the KeyStore
            KeyStore keyStore = getTokenKeyStore(tokenName, libraryPath, pin);

            // Retrieve all aliases
            Enumeration<String> aliases = keyStore.aliases();
            // Every alias with an X.509 certificate counts, including entries with no private key.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certificates.add((X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            Debug.error("Error retrieving certificates from token " + tokenName + ": " + e.getMessage());
            e.printStackTrace();
            clearPinCache(tokenName); // a PIN that failed is asked for again next time
        }
        return certificates;
    }

    /**
     * Maps internal token names to the names shown in the PIN prompt; a name not in the map is
     * shown as it stands.
     */
    private static final Map<String, String> TOKEN_NAME_MAP = new HashMap<>();

    static {
        TOKEN_NAME_MAP.put("Bit4id", "TokenME EVO II");
        TOKEN_NAME_MAP.put("CryptoStick", "Nitrokey Pro");
        TOKEN_NAME_MAP.put("YubiKey", "YubiKey 5");
    }

    private static char[] getPasswordFromGui(String tokenName) {
        // Replace token name with user-friendly name if available
        String userFriendlyTokenName = TOKEN_NAME_MAP.getOrDefault(tokenName, tokenName);

        // Get system's language
        Locale systemLocale = Locale.getDefault();
        String[] messages = getPinPromptMessages(systemLocale);

        // Build the prompt text
        String message = messages[0] + " " + userFriendlyTokenName + ":";
        String title = messages[1];

        // Indices follow getPinPromptMessages: 0 is the prompt, 1 the title, 2 the cancel message.
        return showPasswordDialog(message, title, messages[2]);
    }

    /**
     * Returns localized PIN prompt messages based on locale.
     *
     * @param locale The system's default locale.
     * @return An array of localized messages: [Prompt Message, Title, Error Message].
     */
    private static String[] getPinPromptMessages(Locale locale) {
        // Only the language code is used, so, for example, "de_AT" and "de_DE" both get German,
        // and any language not listed gets English.
        switch (locale.getLanguage()) {
            case "cs": // Czech
                return new String[]{
                        "Zadejte PIN pro", // "Enter PIN for"
                        "Vyžadován PIN",   // "PIN Required"
                        "Zadání PIN bylo uživatelem zrušeno." // "PIN input canceled by user."
                };
            case "de": // German
                return new String[]{
                        "Geben Sie die PIN ein für", // "Enter PIN for"
                        "PIN erforderlich",          // "PIN Required"
                        "PIN-Eingabe wurde vom Benutzer abgebrochen." // "PIN input canceled by user."
                };
            case "fr": // French
                return new String[]{
                        "Entrez le PIN pour", // "Enter PIN for"
                        "PIN requis",         // "PIN Required"
                        "Saisie du PIN annulée par l'utilisateur." // "PIN input canceled by user."
                };
            case "es": // Spanish
                return new String[]{
                        "Introduzca el PIN para", // "Enter PIN for"
                        "Se requiere PIN",        // "PIN Required"
                        "Entrada del PIN cancelada por el usuario." // "PIN input canceled by user."
                };
            case "pt": // Portuguese
                return new String[]{
                        "Digite o PIN para", // "Enter PIN for"
                        "PIN necessário",    // "PIN Required"
                        "Entrada do PIN cancelada pelo usuário." // "PIN input canceled by user."
                };
            default: // English as fallback
                return new String[]{
                        "Enter PIN for", // "Enter PIN for"
                        "PIN is required", // "PIN Required"
                        "PIN input canceled by the user." // "PIN input canceled by user."
                };
        }
    }

    /**
     * Display a localized password dialog and return the entered password.
     *
     * @param message        The message prompt.
     * @param title          The dialog title.
     * @param cancelMessage  The error message if the dialog is canceled.
     * @return               The entered password as a char array.
     */
    private static char[] showPasswordDialog(String message, String title, String cancelMessage) {
        JPasswordField pf = new JPasswordField();
        Object[] dialogContent = {message, pf};

        int option = JOptionPane.showConfirmDialog(null, dialogContent, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Closing the dialog or pressing Cancel both throw; an empty field with OK returns an
        // empty array, and that is cached as the PIN.
        if (option == JOptionPane.OK_OPTION) {
            return pf.getPassword();
        } else {
            throw new RuntimeException(cancelMessage);
        }
    }

    public static void clearPinCache(String tokenName) {
        pinCache.remove(tokenName);
    }

    public static void clearAllPinCache() {
        pinCache.clear();
    }

    /**
     * Returns the first key entry on any token whose X.509 certificate passes the predicate and
     * whose private key is readable; returns null when none matches, and throws only when no token
     * is found.
     */
    private static BTSignatureCertificate findCertificate(Predicate<X509Certificate> certPredicate) throws Exception {
        Map<String, String> tokens = listAllTokens();
        if (tokens.isEmpty()) {
            throw new Exception("No tokens available.");
        }

        for (Map.Entry<String, String> tokenEntry : tokens.entrySet()) {
            String tokenName = tokenEntry.getKey();
            String libraryPath = tokenEntry.getValue();
            Debug.println("Processing token: " + tokenName + ", library: " + libraryPath);

            try {
                // Retrieve the KeyStore for the current token
                char[] pin = pinCache.get(tokenName);
                if (pin == null) {
                    pin = getPasswordFromGui(tokenName);
                    pinCache.put(tokenName, pin);
                }

                KeyStore keyStore = getTokenKeyStore(tokenName, libraryPath, pin);
                Enumeration<String> aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Only key entries are tried, so certificate-only aliases are never returned.
                    if (keyStore.isKeyEntry(alias)) {
                        Certificate cert = keyStore.getCertificate(alias);
                        if (cert instanceof X509Certificate) {
                            X509Certificate x509Cert = (X509Certificate) cert;
                            // Check if the certificate matches the criteria
                            if (certPredicate.test(x509Cert)) {
                                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);
                                if (privateKey != null) {
                                    // Retrieve the certificate chain if it exists
                                    Certificate[] chain = keyStore.getCertificateChain(alias);
                                    // With no stored chain, the leaf certificate alone is used as
                                    // a one-element chain.
                                    X509Certificate[] certChain = (chain != null)
                                            ? Arrays.copyOf(chain, chain.length, X509Certificate[].class)
                                            : new X509Certificate[]{x509Cert};

                                    // Return the found certificate and private key
                                    return new BTSignatureCertificate(x509Cert, privateKey, certChain);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An error on one token, such as a cancelled PIN or a failed login, is logged and
                // the next token is tried; its PIN leaves the cache, so the next call asks again.
                Debug.error("Error processing token " + tokenName + ": " + e.getMessage());
                clearPinCache(tokenName);
            }
        }

        // If no matching certificate is found
        return null;
    }

    public static BTSignatureCertificate getCertificateOnToken() throws Exception {
        // The predicate accepts every certificate, so the first usable key entry wins.
        BTSignatureCertificate result = findCertificate(cert -> true);
        if (result == null) {
            throw new Exception("No usable certificate found on any token.");
        }
        return result;
    }


    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {
        BTSignatureCertificate result = findCertificate(cert -> {
            try {
                String certThumb = BTCertificateManager.getSha1Hash(cert.getEncoded());
                // The comparison ignores case, so upper or lower hex thumbprints both match; a
                // hashing failure counts as no match.
                return thumbprint.equalsIgnoreCase(certThumb);
            } catch (Exception e) {
                return false;
            }
        });

        if (result == null) {
            throw new Exception("Certificate with thumbprint " + thumbprint + " not found or private key inaccessible.");
        }
        return result;
    }

    public static void main(String[] args) {
        try {
            // Create an instance of the class
            new MacTokenManager();

            // Call getCertificateOnToken() to find a usable certificate
            getCertificateOnToken();

            // Detect the available tokens
            listAllTokens();

            // Load KeyStore and test token
            String tokenName = "Bit4id";
            String libraryPath = "/Library/bit4id/pkcs11/libbit4ipki.dylib";

            // Load the PKCS#11 provider with slot handling
            Provider pkcs11Provider = getOrAddPKCS11Provider(tokenName, libraryPath,0);
            Debug.println("Loading KeyStore...");
            KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);

            // Same cache as the other paths, so a PIN entered during getCertificateOnToken is used
            // here without a second prompt.
            char[] pin = pinCache.get(tokenName);
            if (pin == null) {
                pin = getPasswordFromGui(tokenName);
                pinCache.put(tokenName, pin);
            }

            keyStore.load(null, pin);

            // List all aliases and their certificates
            Debug.println("Listing aliases...");
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Debug.println("Found alias: " + alias);

                // Ensure alias is a key entry
                if (keyStore.isKeyEntry(alias)) {
                    // Retrieve certificate
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        Debug.println("Certificate: " + ((X509Certificate) cert).getSubjectX500Principal());

                        // Attempt to retrieve private key
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin);
                        if (privateKey != null) {
                            Debug.println("Private Key Retrieved. Algorithm: " + privateKey.getAlgorithm());
                            Debug.println("Private Key Retrieved. Format: " + privateKey.getFormat());

                            // Test signing with the private key
                            Debug.println("Testing signing process...");
                            byte[] testData = "Test data for signing".getBytes(StandardCharsets.UTF_8);

                            // Signing goes through the token provider by name; verification below
                            // uses whatever provider the default lookup picks.
                            Signature signature = Signature.getInstance("SHA256withRSA", pkcs11Provider.getName());
                            signature.initSign(privateKey);
                            signature.update(testData);

                            byte[] signedData = signature.sign();
                            Debug.println("Signing successful. Signature length: " + signedData.length);

                            // Verify the signature
                            Signature verifier = Signature.getInstance("SHA256withRSA");
                            verifier.initVerify(cert.getPublicKey());
                            verifier.update(testData);

                            boolean isValid = verifier.verify(signedData);
                            Debug.println("Signature valid: " + isValid);
                        } else {
                            Debug.error("Failed to retrieve private key for alias: " + alias);
                        }
                    }
                }
                // This runs once for every alias, so it finds the tokens and searches their
                // certificates again on each pass.
                getCertificateByThumbprint("E24F433ECA4B3CC0C7B4BB22EB1A1F456F07CEB8");
            }
        } catch (Exception e) {
            Debug.error("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
