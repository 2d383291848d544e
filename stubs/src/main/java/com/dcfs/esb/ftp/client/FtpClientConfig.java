/*
 * Stand-in for the ESB file-transfer client, which no registry serves (see stubs/ in the README):
 * keeps the settings of the file service and opens FTP sessions to it with Apache Commons Net.
 */
package com.dcfs.esb.ftp.client;

import com.dcfs.esb.ftp.server.error.FtpException;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClientConfig {

	private static String uid;
	private static String passwd;
	private static String serverIp;
	private static String port;
	private static String localPath;

	/**
	 * The last argument is not used by this stand-in; every caller passes null.
	 */
	public static synchronized void loadConf(String uid, String passwd, String serverIp, String port, String localPath,
			String unused) {
		FtpClientConfig.uid = uid;
		FtpClientConfig.passwd = passwd;
		FtpClientConfig.serverIp = serverIp;
		FtpClientConfig.port = port;
		FtpClientConfig.localPath = localPath;
	}

	public static String getLocalPath() {
		return localPath;
	}

	/**
	 * Connects and logs in, binary and passive.
	 */
	static FTPClient open() throws FtpException {
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(serverIp, Integer.parseInt(port));
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				throw new FtpException("FTP server refused the connection: " + ftp.getReplyString());
			}
			if (!ftp.login(uid, passwd)) {
				throw new FtpException("FTP login refused: " + ftp.getReplyString());
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			return ftp;
		} catch (IOException | RuntimeException e) {
			close(ftp);
			throw new FtpException("FTP server " + serverIp + ":" + port + " not reachable: " + e.getMessage(), e);
		} catch (FtpException e) {
			close(ftp);
			throw e;
		}
	}

	static void close(FTPClient ftp) {
		if (ftp == null || !ftp.isConnected()) {
			return;
		}
		try {
			ftp.logout();
		} catch (IOException e) {
			// the session ends with the disconnect below
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			// nothing more to release
		}
	}
}
