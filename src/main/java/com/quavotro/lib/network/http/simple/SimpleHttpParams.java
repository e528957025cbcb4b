package com.quavotro.lib.network.http.simple;

import com.quavotro.lib.utils.core.UtilString;

/**
 * Parameters of a SimpleHttp request, URL-encoded as they are added: each goes to the URL's
 * query, or with post set to the request body (the request is then a POST).
 */
public class SimpleHttpParams {

    private final StringBuilder query = new StringBuilder();
    private final StringBuilder body = new StringBuilder();

    public SimpleHttpParams add(String name, String value, boolean post) {
        StringBuilder target = post ? body : query;
        if (target.length() > 0)
            target.append('&');
        target.append(UtilString.encodeUrl(name)).append('=').append(UtilString.encodeUrl(value));
        return this;
    }

    String getQuery() {
        return query.toString();
    }

    String getBody() {
        return body.toString();
    }
}
