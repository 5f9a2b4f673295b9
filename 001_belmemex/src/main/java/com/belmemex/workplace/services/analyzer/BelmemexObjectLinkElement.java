/*
 * Holds one object link found in a message: the patterns that introduced it, the dynamic space id,
 * the object id, and the text shown in place of the link, which toString also returns. Space and
 * object ids are fixed at construction; the presentation string and patterns can still change.
 */
package com.belmemex.workplace.services.analyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * Message element that links to an object in a dynamic space.
 */
public class BelmemexObjectLinkElement implements IMessageElement {
    
    // List of Patters
    List<String> patterns = new ArrayList<String>();
    
    // presentation string
    String presentationString = "";
    
    // dynamic space id
    String dynamicSpaceId ="";
    
    // Object id
    String objectId = "";
    
    
    /**
     * Keeps the caller's list itself, so addPattern also changes that list; the presentation
     * string stays empty until set.
     */
    public BelmemexObjectLinkElement(List<String> patterns, String dynamicSpaceId, String objectId) {
        this.patterns = patterns;
        this.dynamicSpaceId = dynamicSpaceId;
        this.objectId = objectId;
    }
    
    public void addPattern(String pattern) {
        this.patterns.add(pattern);
    }
    
    public List<String> getPatterns() {
        return this.patterns;
    }
    
    public String getPresentationString() {
        return presentationString;
    }
    
    public void setPresentationString(String presentationString) {
        this.presentationString = presentationString;
    }
    
    public String getDynamicSpaceId() {
        return dynamicSpaceId;
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    public String toString() {
        return presentationString;
    }    
}
