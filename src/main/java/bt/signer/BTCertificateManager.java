/*
 * Collects X.509 certificates from the platform's key stores and finds one by its SHA-1 thumbprint
 * together with its private key and chain. On systems whose name lacks "mac", listing walks four
 * stores in a fixed order: SunMSCAPI Windows-MY, PKCS#11, default Windows-MY and Bouncy Castle
 * PKCS12. It drops repeats by thumbprint and sorts signing-capable certificates first, and the
 * JSON methods turn that list into arrays for callers. Lookup by thumbprint runs the same four
 * stores twice, first reading keys with no password, then asking through a Swing dialog for each
 * matching alias and for the token PIN. On macOS, listing and lookup hand over to MacTokenManager,
 * and elsewhere an empty thumbprint hands over to BTCertificateManagerUI.
 */
package bt.signer;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.apache.pdfbox.util.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the providers its methods register (BC, SunPKCS11) are process-wide
 * and stay installed after a call returns.
 */
public class BTCertificateManager {

    /**
     * While this is true, isCertificateValidForSigning returns true for every certificate. Listing
     * then keeps every X.509 entry that is not a repeat and leaves the signing checks to the sort
     * order alone.
     */
    private static boolean skipValidation = true;

    private static void log(String message) {
        Debug.println(message);
    }

    /**
     * Builds the short JSON form for each certificate in the sorted order, so element 0 is the
     * first-ranked certificate. Every call reruns the full store enumeration and debug dump,
     * because nothing is cached.
     */
    public static JSONArray getAllCertificatesAsJson() throws Exception {
        List<X509Certificate> certificates = listAllCertificatesSortedForSigning();
        JSONArray jsonArray = new JSONArray();
        for (X509Certificate cert : certificates) {
            jsonArray.put(certificateToJson(cert));
        }
        return jsonArray;
    }

    /**
     * Returns a fresh list on each call. The thumbprint set lives only for this call, so it
     * removes repeats across the four stores of one run but not across runs.
     */
    public static List<X509Certificate> listAllCertificatesSortedForSigning() throws Exception {
        List<X509Certificate> allCertificates = new ArrayList<>();
        Set<String> uniqueThumbprints = new HashSet<>(); // Track unique thumbprints

        // The os.name test is a substring match on the lower-cased name, so any value containing
        // "mac" takes this branch. Here the tokens and thumbprints reported by MacTokenManager are
        // only logged and fetched one by one. Nothing is added to allCertificates in this branch,
        // so the sort is skipped and the returned list is empty.
        if(System.getProperty("os.name").toLowerCase().contains("mac")) {
        	Debug.println("TokenME CERTS = > mac");
        	MacTokenManager.listAllTokens();
        	Map<String, List<String>> tokenCertMap = MacTokenManager.listAllCertificates();
        	if (tokenCertMap.isEmpty()) {
        		Debug.println("No certificates found.");
        	    } else {
        	    	Debug.println("Certificates by Token:");
        	    	for (Map.Entry<String, List<String>> entry : tokenCertMap.entrySet()) {
        	    		Debug.println("Token: " + entry.getKey());
        	    		for (String thumbprint : entry.getValue()) {
        	    			Debug.println("  Certificate Thumbprint: " + thumbprint);
        	    			MacTokenManager.getCertificateByThumbprint(thumbprint);
        	    		}
        	    	}
        	    }
        } 
        else {
        	// Ensure Bouncy Castle provider is registered
            if (Security.getProvider("BC") == null) {
                // Registering it here makes the "BC" name resolvable for the PKCS12 call below.
                // Without it, that KeyStore.getInstance would throw NoSuchProviderException, which
                // loadCertificatesFromProvider would log and swallow.
                Security.addProvider(new BouncyCastleProvider());
            }

            // Load certificates from various keystores
            loadCertificatesFromProvider("Windows-MY", "SunMSCAPI", allCertificates, uniqueThumbprints); // Windows SunMSCAPI
            loadCertificatesFromProvider("PKCS11", null, allCertificates, uniqueThumbprints); // PKCS#11 tokens
            loadCertificatesFromProvider("Windows-MY", null, allCertificates, uniqueThumbprints); // Windows-MY keystore
            loadCertificatesFromProvider("PKCS12", "BC", allCertificates, uniqueThumbprints); // File-based PKCS12

            // Sort certificates by validity and priority
            allCertificates.sort(Comparator
                    .comparing(BTCertificateManager::hasDigitalSignatureUsage).reversed() 	// Prioritize "Digital Signature" Key Usage
                    .thenComparing(BTCertificateManager::hasSigningRelatedEKU, Comparator.reverseOrder()) 	// Prioritize signing-related EKU
                    .thenComparing(BTCertificateManager::isCurrentlyValid, Comparator.reverseOrder())	// Currently valid certificates
                    .thenComparing(BTCertificateManager::getExpirationDate)         		// Prioritize certificates expiring soonest
                );
        }
       
        // Debug: Dump certificate details
        debugDumpCertificates(allCertificates);
        // Booleans sort false before true, so the reversed first key puts certificates with the
        // digitalSignature bit first. The reverseOrder keys then put those with a listed EKU
        // ahead, and then those currently valid. Ties fall to notAfter ascending: two certificates
        // equal on all three flags, with notAfter values of 1000 and 2000 ms, come out as 1000
        // then 2000.
        return allCertificates;
    }

    /**
     * Logs through Debug only. It reads key usage and EKU through the same helpers the sort uses,
     * so the logged flags match the ranking.
     */
    private static void debugDumpCertificates(List<X509Certificate> certificates) {
        log("Dumping all detected certificates:");
        for (X509Certificate cert : certificates) {
            log("---------------------------------------");
            log("Subject: " + cert.getSubjectX500Principal());
            log("Issuer: " + cert.getIssuerX500Principal());
            log("Not Before: " + cert.getNotBefore());
            log("Not After: " + cert.getNotAfter());
            log("Serial Number: " + cert.getSerialNumber());
            log("Has DigitalSignature Usage: " + hasDigitalSignatureUsage(cert));
            log("Has Signing-related EKU: " + hasSigningRelatedEKU(cert));
            log("---------------------------------------");
        }
    }

    /**
     * The validity period is a single string: notBefore, then " to ", then notAfter, each as an
     * ISO-8601 UTC instant from Instant.toString. The thumbprint is a nested object whose only key
     * is "sha1".
     */
    public static JSONObject certificateToJson(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());
        json.put("thumbprint", getThumbprintJson(cert));
        json.put("validityPeriod", cert.getNotBefore().toInstant().toString() + " to " + cert.getNotAfter().toInstant().toString());
        return json;
    }
    
    /**
     * Extends the short form with the serial number as a decimal string and with separate
     * notBefore and notAfter instants. It also adds the public key and signature, each as Base64
     * of its raw bytes, and the signature algorithm name.
     */
    public static JSONObject certificateToJsonLong(X509Certificate cert) throws Exception {
        JSONObject json = new JSONObject();

        // Basic fields
        json.put("subject", cert.getSubjectX500Principal().getName());
        json.put("issuer", cert.getIssuerX500Principal().getName());
        json.put("serialNumber", cert.getSerialNumber().toString());

        // Validity period
        JSONObject validity = new JSONObject();
        validity.put("notBefore", cert.getNotBefore().toInstant().toString());
        validity.put("notAfter", cert.getNotAfter().toInstant().toString());
        json.put("validity", validity);

        // Public key details
        JSONObject publicKey = new JSONObject();
        publicKey.put("algorithm", cert.getPublicKey().getAlgorithm());
        publicKey.put("encoded", Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
        json.put("publicKey", publicKey);

        // Usage and extensions
        json.put("keyUsage", cert.getKeyUsage());
        json.put("extendedKeyUsage", cert.getExtendedKeyUsage());

        // Thumbprint
        json.put("thumbprint", getThumbprintJson(cert));

        // Signature details
        json.put("signatureAlgorithm", cert.getSigAlgName());
        json.put("signature", Base64.getEncoder().encodeToString(cert.getSignature()));

        return json;
    }

    /**
     * The hash covers the certificate's full DER encoding from getEncoded, so it is the same value
     * the lookup methods compare thumbprints against.
     */
    private static JSONObject getThumbprintJson(X509Certificate cert) throws Exception {
        JSONObject thumbprint = new JSONObject();
        thumbprint.put("sha1", getSha1Hash(cert.getEncoded()));
        return thumbprint;
    }

    private static boolean isCertificateValidForSigning(X509Certificate cert) {
    	// With the flag true, this returns before any test, so the validity, key-usage and EKU
    	// checks below never run.
    	if(skipValidation) return true;
        boolean hasPrivateKey = true; // Assume private key exists (platform-specific check can be added)
        if (hasPrivateKey && isCurrentlyValid(cert) && hasDigitalSignatureUsage(cert) && hasSigningRelatedEKU(cert)) {
            return true;
        } else  {
            return false;
        }
    }

    /**
     * getKeyUsage returns null when there is no KeyUsage extension, and index 0 is the
     * digitalSignature bit in X.509 KeyUsage order. A certificate without the extension, or with
     * an empty array, ranks as lacking the usage.
     */
    private static boolean hasDigitalSignatureUsage(X509Certificate cert) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage.length > 0 && keyUsage[0];
    }

    private static boolean hasSigningRelatedEKU(X509Certificate cert) {
        try {
            // getExtendedKeyUsage can throw CertificateParsingException on a malformed extension.
            // The catch turns that into false, the same result as an absent extension (null) or
            // one listing none of the three OIDs.
            List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
            return extendedKeyUsage != null && (
                extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3") || // Code Signing
                extendedKeyUsage.contains("1.3.6.1.5.5.7.3.4") || // Email Signing
                extendedKeyUsage.contains("1.3.6.1.4.1.311.10.3.12") // Microsoft Signing-related EKU
            );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * checkValidity compares against the current time and throws CertificateExpiredException or
     * CertificateNotYetValidException. Either one becomes false, so a not-yet-valid certificate
     * ranks the same as an expired one.
     */
    private static boolean isCurrentlyValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns notAfter as milliseconds since the epoch. As the last sort key in natural order, the
     * smaller value, meaning the earlier expiry, comes first.
     */
    private static long getExpirationDate(X509Certificate cert) {
        return cert.getNotAfter().getTime(); // Priority for earlier expiration
    }

    /**
     * Lookup order: macOS goes straight to MacTokenManager, an empty thumbprint opens the
     * selection UI, and otherwise two rounds of tryAllProviders run, silent first and then with
     * prompts. An exception is thrown when both rounds return null. On other systems a null
     * thumbprint fails with NullPointerException at isEmpty.
     */
    public static BTSignatureCertificate getCertificateByThumbprint(String thumbprint) throws Exception {

    	
    	// The thumbprint is not passed on, so on macOS the result is whatever
    	// MacTokenManager.getCertificateOnToken returns. The empty-thumbprint UI below is never
    	// reached there.
    	if(System.getProperty("os.name").toLowerCase().contains("mac")) return MacTokenManager.getCertificateOnToken();
    	
    	Debug.println("Attempting to retrieve certificate for thumbprint: " + thumbprint);

        // UI selection if thumbprint is empty
        if (thumbprint.isEmpty()) {
            Debug.println("[DEBUG] Thumbprint is empty. Launching UI for certificate selection.");
            return BTCertificateManagerUI.selectCertificateFromUI();
        }
        
        if (System.getProperty("os.name").toLowerCase().contains("mac")) {
        	Debug.println("[INFO] Detected macOS. Using macOS Keychain for certificate retrieval.");
            // macOS Keychain Access
            Debug.println("[DEBUG] Loading macOS Keychain keystore...");
            KeyStore keyStore = KeyStore.getInstance("KeychainStore");
            keyStore.load(null, null);
            Debug.println("[DEBUG] macOS Keychain keystore loaded successfully.");
            
            Enumeration<String> aliases = keyStore.aliases();
            
            Debug.println("[DEBUG] Listing all certificate aliases in the keystore...");

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Debug.println("[DEBUG] Found alias: " + alias);

                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                
                if (certificate == null) {
                	Debug.println("[DEBUG] No certificate found for alias: " + alias);
                    continue; // Skip aliases without certificates
                }

                Debug.println("[DEBUG] Certificate details for alias: " + alias);
                Debug.println("  Subject: " + certificate.getSubjectX500Principal().getName());
                Debug.println("  Issuer: " + certificate.getIssuerX500Principal().getName());
                Debug.println("[DEBUG] Calculating SHA-1 thumbprint for alias: " + alias);
                String certThumbprint = getSha1Hash(certificate.getEncoded());
                Debug.println("  Thumbprint: " + certThumbprint);
                
                if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                	Debug.println("[INFO] Matching certificate found in macOS Keychain for thumbprint: " + thumbprint);

                	// Retrieve the private key
                    Debug.println("[DEBUG] Attempting to retrieve private key for alias: " + alias);
                	PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                    if (privateKey == null) {
                    	Debug.println("[ERROR] Private key not found for alias: " + alias);
                        throw new Exception("Private key not found for the matching certificate alias: " + alias);
                    }
                    Debug.println("[DEBUG] Private key retrieved successfully for alias: " + alias);
                    
                    // Retrieve the certificate chain
                    Debug.println("[DEBUG] Attempting to retrieve certificate chain for alias: " + alias);
                    Certificate[] chain = keyStore.getCertificateChain(alias);

                    if (chain != null) {
                        Debug.println("[DEBUG] Certificate chain retrieved for alias: " + alias);
                        for (int i = 0; i < chain.length; i++) {
                            Debug.println("  Chain Certificate " + (i + 1) + ": " + ((X509Certificate) chain[i]).getSubjectX500Principal().getName());
                        }
                    } else {
                        Debug.println("[DEBUG] No certificate chain found for alias: " + alias);
                    }
                    
                    X509Certificate[] certificateChain = chain != null ? Arrays.copyOf(chain, chain.length, X509Certificate[].class) : new X509Certificate[]{certificate};
                    Debug.println("[INFO] Returning BTSignatureCertificate for thumbprint: " + thumbprint);
                    return new BTSignatureCertificate(certificate, privateKey, certificateChain);
                }
            }
        }

        // Fallback to other providers
        Debug.println("[INFO] Falling back to default providers for certificate retrieval.");
        // The first round shows no dialog, so a key that its store hands out with a null password
        // is returned here without any user interaction.
        BTSignatureCertificate cert = tryAllProviders(thumbprint, false); // Not using password/PIN
        if (cert != null) {
            return cert;
        }

        Debug.println("Private key not obtained in first round. Trying with password/PIN protection...");
        // The second round repeats the whole store search, but now asks for a password or PIN for
        // each matching alias, and for the PKCS#11 token's PIN. The user is prompted only when the
        // silent round found no usable key.
        cert = tryAllProviders(thumbprint, true); // Using password/PIN
        if (cert != null) {
            return cert;
        }

        // Reached only when both rounds return null. Store-level errors from each round were
        // already logged and swallowed inside tryAllProviders, so this message carries only the
        // thumbprint.
        throw new Exception("Certificate not found or private key inaccessible for thumbprint: " + thumbprint);
    }

    /**
     * Try to load the certificate from all available providers.
     *
     * @param thumbprint          The SHA-1 thumbprint of the certificate to find.
     * @param usePasswordProtection If true, attempts to retrieve the private key with a password/PIN.
     * @return The matching BTSignatureCertificate or null if not found.
     * @throws Exception If an error occurs.
     */
    private static BTSignatureCertificate tryAllProviders(String thumbprint, boolean usePasswordProtection) throws Exception {
        // Try SunMSCAPI
        try {
            // Each store sits in its own try, so any exception there only logs and moves on to the
            // next store. That includes NoSuchProviderException where SunMSCAPI is absent and the
            // "Certificate chain not found" thrown by tryGetCertificateFromKeystore.
            Debug.println("Trying SunMSCAPI keystore...");
            KeyStore sunMSCAPIKeyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            sunMSCAPIKeyStore.load(null, null);

            BTSignatureCertificate cert = tryGetCertificateFromKeystore(sunMSCAPIKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
        	Debug.error("Error loading SunMSCAPI keystore: " + e.getMessage());
        }

        // Try PKCS#11
        try {
            Debug.println("Trying PKCS#11 keystore...");
            // In the password round this asks for the token PIN once per call. A null result, from
            // any failure inside getPKCS11KeyStore including a cancelled PIN, skips the token
            // without throwing.
            KeyStore pkcs11KeyStore = getPKCS11KeyStore(usePasswordProtection);
            if (pkcs11KeyStore != null) {
                pkcs11KeyStore.load(null, null);

                // A PKCS#11 key takes no password of its own: the PIN logged in to the token above
                BTSignatureCertificate cert = tryGetCertificateFromKeystore(pkcs11KeyStore, thumbprint, false);
                if (cert != null) {
                    return cert;
                }
            }
        } catch (Exception e) {
        	Debug.error("Error loading PKCS#11 keystore: " + e.getMessage());
        }

        // Try Windows-MY
        try {
            Debug.println("Trying default Windows-MY keystore...");
            // Without a provider name, KeyStore.getInstance takes the most preferred registered
            // provider offering the Windows-MY type. This can open the same store as the SunMSCAPI
            // attempt and match the same alias again, and that attempt runs only if the earlier
            // ones returned nothing.
            KeyStore windowsKeyStore = KeyStore.getInstance("Windows-MY");
            windowsKeyStore.load(null, null);

            BTSignatureCertificate cert = tryGetCertificateFromKeystore(windowsKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
        	Debug.error("Error loading default Windows-MY keystore: " + e.getMessage());
        }

        // Try Bouncy Castle
        try {
            Debug.println("Trying Bouncy Castle keystore...");
            // addProvider returns -1 and changes nothing when a provider of that name is already
            // installed, so running this on each round does not stack copies.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore bcKeyStore = KeyStore.getInstance("PKCS12", "BC");
            bcKeyStore.load(null, null);

            BTSignatureCertificate cert = tryGetCertificateFromKeystore(bcKeyStore, thumbprint, usePasswordProtection);
            if (cert != null) {
                return cert;
            }
        } catch (Exception e) {
        	Debug.error("Error loading Bouncy Castle keystore: " + e.getMessage());
        }

        return null; // No certificate found
    }

    
    private static String createTemporaryConfigFile(String pkcs11LibraryPath) throws Exception {
        String tempFilePath = System.getProperty("java.io.tmpdir") + "pkcs11.cfg";

        try (PrintWriter configWriter = new PrintWriter(new FileWriter(tempFilePath))) {
            configWriter.println("name = SmartCard");
            configWriter.println("library = " + pkcs11LibraryPath);
            configWriter.println("slotListIndex = 0");
        }

        return tempFilePath;
    }
    
    /**
     * Builds a fresh SunPKCS11 provider from an in-memory config on every call and registers it
     * globally in place of one an earlier call made, so that its keys find their provider when
     * they sign. With usePasswordProtection it asks for the PIN and logs in to the token, whose
     * private keys are listed only then. Any failure, such as an absent library, a cancelled PIN
     * or a token that needs a login without one, returns null instead of throwing.
     */
    @SuppressWarnings("restriction")
	public static KeyStore getPKCS11KeyStore(boolean usePasswordProtection) {
	    try {
	        // Cesta k PKCS#11 ovladači knihovně vašeho tokenu nebo čipové karty
	        String pkcs11LibraryPath = "C:\\Windows\\System32\\eopproxyp11.dll";
	        
	        
	        // Vytvoření konfigurace PKCS#11
	        String config = "name = SmartCard\n" +
	                        "library = " + pkcs11LibraryPath + "\n";
	        
	        // Vytvoření instance PKCS#11 Provideru
	        Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + config);
	        // The configured provider takes its name from the config, "SunPKCS11-SmartCard".
	        // removeProvider does nothing when no provider of that name is installed, so the first
	        // call is unaffected.
	        Security.removeProvider(pkcs11Provider.getName());
	        Security.addProvider(pkcs11Provider);

	        // Otevření KeyStore pro PKCS#11
	        KeyStore keyStore = KeyStore.getInstance("PKCS11", pkcs11Provider);
	        // The dialog shows "SmartCard" on its alias line, since no key alias is known before
	        // the token is logged in.
	        keyStore.load(null, usePasswordProtection ? getPasswordFromGui("SmartCard") : null);

	        return keyStore;
	    } catch (Exception e) {
	       Debug.error("Error initializing PKCS#11 keystore: " + e.getMessage());
	        return null;
	    }
	}

    
    /**
     * Scans every alias and hashes each X.509 certificate. The flag picks exactly one attempt per
     * match: getKey with a null password, or a prompt for that alias followed by getKey with the
     * typed PIN. A match without a key keeps scanning, so another alias with the same thumbprint
     * can still succeed. A match with a key but no chain throws instead of returning.
     */
    private static BTSignatureCertificate tryGetCertificateFromKeystore(KeyStore keyStore, String thumbprint, boolean usePasswordProtection) throws Exception {
        Debug.println("Searching for certificate in keystore...");

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Aliases with no certificate get null here, which fails the instanceof test, so they
            // are skipped like non-X.509 entries.
            Certificate cert = keyStore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) cert;
                String certThumbprint = getSha1Hash(x509Cert.getEncoded());

                // The comparison is case-insensitive against the 40-character hex digest, so
                // either letter case matches. Separators such as spaces or colons between bytes
                // make it fail.
                if (thumbprint.equalsIgnoreCase(certThumbprint)) {
                	Debug.println("Matching certificate found for thumbprint: " + thumbprint);

                    // Attempt to retrieve the private key
                    PrivateKey privateKey = null;
                    if (!usePasswordProtection) {
                        try {
                            privateKey = (PrivateKey) keyStore.getKey(alias, null); // No password/PIN
                            if (privateKey != null) {
                            	Debug.println("Private key retrieved using getKey() without password/PIN.");
                            } else {
                            	Debug.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                        	Debug.error("Error retrieving key using getKey(): " + e.getMessage());
                        }
                    }

                    if (privateKey == null && usePasswordProtection) {
                        try {
                            // getPasswordFromGui throws RuntimeException on cancel. The catch
                            // below logs it and the alias counts as keyless, so cancelling moves
                            // on to the next alias instead of ending the lookup.
                            char[] password = getPasswordFromGui(alias); // Use GUI for password/PIN
                            privateKey = (PrivateKey) keyStore.getKey(alias, password); // With password/PIN
                            if (privateKey != null) {
                            	Debug.println("Private key retrieved using getKey() with password/PIN.");
                            } else {
                            	Debug.println("getKey() returned null for alias: " + alias);
                            }
                        } catch (Exception e) {
                            Debug.error("Error retrieving key using getKey() with password/PIN: " + e.getMessage());
                        }
                    }

                    // If private key is found, retrieve the certificate chain
                    if (privateKey != null) {
                        // The chain is required for the returned BTSignatureCertificate. A null or
                        // empty chain throws, which ends the scan of this store because
                        // tryAllProviders catches it and tries the next one. Each element is cast,
                        // so a non-X.509 entry would throw ClassCastException.
                        Certificate[] certChain = keyStore.getCertificateChain(alias);
                        if (certChain != null && certChain.length > 0) {
                            Debug.println("Private key and certificate chain found.");
                            X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
                            for (int i = 0; i < certChain.length; i++) {
                                x509CertChain[i] = (X509Certificate) certChain[i];
                            }
                            return new BTSignatureCertificate(x509Cert, privateKey, x509CertChain);
                        } else {
                        	 throw new Exception("Certificate chain not found for thumbprint: " + thumbprint);
                        }
                    } else {
                    	Debug.println("Private key not available for alias: " + alias);
                    }
                }
            }
        }

        Debug.println("No matching certificate found in the current keystore.");
        return null; // Certificate or private key not found
    }
    
  /**
   * A failure while opening or reading a store is logged and swallowed. Certificates added before
   * the failure stay in the list, and the caller goes on to the next store.
   */
  private static void loadCertificatesFromProvider(String keyStoreType, String provider, List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
  try {
      KeyStore keyStore = provider != null
              ? KeyStore.getInstance(keyStoreType, provider)
              : KeyStore.getInstance(keyStoreType);
      keyStore.load(null, null);
  
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
          String alias = aliases.nextElement();
          Certificate cert = keyStore.getCertificate(alias);
          if (cert instanceof X509Certificate) {
              X509Certificate x509Cert = (X509Certificate) cert;
              String thumbprint = getSha1Hash(x509Cert.getEncoded());
              // Because of short-circuit order, the thumbprint is recorded before the signing
              // check. A certificate the check rejects is still marked as seen and is not
              // reconsidered when a later store yields it.
              if (uniqueThumbprints.add(thumbprint) && isCertificateValidForSigning(x509Cert)) {
                  allCertificates.add(x509Cert);
              }
          }
      }
  } catch (Exception e) {
      Debug.error("Error loading certificates from provider " + keyStoreType + (provider != null ? " with provider " + provider : "") + ": " + e.getMessage());
  }
}

  private static void loadCertificatesFromMacKeychain(List<X509Certificate> allCertificates, Set<String> uniqueThumbprints) {
      try {
    	  Debug.println("[INFO] Starting to load certificates from macOS Keychain.");

          // Spustí příkaz `security find-certificate -a -p`, který vrací certifikáty ve formátu PEM
    	  Debug.println("[INFO] Executing 'security find-certificate -a -p' command...");
          ProcessBuilder pb = new ProcessBuilder("security", "find-certificate", "-a", "-p");
          Process process = pb.start();

          // Zachytíme výstup z příkazu
          InputStream inputStream = process.getInputStream();
          CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

          // Parsování certifikátů ve formátu PEM
          Collection<? extends Certificate> certs = certFactory.generateCertificates(inputStream);
          Debug.println("[INFO] Retrieved certificates. Processing begins.");

          for (Certificate cert : certs) {
              if (cert instanceof X509Certificate) {
                  X509Certificate x509Cert = (X509Certificate) cert;
                  String thumbprint = getSha1Hash(x509Cert.getEncoded());

                  if (uniqueThumbprints.add(thumbprint)) {
                      if (isCertificateValidForSigning(x509Cert)) {
                          allCertificates.add(x509Cert);
                          Debug.println("[INFO] Valid certificate added with thumbprint: " + thumbprint);
                      } else {
                    	  Debug.println("[WARN] Certificate with thumbprint " + thumbprint + " is not valid for signing.");
                      }
                  } else {
                	  Debug.println("[WARN] Duplicate certificate with thumbprint " + thumbprint + " skipped.");
                  }
              }
          }

          // Počkáme na dokončení procesu
          process.waitFor();
          Debug.println("[INFO] Certificate processing completed.");
      } catch (Exception e) {
    	  Debug.error("[ERROR] Error accessing macOS Keychain: " + e.getMessage());
          e.printStackTrace(System.err);
      }
  }
    
  /**
   * Shows a modal OK/Cancel dialog with no parent window, which blocks the calling thread until
   * answered. In a headless JVM, JOptionPane throws HeadlessException instead, and callers catch
   * that like a cancel.
   */
  private static char[] getPasswordFromGui(String alias) {
	    JPasswordField pf = new JPasswordField();
	    Object[] message = {
	        "Enter password or PIN for the private key:",
	        "(alias: " + alias + ")",
	        pf
	    };

	    // Zobrazíme dialog pro zadání hesla
	    int option = JOptionPane.showConfirmDialog(null, message, "Password Required", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

	    // Cancel and closing the window both differ from OK_OPTION and throw. OK with an empty
	    // field returns an empty array, not null, and that array is then passed on as the password
	    // or PIN.
	    if (option == JOptionPane.OK_OPTION) {
	        return pf.getPassword();
	    } else {
	        throw new RuntimeException("Password input canceled by the user.");
	    }
	}

    /**
     * SHA-1 yields 20 bytes, which Hex.getString renders as 40 hex characters, and every
     * thumbprint comparison here uses equalsIgnoreCase on this string. A new MessageDigest per
     * call keeps concurrent callers from sharing digest state.
     */
    public static String getSha1Hash(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Hex.getString(md.digest(content));
    }

    /**
     * Sets a Czech default locale, then lists certificates twice. The first pass, through
     * listAllCertificatesSortedForSigning, drops its result but still runs the debug dump; the
     * second runs inside getAllCertificatesAsJson. It then prints that JSON array indented by four
     * spaces.
     */
    public static void main(String[] args) throws Exception {

    	Locale.setDefault(new Locale("cs", "CZ"));

        // Ověření nového Locale
        Debug.println("Locale set to: " + Locale.getDefault());

        // Nastavení kódování
        System.setProperty("file.encoding", "UTF-8");

        // Ověření kódování
        Debug.println("Default Charset: " + System.getProperty("file.encoding"));
        
        listAllCertificatesSortedForSigning();
        JSONArray certs = getAllCertificatesAsJson();
        System.out.println(certs.toString(4));
    }
}
