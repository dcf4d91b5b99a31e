/*
 * Stores a named group of member strings in a HashSet, so duplicate members collapse into one.
 * count is a separate field that nothing here keeps in step with the set's size.
 */
package com.garrevan.base.domain;

import java.util.HashSet;

public class DeviceGroup {
    private String name;
    private HashSet<String> members;
    private int count;
    
    public void setCount(int count){
    	this.count = count;
    }
    
    public int getCount(){
    	return count;
    }

    public String getName() {
        return name;  
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashSet<String> getMembers() {
        return members;
    }

    public void setMembers(HashSet<String> members) {
        this.members = members;
    }
}
