/*
 * Adds binary, size and encoding handling to the diff builders. Subclasses put their work in
 * doBuildDiffs and use getBytes to read a blob. getBytes throws private signal exceptions for
 * binary or oversized content. The final buildDiffs catches these and returns a single localized
 * message diff instead. Text content is converted from the configured source encoding to UTF-8
 * before it is returned.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.i18n.I18nHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;

public abstract class BinaryAwareBuilder extends CodeDiffBuilder
{
    /**
     * Largest number of text lines that subclasses list before they mark a diff as truncated.
     */
    protected final int diffSizeThreshold;
    protected final String fromEncoding;
    /**
     * The equality test in convertEncoding is case-sensitive. A source encoding of "UTF-8"
     * therefore still goes through a decode and re-encode.
     */
    protected final String toEncoding = "utf-8";

    /**
     * Used only to signal binary content from getBytes to buildDiffs. It is private because no
     * subclass throws it directly.
     */
    private static class BinaryContentException extends Exception
    {
    }

    /**
     * Package-visible so that subclasses can throw it themselves for size limits, as AddBuilder
     * and DeleteBuilder do.
     */
    static class LargeContentException extends Exception
    {
    }

    public BinaryAwareBuilder(I18nHelper i18nHelper, int diffSizeThreshold, String fromEncoding)
    {
        super(i18nHelper);
        this.diffSizeThreshold = diffSizeThreshold;
        this.fromEncoding = fromEncoding;
    }

    protected List<CodeDiff> buildBinaryDiffs()
    {
        return buildDiffWithMsg(getMsg());
    }

    protected List<CodeDiff> buildLargeDiffs()
    {
        return buildDiffWithMsg(getLargeMsg());
    }

    /**
     * The message key comes from the lower-cased change type. For example, ADD gives
     * "binary.file.add".
     */
    private String getMsg()
    {
        return getI18nHelper().getText("binary.file." + getDiff().getChangeType().name().toLowerCase());
    }

    private String getLargeMsg()
    {
        return getI18nHelper().getText("large.file." + getDiff().getChangeType().name().toLowerCase());
    }

    protected abstract List<CodeDiff> doBuildDiffs(Long maxSizeToTruncate) throws Exception;

    /**
     * Only the two signal exceptions become message diffs. Any other exception thrown by
     * doBuildDiffs reaches the caller.
     */
    @Override
    public final List<CodeDiff> buildDiffs(Long maxSizeToTruncate) throws Exception
    {
        try
        {
            return doBuildDiffs(maxSizeToTruncate);
        }
        catch (LargeContentException e)
        {
            return buildLargeDiffs();
        }
        catch (BinaryContentException e)
        {
            return buildBinaryDiffs();
        }
    }

    /**
     * Returns bytes only for small text content. Every other case ends in one of the signal
     * exceptions.
     */
    protected byte[] getBytes(ObjectLoader obj) throws LargeContentException, BinaryContentException, MissingObjectException, IOException
    {

        // A large object is never loaded whole. Only its leading bytes are sampled to decide
        // between the binary and large messages.
        if (obj.isLarge())
        {
            byte[] buff = getFirstFewBytes(obj);
            if(RawText.isBinary(buff))
            {
                throw new BinaryContentException();
            }
            else
            {
                throw new LargeContentException();
            }

        }
        else
        {
            byte[] buff = obj.getCachedBytes();
            if (RawText.isBinary(buff))
            {
                throw new BinaryContentException();
            }

            return convertEncoding(buff, fromEncoding, toEncoding);
        }
    }

    /**
     * Decodes the bytes with the source encoding and re-encodes them in the target encoding. If
     * the encodings are equal, or the encoding name is unsupported, the input array is returned
     * unchanged.
     */
    private byte[] convertEncoding(byte[] bytes, String fromEncoding, String toEncoding)
    {
        if (toEncoding.equals(fromEncoding))
        {
            return bytes;
        }
        try
        {
            String text = new String(bytes, fromEncoding);
            return text.getBytes(toEncoding);
        }
        catch (UnsupportedEncodingException e)
        {
            return bytes;
        }
    }

    /**
     * Reads the first 8000 bytes one at a time into a fixed buffer. The finally block closes the
     * stream even when a read fails.
     */
    private byte[] getFirstFewBytes(ObjectLoader obj) throws MissingObjectException, IOException
    {
        byte[] buff = new byte[8000];
        ObjectStream os = null;
        try
        {
            os = obj.openStream();
            for (int i = 0; i < 8000; i++)
            {
                buff[i] = (byte) os.read();
            }
        }
        finally
        {
            if (os != null)
            {
                os.close();
            }
        }

        return buff;
    }
}
