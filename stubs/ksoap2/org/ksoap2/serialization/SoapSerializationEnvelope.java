/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: only the members
 * that the app calls. See README.md.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes a SoapObject as a SOAP 1.1 request and reads the return value of the reply. */
public class SoapSerializationEnvelope extends SoapEnvelope {

	/** .NET style: the properties are written in the operation's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The text of the first element in the reply's operation element. */
	public Object getResponse() throws IOException {
		if (!(bodyIn instanceof Element)) {
			throw new IOException("no SOAP reply");
		}
		Element response = (Element) bodyIn;
		if ("Fault".equals(response.getLocalName())) {
			throw new IOException("SOAP fault: " + response.getTextContent().trim());
		}
		for (Node child = response.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				// Gives a String, where ksoap2 gives a SoapPrimitive or SoapObject.
				return child.getTextContent();
			}
		}
		return null;
	}

	public String toXml() {
		SoapObject call = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
		String prefix = dotNet ? "" : "n0:";
		sb.append('<').append(prefix).append(call.name).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(call.namespace)).append("\">");
		// No xsi:type attributes go out, unlike ksoap2 without implicitTypes.
		for (Map.Entry<String, Object> property : call.properties.entrySet()) {
			sb.append('<').append(property.getKey()).append('>')
					.append(escape(String.valueOf(property.getValue())))
					.append("</").append(property.getKey()).append('>');
		}
		sb.append("</").append(prefix).append(call.name).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Node body = envelope.getElementsByTagNameNS(ENV, "Body").item(0);
		bodyIn = null;
		for (Node child = body == null ? null : body.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				bodyIn = child;
				break;
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
