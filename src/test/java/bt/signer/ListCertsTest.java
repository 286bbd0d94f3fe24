/*
 * Checks that Main, run with --list-certs against a PKCS12 file served as the Windows-MY store,
 * prints that store's certificates as a JSON array on standard output, valid signing certificates
 * first. Each printed entry's subject, issuer, SHA-1 thumbprint and validity period is compared
 * with the certificate loaded from the same file.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListCertsTest {

    @TempDir
    Path dir;

    @Test
    void listsCertificatesOfTheStoreOnStandardOutputValidSigningOnesFirst() throws Exception {
        Path p12 = dir.resolve("store.p12");
        // The certificates are added as C, B, A, the reverse of the expected output. A can sign
        // and is valid. B can sign but has expired: it began 400 days ago and was valid for 30. C
        // is valid but only for key agreement.
        MainRunner.keytool(p12, "C", "-keyalg", "EC", "-ext", "KeyUsage=keyAgreement", "-validity", "365");
        MainRunner.keytool(p12, "B", "-keyalg", "EC", "-ext", "KeyUsage=digitalSignature", "-startdate", "-400d", "-validity", "30");
        MainRunner.keytool(p12, "A", "-keyalg", "EC", "-ext", "KeyUsage=digitalSignature", "-validity", "365");

        MainRunner run = MainRunner.run(dir, MainRunner.store(p12, "secret"), "--list-certs");

        assertEquals(0, run.exitCode, run.err);
        JSONArray certs = new JSONArray(run.out.trim());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, "secret".toCharArray());
        }
        List<String> order = new ArrayList<>();
        for (int i = 0; i < certs.length(); i++) {
            JSONObject json = certs.getJSONObject(i);
            String cn = json.getString("subject");
            order.add(cn);
            // Dropping "CN=" and lower-casing gives the alias, e.g. "CN=B" becomes "b", the case
            // in which the store gives aliases back.
            X509Certificate cert = (X509Certificate) store.getCertificate(cn.substring(3).toLowerCase());
            // keytool made each certificate self-signed, so its issuer equals its subject.
            assertEquals(cn, json.getString("issuer"));
            // The expected value is the hex SHA-1 over the DER encoding, compared in lower case
            // whatever case Main prints.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
                    json.getJSONObject("thumbprint").getString("sha1").toLowerCase());
            // Both ends are written with Instant.toString, in ISO-8601 UTC, joined by " to ".
            assertEquals(cert.getNotBefore().toInstant() + " to " + cert.getNotAfter().toInstant(), json.getString("validityPeriod"));
        }
        // The order is valid signing, then expired signing, then non-signing.
        assertEquals(Arrays.asList("CN=A", "CN=B", "CN=C"), order);
    }
}
