package org.github.jwt;

/**
 * A JWT could not be built or signed. Unchecked: callers of {@link Jwt#calculateToken} let it
 * propagate.
 */
public class JwtException extends RuntimeException {

	public JwtException(Throwable cause) {
		super(cause);
	}
}
