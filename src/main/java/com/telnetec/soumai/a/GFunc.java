package com.telnetec.soumai.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Shared helpers: logging, toasts and the values kept in the app's preferences (the stored user
 * id, the location, the message sound switch).
 */
public class GFunc {

	public static void print(String str) {
		Log.d("soumai", str);
	}

	// The JS bridge and the recorder call this off the main thread, so the toast is posted there.
	public static void toast_(final String str, final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("soumai", Context.MODE_PRIVATE);
	}

	// "" when nothing is stored.
	public static String SpGetString(String key, Context context) {
		return sp(context).getString(key, "");
	}

	public static void SpSetString(String key, String value, Context context) {
		sp(context).edit().putString(key, value).commit();
	}

	public static String userId_localGet(Context context) {
		return SpGetString("user_id", context);
	}

	public static void userId_localSet(String user_id, Context context) {
		SpSetString("user_id", user_id, context);
	}
}
