/*
 * Edits a tree item's label in place, using a Text placed over the item by a TreeEditor. The
 * caller sets the item with setSeletectedItem, then run builds the editor on demand and shows the
 * current label fully selected. Return saves when the validator accepts the text, Escape discards
 * the edit, and losing focus saves valid text and discards the rest. Each path ends in close,
 * which disposes the widgets so the next run builds them anew. Validation results and finished
 * renames both reach the tree's SWT.Modify listeners, told apart by the event data.
 */
package com.belmemex.workplace.ui.actions;

import com.belmemex.core.util.SystemHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class RenameInlineAction extends Action{
    private IInputValidator validator;
    /**
     * When true, typing skips validation and the text is checked only on Return or when focus is
     * lost.
     */
    private boolean validateOnlyOnSave = false; 
    private Tree tree;
    private TreeItem selectedTreeItem;
    private TreeEditor treeEditor;
    private Composite textEditorParent;
    private Text textEditor;
    /**
     * Label captured when the item is set. run does nothing while it is null, and
     * saveChangesAndClose compares against it to skip unchanged saves.
     */
    private String originalName;
    
    public RenameInlineAction(Tree tree, IInputValidator validator){
        this.tree = tree;
        this.validator = validator;
    }
    
    public RenameInlineAction(Tree tree){
        this.tree = tree;
    }
    
    @Override
    public void run(){
        if (originalName == null){
            return;
        }
        // The editor widgets exist only between run and close. After a close both are null and are
        // created again.
        if (textEditor == null || textEditorParent == null){
            createEditor();
        }
        showEditor(originalName);
    }
    
    public void setSeletectedItem(TreeItem treeItem){
        this.selectedTreeItem = treeItem;
        this.originalName = selectedTreeItem.getText();
    }
    
    public TreeItem getSeletectedItem(){
        return selectedTreeItem;
    }
    
    public IInputValidator getValidator() {
        return validator;
    }
    
    public void setValidator(IInputValidator validator) {
        this.validator = validator;
    }
    
    public boolean isValidateOnlyOnSave() {
        return validateOnlyOnSave;
    }
    
    public void setValidateOnlyOnSave(boolean validateOnlyOnSave) {
        this.validateOnlyOnSave = validateOnlyOnSave;
    }
    
    private void createEditor(){
        treeEditor = new TreeEditor(tree);
        treeEditor.horizontalAlignment = SWT.LEFT;
        treeEditor.grabHorizontal = true;
        treeEditor.minimumWidth = 40;
        
        // The composite covers the item cell and stays hidden until showEditor. It holds the Text
        // 2 pixels in from the left so the paint listener can draw a frame around it.
        textEditorParent = new Composite(tree, SWT.NONE);
        textEditorParent.setVisible(false);
        treeEditor.setEditor(textEditorParent, selectedTreeItem);

        textEditorParent.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                Point textSize = textEditor.getSize();
                Point parentSize = textEditorParent.getSize();               
                // The frame fits the text plus 4 pixels but stays inside the composite. Text 80
                // wide in a 200-wide parent gives min(84, 199) = 84.
                int width = Math.min(textSize.x + 4, parentSize.x - 1);
                int height = parentSize.y - 1;
                e.gc.drawRectangle(0, 0, width, height);
            }
        });
        
        textEditor = new Text(textEditorParent, SWT.NONE);
        textEditor.setFont(selectedTreeItem.getFont());
        
        Color fillColor = textEditor.getBackground();
        
        // The composite takes the Text's background so the area inside the frame matches the text.
        textEditorParent.setBackground(fillColor);
        
        textEditor.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                computeTextDimensions();
                if (!validateOnlyOnSave) {
                    validate();
                }
            }
        });

        textEditor.addTraverseListener(new TraverseListener() {
           public void keyTraversed(TraverseEvent e) {
               switch (e.detail) {
              case SWT.TRAVERSE_RETURN:
                // Setting detail to TRAVERSE_NONE cancels the traversal that Return or Escape
                // would otherwise trigger.
                e.doit = true;
                e.detail = SWT.TRAVERSE_NONE;
                if (validate()) {
                    saveChangesAndClose();
                    if (tree != null){
                        tree.setFocus();
                    }
                } else {
                    // On invalid text the editor stays open with the typed text selected again.
                    // The error has already gone to the tree listeners through validate.
                    showEditor(textEditor.getText());
                }
                break;
              case SWT.TRAVERSE_ESCAPE:
                // Escape drops the edit without saving, and the widgets are disposed before focus
                // goes back to the tree.
                close();
                e.doit = true;
                e.detail = SWT.TRAVERSE_NONE;
                if (tree != null){
                    tree.setFocus();
                }
                break;
              }
          }
        });
       
        // Close the Editor and save the result when the Text loses focus
        textEditor.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Invalid text is discarded on focus loss rather than kept in the editor.
                if (validate()) {
                    saveChangesAndClose();
                } else {
                    close();
                }
            }
        });
    }
    
    private void showEditor(String text){
        textEditor.setText(text);
        textEditorParent.setVisible(true);
        computeTextDimensions();
        textEditor.selectAll();
        textEditor.forceFocus();
    }
    
    private void computeTextDimensions() {    
        int inset = getCellEditorInset(textEditorParent);
        Point size = textEditor.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The preferred width is increased by the text height. A 100x16 preferred size becomes 116
        // wide and is then capped at the parent width minus 4. With a 200x20 parent and inset 1,
        // the Text gets bounds (2, 1, 116, 18).
        size.x += size.y;
        Point parentSize = textEditorParent.getSize();
        
        int textWidth = Math.min(size.x, parentSize.x - 4);
        int textHeight = parentSize.y - 2 * inset;
        
        textEditor.setBounds(2, inset, textWidth, textHeight);
        textEditorParent.redraw();
    }

    private void saveChangesAndClose() {
        String text = textEditor.getText();
        // Unchanged text is not saved, so no finished-rename event is fired for it.
        if (!originalName.equals(text)){
            save(text);
        }
        close();
    }
    
    private boolean validate(){
        // With no validator every text is accepted, including an empty one.
        if (validator == null){
            return true;
        }
        String text = textEditor.getText();
        String result = validator.isValid(text);
        // Listeners get the error string, or null for valid text, as event data on every check.
        fireModifyEvent(result);
        return result == null;
    }
    
    private void save(String text){
        selectedTreeItem.setText(text);
        // Here the event data is the TreeItem itself, which lets listeners tell a finished rename
        // from a validation report.
        fireModifyEvent(selectedTreeItem);
    }
    
    private void close(){
        // Guarded so that repeated calls do nothing once the composite is gone.
        if (textEditorParent != null) {
            textEditorParent.dispose();
            textEditorParent = null;
            textEditor=null;
            treeEditor.setEditor(null, null);
            treeEditor.dispose();
          }
    }
    
    private void fireModifyEvent(Object newValue){
        Event e = new Event();
        e.data = newValue;
        tree.notifyListeners(SWT.Modify, e);
    }
    
    /**
     * Returns the control decoration inset.
     *
     * @param control the control
     * @return the control decoration inset
     */
    private int getCellEditorInset(Control control) {
        // On Mac the inset is -2 when the carbon no-focus-ring system property is unset or the
        // shell has a parent. That places the Text 2 pixels above the composite and makes it 4
        // pixels taller than the composite. On all other platforms the inset is 1.
        if (SystemHelper.isMac()
                && (System
                        .getProperty("org.eclipse.swt.internal.carbon.noFocusRing") == null || control
                        .getShell().getParent() != null)) {
            return -2;
        }
        return 1;
    }
}
