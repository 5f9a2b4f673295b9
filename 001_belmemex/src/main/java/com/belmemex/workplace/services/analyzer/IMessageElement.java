package com.belmemex.workplace.services.analyzer;

import java.util.List;

/**
 * Interface to manipulate Analyzer.
 *
 * Use Guide:
 * Subclasses to represent different kinds of message elements which may occur in the message.
 * 
 */
public interface IMessageElement {
 
    /**
     * Sets an elements presentation string.
     * An elements presentation string is a string that replace all 
     * string segments that has an IMessageElement. The presentation 
     * string of elements is intended to be replaced the elements 
     * himself in the messages table. 
     * @param presentationString presentation string of the element
     */
    void setPresentationString(String presentationString); 
    
    /**
     * Gets an elements presentation string.
     * An elements presentation string is a string that replace all 
     * string segments that has an IMessageElement. The presentation 
     * string of elements is intended to be replaced the elements 
     * himself in the messages table. 
     * @return presentation string of the element
     */
    String getPresentationString();
    
    /**
     * Gets a list of patters by which messages element as recognized.
     * It returns a <code>List</code> with String object.
     * 
     * @return list of patters by which messages element as recognized
     */
    List<String> getPatterns();
    
    /**
     * Adds a pattern to the element.
     * 
     * @param pattern to add
     */
    void addPattern(String pattern);    
}//IMessageElement
