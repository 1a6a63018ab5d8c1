/*
 * Abstract feature base holding a fixed name, a growing list of item names, three display labels
 * and a minimum and maximum, all set through plain setters that notify no one; subclasses size
 * their own data storage from getSize.
 */
package com.cyravik.headsetframework.feature;

import com.cyravik.headsetframework.api.FeatureActive;
import com.cyravik.headsetframework.driver.FrameworkSession;

import java.util.ArrayList;

public abstract class BaseFeatureData extends FeatureActive {
	final protected String name;
	protected ArrayList<String> items = new ArrayList<>();
	protected String primaryLabel;
	protected String secondaryLabel;
	protected String tertiaryLabel;
	protected double minimum;
	protected double maximum;

	protected BaseFeatureData(FrameworkSession frameworkSession, String name) {
		super(frameworkSession);
		this.name = name;
	}

	public int getSize() {
		return items.size();
	}

	/**
	 * Duplicates are appended too; subclasses override this to resize their storage after each
	 * add.
	 */
	public void addItem(String newItem) {
		items.add(newItem);
	}

	public void setPrimaryLabel(String label) {
		primaryLabel = label;
	}

	public void setSecondaryLabel(String label) {
		secondaryLabel = label;
	}

	public void setTertiaryLabel(String label) {
		tertiaryLabel = label;
	}

	public void setMinimum(double min) {
		minimum = min;
	}

	public void setMaximum(double max) {
		maximum = max;
	}
}
