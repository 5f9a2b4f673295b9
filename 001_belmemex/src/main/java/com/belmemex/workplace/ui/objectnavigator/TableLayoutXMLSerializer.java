/*
 * Converts a TableLayout to and from an XML string. The root element carries the sort field and
 * sort order, and each child field element carries one column's name, order and width. Loading
 * parses the string into a DOM, copies its attributes onto TableLayout.getDefault() and builds a
 * TableLayoutItem for each named field. Saving builds a DOM, writes the fields in ascending order
 * and serializes it with an indenting transformer. Both public methods return null when any
 * exception is thrown along the way.
 */
package com.belmemex.workplace.ui.objectnavigator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TableLayoutXMLSerializer
{

	static final private String TAG_TABLELAYOUT = "tablelayout";
	static final private String ATTRIBUTE_SORT_FIELD = "sortfield";
	static final private String ATTRIBUTE_SORT_ORDER = "sortorder";
	
	static final private String TAG_FIELD = "field";
	static final private String ATTRIBUTE_FIELD_NAME = "name";	
	static final private String ATTRIBUTE_FIELD_ORDER = "order";	
	static final private String ATTRIBUTE_FIELD_WIDTH = "width";
	
	/**
	 * The argument is parsed as XML content, not opened as a path. Its bytes use UTF-8,
	 * matching the String returned by saveTableLayout.
	 */
	static public TableLayout loadTableLayout(String tableLayoutXml) 
	{
		return loadTableLayout(new ByteArrayInputStream(tableLayoutXml.getBytes(java.nio.charset.Charset.forName("UTF-8"))));
	}
	
	static private TableLayout loadTableLayout(InputStream stream) 
	{
		TableLayout tableLayout = null;
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			// Every external entity the document refers to, whatever its public or system id, is
			// resolved to the tablelayout.dtd resource, looked up relative to the resolver's class
			// and so within this package.
			builder.setEntityResolver(new EntityResolver() 
			{
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, java.io.IOException 
				{
					InputStream stream = getClass().getResourceAsStream("tablelayout.dtd");
					return new InputSource(stream);
				}
			});
			
			
			Document document = builder.parse(stream);
			
			Element tableLayoutElement = document.getDocumentElement();
			
			tableLayout = loadTableLayout(tableLayoutElement);
			
		}
		catch (Exception e)
		{
		}	
		// Any parser, configuration or parse failure leaves tableLayout null, and that null is
		// what the caller gets back.
		return tableLayout;
	}
	
	static private TableLayout loadTableLayout(Element element) 
	{
		// Attributes that are absent keep whatever TableLayout.getDefault() set, and a sortorder
		// that is not an integer is ignored the same way.
		TableLayout tableLayout = TableLayout.getDefault();
		
		if (element.hasAttribute(ATTRIBUTE_SORT_FIELD))
		{
			tableLayout.setSortField(element.getAttribute(ATTRIBUTE_SORT_FIELD));
		}
		
		if (element.hasAttribute(ATTRIBUTE_SORT_ORDER))
		{
			try
			{
				Integer sortOrder = new Integer(element.getAttribute(ATTRIBUTE_SORT_ORDER));
				tableLayout.setSortOrder(sortOrder);
			}
			catch (Exception e)
			{				
			}
		}
		
		// getElementsByTagName searches all descendants rather than only direct children, so field
		// elements at any depth are loaded, in document order.
		NodeList fieldsTagList = element.getElementsByTagName(TAG_FIELD);
		
		for (int i = 0; i < fieldsTagList.getLength(); i++) 
		{
			TableLayoutItem fieldItem = loadTableLayoutItem((Element)fieldsTagList.item(i));
			if (fieldItem != null)
			{
				tableLayout.addField(fieldItem);
			}
		}
		
		return tableLayout;
	}
	
	/**
	 * A name is required: a field without a name attribute yields null and the caller skips it. A
	 * missing or non-numeric order or width falls back to 0 or 25, so a field with name "a" and
	 * width "x" becomes item ("a", 0, 25).
	 */
	static private TableLayoutItem loadTableLayoutItem(Element fieldElement) 
	{
		TableLayoutItem fieldItem = null;
		String fieldName = null;
		int fieldOrder = 0;
		int fieldWidth = 25;
		
		if (fieldElement.hasAttribute(ATTRIBUTE_FIELD_NAME))
		{
			fieldName = fieldElement.getAttribute(ATTRIBUTE_FIELD_NAME);
		}
		
		if (fieldElement.hasAttribute(ATTRIBUTE_FIELD_ORDER))
		{
			try
			{
				fieldOrder = (new Integer(fieldElement.getAttribute(ATTRIBUTE_FIELD_ORDER))).intValue();
			}
			catch (Exception e)
			{				
			}
		}
		
		if (fieldElement.hasAttribute(ATTRIBUTE_FIELD_WIDTH))
		{
			try
			{
				fieldWidth = (new Integer(fieldElement.getAttribute(ATTRIBUTE_FIELD_WIDTH))).intValue();
			}
			catch (Exception e)
			{				
			}
		}
		
		if (fieldName != null)
		{
			fieldItem = new TableLayoutItem(fieldName, fieldOrder, fieldWidth); 	
		}
		
		return fieldItem;
	}
	
	static public String saveTableLayout(TableLayout tableLayout) 
	{
		String tableLayoutStr = null;
		ByteArrayOutputStream stream = null;
		
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.newDocument();
			
			Element tableLayoutElement = document.createElement(TAG_TABLELAYOUT);
			document.appendChild(tableLayoutElement);
			
			saveTableLayout(tableLayoutElement, tableLayout);
			
			
			Transformer tranformer = TransformerFactory.newInstance().newTransformer();
			tranformer.setOutputProperty(OutputKeys.METHOD, "xml");
			tranformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			DOMSource source = new DOMSource(document);
			stream = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(stream);
			
			tranformer.transform(source, result);
			stream.flush();
			// The bytes are decoded as UTF-8, the same charset the public loadTableLayout uses to
			// encode the string before parsing.
			tableLayoutStr = stream.toString("UTF-8"); 
			stream.close();
			
		}
		catch (Exception e)
		{
		}	
		
		return tableLayoutStr;
	}
	
	static private void saveTableLayout(Element element, TableLayout tableLayout) 
	{
		
		// A null, empty or whitespace-only sort field is left out, so loading keeps the default
		// sort field; the sort order is always written.
		if ((tableLayout.getSortField() != null) && (!tableLayout.getSortField().trim().equals("")))
		{
			element.setAttribute(ATTRIBUTE_SORT_FIELD, tableLayout.getSortField());
		}
		element.setAttribute(ATTRIBUTE_SORT_ORDER, (new Integer(tableLayout.getSortOrder())).toString());
		
		// Fields are keyed by order in a TreeMap so that they are written in ascending order. When
		// an order is already taken, it is raised by one until it is free, and the new order is
		// stored back on the TableLayoutItem itself. For example, orders 1, 1, 2 in key-set
		// iteration order become 1, 2, 3.
		Map sortedFields = new TreeMap();
		
		Iterator iterator = tableLayout.getFieldsMap().keySet().iterator();
		while (iterator.hasNext())
		{
			TableLayoutItem item = (TableLayoutItem)tableLayout.getFieldsMap().get(iterator.next());
			while (sortedFields.containsKey(new Integer(item.getOrder())))
			{
				item.setOrder(item.getOrder() + 1);
			}
			sortedFields.put(new Integer(item.getOrder()), item);
		}
		
		iterator = sortedFields.keySet().iterator();
		
		while (iterator.hasNext())
		{
			TableLayoutItem fieldItem = (TableLayoutItem)sortedFields.get(iterator.next());
			
			Element itemElement = element.getOwnerDocument().createElement(TAG_FIELD);
			element.appendChild(itemElement);
			
			itemElement.setAttribute(ATTRIBUTE_FIELD_NAME, fieldItem.getName());
			itemElement.setAttribute(ATTRIBUTE_FIELD_ORDER, (new Integer(fieldItem.getOrder())).toString());
			itemElement.setAttribute(ATTRIBUTE_FIELD_WIDTH, (new Integer(fieldItem.getWidth())).toString());
		}
	}
	
}
