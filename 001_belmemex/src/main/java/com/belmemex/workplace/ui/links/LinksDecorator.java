/*
 * Renders link cells in blue and turns a left-button click on a table row into an open request.
 * The mouse adapter sets a flag on a left press. On release it hit-tests the release point against
 * the viewer's table and passes the row's data object, wrapped in a selection, to the open action.
 * setViewer must receive a TableViewer and setOpenAction must be called before the first release,
 * since both fields are read there.
 */
package com.belmemex.workplace.ui.links;

import com.belmemex.workplace.services.BObjectClassDecorator;
import com.belmemex.workplace.ui.actions.OpenAction;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

public class LinksDecorator extends BObjectClassDecorator {

  private StructuredViewer masterViewer;
	private OpenAction openAction;
	
	
	@Override
	public Color getForegroundColor() {
		return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLUE);
	}

	public MouseAdapter getMouseAdapter() {
		return new MouseAdapter(){

			private boolean mouseDown = false;
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Any non-left button clears the flag, so a right or middle press followed by a
				// release never opens a link.
				if (e.button != 1) {
					mouseDown = false;
					return;
				}
				mouseDown = true;
			};
			
			@Override
			public void mouseUp(MouseEvent e) {
				// If the user has clicked on our cell and the select-state hasn't changed, then
				// we should open this link.
				if (mouseDown) {
					mouseDown = false;
					
					Point p = new Point(e.x, e.y);
					TableViewer table = (TableViewer) masterViewer;
					
					// getItem returns null when no row lies under the point, such as below the
					// last row, which leaves object null and skips the open.
					TableItem item = table.getTable().getItem(p);
					Object object = item == null ? null : item.getData();

					if (object != null) {
						openAction.setSelection(new StructuredSelection(object));
						openAction.run();
					}
				}
			}
		};
		
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	public void setOpenAction(OpenAction openAction) {
		this.openAction = openAction;
	}

  public void setViewer(StructuredViewer masterViewer) {
    this.masterViewer = masterViewer;
  }

}
