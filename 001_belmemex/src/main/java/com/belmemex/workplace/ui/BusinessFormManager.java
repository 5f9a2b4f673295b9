/*
 * Keeps one open business form per workbench window, held in two static maps keyed by the window:
 * one for the UIForm model and one for the SWTForm that shows it. openForm closes whatever form
 * the active window already shows, builds a new SWTForm through SWTFormFactory under the window's
 * shell and records both halves. getUIForm and getSWTForm report an entry only while its SWT shell
 * exists and is not disposed.
 */
package com.belmemex.workplace.ui;

import com.belmemex.forms.IFormDataController;
import com.belmemex.forms.UIForm;
import com.belmemex.forms.swt.SWTForm;
import com.belmemex.forms.swt.SWTFormFactory;
import com.belmemex.repository.runtime.IFormDescriptor;
import com.belmemex.workplace.ui.objectnavigator.IObjectsContentProvider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class BusinessFormManager
{
    /**
     * Both maps are written together, since the lookups check the UI form in one and the SWT form
     * in the other for the same window key.
     */
    private static Map openedUIFormsMap = new HashMap();
    private static Map openedSWTFormsMap = new HashMap();

    /**
     * Private constructor, so all access goes through the static methods.
     */
    private BusinessFormManager()
    {
    }

    public static UIForm openForm(IFormDescriptor formDescriptor,
            IObjectsContentProvider contentProvider)
    {
        // Wraps the descriptor and content provider in an SWTFormDataController so both overloads
        // open forms the same way.
        return openForm(new SWTFormDataController(formDescriptor,
                contentProvider));
    }

    public static UIForm openForm(IFormDataController formDataController)
    {
        SWTForm swtForm;
        // The active window is the map key, so a form opened in another window does not replace
        // this window's form.
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        
        // If the same descriptor is already open in a live shell, that form is closed before a new
        // one is created, so reopening a form rebuilds it rather than reusing it.
        if (openedUIFormsMap.containsKey(workbenchWindow)
                && openedUIFormsMap.get(workbenchWindow) instanceof UIForm
                && ((UIForm)openedUIFormsMap.get(workbenchWindow))
                        .getFormDescriptor().equals(
                                formDataController.getFormDescriptor())
                && openedSWTFormsMap.containsKey(workbenchWindow)
                && openedSWTFormsMap.get(workbenchWindow) instanceof SWTForm
                && ((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell()!=null
                && !((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell().isDisposed())
        {
            UIForm uiForm = (UIForm)openedUIFormsMap.get(workbenchWindow);
            ((SWTForm)openedSWTFormsMap.get(workbenchWindow)).close();
        }
        // Any other live form in this window is closed too, leaving only the new form recorded for
        // the window.
        swtForm = getSWTForm(workbenchWindow);
        if (swtForm != null)
            swtForm.close();
        swtForm = SWTFormFactory.createSWTForm(workbenchWindow.getShell(),
                formDataController);
        UIForm uiForm = swtForm.getUIForm();
        // Entries are overwritten, never removed; entries whose shells are disposed are filtered
        // out by the getters.
        openedUIFormsMap.put(workbenchWindow, uiForm);
        openedSWTFormsMap.put(workbenchWindow, swtForm);
        return uiForm;
    }

    public static UIForm getUIForm(IWorkbenchWindow workbenchWindow)
    {
        UIForm uiForm = null;
        
        // Returns null when the window has no entry, a stored value has the wrong type, or the SWT
        // shell is missing or disposed.
        if (openedUIFormsMap.containsKey(workbenchWindow)
                && openedUIFormsMap.get(workbenchWindow) instanceof UIForm && openedSWTFormsMap
                 .get(workbenchWindow) instanceof SWTForm
                && ((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell()!=null
                && !((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell().isDisposed())
        {
            uiForm = (UIForm)openedUIFormsMap.get(workbenchWindow);
        }

        return uiForm;
    }
    
    public static SWTForm getSWTForm(IWorkbenchWindow workbenchWindow)
    {
        SWTForm swtForm = null;
        
        // Uses the same conditions as getUIForm, so the two getters agree on whether a form is
        // open.
        if (openedUIFormsMap.containsKey(workbenchWindow)
                && openedUIFormsMap.get(workbenchWindow) instanceof UIForm && openedSWTFormsMap
                 .get(workbenchWindow) instanceof SWTForm
                && ((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell()!=null
                && !((SWTForm)openedSWTFormsMap.get(workbenchWindow)).getShell().isDisposed())
        {
            swtForm = (SWTForm)openedSWTFormsMap.get(workbenchWindow);
        }

        return swtForm;
    }
}
