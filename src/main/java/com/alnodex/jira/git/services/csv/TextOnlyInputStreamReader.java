package com.alnodex.jira.git.services.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader (platform charset, like the configuration export writes) that accepts text only: a
 * leading byte order mark is dropped, and a control character other than tab, line feed, form
 * feed and carriage return (e.g. the NUL bytes of a binary file) fails the read.
 */
public class TextOnlyInputStreamReader extends InputStreamReader {

	private static final char BYTE_ORDER_MARK = '\uFEFF';

	private boolean atStart = true;

	public TextOnlyInputStreamReader(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		char[] one = new char[1];
		int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0];
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = super.read(cbuf, off, len);
		if (n > 0 && atStart) {
			atStart = false;
			if (cbuf[off] == BYTE_ORDER_MARK) {
				System.arraycopy(cbuf, off + 1, cbuf, off, n - 1);
				n--;
				if (n == 0) {
					return read(cbuf, off, len);
				}
			}
		}
		for (int i = off; i < off + n; i++) {
			char c = cbuf[i];
			if ((c < 0x20 && c != '\t' && c != '\n' && c != '\f' && c != '\r') || c == 0x7f) {
				throw new IOException(String.format("Not a text file: control character 0x%02x", (int) c));
			}
		}
		return n;
	}
}
