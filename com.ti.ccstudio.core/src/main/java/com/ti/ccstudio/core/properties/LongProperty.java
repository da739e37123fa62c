/*
 * Property with a Long value, an optional array of permitted values and a hex or decimal display
 * format. Both extras are stored as given and only returned by the getters; the value is not
 * checked against them here.
 */
package com.ti.ccstudio.core.properties;

public class LongProperty extends Property
{
    public static enum DisplayFormat
    {
        HEX,
        DEC
    }
    
    // array of valid values
    private Long[] fValidValues;
    
    // display format
    private DisplayFormat fDisplayFormat;
    
    public LongProperty(String parent, String name, DisplayFormat format,Long value, Long[] validValues, String description, boolean editable, boolean disabled )
    {
    	super(parent, name, value, description, editable, disabled);
        
        this.fValidValues = validValues;
        this.fDisplayFormat = format;  
    }
    
    public Long[] getValidValues()
    {
        return fValidValues;
    }
    
    public DisplayFormat getDisplayFormat()
    {
        return fDisplayFormat;
    }
}
