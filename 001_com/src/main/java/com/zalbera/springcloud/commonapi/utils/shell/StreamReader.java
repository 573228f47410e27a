/*
 * Drains a process stream on its own thread, line by line. Each line is logged at debug level,
 * only while debug is enabled, or at error level, depending on the given level, and is appended to
 * a buffer with no separator. Lines for any other level are only buffered.
 */
package com.zalbera.springcloud.commonapi.utils.shell;

import com.zalbera.springcloud.commonapi.log.ServerLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.event.Level;

/**
 * 输入流读取线程，主要功能:<br>
 * 1.保证shell的顺利执行，否则将造成阻塞;<br>
 * 2.根据日志级别输出流内容
 */
public class StreamReader extends Thread {

	private InputStream is = null;
	private BufferedReader br = null;
	private Level lv;
	private StringBuffer sb;

	private static final ServerLogger logger = new ServerLogger(StreamReader.class);

	public StreamReader(InputStream is, Level lv) {
		this.is = is;
		this.lv = lv;
	}

	@Override
	public void run() {
		try {
			br = new BufferedReader(new InputStreamReader(is));
			sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				if(logger.isDebugEnabled() && lv.toString().equalsIgnoreCase(Level.DEBUG.toString()))
					logger.debug(line);
				else if(Level.ERROR.toString().equalsIgnoreCase(lv.toString())) {
					logger.error(line);
				}
				sb.append(line);
			}
		} catch (IOException ioe) {
			logger.error(ioe.getMessage());
		} finally {
			try {
				if (null != br)
					br.close();
			} catch (IOException e) {
				br = null;
			}
		}
	}

	/**
	 * Null until run starts, and the content is complete only once the thread has finished, for
	 * example after join.
	 */
	public StringBuffer getResult() {
		return this.sb;
	}
}
