/*
 * Reads the CacheControl annotation of each resource method when the method is registered. It
 * turns the annotation once into a Cache-Control string through the JAX-RS CacheControl class,
 * then registers a response filter for that method which writes the string on every response.
 * Methods without the annotation get no filter.
 */
package com.dorribex.web;

import java.util.Arrays;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;

/**
 * Sets the Cache-Control header of every resource method annotated with @CacheControl.
 */
public class CacheFilterFactory implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		CacheControl cc = resourceInfo.getResourceMethod().getAnnotation(CacheControl.class);
		if (cc != null) {
			// The header is built once per method here, not per request, so the lambda only
			// captures the finished string.
			String header = toHeader(cc);
			context.register((ContainerResponseFilter) (ContainerRequestContext request, ContainerResponseContext response) -> response.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, header));
		}
	}

	static String toHeader(CacheControl cc) {
		javax.ws.rs.core.CacheControl result = new javax.ws.rs.core.CacheControl();
		result.setNoTransform(cc.noTransform());
		result.setPrivate(cc._private());
		result.getPrivateFields().addAll(Arrays.asList(cc.privateFields()));
		result.setNoCache(cc.noCache());
		result.getNoCacheFields().addAll(Arrays.asList(cc.noCacheFields()));
		result.setNoStore(cc.noStore());
		result.setMustRevalidate(cc.mustRevalidate());
		result.setProxyRevalidate(cc.proxyRevalidate());
		result.setMaxAge(cc.maxAge());
		result.setSMaxAge(cc.sMaxAge());
		// Each extension becomes a key/value directive in a map, so a repeated key keeps its last
		// value.
		for (CacheControlExtension extension : cc.extensions()) {
			result.getCacheExtension().put(extension.key(), extension.value());
		}
		return result.toString();
	}
}
