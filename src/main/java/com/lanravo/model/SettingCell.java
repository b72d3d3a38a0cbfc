/*
 * One name-value pair from /settings, stored under a prefixed key by
 * LanravoPreferences.updateSettings.
 */
package com.lanravo.model;

/**
 * One server setting.
 */
public class SettingCell {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
