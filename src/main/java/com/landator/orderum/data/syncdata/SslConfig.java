/*
 * Attaches TLS settings to HTTPS connections that defer to the platform defaults, with one
 * exception: a server whose leaf certificate has the SHA-256 fingerprint in the constant is
 * trusted even when the default chain validation rejects it. configure is the entry point. It
 * attaches one cached SSLSocketFactory and a newly built hostname verifier to each connection. The
 * hostname check has no such exception: a name the default verifier rejects is always refused, and
 * the fingerprint is only logged. Plain HTTP connections are left unchanged.
 */
package com.landator.orderum.data.syncdata;

import com.landator.orderum.utils.system.AppUtils;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslConfig {

  private static final String TAG = "SslConfig";

  /**
   * Uppercase hex of the SHA-256 over the certificate's DER encoding, 64 characters. It is
   * compared with equalsIgnoreCase, so the case of either side does not matter.
   */
  private static final String DEFAULT_SERVER_CERT_SHA256 =
      "5F71771153253981AC2401FFF3A32C4B051B750DF649D35940E6532FDB4E72E8";

  /**
   * Built lazily under the class lock on first use, then shared by every connection for the life
   * of the process.
   */
  private static SSLSocketFactory socketFactory;

  private SslConfig() {}

  public static void configure(HttpURLConnection conn) throws Exception {
    // Any other HttpURLConnection falls through unchanged, so callers can pass plain HTTP
    // connections too.
    if (conn instanceof HttpsURLConnection) {
      HttpsURLConnection https = (HttpsURLConnection) conn;

      https.setSSLSocketFactory(getSocketFactory());
      https.setHostnameVerifier(getHostnameVerifier());
    }
  }

  private static synchronized SSLSocketFactory getSocketFactory() throws Exception {
    // The created factory is kept for reuse.
    if (socketFactory != null) {
      return socketFactory;
    }

    X509TrustManager defaultTrustManager = getDefaultTrustManager();

    X509TrustManager trustManager =
        new X509TrustManager() {

          @Override
          public void checkClientTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain, String authType)
              throws CertificateException {
            try {
              // The fingerprint fallback runs only after the platform rejects the chain. A chain
              // the platform accepts returns without being hashed.
              defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
              boolean defaultCertificate = false;

              // Only the leaf, chain[0], is compared. A null or empty chain leaves
              // defaultCertificate false, so the original exception is rethrown.
              if (chain != null && chain.length > 0) {
                // Hashing can itself throw CertificateException, which then escapes in place of
                // the original validation error.
                String sha256 = getSha256Fingerprint(chain[0]);

                defaultCertificate = isDefaultCertificate(chain[0]);

                AppUtils.logDebug(TAG, "Server certificate SHA-256: " + sha256);
                AppUtils.logDebug(TAG, "Expected default SHA-256: " + DEFAULT_SERVER_CERT_SHA256);

                if (defaultCertificate) {
                  AppUtils.logDebug(TAG, "Default certificate accepted by fingerprint");
                }
              }

              if (!defaultCertificate) {
                throw e;
              }
            }
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
          }
        };

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered. The wrapping trust manager is the
    // only one installed.
    sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());

    socketFactory = sslContext.getSocketFactory();
    return socketFactory;
  }

  private static HostnameVerifier getHostnameVerifier() {
    HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    return (hostname, session) -> {
      // Any name the default verifier accepts passes without further work.
      if (defaultVerifier.verify(hostname, session)) {
        return true;
      }

      try {
        Certificate[] certs = session.getPeerCertificates();

        // Everything past this point only logs. The result stays false even when the leaf matches
        // the fingerprint.
        if (certs.length > 0 && certs[0] instanceof X509Certificate) {
          X509Certificate certificate = (X509Certificate) certs[0];
          String sha256 = getSha256Fingerprint(certificate);

          AppUtils.logDebug(TAG, "Hostname not verified: " + hostname);
          AppUtils.logDebug(TAG, "Server certificate SHA-256: " + sha256);
          AppUtils.logDebug(TAG, "Expected default SHA-256: " + DEFAULT_SERVER_CERT_SHA256);

          if (isDefaultCertificate(certificate)) {
            AppUtils.logDebug(TAG, "Hostname mismatch refused for default certificate");
          }
        }
      } catch (Exception e) {
        // Errors while reading the peer certificates are logged, and the connection is still
        // refused.
        AppUtils.logException(TAG, "Hostname verification error", e);
      }

      return false;
    };
  }

  private static X509TrustManager getDefaultTrustManager() throws Exception {
    TrustManagerFactory factory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

    // A null KeyStore makes the factory use the platform's default trust store.
    factory.init((KeyStore) null);

    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        return (X509TrustManager) manager;
      }
    }

    throw new IllegalStateException("Default X509TrustManager not found");
  }

  private static boolean isDefaultCertificate(X509Certificate certificate)
      throws CertificateException {
    String sha256 = getSha256Fingerprint(certificate);
    return DEFAULT_SERVER_CERT_SHA256.equalsIgnoreCase(sha256);
  }

  private static String getSha256Fingerprint(X509Certificate certificate)
      throws CertificateException {

    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Hashing the DER encoding means the same certificate always gives the same 32-byte digest.
      byte[] hashBytes = digest.digest(certificate.getEncoded());

      return toHex(hashBytes);
    } catch (Exception e) {
      // Any failure, such as a missing algorithm or an encoding error, is wrapped so the trust
      // checks only ever see a CertificateException.
      throw new CertificateException("Certificate fingerprint error", e);
    }
  }

  private static String toHex(byte[] bytes) {
    // Each byte becomes two uppercase hex digits, so 32 bytes give 64 characters. For example,
    // 0x0A gives "0A" and the byte -1 gives "FF".
    StringBuilder hash = new StringBuilder(bytes.length * 2);

    for (byte b : bytes) {
      hash.append(String.format("%02X", b));
    }

    return hash.toString();
  }
}
