/*
 * Wraps one slf4j logger per class. The plain forms pass the message straight through. The
 * key/message/type debug form builds "key: msg" and formats it with ServerLoggerUtil.formInfo
 * under the type. The parent-log form first appends the parent log id to the message and then
 * takes that same path.
 */
package com.zalbera.springcloud.commonapi.log;

import com.zalbera.springcloud.commonapi.utils.log.ServerLoggerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server log over slf4j. The key/type forms go through ServerLoggerUtil's log format.
 */
public class ServerLogger {

	private final Logger logger;

	public ServerLogger(Class<?> clazz) {
		this.logger = LoggerFactory.getLogger(clazz);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String key, String msg, String type) {
		// Checked first, so the concatenation and formatting are skipped entirely when debug is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug(ServerLoggerUtil.formInfo(type, key + ": " + msg));
		}
	}

	public void debug(String key, String msg, String type, String parentLogId) {
		debug(key, msg + " (Parent-LogId: " + parentLogId + ")", type);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
}
