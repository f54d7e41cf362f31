package com.lingdian.common.tools.util;

import com.welteren.gcd10000.utils.AppException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * General helpers shared by the app: the empty test used everywhere and hex output.
 */
public class Tools {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * null, a blank string, an empty collection, map or array is empty. Numbers and booleans are
	 * empty only when null, so 0 and false count as values.
	 */
	public static boolean isEmpty(Object vo) {
		if (vo == null) {
			return true;
		}
		if (vo instanceof CharSequence) {
			return vo.toString().trim().length() == 0;
		}
		if (vo instanceof Collection) {
			return ((Collection<?>) vo).isEmpty();
		}
		if (vo instanceof Map) {
			return ((Map<?, ?>) vo).isEmpty();
		}
		if (vo.getClass().isArray()) {
			return Array.getLength(vo) == 0;
		}
		return false;
	}

	/**
	 * Upper-case hex text of the bytes, two characters a byte.
	 */
	public static String parseBytesToHex(byte[] data) throws AppException {
		if (data == null) {
			throw new AppException("no data to convert");
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
