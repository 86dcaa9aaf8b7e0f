/*
 * Builds the list of audio plugins available to the calling app. A built-in entry for the app's
 * own module always comes first. Then, for each service that answers the plugin PICK intent, the
 * service label is split on ";" into meta-data keys, each key is looked up in the owning app's
 * manifest meta-data, and a value with at least six ";"-separated fields becomes a SapaPluginInfo.
 * From API 24, only entries whose package is the caller's own are added.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PluginManager {
	PackageManager mPackageManager = null;

	private String mCallerPackageName = null;

	public PluginManager(Context context) {
		mPackageManager = context.getPackageManager();
		mCallerPackageName = context.getPackageName();
	}

	public List<SapaPluginInfo> getPluginList() {
		List<SapaPluginInfo> list = new ArrayList<SapaPluginInfo>();

		// add internal client
		SapaPluginInfo internalPin = new SapaPluginInfo(PluginManager.DEFAULT_PLUGIN_NAME, 0, "UNKNOWN", mCallerPackageName, PluginManager.DEFAULT_PLUGIN_MODULE_FILENAME, null, "the module what you made");
		list.add(internalPin);

		// find outside plugins
		// add outside plugins in to a valid plugin list
		Intent intent = new Intent();
		intent.setAction("com.samsung.android.sdk.professionalaudio.plugin.PICK");

		List<ResolveInfo> services = mPackageManager.queryIntentServices(intent, 0);

		ServiceInfo sInfo;
		ApplicationInfo aInfo;
		Iterator<ResolveInfo> iter = services.iterator();
		if (iter != null) {
			while (iter.hasNext()) {
				ResolveInfo info = iter.next();
				if (info == null) continue;
				// The label is used as a ";"-separated list of meta-data keys, not as display
				// text; a label "a;b" looks up keys a and b separately.
				String metaString = info.serviceInfo.loadLabel(mPackageManager).toString();
				if (metaString == null) continue;
				String metaStrings[] = metaString.split(META_DATA_SEPERATOR);
				if (metaStrings == null) continue;
				for (String strMeta : metaStrings) {
					// Any failure in this block, such as a missing package or a version field that
					// is not a number, skips only the current key.
					try {
						sInfo = info.serviceInfo;
						String pluginPackageName = sInfo.applicationInfo.packageName;
						aInfo = mPackageManager.getApplicationInfo(pluginPackageName, PackageManager.GET_META_DATA);
						if (aInfo == null) continue;
						Bundle metadata = aInfo.metaData;
						if (metadata == null) continue;
						String string = metadata.getString(strMeta);
						// add item to list
						if (string != null) {
							String var[] = string.split(META_DATA_SEPERATOR);
							// Fields are version;versionName;name;module;arguments;explanation.
							// For example "3;1.2;Echo;libecho.so;-x;Delay" gives version 3 and
							// name Echo. Fields past the sixth are ignored, and fewer than six
							// skip the key.
							if (var != null && var.length >= PLUGIN_TYPE_MAX_INDEX) {
								int version = Integer.parseInt(var[VERSION_INDEX]);
								String name = var[NAME_INDEX];
								String vname = var[VERSION_NAME_INDEX];
								String moduleFile = var[MODULE_FILENAME_INDEX];
								String explanation = var[EXPLANATION_INDEX];
								String args = var[SETUP_ARGUMENTS_INDEX];
								SapaPluginInfo pin = null;
								// disallow external plugins on SDK >=24
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || pluginPackageName.equals(mCallerPackageName)) {
									pin = new SapaPluginInfo(name, version, vname, pluginPackageName, moduleFile, args, explanation);
									list.add(pin);
								}
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
					} catch (Exception e) {
					}
				}
			}
		}
		return list;
	}

	static final String DEFAULT_PLUGIN_NAME = "CUSTOM";
	static final String DEFAULT_PLUGIN_MODULE_FILENAME = "libwave.so";

	private static final String META_DATA_SEPERATOR = ";";

	/**
	 * Positions of the fields within a meta-data value; PLUGIN_TYPE_MAX_INDEX is the minimum field
	 * count, not a position.
	 */
	protected static final int VERSION_INDEX = 0;
	protected static final int VERSION_NAME_INDEX = 1;
	protected static final int NAME_INDEX = 2;
	protected static final int MODULE_FILENAME_INDEX = 3;
	protected static final int SETUP_ARGUMENTS_INDEX = 4;
	protected static final int EXPLANATION_INDEX = 5;
	protected static final int PLUGIN_TYPE_MAX_INDEX = 6;
}
