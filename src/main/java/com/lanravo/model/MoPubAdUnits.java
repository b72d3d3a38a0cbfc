/*
 * An ad unit's name and id, read by Gson from a server or stored JSON array.
 */
package com.lanravo.model;

/**
 * A named ad unit.
 */
public class MoPubAdUnits {
    private String name;
    private String unitId;

    public String getName() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }
}
