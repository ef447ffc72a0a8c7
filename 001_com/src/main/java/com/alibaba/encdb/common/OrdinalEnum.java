package com.alibaba.encdb.common;

/**
 * Look-up of enum constants by name.
 */
public class OrdinalEnum {
    /**
     * Matches the name case-insensitively; null or an unknown name gives null.
     */
    public static <T extends Enum<T>> T searchEnum(Class<T> enumClass, String name) {
        if (name == null) {
            return null;
        }
        // A linear scan; the first case-insensitive match wins.
        for (T t : enumClass.getEnumConstants()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same as searchEnum: an unknown name gives null, not an exception.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String name) {
        return searchEnum(enumClass, name);
    }
}
