/*
 * Simple bean pairing a name with an enabled flag; the name defaults to null and the flag to
 * false.
 */
package com.ralvitra.bleconfig;

public class DeviceTag {
    private String name;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
