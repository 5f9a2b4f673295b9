/*
 * UIEdit validates and converts the value of an edit control according to the type of its source
 * attribute. checkValidValue returns a localized error message for text that cannot be read as an
 * integer, a float or a date, and null when the value is acceptable. prepareValue turns the same
 * text into an Integer, Double or Date. setValue maps blank text for string attributes to null
 * before handing it to UIInput. Every check is skipped when there is no source attribute or the
 * value is null.
 */
package com.belmemex.forms;

import com.belmemex.forms.util.LoadNodeUtil;
import com.belmemex.repository.TypeDescriptor;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 *  Edit components class
 * 
 */
public class UIEdit extends UIInput {

    /**
     *  Constructor
     */
    public UIEdit( Node node, UIContainer parent ) {
        super( node, parent );
    }

    /**
     *  Validating method for edit component
     */
    public String checkValidValue( Object obj ) {
        // A null result means the value passed, including when there is no source attribute or obj
        // is null.
        String ret = null;
        if ( getSourceAttribute() != null ) {
            if ( obj != null ) {
                // Values that already have the target type skip parsing, so only text-like input
                // is checked.
                if ( getSourceAttribute().getType().equals( TypeDescriptor.INTEGER ) && !( obj instanceof Integer ) ) {
                    try {
                        // The parsed number is discarded; the constructor only serves as a test,
                        // so "12" passes while "12.5" or "abc" throws NumberFormatException.
                        Integer value = new Integer( obj.toString() );
                    } catch ( Exception e ) {
                        // The attribute caption in the form language fills the message
                        // placeholder.
                        ret = Message.getMessage( "INVALID_INTEGER", getForm().getLanguageDescriptor(),
                                new String[] { getSourceAttribute().getCaption( getLanguageDescriptor() ) } );
                    }
                } else if ( getSourceAttribute().getType().equals( TypeDescriptor.FLOAT ) && !( obj instanceof Double ) ) {
                    try {
                        Double value = new Double( obj.toString() );
                    } catch ( Exception e ) {
                        ret = Message.getMessage( "INVALID_FLOAT", getForm().getLanguageDescriptor(),
                                new String[] { getSourceAttribute().getCaption( getLanguageDescriptor() ) } );
                    }
                } else if ( ( getSourceAttribute().getType().equals( TypeDescriptor.DATE ) || getSourceAttribute().getType().equals( TypeDescriptor.DATETIME ) )
                        && !( obj instanceof Date ) ) {
                    // getDateInstance uses the JVM default locale and medium style.
                    DateFormat format = DateFormat.getDateInstance();
                    try {
                        ParsePosition pos = new ParsePosition( 0 );
                        // The ParsePosition overload returns null on unreadable text instead of
                        // throwing, which is why null is tested here.
                        Date date = format.parse( obj.toString(), pos );
                        if ( date == null ) {
                            String message = Message.getMessage( "INVALID_DATE", getForm().getLanguageDescriptor() );
                            try {
                                // The default date pattern is added as the second argument so the
                                // message can show the expected input form.
                                SimpleDateFormat formatter = ( SimpleDateFormat ) SimpleDateFormat.getDateInstance();
                                ret = MessageFormat.format( message, new String[] { getSourceAttribute().getCaption( getLanguageDescriptor() ),
                                        formatter.toPattern() } );
                            } catch ( Exception ef ) {
                            }
                        }
                    } catch ( Exception e ) {
                        // This branch covers anything thrown while reading obj or parsing, and
                        // builds the same message as the null case.
                        String message = Message.getMessage( "INVALID_DATE", getForm().getLanguageDescriptor() );
                        try {
                            SimpleDateFormat formatter = ( SimpleDateFormat ) SimpleDateFormat.getDateInstance();
                            ret = MessageFormat.format( message, new String[] { getSourceAttribute().getCaption( getLanguageDescriptor() ),
                                    formatter.toPattern() } );
                        } catch ( Exception ef ) {
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     *  Setting new value of edit component
     */
    public void setValue( Object value ) {
        // Only STRING attributes are affected; text that LoadNodeUtil.isEmptyString reports empty
        // is stored as null.
        if ( value != null && getSourceAttribute() != null && getSourceAttribute().getType().equals( TypeDescriptor.STRING )
                && LoadNodeUtil.isEmptyString( value.toString() ) == true ) {
            value = null;
        }
        super.setValue( value );
    }

    /**
     *  Preparing edit component method
     */
    protected Object prepareValue( Object value ) {
        // ret stays null unless a conversion below succeeds.
        Object ret = null;
        if ( getSourceAttribute() != null ) {
            if ( value != null ) {
                if ( getSourceAttribute().getType().equals( TypeDescriptor.INTEGER ) && !( value instanceof Integer ) ) {
                    try {
                        Integer iValue = new Integer( value.toString() );
                        // For example, "42" on an INTEGER attribute becomes Integer 42; "4x2"
                        // throws and leaves ret null.
                        ret = iValue;
                    } catch ( Exception e ) {
                    }
                } else if ( getSourceAttribute().getType().equals( TypeDescriptor.FLOAT ) && !( value instanceof Double ) ) {
                    try {
                        Double dValue = new Double( value.toString() );
                        ret = dValue;
                    } catch ( Exception e ) {
                    }
                } else if ( getSourceAttribute().getType().equals( TypeDescriptor.DATE ) || getSourceAttribute().getType().equals( TypeDescriptor.DATETIME ) && !( value instanceof Date ) ) {
                    // Uses the same default-locale date instance as checkValidValue, so text
                    // accepted there parses here. A
                    // failed parse returns null and the raw text is kept.
                    DateFormat format = DateFormat.getDateInstance();
                    try {
                        ParsePosition pos = new ParsePosition( 0 );
                        Date dateValue = format.parse( value.toString(), pos );
                        // parse returns null on failure, so ret is then filled in below.
                        ret = dateValue;
                    } catch ( Exception e ) {
                    }
                }
            }
        }
        // Any value that was not converted, whether already typed or unparsable, is returned as it
        // was given.
        if ( ret == null && value != null ) {
            ret = value;
        }
        return ret;
    }
}
