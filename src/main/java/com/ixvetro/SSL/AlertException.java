package com.ixvetro.SSL;

/**
 * A local failure that must be reported to the peer with an alert before
 * the connection closes. It holds one alert per protocol key: "TLS1" (sent
 * over TLS 1.0), "SSL3" (sent over SSL 3.0) and "SSL_TLS" (sent over either,
 * preferred when present). The exception type tells what the catcher
 * rethrows: 0 SSLException, 1 BadMACException, 2 an internal error.
 * It is an SSLException because methods declared to throw SSLException
 * (HandshakeParams, ServerKeyExchange) throw it.
 */
public class AlertException extends SSLException {

	private Alert alertTLS1;
	private Alert alertSSL3;
	private Alert alertSSL_TLS;
	private int exceptionType;

	/**
	 * @param msg description of the failure
	 * @param key "TLS1", "SSL3" or "SSL_TLS"
	 * @param alert alert to send under that key
	 */
	public AlertException(String msg, String key, Alert alert) {
		// Type 0: the catcher rethrows an SSLException.
		this(msg, key, alert, 0);
	}

	/**
	 * @param msg description of the failure
	 * @param key "TLS1", "SSL3" or "SSL_TLS"
	 * @param alert alert to send under that key
	 * @param type 0 SSLException, 1 BadMACException, 2 internal error
	 */
	public AlertException(String msg, String key, Alert alert, int type) {
		super(msg);
		exceptionType = type;
		// With an unknown key no alert is stored, and all three getters return null.
		addAlert(key, alert);
	}

	/**
	 * Sets the alert for a protocol key; unknown keys are ignored.
	 * @param key "TLS1", "SSL3" or "SSL_TLS"
	 * @param alert alert to send under that key
	 */
	public void addAlert(String key, Alert alert) {
		// A later call with the same key replaces the earlier alert. Keys are case-sensitive.
		if ("TLS1".equals(key))
			alertTLS1 = alert;
		else if ("SSL3".equals(key))
			alertSSL3 = alert;
		else if ("SSL_TLS".equals(key))
			alertSSL_TLS = alert;
	}

	/** @return the alert for TLS 1.0, or null */
	public Alert getAlertTLS1() {
		return alertTLS1;
	}

	/** @return the alert for SSL 3.0, or null */
	public Alert getAlertSSL3() {
		return alertSSL3;
	}

	/** @return the alert for either protocol, or null */
	public Alert getAlertSSL_TLS() {
		return alertSSL_TLS;
	}

	/** @return 0 SSLException, 1 BadMACException, 2 internal error */
	public int getExceptionType() {
		return exceptionType;
	}
}
