package com.cysania.asutility.ascs;

import java.util.Arrays;

/**
 * Array helpers for the connection classes.
 */
public class StringUtil
{
    /**
     * Returns a copy of the array, of the same component type, with extra empty slots at the end.
     */
    public static <T> T[] expand(T[] array, int extra)
    {
        return Arrays.copyOf(array, array.length + extra);
    }
}
