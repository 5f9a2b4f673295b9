/*
 * Builds a master and details control: the inherited table goes on the left of a horizontal sash,
 * and a details control built by the given details builder goes on the right. Each selection
 * change in the table, and each new input, collects the selected rows that are IDetailsProvider
 * and hands them to the details builder. buildControl must run before setInput, because setInput
 * reads the viewer that buildControl creates. main shows the control alone in a window with test
 * data.
 */
package com.belmemex.workplace.ui.tableviewer;

import com.belmemex.workplace.ui.controls.DetailsControlBuilder;
import com.belmemex.workplace.ui.controls.IDetailsControlBuilder;
import com.belmemex.workplace.ui.tableviewer.reflect.TestReflectObjectTableViewerConfigurator;
import com.belmemex.workplace.ui.tableviewer.reflect.objects.TestReflectObject;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MasterDetailsTableControlBuilder extends TableViewerControlBuilder {

	private IDetailsControlBuilder detailsBuilder;
	
	/**
	 * Relative sash weights, applied only inside buildControl, so the setters must be called
	 * before it to take effect. The default 50 and 50 gives equal halves.
	 */
	private int masterWeight = 50;
	private int detailWeight = 50;
	
	public MasterDetailsTableControlBuilder(ITableViewerAdjuster tableViewerAdjuster, IDetailsControlBuilder detailsBuilder) {
		super(tableViewerAdjuster);
		this.detailsBuilder = detailsBuilder;
	}

	@Override
	public Composite buildControl(Composite parent) {
		
		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		
		Composite master = new Composite(sashForm, SWT.NONE);
		master.setLayout(new FillLayout());
		// The parent class puts the table viewer into the master composite. The viewer used by the
		// listener below exists only after this call.
		super.buildControl(master);
		
		Composite detail = new Composite(sashForm, SWT.NONE);
		detail.setLayout(new FillLayout());
		detailsBuilder.buildControl(detail);
		
		// Selections that are not IStructuredSelection make this cast fail; table viewers report
		// structured selections.
		getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				updateDetails(selection);
			}
		});	
		
		// SASH_WIDTH is a public field of SashForm that sets the divider width in pixels, here 3.
		sashForm.SASH_WIDTH = 3;
		sashForm.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
		// Two weights are given because the sash has exactly two children, master and detail, in
		// that order.
		sashForm.setWeights(new int[]{masterWeight, detailWeight});
		sashForm.pack(true);
		
		// Returns the parent passed in, not the sash form.
		return parent;
	}

	public IDetailsControlBuilder getDetailsBuilder() {
		return detailsBuilder;
	}

	public int getMasterWeight() {
		return masterWeight;
	}

	public int getDetailWeight() {
		return detailWeight;
	}

	public void setMasterWeight(int masterWeight) {
		this.masterWeight = masterWeight;
	}

	public void setDetailWeight(int detailWeight) {
		this.detailWeight = detailWeight;
	}
	
	@Override
	public void setInput(Object inputObject) {
		super.setInput(inputObject);
		// Recomputes the details for the selection that remains after the input changes.
		updateDetails((IStructuredSelection) getViewer().getSelection());
	}

	private void updateDetails(IStructuredSelection selection) {
		// Rows that do not provide details are skipped. An empty selection hands an empty
		// collection on, which lets the details builder clear its view.
		Object[] selections = selection.toArray();
		Collection<IDetailsProvider> detailsProviders = new ArrayList<IDetailsProvider>();
		
		for(Object object : selections) {
			if (object instanceof IDetailsProvider) {
				detailsProviders.add((IDetailsProvider) object);
			}
		}
		
		detailsBuilder.setDetailsProviders(detailsProviders);
	}
	
	/**
	 * Shows the control alone in a shell, with a reflective test configurator for the table and
	 * default details.
	 */
	public static void main (String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		
		shell.setLayout(new FillLayout());
		
		MasterDetailsTableControlBuilder controlBuilder = new MasterDetailsTableControlBuilder(
				new AbstractTableViewerAdjuster() {
			
			@Override
			public ITableViewerConfigurator getTableConfigurator(TableViewer tableViewer) {
				return new TestReflectObjectTableViewerConfigurator(tableViewer, TestReflectObject.class, null);
			}
		}, new DetailsControlBuilder());
		
		controlBuilder.buildControl(shell);
		
		controlBuilder.setInput(new Object());
		
		shell.pack();
		shell.open();
		
		// Puts the window's top-left corner at the middle of the display, so the window sits right
		// of and below the center.
		shell.setLocation(display.getClientArea().width / 2, display.getClientArea().height / 2);
		
		while(!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		display.dispose();
	}
}
