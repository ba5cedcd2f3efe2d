/*
 * Keeps its own logical position apart from the file's pointer: reads are served from one
 * 8192-byte window loaded at that position, and the real pointer is only moved right before the
 * file is read or written. Each write first empties the window, so later reads load the bytes just
 * written instead of old ones.
 */
package com.alnodex.common.indexer.disksearch;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads through a buffer, so that byte-wise reads (readLine, readByte)
 * do not each cost a system call. Seeking inside the buffered range keeps the buffer.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	private static final int BUFFER_SIZE = 8192;

	private final byte[] buffer = new byte[BUFFER_SIZE];

	/** file offset of buffer[0] */
	private long bufferStart;

	/** number of valid bytes in the buffer */
	private int bufferLength;

	/** logical file pointer */
	private long position;

	public BufferedRandomAccessFile(File file, String mode) throws IOException {
		super(file, mode);
	}

	@Override
	public int read() throws IOException {
		// On a miss the window is reloaded at position; at end of file nothing loads and -1 is
		// returned.
		if (!isBuffered(position) && !fill()) {
			return -1;
		}
		return buffer[(int) (position++ - bufferStart)] & 0xff;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!isBuffered(position)) {
			// A request of a full buffer or more gains nothing from the window, so it reads
			// directly and leaves the window as it was.
			if (len >= BUFFER_SIZE) {
				// large reads go straight to the file
				super.seek(position);
				int n = super.read(b, off, len);
				if (n > 0) {
					position += n;
				}
				return n;
			}
			if (!fill()) {
				return -1;
			}
		}
		// Returns at most what the window still holds: with bufferStart 0, bufferLength 8192 and
		// position 8000, a 500-byte read returns 192.
		int available = (int) (bufferStart + bufferLength - position);
		int n = Math.min(available, len);
		System.arraycopy(buffer, (int) (position - bufferStart), b, off, n);
		position += n;
		return n;
	}

	@Override
	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("Negative seek offset");
		}
		// Seeking past the end is allowed; the next read then fills nothing and returns -1.
		position = pos;
	}

	@Override
	public long getFilePointer() {
		return position;
	}

	@Override
	public void write(int b) throws IOException {
		prepareWrite();
		super.write(b);
		position++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		prepareWrite();
		super.write(b, off, len);
		position += len;
	}

	@Override
	public void setLength(long newLength) throws IOException {
		// The window is dropped so bytes cut off by a shrink can't be read back from it.
		bufferLength = 0;
		super.setLength(newLength);
		if (position > newLength) {
			position = newLength;
		}
	}

	private boolean isBuffered(long pos) {
		return pos >= bufferStart && pos < bufferStart + bufferLength;
	}

	private boolean fill() throws IOException {
		super.seek(position);
		int n = super.read(buffer, 0, BUFFER_SIZE);
		bufferStart = position;
		bufferLength = Math.max(n, 0);
		return n > 0;
	}

	private void prepareWrite() throws IOException {
		bufferLength = 0;
		super.seek(position);
	}
}
