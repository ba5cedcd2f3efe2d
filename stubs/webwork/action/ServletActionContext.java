/* Stand-in for the host API (request of the running action): only what the plug-in calls. */
package webwork.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request and response of the action running on this thread; the host sets and clears them. */
public class ServletActionContext {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    /** Null clears it. */
    public static void setRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    /** Null clears it. */
    public static void setResponse(HttpServletResponse response) {
        if (response == null) {
            RESPONSE.remove();
        } else {
            RESPONSE.set(response);
        }
    }
}
