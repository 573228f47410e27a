package com.zalbera.springcloud.commonapi.utils.shell;

import com.zalbera.springcloud.commonapi.log.ServerLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.event.Level;

/**
 * shell 脚本
 */
public class ShellUtils {

	private static final ServerLogger logger = new ServerLogger(ShellUtils.class);

	/**
	 * 执行shell命令
	 * @param cmd 命名字符串
	 * @return 返回码
	 */
	public static int execute(String cmd) {
		// Stays 1 when exec itself fails. Otherwise it holds the exit code, even on the error
		// path.
		int retVal = 1;
		Process process = null;
		try {
			// exec(String) splits on whitespace and uses no shell, so pipes and redirects are not
			// interpreted.
			process = Runtime.getRuntime().exec(cmd);
			// Stdout and stderr are drained on their own threads so the child cannot block on a full
			// pipe while waitFor waits.
			new StreamReader(process.getInputStream(), Level.DEBUG).start();
			StreamReader errorReader = new StreamReader(process.getErrorStream(), Level.ERROR);
			errorReader.start();
            retVal = process.waitFor();
            if(process.exitValue()!=0) {
            	errorReader.join();
            	throw new Exception("Execute cmd: " + cmd + ", failed.");
            }
		} catch (Exception e) {
			logger.error(cmd +" occur error:", e);
			return retVal;
		} finally {
			if (null != process) {
				process.destroy(); //assure destroy the process
			}
		}
		return retVal;
	}
	
	/**
	 * 执行shell命令并获取执行结果
	 * @param cmd 命令字符串
	 * @return 标准输出内容，执行失败时返回null
	 */
	public static String executeAndRead(String cmd) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			
			// Stderr is drained on its own thread while stdout is read fully before waitFor. Lines are
			// joined with no separator.
			StreamReader errorReader = new StreamReader(process.getErrorStream(), Level.ERROR);
			errorReader.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			StringBuffer sb = new StringBuffer();
			while((line = br.readLine()) != null) {
				sb.append(line);
			}
            
            process.waitFor();
            if(process.exitValue() != 0) {
            	errorReader.join();
            	throw new Exception("Execute cmd: " + cmd + ", failed.");
            }
            
            return sb.toString();
		} catch (Exception e) {
			logger.error(cmd +" occur error:", e);
			// Null for any failure, including a non-zero exit.
			return null;
		} finally {
			if (null != process) process.destroy(); //assure destroy the process
		}
	}
}
