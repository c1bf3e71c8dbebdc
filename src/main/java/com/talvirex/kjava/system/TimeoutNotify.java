/*
 * A callback interface whose single method receives an int id.
 */
package com.talvirex.kjava.system;

public interface TimeoutNotify {
	public abstract void onTimeoutNotify(int id);
}
