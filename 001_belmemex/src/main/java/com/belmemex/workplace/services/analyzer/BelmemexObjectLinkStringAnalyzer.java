package com.belmemex.workplace.services.analyzer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <code>BelmemexObjectLinkStringAnalyzer</code> finds links to objects
 * in a message.
 * 
 */
public class BelmemexObjectLinkStringAnalyzer extends StringAnalyzer {
    
    // STOP charter as a end of object link presentation string. When can not 
    // determine the end of object link by next charter, should be added STOP charter.   
    public static final char STOP_CHAR = '~';
    
    // Separator of the link parts
    public static final char SEPARATOR_CHAR = '/';
    
    
    /**
     * Constructor of <code>BelmemexObjectLinkStringAnalyzer</code>.
     * Creates an analyzer for the given message.
     */
    public BelmemexObjectLinkStringAnalyzer(String message) {
        super();
        
        setMessage(message);
    }

    /**
     * Extracts from string first pattern occurence and returns it.
     * @return first pattern occurence, or null if none was found
     */
    public AnalysisResult getFirstPatternOccurence() {
        AnalysisResult res = null;
        String message = getMessage();
        if(message == null || message.equals("")) {
            return null;
        }
        
        char[] chars = message.toCharArray();
        
        int currentOffset = 0;
        // startOffset is the offset where the current walk began; link text is taken from
        // there.
        int startOffset = currentOffset;
        // Walks the pattern tree one character per step. lastNonemptyNode keeps the deepest node
        // on the path that carries a message element.
        TreeNode currentNode = getRoot();        
        TreeNode lastNonemptyNode = null;
        
        
        while (currentOffset <= chars.length-1) {            
            char argChar = chars[currentOffset];
            
            boolean isCharMatch = false;
            for (TreeNode iChildNode: currentNode.getChildren()) {
                if (iChildNode.getCh() == argChar) {
                    // if character match was found
                    isCharMatch = true;
                    currentNode = iChildNode;
                    
                    if(currentNode.getMessageElement() != null) {
                        lastNonemptyNode = currentNode;
                    }
                    
                    break;
                }
            }
            
            // if character match was not found
            if(isCharMatch == false) {
                // for the case then find pattern was not found
                if(lastNonemptyNode == null) {
                    // The walk failed before any element node was reached. A found result is
                    // returned; otherwise scanning restarts one character after the failed start.
                    if(res != null) {
                        return res;
                    }
                    if(currentNode != getRoot()) {
                        currentOffset = startOffset;
                    }
                    currentNode = getRoot();
                    startOffset = currentOffset+1;
                    currentOffset++;
                    continue;
                }
                String newMessage = "";
                String currentPattern = message.substring(startOffset, message.length());
                // Link text must end with STOP_CHAR. Without one, null is returned even though a
                // pattern matched.
                int stopCharIndex = (currentPattern.indexOf(STOP_CHAR));
                
                // for the case then stop character was not found
                if (stopCharIndex < 0) {
                    stopCharIndex = 0;
                    currentPattern = null;
                    return res;
                } else {
                    // The STOP_CHAR is kept, because createResult cuts the last character of the
                    // presentation part.
                    currentPattern = currentPattern.substring(0, stopCharIndex+1);                        
                }                    
                
                res = createResult(lastNonemptyNode.getMessageElement(), currentPattern, startOffset);
                if(res != null) {
                    // Replace message
                    String presentationString = res.getMessageElement().getPresentationString();
                    
                    // Nothing is replaced when the whole message is already the presentation
                    // string.
                    if(message.equals(presentationString) == false) {
                        // LITERAL keeps characters of the link text from being read as regex
                        // syntax, and only the first occurrence is replaced.
                        Pattern pattern = Pattern.compile(currentPattern,Pattern.LITERAL);
                        Matcher m = pattern.matcher(message);
                        newMessage =m.replaceFirst(Matcher.quoteReplacement(presentationString));
                        message = newMessage;
                    }
                    
                    setModifiedMessage(message);
                } // if(res
                
                // Forgets the last matched node
                lastNonemptyNode = null;
            }
            
            currentOffset++;
        }//while
        // Handles a pattern that runs to the end of the message
        if (lastNonemptyNode != null && currentNode != getRoot()) {
            String newMessage = "";
            String currentPattern = message.substring(startOffset, message.length());
            int stopCharIndex = (currentPattern.indexOf(STOP_CHAR));
            
            if (stopCharIndex < 0) {
                stopCharIndex = 0;
                currentPattern = currentPattern;
            } else {
                currentPattern = currentPattern.substring(0, stopCharIndex+1);
            }
            res = createResult(lastNonemptyNode.getMessageElement(), currentPattern, startOffset);
            
            if(res != null) {
                // Replace message
                if(message.equals(res.getMessageElement().getPresentationString()) == false) {
                    Pattern pattern = Pattern.compile(currentPattern,Pattern.LITERAL);
                    Matcher m = pattern.matcher(message);
                    newMessage = m.replaceFirst(Matcher.quoteReplacement(res.getMessageElement().getPresentationString()));
                    message = newMessage;
                }
                setModifiedMessage(message);
            }
        }// if (lastNonemptyNode 
        
        return res;
    }
    
    
    /*
     * Returns all object links of the message, keyed by their offset.
     */
    public Map<Object, Object> getResults() {
        
        // Maps each match start offset in the modified message, as an Integer, to the new link
        // element. The map is empty when the message is null or empty.
        Map<Object, Object> resMap = new HashMap<Object, Object>();
        AnalysisResult res = null;
        // How much shorter the modified message is than the original before startOffset.
        int shift = 0;
        
        String message = getMessage();
        if(message == null || message.equals("")) {
            return resMap;
        }
        
        char[] chars = message.toCharArray();
        
        int currentOffset = 0;
        int startOffset = currentOffset;
        TreeNode currentNode = getRoot();        
        TreeNode lastNonemptyNode = null;
        
        // Iteration phase
        while (currentOffset <= chars.length-1) {            
            char argChar = chars[currentOffset];
            
            boolean isCharMatch = false;
            for (TreeNode iChildNode: currentNode.getChildren()) {
                if (iChildNode.getCh() == argChar) {
                    // if character match was found
                    isCharMatch = true;
                    currentNode = iChildNode;
                    
                    if(currentNode.getMessageElement() != null) {
                        lastNonemptyNode = currentNode;
                    }
                    
                    break;
                }
            }
            
            // if character match was not found
            if(isCharMatch == false) {
                // for normal empty resolution
                if(lastNonemptyNode == null) {
                    // A partial path without an element failed. With the updates below and the
                    // loop increment, scanning restarts one character after where it began: with
                    // "ab" in the tree and message "aab", the second 'a' fails and scanning
                    // resumes at offset 1.
                    if(currentNode != getRoot()) {
                        // once step back
                        currentOffset = startOffset; 
                    }
                } else {
                    String newMessage = "";
                    
                    String currentPattern = String.valueOf(chars, startOffset, chars.length - startOffset);
                    int stopCharIndex = (currentPattern.indexOf(STOP_CHAR));
                    
                    // Without STOP_CHAR, the rest of the message is taken as link text.
                    if (stopCharIndex < 0) {
                        currentPattern = currentPattern;
                    } else {
                        currentPattern = currentPattern.substring(0, stopCharIndex+1);
                    }
                    
                    res = createResult(lastNonemptyNode.getMessageElement(), currentPattern, startOffset);
                    
                    if(res != null) {
                        // Replace message
                        if(message.equals(res.getMessageElement().getPresentationString()) == false) {
                            Pattern pattern = Pattern.compile(currentPattern,Pattern.LITERAL);
                            Matcher m = pattern.matcher(message);
                            newMessage = m.replaceFirst(Matcher.quoteReplacement(res.getMessageElement().getPresentationString()));
                            message = newMessage;
                        }
                        
                        setModifiedMessage(message);
                        resMap.put(new Integer(startOffset - shift), res.getMessageElement());
                        shift += currentPattern.length() - res.getMessageElement().getPresentationString().length();
                    }
                    
                    lastNonemptyNode = null;
                    // Sets index to end of last match pattern
                    currentOffset = startOffset + currentPattern.length() -1;
                }
                
                // After any mismatch the walk restarts at the root, with startOffset at the next
                // character to scan.
                currentNode = getRoot();
                startOffset = currentOffset+1;
            }// if(isCharMatch == false
            
            currentOffset++;
            
        }//while (currentOffset <= chars.length-1)
        
        // Handles a pattern that runs to the end of the message
        if (lastNonemptyNode != null && currentNode != getRoot()) {
            String newMessage = "";
            String currentPattern = String.valueOf(chars, startOffset, chars.length - startOffset);
            
            // A match that reaches the end of the message is passed whole, with no STOP_CHAR
            // search.
            res = createResult(lastNonemptyNode.getMessageElement(), currentPattern, startOffset);
            if(res != null) {
                // Replace message
                if(message.equals(res.getMessageElement().getPresentationString()) == false) {
                    Pattern pattern = Pattern.compile(currentPattern,Pattern.LITERAL);
                    Matcher m = pattern.matcher(message);
                    newMessage =m.replaceFirst(Matcher.quoteReplacement(res.getMessageElement().getPresentationString()));
                    message = newMessage;
                }
                
                setModifiedMessage(message);
                resMap.put(new Integer(startOffset - shift), res.getMessageElement());
            }
        }        
        
        return resMap;
    }
    
    /**
     * Builds a link element from the text after the start pattern, which holds
     * space id, object id and presentation string separated by SEPARATOR_CHAR.
     * 
     * @param messageElement matched element
     * @param argPattern matched text
     * @param startIndex offset of the matched text
     * @return the result, or null if the text has too few parts
     */
    private AnalysisResult createResult(IMessageElement messageElement, String argPattern, int startIndex) {
        
        List startPatterns = messageElement.getPatterns();
        
        // Strips the element's first pattern. argPattern must start with it and be at least that
        // long, or substring throws.
        argPattern = argPattern.substring(((String)startPatterns.get(0)).length());
        // StringTokenizer skips empty parts, so "a//b" gives two tokens, not three.
        StringTokenizer tok = new StringTokenizer(argPattern, "" + SEPARATOR_CHAR);
        
        String spaceId = "";
        String objectId = "";
        String presentationStr = argPattern;
        
        if(tok.hasMoreTokens() == true) {
            spaceId = tok.nextToken();
        } else {
            return null;
        }
        if(tok.hasMoreTokens() == true) {
            objectId = tok.nextToken();
        } else {
            return null;
        }        
        // Only the first three parts are used; text after a further separator is dropped.
        if(tok.hasMoreTokens() == true) {
            presentationStr = tok.nextToken();
        } else {
            return null;
        }
        
        // cuts last STOP_CHAR
        presentationStr = presentationStr.substring(0, presentationStr.length()-1);
        
        // The new element shares the matched element's pattern list rather than a copy.
        IMessageElement resMsgElement = new BelmemexObjectLinkElement(startPatterns, spaceId, objectId);
        resMsgElement.setPresentationString(presentationStr);
        
        return new AnalysisResult(new Integer(startIndex), resMsgElement);
    }
    
    
}
