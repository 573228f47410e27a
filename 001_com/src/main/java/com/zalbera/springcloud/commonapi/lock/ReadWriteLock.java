/*
 * Pairs a read lock and a write lock as java.util.concurrent Lock objects.
 */
package com.zalbera.springcloud.commonapi.lock;

import java.util.concurrent.locks.Lock;

public interface ReadWriteLock {

	public Lock readLock();
	
	public Lock writeLock();
	
}
