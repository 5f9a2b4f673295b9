/*
 * Keeps track of which form is the default for each global space and class descriptor. Each
 * default is stored as a GlobalSpaceOption whose key is the prefix plus the class id and whose
 * value holds the form name as bytes. getDefaultForm reads that option and resolves the name
 * through the class descriptor. When nothing resolves, it falls back to the first form and saves
 * it through setDefaultForm, which deletes the existing options for the key before storing a
 * single new one.
 */
package com.belmemex.workplace.ui;

import com.belmemex.database.Personal;
import com.belmemex.models.personal.GlobalSpaceOption;
import com.belmemex.objectmanager.IConnection;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.runtime.IClassDescriptor;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class FormManager {
	/**
	 * Combined with the class id to form the option key; for example, class id 7 gives the key
	 * DEFAULT_FORM_7.
	 */
	private static final String UNIQUE_KEY = "DEFAULT_FORM_";
	
	private FormManager() {
		
	}
	
	public static final IFormDescriptor getDefaultForm(IGlobalSpaceAdapter globalSpaceAdapter, IClassDescriptor cd) {
		IFormDescriptor fd = null;
		
		IConnection connection = Personal.getConnection();
		
		Collection s = connection.getCollectionByOql(connection.getRepositoryDescriptor().getClassDescriptor(GlobalSpaceOption.class),
				"globalSpaceId=$1 and key=$2", new Object[]{globalSpaceAdapter.getGlobalSpaceInfo().getId().toString(), UNIQUE_KEY + cd.getId().toString()});
		
		if(null != s && s.size() > 0) {
			// Only the first matching option is read; any others with the same key are left for
			// setDefaultForm to clear.
			GlobalSpaceOption spo = (GlobalSpaceOption)s.toArray()[0];
			if(null != spo && null != spo.getValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					LongBinaryItem.copy(spo.getValue().getInputStream(), baos);
					// The stored bytes are turned into text with the platform default charset,
					// which matches the plain getBytes() call in setDefaultForm.
					fd = cd.getFormDescriptor(baos.toString());
				} catch (IOException e) {
					// ignore it and process as if not found
				}
			}
			
		}
		
		if(fd == null && cd.getForms().length > 0) {
			fd = cd.getForms()[0];
			
			//store it to the collection of default forms
			setDefaultForm(globalSpaceAdapter, cd, fd);
		}
		
		return fd;
	}
	
	public static final void setDefaultForm(IGlobalSpaceAdapter g, IClassDescriptor cd, IFormDescriptor fd) {
		IConnection connection = Personal.getConnection();
		
		Collection s = connection.getCollectionByOql(connection.getRepositoryDescriptor().getClassDescriptor(GlobalSpaceOption.class),
				"globalSpaceId=$1 and key=$2", new Object[]{g.getGlobalSpaceInfo().getId().toString(), UNIQUE_KEY + cd.getId().toString()});
		
		if(null != s && s.size() > 0) {
			GlobalSpaceOption spo = (GlobalSpaceOption)s.toArray()[0];
			if(fd.getName().equals(spo.getValue())) {
				//value is the same, nothing to do
				return;
			}
		}
		
		//clear previous value
		Iterator<GlobalSpaceOption> iter = s.iterator();
		// Deletes every option found for the key, so that only the new one remains afterwards.
		while(iter.hasNext()) {
			connection.delete(iter.next());
		}
		
		//store new value, only one
		GlobalSpaceOption spo = GlobalSpaceOption.newGlobalSpaceOptionInstance(connection);
		spo.setGlobalSpaceId(g.getGlobalSpaceInfo().getId().toString());
		spo.setKey(UNIQUE_KEY + cd.getId().toString());
		spo.setValue(new LongBinaryItem(cd.getId().toString(), fd.getName().getBytes()));
		spo.store();
	}
}
