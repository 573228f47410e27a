/*
 * Single-method contract for objects that can free a held lock.
 */
package com.zalbera.springcloud.commonapi.lock;

public interface Releasable {
	
	/**
	 * 释放锁
	 */
	public void release();
}
