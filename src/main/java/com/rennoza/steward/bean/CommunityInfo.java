/*
 * Holds one community record (id, name, and province, city and district ids) that callers can only
 * read, since there are no setters.
 */
package com.rennoza.steward.bean;

public class CommunityInfo {

    private int cityId;
    private int districtId;
    private int id;
    private String name;
    private int provinceId;

    public int getCityId() {
        return cityId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getProvinceId() {
        return provinceId;
    }

    @Override
    public String toString() {
        // Gives only id and name; for example, id 7 and name Oak print as "id , name: 7,Oak".
        return "id , name: " + id + "," + name;
    }
}
