package com.rennono.zombiesounds;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /** True when both are null or equal. */
    static boolean equal(Object a, Object b)
    {
        // Null-safe; when a is not null, a's equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
