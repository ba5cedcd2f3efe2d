/*
 * Stores an ExternalRepository as pretty-printed JSON in repo.auto.json inside a repository
 * folder, and reads it back. Both serialize and deserialize wrap the file work in a
 * RepositoryOperation and pass it to Util.lockFileWithRetryStrategy, so the write or read runs
 * under a lock on that same file. Because execute returns nothing, each operation leaves its
 * outcome in a public result field, which the caller reads after the lock call returns. Failures
 * are logged and turned into false or null rather than thrown.
 */
package com.alnodex.jira.git.services.integration;

import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.alnodex.common.util.FileMonster;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and reads external repository properties in a JSON file inside the repository folder.
 */
public class ExternalRepositoryHelper {

    static final Logger log = LoggerFactory.getLogger(ExternalRepositoryHelper.class);
    static final String FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES = "repo.auto.json";

    private static class SerializeOperation implements RepositoryOperation {
        private final ExternalRepository externalRepositoryProps;
        private final File rootFolder;
        /**
         * Stays false unless _execute ran and the write finished; serialize reads it only after
         * the lock call has returned.
         */
        public boolean result = false;

        private SerializeOperation(ExternalRepository externalRepositoryProps, @Nonnull File rootFolder) {
            this.externalRepositoryProps = externalRepositoryProps;
            this.rootFolder = rootFolder;
        }

        @Override
        public void execute() throws IOException {
            result = _execute();
        }

        private boolean _execute() {
            File fileToSafe = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);
            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            ObjectWriter writer = objectMapper.writer(new DefaultPrettyPrinter());
            try {
                // The write goes through FileMonster.safelyWrite, with the mapper writing into the
                // file it hands over. Any exception, not only IOException, is logged and reported
                // as false, so execute never actually throws.
                FileMonster.safelyWrite(fileToSafe, file -> writer.writeValue(file, externalRepositoryProps));
                return true;
            } catch (Exception e) {
                log.error("Can't serialize external repository properties. ", e);
                return false;
            }
        }
    }

    private static class DeserializeOperation implements RepositoryOperation {
        private File file;
        /**
         * Stays null when the operation never runs, when the file is absent, or when its JSON
         * cannot be mapped to ExternalRepository.
         */
        public ExternalRepository result = null;

        private DeserializeOperation(@Nonnull File file) {
            this.file = file;
        }

        @Override
        public void execute() throws IOException {
            result = _execute();
        }

        private ExternalRepository _execute() {

            if (!file.exists()) {
                log.warn("Can't read external repository properties. File {} doesn't exist.", file.getAbsolutePath());
                return null;
            }

            ObjectMapper objectMapper = new ObjectMapperWithEscapes();
            try {
                return objectMapper.readValue(file, ExternalRepository.class);
            } catch (IOException e) {
                log.warn("Can't read external repository properties from file {}.", file.getAbsolutePath(), e);
                return null;
            }
        }
    }

    /**
     * Saves fetched external repository properties.
     *
     * @param externalRepositoryProps       repo properties
     * @param rootFolder                    repo folder
     */
    public static boolean serialize(final ExternalRepository externalRepositoryProps, @Nullable final String rootFolder) {
        // Both null and "" stop here, before any File object is built.
        if (StringUtils.isEmpty(rootFolder)) {
            log.warn("Can't serialize external repository properties. Root is null.");
            return false;
        }
        File rootF = new File(rootFolder);
        File fileToSave = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);

        if (!rootF.exists()) {
            log.warn("Can't serialize external repository properties. Root folder {} doesn't exist", rootFolder);
            return false;
        }

        SerializeOperation operation = new SerializeOperation(externalRepositoryProps, rootF);
        try {
            // The lock call must come first, because it runs execute, which sets operation.result,
            // and only then is the field read. If the lock call returns false, the && skips the
            // field and the method returns false whatever the field holds.
            operation.result = Util.lockFileWithRetryStrategy(fileToSave, operation, log) && operation.result;
        } catch (InterruptedException e){
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // the stack can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException e){
            return false; // an error
        }
        return operation.result;
    }

    /**
     * Read serialized external repository properties.
     *
     * @param rootFolder repo folder
     * @return deserialized properties or {@literal null} in case of error
     */
    public static @Nullable ExternalRepository deserialize(@Nullable String rootFolder) {
        // A null rootFolder leaves just the file name, resolved against the working directory,
        // because File treats a null parent that way.
        File file = new File(rootFolder, FILE_WITH_EXTERNAL_REPOSITORY_PROPERTIES);
        DeserializeOperation operation = new DeserializeOperation(file);
        try {
            // The boolean from the lock call is not checked here; if the read never ran, result
            // keeps its initial null and that is what is returned.
            Util.lockFileWithRetryStrategy(file, operation, log);
        } catch (InterruptedException e){
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException e) {
            return null; // an error
        }
        return operation.result;
    }
}
