/*
 * Puts a prepared server configuration into a Spring annotation context as a bean, registers the
 * server setup and the sample controller, then refreshes the context.
 */
package com.cytetor.esb.example;

import com.cytetor.esb.ESBServerConfig;
import com.cytetor.esb.ESBServerConfiguration;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动示例ESB服务端（端口取系统属性esb.port，默认9090），直到进程被停止
 */
public class ExampleServer {

	public static void main(String[] args) {
		final ESBServerConfig config = new ESBServerConfig();
		config.setPort(Integer.getInteger("esb.port", 9090));
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Registered before refresh, so the context serves this instance with its port already
		// set.
		context.registerBean(ESBServerConfig.class, () -> config);
		context.register(ESBServerConfiguration.class, HelloController.class);
		context.refresh();
		// Closes the context when the JVM exits.
		context.registerShutdownHook();
	}
}
