package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Stand-in for the shared plug-in utilities library (no registry serves it): builds a URI by
 * handing the work on to httpclient's URIBuilder.
 */
public class UrlUtils {

    public static URI buildUri(String schema, String host, Integer port, String path, Map<String, String> query)
            throws URISyntaxException {
        URIBuilder builder = new URIBuilder().setScheme(schema).setHost(host).setPort(port).setPath(path);
        query.forEach(builder::addParameter);
        return builder.build();
    }
}
