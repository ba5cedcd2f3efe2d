package com.alnodex.common.git.transport;

/**
 * Исключение, выдаваемое при возникновении проблемы с кредами для CodeCommit
 */
public class CodeCommitHttpCredentialsException extends Exception {
	/**
	 * Carries only a message; no cause is attached.
	 */
	public CodeCommitHttpCredentialsException(String msg) {super(msg);}
}
