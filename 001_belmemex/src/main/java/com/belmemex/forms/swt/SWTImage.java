/*
 * Renders an image-picking field: a preview canvas above Upload and Clear buttons. With a border
 * it sits in a Group; without one it sits in a flat composite whose borders a FormToolkit paints.
 * Upload reads a chosen GIF into imageDescriptor, and drawImage scales that picture to the preview
 * canvas and centers it on labelPicture. Clear drops both the descriptor and the shown picture.
 * labelPicture holds the current scaled Image, and each path that replaces it, clears it or
 * disposes the label disposes the old Image first. updateValue is empty, so nothing here pushes
 * the chosen bytes back into the UI model.
 */
package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIImage;
import com.belmemex.forms.swt.util.ByteImageDescriptor;
import com.belmemex.forms.swt.util.ImageManager;
import com.belmemex.workplace.ui.UIConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SWTImage extends SWTComponent{
	/**
	 * Used by updateLayout in the bordered case to shift the group 3 px left of the component's
	 * left edge.
	 */
	private final static int IMAGE_CONTROL_LEFT_OFFSET = 3;
	/**
	 * Shrinks the bordered group's width by 5 in updateLayout, and in createControl it also raises
	 * the bordered preview canvas top by 5 px.
	 */
	private final static int IMAGE_CONTROL_WIDTH_OFFSET = 5;
	/**
	 * Shrinks the bordered group's height by 9 in updateLayout.
	 */
	private final static int IMAGE_CONTROL_HEIGHT_OFFSET = 9;
	
	/**
	 * Gap between the preview canvas and its container's edges, also used as the container
	 * margins; the flat outer margin width is one less (1 px).
	 */
	private final static int INTERNAL_CONTROL_GAP = 2;
	private Label labelPicture;
	private Button buttonUpload;
	private Button buttonClear;
	/**
	 * Bytes of the last uploaded file wrapped as a descriptor; null before any upload and after
	 * Clear, in which case drawImage does nothing.
	 */
	private ImageDescriptor imageDescriptor;
	/**
	 * Preview area whose current size is the target box for scaling and the frame for centering
	 * the picture.
	 */
	private Canvas labelComposite;

	public SWTImage(Composite parent, UIComponent component) {
		super(parent, component);
	}

	/**
	 * Builds the widget tree and returns baseComposite, the outer control that the component's
	 * left, top, width and height position.
	 */
	@Override
	public Control createControl(Composite parent) {
		int buttonStyle = SWT.NONE;
		int baseCompositeControlSizeOffset = 0;
		Composite composite;
		Composite baseComposite;
		// A missing UIComponent takes the flat branch, the same as a component without a border.
		if(getUIComponent()!= null && getUIComponent().getBorder()){
			Group group = new Group(parent, SWT.NONE);
			FormData groupFormData = new FormData(component.getWidth(), component.getHeight());
			groupFormData.left = new FormAttachment(0,component.getLeft());
			groupFormData.top = new FormAttachment(0, component.getTop());
			group.setLayoutData(groupFormData);
			composite = group;
			baseComposite = group;
			baseCompositeControlSizeOffset = IMAGE_CONTROL_WIDTH_OFFSET;
			// Here the Group is the button container and the returned control at once, and the
			// preview canvas draws its own border.
			labelComposite = new Canvas (group,SWT.BORDER);
		}else{
			// Flat buttons match the toolkit-painted borders used instead of native ones.
			buttonStyle = SWT.FLAT;
			baseComposite = new Composite(parent, SWT.NONE); 
			final FormData compFData = new FormData(component.getWidth(), component.getHeight());
			compFData.left = new FormAttachment(0,component.getLeft());
			compFData.top = new FormAttachment(0, component.getTop());
			baseComposite.setLayoutData(compFData);
			
			// Outer margins: 2 px top and bottom, 1 px left and right.
			final FormLayout layout = new FormLayout();   
	        layout.marginHeight = INTERNAL_CONTROL_GAP; 
	        layout.marginWidth = INTERNAL_CONTROL_GAP -1; 
	        baseComposite.setLayout(layout);
	        
			composite = new Canvas (baseComposite,SWT.NONE);
			
			// 64x64 is only the preferred size; the four attachments stretch the inner canvas over
			// all of baseComposite inside the margins.
			final FormData canvasData = new FormData(64, 64);
			canvasData.left = new FormAttachment(0, 0);
			canvasData.right = new FormAttachment(100, 0);
			canvasData.top = new FormAttachment(0, 0);
			canvasData.bottom = new FormAttachment(100, 0);			
			composite.setLayoutData(canvasData);
			
			labelComposite = new Canvas (composite,SWT.NONE);
			
			// The toolkit draws flat borders around the children of both composites; it is
			// disposed with baseComposite because it holds its own graphics resources.
			final FormToolkit toolkit = new FormToolkit(composite.getDisplay());
			toolkit.paintBordersFor(baseComposite);
			toolkit.paintBordersFor(composite);
			baseComposite.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					toolkit.dispose();
				}
			});
			
		}
		// Applies to whichever container holds the buttons, the Group or the inner canvas.
		final FormLayout compositeLayout = new FormLayout();   
		compositeLayout.marginHeight = INTERNAL_CONTROL_GAP; 
		compositeLayout.marginWidth = INTERNAL_CONTROL_GAP; 
		composite.setLayout(compositeLayout);
        labelComposite.setLayout(new FormLayout());
        
		labelPicture = new Label(labelComposite, SWT.NONE);		
		// SWT Images are not freed with the widget that shows them, so the current picture is
		// disposed here when the label goes away.
		labelPicture.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				Image shown = labelPicture.getImage();
				if (shown != null && !shown.isDisposed()) {
					shown.dispose();
				}
			}
		});
		// The buttons must exist before labelCompositeFD is built, because the preview's bottom
		// edge attaches to buttonUpload.
		buttonUpload = new Button(composite, buttonStyle);
		buttonClear = new Button(composite, buttonStyle);		
        
		final FormData labelCompositeFD = new FormData(64, 64);
		labelCompositeFD.left = new FormAttachment(0, INTERNAL_CONTROL_GAP);
		labelCompositeFD.right = new FormAttachment(100, -INTERNAL_CONTROL_GAP);
		// Top offset works out to 2 - 5 = -3 px in the bordered case and 2 - 0 = 2 px in the flat
		// case; the bottom stops 4 px above the Upload button.
		labelCompositeFD.top = new FormAttachment(0, INTERNAL_CONTROL_GAP - baseCompositeControlSizeOffset);
		labelCompositeFD.bottom = new FormAttachment(buttonUpload, -4);		
		labelComposite.setLayoutData(labelCompositeFD);
		
		// Stretches the label over the whole preview until drawImage replaces this with a sized,
		// centered layout.
		final FormData labelFD = new FormData();
		labelFD.left = new FormAttachment(0, 0);
		labelFD.top = new FormAttachment(0, 0);
		labelFD.right = new FormAttachment(100, 0);
		labelFD.bottom = new FormAttachment(100, 0);
		labelPicture.setLayoutData(labelFD);	
		
		// Clear sits in the bottom-right corner; Upload is placed 5 px to its left, so the buttons
		// read Upload then Clear.
		final FormData buttonClearFD = new FormData(UIConstants.BUTTON_WIDTH,UIConstants.BUTTON_HEIGHT);
		buttonClearFD.right = new FormAttachment(100, 0);
		buttonClearFD.bottom = new FormAttachment(100, 0);		
		buttonClear.setLayoutData(buttonClearFD);		
		buttonClear.setText(SWTStringResource.getMessage("ClearButton.text"));
		buttonClear.setToolTipText(SWTStringResource.getMessage("ClearButton.toolTip"));
		
		final FormData buttonUploadFD = new FormData(UIConstants.BUTTON_WIDTH,UIConstants.BUTTON_HEIGHT);
		buttonUploadFD.right = new FormAttachment(buttonClear, -5);
		buttonUploadFD.bottom = new FormAttachment(100, 0);		
		buttonUpload.setLayoutData(buttonUploadFD);		
		buttonUpload.setText(SWTStringResource.getMessage("UploadButton.text"));		
		buttonUpload.setToolTipText(SWTStringResource.getMessage("UploadButton.toolTip"));
		
		return baseComposite;
	}	
	
	public UIImage getUIImage(){
		return (UIImage) getUIComponent();
	}

	/**
	 * Repositions the inherited control from the component's bounds; the bordered version is 5 px
	 * narrower, 9 px shorter and 3 px further left. Example: component at left 20, size 200x150
	 * gives a group at left 17, size 195x141.
	 */
	@Override
	protected void updateLayout() {
		if(getUIComponent()!= null && getUIComponent().getBorder()){
			FormData groupFormData = new FormData(component.getWidth() - IMAGE_CONTROL_WIDTH_OFFSET, component.getHeight() - IMAGE_CONTROL_HEIGHT_OFFSET);
			groupFormData.left = new FormAttachment(0,component.getLeft() - IMAGE_CONTROL_LEFT_OFFSET);
			groupFormData.top = new FormAttachment(0, component.getTop()); 
			control.setLayoutData(groupFormData);
		}else{
			FormData compFData = new FormData(component.getWidth(), component.getHeight());
			compFData.left = new FormAttachment(0,component.getLeft() - IMAGE_CONTROL_LEFT_OFFSET);
			compFData.top = new FormAttachment(0, component.getTop());
			control.setLayoutData(compFData);
		}
	}	
	

	@Override
	protected void initEvents() {
		//add uploadButton listener
		buttonUpload.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Upload runs the file dialog and, on success, redraws the preview.
				loadImage();				
			}});
		
		//add clearButton listener
		buttonClear.addSelectionListener(new SelectionListener(){
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The descriptor is cleared first so a later drawImage has nothing to show; the
				// Image is disposed before the label lets go of it.
				imageDescriptor = null;
				if(labelPicture.getImage()!=null && !labelPicture.getImage().isDisposed()) {
					labelPicture.getImage().dispose();
				}
				labelPicture.setImage(null);		
			}});
		
	}

	/**
	 * Lets the user pick one GIF, reads all its bytes into memory, stores them as imageDescriptor
	 * and redraws. Cancelling the dialog or choosing a path that does not exist changes nothing.
	 */
	private void loadImage() {
		FileDialog dialog = new FileDialog(labelPicture.getShell(), SWT.OPEN | SWT.SINGLE);
		dialog.setText("Open icon");
		dialog.setFilterExtensions(new String[]{"*.gif"});
		// FileDialog.open returns null when the user cancels.
		String path = dialog.open();
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			try {
				// Reads in chunks the size that available() first reports and appends them to out
				// until read returns a non-positive count, then closes the stream.
				FileInputStream in = new FileInputStream(path);
				if (in != null) {
					byte[] imageData = new byte[in.available()];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int readBytes = in.read(imageData);
					while (readBytes > 0) {
						out.write(imageData, 0, readBytes);
						readBytes = in.read(imageData);
					}
					in.close();
					// Any failure before this line leaves imageDescriptor and the preview as they
					// were.
					imageDescriptor = new ByteImageDescriptor(out.toByteArray());
					drawImage();
				}
			} catch (Exception e) {
				// the shown image stays unchanged if the file can't be loaded
			}
		}	
	}

	// draws the loaded image scaled and centered on the picture label
	private void drawImage() {

		// With no descriptor, for example after Clear, the preview is left as it is.
		if (imageDescriptor != null) {
			// create image from the descriptor
			Image tempImg = imageDescriptor.createImage();
			if (tempImg != null) {
				tempImg.setBackground(labelPicture.getBackground());
		
				// scale the image to fit the preview area
				Image scaledImg = createLargeImage(tempImg, labelComposite.getSize());
				// Only the scaled copy is kept, so the full-size temporary Image is freed right
				// away.
				tempImg.dispose();
				// If scaling fails or the canvas has no size yet, the previous picture stays
				// shown.
				if (scaledImg == null) {
					return;
				}
				// dispose the previously shown image
				if(labelPicture.getImage()!=null && !labelPicture.getImage().isDisposed()) {
					labelPicture.getImage().dispose();					
				}
				labelPicture.setImage(scaledImg);
				
				// adjust layout so that image will be center of canvas after new resize
				int left = (labelComposite.getSize().x-scaledImg.getImageData().width)/2;
				int top = (labelComposite.getSize().y-scaledImg.getImageData().height)/2;
				// Negative offsets, which occur when the picture is larger than the canvas, are
				// clamped to 0 so it starts at the top-left. Example: canvas 120x100 and picture
				// 80x100 give left (120-80)/2 = 20 and top 0.
				if(left < 0) {
					left = 0;
				}
				
				if(top < 0) {
					top = 0;
				}
				
				// Both the layout data and the direct location and size are set, so the label
				// moves at once and stays put on the next layout pass.
				final FormData labelFD = new FormData(scaledImg.getImageData().width, scaledImg.getImageData().height);
				labelFD.left = new FormAttachment(0, left);
				labelFD.top = new FormAttachment(0, top);
				labelPicture.setLayoutData(labelFD);
				labelPicture.setLocation(left, top);
				labelPicture.setSize(scaledImg.getImageData().width, scaledImg.getImageData().height);
			}
		}
	}
	
	/**
	 * Fits the source into windowSize while keeping its aspect ratio, using the smaller of the two
	 * scale factors. Example: window 200x100 and image 400x100 give wRatio 0.5 and hRatio 1.0, so
	 * wRatio wins and the result is 200x50. Returns null for a null source or a zero-size window.
	 */
	protected Image createLargeImage(Image sourceImage, Point windowSize) {
		Image scaledImg = null;
		if(sourceImage == null)
			return scaledImg;
		if(windowSize.x == 0 || windowSize.y == 0)
			return scaledImg;

		double wRatio = windowSize.x / (double) sourceImage.getImageData().width;
		double hRatio = windowSize.y
				/ (double) sourceImage.getImageData().height;
		int newWidth = 0;
		int newHeight = 0;
		if (wRatio > hRatio) {
			newWidth = (int) (sourceImage.getImageData().width * hRatio);
			newHeight = (int) (sourceImage.getImageData().height * hRatio);
		} else {
			newWidth = (int) (sourceImage.getImageData().width * wRatio);
			newHeight = (int) (sourceImage.getImageData().height * wRatio);
		}
		// Resize failures are swallowed and produce null, which drawImage treats as "keep the old
		// picture".
		try {
			scaledImg = ImageManager.resizeImage(sourceImage, newWidth, newHeight);
		} catch (Exception ex) {
		}
		return scaledImg;
	}

	/**
	 * Empty, so model changes do not refresh the preview.
	 */
	@Override
	public void updateValue() {
	}
}
