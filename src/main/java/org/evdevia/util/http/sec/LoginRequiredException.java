package org.evdevia.util.http.sec;

/**
 * Thrown by a service, or a security layer around it, when the caller must log in first at the
 * login URL.
 */
public class LoginRequiredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The test shows the servlet sending this as the loginUrl member of the error data, with code
     * -32099.
     */
    private final String loginUrl;

    public LoginRequiredException(String loginUrl) {
        super("Login required at [" + loginUrl + "]");
        this.loginUrl = loginUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

}
