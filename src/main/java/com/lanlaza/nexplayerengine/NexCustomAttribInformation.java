package com.lanlaza.nexplayerengine;

/**
 * The class containing the custom attribute information.
 */
public final class NexCustomAttribInformation
{
    /**
     * Custom attribute ID
     */
    public int mID;
    
    /**
     * Custom attribute name
     */
    public NexID3TagText mName;
    
    /**
     * Custom attribute value
     */
    public NexID3TagText mValue;
    
    /**
     * Initializes a NexCustomAttribInformation object
     * 
     * @param id Attribute ID
     * @param name Attribute name
     * @param value  Attribute value
     */
    private NexCustomAttribInformation(int id, NexID3TagText name,
            NexID3TagText value)
    {
        // The constructor is private, so other Java classes cannot create instances directly. name
        // and value are stored by reference.
        mID = id;
        mName = name;
        mValue = value;
    }
}
