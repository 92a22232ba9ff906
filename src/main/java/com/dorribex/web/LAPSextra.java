/*
 * Method flags read by AuthFilter: allowMobile makes it validate the cookie token with audience
 * "mobile" instead of "general".
 */
package com.dorribex.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface LAPSextra {

	// disable CSRF check
	boolean noCSRFCheck() default false;
	boolean allowMobile() default false;


}
