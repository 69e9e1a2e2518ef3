package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

public class RequestHelper {

    /**
     * Behind a proxy the client is the first address of the X-Forwarded-For header, otherwise the
     * peer of the connection.
     */
    public static String getRealRemoteIP(HttpServletRequest req) {
        String forwardedFor = req.getHeader("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.isBlank())
            return forwardedFor.split(",")[0].trim();
        return req.getRemoteAddr();
    }

}
