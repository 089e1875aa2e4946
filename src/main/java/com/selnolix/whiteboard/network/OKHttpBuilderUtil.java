/*
 * Builds a TLS socket factory that trusts one embedded PEM certificate, and hands out OkHttp
 * client builders. getSSLSocketFactory parses the certificate and stores it in a fresh in-memory
 * key store. It feeds that store to both a trust manager factory and a key manager factory, then
 * initialises an SSLContext from them. Both builder methods return a new default
 * OkHttpClient.Builder with no SSL settings applied, so callers add timeouts or other options
 * themselves.
 */
package com.selnolix.whiteboard.network;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

public class OKHttpBuilderUtil {
    /**
     * PEM text parsed by getSSLSocketFactory; the BEGIN and END marker lines must stay intact for
     * the X.509 parser to accept it.
     */
    private static final String CRT = "-----BEGIN CERTIFICATE-----\n" +
            "MIIFrTCCBJWgAwIBAgIQC1cwSUqTDxAoJi6R6gOfMzANBgkqhkiG9w0BAQsFADBe\n" +
            "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
            "d3cuZGlnaWNlcnQuY29tMR0wGwYDVQQDExRSYXBpZFNTTCBSU0EgQ0EgMjAxODAe\n" +
            "Fw0xODA5MTkwMDAwMDBaFw0xOTA5MTkxMjAwMDBaMBUxEzARBgNVBAMMCiouZnFj\n" +
            "eC50b3AwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCo/FuW2HWaSUbG\n" +
            "WNzZ7oyWF82G4cUELSaTE4LjDYB61SaO8EkVNTLnAxYcQDCiGvpMfuSJ/wKsF7Pt\n" +
            "b6erea8GMKRUSd1hYGuj/MIS5gAf5F8+qK8NaXenVX5qinvoO4xH493d1Ba4Fr4E\n" +
            "+P/MX1ZgkdzZRZOwRBsxzIC37dd4h/iDOQl9yhbL0Q4gji6EFCKyANE8rqZ86XSi\n" +
            "Aa97RQnvJaQnCkbKDX8+cqZeSEzxBnTniFfuimSj2XLtQOi7RcOnZ/tZkCzQ8m1C\n" +
            "rwHqJ10LAgqfAqRmf7SHUPSXgJ1IjswhisJRDm1ITxPLO7vilyR6dCnQdRLYiBXo\n" +
            "4lHPcu/HAgMBAAGjggKuMIICqjAfBgNVHSMEGDAWgBRTyhdZ/GvAAyEvGq7kqqgc\n" +
            "glbadTAdBgNVHQ4EFgQUqO3v8D/u1jc3LSq/1m9cTkYfjMQwHwYDVR0RBBgwFoIK\n" +
            "Ki5mcWN4LnRvcIIIZnFjeC50b3AwDgYDVR0PAQH/BAQDAgWgMB0GA1UdJQQWMBQG\n" +
            "CCsGAQUFBwMBBggrBgEFBQcDAjA+BgNVHR8ENzA1MDOgMaAvhi1odHRwOi8vY2Rw\n" +
            "LnJhcGlkc3NsLmNvbS9SYXBpZFNTTFJTQUNBMjAxOC5jcmwwTAYDVR0gBEUwQzA3\n" +
            "BglghkgBhv1sAQIwKjAoBggrBgEFBQcCARYcaHR0cHM6Ly93d3cuZGlnaWNlcnQu\n" +
            "Y29tL0NQUzAIBgZngQwBAgEwdQYIKwYBBQUHAQEEaTBnMCYGCCsGAQUFBzABhhpo\n" +
            "dHRwOi8vc3RhdHVzLnJhcGlkc3NsLmNvbTA9BggrBgEFBQcwAoYxaHR0cDovL2Nh\n" +
            "Y2VydHMucmFwaWRzc2wuY29tL1JhcGlkU1NMUlNBQ0EyMDE4LmNydDAJBgNVHRME\n" +
            "AjAAMIIBBgYKKwYBBAHWeQIEAgSB9wSB9ADyAHcA7ku9t3XOYLrhQmkfq+GeZqMP\n" +
            "fl+wctiDAMR7iXqo/csAAAFl8O0mmwAABAMASDBGAiEAtP4JtDdQvig2CoMvAg3C\n" +
            "Jf27Xc1jUopiDHAI95mO+vMCIQDqSMev7M1d2HMXt6iWa0KhKgBJK58TzXSVvsbb\n" +
            "vPteTgB3AId1v+dZfPiMQ5lfvfNu/1aNR1Y2/0q1YMG06v9eoIMPAAABZfDtJzIA\n" +
            "AAQDAEgwRgIhALFffhbmtObBmzrFytXbSBSLngYK2UlE8kz46t6r+Y40AiEAv+Cn\n" +
            "oOVyfXLxzXEAz5QcXJ15qkv283xZ5svtAPx8EeIwDQYJKoZIhvcNAQELBQADggEB\n" +
            "AFzfDuNT+yJ/Sl8vntkXAMhGFa2YCwAIb828fzmMhflxNJJlHHvYiMpGLtbuNvZu\n" +
            "TJN6TkEQJ9HnaOlIJsrPqpmZHYEWUXv2vllEwyb7m6itGSKSznmh+KcCj6mMell3\n" +
            "WLLxmbOPKo3QBWk1hVLe3YDx2HqXY2ou2Jyf683K8Vo3biF2lT2rzUgaya0ZNyn0\n" +
            "UlzGtx9PdDExl8aSHj5YYcAhuStVDFAHWvIh6O9wb5GYfD5jfv75kztMINuix2dL\n" +
            "uQxazzxdt0hozJroi2nytBPMgw4c8/33cni0Cssp6O+6tHoQ27wr5kXVU/myBzvS\n" +
            "tVYEW79avD6FB7ZOwoTNodI=\n" +
            "-----END CERTIFICATE-----";
    /**
     * Returns null instead of throwing when any of the caught checked exceptions occurs, so a
     * caller must handle a null factory.
     */
    private static SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            // Asks for the BC provider by name; if it is not registered, NoSuchProviderException
            // is caught below and the result is null.
            CertificateFactory X509 = CertificateFactory.getInstance("X.509", "BC");
            Certificate certificate = X509.generateCertificate(new ByteArrayInputStream(CRT.getBytes()));
            //load keystore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must happen before any
            // entry can be added.
            keyStore.load(null, null);
            // The certificate is stored as a trusted entry under the alias certificate; it is the
            // store's only entry, so it is the only anchor the trust managers accept.
            keyStore.setCertificateEntry("certificate", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            //创建keyManager
            String Algorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(Algorithm);
            // The store holds no key entries, so the key managers built here have no private key
            // to offer as a client identity.
            keyManagerFactory.init(keyStore, "555".toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The trust managers from the certificate store decide which server chains pass the
            // handshake.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sslSocketFactory;
    }
    /**
     * Returns a fresh builder on every call; OKHttpRequest.request adds 60-second connect and read
     * timeouts to it.
     */
    public static OkHttpClient.Builder getOKHttpBuilder()
    {
        return new OkHttpClient.Builder();
    }

    /**
     * Same as getOKHttpBuilder: a new, unconfigured builder per call.
     */
    public static OkHttpClient.Builder getWSOKHttpBuilder()
    {
        return new OkHttpClient.Builder();
    }
}
