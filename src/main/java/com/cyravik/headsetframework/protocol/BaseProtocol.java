package com.cyravik.headsetframework.protocol;

import com.cyravik.headsetframework.driver.FrameworkSession;

/**
 * Holds the session and log tag shared by the protocol implementations.
 */
public abstract class BaseProtocol {
	protected final FrameworkSession connection;
	protected final String tag;

	/**
	 * Subclasses log under tag and reach the device through this shared session.
	 */
	public BaseProtocol(final FrameworkSession connection, final String tag) {
		this.connection = connection;
		this.tag = tag;
	}
}
