/*
 * Renders a UIEdit as a StyledText and keeps the two in sync. createControl builds either a
 * bordered text or a flat text inside its own composite, whose border a FormToolkit paints, and
 * limits input to the length of a string source attribute. On the EditLinkForm it links the name
 * and URL fields through static fields shared by every instance. updateLayout sizes and places the
 * text for each style, updateValue writes the model value into it, and the modify listener from
 * initEvents writes each edit back to the UIEdit.
 */
package com.belmemex.forms.swt;

import com.belmemex.core.util.SystemHelper;
import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UIEdit;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.workplace.util.UIUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SWTEdit extends SWTComponent{
	
	/**
	 * The BORDER values shrink a bordered text relative to the component, and the FLAT values
	 * inset a flat text inside its composite.
	 */
	private static final int BORDER_TOP_OFFSET = 0;
	private static final int BORDER_HEIGHT_OFFSET = 6;
	private static final int BORDER_LEFT_OFFSET = 0;
	private static final int BORDER_WIDTH_OFFSET = 8;
	
	private static final int FLAT_TOP_OFFSET = 2;
	private static final int FLAT_HEIGHT_OFFSET = 2;
	private static final int FLAT_LEFT_OFFSET = 2;
	private static final int FLAT_WIDTH_OFFSET = 2;

	/**
	 * These fields are static so the URL field's listener can reach the name field of the
	 * EditLinkForm. The name field must exist before the URL field loses focus, and each newer
	 * EditLinkForm replaces the stored field.
	 */
	private static StyledText editLinkFormName = null;
	/**
	 * Holds the trimmed URL captured when the URL field gains focus; focusLost compares against it
	 * to decide whether to fetch the title again.
	 */
	private static String editLinkFormUrlText = "";
	
	/**
	 * Constructor.
	 */
	public SWTEdit(Composite parent, UIComponent component) {
		super(parent, component);
	}
	
	@Override
	public Control createControl(Composite parent){
		
		StyledText text = null;
	
		int style = SWT.NONE; 
		if ((getUIEdit() != null) && (getUIEdit().isReadOnly())) 
			style = style | SWT.READ_ONLY;
		
		if (getUIComponent() != null && getUIComponent().getBorder()){
			// Only a component named ownerControl gets a multi-line bordered text; every other
			// bordered edit is single-line.
			if (getUIComponent().getName().equals("ownerControl"))
				text = new StyledText(parent, style | SWT.MULTI | SWT.BORDER);
			else text = new StyledText(parent, style | SWT.SINGLE | SWT.BORDER);
		} else {
			// In the flat case the text is wrapped in a composite placed straight from the
			// component geometry, 2 pixels wider and starting 4 pixels left of the component's
			// left edge.
			Composite comp = new Composite(parent, style | SWT.NONE);
			FormData data = new FormData(component.getWidth() + FLAT_WIDTH_OFFSET, component.getHeight());
			data.left = new FormAttachment(0, component.getLeft() - 4);
			data.top = new FormAttachment(0, component.getTop());
			comp.setLayoutData(data);
			comp.setLayout(new FormLayout());

			// The toolkit is created for this composite and disposed with it, so its resources
			// last as long as the painted border.
			final FormToolkit toolkit = new FormToolkit(comp.getDisplay());
			comp.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					toolkit.dispose();
				}
			});
			text = new StyledText(comp, style | SWT.SINGLE | SWT.V_SCROLL | SWT.WRAP);
			toolkit.paintBordersFor(comp);
		}
		
		//Ограничиваем длину вводимого текста длиной строкового атрибута-источника.
		if ((getUIEdit().getSourceAttribute() != null) && (getUIEdit().getSourceAttribute().getType().equals(TypeDescriptor.STRING)))
			text.setTextLimit(getUIEdit().getSourceAttribute().getLength());

		//Сохраняю ссылку на текстовый редактор наименования для формы Редактировать гиперссылку. Это нужно для 
		//того, чтобы подставлять сюда наименование страницы, на которую указывает гиперссылка. См. ниже Focus listener для urlControl
		String name = getUIEdit().getName();
		if ("EditLinkForm".equals(getUIEdit().getParent().getName())){
			if ("nameControl".equals(name))
				editLinkFormName = text;
			if ("urlControl".equals(name))
				addFocusListenerForEditLinkFormUrlControl(text)  ;
		}
		
		
		return text;
		
	}
	
	/**
	 * Добавляет полю URL формы Редактировать гиперссылку слушатель фокуса: если при потере
	 * фокуса URL изменился, в поле наименования подставляется заголовок страницы по этому URL.
	 */
	private void addFocusListenerForEditLinkFormUrlControl(StyledText text){
		text.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
				Object obj = event.getSource();
				if (obj instanceof StyledText){
					StyledText text = ((StyledText)obj);
					String url = text.getText().trim();
					// Only a changed URL triggers a lookup, so moving focus in and out without
					// editing keeps whatever name the user typed.
					if (!UIUtils.areEqual(url, editLinkFormUrlText)){
						// If the title lookup throws, title stays the trimmed URL, and that URL
						// goes into the name field. The wait cursor shows during the lookup, and
						// the earlier cursor is restored afterwards.
						String title = url;
						Shell shell = text.getShell();
						Cursor oldCursor = shell.getCursor();
						shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
						try {
							title = UIUtils.getTitleByUrl(text.getText());
						} catch (Throwable e) {
							e.printStackTrace();
						}
						editLinkFormName.setText(title);
						shell.setCursor(oldCursor);
					}
				}
			}
			@Override
			public void focusGained(FocusEvent event) {
				Object obj = event.getSource();
				if (obj instanceof StyledText)
					editLinkFormUrlText = ((StyledText)obj).getText().trim();
			}
		});
		
	}
	
	public UIEdit getUIEdit(){
		return (UIEdit) getUIComponent();
	}

	@Override
	protected void updateLayout() {
		
		if (getUIComponent() != null && getUIComponent().getBorder()){
			
			// A bordered text of 100 by 24 gets 92 by 18 here, and 96 by 22 on Linux or macOS.
			int w = component.getWidth() - BORDER_WIDTH_OFFSET;
			int h = component.getHeight() - BORDER_HEIGHT_OFFSET;
			if (SystemHelper.isLinux() || SystemHelper.isMac()){
				w = w+4; h = h+4;
			}
			
			FormData data = new FormData(w, h);
			data.left = new FormAttachment(0, component.getLeft() - BORDER_LEFT_OFFSET);
			data.top = new FormAttachment(0, component.getTop() + BORDER_TOP_OFFSET);
			control.setLayoutData(data);
			
		} else {
		
			// The flat text has no fixed size; it stretches to fill its composite with a 2-pixel
			// inset on every side.
			FormData data = new FormData();
			data.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
			data.top = new FormAttachment(0, FLAT_TOP_OFFSET);
			data.right = new FormAttachment(100, - FLAT_WIDTH_OFFSET);
			data.bottom = new FormAttachment(100, - FLAT_HEIGHT_OFFSET);
			control.setLayoutData(data);
		}
		
	}
	
	@Override
	public void updateValue(){
		Object value = getUIEdit().getValue();
		// Null is shown as an empty string, and any other value as its toString form.
		if (value != null)
			((StyledText)getControl()).setText(value.toString());
		else ((StyledText)getControl()).setText("");
	}
	
	@Override
	protected void initEvents(){
		
		if (getControl() instanceof StyledText)
		((StyledText) getControl()).addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				getUIEdit().setValue(((StyledText) getControl()).getText());
			}
		});
		
	}
	
}
