/*
 * Models one node of a device or category tree, with string attributes, an optional parent link
 * and an optional child list that the lookup methods walk depth-first. Adding a child and every
 * lookup lock on the node's child list object, so they serialize against each other on that node.
 * A node accepts children only after setChildren has given it a list.
 */
package com.ixritec.ralvitra.bean.export;

import com.ixritec.ralvitra.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>设备分类信息</p>
 */
public class Category {
    /**
     * A null list marks a leaf. A non-null list, even an empty one, makes hasChildren return true.
     */
    private List<Category> children;
    // 描述
    private String desc;
    // 厂家
    private String firm;
    // 图标
    private String icon;
    // 分类ID
    private String id;
    // 型号
    private String model;
    // 型号ID
    private String modelId;
    // 设备or分类名称
    private String name;
    // 父分类
    private Category parent;
    // 产品
    private String product;
    /**
     * Only the value 1 counts as published in isPublished. The field is public, so it can also be
     * changed without the setter.
     */
    public int publishFlag;
    // 标签
    private String tag;
    // 设备类型
    private String type;

    // 添加子分类
    public void addChild(Category category) {
        // When no list has been set, the new child is silently dropped.
        if (children != null) {
            // This locks the same list object that the lookup methods lock while iterating.
            synchronized (children) {
                children.add(category);
            }
        }
    }

    /**
     * <p>获取分类下所有不含子分类的子分类</p>
     *
     * @param category 分类
     * @return 分类下所有叶子分类集合
     */
    public List<Category> getAllChild(Category category) {
        // The walk runs on the category argument, not on this instance. A child whose list is
        // empty counts as having children, so it recurses and adds nothing rather than being
        // returned as a leaf.
        List<Category> result = new ArrayList<>();
        if (category != null && category.children != null) {
            synchronized (category.children) {
                for (Category child : category.children) {
                    if (child.hasChildren()) result.addAll(getAllChild(child));
                    else result.add(child);
                }
            }
        }
        return result;
    }

    // 根据modelId查找子分类
    public Category getChildByCode(String modelId, Category root) {
        try {
            if (modelId == null || root == null || root.children == null) return null;
            synchronized (root.children) {
                for (Category child : root.children) {
                    // Each child is compared before its subtree is searched, so the first match in
                    // pre-order wins.
                    if (modelId.equals(child.getModelId())) {
                        return child;
                    }
                    // The recursion passes the child as root, which makes the receiver irrelevant.
                    Category result = child.getChildByCode(modelId, child);
                    if (result != null) return result;
                }
            }
        } catch (Exception e) {
            // Any exception raised during the search is logged here and turns into a null result.
            Logger.error("Category", "getChildByCode error : " + e.getMessage());
        }
        return null;
    }

    /**
     * <p>根据设备型号查找设备</p>
     *
     * @param model 设备型号，前3位之后为厂家+产品+型号
     * @param root  查找的分类
     * @return 查找的设备
     */
    public Category getChildByModel(String model, Category root) {
        // root and model must be non-null. model must also be at least 3 characters, or substring
        // throws.
        if (root.children != null) {
            synchronized (root.children) {
                for (Category child : root.children) {
                    // 匹配厂家+产品+型号
                    String lan5 = model.substring(3);
                    // Null fields concatenate as "null". For example, firm "x", product "y" and
                    // model "z" match a model string such as "ABCxyz".
                    String lanModel = child.getFirm() + child.getProduct() + child.getModel();
                    if (lan5.equals(lanModel)) {
                        return child;
                    }
                    Category result = child.getChildByModel(model, child);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    public List<Category> getChildren() {
        return children;
    }

    public String getDesc() {
        return desc;
    }

    public String getFirm() {
        return firm;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    // 旧版model
    public String getOldModel() {
        // A type of "T", firm "F", product "P" and model "M" give "TFPM". Any null part appears as
        // "null".
        return type + firm + product + model;
    }

    public Category getParent() {
        return parent;
    }

    public String getProduct() {
        return product;
    }

    public int getPublishFlag() {
        return publishFlag;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean hasChildren() {
        // This tests only that a list exists, not that it holds any children.
        return children != null;
    }

    public boolean isPublished() {
        return publishFlag == 1;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setPublishFlag(int publishFlag) {
        this.publishFlag = publishFlag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }
}
