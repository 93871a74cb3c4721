package com.ixvetro.SSL;

import com.ixvetro.utils.IntConstant;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Alert message (content type 21): one level byte and one description byte.
 * Levels and errors are canonical instances, compared with ==.
 */
public class Alert extends Message {

	/** Alert level; the instances are canonical. */
	public static final class Level extends IntConstant {
		/** warning (1) */
		public static final Level WARNING = new Level(1);
		/** fatal (2) */
		public static final Level FATAL = new Level(2);

		/**
		 * Private so that the two known levels exist only as the shared instances.
		 */
		private Level(int value) {
			super(value);
		}

		/**
		 * @param value level byte
		 * @return the canonical level, or a new one for an unknown value
		 */
		public static Level getInstance(int value) {
			// Known values return the shared instances, so == works for them. An unknown value
			// gets a new instance on every call, and two such instances are never == even with the
			// same number.
			if (value == 1)
				return WARNING;
			if (value == 2)
				return FATAL;
			return new Level(value);
		}

		/** @return "warning", "fatal" or the number */
		public String toString() {
			return this == WARNING ? "warning" : this == FATAL ? "fatal" : String.valueOf(getValue());
		}
	}

	/** Alert description (SSL 3.0 and RFC 2246); the instances are canonical. */
	public static final class Error extends IntConstant {
		/**
		 * Must come before the constants: static initializers run in text order, and each named
		 * constructor appends to this array, which would otherwise still be null.
		 */
		private static Error[] all = new Error[0];

		/** close_notify (0) */
		public static final Error CLOSE_NOTIFY = new Error(0, "close_notify");
		/** unexpected_message (10) */
		public static final Error UNEXPECTED_MESSAGE = new Error(10, "unexpected_message");
		/** bad_record_mac (20) */
		public static final Error BAD_RECORD_MAC = new Error(20, "bad_record_mac");
		/** decryption_failed (21, TLS) */
		public static final Error DECRYPTION_FAILED = new Error(21, "decryption_failed");
		/** record_overflow (22, TLS) */
		public static final Error RECORD_OVERFLOW = new Error(22, "record_overflow");
		/** decompression_failure (30) */
		public static final Error DECOMPRESSION_FAILURE = new Error(30, "decompression_failure");
		/** handshake_failure (40) */
		public static final Error HANDSHAKE_FAILURE = new Error(40, "handshake_failure");
		/** no_certificate (41, SSL 3.0 only) */
		public static final Error NO_CERTIFICATE = new Error(41, "no_certificate");
		/** bad_certificate (42) */
		public static final Error BAD_CERTIFICATE = new Error(42, "bad_certificate");
		/** unsupported_certificate (43) */
		public static final Error UNSUPPORTED_CERTIFICATE = new Error(43, "unsupported_certificate");
		/** certificate_revoked (44) */
		public static final Error CERTIFICATE_REVOKED = new Error(44, "certificate_revoked");
		/** certificate_expired (45) */
		public static final Error CERTIFICATE_EXPIRED = new Error(45, "certificate_expired");
		/** certificate_unknown (46) */
		public static final Error CERTIFICATE_UNKNOWN = new Error(46, "certificate_unknown");
		/** illegal_parameter (47) */
		public static final Error ILLEGAL_PARAMETER = new Error(47, "illegal_parameter");
		/** unknown_ca (48, TLS) */
		public static final Error UNKNOWN_CA = new Error(48, "unknown_ca");
		/** access_denied (49, TLS) */
		public static final Error ACCESS_DENIED = new Error(49, "access_denied");
		/** decode_error (50, TLS) */
		public static final Error DECODE_ERROR = new Error(50, "decode_error");
		/** decrypt_error (51, TLS) */
		public static final Error DECRYPT_ERROR = new Error(51, "decrypt_error");
		/** export_restriction (60, TLS) */
		public static final Error EXPORT_RESTRICTION = new Error(60, "export_restriction");
		/** protocol_version (70, TLS) */
		public static final Error PROTOCOL_VERSION = new Error(70, "protocol_version");
		/** insufficient_security (71, TLS) */
		public static final Error INSUFFICIENT_SECURITY = new Error(71, "insufficient_security");
		/** internal_error (80, TLS) */
		public static final Error INTERNAL_ERROR = new Error(80, "internal_error");
		/** user_canceled (90, TLS) */
		public static final Error USER_CANCELED = new Error(90, "user_canceled");
		/** no_renegotiation (100, TLS) */
		public static final Error NO_RENEGOTIATION = new Error(100, "no_renegotiation");

		private final String name;

		/**
		 * Only named errors are registered, so lookup returns just the constants below. Unknown
		 * values made by getInstance pass a null name and are not added.
		 */
		private Error(int value, String name) {
			super(value);
			this.name = name;
			if (name != null) {
				// The array grows by one per constant; after class initialization it holds every
				// named error.
				Error[] more = new Error[all.length + 1];
				System.arraycopy(all, 0, more, 0, all.length);
				more[all.length] = this;
				all = more;
			}
		}

		/**
		 * @param value description byte
		 * @return the canonical error, or a new one for an unknown value
		 */
		public static Error getInstance(int value) {
			// A linear search over the registered errors, first match wins.
			for (int i = 0; i < all.length; i++)
				if (all[i].getValue() == value)
					return all[i];
			// A fresh instance each call, so == against any constant is false, and toString gives
			// the number.
			return new Error(value, null);
		}

		/** @return the specification's name, or the number if unknown */
		public String toString() {
			return name != null ? name : String.valueOf(getValue());
		}
	}

	private Level level;
	private Error error;

	/**
	 * @param level warning or fatal
	 * @param error the description
	 */
	public Alert(Level level, Error error) {
		this.level = level;
		this.error = error;
	}

	/**
	 * Reads an alert.
	 * @param is stream positioned at the level byte
	 */
	Alert(InputStream is) throws IOException {
		input(is);
	}

	/** @return 21 */
	public int getType() {
		return 21;
	}

	/** @return the alert level */
	public Level getLevel() {
		return level;
	}

	/** @return the alert description */
	public Error getError() {
		return error;
	}

	/** Reads the level and description bytes. */
	public void input(InputStream is) throws IOException {
		// Masking turns the byte into 0..255, so 0xFF is looked up as 255 rather than -1. Level is
		// read first, then description, as they are written.
		level = Level.getInstance(Utils.inputByte(is) & 0xff);
		error = Error.getInstance(Utils.inputByte(is) & 0xff);
	}

	/** Writes the level and description bytes. */
	public void output(OutputStream os) throws IOException {
		// write keeps only the low 8 bits of each value.
		os.write(level.getValue());
		os.write(error.getValue());
	}

	/** @return 2 */
	public int length() {
		return 2;
	}

	/** @return level and description */
	public String toString() {
		return "Alert: " + level + " " + error;
	}
}
