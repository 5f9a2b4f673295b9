package com.belmemex.forms.swt;

import com.belmemex.changelogs.bl.BLLayer;
import com.belmemex.changelogs.vobjects.AttributeChange;
import com.belmemex.changelogs.vobjects.ChangeLog;
import com.belmemex.changelogs.vobjects.ChangeLogAttribute;
import com.belmemex.changelogs.vobjects.Operation;
import com.belmemex.models.base.BObject;
import com.belmemex.objectmanager.IObject;
import com.belmemex.repository.runtime.IAttributeDescriptor;
import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.WorkplacePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Extension of {@link IStructuredContentProvider} which provides attribute change logs
 * for the table.
 * 
 *
 */
public class DetailedObjectChangeLogContentProvider implements IStructuredContentProvider {
	
	/** Providers of the history data. */
	private List<IObjectAttributeChangeInfoProvider> providers;
	
	@Override
	public Object[] getElements(Object inputElement) {
		// Before any IObject input, or after dispose(), the table gets an empty array rather than
		// null.
		if(providers != null) {
			return providers.toArray();
		}
		return new Object[0];
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Input that is not an IObject leaves the previous rows in place; the list is rebuilt only
		// for IObject input.
		if(newInput != null && newInput instanceof IObject) {
			providers = wrapChangeLogs((IObject) newInput);
		}
	}

	@Override
	public void dispose() {
		if(providers != null) {
			providers.clear();
			providers = null;
		}
	}
	
	/**
	 * Transform the {@link ChangeLog} list of the given {@link IObject} in the
	 * list of corresponding {@link IObjectAttributeChangeInfoProvider}.
	 * 
	 * @param object The given {@link IObject}.
	 * @return The list of {@link IObjectAttributeChangeInfoProvider}s.
	 */
	private List<IObjectAttributeChangeInfoProvider> wrapChangeLogs(IObject object) {
		// create a decorator
		BObjectClassDecorator decorator = new BObjectClassDecorator();
		// gets the string which represents the insertion instead of old value
		String ins = new DefaultBundlePropertiesGetter(ResourceBundle.
				getBundle("com.belmemex.forms.swt.SWTStringResource")).
					getBundleProperty("history.dialog.grid.field.column.initialValue");
		// list of providers
		List<IObjectAttributeChangeInfoProvider> list = new ArrayList<IObjectAttributeChangeInfoProvider>();
		// A null object yields an empty list.
		if(object != null) {
			try {	
				// gets the change logs for the given object.
				List<ChangeLog> logs = BLLayer.getInstance().getChangeLog(object);
				if(logs != null) {
					for(ChangeLog log : logs) {
						// Logs with a null operation produce no row at all.
						Operation opr = log.getChange().getOperation();
						if(opr != null) {
							// An insert yields a single row whose attribute name is the
							// initial-value label and whose value is empty.
							if(opr.equals(Operation.INSERT)) {
								// if the log is about insertion create a "creation" provider 
								list.add(new DefaultObjectAttributeChangeProvider(ins, log.getTimestamp(), log.getChangedBy(), ""));
							} else {
								// if it isn't an insertion, then each provider is created for the
								// each attribute change
								List<ChangeLogAttribute> attrs = log.getChangedAttributes();
								// Each changed attribute becomes its own row, sharing the log's
								// timestamp and author, with a value like "10 => 12".
								if(attrs != null) {
									for(ChangeLogAttribute attr : attrs) {
										String attrName = attr.getAttribute().getName();
										// convert an attribute name to the readable form
										String name = getReadableAttributeName(object, attrName);
										// gets the change
										AttributeChange change = attr.getAttributeChange();
										// stringbuilder which contains the readable old value
										StringBuilder sb = new StringBuilder(getReadableAttributValue(object, decorator, attrName, change.getOldValue()));
										// append the readable new value to represent old and new values
										sb.append(" => ").append(getReadableAttributValue(object, decorator, attrName, change.getNewValue()));
										// wrap the object to the DefaultObjectAttributeChangeProvider
										list.add(new DefaultObjectAttributeChangeProvider(name, log.getTimestamp(), 
												log.getChangedBy(), sb.toString()));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Rows collected before the failure stay in the returned list, so the table may
				// show partial history.
				WorkplacePlugin.handleException("History Error", e);
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Converts the attribute name to the readable form. If there's no
	 * description for attribute will be used default name.
	 * 
	 * @param object The {@link IObject} where the impaired attribute is. 
	 * @param name The name which will be converted.
	 * @return The readable form of the attribute name.
	 */
	private String getReadableAttributeName(IObject object, String name) {
		String res = name;
		if(object != null) {
			IAttributeDescriptor desc = object.getClassDescriptor().getAttributeDescriptor(name);
			if(desc != null) {
				String captioin = desc.getCaption();
				// A missing descriptor or an empty caption keeps the raw attribute name.
				if(!captioin.equals("")) {
					res = captioin;
				}
			}
		}
		return res;
	}
	
	/**
	 * Converts the attribute value to the readable form.
	 *  
	 * @param object The {@link IObject} where the impaired attribute is. 
	 * @param decorator {@link BObjectClassDecorator} which will be used
	 * 		  to converts the value.
	 * @param attrName The impaired attribute name.
	 * @param value The value which will be converted.
	 * @return The readable form of the impaired attribute value.
	 */
	private String getReadableAttributValue(IObject object, BObjectClassDecorator decorator, String attrName, String value) {
		String res = value;
		// Only BObject values are decorated; other objects, or an empty decorated string, keep the
		// raw value.
		if(object != null && object instanceof BObject) {
			IAttributeDescriptor desc = object.getClassDescriptor().getAttributeDescriptor(attrName);
			String tres = decorator.getReadableStringProperty(desc, value, (BObject) object);
			if(!tres.equals("")) {
				res = tres;
			}
		}
		return res;
	}

}
