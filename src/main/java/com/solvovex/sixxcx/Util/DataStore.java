/*
 * A list of DataObject rows with an optional type list; getTypeList returns the set list or else
 * infers one from the rows, and getTypeMap splits either list into an ordered column-to-type map.
 */
package com.solvovex.sixxcx.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据窗口：DataObject 的行，带类型列表（列名:类型，逗号分隔；类型为 string、number、boolean 或 null）。
 */
public class DataStore extends ArrayList<DataObject> {

	private static final long serialVersionUID = 1L;

	private String typeList;

	public void addRow(DataObject row) {
		add(row);
	}

	public int rowCount() {
		return size();
	}

	public String getString(int row, String column) {
		return get(row).getString(column);
	}

	public void setTypeList(String typeList) {
		this.typeList = typeList;
	}

	public String getTypeList() {
		if (typeList != null) {
			return typeList;
		}
		//未设置时按各列的值推出类型
		Map<String, String> types = new LinkedHashMap<String, String>();
		for (DataObject row : this) {
			for (String column : row.keySet()) {
				Object value = row.get(column);
				// Inference yields only number, string or null, so a Boolean value is typed
				// string.
				String type = value == null ? "null" : value instanceof Number ? "number" : "string";
				// The first non-null type seen for a column wins, and null only holds until a
				// value appears; for example, rows {a:null} then {a:5} give a:number.
				if (!types.containsKey(column) || "null".equals(types.get(column))) {
					types.put(column, type);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : types.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ",").append(entry.getKey()).append(":").append(entry.getValue());
		}
		return sb.toString();
	}

	public Map<String, String> getTypeMap() {
		Map<String, String> typeMap = new LinkedHashMap<String, String>();
		for (String pair : getTypeList().split(",")) {
			// Splitting at the last colon keeps a colon inside a name; pairs with no colon or no
			// name are dropped.
			int colon = pair.lastIndexOf(':');
			if (colon > 0) {
				typeMap.put(pair.substring(0, colon), pair.substring(colon + 1));
			}
		}
		return typeMap;
	}
}
