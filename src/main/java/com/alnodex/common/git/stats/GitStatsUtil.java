package com.alnodex.common.git.stats;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GitStatsUtil {
	/**
	 * Obtains the line-count for a file.
	 *
	 * Counts the number of lines in a file within a repository.
	 *
	 * @param repository
	 *            the repository in which the file resides.
	 * @param branch
	 *            the branch (tag, hash. etc) in which to retrieve the count.
	 * @param filepath
	 *            the path of the file.
	 * @return The line-count for the file, 0 if the revision or file is not found
	 *         or the content contains a NUL byte.
	 * @throws IOException
	 *             if reading the repository fails
	 */
	public static Long getLinesCount(final Repository repository,
									 final String branch, final String filepath) throws IOException {
		// Stays 0 unless the consumer reaches end of stream, so an unknown revision, a missing
		// path, a submodule entry or a NUL byte all give 0.
		final Ref<Long> resultKeeper = new Ref<Long>(0L);

		visitWithObjectLoader(
			repository,
			branch,
			filepath,
			new ObjectLoaderConsumer() {
				@Override
				public void accept(final ObjectLoader objectLoader) throws IOException {
					final InputStream inputStream;
					if (objectLoader == null) {
						return;
					}
					inputStream = objectLoader.openStream();
					try {
						Long counter = 0L;
						int lastByte = 0;
						int nextByte;
						do {
							// At end of stream a last line without a terminator still counts; an
							// empty file counts as 1, because lastByte starts at 0.
							if ((nextByte = inputStream.read()) == -1) {
								if (lastByte != '\r' && lastByte != '\n') {
									counter++;
								}
								resultKeeper.set(counter);
								return;
							}
							if (nextByte == '\n' || nextByte == '\r') {
								// CR LF counts once, while a lone CR, a lone LF and LF CR count
								// once per byte. For example, "a\r\nb" gives 2 and "a\n\n" gives
								// 2.
								if (lastByte != '\r' || nextByte != '\n') {
									counter++;
								}
							}
							lastByte = nextByte;
						} while (nextByte != 0);
						// a NUL byte stops counting and leaves the result at 0
					} finally {
						// Close failures are ignored, so they neither replace a read error nor
						// discard a count that is already stored.
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
					}
				}
			});

		return resultKeeper.get();
	}

	/**
	 * Finds a file at a revision and calls a visitor on it with a {@link ObjectLoader}.
	 *
	 * @param repository
	 *            Repository to examine
	 * @param refName
	 *            Branch, "HEAD", etc
	 * @param treeFilter
	 *            Path of the file
	 * @param visitor
	 *            Visitor that will be called with the loader of the file
	 */
	private static void visitWithObjectLoader(final Repository repository,
											  final String refName, final String treeFilter,
											  final ObjectLoaderConsumer visitor) throws IOException {
		// resolve returns null for an unknown revision, and the visitor is then never called.
		final ObjectId commitID = repository.resolve(refName);
		if (commitID == null) {
			return;
		}
		try (final ObjectReader objectReader = repository.newObjectReader();
			 final RevWalk walk = new RevWalk(objectReader)) {
			final RevCommit revcom = walk.parseCommit(commitID);
			final RevTree revtree = revcom.getTree();
			// forPath returns null when the path is absent; try-with-resources skips a null
			// resource.
			try (final TreeWalk treewalk = TreeWalk.forPath(objectReader, treeFilter, revtree)) {
				// A GITLINK entry is a submodule whose id names a commit rather than a blob, so it
				// is not opened.
				if ((treewalk != null) && (treewalk.getFileMode(0) != FileMode.GITLINK)) {
					final ObjectId blobid = treewalk.getObjectId(0);
					final ObjectLoader blobLd = objectReader.open(blobid);
					visitor.accept(blobLd);
				}
			}
		}
	}

	/**
	 * Holds a value set from inside the anonymous consumer.
	 * @param <T>
	 */
	private static class Ref<T> {
		/**
		 * Carries the result out of the anonymous consumer, since captured locals must be
		 * effectively final.
		 */
		private T value;

		public Ref(T value) {
			this.value = value;
		}

		public T get() {
			return value;
		}

		public void set(T value) {
			this.value = value;
		}
	}

	/**
	 * Interface that is a function which accepts an ObjectLoader and may throw
	 * IOExceptions.
	 *
	 */
	@FunctionalInterface
	private interface ObjectLoaderConsumer {
		/**
		 * Accepts an ObjectLoader as input.
		 *
		 * @param t
		 *            ObjectLoader to accept
		 * @throws IOException
		 *             IOException to be thrown
		 */
		void accept(ObjectLoader t) throws IOException;
	}

}
