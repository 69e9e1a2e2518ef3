/*
 * Sets three response headers that tell browsers and proxies neither to cache nor to store the
 * response.
 */
package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletResponse;

public class ResponseHelper {

    public static void setNoCacheHeaders(HttpServletResponse resp) {
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Expires", "0");
    }

}
