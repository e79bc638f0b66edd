/*
 * Stand-in for the app's two servers, which can't be had here: the city's web server at
 * PubInfo.URL (welcome page, messages, releases) and the ESB at PubInfo.ESB_ADDRESS (SOAP).
 * One HTTP server on 127.0.0.1, on any free port, run around each test as a JUnit rule.
 * See README.md.
 */
package stub;

import com.solvovex.sixxcx.Util.DataObject;
import com.solvovex.sixxcx.Util.DataStore;
import com.solvovex.sixxcx.Util.PubInfo;
import com.solvovex.sixxcx.Util.XMLUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.rules.ExternalResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Backend extends ExternalResource {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public String url;
	public String esbAddress;
	/** The city service address that the ESB gives for each dsbh. */
	public final Map<String, String> cityUrls = new ConcurrentHashMap<>();
	/** The form fields of each message poll, in order. */
	public final List<Map<String, String>> polls = new CopyOnWriteArrayList<>();
	private final Map<String, Queue<String>> messages = new ConcurrentHashMap<>();
	private HttpServer server;
	private volatile DataObject release;
	private volatile byte[] apk;

	/** Starts the server and sets PubInfo's web server and ESB addresses to it. */
	@Override
	protected void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		esbAddress = url + "/dwlesbserver";
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			boolean page = path.equals("/") || path.equals("/mhso/welcome.jsp");
			send(ex, page ? 200 : 404, "<html><body>welcome</body></html>".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/dwlesbserver/services/uddi", this::esb);
		server.createContext("/mhso/msg.m", this::queryMsg);
		server.createContext("/mhso/version.m", ex -> send(ex, release == null ? 404 : 200,
				release == null ? new byte[0] : xml(release).getBytes("GBK")));
		server.createContext("/mhso/update.apk", ex -> send(ex, apk == null ? 404 : 200, apk == null ? new byte[0] : apk));
		server.start();
		PubInfo.URL = url;
		PubInfo.ESB_ADDRESS = esbAddress;
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	public void addMessage(String sfzhm, String message) {
		messages.computeIfAbsent(sfzhm, k -> new ConcurrentLinkedQueue<>()).add(message);
	}

	/** Holds a release: its versionCode, what is new, and the APK's bytes. */
	public void release(int version, String msg, byte[] apkBytes) {
		DataObject vdo = new DataObject();
		vdo.put("version", version);
		vdo.put("url", url + "/mhso/update.apk");
		vdo.put("msg", msg);
		apk = apkBytes;
		release = vdo;
	}

	private void queryMsg(HttpExchange ex) throws IOException {
		if (!"method=queryMsg".equals(ex.getRequestURI().getQuery())) {
			send(ex, 404, new byte[0]);
			return;
		}
		Map<String, String> form = new ConcurrentHashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		polls.add(form);
		Queue<String> queue = messages.get(form.getOrDefault("sfzhm", ""));
		String message = queue == null ? null : queue.poll();
		send(ex, 200, (message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
	}

	private void esb(HttpExchange ex) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(ex.getRequestBody());
			Element call = (Element) request.getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
			String service = text(call, "serviceName") + "." + text(call, "operationName");
			if (!service.equals("CmsService.getCityServiceUrl")) {
				throw new IllegalArgumentException("unknown service " + service);
			}
			DataObject pdo = XMLUtil.xmlStringToDataObject(text(call, "xmlPara"));
			DataStore fwdzds = new DataStore();
			String address = cityUrls.get(String.valueOf(pdo.getString("dsbh")));
			if (address != null) {
				DataObject row = new DataObject();
				row.put("fwdz", address);
				fwdzds.addRow(row);
			}
			DataObject rdo = new DataObject();
			rdo.put("fwdzds", fwdzds);
			send(ex, 200, soap("<" + call.getLocalName() + "Response xmlns=\"" + call.getNamespaceURI() + "\"><return>"
					+ escape(xml(rdo)) + "</return></" + call.getLocalName() + "Response>"));
		} catch (Exception e) {
			send(ex, 500, soap("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
		}
	}

	private static String text(Element call, String name) {
		return call.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	private static String xml(DataObject data) throws IOException {
		try {
			return XMLUtil.DataObjectToXmlString(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] soap(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
				+ "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
