package com.belmemex.repository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Binary data held in a file rather than in memory. A file built from a byte array is temporary
 * and is removed on replacement or at JVM exit.
 */
public class LongBinaryItem implements Serializable{
    private static final long serialVersionUID = -2295916578454776492L;
    
    /**
     * The prefix of the temporary file to copy data into.
     */
    protected static final String TEMP_FILE_PREFIX = "binarydata";

    /**
     * The suffix of the temporary file to copy data into.
     */
    protected static final String TEMP_FILE_SUFFIX = ".tmp";

    /**
     * The chunk size for copying data.
     */
    protected static final int CHUNK_SIZE = 10 * 1024;

    /**
     * The name of the long binary.
     */
    private String name; 

    /**
     * The temporary file to which the data has to be written.
     */
    private File currentFile;
    
    /**
     * A flag whether the content of the file should be deleted after closing.
     */
    private boolean isTemporary;
    
    /**
     * Creates a new instance of <code>{@link LongBinaryItem}</code> from file.
     *
     * @param name The name of the binary item.
     * @param currentFile The file to cache the contents of binary.
     */
    public LongBinaryItem(String name,File currentFile) {
        this.name = name;
        this.currentFile = currentFile;
        this.isTemporary = false;
    }

    /**
     * Creates a new instance of <code>{@link LongBinaryItem}</code>
     * from byte array.
     *
     * @param name The name of the binary item.
     * @param data The byte array with the data of the binary item.
     */
    public LongBinaryItem(String name,byte[] data) {
        this.name = name;
        // On an I/O failure the temp file is removed and the error is thrown unchecked.
        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            currentFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, new File(tempDir));
            OutputStream out = outputStream( currentFile );
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // deleteOnExit is registered only after the write succeeds.
            currentFile.deleteOnExit();
            isTemporary = true;          
        } catch (IOException e) {
            if (currentFile != null) {
                currentFile.delete();
            }
            currentFile = null;
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the name of this binary item.
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this binary item.
     * @param name The name as a string.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the underlying file in which the data is stored.
     * @return A file or <code>null</code>.
     */
    public File getFile() {
        return currentFile;
    }

    /**
     * Sets the underlying file in which the data is stored.
     * @param currentFile The file to be set.
     * @param temporary Whether the file is deleted on exit.
     */
    protected void setFile( File currentFile, boolean temporary ) {
        // Only a temporary previous file is deleted, so files supplied by callers are never
        // removed here.
        if(isTemporary) {
            this.currentFile.delete();
        }
        this.currentFile = currentFile;
        isTemporary = temporary;
        if(temporary && currentFile != null) {
            this.currentFile.deleteOnExit();
        }
    }

    /**
     * Returns an <code>InputStream</code> associated with this binary item.
     * @return The input stream.
     * @throws IOException Any (currently unknown) error that appeared while accessing the data.
     */
    public InputStream getInputStream() throws IOException {
        
    	InputStream in = null;
        // A null file reads as zero bytes, so getData returns an empty array rather than null.
        if( currentFile == null ) {
            in = new ByteArrayInputStream( new byte[]{});
        }
        else {
            in = inputStream(currentFile);
        }
        return in;
    }

    /**
     * Convenience method for getting the long binary item's data as a byte array.
     * @return The data as a byte array.
     */
    public byte[] getData(){
        byte[] data = null;
        try {
	        InputStream stream = getInputStream();
	        if(stream != null){
	            try {
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                copy(stream, out);
	                data = out.toByteArray();
	            } finally {
	                stream.close();
	            }
	        }
        } catch(IOException e){
            // I/O failures surface as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
        return data;
    }    
    
    /**
     * (Fancy) debug dump.
     * @return A string describing this binary item.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getName());
        s.append(" [Name: ").append(getName());
        if(currentFile != null) {
            // The size is the file length in bytes at the time of the call.
            s.append(", Size: ").append(currentFile.length());
        }
        s.append(']');
        return s.toString();
    }

    /**
     * Indicates whether this binary item is temporary or not.
     * @return Flag indicating whether the underlying resource is temporary.
     */
    protected boolean isTemporary() {
        return isTemporary;
    }
    
    /**
     * Copies chunks from in to out until no more chunks are available in in,
     * but at most lenOfChunk data bytes.
     *
     * @param in The <code>InputStream</code>.
     * @param out The <code>OutputStream</code>.
     * @param lenOfChunk The number of bytes allowed to be copied.
     * @throws IOException When reading or writing goes wrong.
     */
    public static void copy(InputStream in, OutputStream out, long lenOfChunk) throws IOException {
        // Never reads past the remaining limit. For example, a limit of 25600 reads 10240, 10240,
        // then 5120. A shorter stream copies fewer bytes.
        byte[] chunk = new byte[CHUNK_SIZE];
        int bytesRead = 0;
        while (lenOfChunk > 0) {
            bytesRead = in.read(chunk, 0, (lenOfChunk > CHUNK_SIZE ? CHUNK_SIZE : (int)lenOfChunk));
            // A negative count marks the end of the stream.
            if (bytesRead < 0) {
                break;
            }
            out.write(chunk, 0, bytesRead);
            lenOfChunk -= bytesRead;
        }
    }
    
    /**
     * Copies chunks from in to out until no more chunks are available.
     *
     * @param in The <code>InputStream</code>.
     * @param out The <code>OutputStream</code>.
     * @throws IOException When reading or writing goes wrong.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies until read returns 0 or -1. Neither stream is closed.
        byte[] chunk = new byte[CHUNK_SIZE];
        int bytesRead = in.read(chunk, 0, CHUNK_SIZE);
        while (bytesRead > 0) {
            out.write(chunk, 0, bytesRead);
            bytesRead = in.read(chunk, 0, CHUNK_SIZE);
        }
    }
    
    /**
     * Creates a <code>BufferedInputStream</code> for a File.
     *
     * @param file The file.
     * @return The <code>BufferedInputStream</code>.
     * @throws IOException Thrown if the input stream could not be created.
     */
    protected static InputStream inputStream(File file) throws IOException {
        // The caller owns the returned stream and must close it.
        FileInputStream in = new FileInputStream( file );
        return new BufferedInputStream(in);
    }

    /**
     * Creates a <code>BufferedOutputStream</code> for a File.
     *
     * @param file The file.
     * @return The <code>BufferedOutputStream</code>.
     * @throws IOException Thrown if the output stream could not be created.
     */
    protected static OutputStream outputStream( File file ) throws IOException {
        FileOutputStream out = new FileOutputStream( file );
        return new BufferedOutputStream(out);
    }
}
