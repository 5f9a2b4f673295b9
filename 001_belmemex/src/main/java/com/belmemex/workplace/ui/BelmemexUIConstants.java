package com.belmemex.workplace.ui;

/**
 * 
 * This class defines the commen UI margins and spaces
 */
public enum BelmemexUIConstants
{

    /**
     * the UI margin width
     */
    MARGIN_WIDTH(15),

    /**
     * the UI margin height
     */
    MARGIN_HEIGHT(15),

    /**
     * the vertical spacing
     */
    VERTICAL_SPACING(10),

    /**
     * the horizontal spacing
     */
    HORIZONTAL_SPACING(20),

    /**
     * the tiny horizontal spacing
     */
    HORIZONTAL_SPACING_TINY(15),;

    /**
     * Each constant holds a fixed int that is read through getValue. The trailing comma before the
     * semicolon adds no constant.
     */
    private int value;

    private BelmemexUIConstants(int value)
    {
        this.value = value;

    }

    /**
     * get the value of the enum
     * 
     * @return the int value
     */
    public int getValue()
    {
        return value;
    }
}
