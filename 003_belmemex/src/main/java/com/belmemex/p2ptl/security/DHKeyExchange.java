/*
 * Runs a Diffie-Hellman key agreement over a fixed 1024-bit group with generator 2. An initiator
 * builds an instance with a public constructor, which generates its own key pair and prepares a
 * KeyAgreement with the private key. It then sends getEncodedPublicKey() bytes to the peer. The
 * peer passes those bytes to valueOf, which takes the group from the received key and makes a
 * matching pair of its own. Each side needs the other's public key in publicKey, set by valueOf or
 * initDhPublicKey, before doPhase, and must call doPhase(true) before generateSecret.
 */
package com.belmemex.p2ptl.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Implements a basic Diffie Hellman key exchange protocol.
 */
public final class DHKeyExchange{

    /**
     * 1024 bit Diffie Hellman modulus.
     */
    private final static byte[] S1024MB = {
        (byte)0xFE, (byte)0x88, (byte)0xFD, (byte)0x58, (byte)0x4E, (byte)0x49,
        (byte)0xDF, (byte)0xCD, (byte)0x20, (byte)0xBE, (byte)0x9D, (byte)0xE4,
        (byte)0x93, (byte)0x07, (byte)0x36, (byte)0x6B, (byte)0x33, (byte)0x6C,
        (byte)0x3F, (byte)0x0D, (byte)0x45, (byte)0x1D, (byte)0x0F, (byte)0x9C,
        (byte)0x88, (byte)0xBF, (byte)0x1C, (byte)0x7C, (byte)0x5B, (byte)0x2D,
        (byte)0x8E, (byte)0xF6, (byte)0xF3, (byte)0xC9, (byte)0x23, (byte)0xF0,
        (byte)0x43, (byte)0xF0, (byte)0xA5, (byte)0xFB, (byte)0x18, (byte)0x8C,
        (byte)0x8E, (byte)0xBF, (byte)0x55, (byte)0x8C, (byte)0xB8, (byte)0xFD,
        (byte)0x38, (byte)0xD3, (byte)0x34, (byte)0xFD, (byte)0x7C, (byte)0x17,
        (byte)0x57, (byte)0xE3, (byte)0xA3, (byte)0x1D, (byte)0xF8, (byte)0x6C,
        (byte)0xDE, (byte)0x33, (byte)0x22, (byte)0xFC, (byte)0xB5, (byte)0x2A,
        (byte)0xFF, (byte)0xFC, (byte)0xE1, (byte)0xB1, (byte)0xF9, (byte)0x40,
        (byte)0x18, (byte)0x11, (byte)0x8D, (byte)0x7C, (byte)0x84, (byte)0xAF,
        (byte)0x0A, (byte)0x72, (byte)0xD6, (byte)0x86, (byte)0xC4, (byte)0x03,
        (byte)0x19, (byte)0xC8, (byte)0x07, (byte)0xE9, (byte)0x7A, (byte)0xCA,
        (byte)0x95, (byte)0xEC, (byte)0xD9, (byte)0x96, (byte)0x9F, (byte)0xAB,
        (byte)0xD0, (byte)0x0A, (byte)0x50, (byte)0x9B, (byte)0x02, (byte)0x46,
        (byte)0xD3, (byte)0xF8, (byte)0x3D, (byte)0x66, (byte)0xA4, (byte)0x5D,
        (byte)0x41, (byte)0x9F, (byte)0x9C, (byte)0x7C, (byte)0xED, (byte)0x89,
        (byte)0x4B, (byte)0x22, (byte)0x19, (byte)0x26, (byte)0xBA, (byte)0xAB,
        (byte)0xA2, (byte)0xFE, (byte)0xC3, (byte)0x55, (byte)0xE9, (byte)0x2F,
        (byte)0xE8, (byte)0xFF
    };

    /**
     * Signum 1 reads the byte table as a positive magnitude, so a leading byte with its top bit
     * set cannot yield a negative modulus.
     */
    private final static BigInteger S1024M = new BigInteger(1, S1024MB);
    //generator.
    private final static BigInteger S1024B = BigInteger.valueOf(2L);

    /**
     * Peer's public key; the public constructors leave it null, so initDhPublicKey must run before
     * doPhase on that side.
     */
    private PublicKey           publicKey        = null;
    /**
     * Own public key in X.509 encoding, the same form that valueOf and initDhPublicKey parse, so
     * it can be sent to the peer unchanged.
     */
    private byte[]              encodedPublicKey = null;
    private KeyAgreement        keyAgreement     = null;
    private DHParameterSpec     dhParamSpec      = null;

    /**
     * Static cache for getEPK, shared by every instance; volatile so other threads see the array
     * once it is assigned.
     */
    private static volatile byte[]  epk         = null;

    /**
     * Called only by valueOf, which fills the key fields after construction.
     */
    private DHKeyExchange(DHParameterSpec ds){
        dhParamSpec = ds;
    }

    /**
     * Each instance gets a new SecureRandom, so two instances built this way get different key
     * pairs.
     */
    public DHKeyExchange()throws Exception{
        dhParamSpec = new DHParameterSpec(S1024M, S1024B);

        KeyPairGenerator kpg =  KeyPairGenerator.getInstance("DH");         
        kpg.initialize(dhParamSpec, new SecureRandom()); 
        KeyPair kp = kpg.generateKeyPair();

        keyAgreement = KeyAgreement.getInstance("DH");
        keyAgreement.init(kp.getPrivate());
        encodedPublicKey = kp.getPublic().getEncoded();
    }
    
    /**
     * Creates a new DiffieHellman KeyExchange object.<br>
     * If the 'sr' is NULL, a default SecureRandom() is used.
     * 
     * @param sr is the source of randomness
     * @throws Exception
     */
    public DHKeyExchange(SecureRandom sr)throws Exception{
        
    	dhParamSpec = new DHParameterSpec(S1024M, S1024B);

        KeyPairGenerator kpg =  KeyPairGenerator.getInstance("DH");         
        
        // With no source given, initialize(spec) lets the provider pick its own randomness.
        if(sr==null){
        	
        	kpg.initialize(dhParamSpec); 
        }
        else{
        	
        	kpg.initialize(dhParamSpec,sr); 
        }
        
        KeyPair kp = kpg.generateKeyPair();

        keyAgreement = KeyAgreement.getInstance("DH");
        keyAgreement.init(kp.getPrivate());
        encodedPublicKey = kp.getPublic().getEncoded();
    }

    /**
     * Builds the responding side from the initiator's encoded key; the result already holds the
     * peer key and only needs doPhase and generateSecret.
     */
    public static DHKeyExchange valueOf(byte[] encodedPbKey) throws Exception{

        KeyFactory         kf = KeyFactory.getInstance("DH");
        X509EncodedKeySpec ks = new X509EncodedKeySpec(encodedPbKey);
        PublicKey          pk = kf.generatePublic(ks);

        //get parameters from peer's publickey
        DHParameterSpec dhParamSpec = ((DHPublicKey)pk).getParams();

        // The peer's key is stored right away, so no later initDhPublicKey call is needed on this
        // side.
        DHKeyExchange dhke = new DHKeyExchange(dhParamSpec);
        dhke.publicKey = pk;

        // Create own public/private key
        KeyPairGenerator kpg =  KeyPairGenerator.getInstance("DH");   
        // The own pair uses the peer's parameters so both keys share a group; keys from different
        // groups would not agree.
        kpg.initialize(dhParamSpec);
        KeyPair kp = kpg.generateKeyPair();

        //own key agreement using own private key
        dhke.keyAgreement = KeyAgreement.getInstance("DH");
        dhke.keyAgreement.init(kp.getPrivate());
        dhke.encodedPublicKey = kp.getPublic().getEncoded();

        return dhke;
    }
    
    /**
     * Parses the peer's X.509-encoded key. The initiator calls this with the reply's bytes, for
     * example the value from the other side's valueOf instance.
     */
    public void initDhPublicKey(byte[] encodedPbKey) throws Exception{
        KeyFactory         kf = KeyFactory.getInstance("DH");
        X509EncodedKeySpec ks = new X509EncodedKeySpec(encodedPbKey);
        publicKey = kf.generatePublic(ks);
    }
    
    /**
     * For two parties a single call with lastPhase true completes the agreement.
     */
    public Key doPhase(boolean lastPhase) throws InvalidKeyException{
        return keyAgreement.doPhase(publicKey, lastPhase);
    }
    
    /**
     * Must follow doPhase(true); it derives a key for the named algorithm from the agreed secret.
     */
    public SecretKey generateSecret(String algorithm) throws Exception {
        return keyAgreement.generateSecret(algorithm);
    }

    /**
     * Returns the internal array itself, so a change by the caller would alter what later calls
     * return.
     */
    public byte[] getEncodedPublicKey(){
        return encodedPublicKey;
    }

    public KeyAgreement getKeyAgreement(){
        return keyAgreement;
    }

    public PublicKey getPublicKey(){
        return publicKey;
    }
    
    public static final byte[] getEPK() throws Exception {
    	// The first call builds a key pair from the seeded source and caches its encoded public
    	// key; later calls return the cached array.
    	if (epk == null) {
    		DHKeyExchange dhKeyEx = new DHKeyExchange(getEPKRandom());
        	epk = dhKeyEx.getEncodedPublicKey();
		}
    	return epk;
    }

    /**
     * Source of randomness of the built-in key pair behind getEPK(). It is seeded with the
     * modulus, so every peer derives the same pair and can read what another peer's
     * Domain.describe() wrote.
     */
    public static SecureRandom getEPKRandom() throws Exception {
    	// Throws if the SUN provider or its SHA1PRNG is not available.
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "SUN");
    	sr.setSeed(S1024MB);
    	return sr;
    }
}//end of the class.
