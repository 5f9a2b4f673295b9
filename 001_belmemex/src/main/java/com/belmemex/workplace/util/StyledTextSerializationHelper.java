package com.belmemex.workplace.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;
import com.belmemex.workplace.ui.discussions.DiscussionItemXMLSerializer;
import com.belmemex.workplace.ui.discussions.StyleRangeEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.custom.StyleRange;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * StyledTextSerializationHelper. The helper serialize style ranges as XML. Provides methods to
 * serialize/deserialize styled text elements.<br><br> Example of serialization result:
 * <pre>
 * <m>This is<l i="1" c="link #1"></l>simple text content
 * <l i="2" c="link #2"></l> </m>
 * </pre>
 */
public class StyledTextSerializationHelper {
	
	/**
	 * Log entries from this class appear under the DiscussionItemXMLSerializer category.
	 */
	private final static Log log = LogService.getLog(DiscussionItemXMLSerializer.class);
	
	public static String TAG_MESSAGE = "m";
	public static String TAG_LINK = "l";
	public static String ATTRIBUTE_ID = "i";
	public static String ATTRIBUTE_CAPTION = "c";
	
	private StyledTextSerializationHelper() {
	}

	/**
	 * Store list of strings and styles ranges as XML. Input elements of list - are String or
	 * instances of class StyleRangeEx.
	 * @param list List of strings and styles ranges
	 * @return XML representation as String
	 */
	public static String store(List list) {
		// Stays null if building or transforming fails, so callers get null rather than an
		// exception.
		String xmlStr = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element _root_message_item = document.createElement(TAG_MESSAGE);
			document.appendChild(_root_message_item);

			// List order is kept. A String becomes a text node and a StyleRangeEx becomes an empty
			// link element with id and caption. Other element types are dropped.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) instanceof String) {
					_root_message_item.appendChild(_root_message_item.getOwnerDocument().createTextNode((String) list.get(i)));
				} else if (list.get(i) instanceof StyleRangeEx) {
					Element _link = _root_message_item.getOwnerDocument().createElement(TAG_LINK);
					_link.setAttribute(ATTRIBUTE_ID, ((StyleRangeEx) list.get(i)).getId());
					_link.setAttribute(ATTRIBUTE_CAPTION, ((StyleRangeEx) list.get(i)).getCaption());

					_root_message_item.appendChild(_link);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			// The declared encoding and the charset used to turn the bytes back into a String must
			// match, because load reads this declaration to re-encode the string.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));

			out.flush();
			xmlStr = out.toString("UTF-16");
			out.close();
		} catch (Exception e) {
			log.error("store()", e);
		}
		return xmlStr;
	}

	/**
	 * Load strings and styles ranges from XML representation. Output elements of list - are String
	 * or instances of class StyleRangeEx.
	 * @param string XML representation
	 * @return List of strings and styles ranges
	 */
	public static List load(String string) {

		List list = new ArrayList();

		try {
			String encoding = "UTF-16";
			// Takes the text between the first two double quotes after the first "encoding=". For
			// example, encoding="UTF-16" yields UTF-16. Without a declaration it defaults to
			// UTF-16, matching store.
			int encoding_start = string.indexOf("encoding=");
			if (encoding_start >= 0) {
				int openingQuote = string.indexOf("\"", encoding_start);
				encoding = string.substring(openingQuote + 1, string.indexOf("\"", openingQuote + 1));
			}
			ByteArrayInputStream is = new ByteArrayInputStream(string.getBytes(encoding));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// Any external entity or DTD lookup is answered from the tablelayout.dtd resource in
			// this class's package.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					return new InputSource(getClass().getResourceAsStream("tablelayout.dtd"));
				}
			});
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();
			NodeList items = root.getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {

				if (items.item(i) instanceof Element) {
					Element _link = (Element) items.item(i);
					if (_link.getNodeName().equals(TAG_LINK)) {
						// The length 1 is a placeholder; deserializeStyledText resets start and
						// length from the caption.
						list.add(new StyleRangeEx(_link.getAttribute(ATTRIBUTE_ID), _link.getAttribute(ATTRIBUTE_CAPTION),
								1));
					}
				} else {
					if (SystemHelper.isMac() && items.item(i).getClass().getName().equals(Node.class.getName())) {
						list.add(items.item(i).toString());
					} else {
						if (items.item(i) instanceof Node) {
							list.add(items.item(i).getTextContent());
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the list collected so far is returned. A null input ends here
			// with an empty list.
			log.error("error", e);
		}

		return list;
	}

	/**
	 * Deserialize String and StyleRanges to final text content with StyleRangeEx elements.
	 * @param value String value to be deserialized
	 * @param styleRanges List object to be filled with StyleRange instances after deserialization,
	 *            should not be null, but can be empty
	 * @return deserialized readable text
	 */
	public static String deserializeStyledText(String value, List styleRanges) {
		String text = "";
		List list = load(value);
		List n_ranges = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof String) {
				text += ((String) list.get(i));
			} else if (list.get(i) instanceof StyleRangeEx) {
				StyleRangeEx r = (StyleRangeEx) list.get(i);
				// Offsets point into the rebuilt text. For example, "Hi " followed by link caption
				// "doc" gives start 3, length 3 and text "Hi doc".
				r.start = text.length();
				r.length = r.getCaption().length();
				n_ranges.add(r);
				text += r.getCaption();
			}
		}

		StyleRangeEx[] ranges = new StyleRangeEx[n_ranges.size()];
		for (int j = 0; j < n_ranges.size(); j++) {
			ranges[j] = (StyleRangeEx) n_ranges.get(j);
		}

		// Ranges are appended to the caller's list; existing entries stay.
		styleRanges.addAll(n_ranges);
		return text;
	}

	/**
	 * Prepare data for store to serialized form with styled text elements.
	 * @param text content which should be prepared to store
	 * @param ranges used to format text, description available in SWT StyledText
	 * @return serialized text
	 */
	public static String serializeStyledText(String text, StyleRange[] ranges) {
		List _datalist = new ArrayList();
		int _pos_last = 0;
		if (ranges != null && ranges.length > 0) {
			for (int i = 0; i < ranges.length; i++) {
				// Ranges must be sorted by start, must not overlap, must lie inside text and must
				// be StyleRangeEx instances, or the cast fails. For example, "see doc now" with
				// start 4, length 3 gives ["see ", range, " now"].
				if (ranges[i].start > _pos_last) {
					String _substr = text.substring(_pos_last, ranges[i].start);
					_datalist.add(_substr);
					_pos_last += _substr.length();
				}
				_datalist.add((StyleRangeEx) ranges[i]);
				_pos_last += ranges[i].length;
			}
			// The trailing text is always added, even when it is empty.
			String _substr = text.substring(_pos_last, text.length());
			_datalist.add(_substr);
		} else {
			// Only the range-free path trims. With ranges, whitespace is kept so that offsets stay
			// aligned.
			_datalist.add(text.trim());
		}

		return StyledTextSerializationHelper.store(_datalist);
	}
	
}
