/*
 * Holds one named, described value in a tree of properties, with editable and disabled flags. A
 * property knows its parent either as an object, through the first constructor, or only by name,
 * through the second, which leaves fParent null. Children are kept in insertion order, and
 * findMatchingChild walks them by dotted name. The value is an untyped Object; the subclasses fix
 * the constructor's value type and add extra metadata.
 */
package com.ti.ccstudio.core.properties;

import java.util.ArrayList;

public class Property
{
    // property value
    protected Object fValue;
    
    // property name
    protected String fName;
    
    // parent property (if this is null, fParentName should be set)
    protected Property fParent;
    
    // parent property name
    protected String fParentName;
    
    // read-only or read/write flag
    protected boolean fEditable;
    
    protected boolean fDisabled;
    
    // property description
    protected String fDescription;
    
    // child properties
    protected ArrayList<Property> fChildren = new ArrayList<Property>();
    
    /**
     * Object-parent form: not editable, not disabled, with an empty description and an empty
     * parent name.
     */
    public Property(Property parent, String name, Object value)
    {
        this.fEditable = false;
        this.fDescription = "";
        this.fName = name;
        this.fParentName = "";
        this.fParent = parent;
        this.fValue = value;
    }
    
    /**
     * Name-parent form; fParent stays null, so getParent returns null for properties built this
     * way.
     */
    public Property( String parent, String name, Object value, String description, boolean editable, boolean disabled)
    {
        this.fEditable = editable;
        this.fDisabled = disabled; 
        this.fName = name;
        this.fParentName = parent;
        this.fParent = null;
        this.fValue = value;
        this.fDescription = description;
    }
    
    /**
     * Returns a new array on each call, so changing the array does not change the child list.
     */
    public Property[] getChildren()
    {

        return fChildren.toArray(new Property[fChildren.size()]);
    }
    
    /**
     * Only appends: duplicates are kept, and the child's own parent fields are left as they are.
     */
    public void addChild( Property property)
    {
       fChildren.add(property); 
    }
    
    public String getName()
    {
        return fName;
    }

    public Property getParent()
    {
        return fParent;
    }
    
    public String getParentName()
    {
        return fParentName;
    }
    
    public Object getValue()
    {
        return fValue;
    }
    
    public void setValue( Object value )
    {
    	fValue = value;
    }
    
    public boolean getEditable()
    {
        return fEditable;
    }
    
    public boolean getDisabled()
    {
        return fDisabled;
    }
    
    public String getDescription()
    {
        return fDescription;
    }
    
    /**
     * Resolves dotted names such as "a.b" against child names; a child is descended into only when
     * its name is followed by '.'.
     */
    public Property findMatchingChild(String name)
    {
        Property[] children = getChildren();

        for (int i = 0; i < children.length; i++) 
        {
            String childName = children[i].getName();
            
            
            // Children are checked in order, and the first exact or prefix match decides. For
            // "a.b", a child named "a" is searched for "b", and null comes back if it has none,
            // even when a later sibling is named "a.b".
            if (name.equals(childName))
            {
                return children[i];
            }
            else if (name.startsWith(childName + "."))
            {
                return children[i].findMatchingChild(name.substring(childName.length() + 1));
            }
        }

        return null;
    }
}
