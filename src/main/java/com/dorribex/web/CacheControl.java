/*
 * Runtime method annotation whose members mirror HTTP Cache-Control directives. Flags default to
 * false, field lists to empty, and both age values to -1; extra directives go in extensions.
 */
package com.dorribex.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CacheControl {
	boolean _private() default false;

	String[] privateFields() default {};

	boolean noCache() default false;

	String[] noCacheFields() default {};

	boolean noStore() default false;

	boolean noTransform() default false;

	boolean mustRevalidate() default false;

	boolean proxyRevalidate() default false;

	int maxAge() default -1;

	int sMaxAge() default -1;

	CacheControlExtension[] extensions() default {};
}
