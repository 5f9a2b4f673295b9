/*
 * Copies the selected text of one StyledText to the clipboard, showing the workbench's shared copy
 * icon, and counts as enabled only while some text is selected.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.workplace.ui.WorkplacePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * This class implements the Copy Selected content action.
 */
public class CopySelectedStyledTextContentAction extends Action {

  private StyledText inputArea;

  /**
   * Constructor.
   */
  public CopySelectedStyledTextContentAction(StyledText inputArea) {
      super();

      setText(WorkplacePlugin.getResourceString("CopyAction.label"));

      ImageDescriptor image = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY);
      setImageDescriptor(image);

      this.inputArea = inputArea;
  }

    @Override
  public void run() {
       // StyledText.copy places the current selection on the clipboard.
       this.inputArea.copy();

  }

    @Override
  public boolean isEnabled() {
    // Also stores the result with setEnabled, so the action's state matches the selection at the
    // moment it is queried; an empty selection gives zero and disables it.
    if (inputArea.getSelectionCount() > 0) {
       setEnabled(true);
       return true;
    } else {
      setEnabled(false);
      return false;
    }

  }
}
