package com.dravivik.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of settings objects whose values can be reset to their defaults.
 */
public abstract class PreferencesObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param applyDefaults true to call setDefaults() on construction
	 */
	protected PreferencesObject(boolean applyDefaults) {
		if (applyDefaults) setDefaults();
	}

	/**
	 * Restores the default values; subclasses override and call super.
	 */
	protected void setDefaults() {
	}

	/**
	 * Copies the value of every instance field, declared by this object's class or any superclass
	 * below PreferencesObject, from source into this object.
	 *
	 * @param source an instance of this object's class
	 * @throws IllegalAccessException
	 */
	public void setFieldValues(Object source) throws IllegalAccessException {
		for (Class c = getClass(); c != PreferencesObject.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) continue;
				field.setAccessible(true);
				field.set(this, field.get(source));
			}
		}
	}
}
