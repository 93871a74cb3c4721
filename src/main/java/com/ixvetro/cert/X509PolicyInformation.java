/*
 * Holds one certificate policy entry: a policy OID plus an optional list of qualifiers, each kept
 * as a two-element SEQUENCE of qualifier OID and qualifier value. Qualifiers are built by
 * addCPSPointer and addUserNotice, which both go through addPolicyQualifier, or read back by
 * input. The encoded SEQUENCE is cached in contents by outputASN1 and cleared whenever a qualifier
 * is added or input is read.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public
class X509PolicyInformation implements ASN1Object {

  private ASN1ObjectID id;
  /**
   * Null means no qualifiers field; an empty non-null Vector still encodes as an empty SEQUENCE.
   */
  private Vector policyQualifiers;

  private ASN1Sequence contents;	// cached ASN1 representation

  public
  X509PolicyInformation()
  { }
    
  public
  X509PolicyInformation(ASN1ObjectID id)
  {
    this.id = id;
  }

  public
  X509PolicyInformation(ASN1ObjectID id,
			Vector policyQualifiers)
  {
    this.id = id;
    this.policyQualifiers = policyQualifiers;
  }

  public
  X509PolicyInformation(InputStream in)
    throws IOException
  {
    input(in);
  }

  public void
  addPolicyQualifier(ASN1ObjectID id,
		     ASN1Object qual)
  {
    // Requires the policy id to be set before qualifiers are added; for anyPolicy only the CPS and
    // user notice qualifier types are accepted.
    if (this.id.equals(PKIX.anyPolicy)) {
      if (!id.equals(PKIX.id_qt_cps)
	  && !id.equals(PKIX.id_qt_unotice)) {
	throw new IllegalArgumentException("Illegal qualifier type for anyPolicy policy");
      }
    }
    ASN1Sequence pqs = new ASN1Sequence();
    pqs.addElement(id);
    pqs.addElement(qual);
    // Created on the first qualifier, so a policy without qualifiers keeps null and omits the
    // field.
    if (policyQualifiers == null)
      policyQualifiers = new Vector();
    policyQualifiers.addElement(pqs);
    reset();
  }

  public void
  addCPSPointer(String url)
  {
    addPolicyQualifier(PKIX.id_qt_cps,
		       new ASN1String(url, ASN1Tag.IA5_STRING));
  }

  public void
  addUserNotice(String organization,
		int[] noticeNumbers,
		String explicitText)
  {
    // XOR rejects one without the other: an organization with null noticeNumbers throws, and so do
    // noticeNumbers with a null organization.
    if (organization == null ^ noticeNumbers == null) {
      throw new IllegalArgumentException("Both or neither of organization and noticeNumbers must be present");
    }
    // After the previous check, this means neither a notice reference nor explicit text was given.
    if (organization == null && explicitText == null)
      throw new IllegalArgumentException("No user notice content given");
    ASN1Sequence unotice = new ASN1Sequence();
    if (organization != null) {
      ASN1Sequence noticeRef = new ASN1Sequence();
      noticeRef.addElement(new ASN1String(organization));
      ASN1Sequence numbers = new ASN1Sequence();
      // For noticeNumbers {1, 2} this builds SEQUENCE { organization, SEQUENCE { INTEGER 1,
      // INTEGER 2 } } as the notice reference.
      int nnums = noticeNumbers.length;
      for (int i = 0; i < nnums; i++)
	numbers.addElement(new ASN1Integer(noticeNumbers[i]));
      noticeRef.addElement(numbers);
      unotice.addElement(noticeRef);
    }
    if (explicitText != null)
      unotice.addElement(new ASN1String(explicitText));
    addPolicyQualifier(PKIX.id_qt_unotice, unotice);
  }
  
  public ASN1ObjectID getID()
  {
    return id;
  }

  public Vector getPolicyQualifiers()
  {
    return policyQualifiers;
  }

  public void
  input(InputStream in)
    throws IOException
  {
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    id = new ASN1ObjectID(seq);
    // Anything after the OID is read as one SEQUENCE and its elements kept; otherwise null, so
    // output again omits the field.
    if (seq.hasMoreData())
      policyQualifiers = new ASN1Sequence(seq).elements();
    else
      policyQualifiers = null;
    seq.terminate();
    // Clears the cached encoding so output reflects the newly read fields.
    reset();
  }

  public void
  output(OutputStream out)
    throws IOException
  {
    outputASN1().output(out);
  }

  private ASN1Sequence
  outputASN1()
  {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(id);
      if (policyQualifiers != null)
	seq.addElement(new ASN1Sequence(policyQualifiers));
      contents = seq;
    }  
    return contents;
  }

  public int
  length()
  {
    return outputASN1().length();
  }

  private void
  reset()
  {
    contents = null;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("id = ").append(id);
    // Qualifiers are shown as the hex of their re-encoded SEQUENCE.
    if (policyQualifiers != null)
      buf.append(", policyQualifiers = ")
	.append(Utils.toHexString(Utils.toBytes(
						new ASN1Sequence(
								 policyQualifiers))));
    return buf.toString();
  }
  
}
