/*
 * Client-side handle for one processing module run by the native audio service. The constructor
 * chooses the module, either the app's own libwave.so or a plugin's module and setup arguments,
 * and derives a per-process unique name and id. init sends init_client and then start_client, then
 * picks up the client name used to match ports. The command, stream, activation and query methods
 * refuse to work unless the reference count kept by incRef and decRef is positive, so incRef must
 * come before init. Listeners are registered with SapaServiceInternal under this object's id.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SapaProcessor {
	/**
	 * Ids start at pid times this value; pid 1234 gives a first id of 123401.
	 */
	private static final int MAXIUM_OBJECT_COUNT_PER_PROCESS = 100;
	private static final String TAG = "SapaProcessor";
	/**
	 * Static and shared by every instance; seeded on first construction and incremented for each
	 * new processor.
	 */
	private static int mObjectIdSeed = 0;
	private int mObjectId = 0;
	private String mName;
	private String mPackageName = null;
	private String mPluginPackageName = null;
	private String mModuleFileName = null;
	private String mArgs = null;
	/**
	 * Number of current users; commands are refused while it is zero or below.
	 */
	private volatile int mRefCount = 0;
	/**
	 * Prefix of this client's port names, read as "client:port"; it starts equal to mName and may
	 * be replaced after start_client.
	 */
	private String mJackClientName = null;
	private StatusListener mStatusListener = null;

	/**
	 * Matches the full name exactly; client "pkg_123401" and name "in1" match port
	 * "pkg_123401:in1". Returns null when nothing matches or when there is no service instance.
	 */
	public SapaPort getPort(String name) throws AndroidRuntimeException {
		SapaPort ret = null;

		SapaServiceInternal si = null;
		si = SapaServiceInternal.getInstance();
		if (si != null) {
			List<SapaPort> list = si.getAllPort();
			for (SapaPort port : list) {
				if (port.getFullName().contentEquals(mJackClientName + ":" + name)) {
					ret = port;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null rather than an empty list when no port belongs to this client.
	 */
	public List<SapaPort> getPorts() throws AndroidRuntimeException {
		List<SapaPort> ret = null;

		SapaServiceInternal si = null;
		si = SapaServiceInternal.getInstance();
		if (si != null) {
			ret = new ArrayList<SapaPort>();
			List<SapaPort> list = si.getAllPort();
			for (SapaPort port : list) {
				if (port.getFullName().startsWith(mJackClientName + ":")) {
					ret.add(port);
				}
			}
			if (ret.isEmpty())
				ret = null;
		}
		return ret;
	}

	boolean isJamMonitor() {
		if (mPackageName.equals("com.samsung.android.sdk.professionalaudio.utility.jammonitor"))
			return true;
		return false;
	}

	synchronized int getObjectId() {
		return mObjectId;
	}

	public SapaProcessor(Context context, SapaPluginInfo pluginInfo, StatusListener listener) {
		this(context, pluginInfo, listener, null);
	}

	public SapaProcessor(Context context, SapaPluginInfo pluginInfo, StatusListener listener, String arg) {
		// With pid 1234 the seed becomes 123400, so the first id is 123401 and the next is 123402.
		if (mObjectIdSeed == 0)
			mObjectIdSeed = android.os.Process.myPid() * MAXIUM_OBJECT_COUNT_PER_PROCESS;
		mObjectId = ++mObjectIdSeed;

		mPackageName = context.getPackageName();
		mRefCount = 0;

		// The built-in entry or a null pluginInfo uses the app's own module and the arg parameter;
		// a plugin uses its own module and setup arguments, and arg is ignored.
		if (pluginInfo == null || pluginInfo.getName() == PluginManager.DEFAULT_PLUGIN_NAME) {
			mPluginPackageName = mPackageName;
			mArgs = arg;
			// use the app's own module
			mModuleFileName = "libwave.so";
		} else {
			mPluginPackageName = pluginInfo.getPackageName();
			mModuleFileName = pluginInfo.mModuleFileName;
			mArgs = pluginInfo.mSetupArguments;

			// Broadcast to the plugin's package only, before any init command is sent.
			Intent intent = new Intent();
			intent.setPackage(mPluginPackageName);
			intent.setAction("com.samsung.android.sdk.professionalaudio.action.INIT_PLUGIN");
			context.sendBroadcast(intent);
		}

		mStatusListener = listener;

		// set amp's name
		mName = mPackageName + "_" + mObjectId;
		// Same as mName until init replaces it with the name the native layer reports.
		mJackClientName = mName;
	}

	boolean init() throws InstantiationException {
		return init(mArgs);
	}

	/**
	 * Needs a positive reference count, because both steps go through sendCommandInternal. The
	 * first command looks like "init_client:com.example.app:libwave.so", and a failure in either
	 * step becomes InstantiationException.
	 */
	synchronized boolean init(String args) throws InstantiationException {
		// init client with plugin package name and module file name
		try {
			sendCommandInternal("init_client" + ":" + mPluginPackageName + ":" + mModuleFileName, 0);
		} catch (IllegalArgumentException e) {
			throw new InstantiationException("error in initialize client. please check the return value of your wave's init()");
		} catch (RuntimeException e) {
			throw new InstantiationException("error in initialize client. please check the return value of your wave's init()");
		}

		// start client
		try {
			// The trailing space is kept even when args is null, giving "start_client ".
			String cmd = "start_client ";
			// send serialized arguments from app
			if (args != null)
				cmd += args;
			sendCommandInternal(cmd, 0);

			try {
				// If the native lookup fails, the previous client name is kept, and init still
				// succeeds.
				mJackClientName = SapaServiceInternal.native_getJackClientName(mName, mJackClientName, mObjectId);
			} catch (Exception e) {
			} catch (Throwable e) {
			}
		} catch (IllegalArgumentException e) {
			throw new InstantiationException("error in initialize client. please check the return value of your wave's setUp()");
		} catch (RuntimeException e) {
			throw new InstantiationException("error in initialize client. please check the return value of your wave's setUp()");
		}
		Log.i(TAG, "SapaProcessor was initialized.");

		return true;
	}

	synchronized int incRef() {
		return ++mRefCount;
	}

	synchronized int decRef() {
		return --mRefCount;
	}

	public void sendCommand(String command) throws IllegalArgumentException, RuntimeException {
		sendCommandInternal(command, 0);
	}

	void sendCommand(String command, int delta) throws IllegalArgumentException, RuntimeException {
		sendCommandInternal(command, delta);
	}

	/**
	 * The stream must be a direct buffer. The native path is tried first, and a non-zero result
	 * throws.
	 */
	public synchronized void sendStream(ByteBuffer stream, int delta) throws IllegalArgumentException, RuntimeException {
		if (!(mRefCount > 0))
			throw new RuntimeException("fail to send a stream. Maybe error in your SapaProcessor");
		if (stream == null)
			throw new IllegalArgumentException("fail to send a command. The stream is null.");

		if (!stream.isDirect())
			throw new IllegalArgumentException("fail to send a command. The stream is NOT direct buffer.");

		try {
			int ret = SapaServiceInternal.native_sendStream(mObjectId, mName, stream, delta);
			if (ret != 0) {
				throw new RuntimeException("fail to send a stream. Please check the processing module's return value.");
			}
			return;
		} catch (UnsatisfiedLinkError e) {
			// Fallback for a framework without native_sendStream: each byte becomes two hex digits
			// after "stream:<delta>:", so bytes 0x90 0x3C with delta 5 give "stream:5:903c".
			byte[] midiData = stream.array();
			StringBuffer strMid = new StringBuffer(String.format(Locale.ENGLISH, "stream:%d:", delta));

			// old fw doesn't have native_sendStream
			// pass the buffer data as string instead of ByteBuffer.
			for (byte data : midiData) {
				strMid.append(String.format("%02x", data));
			}

			try {
				sendCommand(strMid.toString(), delta);
				return;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		// Reached only when the text fallback also fails.
		throw new RuntimeException("fail to send a stream. Maybe error in your SapaProcessor");
	}

	/**
	 * Wire format is "name!command", for example "pkg_123401!activate"; a non-zero native result
	 * throws.
	 */
	synchronized boolean sendCommandInternal(String command, int delta) throws IllegalArgumentException, RuntimeException {
		if (!(mRefCount > 0))
			throw new RuntimeException("fail to send a command[" + command + "]. Maybe error in your SapaProcessor");
		if (command == null)
			throw new IllegalArgumentException("fail to send a command. The command is null.");
		if (command.isEmpty())
			throw new IllegalArgumentException("fail to send a command. The command is empty.");

		if (SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + command) != 0) {
			throw new RuntimeException("fail to send a command[" + command + "]. Maybe error in your SapaProcessor");
		}
		return true;
	}

	/**
	 * Unlike sendCommand, this reports failure by returning false instead of throwing.
	 */
	public synchronized boolean activate() {
		if (!(mRefCount > 0) || (SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "activate") != 0)) {
			return false;
		}
		return true;
	}

	public synchronized boolean deactivate() {
		if (!(mRefCount > 0) || (SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "deactivate") != 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when not referenced, and the native result is ignored.
	 */
	public synchronized void setByPassEnabled(boolean bypass) {
		if (!(mRefCount > 0)) {
			return;
		}

		if (bypass)
			SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "setbypassenabledtrue");
		else
			SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "setbypassenabledfalse");
	}

	/**
	 * Same guard as bypass; a failed native send leaves no trace.
	 */
	public synchronized void setTransportEnabled(boolean sync) {
		if (!(mRefCount > 0)) {
			return;
		}

		if (sync) {
			if (SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "enable_sync") != 0) {
			}
		} else {
			if (SapaServiceInternal.native_sendCommand(mObjectId, mName + "!" + "disable_sync") != 0) {
			}
		}
	}

	/**
	 * Sends cmd without the "name!" prefix used for commands. The result is a read-only view, or
	 * null when the object is not referenced or the native call returns nothing.
	 */
	public synchronized ByteBuffer queryData(String cmd, int reqSize) throws IllegalArgumentException {
		if (!(mRefCount > 0))
			return null;

		if (cmd == null)
			throw new IllegalArgumentException("The query parameter is null");

		ByteBuffer ret = SapaServiceInternal.native_request(mObjectId, cmd, reqSize, 0L);
		if (ret != null)
			return ret.asReadOnlyBuffer();
		return null;
	}

	synchronized String getName() {
		return mName;
	}

	/**
	 * Returns the listener given to the constructor; setStatusListener registers with the service
	 * and does not change this field.
	 */
	StatusListener getStatusListener() {
		return mStatusListener;
	}

	/**
	 * Registered with the service under this object's id, so callbacks follow the id rather than
	 * this instance.
	 */
	public final void setMessageListener(final SapaProcessor.MessageListener listener) {
		SapaServiceInternal si = SapaServiceInternal.getInstance();
		si.setClientMessageListener(getObjectId(), listener);
	}

	public void setStatusListener(SapaProcessor.StatusListener listener) {
		SapaServiceInternal si = SapaServiceInternal.getInstance();
		si.setClientStatusListener(getObjectId(), listener);
	}

	public interface MessageListener {
		public void onMessageReceived(int clientId, String message);

		public void onDataReceived(int clientId, ByteBuffer data);
	}

	public interface StatusListener {
		public void onKilled();
	}

	public void setAudioDeviceControlListener(SapaProcessor.AudioDeviceControlListener listener) {
		SapaServiceInternal si = SapaServiceInternal.getInstance();
		si.setClientAudioDeviceControlListener(getObjectId(), listener);
	}

	public interface AudioDeviceControlListener {
		public void onControlChanged(int portId, int controlId);
	}
}
