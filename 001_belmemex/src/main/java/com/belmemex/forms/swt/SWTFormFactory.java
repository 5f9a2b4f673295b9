package com.belmemex.forms.swt;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.forms.IFormDataController;
import com.belmemex.forms.UIForm;

import org.eclipse.swt.widgets.Shell;

/**
 * Helper to create SWTForm object from UIForm. 
 */
public class SWTFormFactory {
	/**
	 * Shared by both factory methods; failures are logged only when debug is enabled.
	 */
	private final static Log log = LogService.getLog(SWTFormFactory.class);

	/**
	 * Creates UIForm and builds SWTForm for it. Returns null if the form class can't be instantiated.
	 * @param shell SWT shell.
	 * @param formDataController form controller.
	 * @return UIForm
	 */
	public static synchronized UIForm createUIForm(Shell shell, IFormDataController formDataController) {
		UIForm form = null;
		try {
			// Any failure here (class not instantiable, not a UIForm, SWTForm construction
			// throwing) is swallowed. If the SWTForm constructor throws, the UIForm built on the
			// previous lines is discarded and null is returned.
			form = (UIForm)formDataController.getFormDescriptor().getFormClass().newInstance();
			form.setFormDataController(formDataController);
			SWTForm swtForm = new SWTForm(shell, form);
		} catch (Exception e) {
			form = null;
			if(log.isDebugEnabled()){
				log.debug("Loading form by form name failed.", e);
			}
		}
		return form;
	}
	
	/**
	 * Creates SWTForm if it is possible. In other case returns null.
	 * @param shell SWT shell.
	 * @param formDataController form controller.
	 * @return SWTForm
	 */
	public static synchronized SWTForm createSWTForm(Shell shell, IFormDataController formDataController) {
		SWTForm swtForm = null;
		UIForm form = null;
		try {
			form = (UIForm)formDataController.getFormDescriptor().getFormClass().newInstance();
			form.setFormDataController(formDataController);
			// Only a fully constructed SWTForm is returned; any earlier failure leaves null.
			swtForm = new SWTForm(shell, form);
		} catch (Exception e) {
			if(log.isDebugEnabled()){
				log.debug("Loading form by form name failed.", e);
			}
		}
		return swtForm;
	}	
	
}
