/*
 * Makes random 32-hex-digit nonces and reads a flat XML reply into a name-to-text map.
 */
package plugin.wx.iap.common;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class WXPayUtil {
	public static String generateUUID() {
		// A UUID's string has four dashes; removing them leaves 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	// The children of the <xml> element as a map
	public static Map<String, String> xmlToMap(String xml) throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		// Only the root's direct element children are read; getTextContent unwraps CDATA, so
		// <a><![CDATA[x]]></a> gives a=x, and a repeated name keeps its last value.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				data.put(node.getNodeName(), node.getTextContent());
			}
		}
		return data;
	}
}
