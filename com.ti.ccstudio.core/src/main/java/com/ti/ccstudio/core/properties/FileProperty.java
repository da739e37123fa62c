/*
 * String property that also carries filename wildcards, stored as given and returned unchanged by
 * getWildcards.
 */
package com.ti.ccstudio.core.properties;

public class FileProperty extends Property
{
    // file wildcards
    private String[] fWildcards;
    
    public FileProperty(String parent, String name, String value, String[] wildcards, String description, boolean editable, boolean disabled )
    {
    	super(parent, name, value, description, editable, disabled);
        
    	setValue(value);
        this.fWildcards = wildcards;
    }
    
    public String[] getWildcards()
    {
    	return fWildcards;
    }
}
