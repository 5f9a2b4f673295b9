/*
 * Wraps a PeerTechInfo together with a UserVO for the table viewer and adds the user's full name
 * and the belmemex name to the peer fields it inherits. The constructor passes edgeInfo to the
 * superclass first, which copies the peer fields, and then reads the two names. getImage returns a
 * status icon for index 0 only. getDetails lists the full name, then the belmemex name, then the
 * fields declared in SuperEdgeInfoAdapter. A search level of 1 lets getValue fall back to those
 * inherited fields.
 */
package com.belmemex.workplace.ui.tableviewer.reflect.objects;

import com.belmemex.workplace.services.im.model.UserVO;
import com.belmemex.workplace.services.techinfo.PeerTechInfo;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.tableviewer.reflect.ReflectUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

public class PeerTechInfoAdapter extends SuperEdgeInfoAdapter {
	public enum FIELD_DESCRIPTION {
		USER_VO("userVO", 25),
		FULL_NAME("fullName", 25),
		BELMEMEX_NAME("belmemexName", 25);
		
		private String fieldName;
		private int weight;
		
		private FIELD_DESCRIPTION(String fieldName, int weight) { 
			this.fieldName = fieldName;
			this.weight = weight;
		}
		
		public String getFieldName() {
			return this.fieldName;
		}
		public int getWeight() {
			return this.weight;
		}
	}
	
	private UserVO userVO;
	
	String fullName;
	String belmemexName;
	
	public PeerTechInfoAdapter(PeerTechInfo edgeInfo, UserVO userVO) { 
		super(edgeInfo);
		this.belmemexName = edgeInfo.getBelmemexName();
		// userVO must be non-null, since getFullName is called on it here and getStatus is called
		// on it later in getImage.
		this.fullName = userVO.getFullName();
		this.userVO = userVO;
	}

	public String getBelmemexName() {
		return belmemexName;
	}
	public void setBelmemexName(String belmemexName) {
		this.belmemexName = belmemexName;
	}
	public UserVO getUserVO() {
		return userVO;
	}
	public void setUserVO(UserVO userVO) {
		this.userVO = userVO;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	@Override
	public Image getImage(Object element, String fieldId, int index) {
		Image image = null;
		// Every index other than 0 returns null.
		if (index == 0) { 
			image = IMGUIController.getInstance().getStatusImageByStatus(getUserVO().getStatus());
		}

		return image;
	}
	
	@Override
	public Collection<Object> getDetails() {
		Collection<Object> details = new ArrayList<Object>();
		// Labels are bundle properties keyed by the enum field names, for example "fullName".
		IBundlePropertiesGetter getter = ReflectUtils.getDefaultPropertyGetter(getClass());
		details.add(getFieldDetailObject(getter.getBundleProperty((FIELD_DESCRIPTION.FULL_NAME).getFieldName()), getFullName()));
		details.add(getFieldDetailObject(getter.getBundleProperty((FIELD_DESCRIPTION.BELMEMEX_NAME).getFieldName()), getBelmemexName()));
		// Reads SuperEdgeInfoAdapter's declared fields instead of getClass(), so this class's own
		// fields are not listed twice and userVO never appears in the details.
		details.addAll(getDetailsFromFields(SuperEdgeInfoAdapter.class.getDeclaredFields(), 
				ReflectUtils.getDefaultPropertyGetter(SuperEdgeInfoAdapter.class)));
		return details;
	}

	@Override
	int getSuperClassSearchLevel() {
		return 1;
	}
}
