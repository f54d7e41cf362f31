/*
 * Interprets a server reply delivered in a handler Message, returning a status string and showing
 * a short toast for each error case. A what of -1 means the request failed; otherwise obj is
 * parsed as JSON with code and data fields.
 */
package com.welteren.gcd10000.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;

import org.json.JSONObject;

public class DataUtils {
	private static final String TAG = DataUtils.class.getSimpleName();

	/**
	 * @return -1: param error; -2: server or data exception; 0 when the
	 *         response can't be parsed; otherwise the response data
	 */
	public static String alert(Context context, Message msg) {
		String flag = "0";
		Resources resources = context.getResources();
		if (msg.what == -1) {
			Toast.makeShort(context,
					resources.getString(R.string.server_data_exception));
			flag = "-2";
			return flag;
		} else {
			try {
				String result = msg.obj.toString();
				JSONObject jObject = new JSONObject(result);
				String code = jObject.optString("code");
				String data = jObject.optString("data");
				// Any reply not caught by the branches below returns its data field; for example
				// code 1 with data "ok" returns "ok", while code 1 with data "1" becomes -1.
				flag = data;
				if ("-1".equals(code)) {
					flag = "-2";
					Toast.makeShort(context,
							resources.getString(R.string.data_exception));
					return flag;
				} else {
					if ("1".equals(code)) {
						if ("1".equals(data)) {
							flag = "-1";
							Toast.makeShort(context,
									resources.getString(R.string.param_error));
						}
					} else {
						if ("0".equals(data)) {
							flag = "0";
						}
					}
				}
			} catch (Exception e) {
				// A null obj or malformed JSON lands here and yields "0".
				Log.e(TAG, e.toString(), e);
				flag = "0";
			}
		}
		return flag;
	}
}
