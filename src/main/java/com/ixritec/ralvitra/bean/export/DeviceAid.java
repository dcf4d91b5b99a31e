/*
 * Describes one device attribute: its numeric id, display name, unit and symbol, a value type,
 * enable, read-only and cond flags, numeric min and max bounds, and a string-to-string map vs.
 * Each field has a plain accessor; only enable() turns a stored int into a boolean.
 */
package com.ixritec.ralvitra.bean.export;

import java.util.Map;

public class DeviceAid {

    private int aid;
    private String name;
    private String unit;
    private String symbol;

    /**
     * Type codes for the type field; no constant here has the value 3.
     */
    public static final int TYPE_INT = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_ENUM = 5;

    private int type;
    /**
     * Defaults to 1, so a new attribute counts as enabled until setEnable stores another value.
     */
    private int enable = 1; // 启用
    private int readOnly;
    private int cond;
    /**
     * The bounds are longs but start at the int limits, so an attribute that never gets setMin or
     * setMax spans -2147483648 to 2147483647.
     */
    private long max = Integer.MAX_VALUE;
    private long min = Integer.MIN_VALUE;
    private Map<String, String> vs;

    public boolean enable() {
        // Only exactly 1 means enabled; 0 and 2 both give false.
        return enable == 1;
    }

    public int getAid() {
        return aid;
    }

    public int getCond() {
        return cond;
    }

    public long getMax() {
        return max;
    }

    public long getMin() {
        return min;
    }

    public String getName() {
        return name;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public Map<String, String> getVs() {
        return vs;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setCond(int cond) {
        this.cond = cond;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setVs(Map<String, String> vs) {
        this.vs = vs;
    }
}
