/*
 * Holds a JWT header's alg and typ values, fixed at construction, and renders them on demand as a
 * new JSON object for the header segment of a token.
 */
package org.github.jwt;

import org.json.JSONObject;

public class JwtHeader {

	private final String alg;
	private final String typ;

	public JwtHeader(String alg, String typ) {
		this.alg = alg;
		this.typ = typ;
	}

	public String getAlg() {
		return alg;
	}

	public String getTyp() {
		return typ;
	}

	/**
	 * Builds a new object on each call, e.g. {"alg":"RS256","typ":"JWT"}.
	 */
	public JSONObject calculateJSONObject() {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("alg", this.alg);
		jsonObject.put("typ", this.typ);
		return jsonObject;
	}
}
