package com.belmemex.objectmanager;

/**
 * Result of IObject validation set up boolean result and message. If result is
 * false message is not null.
 */
public class ValidationResult {
    
    /** The Constant TASKOBJECT_VALIDATION_SUCCESSFULLY. */
    public static final String TASKOBJECT_VALIDATION_SUCCESSFULLY = "taskobject.validation.successfully";
    
    /** The Constant TASK_START_AFTER_END. */
    public static final String TASK_START_AFTER_END = "taskobject.date.incorrect.sequence";
    
    /** The Constant TOO_LONG_TASK_SUBJECT. */
    public static final String TOO_LONG_TASK_SUBJECT = "taskobject.subject.exided.length";
    
    /** The Constant INVALID_TASK_SUBJECT. */
    public static final String INVALID_TASK_SUBJECT = "taskobject.subject.incorrect.symbol";
    
    /** The Constant EMPTY_TASK_SUBJECT. */
    public static final String EMPTY_TASK_SUBJECT = "taskobject.subject.is.empty";

    /** The Constant UNRECOGNIZED_OBJECT_TYPE. */
    public static final String UNRECOGNIZED_OBJECT_TYPE = "taskobject.unrecognized.object.type";
    
    /** The Constant EDITING_IS_NOT_ALLOWED. */
    public static final String EDITING_IS_NOT_ALLOWED = "taskobject.editing.isnot.allowed";
    
    /** The Constant CONNECTION_IS_NOT_ALLOWED. */
    public static final String CONNECTION_IS_NOT_ALLOWED = "taskobject.connection.isnot.allowed";
    
    /** The Constant TASK_IS_CLOSED. */
    public static final String TASK_IS_CLOSED = "taskobject.is.already.closed";
    
    /** The Constant TASK_ATTRIBUTE_IS_NULL. */
    public static final String TASK_ATTRIBUTE_IS_NULL = "taskobject.attribute.is.null";
    
    /** The Constant TASK_IS_NULL. */
    public static final String TASK_IS_NULL = "taskobject.is.null";
    
    /** The Constant UNDEFINED_RELATION_ATTRIBUTE. */
    public static final String UNDEFINED_RELATION_ATTRIBUTE = "taskobject.undefined.relation.attribute";
    
    /** The Constant START_BEFORE_DUE_RELATED_TASK. */
    public static final String START_BEFORE_DUE_RELATED_TASK = "taskobject.date.incorrect.related.sequence";
    public static final String EDITING_RELATED_TASKS_IS_NOT_ALLOWED = "taskobject.editing.related.tasks.isnot.allowed" ;
    
    private String code;
    private String message; 
    /**
     * This stays false unless the no-argument or null-code constructor ran.
     */
    private boolean isOk = false;
    
    /**
     * Builds a success result with a null code.
     */
    public ValidationResult() {
        this(null);
    }
    
    /**
     * A non-null code builds a failure result whose message is that code's bundle text.
     */
    public ValidationResult(String code) {
        this.code = code;
        setMessage(code);
    }
    
    /**
     * A null code means success and uses the success message. Any other code is looked up in the
     * bundle as given, and isOk is left false.
     */
    private void setMessage(String code) {
        if (code == null) {
            message = IObjectValidator.BUNDLE.getString(TASKOBJECT_VALIDATION_SUCCESSFULLY);
            isOk = true;
        } else {
            message = IObjectValidator.BUNDLE.getString(code);
        }
        
    }

    public boolean isOk() {
        return isOk;
    }
    
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
