/*
 * Horizontal composite with a zoom label, a zoom-out label, a slider and a zoom-in label. Its
 * range is 0 to maxLevel, and it starts at initialLevel. The labels are read from a resource
 * bundle, and the given listener receives the slider's selection events.
 */
package com.belmemex.workplace.ui;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;

public class ZoomControl extends Composite {

	/**
	 * The bundle is loaded once, when the class is initialised, and shared by every instance.
	 */
	private static IBundlePropertiesGetter propertyGetter = new DefaultBundlePropertiesGetter(
			ResourceBundle.getBundle("com.belmemex.workplace.ui.TimeLineView"));
	private int maxLevel = 1;
	private int initialLevel = 1;
	private int increment = 1;
	private Slider slider;
	private SelectionListener listener;

	public ZoomControl(Composite parent, int maxLevel, int initialLevel, int increment,
			SelectionListener listener) {
		super( parent, SWT.NONE );
		this.maxLevel = maxLevel;
		this.initialLevel = initialLevel;
		this.increment = increment;
		this.listener = listener;
		buildControl();
	}

	public void setLevel( int level ){
		this.slider.setSelection( level );
	}
	
	public int getLevel() {
		return this.slider.getSelection();
	}

	private void buildControl(){
		RowLayout layout = new RowLayout( SWT.HORIZONTAL );
		layout.spacing = 2 * layout.spacing;
		this.setLayout( layout );
		addLabel(propertyGetter
				.getBundleProperty("TimeLineView.chart.zoomer.zoom.label"));
		addLabel(propertyGetter
				.getBundleProperty("TimeLineView.chart.zoomer.zoomOut.label"));
		slider = new Slider(this, SWT.HORIZONTAL);
		// The thumb and step are set only for a positive increment; otherwise the slider keeps its
		// own defaults.
		if(increment > 0 ){
			slider.setThumb( increment );
			slider.setIncrement( increment );
		}
		addLabel(propertyGetter
				.getBundleProperty("TimeLineView.chart.zoomer.zoomIn.label"));
		if( listener != null ){
			slider.addSelectionListener( listener );
		}
		slider.setMinimum( 0 );
		slider.setMaximum( maxLevel );
		slider.setSelection( maxLevel );
		// the thumb size can keep the selection below the maximum; extend the range to compensate
		int increment = maxLevel - slider.getSelection();
		if(increment != 0 ){
			slider.setMaximum( maxLevel + increment );
		}
		// An initialLevel outside 0 to maxLevel is ignored, which leaves the slider at the highest
		// selection it reached above.
		if( initialLevel >= 0 && initialLevel <= maxLevel){
			slider.setSelection( initialLevel );
		}
	}
	
	private void addLabel(String text){
		Label label = new Label( this, SWT.NONE );
		label.setText(text);
	}
}
