package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIPanel;
import com.belmemex.forms.UITab;
import com.belmemex.forms.UITabItem;
import com.belmemex.forms.UITextArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Swing-free SWT wrapper around a UITab model: tab items become CTabItems, and any other child is
 * built directly on the folder.
 */
public class SWTTabFolder extends SWTComponent {
    /**
     * This is a list of SWT controls which have been built on the folder, it will be used
     * so that the first component can be set to have focus.
     */
    private List<SWTComponent> controls;

    /**
     * A collection of StyledTextArea components.
     */
    private HashMap<UIComponent, SWTComponent> styledTextAreas;

    /**
     * Stores a component created directly on the folder (not inside a tab item).
     */
    private SWTComponent firstComponent;

    /**
     * Constructor.
     * @param parent The parent of the SWTTabFolder component.
     * @param component The component to be instantiated.  This needs to be a UITab object.
     */
    public SWTTabFolder(Composite parent, UIComponent component) {
        super(parent, component);
    }

    /**
     * Creates the component.
     * @param parent The parent to add the component to.
     * @return The new component that was just created.
     */
    @Override
    public Control createControl(Composite parent) {
        // Both collections are created here, not in the constructor, so getFirstComponent and
        // getStyledTextAreas rely on createControl having run first.
        controls = new ArrayList<SWTComponent>();
        styledTextAreas = new HashMap<UIComponent, SWTComponent>();
        CTabFolder tabFolder = new CTabFolder(parent, SWT.NONE);
        // use the curved tab style
        tabFolder.setSimple(false);
        // way to set the background
        Display display = Display.getDefault();
        // SWT needs one fewer percentage than colours: five colours at 0, 5, 35, 75 and 100
        // percent, drawn as a vertical gradient.
        final Color[] selectionColors = new Color[] {
                new Color(display, new RGB(255, 255, 255)), // #FFFFFF
                new Color(display, new RGB(222, 226, 235)), // #DEE2EB
                new Color(display, new RGB(179, 187, 209)), // #B3BBD1
                new Color(display, new RGB(157, 167, 195)), // #9DA7C3
                new Color(display, new RGB(157, 167, 195)), // #9DA7C3
            };
        tabFolder.setSelectionBackground(
            selectionColors,
            new int[] { 5, 35, 75, 100 },
            true
        );
        tabFolder.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                for (Color color : selectionColors) {
                    color.dispose();
                }
            }
        });

        // A copy is sorted so that the model's own children order is left untouched.
        List<UIComponent> children = new ArrayList<UIComponent>(getUITabFolder().getChildrenCollection());
        if (children != null) {
            // sort them by tab order
            Collections.sort(children, new UIControlComparator(new String[] { "tabOrder" }, UIControlComparator.SORT_DIRECTION_ASC));
            // add the items to the screen
            for (UIComponent mychild : children) {
                if (mychild instanceof UITabItem) {
                    // The item must exist on the folder before compositeTabItem fills it. The cast
                    // below assumes every UITabItem is a UIPanel.
                    CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
                    compositeTabItem(tabFolder, tabItem, (UIPanel) mychild);
                }
                // if it is some other kind of widget other than a tab, create it (only a panel should reside in a tab folder)
                else {
                    // Each such child overwrites the field, so only the last non-tab child is
                    // remembered.
                    firstComponent = SWTComponentFactory.createControl(tabFolder, mychild);
                }
            }
        }
        return tabFolder;
    }

    /**
     * Builds the content of a tab item from the children of the given panel.
     * @param tabFolder The folder owning the tab item.
     * @param tabItem The tab item to fill.
     * @param panel The panel describing the tab item.
     */
    private void compositeTabItem(CTabFolder tabFolder, CTabItem tabItem, UIPanel panel) {
        // Each tab gets its own FormLayout composite, and its children are laid out by tab order
        // inside it.
        tabItem.setText(panel.getCaption().getCaption());
        // sort them by tab order.
        List<UIComponent> children = new ArrayList<UIComponent>(panel.getChildrenCollection());
        if (children != null) {
            Collections.sort(children, new UIControlComparator(new String[] { "tabOrder" }, UIControlComparator.SORT_DIRECTION_ASC));
            // add the items to the screen
            Composite comp_tab = new Composite(tabFolder, SWT.NONE);
            FormLayout layout = new FormLayout();
            layout.marginHeight = 5;
            layout.marginWidth = 5;
            layout.spacing = 5;
            comp_tab.setLayout(layout);
            // This assumes the folder's parent uses a GridLayout. Under another layout the data is
            // not applied.
            comp_tab.setLayoutData(new GridData(GridData.FILL_BOTH));

            for (final UIComponent mychild : children) {
                final SWTComponent component = SWTComponentFactory.createControl(comp_tab, mychild);
                // Controls from all tabs go into one list in tab order, so index 0 is the first
                // child of the first tab.
                controls.add(component);
                if (mychild instanceof UITextArea) {
                    // Text areas are keyed by their model component so callers can find the SWT
                    // wrapper for a given UITextArea.
                    styledTextAreas.put(mychild, component);
                }
            }
            tabItem.setControl(comp_tab);
        }
    }

    public HashMap getStyledTextAreas() {
        return styledTextAreas;
    }

    /**
     * Returns the first component placed on a tabItem.
     * @return The first component placed on a tabItem.  This only returns controls added to the
     *         children collection. If nothing is found then the last component created directly on the folder is returned.
     */
    public SWTComponent getFirstComponent() {
        SWTComponent component = null;
        // Tab content takes priority. The folder-level child is used only when no tab had any
        // children, and it may be null.
        if (controls.size() != 0) {
            component = controls.get(0);
        }
        // if is isn't in the collection then it will be the last thing added to the UI
        else {
            component = firstComponent;
        }
        return component;
    }

    /**
     * nothing to update on the ui
     */
    @Override
    public void updateValue() {
    }

    /**
     * Initialize the events.
     */
    @Override
    protected void initEvents() {
    }

    /**
     * Returns the tabfolder associated with this component.
     * @return the tabfolder associated with this component.
     */
    public UITab getUITabFolder() {
        return (UITab)getUIComponent();
    }
}
