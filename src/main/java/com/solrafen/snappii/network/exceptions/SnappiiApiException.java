/*
 * Turns an XML error body into an exception. fromResponse parses the body, reads code and message
 * from the first error element, and keeps every other child's text by node name. getMessage
 * prefers the parsed message over the empty base message, and the response code goes to
 * NetworkException.
 */
package com.solrafen.snappii.network.exceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SnappiiApiException extends NetworkException {

    public static final String TAG = SnappiiApiException.class.getSimpleName();

    private String snappiiMessage;
    private Integer snappiiCode;
    private int httpCode;

    private HashMap<String, String> nodes = new HashMap<>();


    private SnappiiApiException(String message, int responseCode) {
        super(message, responseCode);
    }

    public static SnappiiApiException fromResponse(String response, int responseCode) throws ParserConfigurationException, IOException, SAXException {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        // refuse DTDs and external entities where the parser supports it
        try {
            // Parsers that lack this feature throw ParserConfigurationException, which is ignored,
            // so parsing still runs with entity expansion off.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder db = dbf.newDocumentBuilder();
        ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes());
        final Document doc = db.parse(is);
        SnappiiApiException res = new SnappiiApiException("", responseCode);
        // These defaults stay if the error element has no code or message child: code 0 and an
        // empty message.
        Integer code = 0;
        String message = "";
        // Requires an error element. With none, item(0) is null and getChildNodes throws
        // NullPointerException.
        Node errorNode = doc.getElementsByTagName("error").item(0);
        // For <error><code>12</code><message>Bad</message><field>x</field></error> this gives code
        // 12, message Bad and nodes {field=x}. Whitespace text nodes are stored under #text, and a
        // repeated name keeps the last value.
        for (int j = 0; j < errorNode.getChildNodes().getLength(); j++) {
            Node node = errorNode.getChildNodes().item(j);
            String nodeName = node.getNodeName();
            if ("code".equals(nodeName)) {
                // The code text must be a plain integer; surrounding whitespace or other text
                // throws NumberFormatException.
                code = Integer.valueOf(node.getTextContent());
            } else if ("message".equals(nodeName)) {
                message = node.getTextContent();
            } else {
                res.nodes.put(nodeName, node.getTextContent());
            }
        }
        res.setSnappiiCode(code);
        res.setSnappiiMessage(message);
        return res;
    }

    @Override
    public String getMessage() {
        // A blank parsed message falls back to the base message, which fromResponse sets to an
        // empty string.
        return StringUtils.isNotBlank(getSnappiiMessage()) ? getSnappiiMessage() : super.getMessage();
    }

    public Integer getSnappiiCode() {
        return snappiiCode;
    }

    public void setSnappiiCode(int snappiiCode) {
        this.snappiiCode = snappiiCode;
    }

    public String getSnappiiMessage() {
        return snappiiMessage;
    }

    public void setSnappiiMessage(String message) {
        this.snappiiMessage = message;
    }

    public HashMap<String, String> getExtendedNodes() {
        return nodes;
    }
}
