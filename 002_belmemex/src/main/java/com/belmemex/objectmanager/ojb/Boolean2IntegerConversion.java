/*
 * Converts between Java Boolean field values and integer SQL columns for the OJB layer, with null
 * passing through unchanged in both directions.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;

import org.apache.ojb.broker.accesslayer.conversions.ConversionException;
import org.apache.ojb.broker.accesslayer.conversions.FieldConversion;

/**
 *
 * A field conversion from Boolean java type to Integer sql field type
 * 
 */
public class Boolean2IntegerConversion implements FieldConversion
{
    private static Log log = LogService.getLog(Boolean2IntegerConversion.class);

    public Object javaToSql(Object source) throws ConversionException
    {
        // Null maps to a null column value rather than 0.
        if (source == null) return null;

        if (source instanceof Boolean)
        {
            boolean val = ((Boolean) source).booleanValue();

            log.debug("javaToSql():" + source.getClass().getName() +
            		  " successfully converted to sql integer field");
	
            // true is written as 1 and false as 0.
            return val ? new Integer(1) : new Integer(0);
        }

        throw new ConversionException("Source type:"
                + source.getClass().getName()
                + " Boolean2IntegerConversion" 
                + ".javaToSql():"
                + "Only Boolean field values can be converted"
                + " to Integer column values.");
    }

    public Object sqlToJava(Object source) throws ConversionException
    {
        // Values that are already Boolean are returned unchanged, so a column read back as Boolean
        // is also accepted.
        if (source == null || source instanceof Boolean) return source;

        if (source instanceof Integer)
        {
            int val = ((Integer) source).intValue();

            boolean b;
            
            // Only 0 reads as false; any other integer, such as 1, -1 or 2, reads as true.
            if(val == 0)
            {
            	b = false;
            }
            else
            	
            {
            	b = true;
            }
            
            Boolean booleanValue = new Boolean(b);

            log.debug("sqlToJava():" + source.getClass().getName() +
                      " successfully converted to boolean field");
	
            return booleanValue;
        }

        // Other types, such as Long or Short, are rejected here even when they hold 0 or 1.
        throw new ConversionException("Source type:"
                + source.getClass().getName()
                + " Boolean2IntegerConversion" 
                + ".sqlToJava():"
                + "Only Integer column values can be converted"
                + " to Boolean field values.");
    }

}
