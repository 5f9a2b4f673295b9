package com.belmemex.p2ptl.security;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Decryption and decompression (gzip) wrapper around an input stream.
 */
public class DeInputStream extends InputStream {

    private   static int      astreams    = 0;
    protected InputStream     inputStream = null;

    /**
     * DEFAULT Constructor.
     */
    protected DeInputStream(){
        super();
    }

    /**
     * Creates a new DeInputStream object. This object modifies the
     * given input stream with a decompression filter (gzip) and a decryption
     * filter (cipher).
     *
     * @param is to modify input
     * @param c for decryption, if NULL then no decryption is done
     * @param compress uses gzip, if false then no decompression is done.
     *
     * @throws IOException upon error.
     */
    public DeInputStream(InputStream is, Cipher c, boolean compress)throws IOException{
        init(is, c, compress);
    }

    /**
     * Initialize.
     *
     * @param is to modify input
     * @param c for decryption; if null no decryption
     * @param compress uses gzip, no decompression on false.
     *
     * @throws IOException.
     */
    protected void init(InputStream is,
                        Cipher c,
                        boolean compress)throws IOException{
        TLErrMessage.throwNullPointerException(is);

        inputStream = is;

        if(c!=null){
            inputStream = new CipherInputStream(inputStream, c);
        }

        if(compress){
            inputStream = new GZIPInputStream(inputStream);
        }

        astreams++;
    }


    /**
     * {@inheritDoc}
     */
    protected void finalize()throws Throwable{
        try{
            close();
        }
        catch(IOException ioe){
            Logger.error(this, ioe);
        }
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
     public int available()throws IOException{
         return inputStream.available();
     }

     /**
     * {@inheritDoc}
     */
     public void close()throws IOException{
        if(inputStream!=null){
            inputStream.close();
            inputStream = null;
            astreams--;            
        }
    }

    /**
     * {@inheritDoc}
     */
     public synchronized void mark(int readlimit){
         inputStream.mark(readlimit);
    }

    /**
     * {@inheritDoc}
     */
     public boolean markSupported() {
        return inputStream.markSupported();
    }

    /**
     * {@inheritDoc}
     */
     public int read()throws IOException{
        return inputStream.read();
    }

    /**
     * {@inheritDoc}
     */
     public int read(byte[] b, int off, int len)throws IOException{
        return inputStream.read(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
     public int read(byte[] b)throws IOException{
        return inputStream.read(b);
    }

    /**
     * {@inheritDoc}
     */
     public long skip(long n)throws IOException{
        return inputStream.skip(n);
    }
}//end of the class.
