/*
 * Collects the pending database changes into an in-memory DOM document and serializes it as UTF-8
 * XML. The constructor creates the document with its single root element, generateLog walks the
 * repository's class and relation maps and appends one Table element per change, and writeToFile
 * prints whatever the document holds at that moment. The order of calls matters: writeToFile
 * before generateLog writes only the empty root. Both steps work on the same log and root fields.
 */
package com.belmemex.dbupdater;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an XML log of the analyzed database changes and writes it into a file.
 *
 */
class XmlLogWriter{

    /**
     * The document that every add method writes into and that writeToFile serializes.
     */
    private Document log;
    /**
     * Root element, named Analyze_results; every Table element is appended directly under it.
     */
    Node root;

    /**
     * Initializes main Document and root node
     */
    public XmlLogWriter() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // The document starts empty, and the next lines give it exactly one root element, so
        // getDocumentElement returns that element.
        log = builder.newDocument();
        Element element = log.createElement("Analyze_results");
        log.appendChild(element); 
        root = log.getDocumentElement();
    }

    /**
     *  Transforms a DOM document and writes
     *  it into a file.
     */
    public void writeToFile(String fileName) throws IOException {
        // The file is opened, and created or truncated, before the transformer exists, so the
        // stream must be closed on every exit path below.
        Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            // A transformer made without a stylesheet copies the DOM to the output unchanged.
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        // Write the DOM into the file
        DOMSource source = new DOMSource(log);
        
        StreamResult result =  new StreamResult(writer);
        
        try {
            transformer.transform(source, result);
        } catch (TransformerException e) {
            // The writer is closed before rethrowing, and the TransformerException is wrapped so
            // callers handle only IOException.
            writer.close();
            throw new IOException(e);
        }
        
        writer.flush();
        writer.close();
    }

    /**
     * Adds information about table changes into log file.
     * 
     * @param dc DbClass object that has information about table.
     */
    private void addTableInfo(DbClass dc) {
        // A null class, or one marked NOTHING_TO_DO, adds nothing to the log.
        if (dc != null) {
            if (dc.getUpdateType() != DbUpdateType.NOTHING_TO_DO) {
                //create new element Table
                Element element = log.createElement("Table");
                element.setAttribute("name", dc.getSqlName(false));
                element.setAttribute("type", "class");
                // A missing class descriptor is written as an empty class_name, so the attribute
                // is always present.
                if(dc.getClassDescriptor() == null)
                    element.setAttribute("class_name", "");
                else
                element.setAttribute("class_name", dc.getClassDescriptor().getName());
                    
                element.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(dc.getUpdateType()));

                // Column children are listed only for created or modified tables; a table with any
                // other operation gets a bare Table element.
                if (dc.getUpdateType() == DbUpdateType.SHOULD_BE_CREATED || dc.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED) {
                    Object[] attrValues = dc.getAttrs().values().toArray();
                    
                    //add information about columns 
                    for (int i = 0; i < attrValues.length; i++) {
                        DbAttribute attribute = (DbAttribute)attrValues[i];
                        // Columns whose own update type is NOTHING_TO_DO are left out, so only
                        // changed columns appear.
                        if (attribute.getUpdateType() == DbUpdateType.SHOULD_BE_CREATED || attribute.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED || attribute.getUpdateType() == DbUpdateType.SHOULD_BE_DELETED) {
                            Element columnElement = log.createElement("Column");
                            columnElement.setAttribute("name", attribute.getSQLName());
                            // Plain columns carry attribute_name and cast_status, while relation
                            // columns carry relation_name instead.
                            if (!attribute.isRelation()) {
                                columnElement.setAttribute("type", "attribute");
                                if(attribute.getAttributeDescriptor()!=null)
                                    columnElement.setAttribute("attribute_name", attribute.getAttributeDescriptor().getName());
                                else
                                    columnElement.setAttribute("attribute_name", "");
                                // The cast flag becomes one of two fixed phrases, for example true
                                // gives "successfully casted".
                                if (attribute.getCastStatus()) {
                                    columnElement.setAttribute("cast_status", "successfully casted");
                                } else {
                                    columnElement.setAttribute("cast_status","cannot be casted");
                                }

                            } else {
                                columnElement.setAttribute("type", "relation");
                                if (attribute.getRelation() != null && attribute.getRelation().getRelationDescriptor() != null)
                                	columnElement.setAttribute("relation_name", attribute.getRelation().getRelationDescriptor().getName());
                                else
                                	columnElement.setAttribute("relation_name", "");
                            }
                            columnElement.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(attribute.getUpdateType()));
                            element.appendChild(columnElement);
                        }
                    }
                }
                // The table is appended after its columns, and tables appear in the iteration
                // order of the repository's class map.
                root.appendChild(element);
            }
        }
    }

    /**
     * Adds information into log file about relations that
     * are stored in a separate table or are many-to-many.
     * 
     * @param relation relation to describe in the log
     */
    private void addRelationInfo(DbRelation relation) {
        if (relation != null) {
            if (relation.getUpdateType() != DbUpdateType.NOTHING_TO_DO) {
                Element element = log.createElement("Table");
                element.setAttribute("name", relation.getSqlName(false));
                element.setAttribute("type", "relation");
                if (relation.getRelationDescriptor() == null)
                    element.setAttribute("relation_name", "");
                else
                    element.setAttribute("relation_name", relation.getRelationDescriptor().getName());
                // For a modified relation, the operation reported depends on how it is stored. A
                // separate table that is not many-to-many is logged as created, and a many-to-many
                // relation without a separate table is logged as deleted. Any other modified
                // relation keeps its own type.
                if (relation.getUpdateType() == DbUpdateType.SHOULD_BE_MODIFIED) {
                    if (DbReader.isRelationSeparateTable(relation.getRelationDescriptor()) && !relation.isManyToMany()) {
                        element.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(DbUpdateType.SHOULD_BE_CREATED));
                    }else if (!DbReader.isRelationSeparateTable(relation.getRelationDescriptor()) && relation.isManyToMany()) {
                        element.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(DbUpdateType.SHOULD_BE_DELETED));
                    }else
                        element.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(relation.getUpdateType()));
                } else
                    element.setAttribute("operation", DbUpdateType.getUpdateTypeAsString(relation.getUpdateType()));
                root.appendChild(element);
            }
        }
    }

    /**
     * Fills the log with table and relation changes and returns it.
     * 
     * @return DocumentLog
     */
    public Document generateLog() {

        // Tables are logged before relations. Each call appends a fresh set of elements to the
        // same document.
        for (DbClass dc : (Collection<DbClass>) DbRepositoryDescriptor.getInstance().getClassDescriptor().values()) {
            addTableInfo(dc);
        }

        for (DbRelation relation : (Collection<DbRelation>) DbRepositoryDescriptor.getInstance().getRelationDescriptor().values()) {
            // Only relations kept in a separate table, or many-to-many ones, get their own Table
            // element. A null descriptor skips the separate-table check.
            if ((relation.getRelationDescriptor() != null && DbReader.isRelationSeparateTable(relation.getRelationDescriptor())) || relation.isManyToMany()) {
                addRelationInfo(relation);
            }
        }

        // Returns the same document instance that writeToFile serializes, not a copy.
        return log;
    }
}
