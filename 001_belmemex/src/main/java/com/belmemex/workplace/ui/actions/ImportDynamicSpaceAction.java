/*
 * Reads a file written by ExportDynamicSpaceAction. It decrypts the file with DES, reads a
 * FetchInfo, finds or creates the matching global space, and builds a dynamic space from the rest
 * of the same object stream. If a dynamic space with the same name already exists in that global
 * space, the user is asked on the UI thread whether to overwrite it; declining skips creation.
 * After creation, a User record for the local account is stored in the new space and the space is
 * activated. Every failure is logged rather than rethrown.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.database.Personal;
import com.belmemex.models.base.User;
import com.belmemex.models.personal.Account;
import com.belmemex.models.personal.GlobalSpaceInfo;
import com.belmemex.objectmanager.IChangesAwareConnector;
import com.belmemex.objectmanager.IChangesReceiver;
import com.belmemex.p2ptl.querypipe.Util;
import com.belmemex.repository.DeploymentPackageHelper;
import com.belmemex.repository.LongBinaryItem;
import com.belmemex.repository.ModelInfo;
import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.IGlobalSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.WPStatisticService;
import com.belmemex.workplace.services.fetch.FetchInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class ImportDynamicSpaceAction extends Action implements IChangesAwareConnector {

	String importFile;
	private static Log log = LogService.getLog(ImportDynamicSpaceAction.class);
	private static final String RSIO = "rsio"; 
	private IChangesReceiver receiver;
	private static final String DS_DATA_TYPE = "%.cws";
	private static final String DS_DATA_PREFIX = "dynamicSpace";
	private static final String DS_DATA_SUFFIX = ".cws";
	private static final String SERVICE_ID = "ExportDynamicSpaceAction.Service";
	/**
	 * Shared between run and the dialog Runnable. It is set to true before the name check, so the
	 * import goes ahead unless the user declines.
	 */
	private boolean overwriteConfirmed = false;
	
	public ImportDynamicSpaceAction(String importFile) {
		this.importFile = importFile;
	}
	
	@Override
	public void run() {

		if (importFile != null) {
			
			Personal.getConnection();

			
			try {
				// The stream chain runs file, then buffer, then decryption, then object input, and
				// the filter limits deserialization to classes accepted by Util.PEER_CLASSES.
				BufferedInputStream fis = new BufferedInputStream(new FileInputStream(importFile));							
				CipherInputStream cis = new CipherInputStream(fis,newCipher(Cipher.DECRYPT_MODE));
				ObjectInputStream ois = new ObjectInputStream(cis);
				ois.setObjectInputFilter(Util.PEER_CLASSES);
				FetchInfo fetchInfo = (FetchInfo) ois.readObject();
				
				if (log.isDebugEnabled()) {
					log.debug("DynamicSpace = " + fetchInfo.getName());
					log.debug("DomainId = " + fetchInfo.getDomainId());
				}

				// The global space is looked up by the id carried in FetchInfo. When it is absent,
				// a GlobalSpaceInfo is built from the exported fields and model package, stored,
				// and registered with SpacesService.
				IGlobalSpaceAdapter gsAdapter = SpacesService.getInstance().getGlobalSpaceAdapterById(fetchInfo.getGlobalSpaceId());
				if (gsAdapter == null) {
					GlobalSpaceInfo gsInfo = GlobalSpaceInfo.newGlobalSpaceInfoInstance(Personal.getConnection());
					gsInfo.setProperty("id",fetchInfo.getGlobalSpaceId());
					gsInfo.setName(fetchInfo.getGlobalSpaceName());
					gsInfo.setDescription(fetchInfo.getGlobalSpaceDescription());
					gsInfo.setDeploymentPackage(new LongBinaryItem(fetchInfo.getModelFile(), fetchInfo.getModelBinary()));
					// Model name, version and provider are read from the deployment package bytes
					// themselves rather than from FetchInfo fields.
					ModelInfo modelInfo = DeploymentPackageHelper.getModelInfo(new ByteArrayInputStream(fetchInfo.getModelBinary()));
					gsInfo.setModelName(modelInfo.getName());
					gsInfo.setModelVersion(modelInfo.getVersion());
					gsInfo.setModelProvider(modelInfo.getProvider());
					
					gsInfo.setOwnerAccountId(fetchInfo.getOwnerAccountId());					
					gsInfo.setOwnerPeerId(fetchInfo.getOwnerPeerId());					
					gsInfo.setOwnerFullName(fetchInfo.getOwnerFullName());

					gsInfo.store();
					gsAdapter = SpacesService.getInstance().createGlobalSpace(gsInfo);					
				}
				
				
				overwriteConfirmed = true;
				Iterator itr = gsAdapter.getDynamicSpaces().iterator();
				// Spaces are compared by name, and each match raises its own dialog, so with
				// several matches the last answer wins. syncExec blocks until the user answers, so
				// the flag is settled before it is checked below.
				while (itr.hasNext()) {
					Object o = itr.next();
					if (o instanceof IDynamicSpaceAdapter) {
						if(((IDynamicSpaceAdapter)o).getDynamicSpace().getName().equals(fetchInfo.getName())) {
							
								PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
									public void run()
									{
										if(MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
												"Warning", "A dynamic space with the specified name already exists, do you want to overwrite it?"))
										{
											overwriteConfirmed = true;
										}
										else
										{
											overwriteConfirmed = false;
										}
									}
								});
						}
					}
				}	
				if (overwriteConfirmed) {
					// The same ois is passed on so createDynamicSpace reads the connection dump
					// the export wrote after the FetchInfo; this call must follow the FetchInfo
					// read.
					IDynamicSpaceAdapter adapter = gsAdapter.createDynamicSpace(fetchInfo.getName(), fetchInfo.getDescription(), fetchInfo.getDomainId(), ois); 
					WPStatisticService.getInstance().operate("Join dynamic space");
					Account account = Personal.getAccount();
					// The user is created through the new space's connection and copies the
					// identity fields of the local account, including the local computer's peer
					// id.
					User user = User.newInstance(adapter.getConnection());
					user.setLastPeerId(account.getLocalComputer().getPeerId());
					user.setFullName(account.getFullName());
					user.setFirstName(account.getFirstName());
					user.setLastName(account.getLastName());
					user.setEmail(account.getEmail());
					user.setOrganization(account.getCompany());
					user.store();
					adapter.activate();
					WPStatisticService.getInstance().operate("Create ", "dynamic space");		
				}		
				ois.close();
				cis.close();
			} catch (Exception e) {
				log.error("Couldn't import the selected dynamic space due to internal error:"+e);			
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return importFile != null;
	}
	
	/**
	 * Builds the cipher the same way as the export side, so the two setups must stay identical for
	 * exported files to decrypt. If setup fails, the error is logged and null is returned.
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

	public void setChangesReceiver(IChangesReceiver receiver) {
		
	}

	public void sendData(File file) {
		
	}
	
}
