package com.dorribex.core;

public class FrameWorkInfo {
	/**
	 * A compile-time constant, so other classes may inline its value.
	 */
	final static public String version="1.19";

	public static String getVersion() {
		return version;
	}
}
