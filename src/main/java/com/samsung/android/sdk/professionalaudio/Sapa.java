/*
 * Entry point of the audio SDK. initialize checks, in order: usage logging on the first call,
 * vendor, native library, framework API level, and audio-record permission. Any failure throws
 * before state changes. Only when all pass does it mark the SDK initialized, keep a weak reference
 * to the context and ask a monitor service to start. isFeatureEnabled answers capability queries,
 * partly from the framework version and otherwise from a SapaFeature held in a static field that
 * every constructor replaces.
 */
package com.samsung.android.sdk.professionalaudio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.lang.ref.WeakReference;

public final class Sapa implements SsdkInterface {
	/**
	 * Ids passed to isFeatureEnabled: 10 to 12 are enabled by framework version, and the others
	 * are answered by SapaFeature.
	 */
	public static final int SUPPORT_LOW_LATENCY = 1;
	public static final int SUPPORT_MID_LATENCY = 2;
	public static final int SUPPORT_HIGH_LATENCY = 3;
	public static final int SUPPORT_CAPTURE_DEVICE = 4;
	public static final int SUPPORT_DUMMY = 5;
	public static final int SUPPORT_PLAYBACK_DEVICE = 6;
	public static final int SUPPORT_BOOST_MODE = 7;
	public static final int SUPPORT_SAMPLE_RATE_48000 = 8;
	public static final int SUPPORT_SAMPLE_RATE_44100 = 9;
	public static final int SUPPORT_IN_OUT_PORTS = 10;
	public static final int SUPPORT_IDLE_POWER_SAVING_MODE = 11;
	public static final int SUPPORT_INTERNAL_CLIENT = 12;

	static final int SUPPORT_RESERVED = 0;

	/**
	 * A weak reference, so the SDK does not keep the Context alive; getContext returns null once
	 * it is collected or before initialize succeeds.
	 */
	private static WeakReference<Context> mContext = null;
	static boolean mIsInitialized = false;

	private static SapaFeature mFeature = null;

	public Sapa() {
		mFeature = new SapaFeature();
	}

	@Override
	public int getVersionCode() {
		return 11;
	}

	@Override
	public String getVersionName() {
		return "2.1.5";
	}

	int getFrameworkVersionCode() {
		return SapaServiceInternal.getFrameworkVersionCode();
	}

	@Override
	public void initialize(Context context) throws SsdkUnsupportedException, IllegalArgumentException {
		if (context == null)
			throw new IllegalArgumentException("The context is not vaild parameter");

		try {
			// Logging happens only before the first successful initialize; a SecurityException
			// from it is rethrown with a message naming the required permission.
			if (!mIsInitialized)
				SapaLog.insertLog(this, context, null); // Do not call insertLog only if already SDK was initialized.
		} catch (SecurityException e) {
			throw new SecurityException("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission is required.");
		}

		// Error code 0 marks a device from another vendor; every other unsupported case below uses
		// 1.
		if (SsdkVendorCheck.isSamsungDevice() == false)
			throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", 0);

		// Any failure to load the native library, including Errors, becomes
		// SsdkUnsupportedException with code 1.
		try {
			// load the native library
			System.loadLibrary("apa_jni");
		} catch (UnsatisfiedLinkError e) {
			throw new SsdkUnsupportedException("Not Support JAM", 1);
		} catch (Exception e) {
			throw new SsdkUnsupportedException("Not Support JAM.", 1);
		} catch (Throwable e) {
			throw new SsdkUnsupportedException("Not Support JAM", 1);
		}

		// check framework version
		if (SapaServiceInternal.isAPILevelAllowed() == false)
			throw new SsdkUnsupportedException("Your sdk version is NOT allowed", 1);

		// check permission
		if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException(Manifest.permission.RECORD_AUDIO + " permission is required.");

		// Set only after every check has passed; a later failing call does not clear an earlier
		// success.
		mIsInitialized = true;
		mContext = new WeakReference<Context>(context);

		// to start jam monitor
		try {
			// Failure to start the monitor service is ignored, and initialize still succeeds.
			Intent intent = new Intent();

			intent = intent.setComponent(new ComponentName("com.samsung." + "android.sdk.professionalaudio.utility.jammonitor", "com.samsung." + "android.sdk.professionalaudio.utility.jammonitor.JamMonitorService"));

			intent.setAction("com." + "samsung.android.sdk.professionalaudio.action." + "START_MONITOR");

			context.startService(intent);
		} catch (Exception e) {

		} catch (Throwable e) {

		}
	}

	static Context getContext() {
		if (mContext != null)
			return mContext.get();
		return null;
	}

	@Override
	public boolean isFeatureEnabled(int type) {
		// A version-gated feature below its version falls through to SapaFeature rather than
		// returning false; for example, SUPPORT_IN_OUT_PORTS at framework version 1 is decided
		// there.
		switch (type) {
			case SUPPORT_IN_OUT_PORTS: if (getFrameworkVersionCode() >= 2) return true; break;
			case SUPPORT_IDLE_POWER_SAVING_MODE: if (getFrameworkVersionCode() >= 3) return true; break;
			case SUPPORT_INTERNAL_CLIENT: if (getFrameworkVersionCode() >= 4) return true; break;
		}

		// Recreates the shared feature object if it is absent.
		if (mFeature == null)
			mFeature = new SapaFeature();

		if (mFeature != null)
			return mFeature.isFeatureEnabled(type);
		return false;
	}
}
