package com.welteren.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies values between beans and JSON objects or maps by field name: a field named like a key
 * takes that key's value, converted to the field's type. Only fields declared on the bean's own
 * class count; static fields are skipped.
 */
public class FieldUtils {

	/**
	 * Bean of clazz filled from the keys of the JSON object text. A nested JSON object fills a
	 * field whose type is itself a bean (also a non-static inner class).
	 */
	public static <T> T convertBeanByJson(Class<T> clazz, String json) throws JSONException {
		return fill(clazz, new JSONObject(json), null);
	}

	/**
	 * Bean of clazz filled from the map's entries (a database row: column name to text).
	 */
	public static <T> T convertBeanByMap(Class<T> clazz, Map<String, Object> map) {
		T bean = newInstance(clazz, null);
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && map.containsKey(field.getName())) {
				set(bean, field, map.get(field.getName()));
			}
		}
		return bean;
	}

	/**
	 * JSON object with one key per field that holds a value.
	 */
	public static JSONObject convertJsonByBean(Object bean) {
		JSONObject json = new JSONObject();
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			try {
				field.setAccessible(true);
				Object value = field.get(bean);
				if (value != null) {
					json.put(field.getName(), value);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return json;
	}

	/**
	 * The bean with its field names as keys, ready to go into a JSON array.
	 */
	public static Object convertBeanKey(Object bean) {
		return convertJsonByBean(bean);
	}

	@SuppressWarnings("unchecked")
	private static <T> T fill(Class<T> clazz, JSONObject json, Object outer) throws JSONException {
		T bean = newInstance(clazz, outer);
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
				continue;
			}
			Object value = json.get(field.getName());
			if (value instanceof JSONObject && Map.class.isAssignableFrom(field.getType())) {
				value = toMap((JSONObject) value);
			} else if (value instanceof JSONObject && !field.getType().isInstance(value)) {
				value = fill(field.getType(), (JSONObject) value, bean);
			}
			set(bean, field, value);
		}
		return bean;
	}

	private static Map<String, Object> toMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String key = String.valueOf(keys.next());
			map.put(key, json.get(key));
		}
		return map;
	}

	private static <T> T newInstance(Class<T> clazz, Object outer) {
		try {
			boolean inner = clazz.getEnclosingClass() != null && !Modifier.isStatic(clazz.getModifiers());
			Constructor<T> constructor = inner ? clazz.getDeclaredConstructor(clazz.getEnclosingClass())
					: clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return inner ? constructor.newInstance(outer) : constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
		}
	}

	/**
	 * Sets the field from value converted to its type; null, JSON null and values that do not
	 * convert leave the field as it is.
	 */
	private static void set(Object bean, Field field, Object value) {
		if (value == null || value == JSONObject.NULL) {
			return;
		}
		Class<?> type = field.getType();
		String text = String.valueOf(value);
		Object converted;
		try {
			if (type.isInstance(value)) {
				converted = value;
			} else if (type == String.class) {
				converted = text;
			} else if (type == Integer.class || type == int.class) {
				converted = Integer.valueOf(text.trim());
			} else if (type == Long.class || type == long.class) {
				converted = Long.valueOf(text.trim());
			} else if (type == Double.class || type == double.class) {
				converted = Double.valueOf(text.trim());
			} else if (type == Float.class || type == float.class) {
				converted = Float.valueOf(text.trim());
			} else if (type == Boolean.class || type == boolean.class) {
				converted = Boolean.valueOf(text.trim());
			} else {
				return;
			}
			field.setAccessible(true);
			field.set(bean, converted);
		} catch (Exception e) {
			// a value of another kind leaves the field unset
		}
	}

}
