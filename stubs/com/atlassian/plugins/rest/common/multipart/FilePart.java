/* Stand-in for the host API (multipart form part): only what the plug-in calls. */
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

/** One part of a multipart form request. */
public interface FilePart {
    /** @return the content as text */
    String getValue();

    InputStream getInputStream() throws IOException;
}
