/*
 * Checks how ESBResponseHelper.validate judges a reply by the ReturnCode under SYS_HEAD/Ret/sdo.
 * Code 000000 passes; any other non-empty code throws ESBException carrying the reply's details;
 * an empty code throws a plain UnifyException instead.
 */
package com.cytetor.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cytetor.common.exception.ESBException;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;

import org.junit.Test;

public class ESBResponseHelperTest {

	/**
	 * Builds a reply whose SYS_HEAD carries a fixed service code and scene, plus a Ret/sdo holding
	 * the given code and message.
	 */
	private static SocketParam reply(String code, String msg) {
		SocketParam reply = new SocketParam("service");
		SocketParam sysHead = reply.appendChild("SYS_HEAD");
		sysHead.appendChild("ServiceCode", "11002000001");
		sysHead.appendChild("ServiceScene", "01");
		SocketParam sdo = sysHead.appendChild("Ret").appendChild("sdo");
		sdo.appendChild("ReturnCode", code);
		sdo.appendChild("ReturnMsg", msg);
		return reply;
	}

	@Test
	public void successPasses() throws ESBException {
		ESBResponseHelper.validate(reply("000000", "交易成功"));
	}

	@Test
	public void errorReplyThrowsESBExceptionWithItsCodeAndService() {
		// The ESBException must carry the ESB code and message, the reply's service code and
		// scene, BUSINESS_FAILD as its custom state, and the very same reply object.
		SocketParam reply = reply("EB1001", "余额不足");
		try {
			ESBResponseHelper.validate(reply);
			fail();
		} catch (ESBException e) {
			assertEquals("EB1001", e.getEsbErrorCode());
			assertEquals("余额不足", e.getMessage());
			assertEquals("11002000001", e.getServiceCode());
			assertEquals("01", e.getServiceScene());
			assertEquals(UnifyErrorCode.BUSINESS_FAILD.getCode(), e.getCustomState());
			assertSame(reply, e.getSocketParam());
		}
	}

	@Test
	public void emptyCodeIsUnknownFailure() throws ESBException {
		// The ESBException catch comes first so an empty code misread as an ESB error fails this
		// test explicitly; the expected result is UNKNOW_FAIL.
		try {
			ESBResponseHelper.validate(reply("", "x"));
			fail();
		} catch (ESBException e) {
			fail("empty code is no ESB error");
		} catch (UnifyException e) {
			assertEquals(UnifyErrorCode.UNKNOW_FAIL.getCode(), e.getCustomState());
		}
	}
}
