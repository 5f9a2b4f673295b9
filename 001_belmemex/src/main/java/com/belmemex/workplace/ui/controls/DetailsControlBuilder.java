/*
 * Builds a read-only, wrapping, scrollable text area inside its own fill-layout composite and
 * fills it with the details of a collection of providers, one block per provider, with blocks
 * split by a dashed line. buildControl creates the composite and does the first fill.
 * setDetailsProviders stores a new collection and refills the same text widget, but only once
 * buildControl has run. Subclasses override rebuildDetailsArea to show the details in other
 * widgets.
 */
package com.belmemex.workplace.ui.controls;

import com.belmemex.workplace.ui.DefaultBundlePropertiesGetter;
import com.belmemex.workplace.ui.IBundlePropertiesGetter;
import com.belmemex.workplace.ui.tableviewer.IDetailsProvider;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DetailsControlBuilder implements IDetailsControlBuilder{
	
	protected static final String SEPARATOR_TEXT = "----------------------------------\n";

	private Collection<? extends IDetailsProvider> detailsProviders;
	private Text text;
	private Composite mainArea;

	/**
	 * Starts with an empty list, so a build before any providers are set shows the
	 * empty-collection message.
	 */
	public DetailsControlBuilder(){
		this(new ArrayList<IDetailsProvider>());
	}
	
	public DetailsControlBuilder(Collection<? extends IDetailsProvider> detailsProviders){
		this.detailsProviders = detailsProviders;
	}
	
	@Override
	public Composite buildControl(Composite parent){		
		mainArea = new Composite(parent, SWT.NONE);
		mainArea.setLayout(new FillLayout());
		rebuildDetailsArea(mainArea, detailsProviders);		
		// Returns the caller's parent, not the new composite.
		return parent;
	}

	@Override
	public Collection<? extends IDetailsProvider> getDetailsProviders(){
		return detailsProviders;
	}
	
	@Override
	public void setDetailsProviders(Collection<? extends IDetailsProvider> detailsProviders){
		this.detailsProviders = detailsProviders;
		if (mainArea != null){
			rebuildDetailsArea(mainArea, detailsProviders);
		}
	}
	
	protected void rebuildDetailsArea(Composite parent, Collection<? extends IDetailsProvider> detailsProviders){
		// The text widget is created once and reused; it is recreated only if it was never made or
		// has been disposed.
		if (((text == null) || text.isDisposed()) == true){
			int style = SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL; 
			text = new Text(parent, style);
		}
		text.setText("");
		if ((detailsProviders != null) && (detailsProviders.isEmpty() == false)){			
			for(IDetailsProvider dp : detailsProviders){
				Collection<?> details = dp.getDetails();
				StringBuilder sb = new StringBuilder();
				// A separator goes before a provider's block only when text is already shown, so a
				// first provider with no details leaves the next one without a separator.
				if (text.getText().length() > 0){
					sb.append(SEPARATOR_TEXT);
				}
				for(Object detail : details){
					// Each detail is rendered by StringBuilder.append(Object), which is
					// String.valueOf, one per line.
					sb.append(detail).append("\n");
				}
				text.append(sb.toString());
			}				
		}else{
			// Both null and empty collections show the bundle's empty.text message.
			IBundlePropertiesGetter getter = new DefaultBundlePropertiesGetter(DetailsControlBuilder.class.getName());
			text.setText(getter.getBundleProperty("empty.text"));			
		}
		parent.layout(true);
	}

}
