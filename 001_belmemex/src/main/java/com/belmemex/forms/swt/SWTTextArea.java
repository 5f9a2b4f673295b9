package com.belmemex.forms.swt;

import com.belmemex.forms.UIComponent;
import com.belmemex.forms.UITextArea;
import com.belmemex.repository.TypeDescriptor;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.services.analyzer.IMessageElement;
import com.belmemex.workplace.services.analyzer.LinkMessageElement;
import com.belmemex.workplace.services.analyzer.LinkStringAnalyzer;
import com.belmemex.workplace.services.analyzer.MessageElementHelper;
import com.belmemex.workplace.services.analyzer.StringAnalyzer;
import com.belmemex.workplace.services.analyzer.StringAnalyzerManager;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.actions.SelectAllStyledTextAction;
import com.belmemex.workplace.ui.actions.clipboard.IClipboardObject;
import com.belmemex.workplace.ui.actions.clipboard.ObjectBuffer;
import com.belmemex.workplace.ui.discussions.ShowLinkInMasterPaneAction;
import com.belmemex.workplace.ui.discussions.StyleRangeEx;
import com.belmemex.workplace.util.StyledTextSerializationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SWTTextArea extends SWTComponent {

	private static final int BORDER_TOP_OFFSET = 0;

	private static final int BORDER_HEIGHT_OFFSET = 4;

	private static final int BORDER_LEFT_OFFSET = 0;

	private static final int BORDER_WIDTH_OFFSET = 21;

	private static final int FLAT_TOP_OFFSET = 2;

	private static final int FLAT_HEIGHT_OFFSET = 2;

	private static final int FLAT_LEFT_OFFSET = 2;

	private static final int FLAT_WIDTH_OFFSET = 2;

	private Action cutAction;

	private Action copyAction;

	private Action pasteAction;

	private Action selectAllAction;
	
	private Action pasteAsLinkAction;
	
	private Action deleteAction;
	
	private Action changeLinkAction;
	
	private StyledText textArea;
	
	private StyleRangeEx activeLink;
	
	private static final char[] LINK_STOPPERS = LinkStringAnalyzer.getSTOPPERS();
	/**
	 * Helper variable to store if action of changing a link is enabled
	 */
	private boolean changeLinkActionEnabled = false;
	
	/**
	 * The internal analyzer used for processing strings.
	 */
	private StringAnalyzer linkAnalyzer = new LinkStringAnalyzer(""); 
	
	/**
	 * The list of links used to initialize the link analyzer.
	 */
	private static List<LinkMessageElement> linksList = MessageElementHelper.getLinksList();
	
	public SWTTextArea(Composite parent, UIComponent component) {
		super(parent, component);
		// All instances load their patterns from the same static links list.
		linkAnalyzer.initPatterns(linksList.toArray());
	}

	@Override
	public Control createControl(Composite parent) {
		int defaultStyle = SWT.NONE;
		if (getUITextArea() != null) {
			if (getUITextArea().isReadOnly())
				defaultStyle |= SWT.READ_ONLY;
		}
		StyledText styledText;
		if (getUIComponent() != null
				&& getUIComponent().getBorder()) {
			styledText = new StyledText(parent, SWT.BORDER | defaultStyle | SWT.WRAP
					| SWT.MULTI | SWT.V_SCROLL);
		} else {
			Composite textFrame = new Composite(parent, 2);
			FormData data = new FormData(component.getWidth()+2, component.getHeight());
			data.left = new FormAttachment(0, component.getLeft()
					- 4);
			data.top = new FormAttachment(0, component.getTop());
			textFrame.setLayoutData(data);
			FormLayout layout = new FormLayout();
			textFrame.setLayout(layout);
			final FormToolkit toolkit = new FormToolkit(textFrame.getDisplay());
			styledText = new StyledText(textFrame, defaultStyle | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
			toolkit.paintBordersFor(textFrame);
			textFrame.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					toolkit.dispose();
				}
			});
		}
		// The text limit only applies when the source attribute is a STRING. Its length is taken
		// as the maximum number of characters.
		if ((getUITextArea().getSourceAttribute()!=null)&&(getUITextArea().getSourceAttribute().getType().equals(TypeDescriptor.STRING)))
			styledText.setTextLimit(getUITextArea().getSourceAttribute().getLength());
		
		initActions(styledText);
		textArea = styledText;
		
		addMouseListeners(styledText);
		
		addListeners(styledText);
		
		addDropLinkSupport(styledText);
		
		return styledText;
	}

	private void initActions(final StyledText control) {

		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		pasteAsLinkAction = new Action(
				WorkplacePlugin.getResourceString("DiscussionControl.menuPasteAsLink")) { //$NON-NLS-1$
			@Override
			public void run() {
					pasteLinkFromClipboard();
			}

			@Override
			public boolean isEnabled() {
				// isEnabled also calls setEnabled as a side effect. updateActions relies on this
				// to refresh the menu state.
				if (ObjectBuffer.getObjects(getUIComponent()
									.getIcebergObject().getConnection().getDynamicSpace()).
						        	size() > 0) {
						setEnabled(true);
						return true;
					} else {
						setEnabled(false);
						return false;
					}
			}
		};
		cutAction = new Action(
				WorkplacePlugin.getResourceString("CutAction.label"),
				sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT)) { //$NON-NLS-1$
			@Override
			public void run() {
				((StyledText)getControl()).cut();
			}
			
			@Override
			public boolean isEnabled() {
				StyledText styledText = (StyledText)getControl();
				if (styledText.getSelectionCount() > 0) {
					setEnabled(true);
					return true;
				}
				setEnabled(false);
				return false;
			}
		};
		
		copyAction = new Action(
				WorkplacePlugin.getResourceString("CopyAction.label"),
				sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY)) { //$NON-NLS-1$
			@Override
			public void run() {
				((StyledText)getControl()).copy();
			}

			@Override
			public boolean isEnabled() {
				if (((StyledText)getControl()).getSelectionCount() > 0) {
					setEnabled(true);
					return true;
				}
					
				setEnabled(false);
				return false;
			}
		};
		
		deleteAction = new Action(
				WorkplacePlugin.getResourceString("DeleteAction.label"),
				sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) { //$NON-NLS-1$
			@Override
			public void run() {
				StyledText ct = (StyledText)getControl();
				String s = ct.getText();
				int sposIndex = ct.getSelection().x;
				int eposIndex = ct.getSelection().y;
				String newS = s.substring(0, sposIndex)+s.substring(eposIndex,s.length());
				ct.setText(newS);
				ct.setSelection(sposIndex);
			}

			@Override
			public boolean isEnabled() {
				if (((StyledText)getControl()).getSelectionCount() > 0) {
					setEnabled(true);
					return true;
				}
					
				setEnabled(false);
				return false;
			}
		};

		pasteAction = new Action(
				WorkplacePlugin.getResourceString("PasteAction.label")) { //$NON-NLS-1$
			@Override
			public void run() {
				Control control = getControl();
				if (control instanceof StyledText) {
					((StyledText) control).paste();
				}
			}

			@Override
			public boolean isEnabled() {
				// Each check opens a Clipboard and disposes it right away, because a Clipboard
				// holds native resources.
				Clipboard clipboard = new Clipboard(getControl().getDisplay());
				Object o = clipboard.getContents(TextTransfer.getInstance());
				clipboard.dispose();

				if (o != null) {
					setEnabled(true);
					return true;
				} else {
					setEnabled(false);
					return false;
				}
			}
		};

	    selectAllAction = new SelectAllStyledTextAction(control);
		
		changeLinkAction = new Action(WorkplacePlugin.getResourceString("Change Link")) {
			@Override
			public void run() {
				StyleRangeEx theLink = getActiveLink();
				if ( theLink != null) {
					
					final InputDialog dlg = new InputDialog(textArea.getShell(),
							"Change the link" , "Link: ", theLink.getCaption(), null);
					if (dlg.open() == Window.OK) {
						String res = dlg.getValue();
						// An empty value or one containing a space is rejected and leaves the link
						// unchanged.
						if (res.equals("") || res.contains(" ")) {
							MessageDialog.openError(textArea.getShell(),
									"Invalid link", "The new link value is not valid.");
						} else {
							theLink.setCaption(res);
							// Change the link with the new value
							textArea.replaceTextRange(theLink.start, theLink.length, theLink.getCaption());
							
							theLink.length = res.length();
							textArea.setStyleRange(theLink); 
						}
					}
				}
			}

			@Override
			public boolean isEnabled() {
				boolean enabled = isChangeLinkActionEnabled();
				setEnabled(enabled);
				return enabled;
			}
		};

	}

	public UITextArea getUITextArea() {
		return (UITextArea) getUIComponent();
	}

	@Override
	protected void updateLayout() {
		if (getUIComponent() != null
				&& getUIComponent().getBorder()) {
			// The bordered widget is placed at the component's position, 21 pixels narrower and 4
			// pixels shorter. For example, a width of 200 becomes 179.
			FormData data = new FormData(component.getWidth()
					- BORDER_WIDTH_OFFSET, component.getHeight()
					- BORDER_HEIGHT_OFFSET);
			
			data.left = new FormAttachment(0, component.getLeft()
					- BORDER_LEFT_OFFSET);
			data.top = new FormAttachment(0, component.getTop()
					+ BORDER_TOP_OFFSET);
			control.setLayoutData(data);
		} else {
			// Without a border, the widget fills its frame with a 2 pixel inset on every side.
			FormData data = new FormData();
			data.left = new FormAttachment(0, FLAT_LEFT_OFFSET);
			data.top = new FormAttachment(0, FLAT_TOP_OFFSET);
			data.right = new FormAttachment(100, - FLAT_WIDTH_OFFSET);
			data.bottom = new FormAttachment(100, - FLAT_HEIGHT_OFFSET);							
			control.setLayoutData(data);			
		}

	}

	@Override
	public void updateValue() {
		
		Object val = getUITextArea().getValue();
		
		if (val != null) {			
			List<StyleRange> ranges = new ArrayList<StyleRange>();
			String decodedText = StyledTextSerializationHelper.deserializeStyledText(val.toString(), ranges);

			// A value is treated as serialized styled text unless it decodes to nothing and lacks
			// the XML header. In that case it is shown as plain text.
			if (decodedText.equals("") && !val.toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-16\"?>")) {
				((StyledText) getControl()).setText(val.toString());
			} else {
				((StyledText) getControl()).setText(decodedText);
				
				StyleRangeEx[] stylesRange = new StyleRangeEx[ranges.size()];
				
				int i = 0;
				for (StyleRange range : ranges) {
					if (range instanceof StyleRangeEx) {
						StyleRangeEx rangeEx = (StyleRangeEx) range;
						
						// A range with an empty id is an external link: it is underlined and given
						// type 2. All links are shown in blue.
						if (rangeEx.getId().equals("")) {
							rangeEx.underline = true;
							// external link
							rangeEx.setType(2);
						}
							
						rangeEx.foreground = getControl().
								getDisplay().getSystemColor(SWT.COLOR_BLUE);

						stylesRange[i++] = rangeEx;
					}
				}
				setStyleRanges(stylesRange);
			}
		} else {
			((StyledText) getControl()).setText("");
		}
			
	}

	@Override
	protected void initEvents() {
		if (getControl() instanceof StyledText) {

			((StyledText) getControl()).addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Only the plain text is written back to the model on every edit. Style ranges
					// are not part of this value.
					String newText = ((StyledText) getControl()).getText();
					getUITextArea().setValue(newText);

				}

			});
			hookContextMenu();
		}
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so the listener rebuilds it with freshly
		// updated action states.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				updateActions();
				manager.add(cutAction);
				manager.add(copyAction);
				
				manager.add(pasteAction);
				
				manager.add(pasteAsLinkAction);
				
				manager.add(deleteAction);
				
				manager.add(new Separator());
				manager.add(selectAllAction);
				
				manager.add(changeLinkAction);
			}
		});
		Menu contextMenu = menuMgr.createContextMenu((StyledText) getControl());
		((StyledText) getControl()).setMenu(contextMenu);
	}
	
	private void updateActions() {
		// Update the state of the actions
			cutAction.isEnabled();
			copyAction.isEnabled();

			pasteAction.isEnabled();

			deleteAction.isEnabled();
			
			selectAllAction.setEnabled(selectAllAction.isEnabled());

			pasteAsLinkAction.isEnabled();
			changeLinkAction.isEnabled();
	}
	
	/**
	 * Paste a Belmemex link from the clipboard into the text
	 * area 
	 */
	private void pasteLinkFromClipboard() {
		if (textArea != null) {
			int shiftIndex = 0;
			int caretIndex = 0;
			String suffix = "";
			List<IClipboardObject> objects = ObjectBuffer.
			getObjects(getUIComponent().getIcebergObject().getConnection().getDynamicSpace());

			// Get the position where to paste the link
			int pos = textArea.getSelection().x;
			String currText = "";
			caretIndex = textArea.getCaretOffset();
			if (pos > 0) {
				// StyledText.getText(start, end) includes the end offset, so this takes exactly
				// the first pos characters. The new links are appended to this prefix.
				currText = textArea.getText(0, pos-1).toString();
			} 


			// get existing ranges from text,
			// move existing ranges after pasting position
			StyleRange[] mapStyles = textArea.getStyleRanges(); 
			// The TreeMap keeps every range ordered by start offset, the order StyledText expects
			// from setStyleRanges. A range with the same start as an earlier one replaces it.
			TreeMap<Integer, StyleRangeEx> rangesMap = new TreeMap<Integer, StyleRangeEx>();

			// Add links
			for (IClipboardObject clipboardObject : objects) {

				// Add links at specified position
				String caption = clipboardObject.getName();
				
				// Checking if the previous character is a space or
				// an empty string
				if (currText.length() == 0 ||
						(currText.substring(currText.length()-1).
								compareTo(" ")) == 0) {
					// do nothing
					} else {
						currText += ' ' ;
						shiftIndex += 1;
					}
				
				
				// internal link
				StyleRangeEx foundRange = 
					new StyleRangeEx(clipboardObject.getObjectId(), caption, 
							1);
				
				// Set the new range
				foundRange.start = pos + shiftIndex;
				foundRange.length = caption.length();
				foundRange.foreground = textArea.getDisplay().getSystemColor(SWT.COLOR_BLUE);
				foundRange.background = textArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);

				// Add the link to current text
				currText += caption;

				// Add the link to the map
				rangesMap.put(new Integer(foundRange.start), foundRange);

				// Increment the shift index
				shiftIndex += caption.length();
				
				caretIndex = currText.length();
				
			}
			
			// Add the rest of the string
			

			if (pos < textArea.getCharCount()) {
				// The suffix runs from pos to the last character, because the end offset is
				// inclusive. A space goes before it unless it already starts with one, so the link
				// never touches the following word.
				suffix = textArea.getText(pos, textArea.getCharCount()-1).toString();
				// Add a space if the following character is not a space
					if (suffix.length() > 0 && 
					(suffix.substring(0,1).
							compareTo(" ")) != 0) {
						currText += ' ';
						shiftIndex += 1;
					}
			}

			// Shift the ranges after position by the number of characters
			if (mapStyles.length > 0) {	
				for (int i = 0; i < mapStyles.length; i++) {
					// Every range in this widget is cast to StyleRangeEx. Only StyleRangeEx ranges
					// may be set on this control, or the cast throws ClassCastException.
					StyleRangeEx tstRange = (StyleRangeEx)mapStyles[i];
					StyleRangeEx newRange = new StyleRangeEx(
							tstRange.getId(),
							tstRange.getCaption(),
							tstRange.getType()
					);
					
					// Ranges that start at or after the paste position move by all inserted
					// characters, including the added spaces. Ranges before it keep their offsets.
					newRange.start = (pos <= tstRange.start) ? (tstRange.start + shiftIndex):tstRange.start;
					newRange.length = tstRange.length;
					newRange.foreground = tstRange.foreground;
					newRange.background = tstRange.background;
					
					rangesMap.put(new Integer(newRange.start), newRange);
				}
			}

			// prepare the text and styles
			int pos2 = 0;
			StyleRangeEx[] newStyles = new StyleRangeEx[mapStyles.length + objects.size()];
			Collection<StyleRangeEx> c = (rangesMap.values());
			Iterator<StyleRangeEx> iter = c.iterator();
			while (iter.hasNext()) {
				StyleRangeEx range = iter.next();
				newStyles[pos2++] = range;
			}

			// Add the rest of the text
			if (suffix.length() > 0)
				currText = currText + suffix;
			
			// Replace the new text
			textArea.setText(currText);

			//Add links
			textArea.setStyleRanges(newStyles);
			
			// Update caret position
			textArea.setCaretOffset(caretIndex);
		}
	}

	/**
	 * Adds the required mouse listeners to the control 
	 * @param textArea the StyledText where to add the listeners
	 */
	private void addMouseListeners(StyledText textArea) {
		
		
		
		textArea.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {

				// Only buttons other than the left one are handled here
				if (e.button == 1) {
					
					return;
				}
				
				StyledText text = (StyledText) e.widget;
				int offset = -1;

				// First we get the character's position that was clicked
				try {
					offset = text.getOffsetAtLocation(new Point(e.x, e.y));
					// getOffsetAtLocation throws IllegalArgumentException outside the text. Both
					// that and an offset past the last character become -1.
					if (offset >= text.getCharCount()) {
						offset = -1;
					}
				} catch (IllegalArgumentException iae) {
					offset = -1;
				}

				
				
				
				activeLink = null;
				setChangeLinkActionEnabled(false);
				
				if (offset == -1) {
					// mouse pointer not inside a valid character offset.
					return;
				}

				// Is there styledTextRange at clickedPoint?
				if (text.getCharCount() <= offset
						|| text.getStyleRangeAtOffset(offset) == null) {
					// No there is not.
					return;
				}

				text.setCursor(textArea.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
				for (int i = 0; i < text.getStyleRanges().length; i++) {
					StyleRangeEx tmp = (StyleRangeEx) text.getStyleRanges()[i];
					// external link
					if (tmp.getType() == 2) {
						// the required external link found 
						if (tmp.start <= offset
								&& tmp.start + tmp.length >= offset) {
							activeLink = tmp;
							setChangeLinkActionEnabled(true);
							break;
						}
					}
				}
				
				if (!text.isDisposed())
					text.setCursor(null);
				

			}

			public void mouseUp(MouseEvent e) {
				
				// Continue here ... if not left mouse button
				if (e.button != 1) {
					return;
				}

				StyledText text = (StyledText) e.widget;
				int offset = -1;

				// First we get the character's position that was clicked
				try {
					offset = text.getOffsetAtLocation(new Point(e.x, e.y));
					if (offset >= text.getCharCount()) {
						offset = -1;
					}
				} catch (IllegalArgumentException iae) {
					offset = -1;
				}
				

				activeLink = null;
				setChangeLinkActionEnabled(false);
				
				if (offset == -1) {
					// mouse pointer not inside a valid character offset.
					return;
				}

				// Is there styledTextRange at clickedPoint?
				if (text.getCharCount() <= offset
						|| text.getStyleRangeAtOffset(offset) == null) {
					// No there is not.
					return;
				}

				text.setCursor(textArea.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
				for (int i = 0; i < text.getStyleRanges().length; i++) {
					
					StyleRangeEx tmp = (StyleRangeEx) text.getStyleRanges()[i];
					int type = tmp.getType();
					// 1: internal link, 2: external link
					if (type == 1 || type == 2) {
						// the required link found 
						if (tmp.start <= offset
								&& tmp.start + tmp.length >= offset) {
							if (textArea.isFocusControl()) {
								// Type 1 links open in the master pane by object id. Type 2 links
								// move the caret to the link start and pass the caption to the
								// external-link handler.
								if (tmp.getType() == 1) {
									new ShowLinkInMasterPaneAction(
											SpacesService.getInstance().getDynamicSpaceAdapterById(getUIComponent(
													).getIcebergObject().getConnection().
													getDynamicSpace().getId()), tmp.getId()).run();
								} else if (tmp.getType() == 2) {
									// Update caret position
									textArea.setCaretOffset(tmp.start);
									MessageElementHelper.processExternalLinkAction(tmp.getCaption());
									
								}
							}
							break;
						} 
					}
				}
				
				if (!text.isDisposed())
					text.setCursor(null);
				
			}
			
		});

		

		textArea.addMouseMoveListener(new MouseMoveListener() {

			@Override
			public void mouseMove(MouseEvent e) {
				StyledText styledText = (StyledText) e.widget;
				int offset = -1;
				try {
					offset = styledText.getOffsetAtLocation(new Point(e.x, e.y));
					if (offset >= styledText.getCharCount()) {
						offset = -1;
					}
				} catch (IllegalArgumentException e1) {
					offset = -1;
				}
				if (offset != -1) {
					if (styledText.getCharCount() > offset
							&& styledText.getStyleRangeAtOffset(offset) != null) {
						// found style range
						// check if we have a StyleRangeEx with type link at the valid offset
						int tmpType = -1;
						boolean found = false;
						for (int i = 0; i < styledText.getStyleRanges().length; i++) {
							StyleRangeEx tmp = (StyleRangeEx) styledText.getStyleRanges()[i];
							tmpType = tmp.getType();
							// 1: internal link, 2: external link
							if (tmpType == 1 || tmpType == 2) {
								// the required link found 
								if (tmp.start <= offset
										&& tmp.start + tmp.length >= offset) {
									found = true;
									break;
								}
							}	
						}
						// The hand cursor shows only over link ranges of type 1 or 2.
						if (found) {
							styledText.setCursor(textArea.getDisplay().getSystemCursor(
									SWT.CURSOR_HAND));
						} else {
							styledText.setCursor(null);
						}

					} else {
						// no style range at this point
						styledText.setCursor(null);
						
					}
				} else {
					styledText.setCursor(null);					
				}
			}
		});

	}
	
	
	/**
	 * Analyzes the text between min and max for links, skipping the links
	 * already present in that part of the text.
	 * @param str the whole text
	 * @param min the start of the analyzed part of the text
	 * @param max the end of the analyzed part of the text
	 * @param stopper the last typed character
	 */
	private void discoverLinks(String str, int min, int max, char stopper) {

		int stringAnalyzedOffset = 0;

		StyleRange[] existingRanges = textArea.
		getStyleRanges(min, max-min);

		int lastIndex = min;
		int shiftIndex = 0;
		String shiftStr = "";
		
		// The map of string-range elements identified after analysis
		Map<Integer, IMessageElement> textRangesMap;

		// The new text
		String newText;
		// The remaining string
		String remainingStr;

		List<StringAnalyzer> analyzersList = new ArrayList<StringAnalyzer>();
		// Only the link analyzer is used
		analyzersList.add(linkAnalyzer);
		StringAnalyzerManager manager = new StringAnalyzerManager(str, analyzersList);
		StringBuilder newStr = new StringBuilder(str);
		Object nextRange;
		// Skip all the links that were already identified
		for (int k = 0; k < existingRanges.length; k++) {
			StyleRange lRange = existingRanges[k];
			if (!(lRange instanceof StyleRangeEx))
				continue;
			if (lRange.start >= max) {
				// Do nothing
			} else {			
				nextRange = lRange;
				// The analyzer may return text of a different length than it got. shiftIndex holds
				// the net difference so far and maps an existing link's original start into
				// newStr.
				int startIndex = ((StyleRange)nextRange).start - shiftIndex;

				shiftStr = newStr.substring(lastIndex, startIndex);
				remainingStr = newStr.substring(startIndex, newStr.length());

				manager.setMessage(shiftStr);
				textRangesMap = manager.doAnalysis();
				newText = manager.getResultMessage();
				// Link found so inspect
				processStringAnalysis(textRangesMap, stringAnalyzedOffset + lastIndex);

				newStr = new StringBuilder(newStr.substring(0,lastIndex));
				newStr = newStr.append(newText).append(remainingStr);

				// Only the part between the previous link and this one is analyzed, so text
				// already inside a link is never analyzed again.
				shiftIndex += shiftStr.length() - newText.length();
				
				lastIndex = lastIndex + newText.length();

				// Increment the lastIndex by adding the length of the existing link
				lastIndex += ((StyleRange)nextRange).length;
			}
		}
		
		// Finally add the last portion of the string
		if (lastIndex < max) {
			shiftStr = newStr.substring(lastIndex, max);

			manager.setMessage(shiftStr);

			textRangesMap = manager.doAnalysis();
			// Link found so inspect
			processStringAnalysis(textRangesMap, stringAnalyzedOffset + lastIndex);
		}
	}
	
	/**
	 * Adds listeners to the StyledText control
	 * @param textArea
	 */
	private void addListeners(StyledText textArea) {
		
		/**
		 * Listener that makes analysis when content modifies
		 */
		textArea.addExtendedModifyListener(new ExtendedModifyListener() {


			@Override
			public void modifyText(ExtendedModifyEvent e) {

				int caretIndex = textArea.getCaretOffset();
				String currText = textArea.getText();
				if (currText != null && !currText.equals("") && caretIndex >= 1) {
					
					// The last typed character
					char stopper = currText.charAt(caretIndex
							- 1);
					// The text has a return
					boolean hasReturn = false;
					// On Windows, pressing Enter inserts "\r\n" as one edit of length 2. That case
					// counts as a single typed character, not as a multi-character insertion.
					if (e.length == 2) {
						char nextCharacter = currText.charAt(e.start);
						if (nextCharacter == '\r' && stopper == '\n') 
							hasReturn = true;
					}
					
					// If more than one character are added together
					// then analyze the inserted part
					if (e.length >=2 && !hasReturn) {
						discoverLinks(currText, e.start, caretIndex, stopper);
						return;
					}

					// Check the last character
					boolean isStopper = false;
					for (char chr : LINK_STOPPERS) {
						if (stopper == chr ||
								stopper == '\n') {
							isStopper = true;
							break;
						}
					}
					// Typing only triggers analysis when the last character is a link stopper or a
					// newline, so a link is detected once the word is finished.
					if (!isStopper) {
						return;
					}
					
					
					int string_start = 0;
					int string_end = caretIndex;

					// if the string has an Return character then only the 
					// last part of the string is tested
					int adjust = 1;
					if (hasReturn)
						adjust +=1;
					
					// Get the changed substring
					if (caretIndex > adjust){
						char[] chars = currText.toCharArray();
						loop1:
						for (int i = caretIndex-1-adjust; i >= 0; i--) {
							for (char chr : LINK_STOPPERS) {
								if (chars[i] == chr) {
									string_start = i;
									break loop1;
								}
							}
						}
					}
					
					// Here the system discovers the links and other type of
					// messages and processes them
					discoverLinks(currText, string_start, string_end, stopper);
					
				} // END if condition
			}

		});
		
		/**
		 * Listener that catches and processes keyboard events
		 */
		textArea.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// If arrow keys and the cursor is positioned inside a link
				// then get position at the beginning or at the end of the
				// link depending on the key pressed
				if ((e.keyCode == SWT.ARROW_LEFT
					|| e.keyCode == SWT.ARROW_RIGHT
					|| e.keyCode == SWT.ARROW_DOWN
					|| e.keyCode == SWT.ARROW_UP)) {
					// Test if the caret is inside any style range
					StyleRange[] ranges = textArea.getStyleRanges();
					
					int pos = textArea.getSelection().x;
					
					for (int i = 0; i < ranges.length; i++) {
						StyleRange range = ranges[i];
						int endIndex = range.start + range.length;
						// When an arrow key is pressed with the caret strictly inside a link, the
						// caret jumps to the link start for left/up and to the link end for
						// right/down.
						if (pos > range.start && pos < endIndex) {
							//inside, get position
							int newPos = (e.keyCode == SWT.ARROW_LEFT
									|| e.keyCode == SWT.ARROW_UP) ? range.start:endIndex;
							textArea.setSelection(newPos);
						}
					}
					
				}
			}
		});
		
		/**
		 * Selection listener that catches the selection and if selection
		 * coordinates are inside a link then select the whole string
		 * according with the selection start.
		 */
		textArea.addSelectionListener(new SelectionAdapter() {

			private int xLastSelection = 0;
			private int yLastSelection = 0;

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A caret at the selection start means the selection was made leftward. The anchor
				// is then kept at y when the selection is reset.
				boolean caretLeft = (textArea.getCaretOffset() == e.x) ? true:false;
				
				boolean change = false;
				
				// Test if the caret is inside any style range
				StyleRange[] ranges = textArea.getStyleRanges();

				for (int i = 0; i < ranges.length; i++) {
					StyleRangeEx range = (StyleRangeEx)ranges[i];
					// A selection end that falls strictly inside a link moves to the link edge in
					// the direction of movement, so links are selected whole or not at all.
					if ((e.x > range.start && e.x < range.start + range.length)) {

						// Set the x position of the cursor 
						// depending on the direction of selection
						if (xLastSelection > e.x)
							e.x = range.start;
						else 
							e.x = range.start + range.length;
						change = true;
					}
					if ((e.y > range.start && e.y < range.start + range.length)) {
						// Set the y position of the cursor 
						// depending on the direction of selection
						if (yLastSelection > e.y)
							e.y = range.start;
						else 
							e.y = range.start + range.length;
						change = true;
					}
				}
				if (change) {
					// Depending on direction set the selection
					if (!caretLeft)
						textArea.setSelection(e.x, e.y);
					else 
						textArea.setSelection(e.y, e.x);
				}
				
				// The adjusted ends are stored for the next event to tell the direction of
				// movement.
				xLastSelection = e.x;
				yLastSelection = e.y;
			}

		});
		
		textArea.addVerifyKeyListener(new VerifyKeyListener() {

			@Override
			public void verifyKey(VerifyEvent e) {
				// This only applies with no selection. Delete at a caret within [start, end) or
				// Backspace within (start, end] removes the whole link and cancels the key.
				if (textArea.getSelection().x == textArea.getSelection().y) {
					// Test if the caret is inside any style range
					StyleRange[] ranges = textArea.getStyleRanges();
					
					int posCp = textArea.getSelection().x;
					
					// if delete is pressed inside a link or backspace is pressed
					// right after or inside a link, remove the whole link
					
					for (int i = 0; i < ranges.length; i++) {
						StyleRangeEx range =(StyleRangeEx) ranges[i];
					
						if ((posCp >= range.start && posCp < range.start + range.length) &&
								e.keyCode == SWT.DEL) {
							textArea.replaceTextRange(range.start, range.length, "");
							e.doit = false;
						} else if ((posCp > range.start && posCp <= range.start + range.length) &&
								e.keyCode == SWT.BS) {
							textArea.replaceTextRange(range.start, range.length, "");
							e.doit = false;
						}
					
						if (posCp > range.start && posCp < range.start + range.length) {
						}
					}
				}
			}
			
		});
		
	}

	/**
	 * 
	 * @return the styled ranges
	 */
	public StyleRange[] getStyledRanges() {
		return textArea.getStyleRanges();
	}

	/**
	 * 
	 * @param ranges the array of style ranges
	 */
	public void setStyleRanges(StyleRange[] ranges) {
		textArea.setStyleRanges(ranges);
	}

	
	/**
	 * 
	 * @param caption the caption of the link
	 * @param index the index of the link in the StyledText
	 */
	private void createExternalLink(String caption, int index) {
		// Add an external link at the given position
		StyleRangeEx srcRange = new StyleRangeEx(null, caption.trim(), 2);
		
		// Set the new range
		srcRange.start = index;
		srcRange.length = caption.length();
		srcRange.foreground = textArea.getDisplay().getSystemColor(SWT.COLOR_BLUE);
		srcRange.background = textArea.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		// Underline link
		srcRange.underline = true;
		// Set the range
		textArea.setStyleRange(srcRange);
	}

	private void processStringAnalysis(Map<Integer, IMessageElement> resMap,
			int minOffset) {

		for (Integer index : resMap.keySet()) {
			IMessageElement element = resMap.get(index);
			String caption = element.getPresentationString();
			if (element instanceof LinkMessageElement) {
				createExternalLink(caption, minOffset + index);
			}
		}
	}

	private StyleRangeEx getActiveLink() {
		return activeLink;
	}

	private void setActiveLink(StyleRangeEx activeLink) {
		this.activeLink = activeLink;
	}
	
	/**
	 * Return if the action for changing a link is enabled or not
	 * @return
	 */
	private boolean isChangeLinkActionEnabled() {
		return changeLinkActionEnabled;
	}
	
	/**
	 * Set the value of a link change action 
	 * 
	 * @param changeLinkActionEnabled
	 */
	private void setChangeLinkActionEnabled(boolean changeLinkActionEnabled) {
		this.changeLinkActionEnabled = changeLinkActionEnabled;
	}
	
	/**
	 * Adds external link drop support
	 * @param text 
	 */
	private void addDropLinkSupport(final StyledText text) {
		// Add drop listeners
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT;

		final DropTarget target = new DropTarget(text, operations);

		Transfer[] types = new Transfer[] { URLTransfer.getInstance() };
		target.setTransfer(types);

		target.addDropListener(new DropTargetAdapter() {
			public void dragEnter(DropTargetEvent event) {
				// The default drop operation becomes a copy.
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			public void dragOperationChanged(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			public void drop(DropTargetEvent event) {

				// The dropped URL is inserted at the caret, not at the drop point. The link range
				// starts at the caret offset read before the insert.
				String data = event.data.toString();
				int caretOffset = text.getCaretOffset();
				// Drop the text on the style text
				text.insert(data);
				// Create the range and add the external link
				createExternalLink(data, caretOffset);

			}
		});
	}
}
