/*
 * Creates a container for a UIPanel and builds a child control for each of its child components
 * inside it. Children are created in ascending tabOrder, so SWT's creation-order tab traversal
 * follows that property. Each created child wrapper is kept in controls in that same order.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * <p>SWT implementation for UIPanel.
 * Uses SWT Group widget if border == true. 
 * In other case uses SWT Composite.
 *
 */
public class SWTPanel extends SWTComponent{
	
	/**
	 * Child wrappers in creation order, which is ascending tabOrder; raw List, filled once per
	 * createControl call.
	 */
	protected List controls = new ArrayList();

	public SWTPanel(Composite parent, UIComponent component) {
		super(parent, component);
	}

	@Override
	public Control createControl(Composite parent) {
		Composite control;
		// The Group variant shows the panel caption as its title; the plain Composite has no
		// caption.
		if(getUIComponent() != null && getUIComponent().getBorder()){
			Group group = new Group(parent, SWT.NONE);
			control = group;
			group.setText(getUIPanel().getCaption().getCaption());
		}else{
			control = new Composite(parent, SWT.NONE);			
		}

		//sort children by TabOrder and add to panel
		List<UIComponent> children = new ArrayList(getUIPanel().getChildrenCollection());//clone children
		if(children != null){
			UIControlComparator uiControlComparator = new UIControlComparator(new String[] {"tabOrder"}, UIControlComparator.SORT_DIRECTION_ASC);
			Collections.sort(children, uiControlComparator);
			
			//create children components
			for(UIComponent childUIControl : children){
				// Children are parented to the new container, so their layout data resolves
				// against the panel, not the form.
				SWTComponent childControl = SWTComponentFactory.createControl(control, childUIControl);
				controls.add(childControl);
			}
		}
		return control;
	}

	@Override
	public void updateValue() {
	}
	
	public UIPanel getUIPanel(){
		return (UIPanel) getUIComponent();
	}

	@Override
	protected void initEvents() {
	}
}
