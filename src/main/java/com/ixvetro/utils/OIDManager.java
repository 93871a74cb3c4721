package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgorithmIdentifier;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Manager of type/algorithm to class maps based on an OID key.  For
 * example, the mapping from rsaEncryption {1 2 840 113549 1 1 1} to
 * the class com.ixvetro.crypto.RSApkcs1 or a property class name is
 * maintained.
 * <p>   
 * <pre>
 * Property         value
 * ---------------- ----------------------------
 * useCipher        com.ixvetro.crypto.RSApkcs1
 * cipher           com.ixvetro.crypto.RSApkcs1
 * publicKey        com.ixvetro.crypto.RSAPublicKey
 * privateKey       com.ixvetro.crypto.RSAPrivateKey
 * useSignature     com.ixvetro.crypto.RSAMDSignature
 * keyPairGenerator com.ixvetro.crypto.RSAKeyPairGenerator
 * </pre>
 *
 * OIDManager might be used like this in an implementation of an
 * algorithm that needs a public key:
 * <pre>
 * PublicKey pubKey = (PublicKey)OIDManager.getOIDManager().getMapping(aID.getOID(), "publicKey").newInstance();
 * </pre>
 */
public class OIDManager {

    static private OIDManager defaultOIDManager = null;
    private Hashtable oidmap = new Hashtable();
    private Hashtable attTypemap = new Hashtable();
    private Hashtable attNamemap = new Hashtable();

    protected OIDManager parent = null;

    public static final AlgorithmIdentifier
	cryptokiPrivateKey = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID,2,1));

    public static final AlgorithmIdentifier
	cryptokiPublicKey = new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.ixvetroID,2,2));


    private static final Object lockDefault = new Object();
    static public void setOIDManager(OIDManager newDefault) {
	synchronized (lockDefault) {
	    defaultOIDManager = newDefault;
	}
    }

    /**
     * Built lazily on first use under lockDefault, so concurrent first callers share one instance.
     * A value passed to setOIDManager, including null, replaces it; after null, the next call
     * builds a fresh default.
     */
    static public OIDManager getOIDManager() {
	synchronized (lockDefault) {
	    if (defaultOIDManager == null)
		defaultOIDManager = getDefaultOIDManager();
	} 

	return defaultOIDManager;
    }

    /**
     * Only attribute names are preloaded. Algorithm and extension maps are filled on demand by
     * mapTable.
     */
    static private OIDManager getDefaultOIDManager() {
	OIDManager manager = new OIDManager();
	manager.mapDefaults();
	return manager;
    }

    public OIDManager() {
	super();
    }

    /**
     * A child manager consults p for OIDs, properties and attribute names it does not define
     * itself.
     */
    public OIDManager(OIDManager p) {
	super();
	parent = p;
    }

    /**
     * Define the property (interpreted by some class) named
     * in the keys of properties to be the name of the class 
     * whose string value is in properties.
     * @param id the algorithm or type identified by the OID
     * @param properties the properties to define
     * @return the previous mappings for id as properties
     */
    public Properties setProperties(ASN1ObjectID id, Properties properties) {
	// convert to classes, which also checks them out
	Hashtable newProperties = new Hashtable();
	try {
	    Enumeration keys = properties.keys();
	    while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		newProperties.put(key, Class.forName((String)properties.get(key)));
	    }
	} catch (ClassNotFoundException x) {
	    throw new RuntimeException("" + x);
	}
	// Replaces the whole map for id. Names not present in properties are dropped rather than
	// merged, until defaults refill them on lookup.
	Hashtable oldMap = setMappings(id, newProperties);

	// convert from hashtable of classes to properties
	Properties newProp = new Properties();
	// A null old map gives an empty Properties, not null.
	if (oldMap != null) {
	    Enumeration keys = oldMap.keys();
	    while (keys.hasMoreElements()) {
		String key = (String)keys.nextElement();
		// The old map may hold Class values or String class names put there by setProperty.
		Object value = oldMap.get(key);
		newProp.put(key, value instanceof String ? value : ((Class)value).getName());
	    }
	}
	return newProp;
    }

    /**
     * Define the properties (each name interpreted by some class) as 
     * the mapping newMap and return the previous mapping for id.
     */
    public Hashtable setMappings(ASN1ObjectID id, Hashtable newMap) {
	return (Hashtable) oidmap.put(id, newMap);
    }

    /**
     * Get the Properties for id
     * @param id the algorithm or type identified by the OID
     */
    public Properties getProperties(ASN1ObjectID id) {
	Hashtable map = getMappings(id);
	Properties p = new Properties();
	Enumeration keys = map.keys();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    // Values are Class objects or String class names stored by setProperty. The map used here
	    // may also come from a parent.
	    Object value = map.get(key);
	    p.put(key, value instanceof String ? value : ((Class)value).getName());
	}
	return p;
    }

    /**
     * Return the Hashtable of mapping Strings to Class for id,
     * via parent recursively if necessary.
     */
    public Hashtable getMappings(ASN1ObjectID id) {
	// Lookup order: this manager's own map, then the parent chain, then built-in defaults.
	// Defaults are only filled in by the root manager (no parent), and the new map is stored
	// before mapTable runs, so a repeated lookup for an unknown OID returns the same empty map
	// rather than null.
	Hashtable map = (Hashtable)oidmap.get(id);
	if (map == null && parent != null)
	    map = parent.getMappings(id);
	else if (map == null && parent == null) { // define defaults
	    map = new Hashtable();
	    oidmap.put(id, map);
	    mapTable(id, map);
	    map = (Hashtable)oidmap.get(id);
	}
	return map;
    }

    /**
     * For the algorithm identified by id (e.g. rsaEncryption) specify 
     * what each key in the Properties maps to in the form of a String to 
     * an interpretation (e.g. "useCipher" -> "com.ixvetro.crypto.RSApkcs1")
     * <code>
     * Properties p = new Properties(OIDManager.getOIDManager().getProperties(id));
     * p.put("cipher","com.acme.myCipher"); 
     * OIDManager.getOIDManager().setProperties(id,p);
     * </code>
     * @param id the algorithm or type identified by the OID
     * @param name the property to set
     * @param value the new interpretation
     * @return the old interpretation (as a String)
     */
    public String setProperty(ASN1ObjectID id, String name, String value) {
	String old;
	// Stored as a String, unlike the Class values placed by setMapping. The name is also
	// registered in the attribute maps so getAttributeType and getAttributeName can find it.
	if (name.equals("attributeTypeName")) {
	    setAttributeTypeName(value, id);
	    Hashtable map = (Hashtable) oidmap.get(id);
	    if (map == null) {
		map = new Hashtable();
		oidmap.put(id, map);
	    }
	    return (String) map.put(name, value);
	} else {
	    // A child writes into its own map, never the parent's; the root fills its defaults first.
	    Hashtable map = parent == null ? getMappings(id) : (Hashtable) oidmap.get(id);
	    if (map == null) {
		map = new Hashtable();
		setMappings(id, map);
	    }
	    // Values in a map may be either a String class name (from setProperty) or a Class (from
	    // setMapping and the defaults); readers handle both.
	    Object oldObject = map.put(name, value);
	    if (oldObject == null)
		// result was previously unmapped
		old = null;
	    else if (oldObject instanceof String)
		// result was previously mapped
		old = (String)oldObject;
	    else
		old = ((Class)oldObject).getName();
	}
	return old;
    }

    /**
     * For the algorithm identified by id (e.g. rsaEncryption) specify 
     * the Class that implements it under the name mapName (out of
     * useCipher, cipher, publicKey, etc.)
     *
     * Example of use:

     * <pre>
     *    OIDManager.getOIDManager().setMapping(rsaEncryption, 
     *        "cipher", 
     *        com.acme.myCipherClass);
     * </pre>

     *    or

     * <pre>
     * x =  (java.security.Key)OIDManager.getOIDManager().getMapping(alg.getOID(), "privateKey")
     *                 .newInstance();
     * </pre>

     * @param id the algorithm or type identified by the OID
     * @param mapName name to map as the interpretation of the algorithm 
     * @param cl the new interpretation
     * @return the old interpretation
     */
    public Class setMapping(ASN1ObjectID id, String mapName, Class cl) {
	// As in setProperty, a child writes into its own map, never the parent's.
	Hashtable map = parent == null ? getMappings(id) : (Hashtable) oidmap.get(id);
	if (map == null) {
	    map = new Hashtable();
	    setMappings(id, map);
	}
	Object oldObject = map.put(mapName, cl);
	if (oldObject == null)
	    // result was previously unmapped
	    return null;
	else if (oldObject instanceof String) {

	    // result was previously mapped with a property name
	    try {
		// A String left by setProperty is resolved only now. An unknown name throws even though
		// the new mapping has already been stored.
		return Class.forName((String)oldObject);
	    } catch (ClassNotFoundException x) {
		throw new RuntimeException(x.toString());
	    }

	} else {

	    return (Class)oldObject;

	}
    }

    /**
     * For the algorithm identified by id (e.g. rsaEncryption) returns 
     * a String that describes the interpretation specified for
     * name (e.g. "useCipher" -&gt; "com.ixvetro.crypto.RSApkcs1").
     * @param id an OID that identifies an algorithm or type
     * @param name the name of a property
     * @return the value of the property
     */
    public String getProperty(ASN1ObjectID id, String name) {
	// attributeTypeName entries are read straight from this manager's own table, skipping the
	// parent chain and default filling that other names get.
	if (name.equals("attributeTypeName")) {
	    Hashtable map = (Hashtable) oidmap.get(id);	    
	    if (map == null) return null;
	    return (String) map.get(name);
	}
	{
	    Hashtable map = getMappings(id);
	    if (map == null)
		return null;
	    Object value = map.get(name);
	    // A map that exists but lacks this name still defers to the parent before falling back to
	    // defaults, so a child can override single names and inherit the rest.
	    if (value == null && parent != null)
		return parent.getProperty(id, name);
	    else if (value == null && parent == null) { // mapping not set, find default
		mapTable(id, map);
		value = map.get(name);
	    }
	    if (value == null)
		return null;
	    else if (value instanceof String)
		return (String)value;
	    else
		return ((Class)value).getName(); 
	}
    }

    /**
     * For the algorithm id (e.g. rsaEncryption) returns the Class that
     * implements it under the given name (e.g. "cipher").
     *
     * @param id the algorithm or type identified by the OID
     * @param name name of the interpretation of the algorithm 
     * @return the interpretation (type) of id with name
     */
    public Class getMapping(ASN1ObjectID id, String name) {
	Hashtable map = getMappings(id);
	if (map == null)
	    return null;
	Object value = map.get(name);
	if (value == null && parent != null)
	    return parent.getMapping(id, name);
	else if (value == null && parent == null) { // mapping not set, find default
	    mapTable(id, map);
	    value = map.get(name);
	}
	if (value == null)
	    return null;
	else if (value instanceof String) {
	    try {
		return Class.forName((String)value);
	    } catch (ClassNotFoundException x) {
		throw new RuntimeException(x.toString());
	    }
	} else
	    return (Class)value;
    }

    /**
     * Set attribute type name (e.g. L) to be the OID for type (e.g. localityname 2.5.4.7)
     * @param name a String acronym for the attribute name
     * @param oid an OID for the type
     * @return the OID that was there (if any)
     */
    public ASN1ObjectID setAttributeTypeName(String name, ASN1ObjectID oid) {
	attNamemap.put(oid, name);
	// Names are stored upper-cased, so lookups are case-insensitive: "email", "Email" and "EMAIL"
	// all find the same OID. The reverse map keeps the name as given.
	return (ASN1ObjectID)attTypemap.put(name.toUpperCase(),
					    oid);
    }  

    /**
     * Get the attribute type (OID) for name (e.g. CN).
     * @param name a String acronym for the attribute name
     * @return an OID for the type
     */
    public ASN1ObjectID getAttributeType(String name) {
	ASN1ObjectID oid = (ASN1ObjectID)attTypemap.get(name.toUpperCase());
	// Example: "cn" is looked up as "CN" here and, if missing, in the parent.
	if (oid == null && parent != null)
	    oid = parent.getAttributeType(name.toUpperCase());
      
	return oid;
    }  

    /**
     * Get the attribute acronym name (e.g. CN) for type (e.g. cn 2.5.4.3).
     * @param oid an OID for the type
     * @return a String acronym for the attribute name
     */
    public String getAttributeName(ASN1ObjectID oid) {
	String name = (String)attNamemap.get(oid);
	if (name == null && parent != null)
	    name = parent.getAttributeName(oid);
	return name;
    }  

    /**
     * Reads blocks of the form "OID line, then Java properties, then '&'". Example: a line
     * "1.2.840.113549.1.1.1", then "cipher=com.ixvetro.crypto.RSApkcs1", then "&". Each property
     * value is resolved with Class.forName in setProperties, so an unknown class name aborts the
     * load with a RuntimeException. A malformed OID becomes an IOException. Blocks already loaded
     * stay applied.
     */
    public void load(InputStream in) 
	throws IOException 
    {
	int ch;
	for (ch = in.read(); ch != -1; 
	     ch = in.read()
	     ) {

	    // skip whitespace
	    while (Character.isWhitespace((char)ch))
		ch = in.read();
	    if (ch == -1)
		break; // only whitespace was left

	    // skip comments
	    if (ch == '#' || ch == '!') {
		// Consumes the comment up to but not including the line break; the outer loop's update
		// then reads past it.
		for (ch = in.read(); ch != -1 && ch != '\n' && ch != '\r';
		     ch = in.read())
		    ; // skip chars until newline found
		continue;
	    }
      
	    // collect an OID string (an optional leading '&' is dropped)
	    StringBuffer oidString = new StringBuffer();
	    // The first character is appended before ch is tested; ch here is never whitespace, a
	    // comment marker or -1, so oidString is never empty.
	    do {
		oidString.append((char)ch);
		ch = in.read();
	    } while (ch != -1 && ch != '\r' && ch != '\n');

	    String oidS = oidString.toString();
	    if (oidS.length() > 0) {
		// map properties for it
		if (oidS.charAt(0) == '&')
		    oidS = oidS.substring(1);
		try {
		    ASN1ObjectID oid = new ASN1ObjectID(rTrim(lTrim(oidS)));
		    Properties p = new Properties();
		    // The properties for this OID run until a '&' or the real end of input. The '&' itself
		    // is consumed here, so the next line read by this loop begins after it; that is why a
		    // leading '&' on the OID line is stripped.
		    p.load(new OIDManagerInputStream(this, in));
		    setProperties(oid, p);
		} catch (InvalidFormatException x) {
		    throw new IOException(x.toString());
		}
	    }
	}
    }

    /**
     * Returns "" for an all-whitespace or empty string. Example: "  1.2.3" becomes "1.2.3".
     */
    private static String lTrim(String s) {
	int i;
	for (i = 0; i < s.length() && Character.isWhitespace(s.charAt(i));
	     i++)
	    ;
	if (i < s.length())
	    return s.substring(i);
	else
	    return "";
    }

    /**
     * Example: "1.2.3 \t" becomes "1.2.3". Together with lTrim, it removes spacing around the OID
     * text before parsing.
     */
    private static String rTrim(String s) {
	int i;
	for (i = s.length(); i > 0 && Character.isWhitespace(s.charAt(i-1));
	     i--)
	    ;
	if (i > 0)
	    return s.substring(0,i);
	else
	    return "";
    }

    private void mapDefaults()
    {

	// common attribute names
	setAttributeTypeName("CN", 
			     com.ixvetro.cert.PKIX.id_at_commonName);
	setAttributeTypeName("L", 
			     com.ixvetro.cert.PKIX.id_at_localityName);
	setAttributeTypeName("ST", 
			     com.ixvetro.cert.PKIX.id_at_stateOrProvinceName);
	setAttributeTypeName("O", 
			     com.ixvetro.cert.PKIX.id_at_organizationName);
	setAttributeTypeName("OU", 
			     com.ixvetro.cert.PKIX.id_at_organizationalUnitName);
	setAttributeTypeName("C", 
			     com.ixvetro.cert.PKIX.id_at_countryName);
	setAttributeTypeName("Email", 
			     com.ixvetro.cert.PKIX.emailAddress);
    }


    /**
     * Adds built-in defaults for a recognised OID and leaves the map unchanged for any other OID.
     * Several OIDs share one filler, for example all six AES modes map to the same cipher class.
     */
    private void mapTable(ASN1ObjectID id, Hashtable map) {

	// Public key cryptography 

	if (id.equals(com.ixvetro.crypto.AlgID.rsaEncryption.getOID())) {
	  mapRSACipher(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.md2WithRSAEncryption.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.md5WithRSAEncryption.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.sha_1WithRSAEncryption.getOID())) {
	  mapRSASignature(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.dsa.getOID()) || 
		   id.equals(com.ixvetro.crypto.AlgID.dsaOld.getOID())) {
	  mapDSACipher(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.dsaWithSHA1.getOID()) || 
		   id.equals(com.ixvetro.crypto.AlgID.dsaWithSHA.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.dsaWithSHA1Old.getOID())) {
	  mapDSASignature(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.dhKeyAgreement.getOID())) { 
	  mapDiffieHellman(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.blowfishECB.getOID()) || 
		   id.equals(com.ixvetro.crypto.AlgID.blowfishCBC.getOID())) { 
	  mapBlowfish(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.RC2_CBC.getOID())) {
	  mapRC2(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.RC4.getOID())) {
	  mapRC4(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.DES_EDE3_CBC.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.DES_EDE3_ECB.getOID())) {
	  map3DES(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.desCBC.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.desECB.getOID())) {
	  mapDES(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.aes128_ECB.getOID()) || 
		    id.equals(com.ixvetro.crypto.AlgID.aes128_CBC.getOID()) ||
		    id.equals(com.ixvetro.crypto.AlgID.aes192_ECB.getOID()) || 
		    id.equals(com.ixvetro.crypto.AlgID.aes192_CBC.getOID()) ||
		    id.equals(com.ixvetro.crypto.AlgID.aes256_ECB.getOID()) || 
		    id.equals(com.ixvetro.crypto.AlgID.aes256_CBC.getOID())) {
	  mapAES(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.md2.getOID())) {
	  mapMD2(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.md5.getOID())) {
	  mapMD5(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.sha_1.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.sha1.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.sha.getOID())) {
	  mapSHA1(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.hmacMD5.getOID()) ||
		   id.equals(com.ixvetro.crypto.AlgID.hmacSHA.getOID())) {
	  mapHMAC(map);
	} else if (id.equals(com.ixvetro.crypto.AlgID.PasswordBasedMac.getOID())) {
	  mapBasedMACAlgorithms(map);

	  // cryptoki keys

	} else if (id.equals(cryptokiPrivateKey.getOID()) ||
		   id.equals(cryptokiPublicKey.getOID())) {
	  mapCryptoki(map);

	  // cert extensions
	} else if (id.equals(com.ixvetro.cert.PKIX.id_ce_subjectKeyIdentifier)) 
	  mapX509SubjectKeyIDExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_keyUsage)) 
	  mapX509KeyUsageExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_subjectAltName)) 
	  mapX509SubjectAltNameExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_issuerAltName)) 
	  mapX509IssuerAltNameExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_basicConstraints)) 
	  mapX509BasicConstraintsExtension(map);

	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_cRLNumber)) 
	  mapX509CRLNumberExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_cRLReason)) 
	  mapX509CRLReasonExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_holdInstructionCode)) 
	  mapX509CRLHoldInstructionExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_invalidityDate)) 
	  mapX509CRLInvalidityDateExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_deltaCRLIndicator)) 
	  mapX509DeltaCRLIndicatorExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_issuingDistributionPoint)) 
	  mapX509IssuingDistPointExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_certificateIssuer)) 
	  mapX509CRLCertificateIssuerExtension(map);

	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_nameConstraints)) 
	  mapX509NameConstraintsExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_certificatePolicies)) 
	  mapX509CertificatePoliciesExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_authorityKeyIdentifier)) 
	  mapX509AuthorityKeyIDExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_policyConstraints)) 
	  mapX509PolicyConstraintsExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_extKeyUsage)) 
	  mapX509ExtKeyUsageExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_ce_cRLDistributionPoints)) 
	  mapX509CRLDistPointExtension(map);

	else if (id.equals(com.ixvetro.cert.PKIX.id_pe_authorityInfoAccess))
	  mapX509AuthorityInfoAccessExtension(map);
	else if (id.equals(com.ixvetro.cert.PKIX.id_netscape_ce_type))
	  mapX509NetscapeCertTypeExtension(map);
    }


    /**
     * Each entry is set in its own try block, so a class that fails to load is simply left
     * unmapped without stopping the others. Loaded classes are cached in static fields shared by
     * all managers.
     */
    private void mapRSACipher(Hashtable map)
    {
	try {
	  if (!map.containsKey("privateKey"))
	    map.put("privateKey", 
		    rsaPrivateKeyClass != null ? rsaPrivateKeyClass : (rsaPrivateKeyClass = classForName("com.ixvetro.crypto.RSAPrivateKey"))
		    );
	} catch (Throwable x) {
	}
	try {
	  if (!map.containsKey("publicKey"))
	    map.put("publicKey", 
		    rsaPublicKeyClass != null ? rsaPublicKeyClass : (rsaPublicKeyClass = classForName("com.ixvetro.crypto.RSAPublicKey"))
		    );
	} catch (Throwable x) {
	}
	try {
	  if (!map.containsKey("cipher"))
	    map.put("cipher", 
		    rsApkcs1Class != null ? rsApkcs1Class : (rsApkcs1Class = classForName("com.ixvetro.crypto.RSApkcs1"))
		    );
	  // cipher and useCipher share one try, so if RSApkcs1 cannot load neither name is set.
	  if (!map.containsKey("useCipher"))
	    map.put("useCipher", 
		    rsApkcs1Class != null ? rsApkcs1Class : (rsApkcs1Class = classForName("com.ixvetro.crypto.RSApkcs1"))
		    );
	} catch (Throwable x) {
	}
	try {
	  if (!map.containsKey("useSignature"))
	    map.put("useSignature", 
		    rsaMDSignatureClass != null ? rsaMDSignatureClass : (rsaMDSignatureClass = classForName("com.ixvetro.crypto.RSAMDSignature"))
		    );      
	} catch (Throwable x) {
	}
	try {
	  if (!map.containsKey("keyPairGenerator"))
	    map.put("keyPairGenerator", 
		    rsaKeyPairGeneratorClass != null ? rsaKeyPairGeneratorClass : (rsaKeyPairGeneratorClass = classForName("com.ixvetro.crypto.RSAKeyPairGenerator"))
		    );
	} catch (Throwable x) {
	}
    }

    private void mapRSASignature(Hashtable map)
    {
	try {
	    if (!map.containsKey("signature"))
		map.put("signature", 
			rsaMDSignatureClass != null ? rsaMDSignatureClass : (rsaMDSignatureClass = classForName("com.ixvetro.crypto.RSAMDSignature"))
			);
	} catch (Throwable x) {
	}
    }
	
    private void mapDSACipher(Hashtable map)
    {
	try {
	    if (!map.containsKey("privateKey"))
		map.put("privateKey", 
			dsaPrivateKeyClass != null ? dsaPrivateKeyClass : (dsaPrivateKeyClass = classForName("com.ixvetro.crypto.DSAPrivateKey"))
			);
	} catch (Throwable x) {
	}
	try {
	    if (!map.containsKey("publicKey"))
		map.put("publicKey", 
			dsaPublicKeyClass != null ? dsaPublicKeyClass : (dsaPublicKeyClass = classForName("com.ixvetro.crypto.DSAPublicKey"))
			);
	} catch (Throwable x) {
	}
	try {
	    if (!map.containsKey("useSignature"))
		map.put("useSignature", 
			dsaClass != null ? dsaClass : (dsaClass = classForName("com.ixvetro.crypto.DSA"))
			);      
	} catch (Throwable x) {
	}
	try {
	    if (!map.containsKey("keyPairGenerator"))
		map.put("keyPairGenerator", 
			dsaKeyPairGeneratorClass != null ? dsaKeyPairGeneratorClass : (dsaKeyPairGeneratorClass = classForName("com.ixvetro.crypto.DSAKeyPairGenerator"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapDSASignature(Hashtable map)
    {
	try {
	    if (!map.containsKey("signature"))
		map.put("signature", 
			dsaClass != null ? dsaClass : (dsaClass = classForName("com.ixvetro.crypto.DSA"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapDiffieHellman(Hashtable map)
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			diffieHellmanClass != null ? diffieHellmanClass : (diffieHellmanClass = classForName("com.ixvetro.crypto.DiffieHellman"))
			);
	} catch (Throwable x) {
	}
    }

    /**
     * Shared by every symmetric cipher filler so they all offer the same key generator.
     */
    private void mapSymmetricKeyGenerator(Hashtable map)
    {
	try {
	    if (!map.containsKey("symmetricKeyGenerator"))
		map.put("symmetricKeyGenerator", 
			symmetricKeyGeneratorClass != null ? symmetricKeyGeneratorClass : (symmetricKeyGeneratorClass = classForName("com.ixvetro.crypto.SymmetricKeyGenerator"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapBlowfish(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			blowfishClass != null ? blowfishClass : (blowfishClass = classForName("com.ixvetro.crypto.Blowfish"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void mapRC2(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			rc2Class != null ? rc2Class : (rc2Class = classForName("com.ixvetro.crypto.RC2"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void mapRC4(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			arcfourClass != null ? arcfourClass : (arcfourClass = classForName("com.ixvetro.crypto.Arcfour"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void map3DES(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			desEdeClass != null ? desEdeClass : (desEdeClass = classForName("com.ixvetro.crypto.DES_EDE"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void mapDES(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			desClass != null ? desClass : (desClass = classForName("com.ixvetro.crypto.DES"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void mapAES(Hashtable map) 
    {
	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			aesClass != null ? aesClass : (aesClass = classForName("com.ixvetro.crypto.AES"))
			);
	} catch (Throwable x) {
	}
	mapSymmetricKeyGenerator(map);
    }

    private void mapMD2(Hashtable map) 
    {
	try {
	    if (!map.containsKey("messageDigest"))
		map.put("messageDigest", 
			md2Class != null ? md2Class : (md2Class = classForName("com.ixvetro.crypto.MD2"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapMD5(Hashtable map) 
    {
	try {
	    if (!map.containsKey("messageDigest"))
		map.put("messageDigest", 
			md5Class != null ? md5Class : (md5Class = classForName("com.ixvetro.crypto.MD5"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapSHA1(Hashtable map) 
    {
	try {
	    if (!map.containsKey("messageDigest"))
		map.put("messageDigest", 
			shaClass != null ? shaClass : (shaClass = classForName("com.ixvetro.crypto.SHA"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapHMAC(Hashtable map) 
    {
	try {
	    if (!map.containsKey("messageDigest"))
		map.put("messageDigest", 
			hmacClass != null ? hmacClass : (hmacClass = classForName("com.ixvetro.crypto.HMAC"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapBasedMACAlgorithms(Hashtable map) 
    {
	try {
	    if (!map.containsKey("messageDigest"))
		map.put("messageDigest", 
			passwordBasedMACClass != null ? passwordBasedMACClass : (passwordBasedMACClass = classForName("com.ixvetro.crypto.PasswordBasedMAC"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapCryptoki(Hashtable map) 
    {
	try {
	    if (!map.containsKey("privateKey"))
		map.put("privateKey", 
			ckiPrivateKeyClass != null ? ckiPrivateKeyClass : (ckiPrivateKeyClass = classForName("com.ixvetro.crypto.cryptoki.CkiPrivateKey"))
			);
	} catch (Throwable x) {
	}

	try {
	    if (!map.containsKey("publicKey"))
		map.put("publicKey", 
			ckiPublicKeyClass != null ? ckiPublicKeyClass : (ckiPublicKeyClass = classForName("com.ixvetro.crypto.cryptoki.CkiPublicKey"))
			);
	} catch (Throwable x) {
	}

	try {
	    if (!map.containsKey("useSignature"))
		map.put("useSignature", 
			ckiSignatureClass != null ? ckiSignatureClass : (ckiSignatureClass = classForName("com.ixvetro.crypto.cryptoki.CkiSignature"))
			);
	} catch (Throwable x) {
	}

	// useCipher and cipher both map to CkiRSApkcs1 but are filled independently.
	try {
	    if (!map.containsKey("useCipher"))
		map.put("useCipher", 
			ckiRSApkcs1Class != null ? ckiRSApkcs1Class : (ckiRSApkcs1Class = classForName("com.ixvetro.crypto.cryptoki.CkiRSApkcs1"))
			);
	} catch (Throwable x) {
	}

	try {
	    if (!map.containsKey("cipher"))
		map.put("cipher", 
			ckiRSApkcs1Class != null ? ckiRSApkcs1Class : (ckiRSApkcs1Class = classForName("com.ixvetro.crypto.cryptoki.CkiRSApkcs1"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509SubjectKeyIDExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			subjectKeyIDExtensionClass != null ? subjectKeyIDExtensionClass : (subjectKeyIDExtensionClass = classForName("com.ixvetro.cert.extension.SubjectKeyIDExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509KeyUsageExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			keyUsageExtensionClass != null ? keyUsageExtensionClass : (keyUsageExtensionClass = classForName("com.ixvetro.cert.extension.KeyUsageExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509SubjectAltNameExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			subjectAltNameExtensionClass != null ? subjectAltNameExtensionClass : (subjectAltNameExtensionClass = classForName("com.ixvetro.cert.extension.SubjectAltNameExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509IssuerAltNameExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			issuerAltNameExtensionClass != null ? issuerAltNameExtensionClass : (issuerAltNameExtensionClass = classForName("com.ixvetro.cert.extension.IssuerAltNameExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509BasicConstraintsExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			basicConstraintsExtensionClass != null ? basicConstraintsExtensionClass : (basicConstraintsExtensionClass = classForName("com.ixvetro.cert.extension.BasicConstraintsExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLNumberExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLNumberExtensionClass != null ? cRLNumberExtensionClass : (cRLNumberExtensionClass = classForName("com.ixvetro.cert.extension.CRLNumberExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLReasonExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLReasonExtensionClass != null ? cRLReasonExtensionClass : (cRLReasonExtensionClass = classForName("com.ixvetro.cert.extension.CRLReasonExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLHoldInstructionExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLHoldInstructionExtensionClass != null ? cRLHoldInstructionExtensionClass : (cRLHoldInstructionExtensionClass = classForName("com.ixvetro.cert.extension.CRLHoldInstructionExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLInvalidityDateExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLInvalidityDateExtensionClass != null ? cRLInvalidityDateExtensionClass : (cRLInvalidityDateExtensionClass = classForName("com.ixvetro.cert.extension.CRLInvalidityDateExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509DeltaCRLIndicatorExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			deltaCRLIndicatorExtensionClass != null ? deltaCRLIndicatorExtensionClass : (deltaCRLIndicatorExtensionClass = classForName("com.ixvetro.cert.extension.DeltaCRLIndicatorExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509IssuingDistPointExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			issuingDistPointExtensionClass != null ? issuingDistPointExtensionClass : (issuingDistPointExtensionClass = classForName("com.ixvetro.cert.extension.IssuingDistPointExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLCertificateIssuerExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLCertificateIssuerExtensionClass != null ? cRLCertificateIssuerExtensionClass : (cRLCertificateIssuerExtensionClass = classForName("com.ixvetro.cert.extension.CRLCertificateIssuerExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509NameConstraintsExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			nameConstraintsExtensionClass != null ? nameConstraintsExtensionClass : (nameConstraintsExtensionClass = classForName("com.ixvetro.cert.extension.NameConstraintsExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CertificatePoliciesExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			certificatePoliciesExtensionClass != null ? certificatePoliciesExtensionClass : (certificatePoliciesExtensionClass = classForName("com.ixvetro.cert.extension.CertificatePoliciesExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509AuthorityKeyIDExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			authorityKeyIDExtensionClass != null ? authorityKeyIDExtensionClass : (authorityKeyIDExtensionClass = classForName("com.ixvetro.cert.extension.AuthorityKeyIDExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509PolicyConstraintsExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			policyConstraintsExtensionClass != null ? policyConstraintsExtensionClass : (policyConstraintsExtensionClass = classForName("com.ixvetro.cert.extension.PolicyConstraintsExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509ExtKeyUsageExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			extKeyUsageExtensionClass != null ? extKeyUsageExtensionClass : (extKeyUsageExtensionClass = classForName("com.ixvetro.cert.extension.ExtKeyUsageExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509CRLDistPointExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			cRLDistPointExtensionClass != null ? cRLDistPointExtensionClass : (cRLDistPointExtensionClass = classForName("com.ixvetro.cert.extension.CRLDistPointExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509AuthorityInfoAccessExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			authorityInfoAccessExtensionClass != null ? authorityInfoAccessExtensionClass : (authorityInfoAccessExtensionClass = classForName("com.ixvetro.cert.extension.AuthorityInfoAccessExtension"))
			);
	} catch (Throwable x) {
	}
    }

    private void mapX509NetscapeCertTypeExtension(Hashtable map) 
    {
	try {
	    if (!map.containsKey("extension"))
		map.put("extension", 
			netscapeCertTypeExtensionClass != null ? netscapeCertTypeExtensionClass : (netscapeCertTypeExtensionClass = classForName("com.ixvetro.cert.extension.NetscapeCertTypeExtension"))
			);
	} catch (Throwable x) {
	}
    }

    /**
     * Converts ClassNotFoundException to NoClassDefFoundError so the default fillers' catch
     * (Throwable) handles a missing class the same way as a class that fails to link.
     */
    static Class classForName(String n) {
	try {
	    return Class.forName(n);
	} catch (ClassNotFoundException notFound) {
	    throw new NoClassDefFoundError(notFound.getMessage());
	}
    }
    // Class cache
    static Class rsaPrivateKeyClass, rsaPublicKeyClass, rsApkcs1Class, rsaMDSignatureClass, rsaKeyPairGeneratorClass,
    dsaPrivateKeyClass, dsaPublicKeyClass, dsaClass, dsaKeyPairGeneratorClass, diffieHellmanClass, 
    symmetricKeyGeneratorClass, blowfishClass, rc2Class, arcfourClass, desEdeClass, desClass,
    aesClass, md2Class, md5Class, shaClass, hmacClass, passwordBasedMACClass, ckiPrivateKeyClass, ckiPublicKeyClass, 
    ckiSignatureClass, ckiRSApkcs1Class, subjectKeyIDExtensionClass, keyUsageExtensionClass, 
    subjectAltNameExtensionClass, issuerAltNameExtensionClass, basicConstraintsExtensionClass, 
    cRLNumberExtensionClass, cRLReasonExtensionClass, cRLHoldInstructionExtensionClass, 
    cRLInvalidityDateExtensionClass, deltaCRLIndicatorExtensionClass, issuingDistPointExtensionClass,
    cRLCertificateIssuerExtensionClass, nameConstraintsExtensionClass, certificatePoliciesExtensionClass,
    authorityKeyIDExtensionClass, policyConstraintsExtensionClass, extKeyUsageExtensionClass, 
    cRLDistPointExtensionClass, authorityInfoAccessExtensionClass, netscapeCertTypeExtensionClass;


/**
 * A filter stream which returns '&' as -1 to implement property list
 */
 private static class OIDManagerInputStream extends FilterInputStream {

   private boolean comment;
   private boolean atEOF;
   private final OIDManager outer;

   public OIDManagerInputStream(OIDManager outer, InputStream in) {
     super(in);
     this.outer = outer;
     comment = false;
     atEOF = false;
   }

   /**
    * Hides everything from the first '&' onward as end of stream, so Properties.load reads one
    * block and the outer load loop resumes after the '&'. A '&' inside a '#' or '!' comment, up to
    * the next CR or LF, does not end the block. Once atEOF is set, every later call returns -1
    * without reading, so this wrapper is single-use per block.
    */
   public int read() throws IOException {
     int ch;
     if (atEOF || (ch = in.read()) == -1)
       return -1;
      
     if (comment) {
       if (ch == '\r' || ch == '\n')
	 comment = false;
     } else if (ch == '#' || ch == '!')
       comment = true;
     else if (ch == '&')
       atEOF = true;
     // The '&' itself is swallowed, never returned.
     return atEOF ? -1 : ch;
   }

   /**
    * Routes bulk reads through read() so the '&' cutoff and comment tracking still apply. It
    * returns -1 only when nothing was copied; a partial block before the cutoff is returned as a
    * short count.
    */
   public int read(byte[] b, int offset, int len) throws IOException {
     int i, ch = -1;
     for (i = 0; i < len && (ch = read()) != -1; i++)
       b[offset + i] = (byte)ch;
     if (i == 0 && ch == -1)
       return -1;
     else
       return i;
   }

 }

}
