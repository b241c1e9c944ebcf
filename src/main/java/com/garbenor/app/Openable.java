/*
 * Lifecycle contract: open is given the ChatApplication, and close takes no arguments.
 */
package com.garbenor.app;

public interface Openable {
	void open(ChatApplication application);
	void close();
}
