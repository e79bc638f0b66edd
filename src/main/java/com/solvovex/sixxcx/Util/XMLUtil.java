/*
 * Converts between DataObject maps and a compact XML text used as the SOAP payload. Serializing
 * writes a p root that holds one s element per scalar entry, with the values as attributes. Each
 * DataStore becomes a d element, named by its k attribute, with one r element per row, plus an s
 * element carrying its type list under typelistfor and its name. Parsing reverses this into a flat
 * map, and NULL_CHAR stands for null in both directions.
 */
package com.solvovex.sixxcx.Util;

import android.annotation.SuppressLint;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLUtil {

	/**
	 * Because every parser maps this text back to null, a real string equal to it also comes back
	 * as null.
	 */
	private static final String NULL_CHAR="`k";//常量，表示空值		
	private static final String Row_QName ="r";
	private static final String SingleValue_QName="s";
	private static final String DataWindow_QName="d";
	private static final String DataWindow_Name="k";
	/**
	 * Parses without type conversion, so every non-null value, row cells included, comes back as a
	 * String.
	 */
	public static DataObject xmlStringToDataObject(String xmlString) throws Exception{
		return parseByDom4j(xmlString);
	}

    /**
     * Returns true when each d element has a matching typelistfor plus name attribute on some s
     * element, which is where the typed parser reads its type list; with no d elements it returns
     * true.
     */
    public static boolean isAllDataStoreWithTypeList(String xmlString) throws Exception
    {//是否所有的数据窗口都带有类型列表
            Document document;
            try {
                    document=DocumentHelper.parseText(xmlString);
            } catch (DocumentException e) {
                    throw new Exception("解析XML出错,错误原因:["+e.getMessage()+"]");
            }
            Element root=document.getRootElement();
            
            // Only attribute names are collected, so a type list whose value is NULL_CHAR still
            // counts as present.
            Set<String> singleParaNames =new HashSet<String>();
            List<Element> singleParaNodes=root.elements(SingleValue_QName);
            for(Element s:singleParaNodes)
            {
                    for(int i=0;i<s.attributeCount();i++)
                    {
                            Attribute attr=s.attribute(i);
                            singleParaNames.add(attr.getName());
                    }
            }
            boolean allTypeListed=true;
            List<Element> datawindowNodes=root.elements(DataWindow_QName);
            for(Element dataWindowElement:datawindowNodes)
            {
                    // A d element without k yields a null name here, so the name looked up becomes
                    // typelistfornull.
                    String typeListName="typelistfor"+dataWindowElement.attributeValue(DataWindow_Name);
                    if(!singleParaNames.contains(typeListName))
                    {
                            allTypeListed=false;
                            break;
                    }
            }
            
            return allTypeListed;
     }
	
	public static DataObject xmlStringToDataObjectWithDSTypeConvert(String xmlString) throws Exception{
		return parseByDom4jWithDSTypeConvert(xmlString);
	}
	
	@SuppressLint("UseValueOf") 
	private static DataObject parseByDom4jWithDSTypeConvert(String xmlString) throws Exception
	{
	        Document doc;
	        try {
	                doc=DocumentHelper.parseText(xmlString);
	        } catch (DocumentException e) {
	                throw new Exception("解析XML出错,错误原因:["+e.getMessage()+"]");
	        }        
	        DataObject result =new DataObject();
	        Element root=doc.getRootElement();			
	
			List<Element> singleParaNodes=root.elements(SingleValue_QName);
			for(Element s:singleParaNodes)
			{
			        for(int i=0;i<s.attributeCount();i++)
			        {
			                Attribute attr=s.attribute(i);
			                String data=attr.getData().toString();
			                if(NULL_CHAR.equals(data))
			                        result.put(attr.getName(), null);
			                else
			                        result.put(attr.getName(), data);
			        }
			}
			
			List<Element> datawindowNodes=root.elements(DataWindow_QName);
			for(Element dataWindowElement:datawindowNodes)
			{
			        DataStore vds=new DataStore();
			        // The type list is read from the scalar parameters, so the s loop above must
			        // run before this one; this is the value setTypeList receives before
			        // getTypeMap is consulted for each cell.
			        String typelist=result.getString("typelistfor"+dataWindowElement.attributeValue(DataWindow_Name));
			        vds.setTypeList(typelist);
			        List<Element> datawindowRowNodes=dataWindowElement.elements(Row_QName);
			        for(Element rowElement:datawindowRowNodes)
			        {
			                DataObject rowObject=new DataObject();
			                for(int i=0;i<rowElement.attributeCount();i++)
			                {
			                        Attribute attr=rowElement.attribute(i);
			                        String data=attr.getData().toString();
			                        if(NULL_CHAR.equals(data))
			                                rowObject.put(attr.getName(), null);
			                        else
			                        {
			                        	// Type names match regardless of case: number becomes a
			                        	// Double, so a cell 12 becomes 12.0, and text such as abc
			                        	// throws NumberFormatException out of the parse. boolean
			                        	// becomes a Boolean that is true only for text equal to
			                        	// true in any case, and every other type name keeps the
			                        	// text.
			                        	String type=vds.getTypeMap().get(attr.getName());			                        	
			                        	if(type.equalsIgnoreCase("string"))
			                        		rowObject.put(attr.getName(), data);
			                        	else if(type.equalsIgnoreCase("number"))	                        		
			                        		rowObject.put(attr.getName(), Double.valueOf(data));
			                        	else if(type.equalsIgnoreCase("boolean"))
			                        		rowObject.put(attr.getName(), new Boolean(data));
			                        	else if(type.equalsIgnoreCase("null"))
			                        		rowObject.put(attr.getName(), data);		
			                        	else
			                        		rowObject.put(attr.getName(), data);
			                        }
			                }
			                vds.addRow(rowObject);
			        }
			        result.put(dataWindowElement.attributeValue(DataWindow_Name), vds);
			}
	        
	        return result;
	}
	
	private static DataObject parseByDom4j(String xmlString) throws Exception{
        Document doc;
        try {
                doc=DocumentHelper.parseText(xmlString);
        } catch (DocumentException e) {
                throw new Exception("解析XML出错,错误原因:["+e.getMessage()+"]");
        }        
        DataObject result =new DataObject();
        Element root=doc.getRootElement();			

		// Attributes from all s elements go into the one result map, so entries serialized from a
		// nested DataObject come back at the top level.
		List<Element> singleParaNodes=root.elements(SingleValue_QName);
		for(Element s:singleParaNodes)
		{
		        for(int i=0;i<s.attributeCount();i++)
		        {
		                Attribute attr=s.attribute(i);
		                String data=attr.getData().toString();
		                if(NULL_CHAR.equals(data))
		                        result.put(attr.getName(), null);
		                else
		                        result.put(attr.getName(), data);
		        }
		}
		
		// Row cells stay Strings here, and any typelistfor entries stay in the result as ordinary
		// string parameters.
		List<Element> datawindowNodes=root.elements(DataWindow_QName);
		for(Element dataWindowElement:datawindowNodes)
		{
		        DataStore vds=new DataStore();
		        List<Element> datawindowRowNodes=dataWindowElement.elements(Row_QName);
		        for(Element rowElement:datawindowRowNodes)
		        {
		                DataObject rowObject=new DataObject();
		                for(int i=0;i<rowElement.attributeCount();i++)
		                {
		                        Attribute attr=rowElement.attribute(i);
		                        String data=attr.getData().toString();
		                        if(NULL_CHAR.equals(data))
		                                rowObject.put(attr.getName(), null);
		                        else
		                                rowObject.put(attr.getName(), data);
		                }
		                vds.addRow(rowObject);
		        }
		        result.put(dataWindowElement.attributeValue(DataWindow_Name), vds);
		}
        
        return result;
	}
	
	/**
	 * A null DataObject yields an empty p element, because doParseByDom4j returns an empty string
	 * for it.
	 */
	public static String DataObjectToXmlString(DataObject result)throws Exception{
		StringBuffer sb=new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"GBK\"?><p>"
				);		
		sb.append(doParseByDom4j(result)).append("</p>");
		return sb.toString();		
	}
	
    /**
     * Walks the map once, collecting scalar and data-window markup in two buffers, then places all
     * s elements before all d elements whatever the key order.
     */
    private static String doParseByDom4j(DataObject result)throws Exception{    
      
    	if (result != null) {
    		StringBuffer sb_sp=new StringBuffer();
    		StringBuffer sb_ds=new StringBuffer();
			Iterator<String> it = result.keySet().iterator();
			while (it.hasNext()) {
				String key=it.next();//变量名
				Object value=result.get(key);//变量值
				// A nested DataObject becomes one s element with all its entries as attributes;
				// its own key is not written, so parsing merges those entries into the top level.
				if(value instanceof DataObject)
				{//以keys、values的形式转成单值变量标签的属性				
					sb_sp.append("<").append(SingleValue_QName).append(" ");					
					DataObject childDataObject=(DataObject)value;					
					Iterator<String> childit = childDataObject.keySet().iterator();
					while(childit.hasNext()){
						String childKey = childit.next();
						Object childValue = childDataObject.get(childKey);
						addValueToStringBuffer(sb_sp,childKey,childValue);
					}
					sb_sp.append("/>");
				}else if(value instanceof DataStore)
				{//是数据窗口
					sb_ds.append("<").append(DataWindow_QName).append(" ").append(DataWindow_Name).append("=\"")
                    .append(key).append("\" >");					
					// Each row becomes an r element whose attributes are the row's entries; an
					// empty DataStore gives a d element with no rows.
					for(int i=0;i<((DataStore)value).rowCount();i++)
					{
							DataObject childDataObject=((DataStore)value).get(i);
							Iterator<String> childit = childDataObject.keySet().iterator();
							sb_ds.append("<").append(Row_QName).append(" ");
							while(childit.hasNext()){
								String childKey = childit.next();
								Object childValue = childDataObject.get(childKey);
								addValueToStringBuffer(sb_ds,childKey,childValue);
							}
							sb_ds.append("/>");		
					}
					sb_ds.append("</").append(DataWindow_QName).append(">");
					//在单值参数中增加typelistfor属性
					sb_sp.append("<").append(SingleValue_QName).append(" ");
					// For a DataStore under key emp this writes an s element with attribute
					// typelistforemp, the name that isAllDataStoreWithTypeList and the typed
					// parser look up.
					sb_sp.append("typelistfor").append(key).append("=\"").append(((DataStore)value).getTypeList()).append("\" />");
				}else
				{//一般的K-V对
					// Any other value, null included, gets its own s element.
					sb_sp.append("<").append(SingleValue_QName).append(" ");					
					addValueToStringBuffer(sb_sp,key,value);
					sb_sp.append("/>");	
				}
			}
			return sb_sp.append(sb_ds).toString();
		}else
			return "";						
    }	
	
	/**
	 * Appends key="value" followed by a space, so that several calls can share one start tag.
	 * Integers are written as decimal text, Strings are escaped and null becomes NULL_CHAR. Any
	 * other type, such as Long or Double, throws before anything is appended.
	 */
	private static StringBuffer addValueToStringBuffer(StringBuffer sb, String key, Object value) throws Exception{
		if(value instanceof Integer){//参数为int型
			sb.append(key).append("=\"").append(value).append("\" ");
		}else if(value instanceof String){//参数为String类型
			sb.append(key).append("=\"").append(replaceSpecialChr((String)value)).append("\" ");
			
		}else if(value != null){
			throw new Exception("服务传入参数中包含不合法格式的数据,可以接受的基本格式为：int,String");
		} else{//参数为null
			sb.append(key).append("=\"").append(NULL_CHAR).append("\" ");
		}
		return sb;
	}
	
	/**
	 * Although declared as Object, it always returns the String from stripNonValidXMLCharacters,
	 * so append writes the escaped text.
	 */
	public static Object replaceSpecialChr(String text){
		return stripNonValidXMLCharacters(text);
	}
	 
	/**
	 * Escapes one code point for use inside a double-quoted attribute. Tab, line feed and carriage
	 * return become character references because XML attribute-value normalization would otherwise
	 * turn them into spaces. Character.toChars yields a surrogate pair for code points above
	 * 0xFFFF.
	 */
	private static String filterSpecialChars(int in){
	    String s;
	    switch (in) {//&lt:< ; &gt:> ;&quot:" ;&apos:'
	    case '<' : s = "&lt;"; break;
	    case '>' : s = "&gt;"; break;
	    case '\'': s = "&apos;"; break;
	    case '\"': s = "&quot;"; break;
	    case '&' : s = "&amp;"; break;
	    case 0x9 : s = "&#x9;"; break;
	    case 0xA : s = "&#xA;"; break;
	    case 0xD : s = "&#xD;"; break;
	    default  :
	       s = String.valueOf(Character.toChars(in));
	   }
	   return s;
	 }
	 
	 /**
	  * Walks the text by code point, drops any that fall outside the XML 1.0 Char ranges and
	  * escapes the rest, so a<b followed by U+0001 comes out as a&lt;b. Stepping by
	  * Character.charCount keeps a surrogate pair together, while an unpaired surrogate falls in
	  * the gap between 0xD7FF and 0xE000 and is dropped.
	  */
	 public static String stripNonValidXMLCharacters(String in) { 
	        StringBuffer out = new StringBuffer(); // Used to hold the output. 
	        int current; // Used to reference the current character. 

	        if ("".equals(in))
	        	return ""; // vacancy test. 
	        for (int i = 0; i < in.length(); i += Character.charCount(current)) { 
	            current = in.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen. 
	            if (current == 0x9 || 
	            	current == 0xA || 
	            	current == 0xD || 
	            	(current >= 0x20 && current <= 0xD7FF) || 
	            	(current >= 0xE000 && current <= 0xFFFD) || 
	            	(current >= 0x10000 && current <= 0x10FFFF)) 
	                out.append(filterSpecialChars(current)); 
	        } 
	        return out.toString(); 
	 }     
	 
	
}
