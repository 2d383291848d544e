/*
 * Checks that SocketParam trees survive toXML followed by fromXML in both compact and pretty mode,
 * and that non-XML input is refused with a UnifyException.
 */
package com.cytetor.esb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytetor.common.exception.UnifyException;
import com.cytetor.esb.SocketParam;

import org.junit.Test;

public class ESBSocketParamConvertTest {

	@Test
	public void roundTripKeepsNamesTextsAndOrderInBothModes() {
		SocketParam param = new SocketParam("service");
		SocketParam head = param.appendChild("SYS_HEAD");
		head.appendChild("ServiceCode", "中文服务");
		head.appendChild("Empty");
		// The text holds <, & and > that must be escaped, and quotes and Chinese characters that
		// must pass through unchanged.
		param.appendChild("BODY").appendChild("Remark", "a<b & c>d \"引号\"");
		// A second BODY is a duplicate name; getChild sees only the first, so the second is
		// reached by index.
		param.appendChild("BODY").appendChild("Second", "2");
		for (boolean pretty : new boolean[] { false, true }) {
			ESBSocketParamConvert convert = new ESBSocketParamConvert(pretty);
			String xml = convert.toXML(param, "GBK");
			assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?>"));
			// Only pretty mode puts SYS_HEAD on a new line indented two spaces at depth 1.
			assertEquals(pretty, xml.contains("\n  <SYS_HEAD>"));
			SocketParam back = convert.fromXML(xml);
			assertEquals("service", back.getName());
			assertEquals("中文服务", back.getChild("SYS_HEAD").getChildText("ServiceCode"));
			// Empty was written without text, and both it and the whitespace-only parent SYS_HEAD
			// read back as null.
			assertNull(back.getChild("SYS_HEAD").getChildText("Empty"));
			assertNull(back.getChild("SYS_HEAD").getText());
			assertEquals("a<b & c>d \"引号\"", back.getChild("BODY").getChildText("Remark"));
			assertEquals(3, back.getChildren().size());
			assertEquals("Second", back.getChildren().get(2).getChildren().get(0).getName());
			// Re-serializing the parsed tree must reproduce the output exactly, which proves
			// order, names and texts all survived.
			assertEquals(convert.toXML(param, "GBK"), convert.toXML(back, "GBK"));
		}
	}

	@Test(expected = UnifyException.class)
	public void textThatIsNotXmlIsRefused() {
		// A length-prefixed frame is not XML, so the parser rejects it and the failure is wrapped.
		new ESBSocketParamConvert(false).fromXML("00000012<service>");
	}
}
