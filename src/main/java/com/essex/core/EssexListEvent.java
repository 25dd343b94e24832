package com.essex.core;

/**
 * Runs after every change of an EssexListView.
 */
public interface EssexListEvent
{
	/**
	 * Called once per change, on the thread that made the change.
	 */
	void handle();
}
