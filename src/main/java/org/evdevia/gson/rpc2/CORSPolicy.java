package org.evdevia.gson.rpc2;

/**
 * What {@link JsonRpcServlet} accepts from the {@code Sec-Fetch} headers of a POST request; its
 * class Javadoc gives the rules of each policy.
 */
public enum CORSPolicy {

    SAME_ORIGIN, SAME_SITE, SAME_ORIGIN_MSIE11;

    /**
     * The narrowest policy; the test accepts only cors mode from the same origin under it.
     */
    public static CORSPolicy getDefault() {
        return SAME_ORIGIN;
    }

}
