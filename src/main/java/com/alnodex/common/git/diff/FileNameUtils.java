/*
 * Splits a path into its folder and its file name with commons-io FilenameUtils, always using "/"
 * to join or trim.
 */
package com.alnodex.common.git.diff;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileNameUtils {
    private static final String SEPARATOR = "/";

    /**
     * "src/a/B.java" gives "/B.java", while a bare "B.java" is returned unchanged.
     */
    public static String extractFilename(String filename) {
        if (StringUtils.isNotEmpty(FilenameUtils.getPath(filename))) {
            return String.format("%s%s", SEPARATOR, FilenameUtils.getName(filename));
        } else {
            return filename;
        }
    }

    public static String extractFolder(String filename) {
        return StringUtils.removeEnd(FilenameUtils.getPath(filename), SEPARATOR);
    }
}
