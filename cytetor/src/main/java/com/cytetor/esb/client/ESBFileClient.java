/*
 * Moves files between a local directory and an ESB file server through FtpPut and FtpGet. The
 * constructor normalizes the remote and local roots. Every upload form ends in upload(File), which
 * stores the file under remotePath by its own name; byte and stream inputs are first written to a
 * dated temp folder. Every download form ends in download(String), which writes into a dated local
 * folder and returns that path; the stream and byte variants then read it back. isInside keeps
 * names from escaping their base folder.
 */
package com.cytetor.esb.client;

import com.dcfs.esb.ftp.client.FtpClientConfig;
import com.dcfs.esb.ftp.client.FtpGet;
import com.dcfs.esb.ftp.client.FtpPut;
import com.dcfs.esb.ftp.server.error.FtpException;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.Convert;
import com.cytetor.common.util.FileUtil;
import com.cytetor.common.util.StreamUtils;
import com.cytetor.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB文件客户端
 *
 */
public class  ESBFileClient {
	Logger						logger	= LoggerFactory.getLogger(ESBFileClient.class);
	private String remotePath;
	private String localPath;
	

	/**
	 * Example: remotePath "data" becomes "/data/", and localPath "/opt/x/" becomes "/opt/x"; empty
	 * values fall back to the defaults below.
	 */
	public ESBFileClient(String uid, String passwd, String serverIp, String port, String localPath,
			String remotePath) {
		// 全局FTP参数初始化
		FtpClientConfig.loadConf(uid, passwd, serverIp, port, localPath, null);
		if (StringUtil.isEmpty(remotePath)) {
			remotePath = "/base/";
		}
		if (remotePath.indexOf("/") != 0) {
			remotePath = "/" + remotePath;
		}
		if (!remotePath.endsWith("/")) {
			remotePath = remotePath + "/";
		}
		this.remotePath = remotePath;
		// Only one trailing separator is stripped, so later code can append "/" itself.
		if (StringUtil.isNotEmpty(localPath)) {
			if(localPath.endsWith("/") || localPath.endsWith("\\")) {
				localPath = localPath.substring(0,localPath.length()-1);
			}
		}
		if (StringUtil.isEmpty(localPath)) {
			localPath = "/home/help/esb-file-local";
		}
		this.localPath = localPath;
	}
	
	/**
	 * Drops one leading slash so the result has no double slash, e.g. "/a.txt" with root "/data/"
	 * gives "/data/a.txt".
	 */
	private String mapRemoteFile(String file) {
		if(file.indexOf("/") == 0) {
			file = file.substring(1);
		}
		return remotePath+file;
	}

	/**
	 * The random name is a UUID without hyphens, 32 hex characters.
	 */
	public String upload(byte[] file) {
		return upload(file, UUID.randomUUID().toString().replace("-", ""));
	}
	public String upload(byte[] file,String fileName) {
		return upload(new ByteArrayInputStream(file),fileName);
	}
	public String upload(InputStream is) {
		return upload(is, UUID.randomUUID().toString().replace("-", ""));
	}
	public String upload(InputStream is,String fileName) {
		// Temp files land in localPath/temp/yyyyMMdd, one folder per day of upload.
		String baseDir = localPath+"/temp/"+Convert.toString(new Date(), "yyyyMMdd");
		String path = baseDir+"/"+fileName;
		// A name such as "../x" resolves outside baseDir and is rejected before anything is
		// written.
		if (!isInside(baseDir, path)) {
			throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "ESB文件上传失败:文件名不合法");
		}
		FileUtil.mkdir(path);
		File f = new File(path);
		// An existing temp file with the same name is replaced.
		if(f.exists()) {
			f.delete();
		}
		try (FileOutputStream os = new FileOutputStream(f);){
			StreamUtils.copy(is, os);
		}catch(Exception e) {
			throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"ESB文件上传失败,写入本地临时文件失败:"+e.getMessage(),e);
		}
		
		// The remote name equals the local file name, so the returned path is remotePath plus
		// fileName.
		return upload(f);
	}
	public String upload(String localFileName) {
		File file = new File(localFileName);
		return upload(file);
	}

	public String upload(File localFile) {
		if (localFile == null || !localFile.exists()) {
			throw new UnifyException(UnifyErrorCode.NON_DATA, "ESB文件上传失败:本地文件不存在");
		}
		String fileName = localFile.getName();
		String file = mapRemoteFile(fileName);
		FtpPut ftpPut = null;
		try {
			// The FtpPut is closed in the finally block whether or not the put succeeds.
			ftpPut = new FtpPut(localFile.getPath(), file, false);
			String result = ftpPut.doPutFile();
			logger.debug("ESB文件上传成功:"+result);
			return file;
		} catch (FtpException e) {
			throw new UnifyException(UnifyErrorCode.NETWORK_FAIL, "ESB文件上传失败:" + e.getMessage(), e);
		} finally {
			if (ftpPut != null) {
				ftpPut.close();
			}
		}
	}

	public String download(String remoteFile) {
		if (StringUtil.isEmpty(remoteFile)) {
			throw new UnifyException(UnifyErrorCode.NON_DATA, "ESB文件下载失败:远程文件不能为空");
		}
		// Unlike uploads there is no temp segment, and remoteFile is appended directly, so remote
		// "/a/b.txt" lands at localPath/yyyyMMdd/a/b.txt.
		String baseDir = localPath+"/"+Convert.toString(new Date(), "yyyyMMdd");
		String localFile = baseDir+remoteFile;
		if (!isInside(baseDir, localFile)) {
			throw new UnifyException(UnifyErrorCode.NON_DATA, "ESB文件下载失败:远程文件路径不合法");
		}
		FtpGet ftpGet = null;
		try {
			ftpGet = new FtpGet(remoteFile, localFile, false);
			if (ftpGet.doGetFile()) {
			} else {
				throw new UnifyException(UnifyErrorCode.NETWORK_FAIL, "ESB文件上传失败:下载接口返回false");
			}
		} catch(UnifyException e) {
			throw e;
		} catch (Exception e) {
			throw new UnifyException(UnifyErrorCode.NETWORK_FAIL, "ESB文件上传失败:" + e.getMessage(), e);
		} finally {
			if (ftpGet != null) {
				ftpGet.close();
			}
		}
		return localFile;
	}

	public File downloadToFile(String remoteFile) {
		return new File(download(remoteFile));
	}

	/**
	 * Compares canonical paths, which resolve "..". Appending the separator keeps a sibling such
	 * as "/l/day2" from passing for base "/l/day". An IOException counts as outside.
	 */
	private static boolean isInside(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public InputStream downloadToStream(String remoteFile) {
		try {
			return new FileInputStream(download(remoteFile));
		} catch (FileNotFoundException e) {
			throw new UnifyException(UnifyErrorCode.NON_DATA, "ESB文件下载失败,本地文件不存在");
		}
	}

	/**
	 * Reads the whole downloaded file into memory; try-with-resources closes the stream.
	 */
	public byte[] downloadToByte(String remoteFile) {
		try (InputStream is = downloadToStream(remoteFile)) {
			return StreamUtils.copyToByteArray(is);
		} catch (IOException e) {
			throw new UnifyException(UnifyErrorCode.NON_DATA, "ESB文件下载失败,本地文件读取失败");
		}
	}
}
