package com.obvara.transit.data;

/**
 * Contract for objects that can report a display name through getName.
 */
public interface NamedObject {

    /**
     * @return The object's name.
     */
    public String getName();

}
