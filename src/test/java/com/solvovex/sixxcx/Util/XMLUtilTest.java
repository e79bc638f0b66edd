package com.solvovex.sixxcx.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** DataObject and DataStore to XMLUtil's XML and back. */
public class XMLUtilTest {

	@Test
	public void dataGoesToXmlAndBack() throws Exception {
		DataObject pdo = new DataObject();
		pdo.put("dsbh", "320688");
		pdo.put("count", 2);
		pdo.put("none", null);
		pdo.put("text", "a<b & \"c\" 'd'\u0001>\uD842\uDFB7");
		DataStore ds = new DataStore();
		DataObject row = new DataObject();
		row.put("fwdz", "http://127.0.0.1/?a=1&b=2");
		row.put("xh", 5);
		ds.addRow(row);
		pdo.put("fwdzds", ds);
		String xml = XMLUtil.DataObjectToXmlString(pdo);

		DataObject plain = XMLUtil.xmlStringToDataObject(xml);
		assertEquals("320688", plain.getString("dsbh"));
		assertEquals("2", plain.getString("count"));
		assertTrue(plain.containsKey("none"));
		assertNull(plain.get("none"));
		assertEquals("a<b & \"c\" 'd'>\uD842\uDFB7", plain.getString("text"));
		assertEquals(1, plain.getDataStore("fwdzds").rowCount());
		assertEquals("http://127.0.0.1/?a=1&b=2", plain.getDataStore("fwdzds").getString(0, "fwdz"));
		assertEquals("5", plain.getDataStore("fwdzds").getString(0, "xh"));

		assertTrue(XMLUtil.isAllDataStoreWithTypeList(xml));
		DataObject typed = XMLUtil.xmlStringToDataObjectWithDSTypeConvert(xml);
		assertEquals("http://127.0.0.1/?a=1&b=2", typed.getDataStore("fwdzds").get(0).get("fwdz"));
		assertEquals(5.0, typed.getDataStore("fwdzds").get(0).get("xh"));

		assertFalse(XMLUtil.isAllDataStoreWithTypeList("<p><d k=\"ds\"><r a=\"1\"/></d></p>"));
	}
}
