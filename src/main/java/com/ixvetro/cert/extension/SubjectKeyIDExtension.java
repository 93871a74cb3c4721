/*
 * Holds a subject key identifier certificate extension, whose value is a DER octet string wrapping
 * the key ID bytes. A byte-array constructor encodes the ID at once. A stream constructor defers
 * decoding until getSubjectKeyID or toString first needs keyID, and the inherited isDecoded flag
 * tracks this.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class SubjectKeyIDExtension extends X509Extension {
  private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

  private byte[] keyID = null;

  public SubjectKeyIDExtension() {
    super(TYPE);
  }

  public SubjectKeyIDExtension(byte[] id) {
    this(id, false);
  }

  public SubjectKeyIDExtension(byte[] id, boolean critical) {
    super(TYPE, critical);

    keyID = id;
    // toByteArray also sets isDecoded, so later reads return keyID without parsing the stored
    // value again.
    setValue(toByteArray());
  }

  public SubjectKeyIDExtension(InputStream in) throws IOException {
    super(in);
  }

  public byte[] getSubjectKeyID() {
    if (!isDecoded) decodeValue();
    return keyID;
  }

  private byte[] toByteArray() {
    byte[] dest = Utils.toBytes(new ASN1OctetString(keyID));
    isDecoded = true;
    return dest;
  }

  private void decodeValue() {
    try {
      keyID = ASN1OctetString.inputValue(new UnsyncByteArrayInputStream(getValue()));
    }
    catch (IOException e) {
      // Malformed value bytes surface as an unchecked IllegalStateException, so getSubjectKeyID
      // and toString declare no checked exception.
      throw new IllegalStateException(e.toString());
    }

    isDecoded = true;
  }

  public String toString() {
    if (!isDecoded) decodeValue();

    return new StringBuffer("subjectKeyIDExtension ").
           append("{oid = ").append(TYPE.toStringCompact()).
           append(", critical = ").append(getCritical()).
           append(", value = ").
           append(getSubjectKeyID() != null ? Utils.toHexString(getSubjectKeyID()) : "").
           append("}").toString();
  }
}
