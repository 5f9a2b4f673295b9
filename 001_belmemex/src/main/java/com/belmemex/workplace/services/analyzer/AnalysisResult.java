package com.belmemex.workplace.services.analyzer;

/**
 * <code>AnalysisResult</code> - describes results of string analyzing.
 */
public class AnalysisResult {
    /**
     * Position of the matched text in the analyzed message. The object link analyzer passes the
     * same start offset as the key in getResults.
     */
    private Integer offset;    
    private IMessageElement messageElement;
    
    /**
     * Creates a new instance.
     * 
     * @param offset Offset of result element in original string.
     * @param messageElement Result element.
     */
    public AnalysisResult(Integer offset, IMessageElement messageElement) {
        this.messageElement = messageElement;
        this.offset = offset;
    }
    
    /**
     * Gets result element.
     * @return result element
     */
    public IMessageElement getMessageElement() {
        return messageElement;
    }
    
    /**
     * Gets offset of result element in original string.
     * @return offset of result element in original string.
     */
    public Integer getOffset() {
        return offset;
    }
    
    public String toString() {
        StringBuilder builder = new StringBuilder(String.valueOf(offset));
        builder.append(messageElement);
        return builder.toString();
    }   
}
