package com.ca.cdd.docker.utils;

import java.security.GeneralSecurityException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Builds the HTTP client that pings a container's readiness URL; over https it trusts a
 * self-signed certificate, as a freshly started container often has one.
 */
public class HttpUtils {

    /**
     * The timeout is in milliseconds and bounds both connecting and each wait for data.
     */
    public static CloseableHttpClient buildHttpClient(int timeout) throws GeneralSecurityException {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setSSLContext(SSLContexts.custom().loadTrustMaterial(new TrustSelfSignedStrategy()).build())
                .build();
    }
}
