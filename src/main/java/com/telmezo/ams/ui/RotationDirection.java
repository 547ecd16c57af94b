/*
 * Names the two rotation directions and converts between them as signs and opposites.
 */
package com.telmezo.ams.ui;

/**
 * This class should not be instantiated.
 * 
 *
 */
public final class RotationDirection 
{
    public static final int ROTATE_LEFT = 0;
    public static final int ROTATE_RIGHT = 1;
    
    private RotationDirection()
    {   
    }
    
    /**
     * Left gives -1 and any other value, including unknown ones, gives +1.
     */
    public static int getMultiplier(int direction)
    {
        if (direction == ROTATE_LEFT)
        {
            return -1;
        }
        else
        {
            return 1;
        }        
    }
    
    /**
     * Any value other than ROTATE_LEFT is treated as right and so becomes left.
     */
    public static int revertRotationDirection(int direction)
    {
        if (direction == ROTATE_LEFT)
        {
            return ROTATE_RIGHT;
        }
        else
        {
            return ROTATE_LEFT;
        }      
    }
}
