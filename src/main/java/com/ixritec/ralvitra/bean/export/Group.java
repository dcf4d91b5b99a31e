package com.ixritec.ralvitra.bean.export;

import java.util.List;

/**
 * 设备分组
 */
public class Group {

    private int id;

    private String name;

    private String icon;

    // 父分组id，-1 表示没有
    private int pid = -1;

    // 组内设备id
    private List<String> dids;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public int getPid() {
        return pid;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
