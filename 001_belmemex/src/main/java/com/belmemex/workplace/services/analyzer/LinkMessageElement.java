package com.belmemex.workplace.services.analyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * Message element that represents a link.
 */
public class LinkMessageElement implements IMessageElement {
    
    // List of Patters
    List<String> patterns = new ArrayList<String>();
    
    // presentation string
    String presentationString = "";
    
    
    /**
     * Creates a new instance of <code>LinkMessageElement</code>
     * @param patterns List of patterns
     */
    public LinkMessageElement(List<String> patterns) {
        // The given list replaces the default empty one and is kept by reference, so addPattern
        // also changes the caller's list.
        setPatterns(patterns);
    }
    
    /**
     * Returns list of patterns
     * @return list of patterns
     */
    public List<String> getPatterns() {
        return patterns;
    }
    
    
    private void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }
    
    public void addPattern(String pattern) { 
        this.patterns.add(pattern);
    }
    
    /**
     * Shows the presentation string, which is empty until setPresentationString is called.
     */
    public String toString() {
        return presentationString;
    }    
    
    public String getPresentationString() {
        return presentationString;
    }
    
    public void setPresentationString(String presentationString) {
        this.presentationString = presentationString;
    }
}
