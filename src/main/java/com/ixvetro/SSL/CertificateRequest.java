package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * CertificateRequest handshake message (type 13):
 * <pre>
 * ClientCertificateType certificate_types&lt;1..2^8-1&gt;;
 * DistinguishedName certificate_authorities&lt;3..2^16-1&gt;;
 * </pre>
 * where each DistinguishedName is the DER of an X500Name with a 2-byte length.
 */
class CertificateRequest extends HandshakeBody {

	private byte[] certTypes;
	private X500Name[] cas;

	/**
	 * Reads a received request.
	 * @param is the handshake data
	 */
	public CertificateRequest(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * A request to send.
	 * @param certTypes accepted certificate types (rsa_sign 1, dss_sign 2, ...)
	 * @param cas names of accepted certificate authorities; null for none
	 */
	public CertificateRequest(byte[] certTypes, X500Name[] cas) {
		this.certTypes = certTypes;
		// Null becomes an empty array, so cas(), output and length never see null.
		this.cas = cas == null ? new X500Name[0] : cas;
	}

	/** @return 13 */
	public int getHandshakeType() {
		return CERTIFICATE_REQUEST;
	}

	/** @return the accepted authorities' names, never null */
	public X500Name[] cas() {
		return cas;
	}

	/** Reads the types and the names. */
	public void input(InputStream is) throws IOException {
		// The count byte is unsigned, so up to 255 types.
		certTypes = Utils.inputBytes(is, Utils.inputByte(is) & 0xff);
		// The names list has its own 2-byte length, and names are read only from that slice, so
		// inner lengths are bounded by the list.
		byte[] list = Utils.inputBytes(is, Utils.inputShort(is) & 0xffff);
		UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(list);
		Vector names = new Vector();
		while (in.available() > 0) {
			// Each name is a 2-byte length followed by that many DER bytes.
			byte[] der = Utils.inputBytes(in, Utils.inputShort(in) & 0xffff);
			names.addElement(new X500Name(new UnsyncByteArrayInputStream(der)));
		}
		cas = new X500Name[names.size()];
		names.copyInto(cas);
	}

	/** Writes the types and the names. */
	public void output(OutputStream os) throws IOException {
		// The count is one byte, so at most 255 types fit.
		os.write(certTypes.length);
		os.write(certTypes);
		// The list length is the sum of each name's 2-byte prefix plus its DER. Names of 50 and 60
		// bytes give 114.
		int total = 0;
		for (int i = 0; i < cas.length; i++)
			total += 2 + cas[i].length();
		Utils.outputShort(total, os);
		for (int i = 0; i < cas.length; i++) {
			Utils.outputShort(cas[i].length(), os);
			cas[i].output(os);
		}
	}

	/** @return the number of bytes output writes */
	public int length() {
		// One count byte, the types, and two bytes for the list length.
		int len = 1 + certTypes.length + 2;
		for (int i = 0; i < cas.length; i++)
			len += 2 + cas[i].length();
		return len;
	}

	/** @return the types and names */
	public String toString() {
		StringBuffer sb = new StringBuffer("certTypes = ").append(Utils.toHexString(certTypes)).append(", CAs = {");
		for (int i = 0; i < cas.length; i++)
			sb.append(i == 0 ? "" : "; ").append(cas[i]);
		return sb.append("}").toString();
	}
}
