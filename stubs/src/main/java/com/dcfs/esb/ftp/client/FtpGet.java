/*
 * Stand-in for the ESB file-transfer client, which no registry serves (see stubs/ in the README):
 * fetches a file from the FTP server into a local file, making its local folders first.
 */
package com.dcfs.esb.ftp.client;

import com.dcfs.esb.ftp.server.error.FtpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpGet {

	private final String remoteFile;
	private final String localFile;
	private FTPClient ftp;

	/**
	 * The boolean is not used by this stand-in; every caller passes false.
	 */
	public FtpGet(String remoteFile, String localFile, boolean unused) {
		this.remoteFile = remoteFile;
		this.localFile = localFile;
	}

	/**
	 * @return true when the file came, false when the server has no such file
	 */
	public boolean doGetFile() throws FtpException {
		ftp = FtpClientConfig.open();
		File file = new File(localFile);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		boolean done;
		try (OutputStream out = new FileOutputStream(file)) {
			done = ftp.retrieveFile(remoteFile, out);
		} catch (IOException e) {
			file.delete();
			throw new FtpException("FTP download of " + remoteFile + " failed: " + e.getMessage(), e);
		}
		if (!done) {
			file.delete();
			if (ftp.getReplyCode() != FTPReply.FILE_UNAVAILABLE) {
				throw new FtpException("FTP download of " + remoteFile + " refused: " + ftp.getReplyString());
			}
		}
		return done;
	}

	public void close() {
		FtpClientConfig.close(ftp);
	}
}
