package com.belmemex.workplace.ui.objectnavigator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Global action handler that runs a pane's action. The wrapper takes the labels and image of the
 * action, asks it for its enablement, and passes its property changes on, so the workbench's
 * global action follows the pane action's state.
 */
public class ActionWrapper extends Action {

	private IAction action;

	public ActionWrapper(IAction action) {
		super(action.getText(), action.getStyle());
		this.action = action;
		setId(action.getId());
		setToolTipText(action.getToolTipText());
		setDescription(action.getDescription());
		setImageDescriptor(action.getImageDescriptor());
		setDisabledImageDescriptor(action.getDisabledImageDescriptor());
		action.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				firePropertyChange(event);
			}
		});
	}

	@Override
	public boolean isEnabled() {
		return action.isEnabled();
	}

	@Override
	public void run() {
		action.run();
	}

	@Override
	public void runWithEvent(Event event) {
		action.runWithEvent(event);
	}
}
