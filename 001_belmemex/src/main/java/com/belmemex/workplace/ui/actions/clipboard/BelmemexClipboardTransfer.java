/*
 * Moves arrays of BelmemexClipboardData through the SWT clipboard or drag and drop under one
 * custom native type. javaToNative checks the array with checkMyType, then writes each path as a
 * four-byte big-endian length followed by its bytes in the platform default charset. nativeToJava
 * reverses this, so both ends must share that charset. Callers use the single shared instance from
 * getInstance.
 */
package com.belmemex.workplace.ui.actions.clipboard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Singleton SWT transfer for arrays of BelmemexClipboardData, registered under one custom type
 * name.
 */
public class BelmemexClipboardTransfer extends ByteArrayTransfer {
	
	private static final String BELMEMEX_CB_TYPE = "belmemex_workplace_cb";
	private static final int BELMEMEX_CB_ID = registerType(BELMEMEX_CB_TYPE);
	
	private static BelmemexClipboardTransfer _instance = new BelmemexClipboardTransfer();

	public static BelmemexClipboardTransfer getInstance() {
		return _instance;
	}
	
	@Override
	public void javaToNative(Object object, TransferData transferData) {
		// DND.error throws, so invalid data or an unsupported transfer type stops here before the
		// cast below.
		if (!checkMyType(object) || !isSupportedType(transferData)) DND.error(DND.ERROR_INVALID_DATA);
		
		BelmemexClipboardData[] datas = (BelmemexClipboardData[])object;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream writeOut = new DataOutputStream(out);
			
			// Example: a path that encodes to 3 bytes adds 7 bytes, the int 3 and then those 3
			// bytes, so entries can be split apart again on read.
			for(BelmemexClipboardData c : datas){
				byte[] buffer = c.getDataPath().getBytes();
				writeOut.writeInt(buffer.length);
				writeOut.write(buffer);
			}
			
			byte[] buffer = out.toByteArray();
			writeOut.close();
			
			super.javaToNative(buffer, transferData);
		}
		catch (IOException e) {
		}
	}

	@Override
	public Object nativeToJava(TransferData transferData) {
		
		if (isSupportedType(transferData)) {
			
			byte[] buffer = (byte[])super.nativeToJava(transferData);
			if (buffer == null) return null;
			
			// Each length-prefixed path is decoded in turn. The native buffer may be padded past the
			// last entry, so trailing bytes that hold no complete entry end the list.
			List<BelmemexClipboardData> myData = new ArrayList<BelmemexClipboardData>();
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				DataInputStream readIn = new DataInputStream(in);
				
				// Fewer than four remaining bytes cannot hold a length prefix, so the loop ends
				// there.
				while (readIn.available() >= 4) {
					int size = readIn.readInt();
					// A zero or negative length, or one larger than the bytes left, is taken as
					// padding or a cut-off entry and ends decoding without an error.
					if (size <= 0 || size > readIn.available()) break;
					byte[] path_buffer = new byte[size];
					readIn.read(path_buffer);
					
					myData.add(new BelmemexClipboardData(new String(path_buffer)));
				}
				
				readIn.close();
				// Input with no complete entry gives an empty array here, not null.
				return myData.toArray(new BelmemexClipboardData[myData.size()]);
			} catch (IOException ex) {
				return null;
			}
		}

		return null;
	}
		
	/**
	 * Type names and type ids are parallel arrays, and index 0 of each describes the same single
	 * format.
	 */
	protected String[] getTypeNames() {
		return new String[]{BELMEMEX_CB_TYPE};
	}

	protected int[] getTypeIds() {
		return new int[]{BELMEMEX_CB_ID};
	}
	
	/**
	 * Accepts only a non-empty BelmemexClipboardData array whose elements and paths are all
	 * non-null, so one null path anywhere rejects the whole array.
	 */
	boolean checkMyType(Object object) {
		if (object == null 
				|| !(object instanceof BelmemexClipboardData[]) 
				|| ((BelmemexClipboardData[])object).length == 0) {
			
			return false;
		}
		
		BelmemexClipboardData[] myObjects = (BelmemexClipboardData[])object;
		for (int i =0; i<myObjects.length; i++) {
			if (myObjects[i] == null || myObjects[i].getDataPath() == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The SWT clipboard checks data through validate, so the same rule as javaToNative applies
	 * there.
	 */
	protected boolean validate(Object object) {		
		return checkMyType(object);
	}
}
