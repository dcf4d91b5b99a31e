package com.garrevan.garrevan.view;

/**
 * 品牌列表的一项: 分组字母(或 common / common_first)、名称和品牌编号
 */
public class ItemData {
	private String key;
	private String name;
	private Object value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
