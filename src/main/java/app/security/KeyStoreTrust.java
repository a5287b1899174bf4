/*
 * Builds the TLS SSLContext behind the HTTP client's socket factory, choosing between platform
 * trust and fingerprint pinning. With pins, each given fingerprint is normalised to lowercase hex
 * without colons. The server's own certificate is then hashed with SHA-256 and looked up in that
 * set. Hostnames are still checked by the browser-compatible verifier passed to the base class.
 */
package app.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that accepts a server only when the SHA-256 fingerprint of its
 * certificate (hex; case and ':' ignored) is in the given set. An empty set leaves the platform's
 * default trust. The base class makes every socket from the SSLContext built here.
 */
public class KeyStoreTrust extends SSLSocketFactory {

    /** truststore: the store the client passes (empty); trust comes from the fingerprints. */
    public KeyStoreTrust(KeyStore truststore, Set fingerprints) throws GeneralSecurityException {
        super(sslContext(fingerprints), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    private static SSLContext sslContext(Set fingerprints) throws GeneralSecurityException {
        TrustManager[] managers;
        if (fingerprints == null || fingerprints.isEmpty()) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // init with a null KeyStore loads the platform's default CA certificates.
            factory.init((KeyStore) null);
            managers = factory.getTrustManagers();
        } else {
            final Set<String> pins = new HashSet<>();
            for (Object fingerprint : fingerprints) {
                // For example "AB:CD:.." becomes "abcd..". Entries of any type are turned to text
                // with toString, and a null entry throws NullPointerException.
                pins.add(fingerprint.toString().replace(":", "").toLowerCase(Locale.ROOT));
            }
            managers = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Every client-certificate check fails, as this manager only vets servers.
                    throw new CertificateException("Client certificates are not trusted");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    String fingerprint;
                    try {
                        // Only chain[0] is hashed, so intermediates and issuers play no part in
                        // the match. BigInteger(1, ...) reads the digest as positive, and %064x
                        // pads it to 64 hex digits, so a digest starting with a zero byte keeps
                        // its leading zeros and can match a pin.
                        fingerprint = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())));
                    } catch (NoSuchAlgorithmException e) {
                        throw new CertificateException(e);
                    }
                    if (!pins.contains(fingerprint)) {
                        throw new CertificateException("Certificate fingerprint not trusted: " + fingerprint);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; a null SecureRandom takes the
        // default source.
        context.init(null, managers, null);
        return context;
    }
}
