/*
 * Checked exception built only from a message plus a wrapped cause.
 */
package com.alnodex.common.indexer.fieldtypes;

public class FieldTypeException extends Exception
	{
	public FieldTypeException (String message, Throwable cause)
		{
		super (message, cause);
		}
	}
