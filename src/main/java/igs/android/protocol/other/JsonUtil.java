/*
 * Wraps Gson to turn objects into JSON and to parse JSON into a GenericBean, any Type or a Class.
 * Each call builds a new Gson instance. Syntax errors are logged with the target type and the JSON
 * on one line, and the parse methods then return null instead of throwing.
 */
package igs.android.protocol.other;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import igs.android.protocol.bean.shared.GenericBean;
import igs.android.protocol.tool.LogTool;

import java.lang.reflect.Type;

/**
 * json处理工具类
 */
public class JsonUtil {
	/**
	 * 转换成不转义HTML字符的Json格式串
	 */
	public static String toJson(Object obj) {
		return new GsonBuilder().disableHtmlEscaping().create().toJson(obj);
	}

	/**
	 * 将json转换成GenericBean
	 * @see GenericBean
	 * @return GenericBean<T> 如果转换失败，返回null
	 */
	public static <T> GenericBean<T> parseGenericBean(final String json, final Type type) {
		GenericBean<T> genericBean = null;
		// A null json is logged and null returned without calling Gson.
		if (null == json) {
			LogTool.printException("json转换发生异常！json为null。==type::" + type);
		}
		else {
			try {
				genericBean = new Gson().fromJson(json, type);
			} catch (JsonSyntaxException e) {
				// Newlines are removed so the JSON fits on one log line.
				LogTool.printException("json转换发生异常！==type::" + type + "==\rjson::"
						+ json.replace("\n", ""),e);
			}
		}
		return genericBean;
	}

	/**
	 * 将json转换成指定类型
	 * @param type (typeof(T))
	 * @return T 如果转换失败，返回null
	 */
	public static <T> T parseJson(final String json, final Type type) {
		T t = null;
		try {
			// Unlike parseGenericBean, a null json goes straight to Gson, whose fromJson returns
			// null for null input.
			t = new Gson().fromJson(json, type);
		} catch (JsonSyntaxException e) {
			if (null == json) {
				LogTool.printException("json转换发生异常！json为null====" + type,e);
			} else {
				LogTool.printException("json转换发生异常！====" + type + "==\r"
						+ json.replace("\n", ""),e);
			}
		}
		return t;
	}

	/**
	 * 将json转换成指定类型
	 * @param clazz (typeof(T))
	 * @return T 如果转换失败，返回null
	 */
	public static <T> T parseJsonToClass(final String json, final Class<T> clazz) {
		T t = null;
		try {
			t = new Gson().fromJson(json, clazz);
		} catch (JsonSyntaxException e) {
			if (null == json) {
				LogTool.printException("json转换发生异常！json为null====" + clazz,e);
			} else {
				LogTool.printException("json转换发生异常！====" + clazz + "==\r"
						+ json.replace("\n", ""),e);
			}
		}
		return t;
	}

}
