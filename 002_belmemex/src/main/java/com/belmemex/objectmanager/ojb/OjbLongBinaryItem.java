/*
 * Stores a named binary item as a compressed, DES-encrypted file and ships it between devices
 * through Java externalization, either as full content or as a diff against the receiver's stored
 * copy. On the sending side createDiff fills the diff state from the stored and current files, and
 * writeExternal writes it; on the receiving side readExternal fills it, and applyDiff patches the
 * local stored file with it. prepareForSave picks the store file name from a binary mapping, and
 * that name also yields the encryption key. getDecodedInput and getEncodedOutput are the read and
 * write paths for the stored file, and setSaved makes the stored file the current one.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.diff.Diff;
import com.belmemex.diff.Patch;
import com.belmemex.models.personal.BinaryMapping;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.repository.util.CRC32OutputStream;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class OjbLongBinaryItem extends LongBinaryItem implements Externalizable
{
	private static final long serialVersionUID = 3534507464122976687L;
    private static Log log = LogService.getLog(OjbLongBinaryItem.class);

    // minimal file length for whic diff is worth to compute
    private static final long MIN_LENGTH_FOR_DIFF = 512;

    /**
     * Its file name, not just its location, decides the DES key, so each encode and decode must
     * use the same store file.
     */
    private File storeFile; // null - not stored yet
    
    private SecretKeyFactory secretKeyFactory;       // for encrypting

    // diff temporrary storage
    DiffStruct diff;   // not null after receiving diff from other device

    /**
     * Externalization needs this public no-arg constructor; readExternal then fills in the name
     * and the content or diff.
     */
    public OjbLongBinaryItem()
    {
        this((String)null, (File)null);
    }

    OjbLongBinaryItem(LongBinaryItem aLongBinaryItem)
    {
        this(aLongBinaryItem.getName(), aLongBinaryItem.getFile());
    }

	public OjbLongBinaryItem(String aName, File aFile)
	{
        super(aName, aFile);
        init();
	}

    public OjbLongBinaryItem(String aName, byte[] aContent)
    {
        super(aName, aContent);
        init();
    }

    /**
     * A missing DES provider is rethrown unchecked, so constructors need not declare
     * GeneralSecurityException.
     */
    private void init()
    {
        diff = null;
        try
        {
            secretKeyFactory = SecretKeyFactory.getInstance("DES");
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException(e);
        }
    }

	/**
	 * Content that has not been saved yet is read raw through the superclass, while saved content
	 * is decrypted and unzipped from the store file.
	 */
	@Override
	public InputStream getInputStream() throws IOException
    {
        InputStream is = null;
        if (isModified())
        {
            is = super.getInputStream();
        }
        else
        {
            try
            {
                is = getDecodedInput();
            }
            catch (GeneralSecurityException e)
            {
                log.info("unable to decode input", e);
                throw new IOException("unable to decode input");
            }
        }
        return is;
	}

    /**
     * True whenever the current file is not the store file, including when nothing has been stored
     * yet and storeFile is null.
     */
    boolean isModified()
    {
        return ! getFile().equals(storeFile);
    }

    public void setStoreFile(File aValue)
    {
        storeFile = aValue;
    }

    File getStoreFile()
    {
        return storeFile;
    }


    /**
     * The binary id is the object id, an underscore and the attribute id; an existing mapping for
     * it reuses its sequence number, otherwise a new one is created.
     */
    void prepareForSave(IConnection aConnection, IAttributeDescriptor aAttribute, ObjectId aObjectId)
    {
        log.debug(new StringBuilder().append("prepare for save. ").append("attr: ").append(aAttribute.getName()).append(", objId: ").append(aObjectId).toString());

        // TODO now file store is based on object manager
        File binariesFolder = aConnection.getObjectManager().getBinariesFolder();
        StringBuilder binaryId = new StringBuilder(aObjectId.toString());
        binaryId.append("_").append(aAttribute.getId());
        
        StringBuilder resultBuilder = new StringBuilder();
        Iterator iter = BinaryMappingHelper.getBinaryMappingIteratorByBinaryId(binaryId.toString());
        if (iter.hasNext())
        {
        	Object obj = iter.next();
        	if (obj instanceof BinaryMapping)
        	{
        		BinaryMapping binMap = (BinaryMapping)obj;
        		// setScale(1) ensures toPlainString has a dot to cut at; for example seqNum 42.0
        		// gives "42.0", then "42", then file name "bi_42".
        		String binSeqNum = new BigDecimal(binMap.getSeqNum()).setScale(1, RoundingMode.DOWN).toPlainString();
        		binSeqNum = binSeqNum.substring(0, binSeqNum.indexOf('.'));
        		resultBuilder.append("bi_").append(binSeqNum);
        	}
        }
        else
        {
        	resultBuilder = getNewBinaryName(binaryId.toString());
        }

        storeFile = new File(binariesFolder, resultBuilder.toString());
    }
    
    /**
     * The new sequence number comes from the helper and is formatted the same way as in
     * prepareForSave; synchronization is on this instance only.
     */
    private synchronized StringBuilder getNewBinaryName(String aBinaryId)
    {
		double maxNum = BinaryMappingHelper.createNewMaxSeqNumMapping(aBinaryId);
    	StringBuilder resultBuilder = new StringBuilder();
		String binSeqNum = new BigDecimal(maxNum).setScale(1, RoundingMode.DOWN).toPlainString();
		binSeqNum = binSeqNum.substring(0, binSeqNum.indexOf('.'));
		resultBuilder.append("bi_").append(binSeqNum);
    	return resultBuilder;
    }

    /**
     * After this, isModified is false and reads go through the decoded store file.
     */
    void setSaved()
    {
        setFile(storeFile, false);
    }


	/**
	 * Stream layout: name object, isDiff flag; a diff has isEmpty, then for a non-empty diff the
	 * source CRC, length and patch bytes, and for an empty diff an optional CRC; full content has
	 * a length and then the raw bytes.
	 */
	@Override
	public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException
    {
        setName((String)aInput.readObject());
        log.debug(new StringBuilder().append("reading object ").append(getName()).toString());
        boolean isDiff = aInput.readBoolean();
        if (isDiff)
        {
            log.debug("it is diff");

            diff = new DiffStruct();
            diff.isEmpty = aInput.readBoolean();

            if (! diff.isEmpty)
            {
                log.debug("it is not empty");
                diff.sourceCRC = aInput.readLong();
                long length = aInput.readLong();
                File tmpFile = File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));
                OutputStream os = outputStream(tmpFile);
                try
                {
                    copy((ObjectInputStream)aInput, os, length);
                }
                finally
                {
                    os.close();
                }
                diff.file = tmpFile;
            }
            else if (aInput.available() > 0)
            {
                // An empty diff may carry the sender's CRC so the receiver can still check that
                // both stored copies match.
                diff.sourceCRC = aInput.readLong();
            }
            else
            {
                // -1 marks that no CRC was sent, and applyDiff skips the check for negative
                // values.
                diff.sourceCRC = -1;
            }
        }
        else
        {
            log.debug("it is not diff");

            long length = aInput.readLong();
            log.debug(new StringBuilder().append("length of file is ").append(length).toString());
            File tmpFile = File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));
            OutputStream os = outputStream(tmpFile);
            try
            {
                copy((ObjectInputStream)aInput, os, length);
            }
            finally
            {
                os.close();
            }
            // The received content becomes the current, not yet saved, file.
            setFile(tmpFile, true);
        }
	}

	/**
	 * Must write fields in exactly the order readExternal reads them.
	 */
	@Override
	public void writeExternal(ObjectOutput aOutput) throws IOException
    {
        aOutput.writeObject(getName());
        if (diff != null)
        {
            aOutput.writeBoolean(true);
            if (diff.isEmpty)
            {
                aOutput.writeBoolean(true);
                aOutput.writeLong(diff.sourceCRC);
            }
            else
            {
                aOutput.writeBoolean(false);
                aOutput.writeLong(diff.sourceCRC);
                long length = diff.file.length();

                aOutput.writeLong(length);
                InputStream is = inputStream(diff.file);
                try
                {
                    copy(is, (ObjectOutputStream)aOutput, length);
                }
                finally
                {
                    is.close();
                }
                // Only a non-empty diff is cleared after sending, deleting its temp patch file; an
                // empty diff stays set.
                resetDiff();
            }
        }
        else
        {
        	aOutput.writeBoolean(false);
            try
            {
                InputStream is = getDecodedInput();
                // Length has to go ahead of the bytes, so the decoded stream is read once just to
                // count bytes and a second time to copy them.
                LengthCounterStream lcos = new LengthCounterStream();
                try
                {
                    copy(is, lcos);
                }
                finally
                {
                    is.close();
                }
                // TODO extremely slow - must change file storage format
                aOutput.writeLong(lcos.bytesWritten);
                // process the rest
                is = getDecodedInput();
                try
                {
                    copy(is, (ObjectOutputStream)aOutput);
                }
                finally
                {
                    is.close();
                }
            }
            catch (GeneralSecurityException e)
            {
                // A decoding failure still writes length 0, so the reader copies nothing and the
                // stream stays aligned.
                aOutput.writeLong(0);
                log.info("unable to decode file", e);
            }
        }
	}

    /**
     * Deletes any temporary patch file before dropping the diff.
     */
    void resetDiff()
    {
        if (diff != null)
        {
            if (diff.file != null) diff.file.delete(); // remove temp file
        }
        diff = null;
    }

	/**
	 * The diff is computed from the decoded stored content to the current file and kept in diff
	 * for writeExternal; when a diff is not worthwhile, diff ends as null and the full content is
	 * sent.
	 */
	void createDiff()
	{
        log.debug(new StringBuilder().append("create diff for ").append(getName()).toString());
        File sourceFile = null;
        try
		{
            sourceFile =  File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));

            diff = new DiffStruct();
            // The CRC of the stored content lets the receiver verify it patches the same source
            // bytes.
            diff.sourceCRC = copyDecodedInput(sourceFile);
            diff.isEmpty = true;

            if (isModified())
            {
                File targetFile = getFile();
                // A diff is built only when the stored file can be opened and the new file exceeds
                // MIN_LENGTH_FOR_DIFF (512 bytes); a 400-byte file is sent whole.
                if (isFileReadable(storeFile) && targetFile.length() > MIN_LENGTH_FOR_DIFF)
                {
                    diff.isEmpty = false;
                    diff.file = File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));
                    Diff.computeDiff(sourceFile, targetFile, diff.file);
                    sourceFile.delete();
                    log.debug(new StringBuilder().append("diff is created\n\t").append("size: ").append(diff.file.length()).append("\n\t").append("crc32: ").append(diff.sourceCRC).toString());
                }
                else
                {
                    diff = null;
                }
            }
            else
            {
                // Unchanged content becomes an empty diff that still carries the source CRC.
                diff.isEmpty = true;
            }

		}
		catch (Exception e)
		{
            // Any failure, such as no store file having been set yet, clears the diff so full
            // content is sent instead.
            log.info("failed create diff", e);
            resetDiff();
		}
		finally
		{
            if (sourceFile != null) sourceFile.delete(); // remove temp file
		}
	}

    /**
     * Receiver side: sets the store file, then patches the decoded stored content with the
     * received diff; on success the patched temp file becomes the current file, otherwise the
     * store file is used as is.
     */
    ApplyDiffStatus applyDiff(IConnection aConnection, IAttributeDescriptor aAttribute, ObjectId aObjectId)
    {
        prepareForSave(aConnection, aAttribute, aObjectId);
        if (log.isDebugEnabled())
        {
            log.debug(new StringBuilder().append("apply diff <").append(diff).append("> for ").append(getName()).toString());
            if (diff != null) log.debug(new StringBuilder().append("non empty diff exists for ").append(getName()).toString());
            if (isFileReadable(storeFile)) log.debug("store file exists - trying to apply");
        }

        File restoredTargetFile = null;
        ApplyDiffStatus diffStatus = ApplyDiffStatus.NO_DIFF;

        if (diff != null)
        {
            File byteFile = null;
            try
            {
                byteFile =  File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));
                // The CRC of the local decoded content is compared with the sender's source CRC.
                long byteCRC = copyDecodedInput(byteFile);

                if (diff.isEmpty || (! isFileReadable(storeFile)))
                {
                    // For an empty diff, a mismatch with a valid (non-negative) sender CRC reports
                    // a CRC failure; otherwise the status stays NO_DIFF.
                    if (diff.isEmpty  && (diff.sourceCRC >= 0) && (diff.sourceCRC != byteCRC))
                    {
                        diffStatus = ApplyDiffStatus.DIFF_FAILED_CRC;
                    }
                }
                else
                {
                    log.debug(new StringBuilder().append("incoming nonempty diff\n\t").append("size: ").append(diff.file.length()).append("\n\t").append("crc32: ").append(diff.sourceCRC).toString());
                    // A patch applies only to the exact source bytes it was computed from, hence
                    // the CRC match check.
                    if (diff.sourceCRC == byteCRC)
                    {
                        restoredTargetFile = File.createTempFile("binarydata", ".tmp", new File(System.getProperty("java.io.tmpdir")));
                        Patch.applyDelta(byteFile, diff.file, restoredTargetFile);
                        log.debug(new StringBuilder().append("diff applied, merged size: ").append(restoredTargetFile.length()).toString());
                    }
                    else
                    {
                        log.debug(new StringBuilder().append("diff not applied - CRC error\n\t")
                                .append("local crc32: ").append(byteCRC).append("\n\t")
                                .append("remote crc32: ").append(diff.sourceCRC).toString());
                        diffStatus = ApplyDiffStatus.DIFF_FAILED_CRC;
                        restoredTargetFile = null;
                    }
                    byteFile.delete(); // remove tmp file
                    // Only this branch clears the diff; empty diffs and failures keep it.
                    resetDiff(); // destroys diff.file
                }
            }
            catch (Exception e)
            {
                log.info("failed apply diff", e);
                restoredTargetFile = null;
                diffStatus = ApplyDiffStatus.DIFF_FAILED_GENERAL;
            }
            finally
            {
                if (byteFile != null) byteFile.delete(); // remove tmp file
            }

            // A failed or skipped patch falls back to the store file as saved content.
            if (restoredTargetFile == null)
            {
                setFile(storeFile, false);
                return diffStatus;
            }
            else
            {
                setFile(restoredTargetFile, true);
                return ApplyDiffStatus.DIFF_APPLIED;
            }
        }

        return diffStatus;
    }

    /**
     * Writes the decoded content into the given file and returns its CRC32.
     */
    private long copyDecodedInput(File file) throws GeneralSecurityException, IOException
    {
        // The CRC is read after the stream is closed, so every copied byte has been counted.
        CRC32OutputStream csos = new CRC32OutputStream(outputStream(file));
        try
        {
            InputStream is = getDecodedInput();
            try
            {
                copy(is, csos);
            }
            finally
            {
                is.close();
            }
        }
        finally
        {
            csos.close();
        }
        return csos.getCRC32();
    }

    /**
     * Mirrors getEncodedOutput: file bytes are DES-decrypted and then gunzipped; the key comes
     * from the store file name.
     */
    private InputStream getDecodedInput() throws GeneralSecurityException, IOException
    {
        byte[] keyBytes = getKeyBytesByStoreFileName(storeFile.getName());
        KeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        InputStream is = inputStream(storeFile);
        is = new CipherInputStream(is, cipher);
        return new GZIPInputStream(is);
    }

    /**
     * Data written here is gzipped, then DES-encrypted, then written to the store file; the stream
     * must be closed to flush both layers.
     */
    OutputStream getEncodedOutput() throws GeneralSecurityException, IOException
    {
        byte[] keyBytes = getKeyBytesByStoreFileName(storeFile.getName());
        KeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        OutputStream os = outputStream(storeFile);
        os = new CipherOutputStream(os, cipher);
        return new GZIPOutputStream(os);
    }
    
    /**
     * Names longer than 96 characters supply their own bytes as the key; otherwise the sequence
     * number after "bi_" finds a mapping whose binary id bytes become the key, so "bi_42" uses the
     * binary id mapped to 42.0.
     */
    private byte[] getKeyBytesByStoreFileName(String aStoredFileName)
    {
    	byte keyBytes[] = new byte[8]; // DES
    	int fileNameLength = aStoredFileName.length();
    	// DESKeySpec uses only the first 8 bytes, and a key shorter than 8 bytes makes it throw
    	// InvalidKeyException.
    	if (fileNameLength > 96)
    	{
    		keyBytes = aStoredFileName.getBytes();
    	}
    	else
    	{
    		double binSeqNum = 0;
    		String binaryId = "";
    		String finderBinId = "bi_";
    		int startAt = finderBinId.length();
    		try
    		{
				// A name without a numeric part after "bi_" returns the default key array without
				// a lookup.
				binSeqNum = Double.parseDouble(aStoredFileName.substring(startAt, fileNameLength));
			}
    		catch (NumberFormatException e)
			{
				e.printStackTrace();
				return keyBytes;
			}
    		Iterator iter = BinaryMappingHelper.getBinaryMappingIteratorBySeqNum(binSeqNum);
    		if (iter.hasNext())
    		{
    			Object obj = iter.next();
    			if (obj instanceof BinaryMapping)
    			{
    				BinaryMapping binMap = (BinaryMapping)obj;
    				keyBytes = binMap.getBinaryId().getBytes();
    			}
    		}
    	}
    	return keyBytes;
    }

    /**
     * Readable means only that the file can be opened for reading; the stream is closed at once
     * and open errors yield false.
     */
    private boolean isFileReadable(File aFile)
    {
        boolean result = false;
        InputStream is = null;
        try
        {
            is = new FileInputStream(aFile);
            result = true;
        }
        catch (IOException e)
        {
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return result;
    }

    /**
     * Diff state kept between createDiff and writeExternal on the sender, or readExternal and
     * applyDiff on the receiver.
     */
    class DiffStruct
    {
        File file;  // may be null
        long sourceCRC;  // valid only if file is readable
        boolean isEmpty; // denotes identical files
    }

    /**
     * Discards bytes and only counts them, giving the decoded length that writeExternal writes
     * before the content.
     */
    private class LengthCounterStream extends OutputStream
    {
        long bytesWritten = 0;
        public void write (int b) throws IOException {bytesWritten++;}
        public void write (byte[] b, int off, int len) throws IOException {bytesWritten += len;}
        public void write (byte[] b) throws IOException {bytesWritten += b.length;}
    }
}
