/*
 * Stand-in for the ESB file-transfer client, which no registry serves (see stubs/ in the README):
 * stores a local file on the FTP server, making the remote folders first.
 */
package com.dcfs.esb.ftp.client;

import com.dcfs.esb.ftp.server.error.FtpException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FtpPut {

	private final String localFile;
	private final String remoteFile;
	private FTPClient ftp;

	/**
	 * The boolean is not used by this stand-in; every caller passes false.
	 */
	public FtpPut(String localFile, String remoteFile, boolean unused) {
		this.localFile = localFile;
		this.remoteFile = remoteFile;
	}

	/**
	 * @return the remote file name
	 */
	public String doPutFile() throws FtpException {
		ftp = FtpClientConfig.open();
		try {
			String[] folders = remoteFile.split("/");
			String folder = "";
			for (int i = 0; i < folders.length - 1; i++) {
				if (!folders[i].isEmpty()) {
					folder = folder + "/" + folders[i];
					// fails harmlessly when the folder is already there
					ftp.makeDirectory(folder);
				}
			}
			try (InputStream in = new FileInputStream(localFile)) {
				if (!ftp.storeFile(remoteFile, in)) {
					throw new FtpException("FTP upload of " + remoteFile + " refused: " + ftp.getReplyString());
				}
			}
			return remoteFile;
		} catch (IOException e) {
			throw new FtpException("FTP upload of " + remoteFile + " failed: " + e.getMessage(), e);
		}
	}

	public void close() {
		FtpClientConfig.close(ftp);
	}
}
