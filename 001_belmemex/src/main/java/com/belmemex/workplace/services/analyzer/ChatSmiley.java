package com.belmemex.workplace.services.analyzer;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Represents smiley to be added in a chat dialogue as an image.
 *
 */
public class ChatSmiley implements IMessageElement {
    
    // A simple space is to be used for smiley representation in the chat dialogue. 
    public static final String SMILE_PRESENTATION_STRING = " ";
    
    // A list of smile patterns
    private List<String> patterns;
    
    // This is paths to corresponding image 
    private String filePath;
    
    // This is sizes of corresponding image 
    private Rectangle size;
    
    // This it is "Tooltips" of smile
    private String toolTip;
    
    
    /**
     * Creates a new instance of <code>ChatSmiley</code>
     * @param patterns
     * @param filePath
     * @param size
     * @param toolTip
     */
    public ChatSmiley(final List<String> patterns, final String filePath, 
                        final Rectangle size, final String toolTip) {
        // The list is kept by reference, so addPattern also changes the caller's list.
        super();
        setPatterns(patterns);
        setFilePath(filePath);
        setSize(size);
        setToolTip(toolTip);
    }

    
    /**
     * Returns List of patterns
     * @return List of patterns
     */
    public List<String> getPatterns() {
        return patterns;
    }


    private void setPatterns(final List<String> patterns) {
        this.patterns = patterns;
    }
    
    /**
     * Adds to the list given to the constructor. An unmodifiable list throws
     * UnsupportedOperationException.
     */
    public void addPattern(String pattern) { 
        this.patterns.add(pattern);
    }    
   

    /**
     * Returns path to corresponding image
     * @return path to corresponding image 
     */
    public String getFilePath() {
        return filePath;
    }


    private void setFilePath(final String filePath) {
        this.filePath = filePath;
    }


    /**
     * Return size of corresponding image
     * 
     * @return size of corresponding image
     */
    public Rectangle getSize() {
        return size;
    }


    private void setSize(final Rectangle size) {
        this.size = size;
    }
    
    /**
     * Always a single space, whatever setPresentationString received.
     */
    public String getPresentationString() {
        return SMILE_PRESENTATION_STRING;
    }
    
    /**
     * The presentation is fixed, so the argument is ignored.
     */
    public void setPresentationString(String presentationString) {
    }
    
    /**
     * Lists the patterns only, not the image path, size or tool tip.
     */
    public String toString() {
        return patterns.toString();
    }    
    
    /**
     * Returns "Tooltips" text of smile
     * @return "Tooltips" text of smile
     */
    public String getToolTip() {
        return toolTip;
    }


    /**
     * Sets "Tooltips" text of smile
     * @param toolTipText - "Tooltips" text of smile
     */
    public void setToolTip(String toolTipText) {
        this.toolTip = toolTipText;
    }



}//ChatSmiley
