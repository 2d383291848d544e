/*
 * Spring wiring for the socket server. The converter takes its pretty mode from the application's
 * ESBServerConfig bean, and a dispatcher is created alongside it. The server receives all three;
 * it is started through init when the context refreshes and stopped when the context closes.
 */
package com.cytetor.esb;

import com.cytetor.esb.client.ESBSocketParamConvert;
import com.cytetor.esb.server.ESBSocketServer;
import com.cytetor.esb.server.UnifySocketDispatcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ESB服务端启动配置：应用提供{@link ESBServerConfig}及其[@SocketController]服务
 **/
@Configuration
public class ESBServerConfiguration {

	@Bean
	public ESBSocketParamConvert esbSocketParamConvert(ESBServerConfig esbServerConfig) {
		return new ESBSocketParamConvert(esbServerConfig.isPrettyMode());
	}

	@Bean
	public UnifySocketDispatcher unifySocketDispatcher() {
		return new UnifySocketDispatcher();
	}

	/**
	 * These parameters make Spring create the config-based converter and the dispatcher before the
	 * server.
	 */
	@Bean(initMethod = "init", destroyMethod = "stop")
	public ESBSocketServer esbSocketServer(ESBServerConfig esbServerConfig, ESBSocketParamConvert esbSocketParamConvert,
			UnifySocketDispatcher unifySocketDispatcher) {
		return new ESBSocketServer(esbServerConfig, esbSocketParamConvert, unifySocketDispatcher);
	}
}
