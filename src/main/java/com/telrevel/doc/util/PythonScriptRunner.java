/*
 * Runs Python code supplied at runtime in a separate "python" process and maps its console output
 * into a PythonExecuteResult. executePythonCode appends a classpath template to the user's code in
 * a temp file, passes the function name and JSON arguments on the command line, and reads lines
 * tagged with startFlag from stdout. installRequired pairs the user's code with an install
 * template in the same way. Each template is read once and then kept in a static field, and the
 * temp files are deleted in a finally block.
 */
package com.telrevel.doc.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.SystemPropsUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.apiquery.PythonExecuteResult;
import com.telrevel.doc.flow.rule.NodeFuncParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;

public class PythonScriptRunner {

	/**
	 * Stdout lines beginning with this marker carry the JSON result (code, data, msg); all other
	 * stdout lines are returned as plain output.
	 */
	private static final String startFlag = "[ZY-PY-RESULT]";
	private static String pythonRunCodeMain = null;
	private static String installPythonRequiredCode = null;

	public static void main(String[] args) {
		String s = "def test_function(p1, p2, p3):\n" +
				"    print(\"hello\")\n" +
				"    return f\"{p1+p2} {p2} {p3}\"";
		Map<String, Object> map = new HashMap<>();
		map.put("p1", 1);
		map.put("p2", JSON.parseArray("[2.3,2.1]"));
		map.put("p3", "!");
		PythonExecuteResult f1 = executePythonCode(s, "test_function", null);
		System.out.println(JSON.toJSONString(f1));
	}

	/**
	 * Returns code -3 when the process wrote anything to stderr, -4 when any step throws, and
	 * otherwise the code from the marker line; useTime is set in every case.
	 */
	public static PythonExecuteResult executePythonCode(String pyCode, String functionName, List<NodeFuncParam> funcParams) {
		String funcFilePath = null;
		long startTime = System.currentTimeMillis();
		PythonExecuteResult executeResult = new PythonExecuteResult();
		try {
			Map<String, Object> map = new HashMap<>();
			if (CollectionUtils.isNotEmpty(funcParams)) {
				for (NodeFuncParam funcParam : funcParams) {
					// Values arrive as strings and are converted by declared type: "integer" and
					// "float" become numbers, "array" and "object" are parsed as JSON, anything
					// else stays a string; a value that fails to parse throws and ends in code -4.
					if (Objects.equals(funcParam.getType(), "integer")) {
						map.put(funcParam.getName(), Integer.parseInt(funcParam.getValue()));
					} else if (Objects.equals(funcParam.getType(), "float")) {
						map.put(funcParam.getName(), Float.parseFloat(funcParam.getValue()));
					} else if (Objects.equals(funcParam.getType(), "array")) {
						map.put(funcParam.getName(), JSON.parseArray(funcParam.getValue()));
					} else if (Objects.equals(funcParam.getType(), "object")) {
						map.put(funcParam.getName(), JSON.parseObject(funcParam.getValue()));
					} else {
						map.put(funcParam.getName(), funcParam.getValue());
					}
				}
			}
			funcFilePath = createTempFile(pyCode);
			String funcParamStr = JSON.toJSONString(map);
			// The argument map is serialized twice, so {"p1":1} reaches the script as the JSON
			// string literal "{\"p1\":1}".
			String cmd[] = {"python", funcFilePath, functionName, JSON.toJSONString(funcParamStr)};
			Runtime rt = Runtime.getRuntime();
			Process process = rt.exec(cmd);
			// 获取Python脚本执行后的控制台正常输出
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// 获取Python脚本执行后的报错输出
			BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream(), "gb2312"));
			// Stdout is decoded as UTF-8 and stderr as GB2312; both streams are read to the end
			// before waitFor.
			String msgOut = IoUtil.read(stdout, true);
			String msgErr = IoUtil.read(stderr, true);
			process.waitFor();
			String runCodeFileName = "telrevelRunCode.py";
			if (StringUtils.isNotBlank(msgErr)) {
				// Any stderr text counts as failure, and the temp file path in it is replaced by a
				// fixed file name.
				String message = StringUtils.replace(msgErr, funcFilePath, runCodeFileName);
				executeResult.setCode(-3);
				executeResult.setMsg(message);
			} else {
				StringBuilder ouput = new StringBuilder();
				String[] splits = StringUtils.replace(msgOut, funcFilePath, runCodeFileName).split("\n");
				for (String msg : splits) {
					// When several marker lines appear, each one overwrites code, data and msg, so
					// the last one wins.
					if (msg.startsWith(startFlag)) {
						JSONObject msgJson = JSON.parseObject(msg.substring(startFlag.length()));
						executeResult.setCode(msgJson.getInteger("code"));
						executeResult.setData(msgJson.getString("data"));
						executeResult.setMsg(msgJson.getString("msg"));
					} else {
						ouput.append(msg).append("\n");
					}
				}
				executeResult.setOutput(ouput.toString());
			}
		} catch (Exception e) {
			executeResult.setCode(-4);
			executeResult.setMsg(e.getMessage());
		} finally {
			// 运行结束删除临时文件
			FileUtil.del(funcFilePath);
			executeResult.setUseTime(System.currentTimeMillis() - startTime);
		}
		return executeResult;
	}

	/**
	 * Writes the user's code, two newlines, then the runner template into a uniquely named .py
	 * file in java.io.tmpdir, so the template runs after the user's function is defined; returns
	 * that file's path.
	 */
	private static String createTempFile(String pyCode) throws Exception {
		File installFile = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID() + ".py");
		if (pythonRunCodeMain == null) {
			pythonRunCodeMain = IoUtil.readUtf8(new ClassPathResource("template/pythonRunCodeMain.py").getInputStream());
		}
		pyCode = pyCode + "\n\n" + pythonRunCodeMain;
		FileUtil.writeUtf8String(pyCode, installFile);
		return installFile.getPath();
	}

	/**
	 * Writes the user's code and the install template to two temp files and runs the template with
	 * the code file's path as its argument; stderr text or an exception gives code -1, otherwise
	 * code 0 with stdout as output, with both temp paths replaced by fixed names.
	 */
	public static PythonExecuteResult installRequired(String funcCode) {
		File funcFile = null;
		File installFile = null;
		long startTime = System.currentTimeMillis();
		PythonExecuteResult executeResult = new PythonExecuteResult();
		try {
			if (installPythonRequiredCode == null) {
				installPythonRequiredCode = IoUtil.readUtf8(new ClassPathResource("template/installPythonRequired.py").getInputStream());
			}
			funcFile = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID() + ".py");
			FileUtil.writeUtf8String(funcCode, funcFile);

			installFile = new File(SystemPropsUtil.get("java.io.tmpdir"), IdUtil.simpleUUID() + ".py");
			FileUtil.writeUtf8String(installPythonRequiredCode, installFile);

			String[] cmd = {"python", installFile.getPath(), funcFile.getPath()};
			Runtime rt = Runtime.getRuntime();
			Process process = rt.exec(cmd);
			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream(), "gb2312"));
			String msgOut = IoUtil.read(stdout, true);
			String msgErr = IoUtil.read(stderr, true);
			process.waitFor();
			String installFileName = "telrevelRunInstall.py";
			String funcFileName = "userInputCode.py";
			if (StringUtils.isNotBlank(msgErr)) {
				String message = StringUtils.replace(StringUtils.replace(msgErr, funcFile.getPath(), funcFileName), installFile.getPath(), installFileName);
				executeResult.setCode(-1);
				executeResult.setMsg(message);
			} else {
				String output = StringUtils.replace(StringUtils.replace(msgOut, funcFile.getPath(), funcFileName), installFile.getPath(), installFileName);
				executeResult.setCode(0);
				executeResult.setOutput(output);
			}
		} catch (Exception e) {
			executeResult.setCode(-1);
			executeResult.setMsg(e.getMessage());
		} finally {
			FileUtil.del(funcFile);
			FileUtil.del(installFile);
			executeResult.setUseTime(System.currentTimeMillis() - startTime);
		}
		return executeResult;
	}
}
