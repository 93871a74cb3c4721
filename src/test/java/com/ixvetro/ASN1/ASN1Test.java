/*
 * Checks the ASN.1 layer by decoding fixed hex encodings and comparing the results with expected
 * values and with re-encodings. One DER sequence covering many universal types is read two ways:
 * whole into an object tree, and element by element through the sequence, set and constructed
 * input streams. Those streams must be read in the order of the encoded elements and closed with
 * terminate once their body is used up. Other tests cover BER indefinite lengths and chunked
 * strings re-encoded as DER, short and long length forms, multi-byte identifier arcs, and the
 * errors raised for a malformed identifier or an unread body.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.*;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.InputStream;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;

public class ASN1Test {

	/**
	 * Spaces are removed first so that expected encodings can be written grouped by element; each
	 * call reads from a fresh stream.
	 */
	private static InputStream in(String hex) {
		return new java.io.ByteArrayInputStream(Utils.fromHexString(hex.replace(" ", "")));
	}

	/**
	 * Encodes through Utils.toBytes, so the assertions compare the exact bytes, written as hex
	 * text.
	 */
	private static String hex(ASN1Object o) {
		return Utils.toHexString(Utils.toBytes(o));
	}

	/**
	 * The elements appear in the order that the tests below read and index them, so adding,
	 * removing or reordering one means changing those tests and the sequence header in DER.
	 */
	private static final String DER_BODY =
		  "02020080" + "0201ff"                         // INTEGER 128, INTEGER -1
		+ "06092a864886f70d01010b"                      // OID 1.2.840.113549.1.1.11
		+ "0303066e40"                                  // BIT STRING, 10 bits
		+ "0403010203" + "0101ff" + "0500"              // OCTET STRING, TRUE, NULL
		+ "130454657374" + "0c02c3a9"                   // PrintableString "Test", UTF8String
		+ "1603614062" + "1e0203a9"                     // IA5String "a@b", BMPString
		+ "170d3439313233313233353935395a"              // UTCTime 491231235959Z
		+ "180f32303530303130313030303030305a"          // GeneralizedTime 20500101000000Z
		+ "a003020105" + "8102abcd"                     // [0] EXPLICIT INTEGER 5, [1] IMPLICIT OCTETS
		+ "3106020101020102"                            // SET { 1, 2 }
		+ "12023132";                                   // NumericString "12"
	/**
	 * The header's length must equal the byte count of DER_BODY, so any edit to the body needs a
	 * matching change here.
	 */
	private static final String DER = "3069" + DER_BODY;

	/** DER in, objects out, and the same DER back, also when re-encoded from the parts. */
	@Test
	public void decodesDerAndEncodesItBack() throws Exception {
		ASN1Sequence seq = (ASN1Sequence) ASN1Utils.inputASN1Object(in(DER));
		// Seventeen is the number of elements listed in DER_BODY.
		assertEquals(17, seq.size());
		assertEquals(BigInteger.valueOf(128), ((ASN1Integer) seq.elementAt(0)).getValue());
		assertTrue(((ASN1Integer) seq.elementAt(1)).equals(-1));
		assertEquals("1.2.840.113549.1.1.11", ((ASN1ObjectID) seq.elementAt(2)).toStringCompact());
		ASN1BitString bits = (ASN1BitString) seq.elementAt(3);
		assertEquals(10, bits.bitLength());
		assertTrue(bits.testBit(1) && !bits.testBit(0) && bits.testBit(9));
		assertArrayEquals(new byte[] {1, 2, 3}, ((ASN1OctetString) seq.elementAt(4)).getValue());
		assertTrue(((ASN1Boolean) seq.elementAt(5)).getValue());
		assertTrue(seq.elementAt(6) instanceof ASN1Null);
		assertEquals("Test", ((ASN1String) seq.elementAt(7)).getValue());
		assertEquals("\u00e9", ((ASN1String) seq.elementAt(8)).getValue());
		assertEquals("a@b", ((ASN1String) seq.elementAt(9)).getValue());
		assertEquals("\u03a9", ((ASN1String) seq.elementAt(10)).getValue());
		assertEquals(Date.from(Instant.parse("2049-12-31T23:59:59Z")), ((ASN1Date) seq.elementAt(11)).getValue());
		assertEquals(Date.from(Instant.parse("2050-01-01T00:00:00Z")), ((ASN1Date) seq.elementAt(12)).getValue());
		ASN1GenericConstructed explicit = (ASN1GenericConstructed) seq.elementAt(13);
		assertEquals(0, explicit.getTag());
		assertEquals(5, ((ASN1Integer) explicit.elementAt(0)).intValue());
		ASN1GenericPrimitive implicit = (ASN1GenericPrimitive) seq.elementAt(14);
		assertArrayEquals(new byte[] {(byte) 0xab, (byte) 0xcd},
			((ASN1OctetString) implicit.withTag(ASN1Tag.OCTET_STRING)).getValue());
		assertEquals(2, ((ASN1Set) seq.elementAt(15)).size());
		assertEquals("12", ((ASN1String) seq.elementAt(16)).getValue());

		// There are two round trips: the parsed object written back, and a new sequence built from
		// its elements. Both must give the input bytes unchanged.
		assertEquals(DER, hex(seq));
		assertEquals(DER, hex(new ASN1Sequence(seq.elements())));
	}

	/** The same input read element by element through the constructed input streams. */
	@Test
	public void readsDerThroughConstructedStreams() throws Exception {
		// The trailing byte lies outside the sequence, so the later hasMoreData and terminate
		// checks show that the stream stops at the sequence's own length.
		ASN1SequenceInputStream s = new ASN1SequenceInputStream(in(DER + "ff"));
		assertEquals(128, new ASN1Integer(s).intValue());
		assertEquals(BigInteger.ONE.negate(), ASN1Integer.inputValue(s));
		assertArrayEquals(new int[] {1, 2, 840, 113549, 1, 1, 11}, ASN1ObjectID.inputValue(s));
		assertArrayEquals(new byte[] {0x6e, 0x40}, ASN1BitString.inputValue(s));
		assertArrayEquals(new byte[] {1, 2, 3}, ASN1OctetString.inputValue(s));
		assertTrue(ASN1Boolean.inputValue(s));
		new ASN1Null(s);
		// Skips the four strings at indexes 7 to 10 without checking their values.
		for (int i = 0; i < 4; ++i) ASN1String.inputValue(s);
		ASN1Date.inputValue(s);
		// getCurrentTag shows the tag of the next element without consuming it.
		assertEquals(ASN1Tag.GENERALIZED_TIME, s.getCurrentTag());
		ASN1Date.inputValue(s);
		ASN1ConstructedInputStream explicit = new ASN1ConstructedInputStream(s, 0);
		assertEquals(5, ASN1Integer.inputValue(explicit).intValue());
		// Closing the explicit [0] wrapper returns to the parent stream, whose next tag is the
		// context tag 1 of the implicit element.
		explicit.terminate();
		assertEquals(1, s.getCurrentTag());
		// Retagging the pending element as OCTET STRING lets the implicit [1] value be read by the
		// octet string reader.
		s.setCurrentTag(ASN1Tag.OCTET_STRING);
		assertEquals("abcd", Utils.toHexString(ASN1OctetString.inputValue(s)));
		ASN1SetInputStream set = new ASN1SetInputStream(s);
		assertEquals(1, ASN1Integer.inputValue(set).intValue());
		assertTrue(set.hasMoreData());
		assertEquals(2, ((ASN1Integer) ASN1Utils.inputASN1Object(set)).intValue());
		// A tag of -1 means that the set body is used up.
		assertEquals(-1, set.getCurrentTag());
		set.terminate();
		assertEquals("12", ASN1String.inputValue(s));
		assertFalse(s.hasMoreData());
		s.terminate();
	}

	/** BER indefinite length and constructed strings decode, and encode as DER. */
	@Test
	public void decodesBerIndefiniteAndConstructedValues() throws Exception {
		String ber = "3080"
			+ "2480 040201 02 040103 0000"                  // OCTET STRING in two chunks
			+ "3308 13024142 13024344"                      // PrintableString in two chunks
			+ "020107"
			+ "0000";
		ASN1Sequence seq = new ASN1Sequence(in(ber));
		assertArrayEquals(new byte[] {1, 2, 3}, ((ASN1OctetString) seq.elementAt(0)).getValue());
		assertEquals("ABCD", ((ASN1String) seq.elementAt(1)).getValue());
		// The re-encoding uses a definite length and writes each chunked string as one primitive
		// value.
		assertEquals("300e" + "0403010203" + "13044142434" + "4" + "020107", hex(seq));
	}

	@Test
	public void lengthsUseShortAndLongForms() throws Exception {
		assertEquals("047f", hex(new ASN1OctetString(new byte[127])).substring(0, 4));
		assertEquals("048180", hex(new ASN1OctetString(new byte[128])).substring(0, 6));
		assertEquals("0482012c", hex(new ASN1OctetString(new byte[300])).substring(0, 8));
		// 300 content bytes plus a 4-byte header (tag, 0x82 and two length bytes) gives 304.
		assertEquals(304, new ASN1OctetString(new byte[300]).length());
		ASN1Header h = new ASN1Header(in("0482012c"));
		assertEquals(300, h.getBodyLength());
		assertEquals(4, h.length());
		// a parsed sequence repeats a non-minimal length as read, until it is changed
		ASN1Sequence seq = new ASN1Sequence(in("30 81 03 020105"));
		assertEquals("3081030201" + "05", hex(seq));
		seq.addElement(new ASN1Null());
		// Adding an element drops the length that was read, so the header is rebuilt in the
		// minimal short form.
		assertEquals("3005020105" + "0500", hex(seq));
	}

	@Test
	public void objectIdArcsAbove127UseBase128() throws Exception {
		ASN1ObjectID oid = new ASN1ObjectID("2.999.3");
		assertEquals("0603883703", hex(oid));
		assertEquals(oid, new ASN1ObjectID(in("0603883703")));
		assertEquals("06062a864886f70d", hex(new ASN1ObjectID(ASN1Utils.rsaID)));
		assertTrue(new ASN1ObjectID(in("06062a864886f70d")).equals(new int[] {1, 2}, 840, 113549));
		try {
			// An empty arc between two dots is refused with InvalidFormatException.
			new ASN1ObjectID("1.2..3");
			fail();
		}
		catch (InvalidFormatException expected) { }
	}

	@Test
	public void terminateRefusesUnreadBody() throws Exception {
		ASN1SequenceInputStream s = new ASN1SequenceInputStream(in("3006 020101 020102"));
		// Only the first of the two integers is read, so terminate finds unread bytes in the body.
		ASN1Integer.inputValue(s);
		try {
			s.terminate();
			fail();
		}
		catch (ASN1FormatException expected) { }
		try {
			// The input has a SEQUENCE tag, not a SET tag, so the set stream refuses it when it is
			// constructed.
			new ASN1SetInputStream(in("3000"));
			fail();
		}
		catch (ASN1FormatException expected) { }
	}
}
