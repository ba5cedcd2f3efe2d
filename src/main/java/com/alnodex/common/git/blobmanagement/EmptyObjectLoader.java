package com.alnodex.common.git.blobmanagement;

import java.io.IOException;

import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

/**
 * Creates fake object loader for any object with custom content
 */
public class EmptyObjectLoader extends ObjectLoader {

    private final String content;

    /**
     *
     * @param message Content to be placed is object
     * @param anyObjectId Object Id. Its id will be inserted as replacement for
     * a substring $objectId in content
     */
    public EmptyObjectLoader(String message, AnyObjectId anyObjectId) {
        // Only the first literal "$objectId" is replaced. The hex id contains no '$' or '\', so it
        // is inserted as is.
        content = message.replaceFirst("[$]objectId", anyObjectId.toObjectId().name());
    }

    /**
     * Type of object which is returned. The fake object is always a blob.
     *
     * @return Blob
     */
    @Override
    public int getType() {
        return Constants.OBJ_BLOB;
    }

    /**
     * Size of the content, in bytes.
     *
     * @return Size of the content
     */
    @Override
    public long getSize() {
        // Counts bytes, so it equals the length of getCachedBytes in the default charset.
        return getCachedBytes().length;
    }

    /**
     * Obtain a copy of the bytes of this object's content.
     *
     * @throws LargeObjectException The object is too large to obtain as a byte[].
     */
    @Override
    public byte[] getCachedBytes() throws LargeObjectException {
        return content.getBytes();
    }

    /**
     * Obtain a stream to read this object. The result is a {@link ObjectStream.SmallStream} of
     * {@link #getCachedBytes()}. The invoker must close the result to release resources.
     *
     * @return the stream to read from. Never null.
     * @throws MissingObjectException The object no longer exists.
     * @throws IOException Error reading the object.
     */
    @Override
    public ObjectStream openStream() throws MissingObjectException, IOException {
        // The stream reads from getCachedBytes, so the content is fully in memory.
        return new ObjectStream.SmallStream(this);
    }

}
