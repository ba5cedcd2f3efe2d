/*
 * Immutable holder of an issuer and the issued-at and expiry times, which Jwt uses as epoch
 * seconds, rendered as a JSON object keyed iss, iat and exp.
 */
package org.github.jwt;

import org.json.JSONObject;

public class JwtClaims {

	private final String iss;
	private final long iat;
	private final long exp;

	public JwtClaims(String iss, long iat, long exp) {
		this.iss = iss;
		this.iat = iat;
		this.exp = exp;
	}

	public String getIss() {
		return iss;
	}

	public long getIat() {
		return iat;
	}

	public long getExp() {
		return exp;
	}

	/**
	 * A new JSONObject is built on each call, so callers may change it freely.
	 */
	public JSONObject calculateJSONObject() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("iss", this.iss);
		jsonObject.put("iat", this.iat);
		jsonObject.put("exp", this.exp);
		return jsonObject;
	}
}
