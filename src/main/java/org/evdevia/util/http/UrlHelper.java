package org.evdevia.util.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlHelper {

    /**
     * Appends the URL-encoded name, and {@code =} with the encoded value unless the value is null,
     * after {@code ?}, or after {@code &} when the URL already has a query.
     */
    public static String appendQueryParameterToUrl(String url, String name, String value) {
        StringBuilder sb = new StringBuilder(url);
        // Only the name and value are encoded, not url. "/a?x=1" with "q" and "b c" gives
        // "/a?x=1&q=b+c".
        sb.append(url.indexOf('?') < 0 ? '?' : '&').append(URLEncoder.encode(name, StandardCharsets.UTF_8));
        if (value != null)
            sb.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return sb.toString();
    }

}
