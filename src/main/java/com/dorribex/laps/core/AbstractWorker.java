/*
 * Base for pausable background workers. run() calls prepareWorker once, then loops calling work()
 * while running, and blocks on a shared lock whenever isStartWorkCondition is false. When the loop
 * ends it calls releaseWorker. pause clears the active flag so the loop waits before its next
 * work(); resume and stop set it and call notifyAll to wake the waiting thread, and stop also
 * clears isRunning so the loop exits. Subclasses supply the work, error handling, setup, teardown
 * and a periodic health_monitor run by a Timer.
 */
package com.dorribex.laps.core;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public abstract class AbstractWorker implements Runnable{
	public enum STATE {RUNNING("running"),PAUSED("paused"),STOPPED("stopped");
		private String state;
		
		private STATE(String state) {
			this.state = state;
		}
		public String getValue() {
			return state;
		}
		@Override
		public String toString() {
			return this.state;
		}
	};
	public enum STATUS {SUCCESS("success"),WARNING("warning"),DANGER("danger");
		private final String status;
		
		private STATUS(String status) {
			this.status = status;
		}
		public String getValue() {
			return status;
		}
		@Override
		public String toString() {
			return this.status;
		}
	}
	static Logger abstractLogger = Logger.getLogger(AbstractWorker.class.getName());
	
	/**
	 * Monitor shared by the wait in run and the notifyAll in resume and stop; subclasses reach it
	 * through getLock.
	 */
	private Object lock = new Object();
	private final long DEFAULT_TIMEOUT = 1000;
	
	private long timeout = DEFAULT_TIMEOUT;
	/**
	 * isRunning ends the loop for good, while isActive only gates each pass.
	 */
	private boolean isRunning = true;
	private boolean isActive = true;
	
	protected long helth_mon_interval = 20000;
	protected Timer health_mon_timer = null;
	protected STATE state = STATE.STOPPED;
	protected STATUS status = STATUS.SUCCESS;
	
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		// Zero is accepted; only negative values are rejected.
		if(timeout < 0L)
			throw new IllegalArgumentException("Wrong timeout: " + timeout);
		this.timeout = timeout;
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Continue worker
	 */
	public void resume() {
		synchronized (getLock()) {
			// The flag is set under the lock before notifyAll, so the woken thread sees the
			// condition true when it re-checks.
			isActive = true;
			getLock().notifyAll();
			state = STATE.RUNNING;
			abstractLogger.debug(this.getClass() + " RESUMED");
		}
	}
	
	/**
	 * Pause worker
	 */
	public void pause() {
		// No notify is needed: the loop reads the flag only before its next work(), so a work()
		// call in progress finishes first.
		state = STATE.PAUSED;
		isActive = false;
		abstractLogger.debug(this.getClass() + " PAUSED");
	}
	
	/**
	 * Stop worker
	 */
	public void stop() {
		abstractLogger.debug("Stop called for class" + this.getClass());
		state = STATE.STOPPED;
		// Cleared before waking the loop so the woken thread sees it false and leaves instead of
		// working again.
		isRunning = false;
		if (health_mon_timer != null){
			health_mon_timer.cancel();
		}
		synchronized (getLock()) {
			// Waking with isActive true lets the inner wait loop exit; the STOPPED state then
			// skips work() and the outer loop ends.
			isActive = true;
			getLock().notifyAll();
		}
	}
	
	public void run() {
		try {
			state = STATE.RUNNING;
			// Reset to true, so a worker stopped earlier can run again, and a stop that comes
			// before run begins is overridden.
			isRunning = true;
			prepareWorker();
			
			abstractLogger.debug(this.getClass() + " Prepare worker completed, starting while loop");
			
			while(isRunning()) {
				try {
					synchronized (getLock()) {
						// Re-checked after each wake to guard against spurious wakeups; the return
						// still passes through the finally block.
						while(!isStartWorkCondition()) {
							if(!isRunning()) {
								return;
							}
							getLock().wait();
						}
					}
					// Skips work() when stop lands between leaving the wait and this point.
					if (state != STATE.STOPPED) {
						work();
					}
				} catch (InterruptedException e){
					abstractLogger.error(this.getClass() + " InterruptedException", e);
					handleError(e);
				} catch (Exception t) {
					abstractLogger.error(this.getClass() + " General exception in while loop", t);
					handleError(t);
				}
			}
			abstractLogger.debug("While loop finished for class " + this.getClass() + 
					" isActive:" + isActive + " isRunning:" + isRunning + " state:" + 
					state.toString() + " status:" + status.toString());
			
		} catch (Exception we) {
			abstractLogger.error(this.getClass() + " General exception in while, exiting", we);
			handleError(we);
		} finally {
			try {
				// Prints the current thread's stack trace to standard error on every exit.
				Thread.currentThread().dumpStack();
				abstractLogger.debug("Finally block for class " + this.getClass() + 
						" isActive:" + isActive + " isRunning:" + isRunning + " state:" + 
						state.toString() + " status:" + status.toString());
				state = STATE.STOPPED;
				releaseWorker();
			} catch (Exception we){
				handleError(we);
			}
		}
	}
	
	protected abstract void work() throws Exception;
	protected abstract void handleError(Exception e);
	protected abstract void prepareWorker() throws Exception;
	protected abstract void releaseWorker() throws Exception;
	
	/**
	 * Subclasses may add conditions; any change that should wake a waiting worker must call
	 * notifyAll on getLock(), or the thread keeps waiting.
	 */
	protected boolean isStartWorkCondition() {
		return isActive;
	}
	
	public boolean isActive() {
		return isActive;
	}

	protected Object getLock() {
		return lock;
	}
	
	protected abstract void health_monitor();
	
	protected void setHelthMonInterval(long helth_mon_interval) {
		this.helth_mon_interval = helth_mon_interval;
	}

	protected void startHealthMonitoring () {
		try {
			TimerTask monTask = new TimerTask() {
				public void run() {
					health_monitor();
				}
			};
			health_mon_timer = new Timer();
			// Runs the first check immediately, then every helth_mon_interval ms on the Timer's
			// own thread, concurrently with work(); set the interval before calling this.
			health_mon_timer.scheduleAtFixedRate(monTask,0,helth_mon_interval);
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	public String getState() {
		return state.getValue();
	}

	protected void setState(STATE state) {
		this.state = state;
	}

	public String getStatus() {
		return status.getValue();
	}

	protected void setStatus(STATUS status) {
		this.status = status;
	}

}
