package com.mob.tools.network;

/**
 * Working replacement for the sharing SDK's network helper HttpPatch (that SDK is not served): an
 * HTTP PATCH request, handed on to HttpClient's own.
 */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {

    public HttpPatch(String uri) {
        super(uri);
    }
}
