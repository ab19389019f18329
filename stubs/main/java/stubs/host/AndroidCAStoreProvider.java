/*
 * Host stand-in for Android's "AndroidCAStore" KeyStore type, which the JVM lacks. Registered by
 * the host's setup (stubs/java.security, named by -Djava.security.properties in surefire's
 * argLine), never by the app. load(null, null) fills it with the JVM's own trust store (cacerts),
 * as Android fills it with the platform's CA certificates.
 */
package stubs.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidCAStoreProvider extends Provider {

    public AndroidCAStoreProvider() {
        super("AndroidCAStore", "1.0", "JVM trust store as Android's AndroidCAStore key store");
        put("KeyStore.AndroidCAStore", TrustStoreSpi.class.getName());
    }

    public static final class TrustStoreSpi extends KeyStoreSpi {

        private KeyStore mStore;

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            // Both arguments are ignored. Android's AndroidCAStore throws IllegalArgumentException
            // for a non-null stream and reads the platform's CA certificates instead.
            String path = System.getProperty("javax.net.ssl.trustStore",
                    System.getProperty("java.home") + "/lib/security/cacerts");
            try (InputStream in = new FileInputStream(path)) {
                mStore = KeyStore.getInstance(KeyStore.getDefaultType());
                mStore.load(in, null);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return mStore.getCertificate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                // The aliases are the JVM store's own; Android's store names each entry with a
                // system: or user: prefix.
                return mStore.aliases();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return mStore.size();
            } catch (KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            try {
                return mStore.getCertificateAlias(cert);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return mStore.getCreationDate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read-only");
        }
    }
}
