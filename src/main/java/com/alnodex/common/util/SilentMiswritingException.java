/*
 * IOException subtype that carries only a message and no cause.
 */
package com.alnodex.common.util;

import java.io.IOException;

@SuppressWarnings("serial")
public class SilentMiswritingException extends IOException
	{
	public SilentMiswritingException (String message)
		{
		super (message);
		}
	}
