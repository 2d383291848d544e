/*
 * Runs the file client and helper against an embedded Apache FtpServer on a free local port. Each
 * test gets a fresh server whose only user, esb/secret, is rooted in a temporary home folder, plus
 * a separate temporary local folder for downloads. The tests check uploads and downloads, refused
 * transfers, parsing of CBS-style delimited files into lists, maps and objects, and text reading.
 */
package com.cytetor.esb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.Convert;
import com.cytetor.esb.client.ESBFileClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ESBFileTransferTest {

	/**
	 * Filled by the helper from the file's columns; the fields are private with no setters, and
	 * the test reads them directly.
	 */
	public static class Row {
		private String name;
		private String age;
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private FtpServer server;
	private File home;
	private String local;
	private String port;

	@Before
	public void startFtpServer() throws Exception {
		home = temp.newFolder("home");
		local = temp.newFolder("local").getPath();
		// Binding port 0 and closing the socket at once yields a port number the FTP listener can
		// then take.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = String.valueOf(socket.getLocalPort());
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(Integer.parseInt(port));
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("esb");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user create the files directory and upload into it.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopFtpServer() {
		server.stop();
	}

	/**
	 * Local paths get a trailing slash, and uploads go under the remote folder files.
	 */
	private ESBFileClient client(String password) {
		return new ESBFileClient("esb", password, "127.0.0.1", port, local + "/", "files");
	}

	@Test
	public void uploadedBytesComeBack() {
		// The bytes mix Chinese text, a comma and a newline, so the byte-for-byte comparison would
		// catch any charset or line-ending change.
		byte[] bytes = "报文,data\n".getBytes(StandardCharsets.UTF_8);
		ESBFileClient client = client("secret");
		String remote = client.upload(bytes, "a.txt");
		assertEquals("/files/a.txt", remote);
		assertTrue(new File(home, "files/a.txt").isFile());
		assertArrayEquals(bytes, client.downloadToByte(remote));
		// Downloads to file land under the local folder in a subfolder named with today's yyyyMMdd
		// date, keeping the remote path.
		File expected = new File(local + "/" + Convert.toString(new Date(), "yyyyMMdd") + "/files/a.txt");
		assertEquals(expected, client.downloadToFile(remote));
	}

	@Test
	public void refusedTransfersEndInUnifyException() {
		try {
			// A name climbing out with ../ must fail before anything is created, not even the
			// files directory.
			client("secret").upload(new byte[] { 1 }, "../x");
			fail();
		} catch (UnifyException e) {
			assertFalse(new File(home, "files").exists());
		}
		try {
			// A missing remote file and a rejected login both surface as NETWORK_FAIL.
			client("secret").download("/files/missing.txt");
			fail();
		} catch (UnifyException e) {
			assertEquals(UnifyErrorCode.NETWORK_FAIL.getCode(), e.getCustomState());
		}
		try {
			client("wrong").upload(new byte[] { 1 }, "b.txt");
			fail();
		} catch (UnifyException e) {
			assertEquals(UnifyErrorCode.NETWORK_FAIL.getCode(), e.getCustomState());
			assertFalse(new File(home, "files/b.txt").exists());
		}
	}

	@Test
	public void cbsFileContentInItsThreeForms() throws Exception {
		File cbs = new File(home, "cbs/data.txt");
		cbs.getParentFile().mkdirs();
		// The block between the braces is the file head, with COUNT=2 and one definition line per
		// column; data rows follow, and "Ann," has an empty last field.
		String content = "{\nESB_FILE_HEAD\nCOUNT=2\n1=name,C,20\n2=age,N,3\n}\nTom,30\nAnn,\n";
		Files.write(cbs.toPath(), content.getBytes(StandardCharsets.UTF_8));
		ESBFileHelper helper = new ESBFileHelper("esb", "secret", "127.0.0.1", port, local);

		List<List<String>> rows = helper.downloadAndGetCBSFileContent("/cbs/data.txt", ",");
		// Rows come back as raw strings with the head skipped, and the trailing empty field kept
		// as "".
		assertEquals(Arrays.asList(Arrays.asList("Tom", "30"), Arrays.asList("Ann", "")), rows);

		// With column names, each row becomes a map keyed by those names in order.
		List<Object> maps = helper.downloadAndGetCBSFileContent("/cbs/data.txt", ",", Arrays.asList("name", "age"));
		assertEquals("30", ((Map<?, ?>) maps.get(0)).get("age"));
		assertEquals("Ann", ((Map<?, ?>) maps.get(1)).get("name"));
		try {
			// A single name for the two-column rows is refused with NON_DATA.
			helper.downloadAndGetCBSFileContent("/cbs/data.txt", ",", Collections.singletonList("name"));
			fail();
		} catch (UnifyException e) {
			assertEquals(UnifyErrorCode.NON_DATA.getCode(), e.getCustomState());
		}

		// With a class, each row becomes an instance whose fields are filled from the columns,
		// here name then age.
		List<Row> objects = helper.downloadAndGetCBSFileContent("/cbs/data.txt", ",", Row.class);
		assertEquals(2, objects.size());
		assertEquals("Tom", objects.get(0).name);
		assertEquals("30", objects.get(0).age);
		assertEquals("", objects.get(1).age);

		// Every comma, including those in the head, becomes "|"; all three forms must give the
		// same results with "|" as the separator.
		Files.write(cbs.toPath(), content.replace(',', '|').getBytes(StandardCharsets.UTF_8));
		assertEquals(rows, helper.downloadAndGetCBSFileContent("/cbs/data.txt", "|"));
		assertEquals(maps, helper.downloadAndGetCBSFileContent("/cbs/data.txt", "|", Arrays.asList("name", "age")));
		assertEquals("30", helper.downloadAndGetCBSFileContent("/cbs/data.txt", "|", Row.class).get(0).age);
	}

	@Test
	public void readTextDropsOnlyTheLastLineSeparator() throws Exception {
		File one = temp.newFile();
		Files.write(one.toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
		ESBFileHelper helper = new ESBFileHelper("esb", "secret", "127.0.0.1", port, local);
		assertEquals("a", helper.readTextFileToString(one.getPath()));
		Files.write(one.toPath(), "ab\n\ncd".getBytes(StandardCharsets.UTF_8));
		assertEquals("ab\n\ncd", helper.readTextFileToString(one.getPath()));
	}
}
