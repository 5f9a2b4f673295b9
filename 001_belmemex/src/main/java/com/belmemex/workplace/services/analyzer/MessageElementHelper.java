/*
 * Static helpers that connect the string analyzers to an SWT StyledText chat editor. Link prefixes
 * and emoticons are loaded from files in the plugin bundle. Pasted text is run through
 * StringAnalyzerManager, and processSmile or processLink registers each element found in a
 * caller-owned map keyed by absolute text offset while a style range marks it. compileInputText
 * later reads that map in offset order to rewrite the displayed text back into pattern form. The
 * remaining helpers open clicked internal or external links and accept URLs dropped onto the
 * editor.
 */
package com.belmemex.workplace.services.analyzer;

import com.belmemex.workplace.services.IDynamicSpaceAdapter;
import com.belmemex.workplace.services.SpacesService;
import com.belmemex.workplace.ui.ImageFactory;
import com.belmemex.workplace.ui.WorkplacePlugin;
import com.belmemex.workplace.ui.discussions.ShowLinkInMasterPaneAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class MessageElementHelper {

	/**
	 * compileInputText writes internal object links as this prefix followed by space id, '/',
	 * object id, '/', presentation text and '~'.
	 */
	private static final String BELMEMEX_LINK_PREFIX = "BelmemexObject://"; //$NON-NLS-1$
	/**
	 * Loaded once at class initialization from a bundle named after this class. getBundle throws
	 * MissingResourceException if none is found, which makes class initialization fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle(MessageElementHelper.class.getName());

	/**
	 * Returns a fresh one-element list whose only element has the object-link prefix as its single
	 * pattern and empty strings for the other two constructor arguments.
	 */
	public static List<BelmemexObjectLinkElement> getBelmemexObjectPatterns() {
		List<String> patterns = new ArrayList<String>();
		patterns.add(BELMEMEX_LINK_PREFIX);
		List<BelmemexObjectLinkElement> list = new ArrayList<BelmemexObjectLinkElement>();
		list.add(new BelmemexObjectLinkElement(patterns, "", ""));

		return list;
	}

	/**
	 * Reads link patterns, one per line, from the bundled links.properties.
	 */
	public static List<LinkMessageElement> getLinksList() {
		final List<LinkMessageElement> links = Collections
				.synchronizedList(new ArrayList<LinkMessageElement>());
		Bundle bundle = WorkplacePlugin.getDefault().getBundle();
		bundle.getLocation();

		LinkMessageElement link;
		URL url = WorkplacePlugin.getDefault().getBundle()
				.getEntry("links.properties"); //$NON-NLS-1$
		if (url != null) {
			try {
				// FileLocator.toFileURL turns the bundle entry into a local file URL, so the entry
				// can be read with a plain FileReader.
				String filePath = FileLocator.toFileURL(url).getPath();
				File file = new File(filePath);
				if (file.exists()) {
					BufferedReader reader = null;
					reader = new BufferedReader(new FileReader(file));
					try {
						String line = ""; //$NON-NLS-1$
						// Every line, empty ones included, becomes an element with that line as
						// its only pattern; isKnownLink ignores the empty patterns.
						while ((line = reader.readLine()) != null) {
							List<String> patterns = new ArrayList<String>();
							patterns.add(line);
							link = new LinkMessageElement(patterns);
							links.add(link);
						}
					} finally {
						reader.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return links;
	}

	/**
	 * Reads emoticons from the bundled smilies.properties; each line holds
	 * the icon path followed by its quoted patterns.
	 */
	public static List<ChatSmiley> getEmoticonsList() {
		final List<ChatSmiley> smiles = Collections
				.synchronizedList(new ArrayList<ChatSmiley>());

		Bundle bundle = WorkplacePlugin.getDefault().getBundle();
		bundle.getLocation();

		URL url = WorkplacePlugin.getDefault().getBundle()
				.getEntry("smilies.properties"); //$NON-NLS-1$
		if (url != null) {
			try {
				String filePath = FileLocator.toFileURL(url).getPath();
				File file = new File(filePath);
				if (file.exists()) {
					BufferedReader reader = null;
					reader = new BufferedReader(new FileReader(file));
					try {
						String line = ""; //$NON-NLS-1$
						while ((line = reader.readLine()) != null) {
							// Each line holds the icon path, then patterns in double quotes. Every
							// token after the first is trimmed and added as a pattern. A line
							// with no tokens is skipped.
							StringTokenizer st = new StringTokenizer(line, "\""); //$NON-NLS-1$
							if (!st.hasMoreTokens()) {
								continue;
							}
							// For a line icons/smile.png ":)" the icon path is "icons/smile.png"
							// and the only pattern is ":)".
							String iconPath = st.nextToken().trim();
							List<String> patterns = new ArrayList<String>();
							while (st.hasMoreTokens()) {
								patterns.add(st.nextToken().trim());
							}
							Image image = ImageFactory.getImage(iconPath);
							Rectangle rect;
							// A missing image gives a zero-sized rectangle, so the smiley's glyph
							// reserves no space.
							if (image != null) {
								rect = image.getBounds();
							} else {
								rect = new Rectangle(0, 0, 0, 0);
							}
							// The id is the file name without directory or extension, so
							// "icons/smile.png" gives "smile". A slash in the last position leaves
							// the path unchanged, and only the text before the first dot is kept.
							String emotionIconId = iconPath;
							int indexOfSlash = emotionIconId.lastIndexOf("/");
							if (indexOfSlash >= 0
									&& indexOfSlash < emotionIconId.length() - 1) {
								emotionIconId = emotionIconId
										.substring(indexOfSlash + 1);
							}
							int indexOfDot = emotionIconId.indexOf('.');
							if (indexOfDot >= 0) {
								emotionIconId = emotionIconId.substring(0,
										indexOfDot);
							}
							// The display name is the bundle value for that id, or the id itself
							// when no entry exists.
							String emotionIconName = getBundleProperty(BUNDLE,
									emotionIconId);

							ChatSmiley smile = new ChatSmiley(patterns, iconPath,
									rect, emotionIconName);
							smiles.add(smile);
						}
					} finally {
						reader.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return smiles;
	}

	/**
	 * Builds a one-character range whose glyph metrics take the ascent from the smiley's height,
	 * zero descent and the smiley's width. This reserves an image-sized box at that offset in the
	 * StyledText.
	 */
	public static StyleRange getSmileStyleRange(ChatSmiley smile, int offset) {
		StyleRange styleRange = new StyleRange();
		styleRange.start = offset;
		styleRange.length = 1;
		Rectangle rect = smile.getSize();
		GlyphMetrics metrics = new GlyphMetrics(rect.height, 0, rect.width);
		styleRange.metrics = metrics;
		return styleRange;
	}

	public static StyleRange getImageStyleRange(Image image, int offset) {
		StyleRange styleRange = new StyleRange();
		styleRange.start = offset;
		styleRange.length = 1;
		Rectangle rect = image.getBounds();
		GlyphMetrics metrics = new GlyphMetrics(rect.height, 0, rect.width);
		styleRange.metrics = metrics;
		return styleRange;
	}

	public static StringBuilder compileInputText(String text,
			Map<Integer, IMessageElement> messageElements) {
		StringBuilder sb = new StringBuilder();
		if (text != null) {
			sb.append(text);
			int addLength = 0;

			Set<Integer> keys = messageElements.keySet();
			Integer[] keysValues = keys.toArray(new Integer[keys.size()]);
			Arrays.sort(keysValues);
			for (Integer offset : keysValues) {
				IMessageElement messageElement = messageElements.get(offset);
				List<String> patterns = messageElement.getPatterns();
				String presentationString = messageElement
						.getPresentationString();

				if (patterns != null && !patterns.isEmpty()) {

					if (messageElement instanceof ChatSmiley) {
						ChatSmiley smile = (ChatSmiley) messageElement;
						if (smile != null) {
							String pattern = patterns.get(0);
							// A smiley occupies one character of displayed text, which is replaced
							// by its first pattern.
							sb.replace(offset + addLength, offset + addLength
									+ 1, pattern);

							addLength += pattern.length()
									- presentationString.length();
						}
					} else if (messageElement instanceof BelmemexObjectLinkElement) {
						BelmemexObjectLinkElement belmemexObjectElement = (BelmemexObjectLinkElement) messageElement;
						if (belmemexObjectElement != null) {

							// A space is inserted first when the link neither follows a space nor
							// starts the text. It is counted in addLength so the replacement below
							// lands after it.
							if (offset > 0
									&& sb.charAt(offset + addLength - 1) != ' ') {
								sb.replace(offset + addLength, offset
										+ addLength, String.valueOf(' '));
								addLength++;
							}
							char DELIMETER = '/';
							StringBuilder belmemexObjectElementSb = new StringBuilder(
									patterns.get(0));
							belmemexObjectElementSb
									.append(belmemexObjectElement
											.getDynamicSpaceId());
							belmemexObjectElementSb.append(DELIMETER)
									.append(belmemexObjectElement.getObjectId())
									.append(DELIMETER);
							belmemexObjectElementSb.append(
									belmemexObjectElement
											.getPresentationString()).append(
									'~');

							sb.replace(
									offset + addLength,
									offset
											+ addLength
											+ belmemexObjectElement
													.getPresentationString()
													.length(),
									belmemexObjectElementSb.toString());

							addLength += belmemexObjectElementSb.length()
									- presentationString.length();
						}
					}
				}
			}
		}
		return sb;
	}

	/**
	 * Records the smiley at its absolute offset, beginOffset plus its place in the inserted text,
	 * and styles that one character.
	 */
	public static void processSmile(final StyledText styledText,
			Map<Integer, IMessageElement> messageElements, int beginOffset,
			int place, ChatSmiley chatSmile) {
		messageElements.put(beginOffset + place, chatSmile);
		StyleRange smileStyleRange = MessageElementHelper.getSmileStyleRange(
				chatSmile, beginOffset + place);
		styledText.setStyleRange(smileStyleRange);
	}

	/**
	 * Records the element at its absolute offset and colors a range as long as its presentation
	 * string, underlined when asked.
	 */
	public static void processLink(final StyledText styledText,
			Map<Integer, IMessageElement> messageElements, int beginOffset,
			int place, IMessageElement messageElement, Color fontColor,
			Color backgroundColor, boolean isUnderline) {
		messageElements.put(beginOffset + place, messageElement);
		int length = messageElement.getPresentationString().length();
		StyleRange linkStyleRange = new StyleRange(beginOffset + place, length,
				fontColor, backgroundColor);
		linkStyleRange.underline = isUnderline;
		styledText.setStyleRange(linkStyleRange);
	}

	/**
	 * Opens the object in the workspace found for spaceId; when the user has no such workspace, a
	 * warning dialog is shown instead.
	 */
	public static void processBelmemexObjectLinkAction(String spaceId,
			String docId, Shell shell) {
		SpacesService spacesService = SpacesService.getInstance();
		IDynamicSpaceAdapter spaceAdapter = spacesService
				.getDynamicSpaceAdapterById(spaceId);
		if (spaceAdapter != null) {
			ShowLinkInMasterPaneAction action = new ShowLinkInMasterPaneAction(
					spaceAdapter, docId);
			action.run();
		} else {
			MessageDialog.openWarning(shell,
					"Object workspace is not found", //$NON-NLS-1$
					"You don't have workspace for this object."); //$NON-NLS-1$
		}
	}

	/**
	 * Only links starting with a non-empty prefix from links.properties are opened. Links starting
	 * with "ftp" go to the program registered for the html extension, and nothing happens if there
	 * is none. All others are passed to Program.launch, which opens them with the system's
	 * handler.
	 */
	public static void processExternalLinkAction(String link) {
		if (!isKnownLink(link)) {
			return;
		}
		if (!link.startsWith("ftp")) {
			Program.launch(link);
		} else {
			Program program = Program.findProgram("html");
			if (program != null) {
				program.execute(link);
			}
		}
	}

	/**
	 * Returns how many smileys and links were registered. The clipboard text goes through the
	 * analyzers, and the manager's result message, not the raw text, replaces the selection, so
	 * element offsets from doAnalysis line up with what was inserted.
	 */
	public static int pasteClipboardText(Display display, StyledText text,
			List<StringAnalyzer> stringAnalyzers, Map<Integer, IMessageElement> messageElements) {
		int count = 0;
		Clipboard clipboard = new Clipboard(display);
		TextTransfer transfer = TextTransfer.getInstance();
		String textFromClipboard = (String) clipboard.getContents(transfer);
		if (textFromClipboard != null) {
			String commentText = textFromClipboard;
			// x is the selection start and y its length, so the replace below overwrites the
			// selected text.
			Point selectionPs = text.getSelectionRange();
			int startIndex = selectionPs.x;

			StringAnalyzerManager manager = new StringAnalyzerManager(
					commentText, stringAnalyzers);
			Map<Object, Object> invocationResult = manager.doAnalysis();
			String resultMessage = manager.getResultMessage();

			text.replaceTextRange(startIndex, selectionPs.y, resultMessage);

			Set<Object> places = invocationResult.keySet();
			for (Object place : places) {
				IMessageElement messageElement = (IMessageElement) invocationResult
						.get(place);
				if (messageElement instanceof ChatSmiley) {
					ChatSmiley emoticon = (ChatSmiley) messageElement;
					int plc = (Integer) place;
					processSmile(text, messageElements, startIndex, plc,
							emoticon);
					count++;
				} else if (messageElement instanceof LinkMessageElement) {
					LinkMessageElement linkElement = (LinkMessageElement) messageElement;
					int plc = (Integer) place;
					processLink(text, messageElements, startIndex, plc,
							linkElement, Display.getDefault().getSystemColor(
									SWT.COLOR_BLUE), text.getBackground(), true);
					count++;
				}
			}
			int newCaretOffset = startIndex + resultMessage.length();
			text.setCaretOffset(newCaretOffset);
			text.setSelection(newCaretOffset);
		}
		clipboard.dispose();
		return count;
	}

	/**
	 * Reads links.properties again on every call through getLinksList, and matches by prefix.
	 */
	private static boolean isKnownLink(String link) {
		for (LinkMessageElement element : getLinksList()) {
			List<String> patterns = element.getPatterns();
			if (patterns == null) {
				continue;
			}
			for (String pattern : patterns) {
				if (pattern != null && pattern.length() > 0
						&& link.startsWith(pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Falls back to the key itself when it is null or missing from the bundle.
	 */
	private static String getBundleProperty(ResourceBundle bundle, String key) {
		String apiKey = "";
		try {
			apiKey = bundle.getString(key);
		} catch (NullPointerException e) {
			apiKey = key;
		} catch (MissingResourceException e) {
			apiKey = key;
		}
		return apiKey;
	}

	/**
	 * Lets URLs be dropped onto the editor, turning the default drop operation into copy. The
	 * URL's text replaces the current selection without running the analyzers.
	 */
	public static void addDropLinkSupport(final StyledText text) {

		DropTarget target = new DropTarget(text, DND.DROP_DEFAULT
				| DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK);
		target.setTransfer(new Transfer[] { URLTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {

			public void dragEnter(DropTargetEvent e) {
				if (e.detail == DND.DROP_DEFAULT)
					e.detail = DND.DROP_COPY;
			}

			public void dragOperationChanged(DropTargetEvent e) {
				if (e.detail == DND.DROP_DEFAULT)
					e.detail = DND.DROP_COPY;
			}

			public void drop(DropTargetEvent event) {
				String url = event.data.toString();
				text.insert(url);
			}
		});

	}
}
