/*
 * A callback interface whose single method receives one string.
 */
package com.talvirex.kjava.net;

public interface NetNotifier {
	public abstract void onNotify(String info);
}
