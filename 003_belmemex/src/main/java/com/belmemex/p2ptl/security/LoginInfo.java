package com.belmemex.p2ptl.security;

import com.belmemex.p2ptl.error.TLErrMessage;

/**
 * Convenience class to store login information. No copy of the given
 * password/principal is made. The user is expected to shred() as soon
 * they are done with the password/principal.
 */
public final class LoginInfo {

    private char[] password  = null;
    private char[] principal = null;

    private static final int MSL  = 8;  //minimum string length

    /**
     * @param principal is the user name
     * @param password is the password
     *
     * @throws NullPointerException on incomplete initialization.
     */
    public LoginInfo(char[] principal, char[] password){
        TLErrMessage.throwNullPointerException(password);
        TLErrMessage.throwNullPointerException(principal);
        
        if(password.length<MSL || principal.length < MSL){
            TLErrMessage.throwRuntimeException(TLErrMessage.INVALID_SECUREINFO);
        }

        this.password    = password;
        this.principal   = principal;        
    }

    /**
     * {@inheritDoc}
     */
    protected void finalize()throws Throwable{
        shred();
        super.finalize();
    }

    /*
     * Get the password
     */
    public char[] getPassword(){
        return password;
    }
    
    /*
     * Get the principal
     */
    public char[] getPrincipal(){
        return principal;
    }

    /**
     * shred principal and password from memory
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
        
        password = null;
        principal = null;
    }
}//end of the class.
