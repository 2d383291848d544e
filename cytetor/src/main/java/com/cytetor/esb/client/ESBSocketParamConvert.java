/*
 * Converts a SocketParam tree to XML text and back using the JDK DOM parser. toXML writes a
 * declaration naming the given encoding, then writes each node as its start tag, escaped text,
 * children and end tag, indented when pretty mode is on. fromXML parses the text, wraps any parse
 * failure in a VALIDATE_FAILD UnifyException and rebuilds the tree through read. format chains the
 * two to re-indent a message for logging.
 */
package com.cytetor.esb.client;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.esb.SocketParam;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SocketParam与XML报文互相转换
 */
public class ESBSocketParamConvert {

	private static final String INDENT = "  ";

	//格式化(缩进)模式
	private boolean prettyMode;

	public ESBSocketParamConvert(boolean prettyMode) {
		this.prettyMode = prettyMode;
	}

	public boolean isPrettyMode() {
		return prettyMode;
	}

	public String toXML(SocketParam param, String encoding) {
		// The encoding name only goes into the declaration; turning the returned string into bytes
		// in that encoding is up to the caller.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		write(param, xml, 0, prettyMode);
		return xml.toString();
	}

	/**
	 * 将XML报文缩进格式化（用于日志）
	 */
	public String format(String xml) {
		StringBuilder result = new StringBuilder();
		// An existing declaration is copied as it stands, because the rebuilt tree does not keep
		// it.
		if (xml.startsWith("<?xml")) {
			result.append(xml, 0, xml.indexOf("?>") + 2);
		}
		// Malformed input fails in fromXML, so formatting a non-XML string ends in the same
		// VALIDATE_FAILD exception.
		write(fromXML(xml), result, 0, true);
		return result.toString();
	}

	public SocketParam fromXML(String xml) {
		Element root;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// 解析错误以异常抛出，不打印到标准错误
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD, "报文XML解析失败:" + e.getMessage(), e);
		}
		SocketParam param = new SocketParam(root.getTagName());
		read(root, param);
		return param;
	}

	private void read(Element element, SocketParam param) {
		StringBuilder text = null;
		boolean hasChildren = false;
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				hasChildren = true;
				read((Element) node, param.appendChild(node.getNodeName()));
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Adjacent text and CDATA pieces are joined in order; every other node type, such
				// as comments, is skipped.
				text = (text == null ? new StringBuilder() : text).append(node.getNodeValue());
			}
		}
		String value = text == null ? null : text.toString();
		// 含子节点时忽略子节点之间的空白
		if (value != null && hasChildren) {
			// Mixed content is trimmed, so "<A>\n  <B>1</B>\n</A>" gives A null text while B keeps
			// "1" untouched; this is why pretty output reads back equal to compact output. An
			// element with no content at all also gets null.
			value = value.trim().isEmpty() ? null : value.trim();
		}
		param.setText(value);
	}

	private void write(SocketParam param, StringBuilder xml, int depth, boolean pretty) {
		// Every start tag, the root included, starts a new line with two spaces per depth, so
		// pretty output begins with a line break right after the declaration.
		if (pretty) {
			newLine(xml, depth);
		}
		xml.append('<').append(param.getName()).append('>');
		// Null text writes nothing, and read turns an empty element back into null, so an element
		// like Empty round-trips.
		if (param.getText() != null) {
			escape(param.getText(), xml);
		}
		for (SocketParam child : param.getChildren()) {
			write(child, xml, depth + 1, pretty);
		}
		// A closing tag gets its own line only after children; a leaf closes on its own line, e.g.
		// depth 2 gives "\n    <Name>x</Name>".
		if (pretty && !param.getChildren().isEmpty()) {
			newLine(xml, depth);
		}
		xml.append("</").append(param.getName()).append('>');
	}

	private void newLine(StringBuilder xml, int depth) {
		xml.append('\n');
		for (int i = 0; i < depth; i++) {
			xml.append(INDENT);
		}
	}

	private void escape(String text, StringBuilder xml) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				xml.append("&amp;");
				break;
			case '<':
				xml.append("&lt;");
				break;
			case '>':
				xml.append("&gt;");
				break;
			// A parser normalizes a raw CR to LF; writing the character reference keeps the CR.
			// Quotes are left as they are because they only occur in text content.
			case '\r':
				xml.append("&#13;");
				break;
			default:
				xml.append(c);
			}
		}
	}
}
