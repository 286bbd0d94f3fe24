/*
 * STAND-IN for the Windows certificate store of the logged-in user (JDK provider SunMSCAPI,
 * KeyStore type Windows-MY), which does not exist off Windows. Not part of the product.
 *
 * A provider named "SunMSCAPI" whose read-only Windows-MY store shows the entries of a PKCS12 file
 * and hands out their private keys without a password, as the Windows store does. Registered by
 * stubs/windows-my.security:
 *   java -Djava.security.properties=stubs/windows-my.security
 *        -Dwindows.my.file=<file.p12> -Dwindows.my.password=<its password> ...
 */
package bt.signer.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsMyProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows-MY store, backed by a PKCS12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    /** The store: the PKCS12 file named by windows.my.file, opened with windows.my.password. */
    public static class Store extends KeyStoreSpi {

        private KeyStore p12;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException {
            String file = System.getProperty("windows.my.file");
            if (file == null) {
                throw new IOException("windows.my.file is not set");
            }
            password = System.getProperty("windows.my.password", "").toCharArray();
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                p12 = KeyStore.getInstance("PKCS12");
                p12.load(in, password);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return p12.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> p12.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> p12.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> p12.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(p12::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> p12.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(p12::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> p12.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> p12.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> p12.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] pw) throws IOException {
            throw new IOException("read-only store");
        }

        private interface Call<T> {
            T get() throws KeyStoreException;
        }

        /** The PKCS12 store is loaded whenever this one is, so its KeyStoreException cannot occur. */
        private static <T> T call(Call<T> call) {
            try {
                return call.get();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
