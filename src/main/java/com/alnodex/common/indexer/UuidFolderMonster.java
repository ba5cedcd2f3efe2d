/*
 * Finds the direct subdirectories of a folder whose names are 32 lowercase hexadecimal characters,
 * and either collects them or hands each one to a visitor callback. Every entry point lists the
 * folder once, returns quietly when that listing is null, and filters children through
 * isUuidFolder. isUuidFolder checks for a directory before testing the name with isUuid. The
 * visitor variants differ in failure handling: one lets exceptions propagate, while the others log
 * them at debug level and continue, and one of those can give up after a set number of failures.
 */
package com.alnodex.common.indexer;

import com.alnodex.common.indexer.fieldtypes.FieldTypeException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over the UUID-named directories in a folder. Every other file found will be ignored.
 */
public class UuidFolderMonster {
    private static final Logger log = LoggerFactory.getLogger(UuidFolderMonster.class);

    public static void visitUuidDirectories(File folder, UuidFolderVisitor visitor)
            throws IOException, IndexerException, FieldTypeException {
        // File.listFiles returns null when the path is not a directory or cannot be read, so such
        // folders produce no visits; the order of children is not specified.
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File potentialUuidFolder : children) {
            if (isUuidFolder(potentialUuidFolder)) {
                // Any exception from the visitor ends the loop and reaches the caller, so later
                // folders are not visited.
                visitor.onUuidFolder(potentialUuidFolder);
            }
        }
    }

    public static void listUuidDirectories(Collection<File> destination, File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File potentialUuidFolder : children) {
            if (isUuidFolder(potentialUuidFolder)) {
                destination.add(potentialUuidFolder);
            }
        }
    }

    public static void visitUuidDirectoriesEatExceptionsLimitedError(File folder, UuidFolderVisitorEatExceptions visitor) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File potentialUuidFolder : children) {
            if (isUuidFolder(potentialUuidFolder)) {
                try {
                    // Each failure is swallowed after a debug log, with no limit on how many are
                    // tolerated.
                    visitor.onUuidFolder(potentialUuidFolder);
                } catch (Exception ignore) {
                    log.debug(ignore.getMessage(), ignore);
                }
            }
        }
    }

    public static void visitUuidDirectoriesEatExceptionsLimitedError(File folder,
            int maxErrors,
            UuidFolderVisitorEatExceptions visitor) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }

        int errorCount = 0;
        for (File potentialUuidFolder : children) {
            // The limit is checked before each child, including non-UUID entries. A maxErrors of 0
            // therefore visits nothing, and otherwise the walk stops at the child after the
            // maxErrors-th failure.
            if (errorCount >= maxErrors) {
                log.debug("Too many errors for {}. Aborting.", folder);
                return;
            }
            if (isUuidFolder(potentialUuidFolder)) {
                try {
                    visitor.onUuidFolder(potentialUuidFolder);
                } catch (Exception ignore) {
                    log.debug(ignore.getMessage(), ignore);
                    errorCount++;
                }
            }
        }
    }


    private static boolean isUuidFolder(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        if (!isUuid(file.getName())) {
            return false;
        }
        return true;
    }

    public static boolean isUuid(String potentialUuid) {
        if (StringUtils.isEmpty(potentialUuid)) {
            return false;
        }
        // Only the 32-character form without dashes passes: a dashed 36-character name fails here,
        // and uppercase letters fail the character test below.
        if (potentialUuid.length() != 32) {
            return false;
        }
        for (int i = 0; i < potentialUuid.length(); i++) {
            if (!StringUtils.containsAny(potentialUuid.substring(i, i + 1),
                                         '0',
                                         '1',
                                         '2',
                                         '3',
                                         '4',
                                         '5',
                                         '6',
                                         '7',
                                         '8',
                                         '9',
                                         'a',
                                         'b',
                                         'c',
                                         'd',
                                         'e',
                                         'f')) {
                return false;
            }
        }
        return true;
    }

    public interface UuidFolderVisitor {
        void onUuidFolder(File folder) throws IOException, IndexerException, FieldTypeException;
    }

    public interface UuidFolderVisitorEatExceptions {
        void onUuidFolder(File folder) throws Exception;
    }

}
