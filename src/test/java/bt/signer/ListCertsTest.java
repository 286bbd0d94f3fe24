package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

    /** Adds a key pair with a self-signed certificate CN=alias to store.p12 through the JDK's keytool. */
    private void keytool(String alias, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", dir.resolve("store.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC"));
        cmd.addAll(Arrays.asList(options));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor(), "keytool " + alias);
    }

    @Test
    void listsCertificatesOfTheStoreOnStandardOutputValidSigningOnesFirst() throws Exception {
        keytool("C", "-ext", "KeyUsage=keyAgreement", "-validity", "365");
        keytool("B", "-ext", "KeyUsage=digitalSignature", "-startdate", "-400d", "-validity", "30");
        keytool("A", "-ext", "KeyUsage=digitalSignature", "-validity", "365");
        Path p12 = dir.resolve("store.p12");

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
            X509Certificate cert = (X509Certificate) store.getCertificate(cn.substring(3).toLowerCase());
            assertEquals(cn, json.getString("issuer"));
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
                    json.getJSONObject("thumbprint").getString("sha1").toLowerCase());
            assertEquals(cert.getNotBefore().toInstant() + " to " + cert.getNotAfter().toInstant(), json.getString("validityPeriod"));
        }
        assertEquals(Arrays.asList("CN=A", "CN=B", "CN=C"), order);
    }
}
