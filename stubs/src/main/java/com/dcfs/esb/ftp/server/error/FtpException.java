/*
 * Stand-in for the ESB file-transfer client, which no registry serves (see stubs/ in the README):
 * the failure of a connection, login or transfer.
 */
package com.dcfs.esb.ftp.server.error;

public class FtpException extends Exception {
	private static final long serialVersionUID = 1L;

	public FtpException(String msg) {
		super(msg);
	}

	public FtpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
