/*
 * Lazily creates one shared P2PHandler inside the synchronized getInstance, so concurrent first
 * calls all receive the same object.
 */
package com.welteren.gcd10000.core;

public class P2PHandler {

	/** 标记 **/
	static final String TAG = "SDK";

	/** 实例对象 **/
	private static P2PHandler manager = null;

	/**
	 * 获取实例对象
	 */
	public static synchronized P2PHandler getInstance() {
		if (null == manager) {
			synchronized (P2PHandler.class) {
				manager = new P2PHandler();
			}
		}
		return manager;
	}

	/**
	 * Private, so other classes must obtain the instance through getInstance.
	 */
	private P2PHandler() {
	}
}
