package com.lanlaza.nexplayerengine;

/**
 * Caption window position and size in percent. Each of the four values holds 0x00FFFFFE until it
 * is set, and copyTouchedSettings treats that value as "not touched".
 */
public class NexCaptionWindowRect {
    public int xPercent ;
    public int yPercent ;
    public int widthPercent ;
    public int heightPercent ;
    public boolean userDefined ;
    public boolean autoAdjustment;
    /**
     * Initializes a NexCaptionWindowRect object
     */
    public NexCaptionWindowRect()
    {
        init() ;
    }
    
    /**
     * init runs first, so a null ref leaves the defaults in place. autoAdjustment keeps its init
     * value because copyAllSettings does not copy it.
     */
    public NexCaptionWindowRect(NexCaptionWindowRect ref)
    {
        init() ;
        copyAllSettings(ref) ;
    }
    
    /**
     * Initializes a NexCaptionWindowRect object.
     */
    public void init()
    {
        xPercent = NexCaptionSetting.DEFAULT;
        yPercent = NexCaptionSetting.DEFAULT;
        widthPercent = NexCaptionSetting.DEFAULT;
        heightPercent = NexCaptionSetting.DEFAULT;
        userDefined = false ;
        autoAdjustment = true;
    }

    /**
     * Sets the value of the current NexCaptionWindowRect object
     * to the input NexCaptionWindowRect object's value.
     * @param ref
     */
    public void copyAllSettings(NexCaptionWindowRect ref)
    {
        // A null ref leaves this object unchanged.
        if ( null != ref )
        {
            xPercent = ref.xPercent;
            yPercent = ref.yPercent;
            widthPercent = ref.widthPercent;
            heightPercent = ref.heightPercent;
            userDefined = ref.userDefined;
        }
    }
    
    /**
     * Sets the values of the current NexCaptionWindowRect object
     * to the input NexCaptionWindowRect not 0x00FFFFFE values.
     * @param ref
     */
    public void copyTouchedSettings(NexCaptionWindowRect ref)
    {
        if ( null != ref )
        {
            // Only values other than 0x00FFFFFE overwrite this object, so unset fields in ref keep
            // the current values here.
            if ( NexCaptionSetting.DEFAULT != ref.xPercent )
            {
                xPercent = ref.xPercent;
            }
            if ( NexCaptionSetting.DEFAULT != ref.yPercent )
            {
                yPercent = ref.yPercent;
            }
            if ( NexCaptionSetting.DEFAULT != ref.widthPercent )
            {
                widthPercent = ref.widthPercent;
            }
            if ( NexCaptionSetting.DEFAULT != ref.heightPercent )
            {
                heightPercent = ref.heightPercent;
            }
            // userDefined is copied unconditionally, unlike the four position values.
            userDefined = ref.userDefined;
        }
    }    
}
