package com.zalbera.springcloud.datasource.druid;

/**
 * The read/write choice of the current thread: DataSourceChoose sets it before a service call,
 * DynamicLoadBeanUtils reads it when picking the data source and resets it.
 */
public class ReadWriteDataSourceDecision {

	private static final ThreadLocal<Boolean> READ = new ThreadLocal<Boolean>();

	public static void markRead() {
		READ.set(Boolean.TRUE);
	}

	public static void markWrite() {
		READ.set(Boolean.FALSE);
	}

	public static void reset() {
		READ.remove();
	}

	public static boolean isChoiceRead() {
		return Boolean.TRUE.equals(READ.get());
	}
}
