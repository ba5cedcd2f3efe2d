package com.alnodex.common.indexer.disksearch;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;

public class DiskSearch {

	public interface Comparator {
		/**
		 * Determines how to search -- whether to search higher or lower.
		 * 
		 * @return 0 if the target was reached. Negative if the target must be
		 *         sought to the <em>right</em> of this string; positive if the
		 *         target must be sought to the left.
		 */
		int compare(String candidateString);
	}

	public interface LineVisitor {
		/**
		 * Process the line.
		 */
		void onLine(String line);
	}

	public static class StartsWith implements Comparator {

		private final String prefix;

		public StartsWith(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public int compare(String candidateString) {
			// Cutting the candidate to the prefix length makes every line that starts with the
			// prefix compare as 0. With prefix "abc", "abcd" gives 0, "ab" is negative (search
			// right) and "abd" is positive.
			String truncatedString = candidateString.substring(0, Math.min(
					prefix.length(), candidateString.length()));
			return truncatedString.compareTo(prefix);
		}
	}

	/**
	 * Populates the 'matchingLines' collection with all lines for which
	 * comparator's compare() returns 0. Requires that the file be in ascending
	 * lexical order ({@code String.compareTo()}).
	 */
	public static void getMatchingLines(Collection<String> matchingLines,
			File fileToSearch, Comparator comparator) throws IOException {
		String line;
		try (RandomAccessFile fileToSearchRAF = new BufferedRandomAccessFile(
				fileToSearch, "r")) {
			long position = search(fileToSearchRAF, comparator);
			// An offset equal to the length means no line sorts at or after the target.
			if (position == fileToSearchRAF.length()) {
				return;
			}
			fileToSearchRAF.seek(position);
			// Matching lines are contiguous in a sorted file, so the first non-matching line ends
			// the scan.
			while ((line = fileToSearchRAF.readLine()) != null) {
				if (comparator.compare(line) == 0) {
					matchingLines.add(line);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Visits every line for which comparator's compare() returns 0. Requires
	 * that the file be in ascending lexical order ({@code String.compareTo}).
	 */
	public static void visitMatchingLines(File fileToSearch,
			Comparator comparator, LineVisitor lineVisitor) throws IOException {
		String line;
		try (RandomAccessFile fileToSearchRAF = new BufferedRandomAccessFile(
				fileToSearch, "r")) {
			long position = search(fileToSearchRAF, comparator);
			if (position == fileToSearchRAF.length()) {
				return;
			}
			fileToSearchRAF.seek(position);
			while ((line = fileToSearchRAF.readLine()) != null) {
				if (comparator.compare(line) == 0) {
					lineVisitor.onLine(line);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Counts the matching lines using DiskSearch
	 * 
	 * @param fileToSearch
	 *            file to search
	 * @param comparator
	 *            comparator used
	 * @return count of number of matching lines
	 * @throws IOException
	 */
	public static long countMatchingLines(File fileToSearch,
			Comparator comparator) throws IOException {
		long count = 0;
		String line;
		try (RandomAccessFile fileToSearchRAF = new BufferedRandomAccessFile(
				fileToSearch, "r")) {
			long position = search(fileToSearchRAF, comparator);
			if (position == fileToSearchRAF.length()) {
				return 0;
			}
			fileToSearchRAF.seek(position);
			while ((line = fileToSearchRAF.readLine()) != null) {
				if (comparator.compare(line) == 0) {
					count++;
				} else {
					return count;
				}
			}
		}
		return count;
	}

	/**
	 * Determines if the file contains any matching lines. This is a short-cut
	 * over countMatchingLines > 0.
	 * 
	 * @param fileToSearch
	 *            file to search
	 * @param comparator
	 *            comparator used
	 * @return true if at least one line matches
	 * @throws IOException
	 */
	public static boolean hasMatchingLines(File fileToSearch,
			Comparator comparator) throws IOException {
		String line;
		try (RandomAccessFile fileToSearchRAF = new BufferedRandomAccessFile(
				fileToSearch, "r")) {
			long position = search(fileToSearchRAF, comparator);
			if (position == fileToSearchRAF.length()) {
				return false;
			}
			fileToSearchRAF.seek(position);
			// The search lands on the first candidate line, so checking that one line decides
			// whether any match exists.
			return ((line = fileToSearchRAF.readLine()) != null && comparator
					.compare(line) == 0);
		}
	}

	/**
	 * Visits every line in the file.
	 */
	public static void visitAllLines(File fileToSearch, LineVisitor lineVisitor)
			throws IOException {
		String line;
		try (RandomAccessFile fileToSearchRAF = new BufferedRandomAccessFile(
				fileToSearch, "r")) {
			while ((line = fileToSearchRAF.readLine()) != null) {
				lineVisitor.onLine(line);
			}
		}
	}

	/**
	 * @param file
	 *            to search for a target that "contains" list of lines that
	 *            match <code>prefix</code>
	 * @param comparator
	 *            comparator used to compare strings; drives a binary search
	 *            over byte positions of the file
	 * @return the position of the target if it were present in a line; if the
	 *         target prefix is not found, returns the position where it should
	 *         be inserted.
	 */
	private static long search(RandomAccessFile file, Comparator comparator)
			throws IOException {
		String line;

		long beg = 0;
		long end;

		end = file.length();
		file.seek(0);
		line = file.readLine();
		// For an empty file, 0 equals the length, so callers report no match.
		if (line == null) {
			return beg;
		}

		// the first line already reaches or passes the target
		if (comparator.compare(line) < 0) {

			while (beg <= end) {
				// This probes a byte offset, not a line number. The full line read after it
				// decides which half is kept.
				long target = beg + ((end - beg) / 2);
				file.seek(target);
				// skip to the start of the next full line
				while ((file.readByte()) != '\n') {
				}
				line = file.readLine();
				// A null line means the probe ran past the last line, so the target is taken to
				// lie to the left.
				if (line != null && comparator.compare(line) < 0) {
					beg = target + 1;
				} else {
					end = target - 1;
				}
			}

			// beg can fall inside a line. Reading to that line's end moves to the next line start,
			// which is what gets returned.
			file.seek(beg);
			file.readLine();
			beg = file.getFilePointer();

		}

		return beg;
	}
}
