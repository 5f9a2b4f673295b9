package com.belmemex.core.util;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * PropertyCollection represents a collection of key-value pairs, where values can be either essays (Strings)
 * or PropertyCollections. A PropertyCollection can be read from a XML-property-list given as a String, a Reader or an InputStream.
 * Inversely, any PropertyCollection can be written to a XML-property-file.
 * <br/>
 * Example of a String-property:
 *		<code>&lt;property name="duration"&gt;2&lt;/property&gt;</code>
 * <br/>
 * Example of a PropertyCollection-property:
 *		<code>&lt;collection name="persistence"&gt;</code>
 * <br/>
 *		&nbsp;&nbsp;<code>&lt;property name="class"&gt;my.class&lt;/property&gt;</code>
 * <br/>
 *		&nbsp;&nbsp;<code>&lt;collection name="config"&gt;</code>
 * <br/>
 * 			&nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="a-config-value"&gt;...&lt;/property&gt;</code>
 * <br/>
 * 			&nbsp;&nbsp;&nbsp;&nbsp;<code>&lt;property name="another-config-value"&gt;...&lt;/property&gt;</code>
 * <br/>
 *		&nbsp;&nbsp;<code>&lt;/collection&gt;</code>
 * <br/>
 *  <code>&lt;/collection&gt;</code>
 * <br/>
 * <b>Important note:</b> a linebreak within an essay is interpreted as a '\r\n' to ensure interoperability
 * between different platforms and - in case you manually edit the file - in order to not disturb the
 * parser. On incoming data every line break ('\r\n', '\r' or '\n') is converted into '\r\n'.
 */
public class PropertyCollection {
    private static Log logger = LogService.getLog(PropertyCollection.class);

    /**
     * the used encoding (ISO-8859-1) for generating/reading XML-property streams.
     */
    private final static String ENCODING = "ISO-8859-1";

    /**
     * the name attribute searched for when parsing start tags
     */
    private final static String ATTRIB_NAME = "name=";

    /**
     * States for the automaton describing the parsing of a XML-property-list.
     */
    final static int IDLE = 0;
    final static int IN_SPECIAL_TAG = 1;
    final static int IN_START_TAG = 2;
    final static int IN_END_TAG = 3;
    final static int IN_CONTENT = 4;

    /**
     * Values for the types of contents that can be associated with a key:
     * can be a String or a PropertyCollection
     */
    private final static int CONTENT_TYPE_UNKNOWN = 100;
    private final static int CONTENT_TYPE_PROPERTY = 101;
    private final static int CONTENT_TYPE_COLLECTION = 102;

    /**
     * the keys of this collection
     */
    private Vector fKeys = new Vector();

    /**
     * the values of this collection
     */
    private Vector fValues = new Vector();


    /**
     * default constructor
     */
    public PropertyCollection() {
    }

    /**
     * initializes object with an XML-property-list given as a String.
     * @param xmlStream the XML-property-list
     * @param rootName expected root-tag of the XML stream, or <i>null</i> to accept any
     * @throws IOException if the XML stream has problems while reading
     */
    public PropertyCollection(String xmlStream, String rootName) throws IOException {
        readXML(new StringReader(xmlStream), rootName);
    }

    /**
     * Parse errors are ignored here, so a broken stream leaves whatever entries were read before
     * the error.
     */
    public PropertyCollection(String xmlStream){
    	try {
			readXML(new StringReader(xmlStream), null);
		} catch (IOException e) {
		}
    }

    /**
     * initializes object with an XML-property-list given as an input-stream.
     * @param in input stream
     * @throws IOException if the input-stream is <i>null</i> or has problems while reading
     */
    public PropertyCollection(InputStream in, String rootName) throws IOException {
        if (in == null) throw new IOException("the input stream is null");
        // The stream is decoded as ISO-8859-1 to match what writeXML(OutputStream, ...) produces.
        readXML(new InputStreamReader(in, PropertyCollection.ENCODING), rootName);
    }

    /**
     * initializes object with an XML-stream given as a reader-stream.
     * @param in input stream
     * @throws IOException if the input-stream is <i>null</i> or has problems while reading
     */

    public PropertyCollection(Reader in, String rootName) throws IOException {
        if (in == null) throw new IOException("the reader stream is null");
        readXML(in, rootName);
    }

    /**
     * internal wrapper for reading and initializing the parser.
     * @param in input stream to read from
     * @param rootName expected root-tag of XML stream
     * @exception IOException thrown by parser when reading errors occur
     */
    private synchronized void readXML(Reader in, String rootName) throws IOException {
        // The parser runs the whole parse inside its constructor and adds entries to this object
        // through add().
        new PropertyCollectionParser(in, this, rootName);
    }

    /**
     * adds an object to the collection of properties. The object value can be of type String or PropertyCollection.
     * @param key the key of the property
     * @param value the value of the property
     * @exception IllegalArgumentException thrown if the key is <i>null</i>
     */
    public synchronized void add(String key, Object value) throws IllegalArgumentException {
        if (key == null) throw new IllegalArgumentException("key may not be null");
        // A null value is stored as the text "null", so get() cannot tell it apart from that
        // string.
        if (value == null) value = "null";

        // If the object can represent itself as a PropertyCollection, it is converted
        if (value instanceof PropertyCollectionizalbe) {
            try {
                value = ((PropertyCollectionizalbe) value).toPropertyCollection();
            } catch (Exception e) {
                // If the conversion fails, the exception message is stored as a String value
                // instead of being thrown.
                value = "exception: " + e.getMessage();
            }
        }

        // If it's not any of the acceptable objects I convert to a String
        if (!(value instanceof String) && !(value instanceof PropertyCollection)) {
            value = value.toString();
        }

        // Keys and values are parallel vectors, and entry i is the pair at index i in both.
        // Duplicate keys are allowed here, and get, set and remove only ever see the first one.
        fKeys.addElement(key);
        fValues.addElement(value);
    }

    /**
     * sets the the value of the property 'key' to a new value. If the key doesn't exist,
     * it creates a new key-value pair.
     *
     * @param key the key of the property
     * @param value the value of the property
     */
    public synchronized void set(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("key may not be null");
        if (value == null) throw new IllegalArgumentException("value may not be null");
        // Unlike add(), set() rejects other types instead of converting them.
        if (!(value instanceof String) && !(value instanceof PropertyCollection)) {
            throw new IllegalArgumentException("only String or PropertyCollection are accepted values");
        }

        // aux-pointer
        int index = fKeys.indexOf(key);

        // If the object doesn´t exist it creates it
        if (index < 0) {
            add(key, value);
        } else {
            // Only the first entry with this key is replaced.
            fValues.setElementAt(value, index);
        }
    }

    /**
     * returns the number of entries in this collection
     * @return number of entries
     */
    public synchronized int size() {
        return fKeys.size();
    }

    /**
     * removes a property from the collection
     * @param key the key of the property
     * @return the removed value or <i>null</i> if the property didn't exist
     */
    public synchronized Object remove(String key) {
        if (key == null) {
            return null;
        }

        // aux-pointer
        int index = fKeys.indexOf(key);

        if (index < 0) {
            return null;
        }

        Object value = fValues.elementAt(index);
        // Both vectors are trimmed at the same index to keep the pairs aligned. Only the first
        // entry with this key is removed.
        fKeys.removeElementAt(index);
        fValues.removeElementAt(index);

        return value;
    }

    /**
     * returns the value of key. This later has to be cast into String or
     * PropertyCollection to access its value
     * @param key the key of the property
     * @return the value of the property 'key'
     */
    public synchronized Object get(String key) {
        if (key == null) {
            return null;
        }

        int index = fKeys.indexOf(key);

        if (index < 0) {
            return null;
        }

        return fValues.elementAt(index);
    }

    /**
     * returns the String of a property
     * @param key the key of the property
     * @return the value of the property 'key'
     */
    public synchronized String getString(String key) {
        try {
            // A collection value fails the cast and yields null, the same result as a missing key.
            return (String) get(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * returns the PropertyCollection of a property
     * @param key the key of the property
     * @return the collection-value of the property 'key'
     */
    public synchronized PropertyCollection getPropertyCollection(String key) {
        try {
            return (PropertyCollection) get(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * checks if the property of 'key' is a String
     * @param key the key of the property
     * @return <i>true</i> if the referred property is a String
     */
    public synchronized boolean isString(String key) {
    	// This is false both for a missing key and for a collection value.
    	if (getString(key) != null){
    		return true;
    		}
    	else {
    		return false;
    	}
    }

    /**
     * checks if the property of 'key' is a collection
     * @param key the key of the property
     * @return <i>true</i> if the referred property is a collection
     */
    public synchronized boolean isPropertyCollection(String key) {
    	if (getPropertyCollection(key) != null){
    		return true;
    		}
    	else {
    		return false;
    	}
    }

    /**
     * returns collection of Enumerations about the keys of this collection.
     * @return Enumeration over all keys
     */
    public synchronized Enumeration keys() {
        // The enumeration is backed by the internal vector, and iterating it is not covered by
        // this object's lock.
        return fKeys.elements();
    }

    /**
     * returns collection of Enumerations about the values of this collection.
     * @return Enumeration over all values
     */
    public synchronized Enumeration values() {
        return fValues.elements();
    }

    /**
     * returns a String-values at the given position
     * @return String
     */
    public synchronized String getStringAt(int pos) {
        try {
            // An index out of range or a collection value gives null rather than an exception.
            return (String) fValues.elementAt(pos);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * returns a PropertyCollection-values at the given position
     * @return PropertyCollection
     */
    public synchronized PropertyCollection getPropertyCollectionAt(int pos) {
        try {
            return (PropertyCollection) fValues.elementAt(pos);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * returns a values at the given position
     * @return Object
     */
    public synchronized Object getValueAt(int pos) {
        try {
            return fValues.elementAt(pos);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * the string representation of this collection using writeXML().
     */
    public synchronized String toString() {
        // The whole XML document is produced, with "property-collection" as the root.
        return toXML("property-collection");
    }

    /**
     * small private utility method to write a specified amount of white-spaces to a Writer.
     * @param writer the writer
     * @param cnt spaces to write
     */
    private static void writeSpaces(Writer writer, int cnt) throws IOException {
        for (int i = 0; i < cnt; i++) {
            writer.write(" ", 0, 1);
        }
    }

    /**
     * writes the XML representation of this object into a Writer.
     * @param writer the writer
     * @param indent the indentation of the entries
     * @param incr the additional indentation for each nested collection
     * @throws IOException
     */
    private synchronized void writeXML(Writer writer, int indent, int incr) throws IOException {
        for (int i = 0; i < fKeys.size(); i++) {
            String key = (String) fKeys.elementAt(i);
            Object value = fValues.elementAt(i);
            // Entries are indented by indent spaces, and nested ones by incr more. Called with 2
            // and 2, top-level entries sit at 2 spaces and a first nesting level at 4.
            writeSpaces(writer, indent);
            if (value instanceof String) {
                write(writer, "<property name=\"");
                if (key != null) {
                    writeKey(writer, key);
                }
                write(writer, "\">");
                writePCData(writer, (String) value);
                writeln(writer, "</property>");
            } else { // a collection
                write(writer, "<collection name=\"");
                if (key != null) {
                    writeKey(writer, key);
                }
                write(writer, "\">");
                try {
                    PropertyCollection list = (PropertyCollection) value;
                    // The opening tag gets its own line, so nested entries and the closing tag are
                    // indented on separate lines.
                    writeln(writer);
                    list.writeXML(writer, indent + incr, incr);
                    writeSpaces(writer, indent);
                    writeln(writer, "</collection>");
                } catch (Throwable ex) {
                    writeln(writer, "null</collection>");
                }
            } // end of if Type
        } // end of keys
    }

    /**
     * writes the raw XML representation of this object into a Writer.
     * @param writer the writer
     * @param indent the indentation of the entries
     * @param incr the additional indentation for each nested collection
     * @throws IOException
     */
    private synchronized void writeRawXML(Writer writer, int indent, int incr) throws IOException {
        for (int i = 0; i < fKeys.size(); i++) {
            String key = (String) fKeys.elementAt(i);
            Object value = fValues.elementAt(i);
            writeSpaces(writer, indent);
            if (value instanceof String) {
                write(writer, "<");
                if (key != null) {
                    write(writer, key);
                }
                write(writer, ">");
                writePCData(writer, (String) value);
                // This form writes no name attribute, so the key survives only as the element
                // name.
                writeln(writer, "</" + key + ">");
            } else { // a collection
                write(writer, "<");
                if (key != null) {
                    write(writer, key);
                }
                write(writer, ">");
                try {
                    PropertyCollection list = (PropertyCollection) value;
                    writeln(writer);
                    list.writeRawXML(writer, indent + incr, incr);
                    writeSpaces(writer, indent);
                    writeln(writer, "</" + key + ">");
                } catch (Throwable ex) {
                    writeln(writer, "</" + key + ">");
                }
            } // end of if Type
        } // end of keys
    }

    /**
     * private utility method to write a String, if it is not <i>null</i>.
     */
    private static void write(Writer w, String s) throws IOException {
        if (s == null) {
            return;
        }
        w.write(s, 0, s.length());
    }

    /**
     * private utility method to write a String to a Writer.
     * The string is terminated with a linefeed.
     * If the String s is <i>null</i>, only the linefeed is written.
     */
    private static void writeln(Writer w, String s) throws IOException {
        write(w, s);
        writeln(w);
    }

    /**
     * small private utility method to write a line separator to a Writer.
     */
    private static void writeln(Writer w) throws IOException {
        // Every line ends in "\r\n", the same break the reader produces.
        w.write("\r\n", 0, 2);
    }

    /**
     * method to write String to a Writer (XML-conform).
     */
    private static void writePCData(Writer w, String s) throws IOException {
        if (s == null) {
            return;
        }

        // write it in the same form as in the input-stream was,
        // except the special-charaters like &, <, >.
        StringReader sr = new StringReader(s);
        char c;
        int i;
        StringBuffer sb = new StringBuffer();
        while ((i = sr.read()) != -1) {
            c = (char) i;
            // '>' must be escaped as well as '<' and '&', because the reader treats any raw '>' as
            // the end of a tag and would lose the text before it.
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else {
                sb.append(c);
            }
        }

        // write to stream
        write(w, new String(sb));
    }

    /**
     * writes a key as the value of a double-quoted name attribute (XML-conform).
     */
    private static void writeKey(Writer w, String key) throws IOException {
        StringWriter sw = new StringWriter();
        writePCData(sw, key);
        write(w, sw.toString().replaceAll("\"", "&quot;"));
    }

    /**
     * generates the xml-output of this collection.
     * @param w the writer to write to
     * @param desiredRootName the root tag of this document, "property-collection" if <i>null</i>
     */
    public synchronized void writeXML(Writer w, String desiredRootName) throws IOException {

        String rootName = "property-collection";
        if (desiredRootName != null) rootName = desiredRootName;

        // root node
        write(w, "<?xml version=\"1.0\" encoding=\"");
        write(w, PropertyCollection.ENCODING);
        writeln(w, "\" ?>");
        writeln(w);
        write(w, "<");
        write(w, rootName);
        writeln(w, ">");

        // content
        writeXML(w, 2, 2);

        // close root node
        write(w, "</");
        write(w, rootName);
        writeln(w, ">");

        // flush output
        w.flush();
    }

    /**
     * generates the raw xml-output of this collection.
     * @param writer the writer to write to
     * @param desiredRootName the root tag of this document, "list" if <i>null</i>
     */
    public synchronized void writeRawXML(Writer writer, String desiredRootName) throws IOException {
        String rootName = "list";
        if (desiredRootName != null) rootName = desiredRootName;

        // root node
        write(writer, "<?xml version=\"1.0\" encoding=\"");
        write(writer, PropertyCollection.ENCODING);
        writeln(writer, "\" ?>");
        writeln(writer);
        write(writer, "<");
        write(writer, rootName);
        writeln(writer, ">");

        // content
        writeRawXML(writer, 2, 2);

        // close root node
        write(writer, "</");
        write(writer, rootName);
        writeln(writer, ">");

        // flush output
        writer.flush();
    }

    /**
     * represents this collection in XML, writes it to OuputStream 'os'
     * @param os the anOutputStream for this collection
     * @exception IOException an Exception is thrown if an I/O-error occurs
     */
    public synchronized void writeXML(OutputStream os, String desiredRootName) throws IOException {
        // The writer is flushed by writeXML but not closed, so the caller keeps ownership of the
        // stream. Characters outside ISO-8859-1 cannot be represented in this encoding.
        writeXML(new OutputStreamWriter(os, PropertyCollection.ENCODING), desiredRootName);
    }

    /**
     * represents this collection in raw-XML, writes it to OuputStream 'os'
     * @param os the anOutputStream for this collection
     * @exception IOException an Exception is thrown if an I/O-error occurs
     */
    public synchronized void writeRawXML(OutputStream os, String desiredRootName) throws IOException {
        writeRawXML(new OutputStreamWriter(os, PropertyCollection.ENCODING), desiredRootName);
    }

    public synchronized String toXML(String desiredRootName) {
        StringWriter sw = new StringWriter();
        try {
            // A StringWriter does not fail on I/O, so exceptions are swallowed and the text
            // written so far is returned.
            writeXML(sw, desiredRootName);
        } catch (Throwable e) {
        }
        return sw.toString();
    }

    public synchronized String toRawXML(String desiredRootName) {
        StringWriter sw = new StringWriter();
        try {
            writeRawXML(sw, desiredRootName);
        } catch (Throwable e) {
        }
        return sw.toString();
    }

    /**
     * returns a clone of this collection. If the boolean parameter deepCopy is set to
     * <i>true</i> then also all values of this collection are deep-copied.<br>
     * Remember to clone() when you don't really want to share that object with someones else.
     * @param deepCopy if set to <i>true</i>, nested collections are cloned as well
     * @return a clone of this collection
     */
    public synchronized PropertyCollection clonePropertyCollection(boolean deepCopy) {
        PropertyCollection cloned = new PropertyCollection();
        for (int i = 0; i < fKeys.size(); i++) {
            String key = (String) fKeys.elementAt(i);
            Object val = fValues.elementAt(i);
            // Without deepCopy, nested collections are shared with the clone. Strings are
            // immutable, so sharing them is harmless.
            if (val instanceof PropertyCollection) {
                PropertyCollection col = (PropertyCollection) val;
                if (deepCopy) {
                    col = col.clonePropertyCollection(deepCopy);
                }
                cloned.add(key, col);
            }
            if (val instanceof String) {
                cloned.add(key, (String) val);
            }
        }
        return cloned;
    }


    /**
     * inner class defining the parser for this collection.
     */
    private class PropertyCollectionParser extends TagParser {
        private StringBuffer fStringBuffer = null;
        private int fLevel = 0;
        private int fContentType = PropertyCollection.CONTENT_TYPE_UNKNOWN;
        private String tmpKey = null;
        private String fRootName = null;
        private String fRootTag = null;
        private Stack fCollectionStack = new Stack();
        private Stack fColNamesStack = new Stack();

        public PropertyCollectionParser(Reader in, PropertyCollection c, String rootName) throws IOException {
            super(in);
            // The collection being filled is the base of the stack. Its name "root" is only a
            // placeholder that is never popped.
            fCollectionStack.push(c);
            fColNamesStack.push("root");
            fRootName = rootName;
            initStringBuffer();
            readIt();
        }

        private void initStringBuffer() {
            if (logger.isDebugEnabled()) {
                logger.debug("initStringBuffer()");
            }
            fStringBuffer = new StringBuffer();
        }

        protected void onStartTag() {
            if (logger.isDebugEnabled()) {
                logger.debug("onStartTag()");
            }

            int state = getState();
            String value = new String(fStringBuffer);

            // Text gathered since the last '>' is the body of the tag just opened. It is stored
            // under tmpKey when the next '<' arrives.
            if (state == PropertyCollection.IN_CONTENT) {
                if (logger.isDebugEnabled()) {
                    logger.debug("onStartTag():value='" + value + "',state=" + state);
                }

                // evaluate whitespaces value exists
                if (fStringBuffer.length() == 0) {
                    value = "";
                } else if (Character.isWhitespace(value.charAt(0)) && fContentType != PropertyCollection.CONTENT_TYPE_PROPERTY) {
                    return; // whitespace before a tag
                }

                (((PropertyCollection) fCollectionStack.peek())).add(tmpKey, value);
                initStringBuffer();
            }

            // readIt overrides this with IN_END_TAG or IN_SPECIAL_TAG when the character after '<'
            // calls for it.
            setState(PropertyCollection.IN_START_TAG);
        }

        protected void onEndTag() {
        }

        protected void closeEndTag() {
            if (logger.isDebugEnabled()) {
                logger.debug("closeEndTag()");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("level: " + fLevel);
            }

            // fLevel counts nested collections that are still open. It stays at 0 for the target
            // collection at the bottom of the stack, so that collection is never popped.
            if (fLevel > 0) {
                PropertyCollection c = (PropertyCollection) fCollectionStack.pop();
                String key = (String) fColNamesStack.pop();
                ((PropertyCollection) fCollectionStack.peek()).add(key, c);
                fLevel--;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("level now : " + fLevel);
            }
        }

        protected boolean onCloseTag() {
            if (logger.isDebugEnabled()) {
                logger.debug("onCloseTag()");
            }

            String value = new String(fStringBuffer);
            int state = getState();

            switch (state) {
                case PropertyCollection.IN_SPECIAL_TAG:
                    closeSpecialTag(value);
                    break;

                case PropertyCollection.IN_START_TAG:
                    closeStartTag(value);
                    break;

                case PropertyCollection.IN_END_TAG:
                    // This is the closing root tag. It is matched by suffix against the text of
                    // the opening root tag, and returning false stops the reader loop.
                    if (fLevel == 0 && value.endsWith(fRootTag)) {
                        return false;
                    }

                    value = value.trim();
                    if (logger.isDebugEnabled()) {
                        logger.debug("End tag: " + value);
                    }

                    // Only a collection end tag pops the stack. A property's value was already
                    // stored by onStartTag when the '<' of its end tag arrived.
                    if (value.startsWith("collection")) {
                        closeEndTag();
                    }
                    setState(PropertyCollection.IDLE);
                    break;
            } // end of switch()

            // The buffer is cleared after every '>', so text between a '>' and the next '<' starts
            // empty.
            initStringBuffer();
            return true;
        }

        protected void closeStartTag(String value) {
            boolean debug = logger.isDebugEnabled();
            if (debug) {
                logger.debug("closeStartTag(" + value + ")");
            }

            // This is reset per start tag, so a tag without a name attribute does not inherit the
            // previous tag's content type.
            fContentType = PropertyCollection.CONTENT_TYPE_UNKNOWN;
            value = value.trim();
            if (debug) {
                logger.debug("closing tag: " + value);
            }

            /* aux-indexes */
            int equalPos = value.indexOf(PropertyCollection.ATTRIB_NAME);
            int start, end;

            // "name=" must follow a tag name, so position 0 does not count. The +1 skips the
            // opening quote. Example: in `property name="duration"`, "name=" is at 9, start is 15,
            // the closing quote is at 23, and the key is "duration".
            if (equalPos > 0) {
                start = equalPos + PropertyCollection.ATTRIB_NAME.length() + 1;
                end = value.indexOf(value.charAt(start - 1) == '\'' ? "'" : "\"", start);
                tmpKey = decodeKey(value.substring(start, end));

                if (value.startsWith("collection")) {
                    fContentType = PropertyCollection.CONTENT_TYPE_COLLECTION;
                    if (debug) {
                        logger.debug("New collection created: " + value);
                    }
                    // A new collection is pushed together with its key. It is attached to its
                    // parent only in closeEndTag, once all its entries have been read.
                    fCollectionStack.push(new PropertyCollection());
                    fColNamesStack.push(tmpKey);
                    fLevel++;
                    if (debug) {
                        logger.debug("Level now: " + fLevel);
                    }
                } else if (value.startsWith("property")) {
                    fContentType = PropertyCollection.CONTENT_TYPE_PROPERTY;
                }
            }
            setState(PropertyCollection.IN_CONTENT);
        }

        protected void closeSpecialTag(String value) {
            if (logger.isDebugEnabled()) {
                logger.debug("closeSpecialTag(" + value + ")");
            }
            setState(PropertyCollection.IDLE);
        }

        protected void onRootTag() throws IOException {
            if (logger.isDebugEnabled()) {
                logger.debug("onRootTag()");
            }

            String tag = new String(fStringBuffer);
            tag = tag.trim();
            // The opening root tag text is kept so that onCloseTag can recognise the matching end
            // tag.
            fRootTag = tag;
            initStringBuffer();

            if (fRootName == null) {
                return;
            }

            // The root name is compared case-insensitively. The exception aborts the constructor
            // before any entry has been added, since the root tag comes first.
            if (!tag.equalsIgnoreCase(fRootName)) {
                String message = "IOException: The rootName of the supplied XML stream does not correspond to the expected rootName. ";
                message += "Expected: " + fRootName + " --- Received: " + tag;
                throw new IOException(message);
            }
        }

        protected void onChar(char c) {
            if (logger.isDebugEnabled()) {
                logger.debug("onChar(" + c + ")");
            }

            fStringBuffer.append(c);
        }

        protected void onSpecialChar(String s) {
            if (logger.isDebugEnabled()) {
                logger.debug("onSpecialChar(" + s + ")");
            }

            // Inside a start tag entities are kept as written and decoded with the key in
            // closeStartTag.
            if (getState() == PropertyCollection.IN_START_TAG) {
                fStringBuffer.append('&').append(s).append(';');
                return;
            }

            // Only &gt;, &lt; and &amp; are decoded, in any letter case. Any other entity is
            // dropped from the text.
            if (s.equalsIgnoreCase("gt")) {
                fStringBuffer.append('>');
                return;
            }

            if (s.equalsIgnoreCase("lt")) {
                fStringBuffer.append('<');
                return;
            }

            if (s.equalsIgnoreCase("amp")) {
                fStringBuffer.append('&');
                return;
            }
        }

        private String decodeKey(String key) {
            return key.replaceAll("(?i)&quot;", "\"").replaceAll("(?i)&lt;", "<").replaceAll("(?i)&gt;", ">").replaceAll("(?i)&amp;", "&");
        }

        protected void onWhitespace() {
        }

        protected void onSpecialTag(char c) {
        }

        protected void onEOF() {
        }
    }


    /**
     * class defining an abstract XML (SGML) tag-parser
     */
    private abstract class TagParser {

        private Reader fReader = null;
        private int fState = PropertyCollection.IDLE;

		protected int fTagCount = 0;

        public TagParser(Reader in)
                throws IOException {
            fReader = in;
        }

        protected void readIt() throws IOException {
            int rawChar;
            char c;
            int state = 0;
            // The local state tracks line breaks only: 0 means no break pending, 1 means a '\r'
            // was just turned into "\r\n", and 2 means a '\n' was just seen. Every break reaches
            // the handler as the pair '\r','\n', so "\r\n", "\r" and "\n" all give the same two
            // characters.
            while ((rawChar = fReader.read()) != -1) {
                c = (char) rawChar; // type cast

                if (Character.isWhitespace(c)) {
                    if ((c == '\r') || (c == '\n')) {
                        if (c == '\n') {
                            if (state == 0) {
                                state = 2;
                            }
                        }
                        if (c == '\r') {
                            onWhitespace();
                            onChar('\r');
                            onWhitespace();
                            onChar('\n');
                            state = 1;
                            continue; // no indication of newline (could
                            // also be only '\n'
                        } else if (c == '\n') {
                            // A '\n' right after a '\r' is the second half of one "\r\n" break, so
                            // it is swallowed rather than giving a second break.
                            if (state == 1) {
                                state = 2;
                                continue; // '\r\n' already handled
                            } else {
                                onWhitespace();
                                onChar('\r');
                                onWhitespace();
                                onChar('\n');
                            }
                        }
                        // Line breaks never go on to the tag or entity checks below, because they
                        // have already been passed on as characters.
                        continue; // line breaks are fully handled above
                    } else {
                        state = 0;
                        onWhitespace();
                    }
                } else {
                    state = 0;
                } // end of if Whitespace


                // A '<' first lets the subclass store any pending property text. Then one more
                // character is read to classify the tag. For '/', '?' and '!' that character is
                // consumed, so the buffer ends up holding only the tag name, e.g. "collection".
                if (c == '<') {
                    onStartTag();
                    c = (char) fReader.read();
                    if (c == '/') {
                        onEndTag();
                        fState = PropertyCollection.IN_END_TAG;
                        continue;
                    } else if (c == '?' || c == '!') {
                        onSpecialTag(c);
                        fState = PropertyCollection.IN_SPECIAL_TAG;
                        continue;
                    } else {
                        // Only ordinary start tags are counted, so the first one (count 1) is the
                        // root tag, even after a leading "<?xml ... ?>". Its first letter goes on
                        // to onChar below.
                        fState = PropertyCollection.IN_START_TAG;
                        fTagCount++;
                    }
                }

                if (c == '&') {
                    int rawSpecial;
                    StringBuffer sb = new StringBuffer();
                    // An entity runs up to the next ';'. End of input inside an entity ends the
                    // whole parse.
                    while ((rawSpecial = fReader.read()) != ';') {
                        if (rawSpecial == -1) {
                            onEOF();
                            return;
                        }
                        sb.append((char) rawSpecial);
                    }
                    onSpecialChar(new String(sb));
                    continue;
                }

                // Every '>' closes a tag, in whatever state. This is why writePCData must escape
                // '>' in text.
                if (c == '>') {
                    if (fTagCount == 1 && fState == PropertyCollection.IN_START_TAG) {
                        onRootTag();
                        continue;
                    }

                    // A false return means the root end tag was reached, and nothing after it is
                    // read.
                    boolean ok = onCloseTag();
                    if (ok) { // value got parsed and content is valid
                        continue;
                    } else {
                        break;
                    }
                }

                // process
                onChar(c);
            } // end of while

            onEOF();
        } // end of readIt

        // abstract methods to implement ...
        protected abstract void onStartTag();

        protected abstract void onEndTag();

        protected abstract void onChar(char c);

        protected abstract void onWhitespace();

        protected abstract void onSpecialTag(char c);

        protected abstract void onEOF();

        protected abstract void onRootTag() throws IOException;

        protected abstract void onSpecialChar(String s);

        protected abstract boolean onCloseTag();

        // methods not to implement
        protected int getState() {
            return fState;
        }

        protected void setState(int state) {
            fState = state;
        }
    } // end of class TagParser

} // end of class PropertyCollection
