/*
 * Holds the fixed-point formats given at construction plus a chosen format and a values table,
 * both null until set. sendDidUpdate posts the listener loop to the session's worker thread, so
 * listeners run there, and the copy-on-write list lets that loop run while listeners are added or
 * removed.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FormattedDataFeature extends FeatureActive{
	private final List<FixedPointFormat> formats;
	FixedPointFormat format = null;
	double [][] values = null;
	private List<FormattedDataFeature.Listener> listeners = new CopyOnWriteArrayList<>();

	public interface Listener {
		void onFormattedDataUpdated(FormattedDataFeature formattedDataFeature);
	}

	protected FormattedDataFeature(FrameworkSession frameworkSession, List<FixedPointFormat> formats) {
		super(frameworkSession);
		this.formats = formats;
	}

	@Override
	protected void sendDidUpdate() {
		mFrameworkSession.getWorkerThread().post(() -> notifyListeners());
	}

	private void notifyListeners() {
		for (FormattedDataFeature.Listener l : listeners) {
			l.onFormattedDataUpdated(this);
		}
	}
}
