/*
 * Represents one account's presence state (offline, online, busy or pending) and sends it between
 * peers as Base64 text of its Java serialized form, with toString writing that text and fromString
 * reading it back. Each instance gets a sequence number from a static counter shared by the class;
 * a response copies the number of the request it answers. The build id of the running product and
 * the replication service version are captured when an instance is created. Static helpers map a
 * status code to an SWT color and to small or large image descriptors.
 */
package com.belmemex.workplace.services.presence;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.repository.ObjectId;
import com.belmemex.repository.util.Base64;
import com.belmemex.workplace.services.RSManager;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ProductInfo;

public class AccountStatus implements Serializable{
	private static final Log log = LogService.getLog(AccountStatus.class); 

	private static final long serialVersionUID = 2336073407953304667L;
	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_PENDING = 3;
	
	public static final String IMAGE_ONLINE = "status.image.online";
	public static final String IMAGE_BUSY = "status.image.busy";
	public static final String IMAGE_OFFLINE = "status.image.offline";
	public static final String IMAGE_PENDING = "status.image.pending";
	
	public static final String IMAGE_ONLINE_24 = "status.image.online";
	public static final String IMAGE_BUSY_24 = "status.image.busy";
	public static final String IMAGE_OFFLINE_24 = "status.image.offline";
	public static final String IMAGE_PENDING_24 = "status.image.pending";
	
	//--------------------------------------------------------------------------------
	//static part
	
	/**
	 * Build id of the running product, read from its about text.
	 */
	private static final long APP_BUILD_ID = readAppVersion();
	
	
	/**
	 * Read product build id from the "Build id: " line of the product about text.
	 * 
	 * @return long value of build Id or 0 if failed.
	 */
	private static long readAppVersion() {
		// The catch below takes any Throwable, so a missing product, missing about text or an id
		// that isn't a number leaves ret at 0 instead of failing class initialization.
		long ret = 0;
		try {
			final ProductInfo info = new ProductInfo(Platform.getProduct());
			String aboutText = info.getAboutText();
			if (aboutText != null) {
				String lines[] = aboutText.split("\n");
				for (String line : lines) {
					if (line.startsWith("Build id: ")) {
						// For example, the line "Build id: 12345678-9012" becomes "12345678-9012",
						// then "123456789012", which parses to 123456789012.
						aboutText = line.replaceAll("Build id: ", "");
						aboutText = aboutText.replace("-", "");//remove "-" 
						final Long buildId = Long.valueOf(aboutText);
						ret = buildId.longValue();
						break;
					}
				}    		
			}
		}
		catch (Throwable t) {
			log.error("Can not get Application Build Id: ", t);
		}
		return ret;
	}	
	
	//
	//--------------------------------------------------------------------------------

	private String accountId;
	private String peerId;
	private int status;
	private ObjectId[] domains;
	private String statusMessage;
	
	
    /**
     * Taken from the replication service when the object is constructed. Deserialization runs no
     * field initializers for this Serializable class, so a received instance keeps the sender's
     * value, and the same holds for seqNum and appBuildId.
     */
    private int replicationServiceVersion = RSManager.getReplicationService().getReplicationServiceVersion();	
    /**
	 * Status related local start value. 
     */
    private static long seqNumStartValue = System.nanoTime();
	/**
	 * Sequence number of this status; for a response, the one of the request. 
	 */
	private long seqNum = getNextValue();

	/**
	 * True if this is a response, false if request.
	 */
	private boolean isResponse = false;
	
	
	/**
	 * Synchronized so that instances built at the same time never get the same number. If the
	 * start value is N, the first call returns N+1 and the next returns N+2.
	 */
	private static synchronized long getNextValue() {
		seqNumStartValue += 1;//increase last value by 1.
		return seqNumStartValue;
	}

	/**
	 * Create request. 
	 */
	public AccountStatus(){
		isResponse = false;
	}
	
	/**
	 * Create response. 
	 * 
	 * @param seqNum peer related sequence number from AccountStatus request. Values <= 0 keep the generated number.
	 */
	public AccountStatus(final long seqNum){
		// The seqNum initializer has already drawn a fresh number before this body runs. A value
		// of 0 keeps that number and the default isResponse of false, so AccountStatus(0) acts
		// like a request. A value of 42 marks a response and replaces seqNum with 42.
		if(seqNum < 0L) {
			isResponse = false;
		}else if(seqNum > 0L) {
			isResponse = true;
			this.seqNum = seqNum;
		}
	}
	
	public static AccountStatus fromString(final String str) {
	    try {
			final byte[] bytes = Base64.base64ToByteArray(str);
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	        // resolveClass is called for each class descriptor in the stream, so a class name
	        // outside the allowed prefixes is rejected before that class is resolved.
	        final ObjectInputStream ooi = new ObjectInputStream(bis) {
	        	@Override
	        	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		if (!isAllowedClass(desc.getName())) {
	        			throw new InvalidClassException(desc.getName(), "class not allowed in AccountStatus");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        };   
	        Object o = ooi.readObject();
	        // A null or another type is logged and then thrown. The outer catch wraps it again, so
	        // the caller gets a RuntimeException whose cause is this RuntimeException.
	        if( !(o instanceof AccountStatus) ) {
	        	if( o != null ) {
	 	        	log.warn( "object is not an AccountStatus object is " + o.getClass().getName() );
	        	}
	        	else {
	 	        	log.warn( "object is not an AccountStatus object is null!");	        		
	        	}
	            throw new RuntimeException("Object is not set");
	        }
	        return (AccountStatus)o;	
	    }
	    catch(Exception e) {
	    	throw new RuntimeException(e);
	    }
	}
	
	private static boolean isAllowedClass(final String name) {
		String n = name;
		// Array names are unwrapped before the prefix check. "[I" strips to "I", a one-letter
		// primitive code, and is allowed. "[Lcom.belmemex.repository.ObjectId;" strips to
		// "com.belmemex.repository.ObjectId" and passes. "[Ljava.util.Date;" fails.
		final boolean isArray = n.startsWith("[");
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("com.belmemex.") || n.startsWith("java.lang.");
	}
	
	/**
	 * STATUS_PENDING and any unknown code fall through to gray. The workbench display must exist
	 * when this is called.
	 */
	public static Color getStatusColor(int status) {
		Color c;
		switch (status) {
		case STATUS_OFFLINE: 
			c = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
			break;
		case STATUS_ONLINE:
			c = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN);
			break;
		case STATUS_BUSY:
			c = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_YELLOW);
			break;
		default: 
			c = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_GRAY);
			break;
		}
		return c;
	}
	
	/**
	 * A constant is a resource key: WorkplacePlugin turns it into a string, which ImageFactory
	 * turns into the descriptor. Pending and unknown codes both get the pending image.
	 */
	public static ImageDescriptor getImageDescriptor(int status) {
		ImageDescriptor id;
		switch (status) {
		case STATUS_OFFLINE: 
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_OFFLINE));
			break;
		case STATUS_ONLINE:
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_ONLINE));
			break;
		case STATUS_BUSY:
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_BUSY));
			break;
		default: 
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_PENDING));
			break;
		}
		return id;
	}	
	
	/**
	 * Same mapping as getImageDescriptor, but it looks up the keys named with the 24 suffix.
	 */
	public static ImageDescriptor getImageDescriptor_big(int status) {
		ImageDescriptor id;
		switch (status) {
		case STATUS_OFFLINE: 
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_OFFLINE_24));
			break;
		case STATUS_ONLINE:
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_ONLINE_24));
			break;
		case STATUS_BUSY:
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_BUSY_24));
			break;
		default: 
			id = ImageFactory.getImageDescriptor(WorkplacePlugin.getResourceString(IMAGE_PENDING_24));
			break;
		}
		return id;
	}	
	
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getPeerId() {
		return peerId;
	}
	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public ObjectId[] getDomains() {
		return domains;
	}
	public void setDomains(ObjectId[] domains) {
		this.domains = domains;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String mesage) {
		this.statusMessage = mesage;
	}	
	
	
	/**
	 * Writes every non-static field, including seqNum, isResponse and appBuildId, so fromString on
	 * the result gives back an equal-valued copy. Any I/O failure comes out as a RuntimeException.
	 */
	public String toString()
	{
	    try {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(bos);
	        out.writeObject(this);
	        byte[] bytes = bos.toByteArray();
	        return Base64.byteArrayToBase64(bytes);
	    }
	    catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public int getReplicationServiceVersion() {
		return replicationServiceVersion;
	}	
	
	public long getSeqNum() {
		return seqNum;
	}

	/**
	 * Set application build id.
	 * 
	 * @param appBuildId build id with dashes removed
	*/	
	public void setAppBuildId(final long appBuildId) {
		// Replaces the value taken from the running product. The value should be given without
		// dashes so that getAppBuildIdAsString can format it again.
		this.appBuildId = appBuildId;
	}
	
	/**
	 Returns build id as long value, or 0 if unknown.
	 
	 @see #getAppBuildIdAsString() for strig representation.
	*/	
	public long getAppBuildId() {
		return appBuildId;
	}
	
	/**
	 * Returns building ID string represented from appBuildID long value.
	 * 
	 * @see #setAppBuildId(long value)
	 * @see #getAppBuildId()
	 * 
	 * @return String with a dash after the 8th digit for 12-digit ids, otherwise the plain number.
	 */
	public String getAppBuildIdAsString() {
		// 123456789012 has twelve digits and becomes "12345678-9012". An id of 0, or any id whose
		// decimal form isn't twelve digits, is returned unchanged.
		String ret = Long.toString(appBuildId);
		if( ret.length() == 12 ) {
			//insert dash
			ret = new StringBuilder(ret).insert(8, "-").toString();
		}
		return ret;
	}	
	
	/**
	 * Current application version or 0 if failed.
	 * 
	 * @see #setAppBuildId(long value)
	 * @see #getAppBuildId()
	 */
	private long appBuildId = APP_BUILD_ID;
	
}
