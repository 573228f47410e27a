package com.zalbera.springcloud.commonapi.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.Date;

/**
 * JSON conversion. Dates are written as epoch milliseconds, as Jackson writes them, and read from
 * milliseconds or from text; so the generic maps that Jackson binds turn into entities.
 */
public class GsonUtil {

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
				JsonPrimitive value = json.getAsJsonPrimitive();
				return value.isNumber() ? new Date(value.getAsLong()) : DateUtil.formdate(value.getAsString());
			})
			.create();

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	/**
	 * The result is typed by the caller, so an object's own getClass() can be passed.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJson(String json, Class<?> clazz) {
		return (T) GSON.fromJson(json, clazz);
	}
}
