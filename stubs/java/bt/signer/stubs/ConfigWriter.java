/*
 * STAND-IN for the calling application, which writes the signer's encrypted config file.
 * Not part of the product: it lets the tests and the README's commands produce a config that
 * bt.signer.Main can read.
 *
 * Usage: java ... bt.signer.stubs.ConfigWriter plain.json encrypted.cfg
 * The key depends on the path string as given, so start the signer with the same string.
 */
package bt.signer.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigWriter {

    private static final byte[] SALT = "CONFIG_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ConfigWriter plain.json encrypted.cfg");
            System.exit(1);
        }
        write(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), args[1]);
    }

    /** Writes 16 random IV bytes, then the AES/CBC/PKCS5Padding encryption of json. */
    public static void write(String json, String encryptedPath) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyFor(encryptedPath), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        Files.write(Paths.get(encryptedPath), out);
    }

    /** SHA-256 of the path's bytes and the salt, 378 further rounds, the first 16 bytes. */
    private static byte[] keyFor(String path) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(path.getBytes(StandardCharsets.UTF_8));
        byte[] key = sha256.digest(SALT);
        for (int i = 0; i < 378; i++) {
            key = sha256.digest(key);
        }
        return Arrays.copyOf(key, 16);
    }
}
