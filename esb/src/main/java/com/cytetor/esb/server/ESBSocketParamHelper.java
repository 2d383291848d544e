/*
 * Builds and edits ESB response trees made of SocketParam nodes. buildResponse copies routing,
 * channel, terminal and teller fields from the request's SYS_HEAD and APP_HEAD into a new service
 * tree marked as successful, with a BODY node added. The setSuccess and setError variants then
 * overwrite ReturnStatus and replace the Ret/sdo node that holds ReturnCode and ReturnMsg.
 */
package com.cytetor.esb.server;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.esb.SocketParam;

/**
 * 针对ESB服务SocketParam模板报文的处理类 
 **/
public class ESBSocketParamHelper {

	
	/**
	 * The request must have SYS_HEAD and APP_HEAD children, because their fields are read without
	 * checks. Fields with no request counterpart, such as TargetId, TranDate and TranTime, are
	 * appended without a value for later filling, e.g. by the channel handler's date and time
	 * stamp.
	 */
	public static SocketParam buildResponse(SocketParam request){
		
		SocketParam requestSysHead = request.getChild("SYS_HEAD");
		
		SocketParam requestAppHead = request.getChild("APP_HEAD");
		
		SocketParam response = new SocketParam("service");
		
		SocketParam sysHead = response.appendChild("SYS_HEAD");
		sysHead.appendChild("ServiceCode",requestSysHead.getChildText("ServiceCode"));
		sysHead.appendChild("ServiceScene",requestSysHead.getChildText("ServiceScene"));
		sysHead.appendChild("ConsumerId",requestSysHead.getChildText("ConsumerId"));
		sysHead.appendChild("TargetId");
		sysHead.appendChild("ChannelTyp",requestSysHead.getChildText("ChannelTyp"));
		sysHead.appendChild("OrgConsumerId",requestSysHead.getChildText("OrgConsumerId"));
		sysHead.appendChild("ConsumerSeqNo",requestSysHead.getChildText("ConsumerSeqNo"));
		sysHead.appendChild("SplrSeqNo",requestSysHead.getChildText("SplrSeqNo"));
		sysHead.appendChild("OrgConsumerSeqNo",requestSysHead.getChildText("OrgConsumerSeqNo"));
		sysHead.appendChild("TranDate");
		sysHead.appendChild("TranTime");
		// The reply starts as a success, with status S and ReturnCode 000000; callers switch it to
		// a failure with setError.
		sysHead.appendChild("ReturnStatus","S");
		
		SocketParam sdo = sysHead.appendChild("Ret").appendChild("sdo");
		sdo.appendChild("ReturnCode","000000");
		sdo.appendChild("ReturnMsg","交易成功");
		
		sysHead.appendChild("TerminalCode",requestSysHead.getChildText("TerminalCode"));
		sysHead.appendChild("OrgTerminalCode",requestSysHead.getChildText("OrgTerminalCode"));
		sysHead.appendChild("ConsumerSvrId",requestSysHead.getChildText("ConsumerSvrId"));
		sysHead.appendChild("OrgConsumerSvrId",requestSysHead.getChildText("OrgConsumerSvrId"));
		sysHead.appendChild("DestSvrId",requestSysHead.getChildText("DestSvrId"));
		sysHead.appendChild("UserLang",requestSysHead.getChildText("UserLang"));
		sysHead.appendChild("FilFlg","0");
		sysHead.appendChild("FilPath");
		
		SocketParam appHead = response.appendChild("APP_HEAD");
		appHead.appendChild("TellerNo",requestAppHead.getChildText("TellerNo"));
		appHead.appendChild("BranchId",requestAppHead.getChildText("BranchId"));
		appHead.appendChild("TellerPassword",requestAppHead.getChildText("TellerPassword"));
		appHead.appendChild("TellerLevel",requestAppHead.getChildText("TellerLevel"));
		appHead.appendChild("TellerType",requestAppHead.getChildText("TellerType"));
		appHead.appendChild("ApprFlag",requestAppHead.getChildText("ApprFlag"));
		appHead.appendChild("ApprTellerArray");
		appHead.appendChild("AuthFlag",requestAppHead.getChildText("AuthFlag"));
		appHead.appendChild("AuthTellerInfo");
		
		response.appendChild("BODY");
		
		return response;
	}
	
	
	/**
	 * sdo is removed and then appended again, so the new ReturnCode and ReturnMsg replace the old
	 * pair instead of being added beside it.
	 */
	public static void setSuccess(SocketParam response){
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("ReturnStatus").setText("S");
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("Ret").remove("sdo");
		SocketParam sdo = response.getChildOrAppend("SYS_HEAD").getChildOrAppend("Ret").appendChild("sdo");
		sdo.appendChild("ReturnCode","000000");
		sdo.appendChild("ReturnMsg","交易成功");
	}
	
	
	/**
	 * Sets status F and replaces sdo with the given code and message, reaching the nodes through
	 * getChildOrAppend.
	 */
	public static void setError(SocketParam response,String errorCode,String errorMsg){
		
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("ReturnStatus").setText("F");
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("Ret").remove("sdo");
		SocketParam sdo = response.getChildOrAppend("SYS_HEAD").getChildOrAppend("Ret").appendChild("sdo");
		sdo.appendChild("ReturnCode",errorCode);
		sdo.appendChild("ReturnMsg",errorMsg);
		
	}
	
	/**
	 * Takes both the code and the message from the UnifyErrorCode, as the channel handler does for
	 * UNKNOW_FAIL.
	 */
	public static void setError(SocketParam response,UnifyErrorCode error){
		setError(response,error.getCode(),error.getMsg());
	}
	
	/**
	 * Keeps the error's code but uses the caller's message instead of the error's own.
	 */
	public static void setError(SocketParam response,UnifyErrorCode error,String errorMsg){
		setError(response,error.getCode(),errorMsg);
	}
	
}
