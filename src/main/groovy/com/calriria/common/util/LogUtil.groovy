/*
 * Static log helpers for the utility classes, written through slf4j.
 */
package com.calriria.common.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LogUtil {

	private static Logger log = LoggerFactory.getLogger(LogUtil.class)

	static void logError(String message) {
		log.error(message)
	}

	static void logWarn(String message) {
		log.warn(message)
	}
}
