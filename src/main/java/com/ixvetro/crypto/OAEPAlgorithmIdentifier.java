/*
 * Wraps the OAEP algorithm identifier and its three parameters: a hash function identifier, a mask
 * generation function identifier and the byte string p. Building from parts encodes them with
 * makeParameters into a sequence of elements tagged 0, 1 and 2, and keeps the parts in fields.
 * Building from an ASN1Object or from a stream goes the other way: decodeParameters reads the
 * stored parameters back into the same three fields. Any malformed shape raises
 * AlgorithmIdentifierException, which input turns into an IOException. clone copies the fields and
 * encodes them again through the parts constructor.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The AlgorithmIdentifier for encryption using OAEP.
 */
public class OAEPAlgorithmIdentifier extends AlgorithmIdentifier {
   static final ASN1ObjectID OAEP_OID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 7);

   /**
    * makeParameters uses this OID to wrap p as an identifier; decodeParameters never checks it and
    * reads only the octet string.
    */
   static final ASN1ObjectID P_OID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 9);

   private byte[] p;

   private AlgorithmIdentifier hashFunc, maskGenFunc;

   public OAEPAlgorithmIdentifier(ASN1Object params) throws AlgorithmIdentifierException {
      super(OAEP_OID, params);
      decodeParameters();
   }

   public OAEPAlgorithmIdentifier(AlgorithmIdentifier hashFunc, AlgorithmIdentifier maskGenFunc,
         byte[] p) {
      super(OAEP_OID, makeParameters(hashFunc, maskGenFunc, p));
      this.hashFunc = hashFunc;
      this.maskGenFunc = maskGenFunc;
      this.p = p;
   }

   /**
    * The fields stay unset until input has read the stream and decoded the parameters.
    */
   public OAEPAlgorithmIdentifier(InputStream is) throws IOException {
      input(is);
   }

   /**
    * Decode the parameters from a Parameter object.
    *
    * @throws AlgorithmIdentifierException if decoding fails.
    */
   private void decodeParameters() throws AlgorithmIdentifierException {
      // This is required to be a constructed type.
      ASN1Sequence encodedParams = (ASN1Sequence) getParameters();

      // The sequence must hold exactly three elements, tagged 0, 1 and 2 in that order; each
      // tagged element must hold exactly one item.
      Vector v = encodedParams.elements();

      if (v.size() != 3) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      // AlgorithmIdentifier hashFunc
      ASN1GenericConstructed hashFuncCT = (ASN1GenericConstructed) v.elementAt(0);
      if (hashFuncCT.getTag() != 0) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      Vector hashFuncElems = hashFuncCT.elements();
      if (hashFuncElems.size() != 1) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      // The item may be a plain two-element sequence of OID and parameters, or an
      // AlgorithmIdentifier that is already built. Both forms set the same field.
      if (hashFuncElems.elementAt(0) instanceof ASN1Sequence) {
         Vector v2 = ((ASN1Sequence) hashFuncElems.elementAt(0)).elements();
         if (v2.size() != 2) {
            throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
         }
         // Position 0 must be an ASN1ObjectID and position 1 an ASN1Object, or the casts fail.
         hashFunc = new AlgorithmIdentifier((ASN1ObjectID) v2.elementAt(0), (ASN1Object) v2
               .elementAt(1));
      } else if (hashFuncElems.elementAt(0) instanceof AlgorithmIdentifier) {
         hashFunc = (AlgorithmIdentifier) hashFuncElems.elementAt(0);
      } else {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }

      // maskGenFunc
      ASN1GenericConstructed maskGenFuncCT = (ASN1GenericConstructed) v.elementAt(1);
      if (maskGenFuncCT.getTag() != 1) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      Vector maskGenFuncElems = maskGenFuncCT.elements();
      if (maskGenFuncElems.size() != 1) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      if (maskGenFuncElems.elementAt(0) instanceof ASN1Sequence) {
         Vector v2 = ((ASN1Sequence) maskGenFuncElems.elementAt(0)).elements();
         if (v2.size() != 2) {
            throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
         }
         maskGenFunc = new AlgorithmIdentifier((ASN1ObjectID) v2.elementAt(0), (ASN1Object) v2
               .elementAt(1));
      } else if (maskGenFuncElems.elementAt(0) instanceof AlgorithmIdentifier) {
         maskGenFunc = (AlgorithmIdentifier) maskGenFuncElems.elementAt(0);
      } else {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }

      // p
      ASN1GenericConstructed pCT = (ASN1GenericConstructed) v.elementAt(2);
      if (pCT.getTag() != 2) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      Vector pElems = pCT.elements();
      if (pElems.size() != 1) {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
      if (pElems.elementAt(0) instanceof ASN1Sequence) {
         Vector v2 = ((ASN1Sequence) pElems.elementAt(0)).elements();
         if (v2.size() != 2) {
            throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
         }
         // In the sequence form the OID at position 0 is skipped and only the octet string becomes
         // p. An empty octet string, which is what makeParameters writes for a null p, decodes to
         // a zero-length array rather than null.
         p = ((ASN1OctetString) v2.elementAt(1)).getValue();
      } else if (pElems.elementAt(0) instanceof AlgorithmIdentifier) {
         p = ((ASN1OctetString) ((AlgorithmIdentifier) pElems.elementAt(0)).getParameters()).getValue();
      } else {
         throw (new AlgorithmIdentifierException("Parameters not formatted correctly"));
      }
   }

   public AlgorithmIdentifier getHashFunc() {
      // Returns the result of clone on the stored identifier, unlike getP, which returns the
      // stored array itself.
      return (AlgorithmIdentifier) hashFunc.clone();
   }

   public AlgorithmIdentifier getMaskGenFunc() {
      return (AlgorithmIdentifier) maskGenFunc.clone();
   }

   public byte[] getP() {
      return p;
   }

   public void input(InputStream is) throws IOException {
      // super.input must run first, because decodeParameters reads the parameters that it sets.
      super.input(is);
      try {
         decodeParameters();
      } catch (AlgorithmIdentifierException e) {
         throw new IOException("Problem decoding the parameters: " + e.getMessage());
      }
   }

   private static ASN1Object makeParameters(AlgorithmIdentifier hashFunc,
         AlgorithmIdentifier maskGenFunc, byte[] p) {
      ASN1Sequence v = new ASN1Sequence();
      // These tags must match the checks in decodeParameters: 0 for the hash, 1 for the mask
      // generation function and 2 for p.
      v.addElement(new ASN1GenericConstructed(hashFunc, 0));
      v.addElement(new ASN1GenericConstructed(maskGenFunc, 1));
      // This substitution affects only the encoding, because p is a local parameter here. The
      // parts constructor still stores null in the field, so getP returns null while the encoding
      // holds an empty octet string.
      if (p == null) {
         p = new byte[0];
      }
      v.addElement(new ASN1GenericConstructed(new AlgorithmIdentifier(P_OID,
            new ASN1OctetString(p)), 2));
      return v;
   }

   /**
    * Clone this object. Objects stored within this object will also be cloned.
    * 
    * @return the clone.
    */
   public Object clone() {
      AlgorithmIdentifier newHashFunc = null;
      AlgorithmIdentifier newMaskGenFunc = null;
      byte[] newP = null;
      if (hashFunc != null) {
         newHashFunc = (AlgorithmIdentifier) this.hashFunc.clone();
      }
      if (maskGenFunc != null) {
         newMaskGenFunc = (AlgorithmIdentifier) this.maskGenFunc.clone();
      }
      if (p != null) {
         newP = (byte[]) this.p.clone();

      }
      // The clone's parameters are rebuilt from the copied fields rather than taken from this
      // object's encoding. For example, a source whose p is null yields a clone whose p is also
      // null, with an empty octet string in its parameters.
      return new OAEPAlgorithmIdentifier(newHashFunc, newMaskGenFunc, newP);

   }

}
