/*
 * Starts the ESB socket server in real Spring contexts on free local ports and talks to it through
 * ESBSocketClient or raw sockets. One shared context, with TestController and DefaultController,
 * lives for the whole class. Tests that need another setup start a second context on another port
 * and close it with try-with-resources. The cases cover dispatch by service code and scene, error
 * codes in replies, proxied controllers, large replies, bad frames, async callbacks, restart, and
 * a busy port.
 */
package com.cytetor.esb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.exception.UnifySocketException;
import com.cytetor.common.util.Convert;
import com.cytetor.esb.ESBServerConfig;
import com.cytetor.esb.ESBServerConfiguration;
import com.cytetor.esb.ISocketClientCallBack;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.annotation.SocketAction;
import com.cytetor.esb.annotation.SocketController;
import com.cytetor.esb.client.ESBSocketClient;
import com.cytetor.esb.client.ESBSocketParamConvert;
import com.cytetor.esb.constant.HelpESBConstant;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ESBSocketServerTest {

	/**
	 * Actions cover a normal answer, a private method throwing a UnifyException with its own code,
	 * a reply of about 4 MiB, and an unexpected runtime exception.
	 */
	@SocketController("TEST")
	public static class TestController {
		@SocketAction("HELLO")
		public SocketParam hello(SocketParam request) {
			SocketParam response = ESBSocketParamHelper.buildResponse(request);
			response.getChild("BODY").appendChild("Greeting", "你好," + request.getChild("BODY").getChildText("Name"));
			return response;
		}

		@SocketAction("BUSINESS")
		private SocketParam business(SocketParam request) {
			throw new UnifyException("123456", "自定义错误");
		}

		@SocketAction("LARGE")
		public SocketParam large(SocketParam request) {
			SocketParam response = ESBSocketParamHelper.buildResponse(request);
			// A 4 Mi-character string of 'x', far larger than the client's 4096-byte receive
			// buffer in largeReplyIsWrittenBeforeTheAutoClose.
			response.getChild("BODY").appendChild("Text", new String(new char[4 * 1024 * 1024]).replace('\0', 'x'));
			return response;
		}

		@SocketAction("BROKEN")
		public SocketParam broken(SocketParam request) {
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Registered under the default controller and action constants; the tests show unknown service
	 * codes reach it, and that without it they get NON_INTERFACE.
	 */
	@SocketController(HelpESBConstant.HELP_ESB_CONTROLLER_DEFAULT)
	public static class DefaultController {
		@SocketAction(HelpESBConstant.HELP_ESB_ACTION_DEFAULT)
		public SocketParam fallback(SocketParam request) {
			SocketParam response = ESBSocketParamHelper.buildResponse(request);
			response.getChild("BODY").appendChild("Handler", "default");
			return response;
		}
	}

	public interface Greeter {
		SocketParam greet(SocketParam request);
	}

	/** Implements an interface, so the post processor below wraps it in a JDK proxy. */
	@SocketController("PROXY")
	public static class InterfaceController implements Greeter {
		@SocketAction("INTERFACE")
		public SocketParam greet(SocketParam request) {
			return ESBSocketParamHelper.buildResponse(request);
		}
	}

	/** No interface, so it gets a subclass proxy, whose own fields are never injected. */
	@SocketController("PROXY")
	public static class ClassController {
		/**
		 * The PRIVATE answer can only be right if the call reaches the injected target, because on
		 * the subclass proxy this field is null.
		 */
		@Autowired
		private ESBServerConfig config;

		@SocketAction("PRIVATE")
		private SocketParam port(SocketParam request) {
			SocketParam response = ESBSocketParamHelper.buildResponse(request);
			response.getChild("BODY").appendChild("Port", String.valueOf(config.getPort()));
			return response;
		}
	}

	public static class Proxying implements BeanPostProcessor {
		public Object postProcessAfterInitialization(Object bean, String beanName) {
			return bean.getClass().isAnnotationPresent(SocketController.class) ? new ProxyFactory(bean).getProxy() : bean;
		}
	}

	/**
	 * Shared by every test; stopThenStartServesAgain restarts this same server on this port.
	 */
	private static int port;
	private static AnnotationConfigApplicationContext context;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		context = start(port, TestController.class, DefaultController.class);
	}

	@AfterClass
	public static void stopServer() {
		context.close();
	}

	/**
	 * The config bean is supplied before ESBServerConfiguration, so the server's init sees this
	 * port; refresh starts the server.
	 */
	private static AnnotationConfigApplicationContext start(int port, Class<?>... handlers) {
		ESBServerConfig config = new ESBServerConfig();
		config.setPort(port);
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		ctx.registerBean(ESBServerConfig.class, () -> config);
		ctx.register(ESBServerConfiguration.class);
		ctx.register(handlers);
		ctx.refresh();
		return ctx;
	}

	/**
	 * Binds port 0 and releases it, returning a port number a server can bind next.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Request with service code and scene in SYS_HEAD, the sequence number SEQ001, an empty
	 * APP_HEAD and a Chinese name in BODY.
	 */
	private static SocketParam request(String serviceCode, String scene) {
		SocketParam request = new SocketParam("service");
		SocketParam sysHead = request.appendChild("SYS_HEAD");
		sysHead.appendChild("ServiceCode", serviceCode);
		sysHead.appendChild("ServiceScene", scene);
		sysHead.appendChild("ConsumerSeqNo", "SEQ001");
		request.appendChild("APP_HEAD");
		request.appendChild("BODY").appendChild("Name", "张三");
		return request;
	}

	private static SocketParam send(int port, String serviceCode, String scene) {
		return new ESBSocketClient("127.0.0.1", port).sendRequest(request(serviceCode, scene));
	}

	/**
	 * Follows SYS_HEAD/Ret/sdo to the ReturnCode text; this throws if any level is missing.
	 */
	private static String returnCode(SocketParam reply) {
		return reply.getChild("SYS_HEAD").getChild("Ret").getChild("sdo").getChildText("ReturnCode");
	}

	@Test
	public void handledRequestGetsTheHandlersAnswer() {
		SocketParam reply = send(port, "TEST", "HELLO");
		assertEquals("你好,张三", reply.getChild("BODY").getChildText("Greeting"));
		assertEquals("000000", returnCode(reply));
		// The reply carries today's TranDate, and its SplrSeqNo equals the request's
		// ConsumerSeqNo.
		assertEquals(Convert.toString(new Date(), "yyyyMMdd"), reply.getChild("SYS_HEAD").getChildText("TranDate"));
		assertEquals("SEQ001", reply.getChild("SYS_HEAD").getChildText("SplrSeqNo"));
	}

	@Test
	public void dispatchRules() throws Exception {
		// The unknown code NOPE reaches the default controller.
		assertEquals("default", send(port, "NOPE", "X").getChild("BODY").getChildText("Handler"));
		SocketParam business = send(port, "TEST", "BUSINESS");
		// A UnifyException thrown by a handler gives its own code and ReturnStatus F, while any
		// other exception gives UNKNOW_FAIL.
		assertEquals("123456", returnCode(business));
		assertEquals("F", business.getChild("SYS_HEAD").getChildText("ReturnStatus"));
		assertEquals(UnifyErrorCode.UNKNOW_FAIL.getCode(), returnCode(send(port, "TEST", "BROKEN")));
		// An empty service code is rejected as VALIDATE_FAILD.
		assertEquals(UnifyErrorCode.VALIDATE_FAILD.getCode(), returnCode(send(port, "", "HELLO")));

		int otherPort = freePort();
		// A context without the default controller answers unknown codes with NON_INTERFACE, and
		// the shared server keeps serving while it runs.
		try (AnnotationConfigApplicationContext noDefault = start(otherPort, TestController.class)) {
			assertEquals(UnifyErrorCode.NON_INTERFACE.getCode(), returnCode(send(otherPort, "NOPE", "X")));
			assertEquals("000000", returnCode(send(port, "TEST", "HELLO")));
		}
	}

	@Test
	public void proxiedControllersAreCalled() throws Exception {
		int otherPort = freePort();
		// Proxying is registered as a bean, so both controllers are replaced by proxies before the
		// dispatcher sees them.
		try (AnnotationConfigApplicationContext proxied = start(otherPort, InterfaceController.class, ClassController.class, Proxying.class)) {
			assertEquals("000000", returnCode(send(otherPort, "PROXY", "INTERFACE")));
			// The port in the reply must equal otherPort, which the config field can only supply
			// on the original bean.
			assertEquals(String.valueOf(otherPort), send(otherPort, "PROXY", "PRIVATE").getChild("BODY").getChildText("Port"));
		}
	}

	@Test
	public void largeReplyIsWrittenBeforeTheAutoClose() throws Exception {
		// Frames are eight zero-padded digits giving the UTF-8 byte length, then the XML; 1234
		// bytes would give "00001234".
		String xml = new ESBSocketParamConvert(false).toXML(request("TEST", "LARGE"), "UTF-8");
		try (Socket socket = new Socket()) {
			// A small window and a late read keep most of the reply queued on the server's side.
			socket.setReceiveBufferSize(4096);
			socket.connect(new InetSocketAddress("127.0.0.1", port));
			socket.setSoTimeout(5000);
			socket.getOutputStream().write((String.format("%08d", xml.getBytes(StandardCharsets.UTF_8).length) + xml).getBytes(StandardCharsets.UTF_8));
			// The 500 ms wait means the server has finished its side before the client reads.
			// readFully then needs every declared byte, and it would fail with an EOF if the
			// connection closed before the reply was flushed.
			Thread.sleep(500);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[8];
			in.readFully(head);
			in.readFully(new byte[Integer.parseInt(new String(head, StandardCharsets.UTF_8))]);
		}
	}

	@Test
	public void badFramesAreClosedWithoutReply() throws Exception {
		// One head declares 99999999 bytes and the other is not a number; both must close the
		// connection without sending a byte.
		for (String frame : new String[] { "99999999<service/>", "abcdefgh<service/>" }) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(5000);
				OutputStream out = socket.getOutputStream();
				out.write(frame.getBytes(StandardCharsets.UTF_8));
				out.flush();
				InputStream in = socket.getInputStream();
				// A reply byte, or no close within the 5-second timeout, fails the test.
				assertEquals(frame, -1, in.read());
			}
		}
	}

	@Test
	public void asyncRequestReachesTheCallback() throws Exception {
		final AtomicReference<Object> success = new AtomicReference<Object>();
		final AtomicReference<Object> failure = new AtomicReference<Object>();
		// Two counts, one for each client, so the await returns only after both callbacks have
		// fired.
		final CountDownLatch latch = new CountDownLatch(2);
		ISocketClientCallBack<SocketParam, UnifySocketException> callback = new ISocketClientCallBack<SocketParam, UnifySocketException>() {
			public void onSuccess(SocketParam response) {
				success.set(response);
				latch.countDown();
			}

			public void onFaill(UnifySocketException fail) {
				failure.set(fail);
				latch.countDown();
			}
		};
		new ESBSocketClient("127.0.0.1", port).sendRequestAsync(request("TEST", "HELLO"), callback);
		// Nothing listens on a fresh free port, so this request must end in onFaill with a
		// UnifySocketException.
		new ESBSocketClient("127.0.0.1", freePort()).sendRequestAsync(request("TEST", "HELLO"), callback);
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		assertEquals("000000", returnCode((SocketParam) success.get()));
		assertTrue(failure.get() instanceof UnifySocketException);
	}

	@Test
	public void stopThenStartServesAgain() {
		ESBSocketServer server = context.getBean(ESBSocketServer.class);
		// This stops the shared server, so start must bring it back on the same port for later
		// tests.
		server.stop();
		assertFalse(server.isRunning());
		server.start();
		assertTrue(server.isRunning());
		assertEquals("000000", returnCode(send(port, "TEST", "HELLO")));
	}

	@Test
	public void busyPortThrowsAndLeavesNoServerThread() throws Exception {
		// Snapshot of the threads before the test, so the running shared server's event loops are
		// not counted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ESBServerConfig config = new ESBServerConfig();
		config.setPort(port);
		ESBSocketServer second = new ESBSocketServer(config, new ESBSocketParamConvert(false),
				context.getBean(UnifySocketDispatcher.class));
		try {
			// The port is held by the shared server, so binding fails; start must throw and leave
			// isRunning false.
			second.start();
			fail();
		} catch (UnifyException e) {
			assertFalse(second.isRunning());
		}
		long deadline = System.currentTimeMillis() + 10000;
		// Event-loop threads end asynchronously, so the test polls for up to 10 seconds before the
		// final check.
		while (newEventLoopThreads(before) > 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(0, newEventLoopThreads(before));
	}

	/**
	 * Counts threads that were not in the snapshot, are still alive and have names starting with
	 * nioEventLoopGroup.
	 */
	private static int newEventLoopThreads(Set<Thread> before) {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.isAlive() && thread.getName().startsWith("nioEventLoopGroup")) {
				count++;
			}
		}
		return count;
	}
}
