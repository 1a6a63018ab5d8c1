/*
 * Tracks a logger's state, starting at STOPPED, and hands listener callbacks to the session's
 * worker thread whenever sendDidUpdate is called.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoggerFeature extends FeatureActive {
	private LoggerState state = LoggerState.STOPPED;
	private List<Listener> listeners = new CopyOnWriteArrayList<>();

	public interface Listener {
		void onLoggerUpdated(LoggerFeature loggerState);
	}

	protected LoggerFeature(FrameworkSession frameworkSession) {
		super(frameworkSession);
	}

	@Override
	protected void sendDidUpdate() {
		// Posting returns at once, so the caller never waits on listener code and listeners never
		// run on the caller's thread.
		mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
	}

	private void notifyListeners() {
		for (Listener l : listeners) {
			l.onLoggerUpdated(this);
		}
	}

	/**
	 * One running state, one stopped state and three error states, each paired with a readable
	 * description kept in the constant.
	 */
	public enum LoggerState {
		STOPPED("Stopped"),
		RUNNING("Running"),
		ERROR_DUPLICATE_REGISTER("Register specified more than once"),
		ERROR_OPENING_LOGFILE("Error opening logfile"),
		ERROR_WRITING_LOGFILE("Error writing logfile");

		private final String description;

		LoggerState(String description) {

			this.description = description;
		}
	}
}
