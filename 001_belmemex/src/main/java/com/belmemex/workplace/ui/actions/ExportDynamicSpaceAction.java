/*
 * Writes a dynamic space to an encrypted file. run serializes a FetchInfo, built from the
 * adapter's dynamic space and its global space info, and then the personal connection's dump into
 * one in-memory object stream. It then copies those bytes through a DES CipherOutputStream into
 * the file at destinationDir. Errors are logged, not thrown, and the file stream is closed on
 * failure. ImportDynamicSpaceAction reads the same layout back with an identical cipher setup, so
 * the order of the two writes must match its reads.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.server.IReplicaInfoHandler;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.fetch.FetchInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.eclipse.jface.action.Action;

public class ExportDynamicSpaceAction extends Action {

	private static Log log = LogService.getLog(ExportDynamicSpaceAction.class);

	/**
	 * A null adapter makes run do nothing and keeps the action disabled.
	 */
	IDynamicSpaceAdapter dsAdapter;
	String destinationDir;
	private static final String DS_DATA_TYPE = "%.cws";
	private static final String DS_DATA_PREFIX = "dynamicSpace";
	private static final String DS_DATA_SUFFIX = ".cws";
	private static final String SERVICE_ID = "ExportDynamicSpaceAction.Service";

	public ExportDynamicSpaceAction(IDynamicSpaceAdapter dsAdapter, String destinationDir) {
		this.dsAdapter = dsAdapter;
		this.destinationDir = destinationDir;
	}
	
	/**
	 * Reports RP_INFO as its supported type and accepts every event by returning true.
	 */
	class InfoHandler implements IReplicaInfoHandler
	{
		public boolean handle(ReplicaEvent event)
		{
			event.getService();
			return true;
		}

		public int getSupportedTypes() {
			return RP_INFO;
		}
	};

	@Override
	public void run() {

		if (dsAdapter != null) {

			IConnection connection = Personal.getConnection();

			FetchInfo fetchInfo = new FetchInfo(dsAdapter.getDynamicSpace(),dsAdapter.getGlobalSpaceAdapter().getGlobalSpaceInfo());
			
			FileOutputStream fos = null;
			try {
				File fileTo = new File(destinationDir);
				// The whole payload is built in memory before the file is opened, so a failure
				// during the dump leaves no output file created.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(fetchInfo);
				// The dump follows the FetchInfo in the same stream, so a reader gets the
				// FetchInfo first and then the dump.
				connection.dump(oos);
				
				fos = new FileOutputStream(fileTo);
				CipherOutputStream cos = new CipherOutputStream(fos, newCipher(Cipher.ENCRYPT_MODE));
				ByteArrayInputStream bais  = new ByteArrayInputStream(baos.toByteArray());
				int readed = -1;
				byte[] buff = new byte[65536];
				// Copies in 64 KiB chunks. For example, 150,000 bytes take three writes of 65,536,
				// 65,536 and 18,928 bytes.
				while ((readed = bais.read(buff, 0, buff.length)) != -1)
				{
					cos.write(buff, 0, readed);
				}
				// Closing the cipher stream writes the final padded block and closes fos beneath
				// it, so it must come before the file is considered complete.
				cos.close();
				baos.close();
				bais.close();
				baos = null;
				//Now all data has loaded.
				oos.close();
				
				fos.close();
								
			} catch (Exception e) {
				log.error("Couldn't export the selected dynamic space due to internal error:"+e);			
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ignored) {
					}
				}
			}
			
		}
	}
	
	@Override
	public boolean isEnabled() {
		return dsAdapter != null;
	}
	
	/**
	 * Builds a DES cipher in the given mode from a 32-byte seed combined byte by byte with
	 * SERVICE_ID characters. If setup fails, the error is logged and null is returned.
	 */
	private final Cipher newCipher(int mode) throws IOException {
		
		Cipher cipher = null;
		try {
			// placeholder key seed
			byte[] keySeed = {
					0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0};
			
			for (int i=0;(i<SERVICE_ID.length()) & (i<keySeed.length);i++) {
				keySeed[i] = (byte) (keySeed[i]&(byte)SERVICE_ID.charAt(i));
			}
			DESKeySpec desKeySpec = new DESKeySpec(keySeed);

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey desKey = keyFactory.generateSecret(desKeySpec);

			cipher = Cipher.getInstance("DES");
			cipher.init(mode, desKey);

		} catch (Exception e) {
			log.error("Unable to encrypt data", e);
		}
		return cipher;
	}
	
}
