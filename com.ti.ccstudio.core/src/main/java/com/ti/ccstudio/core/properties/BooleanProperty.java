/*
 * Property whose value is a boolean, held in the inherited generic value field.
 */
package com.ti.ccstudio.core.properties;

public class BooleanProperty extends Property
{
    public BooleanProperty(String parent, String name, boolean value, String description, boolean editable, boolean disabled)
    {
        super(parent, name, value, description, editable, disabled);
    }     
}
