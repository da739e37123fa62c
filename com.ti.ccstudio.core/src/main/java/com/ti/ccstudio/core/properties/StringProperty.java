/*
 * String property with an optional array of permitted values, kept as given and returned by
 * getValidValues.
 */
package com.ti.ccstudio.core.properties;

public class StringProperty extends Property
{
    String[] fValidValues;
    
    public StringProperty( String parent, String name, String value, String[] validValues, String description, boolean editable, boolean disabled)
    {
    	super(parent, name, value, description, editable, disabled);
    	
        this.fValidValues = validValues;
    }
    
    public String[] getValidValues()
    {
        return fValidValues;
    }
}
