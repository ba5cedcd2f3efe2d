/*
 * Replaces a file's content so the destination holds either the old or the new version. The caller
 * writes into a uniquely named sibling temp file, and the existing file is moved aside to another
 * unique name. The temp file is then renamed into place and the moved-aside copy deleted.
 */
package com.alnodex.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileMonster
	{




	public static void safelyWrite (File destinationFile, FileWriteHandler writeHandler) throws IOException
		{
		// The temp file sits beside the destination, so the later rename stays within one
		// directory; the random hex suffix keeps it distinct from other temp files.
		File destinationTempFile  = new File (destinationFile.getAbsolutePath () + ".new."      + Util.newHexedId ());
		try {
			writeHandler.writeContentToFile (destinationTempFile);
			}
		catch (Throwable t)
			{
			// Any failure, unchecked ones included, removes the partial temp file before
			// rethrowing.
			destinationTempFile.delete ();
			throw t;
			}



		final String        UID2               = Util.newHexedId ();
		final File          existingFileHold   = new File (destinationFile.getAbsolutePath () + ".existing." + UID2);

		// renameTo also fails when there is no destination yet, which is the normal first-write
		// case; only an existing file that cannot be moved is an error.
		if (!destinationFile.renameTo (existingFileHold))
			{
			if (destinationFile.exists ())
				{
				destinationTempFile.delete ();
				throw new IOException ("Could not rename existing file " + destinationFile + " to " + existingFileHold);
				}
			}

		if (!destinationTempFile.renameTo (destinationFile))
			{
			// Puts the old content back under the destination name before reporting the failure.
			existingFileHold.renameTo (destinationFile);

			destinationTempFile.delete ();

			throw new IOException ("Could not rename " + destinationTempFile + " to " + destinationFile);
			}

		existingFileHold.delete ();
		}

	public interface FileWriteHandler
		{
		void writeContentToFile (File destinationTempFile) throws IOException;
		}

	public static void safelyWrite (File destinationFile, String stringToWrite) throws IOException
		{
		// FileUtils.writeStringToFile creates any missing parent folders.
		safelyWrite (destinationFile, destinationTempFile -> FileUtils.writeStringToFile (destinationTempFile, stringToWrite));
		}

	public static void safelyWriteNoFolderCreation (File destinationFile, String stringToWrite) throws IOException
		{
		// A plain FileOutputStream fails when the parent folder is missing, and the content is
		// written as UTF-8.
		safelyWrite (destinationFile, destinationTempFile ->
			{
			OutputStream out = null;
			try {
				out = new FileOutputStream (destinationTempFile);
				IOUtils.write (stringToWrite, out, StandardCharsets.UTF_8);
				
				// Closing inside try lets a failed flush surface as an IOException; closeQuietly
				// then only cleans up after earlier failures.
				out.close ();
				}
			finally {
				IOUtils.closeQuietly (out);
				}
			});
		}



	}
