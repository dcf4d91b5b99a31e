/*
 * Mutable holder for one discovered device's id, key, random value and model. The broadcast parser
 * builds it and passes it to the listener's device-added callback.
 */
package com.garrevan.util;

public class ConfigResult {
    private String did;
    private String key;
    private String random;
    private String model;

    /**
     * Values are stored exactly as given, and no field is checked for null.
     */
    public ConfigResult(String did, String key, String random, String model) {
        this.did = did;
        this.key = key;
        this.random = random;
        this.model = model;
    }

    public String getDid() {
        return did;
    }

    public String getKey() {
        return key;
    }

    public String getModel() {
        return model;
    }

    public String getRandom() {
        return random;
    }

    @Override
    public String toString() {
        // Prints all four fields, key included, under the label AddDeviceMessage rather than the
        // class name.
        return "AddDeviceMessage{" +
                "did='" + did + '\'' +
                ", key='" + key + '\'' +
                ", random='" + random + '\'' +
                ", model='" + model + '\'' +
                '}';
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRandom(String random) {
        this.random = random;
    }
}
