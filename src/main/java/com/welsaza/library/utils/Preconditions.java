package com.welsaza.library.utils;

/**
 * Argument checks that throw the exceptions their callers catch.
 */
public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null)
            throw new NullPointerException();
        return reference;
    }

    /**
     * @throws IndexOutOfBoundsException unless 0 <= index < size.
     */
    public static int checkElementIndex(int index, int size) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index (" + index + ") must be less than size (" + size + ")");
        return index;
    }
}
