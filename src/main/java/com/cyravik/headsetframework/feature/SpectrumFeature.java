/*
 * Keeps a matrix with one row per item and one column per entry of values, rebuilt whenever either
 * changes, and fills it from updates that notify listeners on the worker thread.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.driver.FrameworkSession;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpectrumFeature extends BaseFeatureData {
	protected double [][] matrix;
	protected double[] values;
	private List<SpectrumFeature.Listener> listeners = new CopyOnWriteArrayList<>();
	private boolean dirty = false;

	public interface Listener {
		void onSpectrumUpdated(SpectrumFeature spectrumFeature);
	}

	public SpectrumFeature(FrameworkSession frameworkSession, String name) {
		super(frameworkSession, name);
	}

	@Override
	protected void sendDidUpdate() {
		mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
	}

	private void notifyListeners() {
		for (SpectrumFeature.Listener l : listeners) {
			l.onSpectrumUpdated(this);
		}
	}

	/**
	 * Copies row by row into the existing matrix under the lock; cells the update does not reach
	 * keep their old values, and an update larger than the matrix throws.
	 */
	public synchronized void updateMatrix(double[][] update) {
		for (int i = 0; i < update.length; i++) {
			System.arraycopy(update[i], 0, matrix[i], 0, update[i].length);
		}

		sendDidUpdate();
	}

	public void setValues(double [] values) {
		this.values = values;
		reallocateMatrix();
	}

	@Override
	public void addItem(String newItem) {
		super.addItem(newItem);
		reallocateMatrix();
	}

	private void reallocateMatrix() {
		// Needs both the column count and at least one row; until then the matrix stays as it was,
		// possibly null.
		if (values == null || getSize() == 0) {
			return;
		}
		int[] dim = { getSize(), values.length };
		// Creates a zero-filled double[rows][cols]; e.g. 3 items and 64 values give a 3 by 64
		// matrix.
		matrix = (double[][]) Array.newInstance(Double.TYPE, dim);
	}
}
