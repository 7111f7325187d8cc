package com.dorroria.lovedays.utils;

/**
 * Implemented by preferences that can redraw their shown value on request.
 */
public interface PreferenceValueInterface {
    /**
     * Updates value text of Preference
     */
    void updateValue();
}
