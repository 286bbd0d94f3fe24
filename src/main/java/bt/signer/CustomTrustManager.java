/*
 * Builds an in-memory trust store from certificate resources on the classpath and installs it as
 * the default TLS trust for HttpsURLConnection. The chain resource is read first, then each listed
 * certificate file, and the socket factory is replaced only after every one has loaded. HTTPS
 * connections using that default factory afterwards verify servers against these certificates
 * alone.
 */
package bt.signer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CustomTrustManager {

    public static void configureCustomTrustStore() throws Exception {
        // Create an empty in-memory truststore
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty store; without it, setCertificateEntry
        // would throw because the store is not initialized.
        ks.load(null, null); // Initialize an empty truststore

        // Load the certificate chain
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        String chainPath = "ICA_certs/tsa.ica.cz-chain.crt";

        ClassLoader classLoader = CustomTrustManager.class.getClassLoader();
        try (InputStream caInput = classLoader.getResourceAsStream(chainPath)) {
            if (caInput == null) {
                throw new FileNotFoundException("Certificate chain file not found: ICA_certs/tsa.ica.cz-chain.pem");
            }
            // generateCertificates reads every certificate in the stream, so one resource can
            // supply a whole chain.
            Collection<? extends Certificate> certs = cf.generateCertificates(caInput);

            // Add all certificates in the chain
            for (Certificate cert : certs) {
                // The alias is built from the hash code; an entry whose alias already exists is
                // replaced.
                ks.setCertificateEntry("chain-cert-" + cert.hashCode(), cert);
            }
            Debug.println("Loaded certificate chain from ica_chain.pem");
        }

        // Load the specified CER files
        String[] certFiles = {
                "ICA_certs/TSA2-TSU1_102024.cer",
                "ICA_certs/TSA2-TSU2_102024.cer",
                "ICA_certs/TSA2-TSU3_102024.cer",
                "ICA_certs/TSA2-TSU4_102024.cer",
                "ICA_certs/TSA2-TSU5_102024.cer",
                "ICA_certs/TSA2-TSU6_102024.cer"
        };

        // A missing resource throws out of the method, so the default socket factory stays
        // unchanged.
        for (String certFile : certFiles) {
            try (InputStream certInput = classLoader.getResourceAsStream(certFile)) {
                if (certInput == null) {
                    throw new FileNotFoundException("Certificate file not found: " + certFile);
                }
                Certificate ca = cf.generateCertificate(certInput);
                ks.setCertificateEntry(certFile, ca); // Use filename as alias
                Debug.println("Loaded certificate: " + certFile);
            }
        }

        // Initialize the TrustManagerFactory with the truststore
        var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);

        // Create the SSL context with the custom truststore
        SSLContext sc = SSLContext.getInstance("TLS");
        // The null key-manager argument means no client certificate is offered; only server trust
        // is customized.
        sc.init(null, tmf.getTrustManagers(), new SecureRandom());

        // Set the default SSL socket factory for all HTTPS connections
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
