/*
 * Sends a usage record by broadcast, but only when the device's survey-mode floating feature is
 * on. getFloatingFeature reads that flag through reflection and yields false if the class or
 * method is missing or anything throws. insertLog then requires the survey write permission and
 * broadcasts the SDK package name, the app package joined with the SDK version code, and an
 * optional method name to one receiver package.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

class SapaLog {
	private static boolean getFloatingFeature() {
		boolean ret = false;
		try {
			Class<?> cls;
			cls = Class.forName("com.samsung.android.feature.SemFloatingFeature");
			Method method = cls.getMethod("getInstance");
			Object instance = method.invoke(null);
			method = cls.getMethod("getBoolean", String.class);
			ret = (Boolean) method.invoke(instance, "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE");
		} catch (Exception e) {
		}
		return ret;
	}

	static void insertLog(Sapa sapa, Context context, String method) {

		if (getFloatingFeature()) {
			// Throws without a message; Sapa.initialize catches it and rethrows with the
			// permission named.
			if (context != null && context.checkCallingOrSelfPermission("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY") != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException();
			ContentValues cv = new ContentValues();

			String apkPkg = sapa.getClass().getPackage().getName();
			// For example, package "com.example.app" and version code 11 give
			// "com.example.app#11".
			String apkVer = context.getPackageName() + "#" + sapa.getVersionCode();
			cv.put("app_id", apkPkg);
			cv.put("feature", apkVer);
			if (method != null)
				cv.put("extra", method);
			Intent surveyIntent = new Intent();
			surveyIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
			surveyIntent.putExtra("data", cv);
			surveyIntent.setPackage("com.samsung.android.providers.context");
			context.sendBroadcast(surveyIntent);
		}
	}
}
