/*
 * Thin wrapper that lets InputQueue lock and unlock one ReentrantLock through two plain calls.
 */
package app.input;

import java.util.concurrent.locks.ReentrantLock;

public class LockGuard {
	private ReentrantLock lock  = null;
	public LockGuard() {
		lock = new ReentrantLock();
	}
	public void lock() {
		this.lock.lock();
	}
	public void unlock() {
		lock.unlock();
	}
}
