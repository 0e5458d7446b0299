/*
 * Stand-in for the TM host's logger factory: hands each call on to the slf4j logger of the class.
 */
package org.bravibex.tm.core.foundation.logger;

import java.lang.reflect.Proxy;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> type) {
		org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(type);
		return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
			(proxy, method, args) -> method.invoke(logger, args));
	}
}
