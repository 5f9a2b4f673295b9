package com.belmemex.p2ptl.security;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Encyption and Compression wrapper around an OutputStream.
 */
public class EnOutputStream extends OutputStream {

    private   static int     astreams     = 0;
    protected OutputStream  outputStream = null;

    /**
     * DEFAULT Constructor.
     */
    protected EnOutputStream(){
        super();
    }

    /**
     * Create a new EnOutputStream object.
     * 
     * @param os to wrap
     * @param c for encyrption, if NULL then no encryption is done
     * @param compress uses gzip, if false then no compression is done.
     * @param store store only mode also disables compression/encryption 
     * 
     * @throws IOException
     */
    public EnOutputStream(OutputStream os, Cipher c, boolean compress, boolean store)throws IOException{
        init(os, c, compress, store);
    }

    /**
     * Initialize.
     * 
     * @param os to wrap
     * @param c for encyrption, if NULL then no encryption is done
     * @param compress uses gzip, if false then no compression is done.
     * @param store store only mode also disables compression/encryption 
     * 
     * @throws IOException
     */
    protected void init(OutputStream os, Cipher c, boolean compress, boolean store)throws IOException{
        TLErrMessage.throwNullPointerException(os);

        outputStream = os;

        if(!store){
            if(c!=null){
                outputStream = new CipherOutputStream(outputStream, c);
            }

            if(compress){
                outputStream = new GZIPOutputStream(outputStream);
            }
        }

        astreams++;        
    }

   /**
    * {@inheritDoc}
    */
    protected void finalize()throws Throwable{

        if(outputStream!=null){
            try{
                close();
            }
            catch(IOException ioe){
                Logger.error(this, ioe);
             }
        }

        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
     public void close()throws IOException{
        if(outputStream!=null){
            outputStream.close();
            outputStream = null;       
            astreams--;        
        }
    }

     /**
      * {@inheritDoc}
      */
     public void flush()throws IOException{
         outputStream.flush();
    }

    /**
    * {@inheritDoc}
    */
    public void write(byte[] b, int off, int len)throws IOException{
        outputStream.write(b, off, len);
    }

    /**
    * {@inheritDoc}
    */
    public void write(byte[] b)throws IOException{
        outputStream.write(b);
    }

    /**
    * {@inheritDoc}
    */
    public void write(int b)throws IOException{
        outputStream.write(b);
    }
}//end of the class.
