/*
 * An insertion-ordered map of names to values; getString returns a value's toString or null, and
 * getDataStore casts without a check.
 */
package com.solvovex.sixxcx.Util;

import java.util.LinkedHashMap;

/**
 * 数据对象：变量名到变量值的映射，单值为 String，数据窗口为 DataStore。
 */
public class DataObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public DataStore getDataStore(String key) {
		return (DataStore) get(key);
	}
}
