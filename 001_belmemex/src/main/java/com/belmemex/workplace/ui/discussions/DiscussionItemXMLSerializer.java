/*
 * Converts a discussion message between a list of plain strings and link ranges and an XML string.
 * store writes an "m" root holding text nodes for strings and "l" elements with id and caption
 * attributes for StyleRangeEx items. load reads the root's direct children back into the same kind
 * of list. Both methods log failures instead of throwing: store then returns null and load returns
 * whatever it had collected.
 */
package com.belmemex.workplace.ui.discussions;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.util.SystemHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class DiscussionItemXMLSerializer
{
	private static final Log log = LogService.getLog(DiscussionItemXMLSerializer.class);

    /**
     * Tag and attribute names are public and non-final, so any change to them must be the same for
     * both store and load, or stored messages will not read back.
     */
    public static String TAG_MESSAGE = "m"; //$NON-NLS-1$
    public static String TAG_LINK = "l"; //$NON-NLS-1$

    public static String ATTRIBUTE_ID = "i"; //$NON-NLS-1$
    public static String ATTRIBUTE_CAPTION = "c"; //$NON-NLS-1$


    private DiscussionItemXMLSerializer()
    {
    }

    /**
     * For example ["see ", link with id "42" and caption "Doc"] becomes an XML declaration
     * followed by <m>see <l i="42" c="Doc"/></m>; list items of any other type are skipped.
     */
    public static String store(List items)
    {
        String output = null;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.newDocument();

            Element root = document.createElement( TAG_MESSAGE );
            document.appendChild( root );

            for (int i = 0; i < items.size(); i++)
            {
				if (items.get(i) instanceof String)
				{
					Text text = root.getOwnerDocument()
							.createTextNode((String) items.get(i));
					root.appendChild(text);
				}
				else
					if (items.get(i) instanceof StyleRangeEx)
					{
						Element linkNode = root.getOwnerDocument()
								.createElement(TAG_LINK);
						linkNode.setAttribute(ATTRIBUTE_ID,
								((StyleRangeEx) items.get(i)).getId());
						linkNode.setAttribute(ATTRIBUTE_CAPTION,
								((StyleRangeEx) items.get(i)).getCaption());
						root.appendChild(linkNode);
					}
            }

            TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty("method", "xml"); //$NON-NLS-1$ //$NON-NLS-2$
            transformer.setOutputProperty("indent", "no"); //$NON-NLS-1$ //$NON-NLS-2$
            // The declaration is written and nothing is indented, so no whitespace text nodes are
            // added that load would return as extra strings.
            transformer.setOutputProperty("omit-xml-declaration", "no"); //$NON-NLS-1$ //$NON-NLS-2$

            //Definiere einen OutputStream, in den im Folgenden das XML-Dokument geschrieben wird.
            ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(outputSteam));
            outputSteam.flush();

            // The bytes are decoded as UTF-8, which must match the encoding the transformer used
            // to write them.
            output = outputSteam.toString("UTF-8"); //$NON-NLS-1$

            outputSteam.close();
        }
        catch ( Exception ex )
        {
           log.error("store()", ex); //$NON-NLS-1$
        }
        // The result is null if building or transforming failed, so callers have to handle null.
        return output;
    }

    /**
     * Returns strings and type-1 StyleRangeEx links in document order. A null source or malformed
     * XML is logged and yields the items read so far, often an empty list.
     */
    public static List load(String source)
    {
        List resultList = new ArrayList();
        try
        {
        	 //Erstelle einen neuen InputStream, um das XML-Dokument einzulesen (hier: string => inputStream)
            ByteArrayInputStream inputStream = new ByteArrayInputStream(source.getBytes("UTF-8")); //$NON-NLS-1$
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Any external entity or DTD reference is resolved to the tablelayout.dtd resource
            // next to this class, so no external file is fetched.
            db.setEntityResolver(new EntityResolver(){
				public InputSource resolveEntity(String publicId,
						String systemId) throws SAXException, IOException
				{
					return new InputSource(getClass()
							.getResourceAsStream("tablelayout.dtd")); //$NON-NLS-1$
				}
			});

            Document document = null;
            document = db.parse( inputStream );

            // Only direct children of the root are read; anything nested inside them is ignored.
            NodeList list = document.getDocumentElement().getChildNodes();
            for ( int w = 0 ; w < list.getLength() ; w++ )
    	        {
            	if(list.item(w) instanceof Element)
            	{
			            Element linkToLoad = (Element) list.item( w );
						// Elements other than "l" are dropped; a missing attribute yields an empty
						// string rather than null.
						if ( linkToLoad.getNodeName().equals( TAG_LINK ) )
						{
							StyleRangeEx linkItem = new StyleRangeEx(
									linkToLoad.getAttribute(ATTRIBUTE_ID),
									linkToLoad.getAttribute(ATTRIBUTE_CAPTION),
									1);
							resultList.add(linkItem);
						}
            	}
            	else
            	{
            	// On macOS, text nodes are matched by class name
            	if(SystemHelper.isMac() && 
            			list.item(w).getClass().getName().equals(Text.class.getName()))
             		{
    		        	// On macOS, a node whose class name equals the Text interface name is
    		        	// added through toString() instead of getData().
    		        	resultList.add( list.item( w ).toString() );
            		}
        		else
            		if(list.item(w) instanceof Text)             			
            		{
            			// CDATA sections also implement Text, so their content is returned as
            			// plain strings.
            			Text text = (Text) list.item(w);
            			resultList.add(text.getData());
            		}
            	}
    	        }
        }
        catch ( Exception ex )
        {
        	log.error( "error", ex); //$NON-NLS-1$
        }
        return resultList;
    }
}
