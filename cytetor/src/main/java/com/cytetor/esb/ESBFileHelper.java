/*
 * Downloads delimited text files from the ESB file server into a local directory and parses them
 * into rows. The constructor loads connection settings through FtpClientConfig.loadConf, and later
 * methods read the local directory back through FtpClientConfig.getLocalPath and map the remote
 * name under it with resolveLocalFile. The downloadAndGet methods chain downloadFile with the
 * matching getCBSFileContent overload and return an empty list when the download reports failure.
 * The parsers share readTextFileToString and then yield raw string rows, maps keyed by
 * caller-supplied field names, or objects filled by reflection from field names declared in the
 * file head.
 */
package com.cytetor.esb;

import com.dcfs.esb.ftp.client.FtpClientConfig;
import com.dcfs.esb.ftp.client.FtpGet;
import com.dcfs.esb.ftp.server.error.FtpException;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ESBFileHelper {

    /**
     * readTextFileToString rebuilds the text with this separator, so files with carriage-return
     * line endings still split cleanly here.
     */
    private final String LINE_SEPARATOR = "\n";
    private Logger logger = LoggerFactory.getLogger(ESBFileHelper.class);


    public ESBFileHelper(String uid, String passwd, String serverIp, String port, String localPath) {
        FtpClientConfig.loadConf(uid, passwd, serverIp, port, localPath, null);
    }

    /**
     * 下载并获取CBS文件内容
     *
     * @param remoteFile 文件路径
     * @param symbol      字段间隔符 如 ^ | 等
     * @param clazz      文件对象类型
     * @return
     */
    public <T> List<T> downloadAndGetCBSFileContent(String remoteFile, String symbol, Class<T> clazz) {
        // A failed download yields an empty list, while a missing local file after a reported
        // success makes the parser throw NON_DATA.
        if (downloadFile(remoteFile)) {
            return getCBSFileContent(remoteFile, symbol, clazz);
        }
        return new ArrayList<T>();
    }

    /**
     * 下载并获取CBS文件内容
     *
     * @param remoteFile 文件路径
     * @param symbol      字段间隔符 如 ^ | 等
     * @param fields     文件字段名序列
     * @return
     */
    public List<Object> downloadAndGetCBSFileContent(String remoteFile, String symbol, List<String> fields) {
        if (downloadFile(remoteFile)) {
            return getCBSFileContent(remoteFile, symbol, fields);
        }
        return new ArrayList<Object>();
    }

    /**
     * 下载并获取CBS文件内容
     *
     * @param remoteFile 文件路径
     * @param symbol      字段间隔符 如 ^ | 等
     * @return
     */
    public List<List<String>> downloadAndGetCBSFileContent(String remoteFile, String symbol) {
        if (downloadFile(remoteFile)) {
            return getCBSFileContent(remoteFile, symbol);
        }
        return new ArrayList<List<String>>();
    }

    /**
     * 下载文件
     *
     * @param remoteFile 文件路径
     * @return
     */
    public boolean downloadFile(String remoteFile) {
        // Rejects empty names before any path work or transfer.
        if (StringUtil.isEmpty(remoteFile)) {
            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), "filePath不能为空");
        }

        FtpGet ftp = null;
        boolean flag = false;
        // 获取配置文件地址
        String localPath = FtpClientConfig.getLocalPath();
        String locFile = resolveLocalFile(localPath, remoteFile);
        try {
            ftp = new FtpGet(remoteFile, locFile, false);
            // 解析并获取文件
            flag = ftp.doGetFile();
            if (flag) {
                logger.debug(remoteFile + "从ESB下载文件报文成功");
            } else {
                logger.warn(remoteFile + "从ESB下载文件报文失败");
                return false;
            }
        } catch (FtpException e) {
            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), e);
        }
        return true;
    }

    /**
     * 得到ESB 文件返回内容
     *
     * @param originPath
     * @return
     */
    public List<List<String>> getCBSFileContent(String originPath, String symbol) {
        // 获取配置文件地址
        String locPath = FtpClientConfig.getLocalPath();
        String filePath = resolveLocalFile(locPath, originPath);
        File file = new File(filePath);
        if (!file.exists()) {
            throw new UnifyException(UnifyErrorCode.NON_DATA.getCode(), "查询文件不存在,originPath:" + originPath);
        }
        String fileContent = readTextFileToString(filePath);

        // 到ESB返回内容判断
        int index = fileContent.indexOf("}");
        // 去除ESB前返回内容
        if (index > 0) {
            // Everything up to the first closing brace is the ESB head; index + 2 skips the brace
            // and the newline after it, so a brace-terminated head line followed by row1 leaves
            // just row1. A brace at position 0, or none at all, leaves the text whole.
            fileContent = fileContent.substring(index + 2);
        }
        // 加空格，避免空字段读取
        fileContent = fileContent.replace(symbol, symbol + " ");
        if (StringUtil.isEmpty(fileContent)) {
            logger.warn("ESB交易获取的文件报文内容为空,文件路径:" + filePath);
            return new ArrayList<List<String>>();
        }
        String[] lineArray = fileContent.split(LINE_SEPARATOR);
        List<List<String>> result = new ArrayList<List<String>>();
        String[] detailContent = null;

        // 取表头和表体内容
        for (int i = 0; i < lineArray.length; i++) {

            // Because each separator was given a trailing space, trailing empty fields survive the
            // split: with |, the line a|b| became a| b| and splits into three parts that trim to
            // a, b and an empty string, where the raw line would lose the last one. Pattern.quote
            // keeps symbols such as | or ^ literal.
            detailContent = lineArray[i].split(Pattern.quote(symbol));
            List<String> row = new ArrayList<String>();
            for (int j = 0; j < detailContent.length; j++) {
                // Double quotes are removed anywhere in the field, not only at its ends.
                row.add(detailContent[j].replace("\"", "").trim());
            }
            result.add(row);
        }
        return result;
    }

    /**
     * 得到ESB 文件返回内容
     *
     * @param originPath
     * @return
     */
    public List<Object> getCBSFileContent(String originPath, String symbol, List<String> fields) {
        // Without field names nothing can be keyed, so an empty list is returned before the file
        // is even checked.
        if (fields == null || fields.size() == 0)
            return new ArrayList<Object>();
        // 获取配置文件地址
        String locPath = FtpClientConfig.getLocalPath();
        String filePath = resolveLocalFile(locPath, originPath);
        File file = new File(filePath);
        if (!file.exists()) {
            throw new UnifyException(UnifyErrorCode.NON_DATA.getCode(), "查询文件不存在,originPath:" + originPath);
        }
        String fileContent = readTextFileToString(filePath);

        // 到ESB返回内容判断
        int index = fileContent.indexOf("}");
        // 去除ESB前返回内容
        if (index > 0) {
            fileContent = fileContent.substring(fileContent.indexOf("}") + 2);
        }
        if (StringUtil.isEmpty(fileContent)) {
            logger.warn("ESB交易获取的文件报文内容为空,文件路径:" + filePath);
            return new ArrayList<Object>();
        }
        List<Object> list = new ArrayList<Object>();
        fileContent = fileContent.replace(symbol, symbol + " ");
        String[] lineArray = fileContent.split(LINE_SEPARATOR);
        String[] detailContent = null;
        Map<String, String> map = null;
        // 取表头和表体内容
        for (int i = 0; i < lineArray.length; i++) {
            map = new HashMap<String, String>();
            detailContent = lineArray[i].split(Pattern.quote(symbol));
            // Each line, a blank one included, must have exactly as many parts as there are field
            // names; the reported line index counts from 0 after the head is removed.
            if (detailContent.length != fields.size()) {
                throw new UnifyException(UnifyErrorCode.NON_DATA.getCode(),
                        "文件字段和传入属性数目不匹配，originPath:" + originPath + ";行数:" + i);
            }
            for (int j = 0; j < fields.size(); j++) {
                // Keys follow the order of fields, so column j is stored under fields.get(j).
                map.put(fields.get(j), detailContent[j].replace("\"", "").trim());
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 获取ESB返回报文的报文内容(报文体) 并将返回数据转化为List<Object>
     *
     * @param originPath 文件源路径(报文获取地址)
     * @param symbol      字段间隔符 如 ^ | 等
     * @param clazz      文件对象类型
     * @return
     */
    public <T> List<T> getCBSFileContent(String originPath, String symbol, Class<T> clazz) {
        if (StringUtil.isEmpty(originPath)) {
            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), "originPath 字段不能为空");
        }
        if (clazz == null) {
            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), "clazz 字段不能为空");
        }
        List<T> list = new ArrayList<T>();
        // 获取配置文件地址
        String locPath = FtpClientConfig.getLocalPath();
        String filePath = resolveLocalFile(locPath, originPath);
        File file = new File(filePath);
        if (!file.exists()) {
            throw new UnifyException(UnifyErrorCode.NON_DATA.getCode(), "查询文件不存在");
        }
        String fileContent = readTextFileToString(filePath);
        if (StringUtil.isEmpty(fileContent)) {
            logger.warn("ESB交易获取的文件报文内容为空,文件路径:" + filePath);
            return new ArrayList<T>();
        }
        fileContent = fileContent.replace(symbol, symbol + " ");

        // The head runs from the start through the first closing brace; its line count fixes where
        // the data begins.
        String fileHead = fileContent.substring(0, fileContent.indexOf("}") + 1);
        String[] fileHeads = fileHead.split(LINE_SEPARATOR);

        // inLineNum - 1 equals the number of head lines, which is the index of the first data line
        // in lineArray. For a six-line head (indexes 0 to 5, brace on 5) the first row is at index
        // 6.
        int inLineNum = fileHeads.length + 1;
        fileHeads = Arrays.copyOfRange(fileHeads, 3, fileHeads.length - 1);

        for (int i = 0; i < fileHeads.length; i++) {

            // Each field name is the text between the first = and the first symbol on its line, so
            // name=custName| with | gives custName.
            fileHeads[i] = fileHeads[i].substring(fileHeads[i].indexOf("=") + 1, fileHeads[i].indexOf(symbol));
        }

        String[] lineArray = fileContent.split(LINE_SEPARATOR);

        String[] detailContent = null;

        int lineNumber = lineArray.length;

        if (lineNumber == 1 && (fileContent.equals("") || fileContent == null)) {
            return new ArrayList<T>();
        }
        // k runs from 0 to lineNumber - inLineNum inclusive, visiting indexes inLineNum - 1
        // through lineNumber - 1; ten lines with a six-line head read rows 6 to 9.
        for (int k = 0; k <= lineNumber - inLineNum; k++) {
            detailContent = lineArray[k + inLineNum - 1].split(Pattern.quote(symbol));
            T object = null;
            try {
                // clazz needs an accessible no-argument constructor; otherwise the reflective
                // failure is rethrown as VALIDATE_FAILD.
                object = clazz.newInstance();
            } catch (InstantiationException e1) {
                throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(),
                        "clazz:" + clazz + "+ 字段不合法,throw InstantiationException", e1);
            } catch (IllegalAccessException e1) {
                throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(),
                        "clazz:" + clazz + "字段不合法,throw IllegalAccessException", e1);
            }
            // Columns map to field names by position.
            for (int i = 0; i < detailContent.length; i++) {
                String content = detailContent[i].replace("\"", "").trim();

                try {
                    Field field = clazz.getDeclaredField(fileHeads[i]);
                    field.setAccessible(true);
                    // Only String fields can take the value; a failed lookup or a type mismatch is
                    // logged, that field is left unset, and the object is still added.
                    field.set(object, content);
                } catch (Exception e) {
                    logger.error(fileHeads[i] + "===" + content + "发生了一个未知错误:[" + e.getMessage() + "]", e);
                }
            }
            list.add(object);
        }
        return list;
    }

    /**
     * 拼接本地文件路径，并确认文件位于本地目录之内
     *
     * @param localPath 本地目录
     * @param name      文件路径
     * @return
     */
    private String resolveLocalFile(String localPath, String name) {
        // A null name skips the containment check and is concatenated as it is.
        if (name == null) {
            return localPath + name;
        }
        String base = StringUtil.isEmpty(localPath) ? "." : localPath;
        try {
            // Both paths are made canonical, which resolves .. segments and links. The target must
            // then equal the base or start with the base plus a separator, so a sibling such as
            // /data2 does not count as inside /data.
            String baseDir = new File(base).getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
            if (!target.equals(baseDir) && !target.startsWith(prefix)) {
                throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), "文件路径不合法:" + name);
            }
        } catch (IOException e) {
            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD.getCode(), "文件路径不合法:" + name);
        }
        // The check joins base and name with a separator, but the returned path is plain
        // concatenation, so localPath needs its own trailing separator for the two to match.
        return localPath + name;
    }

    /**
     * 读取文本文件内容
     *
     * @param filePathName
     * @return
     */
    public String readTextFileToString(String filePathName) {
        StringBuilder result = new StringBuilder();
        InputStreamReader isr = null;
        BufferedReader freader = null;
        try {
            // Lines are decoded as UTF-8 and rejoined with LINE_SEPARATOR, whatever line ending
            // the file used.
            isr = new InputStreamReader(new FileInputStream(filePathName), "UTF-8");
            freader = new BufferedReader(isr);
            String strTemp = null;
            while ((strTemp = freader.readLine()) != null) {
                result.append(strTemp);
                result.append(LINE_SEPARATOR);
            }

        } catch (IOException ex) {
            // The IOException is replaced by a NON_DATA error that does not carry it as the cause.
            throw new UnifyException(UnifyErrorCode.NON_DATA.getCode(), "文件读取失败");
        } finally {
            // Close failures are ignored so they cannot replace the result or an earlier error.
            if (freader != null) {
                try {
                    freader.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
        }
        // Drops the separator appended after the last line. For example, "ab\n" becomes "ab" and
        // "a\n" becomes "a".
        if (result.length() > 0) {
            return result.substring(0, result.length() - LINE_SEPARATOR.length());
        } else {
            return result.toString();
        }
    }
}
