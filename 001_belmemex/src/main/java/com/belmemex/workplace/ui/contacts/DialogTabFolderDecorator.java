/*
 * Fills a dialog area with a tab folder whose tabs the supplied ITabFolderDecorator creates, while
 * subclasses add their own controls outside it. After the folder is built, buildAdditionalControls
 * receives the parent's parent composite. Selecting a tab whose data is an action tab builder
 * makes that builder notify its availability listeners.
 */
package com.belmemex.workplace.ui.contacts;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class DialogTabFolderDecorator extends DefaultDialogDecorator
  {
   private ITabFolderDecorator decorator;
   private CTabFolder tabFolder;


   public DialogTabFolderDecorator(ITabFolderDecorator decorator)
     {
      this.decorator=decorator;
     }


   @Override
   public Composite decorateDialogArea(Composite parent)
     {
      tabFolder=new CTabFolder(parent, SWT.TOP);
      Display display=Display.getDefault();
      // The selected tab gets a vertical gradient from white to the title gradient color, with
      // steps at 15, 50 and 100 percent of its height.
      tabFolder.setSelectionBackground(
         new Color[] { display.getSystemColor(SWT.COLOR_WHITE),
                       display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT),
                       display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT),
                       display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT)},
         new int[] {15, 50, 100}, true);
      tabFolder.setSimple(false);
      tabFolder.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
      decorator.decorateTabFolder(tabFolder);
      // Extra controls go into the composite that holds the dialog area and are skipped when there
      // is none.
      Composite dialogComposite=parent.getParent();
      if (dialogComposite!=null)
        {
         buildAdditionalControls(dialogComposite);
        }
      tabFolder.addSelectionListener(new SelectionAdapter()
                                      {
                                        @Override
                                        public void widgetSelected(SelectionEvent e)
                                          {
                                           // Tabs whose data is an IActionTabBuilder report their
                                           // action state on selection, so listeners see the
                                           // availability for the tab just shown.
                                           Object data=tabFolder.getSelection().getData();
                                           if (data instanceof IActionTabBuilder)
                                             {
                                              ((IActionTabBuilder) data).notifyActionAvailabilityListeners();
                                             }
                                          }
                                      });
      return parent;
     }


   public ITabFolderDecorator getDecorator()
     {
      return decorator;
     }


   /**
    * Subclasses add controls to the given composite; the return value is not used here.
    */
   abstract Composite buildAdditionalControls(Composite parent);
  }
