/*
 * Collects the object identifiers used to read and write PKIX certificates, certificate requests
 * and CRLs as shared constants: distinguished-name attribute types, PKCS #9 attributes,
 * certificate and CRL extension types, access methods, hold instructions, policy qualifiers, key
 * purposes and two vendor extension roots. Most are built from a parent identifier plus trailing
 * arcs, so each subtree root is declared once and its children derive from it. Interface fields
 * are implicitly public, static and final and are initialized once, in textual order.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/** Constant OIDs used by PKIX certificates and CRLs.
 *
 */
public interface PKIX
{
    /**
     * Shared prefix for the directory attribute types below; its arcs come from ASN1Utils, so
     * every id_at constant depends on that array.
     */
    static final int[] id_at = ASN1Utils.attrTypeID;
    /// common Distinguished name components
    static public final ASN1ObjectID id_at_commonName = new ASN1ObjectID(id_at,3);
    static public final ASN1ObjectID id_at_localityName = new ASN1ObjectID(id_at,7);
    static public final ASN1ObjectID id_at_stateOrProvinceName = new ASN1ObjectID(id_at,8);
    static public final ASN1ObjectID id_at_organizationName = new ASN1ObjectID(id_at,10);
    static public final ASN1ObjectID id_at_organizationalUnitName = new ASN1ObjectID(id_at,11);
    static public final ASN1ObjectID id_at_countryName = new ASN1ObjectID(id_at,6);
    /**
     * Unlike its neighbours this attribute hangs off the PKCS prefix with two further arcs, 9 then
     * 1, rather than off id_at.
     */
    static public final ASN1ObjectID emailAddress = new ASN1ObjectID(ASN1Utils.pkcsID,9,1);
	
	/// extension request attribute in pkcs-9
	static public final ASN1ObjectID extensionRequest = 
	new ASN1ObjectID(ASN1Utils.pkcsID,9,14);


	/**
	 * The name-part attributes use arcs 41 to 44 under id_at, while surname is 4 and title is 12.
	 */
	static public final ASN1ObjectID id_at_name = new ASN1ObjectID(id_at,41);
	static public final ASN1ObjectID id_at_surname = new ASN1ObjectID(id_at,4);
	
	static public final ASN1ObjectID id_at_givenName = new ASN1ObjectID(id_at,42);
	static public final ASN1ObjectID id_at_initials = new ASN1ObjectID(id_at,43);
	static public final ASN1ObjectID id_at_generationQualifier = 
	new ASN1ObjectID(id_at,44);
	static public final ASN1ObjectID id_at_title = new ASN1ObjectID(id_at,12);
	static public final ASN1ObjectID id_at_dnQualifier = new ASN1ObjectID(id_at,46);
	
	static public final ASN1ObjectID id_at_serialNumber = new ASN1ObjectID(id_at,5);

	/**
	 * Given as a full dotted string because its root lies outside every prefix declared in this
	 * interface.
	 */
	static public final ASN1ObjectID id_domainComponent =
	new ASN1ObjectID("0.9.2342.19200300.100.1.25");

    /**
     * Root of the PKIX arc that id_pe, id_qt, id_kp and id_ad derive from; for example, id_pe is
     * 1.3.6.1.5.5.7.1 and id_ad is 1.3.6.1.5.5.7.48.
     */
    static public final ASN1ObjectID id_pkix = new ASN1ObjectID("1.3.6.1.5.5.7");

    static public final ASN1ObjectID id_pe = new ASN1ObjectID(id_pkix,1);
    static public final ASN1ObjectID id_qt = new ASN1ObjectID(id_pkix,2);
    static public final ASN1ObjectID id_kp = new ASN1ObjectID(id_pkix,3);

    static public final ASN1ObjectID id_ad = new ASN1ObjectID(id_pkix,48);
    static public final ASN1ObjectID id_ad_ocsp = new ASN1ObjectID(id_ad,1);
    static public final ASN1ObjectID id_ad_caIssuers = new ASN1ObjectID(id_ad,2);

    /**
     * Root for the certificate and CRL extension types below, each adding a single arc; for
     * example, keyUsage at 15 gives 2.5.29.15.
     */
    static public final ASN1ObjectID id_ce = new ASN1ObjectID("2.5.29");
    static public final ASN1ObjectID id_ce_subjectKeyIdentifier = new ASN1ObjectID(id_ce,14);
    static public final ASN1ObjectID id_ce_keyUsage = new ASN1ObjectID(id_ce,15);
    static public final ASN1ObjectID id_ce_subjectAltName = new ASN1ObjectID(id_ce,17);
    static public final ASN1ObjectID id_ce_issuerAltName = new ASN1ObjectID(id_ce,18);
    static public final ASN1ObjectID id_ce_basicConstraints = new ASN1ObjectID(id_ce,19);
    static public final ASN1ObjectID id_ce_cRLNumber = new ASN1ObjectID(id_ce,20);
    static public final ASN1ObjectID id_ce_cRLReason = new ASN1ObjectID(id_ce,21);
    static public final ASN1ObjectID id_ce_holdInstructionCode = new ASN1ObjectID(id_ce,23);
    static public final ASN1ObjectID id_ce_invalidityDate = new ASN1ObjectID(id_ce,24);
    static public final ASN1ObjectID id_ce_deltaCRLIndicator = new ASN1ObjectID(id_ce,27);
    static public final ASN1ObjectID id_ce_issuingDistributionPoint = new ASN1ObjectID(id_ce,28);
    static public final ASN1ObjectID id_ce_certificateIssuer = new ASN1ObjectID(id_ce,29);
    static public final ASN1ObjectID id_ce_nameConstraints = new ASN1ObjectID(id_ce,30);
    static public final ASN1ObjectID id_ce_cRLDistributionPoints = new ASN1ObjectID(id_ce,31);
    static public final ASN1ObjectID id_ce_certificatePolicies = new ASN1ObjectID(id_ce,32);
    static public final ASN1ObjectID id_ce_authorityKeyIdentifier = new ASN1ObjectID(id_ce,35);
    static public final ASN1ObjectID id_ce_policyConstraints = new ASN1ObjectID(id_ce,36);
    static public final ASN1ObjectID id_ce_extKeyUsage = new ASN1ObjectID(id_ce,37);

    /**
     * Must stay after id_pe, because an interface constant may not refer by simple name to one
     * initialized later; this yields 1.3.6.1.5.5.7.1.1.
     */
    static public final ASN1ObjectID id_pe_authorityInfoAccess = new ASN1ObjectID(id_pe,1);

    /**
     * Root for the three hold-instruction codes, numbered 1 to 3 beneath it.
     */
    static public final ASN1ObjectID holdInstruction = new ASN1ObjectID("1.2.840.10040.2");
    static public final ASN1ObjectID id_holdinstruction_none = new ASN1ObjectID(holdInstruction,1);
    static public final ASN1ObjectID id_holdinstruction_callissuer = new ASN1ObjectID(holdInstruction,2);
    static public final ASN1ObjectID id_holdinstruction_reject = new ASN1ObjectID(holdInstruction,3);

    // policy identifiers 
    static public final ASN1ObjectID anyPolicy = new ASN1ObjectID(id_ce_certificatePolicies,0);

    /**
     * Policy qualifier types under id_qt, giving 1.3.6.1.5.5.7.2.1 and 1.3.6.1.5.5.7.2.2.
     */
    static public final ASN1ObjectID id_qt_cps = new ASN1ObjectID(id_qt,1);
    static public final ASN1ObjectID id_qt_unotice = new ASN1ObjectID(id_qt,2);

    //
    // key purposes
    //
    static public final ASN1ObjectID id_kp_serverAuth = new ASN1ObjectID(id_kp,1);
    /**
     * Arcs 5 to 7 are not defined here; timeStamping is arc 8, giving 1.3.6.1.5.5.7.3.8.
     */
    static public final ASN1ObjectID id_kp_clientAuth = new ASN1ObjectID(id_kp,2);
    static public final ASN1ObjectID id_kp_codeSigning = new ASN1ObjectID(id_kp,3);
    static public final ASN1ObjectID id_kp_emailProtection = new ASN1ObjectID(id_kp,4);
    static public final ASN1ObjectID id_kp_timeStamping = new ASN1ObjectID(id_kp,8);

    /** The OID tree root for Netscape certificate extensions
     */
    static public final ASN1ObjectID id_netscape_ce = 
	new ASN1ObjectID(ASN1Utils.netscapeID,1);
    /**
     * First Netscape extension type, one arc below id_netscape_ce, whose own prefix comes from
     * ASN1Utils.
     */
    static public final ASN1ObjectID id_netscape_ce_type = 
	new ASN1ObjectID(id_netscape_ce,1);

    /** The OID tree root for SET certificate extensions
     */
    static public final ASN1ObjectID id_set_ce = 
	new ASN1ObjectID("2.23.42.7");
    static public final ASN1ObjectID id_set_ce_type = 
	new ASN1ObjectID(id_set_ce,1);

}
