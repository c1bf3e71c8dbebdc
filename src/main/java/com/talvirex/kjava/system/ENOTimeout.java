/*
 * Runs a one-shot timer on its own thread. start records a deadline and launches run, which wakes
 * every 50 ms and calls onTimeoutNotify(id) on that thread once the deadline has passed. cancel
 * raises a flag and blocks until run has ended, so no notification arrives after cancel returns.
 */
package com.talvirex.kjava.system;

public class ENOTimeout implements Runnable {
	public ENOTimeout(TimeoutNotify notifier, int id) {
		m_notifier = notifier;
		m_id = id;
		m_running = false;
		m_cancel = false;
		m_timeout = 0;
	}

	// if timeout, notify notifier
	public static final void wakeupAfter(TimeoutNotify notifier, int id,
			long timeout) {
		ENOTimeout tm = new ENOTimeout(notifier, id);
		tm.start(timeout);
	}

	public void run() {
		while (!m_cancel) {
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception e) {
			}

			// The strict comparison plus 50 ms polling means the notice can arrive up to about 50
			// ms after the deadline.
			if (System.currentTimeMillis() > m_timeout) {
				if (m_notifier != null)
					m_notifier.onTimeoutNotify(m_id);

				break;
			}
		}
		m_running = false;
	}

	public boolean start(long nTimeout) {
		boolean bRtn = true;
		// Returns false without starting a thread while an earlier run is still active, or when
		// the timeout is zero or negative.
		if (m_running || nTimeout <= 0) {
			bRtn = false;
			return bRtn;
		}

		Thread waitThread = new Thread(this);
		m_running = true;
		m_cancel = false;
		m_timeout = System.currentTimeMillis() + nTimeout;
		waitThread.start();
		return bRtn;
	}

	//此线程一次性
	public void cancel() {
		m_cancel = true;
		while (m_running) {
			try {
				Thread.currentThread().sleep(50);
			} catch (Exception e) {
			}
		}
		return;
	}

	private TimeoutNotify m_notifier;
	private int m_id;
	private volatile boolean m_running;
	private volatile boolean m_cancel;
	private long m_timeout;
}
