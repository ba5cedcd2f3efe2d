package com.alnodex.common.git;

import java.io.IOException;

/**
 * Work done while a repository file is locked, see {@link Util#lockFileWithRetryStrategy}.
 */
public interface RepositoryOperation {

    void execute() throws IOException;
}
