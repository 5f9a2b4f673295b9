package com.belmemex.p2ptl.security;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import jxta.security.impl.hash.MD5Hash;

/**
 * Convenience class to store domain information. No copy of the given
 * password is made.
 */
public final class DomainInfo {

    private String  desc      = "";
    private String  name      = null;
    private char[]  password  = null;
    private char[]  principal = null;

    /**
     * Computed lazily.
     */
    private volatile byte[]  seed = null;

    private static final int MSL  = 8;  //minimum string length

    /**
     * @param name identifies the private network the client is trying to connect to.
     * @param principal is the user name
     * @param password. Name+principal+password forms a seed.
     * @param desc is a little note.
     *
     * @throws NullPointerException on incomplete initialization.
     */
    public DomainInfo(String name, char[] principal, char[] password, String desc){
    	
        TLErrMessage.throwNullPointerException(name);        
        TLErrMessage.throwNullPointerException(password);
        TLErrMessage.throwNullPointerException(principal);
        
        if(password.length<MSL || principal.length<MSL || name.length() < MSL){
            TLErrMessage.throwRuntimeException(TLErrMessage.INVALID_SECUREINFO);
        }

        this.name = new String(name);
        this.password  = password;
        this.principal = principal;
        
        if(desc!=null){
            this.desc = new String(desc);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void finalize()throws Throwable{
        shred();
        super.finalize();
    }

    public String getName(){
        return name;
    }

    public char[] getPassword(){
        return password;
    }
    
    public char[] getPrincipal(){
        return principal;
    }

    public String getDescription(){
        return desc;
    }

    /**
     * Get message digest of name, principal and password.
     *
     * @return (byte) seed is NULL on shred()
     */
    public byte[] getSeed(){

        byte[] bzs = null;

        if(seed==null && principal!=null && password!=null){

            int pnl = name.length();
            int rl  = principal.length;
            int pl  = password.length;

            bzs = new byte[pnl+rl+pl];

            int off = 0;

            for(int i=0; i<pnl; i++,off++){
                bzs[off] = (byte)name.charAt(i);
            }
            
            for (int i = 0; i < rl; i++, off++) {
                bzs[off] = (byte)principal[i];
            }

            for(int i=0; i<pl; i++,off++){
                bzs[off] = (byte)password[i];
            }

            MD5Hash digest = new MD5Hash();

            byte[] s = new byte[digest.getDigestLength()];
            digest.doFinal(bzs, 0, bzs.length, s, 0);
            seed  = s;

            //delete from memory
            for (int i = 0; i < bzs.length; i++) {
	            bzs[i] = 0;
	        }

            Logger.trace(this, "Domain seed computed");
        }
        return seed;
    }

    /**
     * Shred seed, principal and password from memory.
     */
    public void shred(){

        if(password!=null){
            for(int i=0; i<password.length; i++){
                password[i] = 0x00;
            }
        }

        if(principal!=null){
            for(int i=0; i<principal.length; i++){
                principal[i] = 0x00;
            }
        }

        seed      = null;
        password  = null;
        principal = null;
    }
}//end of the class.
