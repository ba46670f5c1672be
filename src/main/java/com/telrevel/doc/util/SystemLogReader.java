/*
 * Returns the tail of logs/output.log beside the running jar as one newline-joined string; outside
 * a jar it returns null, and with no log file it returns an empty string.
 */
package com.telrevel.doc.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.LineHandler;

import com.telrevel.doc.openapi.param.SystemLogsParam;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.springframework.boot.system.ApplicationHome;

public class SystemLogReader {
	public static String getSystemLogs(SystemLogsParam systemLogParam) {
		ApplicationHome home = new ApplicationHome(SystemLogReader.class);
		String appPath = home.getSource().getPath();
		// 非jar包中运行
		if (!appPath.endsWith(".jar")) {
			return null;
		}
		List<String> logList = new LinkedList<>();
		// 当前运行路径
		String logFilePath = appPath.substring(0, appPath.lastIndexOf(File.separator) + 1) + "logs" + File.separator + "output.log";
		File logFile = new File(logFilePath);
		if (logFile.exists()) {
			String charset = Optional.ofNullable(systemLogParam.getCharset()).orElse("utf-8");
			// The line count defaults to 300 and is clamped to 1..1000, so 0 gives 1 and 5000
			// gives 1000; the lambda needs the effectively final copy.
			int lineNum = Optional.ofNullable(systemLogParam.getLineNum()).orElse(300);
			lineNum = Math.min(1000, Math.max(1, lineNum));
			int finalLineNum = lineNum;
			FileUtil.readLines(logFile, Charset.forName(charset), (LineHandler) line -> {
				// Once the window is full, the oldest line is dropped before each new one is
				// added, leaving the last finalLineNum lines.
				if (logList.size() >= finalLineNum) {
					logList.remove(0);
				}
				logList.add(line);
			});
		}
		return String.join("\n", logList);
	}
}
