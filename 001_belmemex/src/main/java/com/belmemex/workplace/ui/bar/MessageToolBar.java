/*
 * Builds the button row above a chat area and an optional search bar, and runs plain substring
 * searches over the chat text. The constructor stores the composites and text widgets and
 * immediately creates the buttons chosen by the toolBarType bit flags. The search button and
 * Ctrl+F inside the search field both toggle the search composite, which is created and disposed
 * on demand. Typing in the search field restarts the search from the start of the chat text. The
 * next and previous buttons then move currentSearchResult along SearchResult objects and select
 * each match in the chat area.
 */
package com.belmemex.workplace.ui.bar;

import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.im.impl.IMGUIController;
import com.belmemex.workplace.ui.im.impl.SearchResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Toolbar of the chat windows
 * 
 * 
 */
public class MessageToolBar {

	public static final Color whiteColor = Display.getDefault().getSystemColor(
			SWT.COLOR_WHITE);
	public static final Color redColor = Display.getDefault().getSystemColor(
			SWT.COLOR_RED);
	/**
	 * Columns of the search composite's grid: createSearchControls places the label, text field,
	 * next and previous buttons and the case check box, five controls in all.
	 */
	public static final int SEARCH_COMPOSITE_COLUMN_COUNT = 5;
	/**
	 * Used as the search field's width hint and as the starting width of the shared
	 * navigation-button layout data, which is later replaced by a measured width.
	 */
	public static final int SEARCH_BUTTON_WIDTH = 150;
	public static final int IMAGE_SIZE = 70;

	private Button emoticonsButton;
	private Composite searchComposite;
	private Composite chatAreaComposite;
	private Text searchText;
	private Button previousSearchButton;
	private Button nextSearchButton;
	private Button caseButton;
	private Button expandSearchButton;
	private Button locationRefButton;
	private StyledText inputArea;
	private StyledText chatArea;
	private int toolBarType;

	/**
	 * Bit flags combined in toolBarType; for example SEARCH | EMOTION = 3 creates the search and
	 * emoticon buttons but not the location button.
	 */
	public static final int SEARCH = 1;
	public static final int EMOTION = 2;
	public static final int LOCATION = 4;

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("com.belmemex.workplace.ui.im.IMChatWindowBundle");// $NON-NLS-0$

	private Set<SearchResult> searchList = Collections
			.synchronizedSet(new HashSet<SearchResult>());

	/**
	 * Attached only to the search field, so Ctrl+F typed there closes the search bar again through
	 * changeSearchCompositeState.
	 */
	private KeyListener searchExpanderListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) { /* CTRL + F */
			if ((e.stateMask & SWT.CTRL) != 0 && e.keyCode == 'f') {
				changeSearchCompositeState();
			}
		}
	};

	/**
	 * Null until the first match is found; searchNext and searchPrevious do nothing while it is
	 * null.
	 */
	private SearchResult currentSearchResult = null;

	/**
	 * Set by the case check box; while false, both the chat text and the search text are
	 * lower-cased before indexOf.
	 */
	private boolean matchCase = false;

	/**
	 * Constructor
	 * 
	 * @param chatComposite
	 * @param styledChatArea
	 * @param inputArea
	 */
	public MessageToolBar(Composite chatComposite, StyledText styledChatArea,
			StyledText inputArea, int toolBarType) {
		super();
		this.chatAreaComposite = chatComposite;
		this.toolBarType = toolBarType;
		this.chatArea = styledChatArea;
		this.inputArea = inputArea;
		// Only the button row is created here; the search controls appear later, when the search
		// bar is toggled open.
		compositeToolBar();

	}

	/**
	 * @return the locationRefButton
	 */
	public Button getLocationButton() {
		// Null when toolBarType lacks LOCATION, because the button is then never created.
		return locationRefButton;
	}

	/**
	 * @return the emoticonsButton
	 */
	public Button getEmotionButton() {
		// Null when toolBarType lacks EMOTION, because the button is then never created.
		return emoticonsButton;
	}

	/**
	 * Resets a search
	 */
	private void resetSearch() {

		searchList.clear();
		// Next and previous are disabled because no match is selected after a reset.
		setSearchControlsAccessible(false);
		chatArea.setSelection(-1);
	}

	/**
	 * Sets the search navigation buttons accessible or not
	 * 
	 * @param access
	 *            true if accessible
	 */
	private void setSearchControlsAccessible(boolean access) {
		previousSearchButton.setEnabled(access);
		nextSearchButton.setEnabled(access);
	}

	/**
	 * Starts a new search
	 */
	private void startNewSearch() {
		searchList.clear();

		String searchString = searchText.getText();

		// The search always starts at offset 0 of the whole chat text, so the earliest match
		// becomes the current one.
		int foundAtIndex = getSearchIndex(chatArea.getText(), searchString);

		if (foundAtIndex > -1) {
			searchText.setBackground(whiteColor);
			// Starts a new result with no neighbours; later matches are added by searchNext.
			setCurrentSearchResult(new SearchResult(null, null, foundAtIndex));
			searchList.add(getCurrentSearchResult());
			setSearchControlsAccessible(true);
			pasteSearchText(foundAtIndex, searchString.length());
		} else {
			// A red field marks text that does not occur in the chat; resetSearch then clears the
			// list and disables navigation.
			searchText.setBackground(redColor);
			resetSearch();
		}
	}

	/**
	 * 
	 * @return the current search result
	 */
	private SearchResult getCurrentSearchResult() {
		return currentSearchResult;
	}

	/**
	 * 
	 * @param currentSearchResult
	 *            to set a new search result
	 */
	private void setCurrentSearchResult(SearchResult currentSearchResult) {
		this.currentSearchResult = currentSearchResult;
	}

	/**
	 * search the next occurrence of the search text
	 */
	private void searchNext() {

		SearchResult searchResult = getCurrentSearchResult();
		if (searchResult == null) {
			return;
		}

		String searchString = searchText.getText();
		// If the current result already has a next result, it is reused and no search runs.
		SearchResult nextResult = searchResult.getNext();

		if (nextResult != null) {
			setCurrentSearchResult(nextResult);
			pasteSearchText(nextResult.getIndex(), searchString.length());
		} else {
			// Searches only the text after the end of the current match and shifts the found
			// offset back. Example: chat "abcab", search "ab", current match at 0: afterIndex = 2,
			// "cab" gives 1, so the new match is at 1 + 2 = 3. With no later match nothing changes
			// and the current selection stays.
			int afterIndex = searchResult.getIndex() + searchString.length();
			int foundAtIndex = getSearchIndex(chatArea.getText().substring(
					afterIndex), searchString);
			if (foundAtIndex > -1) {
				// The current result is passed as the first constructor argument of the new one.
				searchResult = new SearchResult(searchResult, null,
						foundAtIndex + afterIndex);
				searchList.add(searchResult);
				setCurrentSearchResult(searchResult);
				setSearchControlsAccessible(true);
				pasteSearchText(foundAtIndex + afterIndex, searchString
						.length());
			}
		}

	}

	/**
	 * search for the previous occurrence of the search text
	 */
	private void searchPrevious() {

		SearchResult searchResult = getCurrentSearchResult();
		if (searchResult == null) {
			return;
		}

		String searchString = searchText.getText();
		SearchResult previousResult = searchResult.getPrevious();

		// Only moves to an already linked previous result and never searches the text; with no
		// previous result the call does nothing.
		if (previousResult != null) {
			setCurrentSearchResult(previousResult);
			pasteSearchText(previousResult.getIndex(), searchString.length());
		}

	}

	/**
	 * Makes the search depending if case sensitive or not
	 * 
	 * @param searchIn
	 * @param searchText
	 * @return the index where the item is found
	 */
	private int getSearchIndex(String searchIn, String searchText) {

		String searchInString = searchIn;
		String searchString = searchText;

		// Lower-casing both strings makes "Hello" match "hello"; the index returned comes from the
		// lower-cased chat text.
		if (!matchCase) {
			searchInString = searchIn.toLowerCase();
			searchString = searchString.toLowerCase();
		}
		return searchInString.indexOf(searchString);

	}

	/**
	 * Pastes the search text and sets selection
	 * 
	 * @param index
	 *            where to begin
	 * @param length
	 *            the smount of characters to select
	 */
	private void pasteSearchText(int index, int length) {
		// Selects from index to index + length; for example index 3 and length 2 select offsets 3
		// to 5.
		chatArea.setSelection(index, index + length);
	}

	/**
	 * Create the search fields
	 * 
	 * @param parent
	 */
	private void createSearchControls(Composite parent) {

		GridData gridData;
		searchComposite = new Composite(parent, SWT.NONE);
		GridLayout compsiteLayout = new GridLayout(SEARCH_COMPOSITE_COLUMN_COUNT,
				false);
		compsiteLayout.marginWidth = 0;
		compsiteLayout.marginHeight = 0;
		searchComposite.setLayout(compsiteLayout);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		searchComposite.setLayoutData(gridData);

		Label label = new Label(searchComposite, SWT.NONE);
		label.setText(getBundleProperty("label.search") + " "); //$NON-NLS-0$
		label.pack();

		searchText = new Text(searchComposite, SWT.BORDER);
		// The height is SWT.DEFAULT, so only the width is fixed.
		searchText.setLayoutData(new GridData(SEARCH_BUTTON_WIDTH, SWT.DEFAULT));
		searchText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// An empty field resets the colour to white and drops the search instead of
				// starting one.
				if (searchText.getText().equals("")) { //$NON-NLS-0$
					searchText.setBackground(whiteColor);
					resetSearch();
				} else
					startNewSearch();
			}
		});
		searchText.addKeyListener(searchExpanderListener);

		nextSearchButton = new Button(searchComposite, SWT.PUSH | SWT.LEFT);
		nextSearchButton.setImage(IMGUIController.GREEN_DOWN_ARROW_IMAGE);
		nextSearchButton.setText(getBundleProperty("button.search.next")); //$NON-NLS-0$
		nextSearchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchNext();
			}
		});

		// Natural width of the next button; it is compared with the previous button's width below
		// so both can share the larger one.
		int maxWidth = nextSearchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		GridData data = new GridData(SEARCH_BUTTON_WIDTH, SWT.DEFAULT);
		nextSearchButton.setLayoutData(data);
		nextSearchButton.setEnabled(false);

		previousSearchButton = new Button(searchComposite, SWT.PUSH | SWT.LEFT);
		previousSearchButton.setImage(IMGUIController.GREEN_UP_ARROW_IMAGE);
		previousSearchButton.setText(getBundleProperty("button.search.previous")); //$NON-NLS-0$
		int calcWidth = previousSearchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (calcWidth > maxWidth)
			maxWidth = calcWidth;

		previousSearchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchPrevious();
			}
		});
		// This is the same GridData object as the next button's, so the widthHint set below
		// resizes both buttons at once.
		previousSearchButton.setLayoutData(data);
		previousSearchButton.setEnabled(false);
		// Example: natural widths 90 and 110 give both buttons a width of 110.
		data.widthHint = maxWidth;

		caseButton = new Button(searchComposite, SWT.CHECK);
		caseButton.setText(getBundleProperty("label.search.matchCase")); //$NON-NLS-0$
		caseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Changing the case option reruns the search from the start whenever the field
				// holds text.
				matchCase = caseButton.getSelection();
				if (!searchText.getText().equals("")) //$NON-NLS-0$
					startNewSearch();
			}

		});
	}

	/**
	 * Change the search status
	 */
	private void changeSearchCompositeState() {

		// A disposed composite counts as closed, so the next toggle builds new search controls.
		if (searchComposite != null && !searchComposite.isDisposed()) {
			inputArea.setFocus();
			searchComposite.dispose();
			searchComposite = null;
		} else {
			createSearchControls(chatAreaComposite);
			searchText.setFocus();
		}
		// Lays out the chat composite again so the added or removed search row takes or gives back
		// its space.
		chatAreaComposite.layout(true);
	}

	/**
	 * composite the toolbar
	 */
	private void compositeToolBar() {
		// The row spans three columns of the chat composite and uses three columns of its own, one
		// for each possible button.
		Composite comp = new Composite(chatAreaComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		comp.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		comp.setLayoutData(gridData);
		GridData data;
		// the button icon width should be equal for all.
		int maxWidth = 0;
		int width;

		// One GridData shared by every created button, so setting its widthHint at the end gives
		// them all the same width.
		data = new GridData(SEARCH_BUTTON_WIDTH, SWT.DEFAULT);
		if ((toolBarType & LOCATION) == LOCATION) {
			locationRefButton = new Button(comp, SWT.PUSH);
			locationRefButton.setImage(ImageFactory.getImage("folder_16.png")); //$NON-NLS-0$
			locationRefButton.setLayoutData(data);
			locationRefButton.setText("  " //$NON-NLS-0$
					+ getBundleProperty("label.showLocation") + "  "); //$NON-NLS-0$
			locationRefButton.setToolTipText(getBundleProperty("tooltip.showLocation")); //$NON-NLS-0$
			width = locationRefButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			if (maxWidth < width) {
				maxWidth = width;
			}
		}

		if ((toolBarType & SEARCH) == SEARCH) {
			expandSearchButton = new Button(comp, SWT.PUSH);
			expandSearchButton.setImage(ImageFactory.getImage("find_16.png")); //$NON-NLS-0$
			expandSearchButton.setText("  " + getBundleProperty("expander.title") + "  "); //$NON-NLS-0$
			expandSearchButton.setLayoutData(data);
			expandSearchButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					changeSearchCompositeState();
				}
			});

			width = expandSearchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			if (maxWidth < width) {
				maxWidth = width;
			}
		}

		if ((toolBarType & EMOTION) == EMOTION) {

			emoticonsButton = new Button(comp, SWT.PUSH);
			emoticonsButton.setImage(ImageFactory
					.getImage("smilies/face-smile16.png")); //$NON-NLS-0$
			emoticonsButton.setText("  " + getBundleProperty("button.smile") + "  "); //$NON-NLS-0$
			emoticonsButton.setLayoutData(data);
			width = emoticonsButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			if (maxWidth < width) {
				maxWidth = width;
			}
		}
		// Example: measured widths 100, 120 and 95 give all three buttons a width of 120; with no
		// flags set, no button uses this data.
		data.widthHint = maxWidth;
	}

	/**
	 * Utility method for retrieving localized resources.
	 * 
	 * @param bundle
	 *            The resource bundle to search.
	 * @param key
	 *            The key for searching for in the bundle.
	 * @return The bundles value for the key.
	 */
	private String getBundleProperty(ResourceBundle bundle, String key) {
		return IMGUIController.getBundleProperty(bundle, key);
	}

	/**
	 * Utility method for returning the chat window bundle's value for a key.
	 * 
	 * @param key
	 */
	private String getBundleProperty(String key) {
		return getBundleProperty(BUNDLE, key);
	}

}
