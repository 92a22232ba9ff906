package com.dorribex.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies the field values of one model onto another, leaving out null values and fields marked @NotCopy, so that
 * a partial update keeps what it does not send.
 */
public class NullAwareBeanUtilsBean {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface NotCopy {
	}

	public void copyProperties(Object dest, Object orig) throws IllegalAccessException {
		for (Class<?> claz = orig.getClass(); claz != null && claz != Object.class; claz = claz.getSuperclass()) {
			for (Field field : claz.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.isAnnotationPresent(NotCopy.class)) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(orig);
				if (value != null) {
					field.set(dest, value);
				}
			}
		}
	}
}
