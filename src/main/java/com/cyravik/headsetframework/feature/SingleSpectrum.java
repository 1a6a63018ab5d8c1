/*
 * One array of samples, one per item name, plus a gain and a timestamp; update copies new samples
 * in and notifies listeners on the worker thread.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SingleSpectrum extends BaseFeatureData {
	protected double [] values;
	protected double gain;
	protected double timestamp;
	private List<SingleSpectrum.Listener> listeners = new CopyOnWriteArrayList<>();
	private boolean dirty = false;

	public interface Listener {
		void onSampleUpdated(SingleSpectrum singleSpectrum);
	}

	public SingleSpectrum(FrameworkSession frameworkSession, String name) {
		super(frameworkSession, name);
	}

	@Override
	protected void sendDidUpdate() {
		mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
	}

	private void notifyListeners() {
		for (SingleSpectrum.Listener l : listeners) {
			l.onSampleUpdated(this);
		}
	}

	@Override
	public void addItem(String newItem) {
		super.addItem(newItem);
		// Replaces the array with a zeroed one of the new size, so earlier samples are lost.
		values = new double[getSize()];
	}

	/**
	 * Needs at least one addItem call first, and update must hold at least getSize() entries; any
	 * extra entries are ignored.
	 */
	public void update(double timestamp, double[] update) {
		this.timestamp = timestamp;
		System.arraycopy(update, 0, values, 0, getSize());
		sendDidUpdate();
	}

	public void setGain(double gain) {
		this.gain = gain;
	}
}
