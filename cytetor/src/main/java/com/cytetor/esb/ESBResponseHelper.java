/*
 * Checks the header of an ESB reply and throws unless it reports success.
 */
package com.cytetor.esb;

import com.cytetor.common.exception.ESBException;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.StringUtil;

public class ESBResponseHelper {	
		
	public static void validate(SocketParam param) throws ESBException{
		// Code and message come from SYS_HEAD, Ret, sdo; service code and scene come from SYS_HEAD
		// and are passed into the exception.
		String returnCode=param.getChild("SYS_HEAD").getChild("Ret").getChild("sdo").getChild("ReturnCode").getText();
		String returnMsg=param.getChild("SYS_HEAD").getChild("Ret").getChild("sdo").getChild("ReturnMsg").getText();
		String serviceCode = param.getChild("SYS_HEAD").getChildText("ServiceCode");
		String serviceScene = param.getChild("SYS_HEAD").getChildText("ServiceScene");
        // An empty code throws a generic UNKNOW_FAIL; only 000000 returns normally, and any other
        // code becomes an ESBException.
        if (StringUtil.isEmpty(returnCode)) {
             throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL.getCode(), "交易失败 ,未知错误");
        }
        if("000000".equals(returnCode)){
            return ;
        }
        throw new ESBException(returnCode,returnMsg,serviceCode,serviceScene,param);
	}
}
