/*
 * Represents a CRL revocation reason code as one of nine fixed instances with values 0 to 8,
 * stored in LIST so that LIST[v] has value v. input decodes a DER INTEGER and rejects values
 * outside that range. output and length each build the same primitive wrapper around an
 * ASN1Integer when called, so the reported size matches what is written.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Tag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    removeFromCRL INTEGER ::= 8
*/
public class CRLReason implements ASN1Object {
  public static final CRLReason UNSPECIFIED = new CRLReason(0);
  public static final CRLReason KEY_COMPROMISE = new CRLReason(1);
  public static final CRLReason CA_COMPROMISE = new CRLReason(2);
  public static final CRLReason AFFILIATION_CHANGE = new CRLReason(3);
  public static final CRLReason SUPERSEDED = new CRLReason(4);
  public static final CRLReason CESSATION_OF_OPERATION = new CRLReason(5);
  public static final CRLReason CERTIFICATE_HOLD = new CRLReason(6);
  /**
   * Value 7 has no public constant but keeps LIST indexed by value; toString gives null for it
   * because no label branch matches it.
   */
  private static final CRLReason UNUSED = new CRLReason(7);
  public static final CRLReason REMOVE_FROM_CRL = new CRLReason(8);

  public static final CRLReason LIST[] = new CRLReason[] { UNSPECIFIED,
    KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGE, SUPERSEDED,
    CESSATION_OF_OPERATION, CERTIFICATE_HOLD, UNUSED, REMOVE_FROM_CRL
  };

  private int value;

  private CRLReason(int value) {
    this.value = value;
  }

  public CRLReason(InputStream in) throws IOException {
    input(in);
  }

  public int getValue() { return value; }

  public String toString() {
    if (value == UNSPECIFIED.getValue()) return "UNSPECIFIED";
    else if (value == KEY_COMPROMISE.getValue()) return "KEY COMPROMISE";
    else if (value == CA_COMPROMISE.getValue()) return "CA COMPROMISE";
    else if (value == AFFILIATION_CHANGE.getValue()) return "AFFILIATION CHANGE";
    else if (value == SUPERSEDED.getValue()) return "SUPERSEDED";
    else if (value == CESSATION_OF_OPERATION.getValue()) return "CESSATION OF OPERATION";
    else if (value == CERTIFICATE_HOLD.getValue()) return "CERTIFICATE HOLD";
    else if (value == REMOVE_FROM_CRL.getValue()) return "REMOVE FROM CRL";
    else return null;
  }

  public void input(InputStream in) throws IOException {
    try {
      // The primitive is reinterpreted under the INTEGER tag; if that does not yield an
      // ASN1Integer, the cast fails and is reported below as a format error.
      value = ((ASN1Integer)(new ASN1GenericPrimitive(in)).withTag(ASN1Tag.INTEGER)).intValue();
      // Accepts 0 through 8 inclusive, so 7 passes even though toString has no name for it.
      if (value < UNSPECIFIED.getValue() || value > REMOVE_FROM_CRL.getValue())
        throw new ASN1FormatException("Unrecognized crl reason value");
    }
    catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    }
  }

  public void output(OutputStream out) throws IOException {
    new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0)
      .output(out);
  }

  public int length() {
    return (new ASN1GenericPrimitive(new ASN1Integer(value), 10, 0))
      .length();
  }
}
