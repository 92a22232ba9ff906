/*
 * Key and value of one extra directive listed in CacheControl.extensions.
 */
package com.dorribex.web;

public @interface CacheControlExtension {
	String key();

	String value();
}
