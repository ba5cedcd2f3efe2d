/*
 * Builds a multipart body by hand from name, value pairs and sends it through TestHost.call, which
 * logs in as the user and returns the status, body and Location header.
 */
package standin;

/** A multipart/form-data request to the test host: the parts as name, value pairs. */
public final class TestForm {

    private static final String BOUNDARY = "test-form-boundary";

    private TestForm() {
    }

    public static TestHost.Response send(String method, String path, String user, String... parts) throws Exception {
        StringBuilder body = new StringBuilder();
        // Parts come in pairs, name then value: ("a", "1") writes one part named a whose content
        // is 1.
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(parts[i])
                    .append("\"\r\n\r\n").append(parts[i + 1]).append("\r\n");
        }
        // The boundary with two trailing dashes closes the body.
        body.append("--").append(BOUNDARY).append("--\r\n");
        return TestHost.call(method, path, user, "multipart/form-data; boundary=" + BOUNDARY, body.toString());
    }
}
