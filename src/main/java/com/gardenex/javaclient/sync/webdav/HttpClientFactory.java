/*
 * Holds one process-wide pair of pooled Apache HttpClient instances, built once when the class
 * loads and handed out by the getters. Both clients share a request config with 120-second
 * connect, socket and pool-wait timeouts, and each has a pool of at most 30 connections, 20 per
 * route. The untrusted client accepts self-signed server certificates and does no hostname check
 * on https; the trusted one uses the default socket factories. Every call returns the same
 * objects, so all requests share these pools.
 */
package com.gardenex.javaclient.sync.webdav;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * HttpClientFactory class. It creates single httpClients to be used by the sync library.
 *
 */
public class HttpClientFactory {

    private static final Logger logger = Logger.getLogger(HttpClientFactory.class.getName());

    /**
     * Created eagerly in the static initializer, so construction happens once and needs no
     * locking.
     */
    private static final HttpClientFactory instance = new HttpClientFactory();

    private HttpClient untrustedHttpClient;

    private HttpClient trustedHttpClient;

    public static HttpClientFactory getInstance() {
        return instance;
    }


    private HttpClientFactory() {
        try {
            // All three timeouts are in milliseconds: 120000 ms is two minutes.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(120000)
                    .setSocketTimeout(120000)
                    .setConnectionRequestTimeout(120000).build();

            //Use an untrusted manager, which allows self signed certificates.
            SSLConnectionSocketFactory sslFactory = new SSLConnectionSocketFactory(
                    SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);

            // Maps each URI scheme to its socket factory; only http and https are registered for
            // the untrusted pool.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslFactory)
                    .build();

            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // Caps the pool at 30 open connections overall and 20 on any one route, so a single
            // server can hold at most two thirds of the pool.
            cm.setMaxTotal(30);
            cm.setDefaultMaxPerRoute(20);
            untrustedHttpClient = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(config).build();

            // the default connectionmanager and sslfactory can check certificates
            PoolingHttpClientConnectionManager cmTrusted = new PoolingHttpClientConnectionManager();
            cmTrusted.setMaxTotal(30);
            cmTrusted.setDefaultMaxPerRoute(20);
            trustedHttpClient = HttpClients.custom().setConnectionManager(cmTrusted).setDefaultRequestConfig(config).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            // If the SSL context cannot be built, the error is only logged and neither client is
            // created, so both getters then return null.
            logger.log(Level.SEVERE, "Can not initialize HttpClient", ex);
        }
    }

    /**
     * Get a single httpclient instance which is untrusted.
     * @return
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    public HttpClient getUntrustedHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        return untrustedHttpClient;
    }

    /**
     * Get a single httpclient instance which is trusted.
     * @return
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public HttpClient getTrustedHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        return trustedHttpClient;
    }

}
