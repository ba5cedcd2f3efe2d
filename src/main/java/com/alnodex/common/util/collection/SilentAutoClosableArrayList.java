/*
 * List of Closeables whose close closes every non-null element in order, ignoring any Exception so
 * one failure doesn't stop the rest.
 */
package com.alnodex.common.util.collection;

import java.io.Closeable;
import java.util.ArrayList;

@SuppressWarnings ("serial")
public class SilentAutoClosableArrayList<T extends Closeable> extends ArrayList<T> implements AutoCloseable
	{
	@Override
	public void close ()
		{
		forEach (closeable -> 
			{
			try {
				if (closeable != null) {
				    closeable.close ();
					}
				}
			catch (Exception ignored) {}
			});
		}
	}
