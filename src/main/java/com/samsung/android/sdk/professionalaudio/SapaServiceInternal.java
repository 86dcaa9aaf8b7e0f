/*
 * Bridges the Java API to a native professional-audio service through one process-wide instance.
 * Service start/stop, port routing, transport, settings and USB queries are mostly JSON control
 * commands passed through native_sendControlCommand, many of them via the synchronized execute.
 * Registering a processor starts a native client under the processor's name, then hands native a
 * weak reference to this instance and the processor's object id. Native events come back through
 * postEventFromNative or postDataEventFromNative, which post Messages to an EventHandler. The
 * handler dispatches each message to the listener stored under its object id in one of three
 * lock-guarded maps.
 */
package com.samsung.android.sdk.professionalaudio;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"UseSparseArrays", "UseValueOf"})
final class SapaServiceInternal {
    static final int API_LEVEL = 1;
    static final int MAJOR_VERSION_NUMBER = 2;
    static final int MINOR_VERSION_NUMBER = 1;
    static final int PATCH_VERSION_NUMBER = 3;
    // Result codes where 0 means success, the same convention every native int call in this class
    // is checked against.
    static final int RETURN_ERROR = 1;
    static final int RETURN_NOT_SUPPORT = 3;
    static final int RETURN_OK = 0;
    static final int RETURN_SUPPORT = 2;
    static final int SDK_VERSION_NUMBER = 2103;
    private static final String TAG = "SapaServiceFramework";
    static final String VERSION = "ProfessionalAudio_v2.1.3";
    // Written only inside getInstance under the class monitor; volatile so other threads see the
    // fully built instance.
    private static volatile SapaServiceInternal mInstance;
    // Listener maps are keyed by processor object id, and each has its own lock object that the
    // setters and the EventHandler both take.
    private Map<Integer, SapaProcessor.MessageListener> mClientMessageListener = new HashMap();
    private Object mClientMessageListenerLock = new Object();
    // Stays null when neither the creating thread nor the process has a looper, and then every
    // native event is dropped.
    private EventHandler mEventHandler;
    private int mNativeContext;
    // Holds registered processors by object id; register and unregister use membership here as the
    // success marker, always under mClientLock.
    private Map<Integer, SapaProcessor> mClient = new HashMap();
    private Object mClientLock = new Object();
    private Map<Integer, SapaProcessor.StatusListener> mClientStatusListener = new HashMap();
    private Object mClientStatusListenerLock = new Object();
    private Map<Integer, SapaProcessor.AudioDeviceControlListener> mClientAudioDeviceControlListener = new HashMap();
    private Object mClientAudioDeviceControlListenerLock = new Object();

    @SuppressLint({"HandlerLeak"})
    private class EventHandler extends Handler {
        public EventHandler(SapaServiceInternal c, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int objectId = msg.arg2;
            // Each case calls its listener while still holding that map's lock, so a setter on
            // another thread waits until the callback returns.
            switch (msg.what) {
                // Text message: obj is turned into a String before onMessageReceived.
                case 0:
                    synchronized (SapaServiceInternal.this.mClientMessageListenerLock) {
                        SapaProcessor.MessageListener listener = (SapaProcessor.MessageListener) SapaServiceInternal.this.mClientMessageListener.get(Integer.valueOf(objectId));
                        if (listener != null) {
                            listener.onMessageReceived(msg.arg1, msg.obj.toString());
                        }
                        break;
                    }
                case 100:
                    synchronized (SapaServiceInternal.this.mClientStatusListenerLock) {
                        SapaProcessor.StatusListener listener = (SapaProcessor.StatusListener) SapaServiceInternal.this.mClientStatusListener.get(Integer.valueOf(objectId));
                        if (listener != null) {
                            listener.onKilled();
                        }
                        break;
                    }
                // Only zero versus non-zero of arg1 matters: arg1 0 gives onControlChanged(1, 0),
                // any other value such as 5 gives onControlChanged(1, 1).
                case 1123:
                    synchronized (SapaServiceInternal.this.mClientAudioDeviceControlListenerLock) {
                        SapaProcessor.AudioDeviceControlListener listener = (SapaProcessor.AudioDeviceControlListener) SapaServiceInternal.this.mClientAudioDeviceControlListener.get(Integer.valueOf(objectId));
                        if (listener != null) {
                            if (msg.arg1 == 0) {
                                listener.onControlChanged(1, 0);
                            } else {
                                listener.onControlChanged(1, 1);
                            }
                        }
                        break;
                    }
                // obj is the direct ByteBuffer copy made in postDataEventFromNative, readable from
                // position 0 to its limit.
                case 1122:
                    synchronized (SapaServiceInternal.this.mClientMessageListenerLock) {
                        SapaProcessor.MessageListener listener = (SapaProcessor.MessageListener) SapaServiceInternal.this.mClientMessageListener.get(Integer.valueOf(objectId));
                        if (listener != null) {
                            listener.onDataReceived(msg.arg1, (ByteBuffer) msg.obj);
                        }
                        break;
                    }
                // Unknown codes are logged and otherwise ignored.
                default:
                    Log.e(SapaServiceInternal.TAG, "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    // The static synchronized modifier and the inner block use the same class monitor, so the
    // nested lock is reentrant. The first caller's thread decides which looper the handler uses,
    // and the version is logged on every call.
    static synchronized SapaServiceInternal getInstance() {
        SapaServiceInternal sapaServiceInternal;
        synchronized (SapaServiceInternal.class) {
            if (mInstance == null) {
                mInstance = new SapaServiceInternal();
            }
            Log.i(TAG, VERSION);
            sapaServiceInternal = mInstance;
        }
        return sapaServiceInternal;
    }

    static boolean isAPILevelAllowed() {
        return true;
    }

    // Probes the native framework from the highest known API level downwards.
    static int getFrameworkVersionCode() {
        // Returns the first level counting down from 10 for which native answers 0. For example,
        // if native answers 0 for levels 4 and below, the result is 4. If no level answers 0 the
        // result is 1.
        for (int i = 10; i > 0; i--) {
            if (native_isAPILevelAllowed(i) == 0) {
                return i;
            }
        }
        return 1;
    }

    static String getVersion() {
        return VERSION;
    }

    private static native int native_attachService(String param);

    private static native int native_detachService(String packageName, boolean force);

    private static native String native_sendControlCommand(String command);

    static native ByteBuffer native_request(int objectId, String command, long arg1, long arg2);

    static native int native_sendCommand(int objectId, String command);

    static native int native_sendStream(int objectId, String name, ByteBuffer data, int length);

    static native int native_isFeatureSupport(int feature);

    private static native int native_isAPILevelAllowed(int apiLevel);

    private static native int native_newClient(String clientName);

    private static native int native_deleteClient(String clientName);

    private final native int native_setup(Object serviceRef, String clientName, int objectId);

    private final native void native_release(int objectId);

    private static native int native_isServiceAttached();

    static native int native_getTargetAPILevel();

    static native String native_getJackClientName(String first, String second, int index);

    static int getApiLevel() {
        return 1;
    }

    // Prefers the calling thread's looper so callbacks arrive on that thread, falling back to the
    // main looper.
    private SapaServiceInternal() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.mEventHandler = new EventHandler(this, looper);
            } else {
                this.mEventHandler = null;
            }
        }
    }

    public boolean isStarted() {
        // Native reports an attached service with 0.
        return native_isServiceAttached() == 0;
    }

    public void start(int seconds) throws AndroidRuntimeException {
        // The timeout is passed to native as a decimal string, so 5 becomes "5". Any non-zero
        // reply is turned into an exception.
        if (native_attachService(Integer.toString(seconds)) != 0) {
            throw new AndroidRuntimeException("Fail to start jack daemon");
        }
    }

    public void stop(boolean forceStop) {
        // Without a context nothing is detached, and the native result is not checked.
        if (Sapa.getContext() != null) {
            native_detachService(Sapa.getContext().getPackageName(), forceStop);
        }
    }

    // Synchronized on this instance, so concurrent control commands reach native one at a time.
    // newResult builds the command-specific result type that callers downcast.
    private synchronized ApaCommandResult execute(ApaCommand command) {
        return command.newResult(native_sendControlCommand(command.toJsonString()));
    }

    public void connect(SapaPortConnection connInfo) throws AndroidRuntimeException {
        // Null or empty port names are rejected before any native call is made.
        if (connInfo == null || connInfo.getSourcePortName() == null || connInfo.getDestinationPortName() == null || connInfo.getSourcePortName().equals("") || connInfo.getDestinationPortName().equals("")) {
            throw new AndroidRuntimeException("Error during disconnect a port connection - invalid parameter");
        } else if (!execute(new ApaConnectCommand().put(connInfo.getSourcePortName(), connInfo.getDestinationPortName())).result()) {
            throw new AndroidRuntimeException("Error during connect between " + connInfo.getSourcePortName() + " and " + connInfo.getDestinationPortName());
        }
    }

    public void disconnectAllConnection() {
        // The command result is discarded.
        execute(new ApaDisconnectAllCommand());
    }

    public void disconnect(SapaPortConnection connInfo) throws AndroidRuntimeException {
        if (connInfo == null || connInfo.getSourcePortName() == null || connInfo.getDestinationPortName() == null || connInfo.getSourcePortName().equals("") || connInfo.getDestinationPortName().equals("")) {
            throw new AndroidRuntimeException("Error during disconnect a port connection - invalid parameter");
        } else if (!execute(new ApaDisconnectCommand().put(connInfo.getSourcePortName(), connInfo.getDestinationPortName())).result()) {
            throw new AndroidRuntimeException("Error during disconnect between " + connInfo.getSourcePortName() + " and " + connInfo.getDestinationPortName());
        }
    }

    // Returns an empty list when the connection query fails or has no connection list. Ports are
    // fetched first so that each reported name can be matched to a SapaPort.
    public List<SapaPortConnection> getAllConnection() {
        List<SapaPortConnection> list = new ArrayList();
        List<SapaPort> portList = getAllPort();
        ApaGetAllConnectionsCommandResult cmdRes = (ApaGetAllConnectionsCommandResult) execute(new ApaGetAllConnectionsCommand());
        if (!cmdRes.result()) {
            return list;
        }
        List<ApaGetAllConnectionsCommandResult.OneConnection> clist = cmdRes.getConnections();
        if (clist == null) {
            return list;
        }
        for (ApaGetAllConnectionsCommandResult.OneConnection one : clist) {
            String inputPortFullName = one.getInput();
            String outputPortFullName = one.getOutput();
            SapaPort inputPort = null;
            SapaPort outputPort = null;
            // If several ports share a full name the last one wins; a name with no matching port
            // leaves that side of the connection null.
            for (SapaPort p : portList) {
                if (p.getFullName().contentEquals(inputPortFullName)) {
                    inputPort = p;
                }
                if (p.getFullName().contentEquals(outputPortFullName)) {
                    outputPort = p;
                }
            }
            list.add(new SapaPortConnection(inputPort, outputPort));
        }
        return list;
    }

    // Null when the service is not attached, the query fails, or it returns no parameters. The USB
    // control flag comes from a separate settings query, and if that query fails the parameters
    // are returned without it.
    public SapaService.Parameters getParameters() {
        if (!isStarted()) {
            return null;
        }
        ApaGetParametersCommandResult cmdRes = (ApaGetParametersCommandResult) execute(new ApaGetParametersCommand());
        if (!cmdRes.result()) {
            return null;
        }
        SapaService.Parameters param = cmdRes.getParameters();
        if (param == null) {
            return param;
        }
        SapaService.Settings setting = getSettings();
        if (setting == null) {
            return param;
        }
        param.setUSBAudioControl(setting.getUSBControl());
        return param;
    }

    public SapaService.Settings getSettings() {
        // Null on failure, so callers such as getParameters must check.
        ApaGetSettingsCommandResult cmdRes = (ApaGetSettingsCommandResult) execute(new ApaGetSettingsCommand());
        if (cmdRes.result()) {
            return cmdRes.getSettings();
        }
        return null;
    }

    public void setSettings(SapaService.Settings settings) {
        execute(new ApaSetSettingsCommand(settings));
    }

    public List<SapaPort> getAllPort() {
        List<SapaPort> list = new ArrayList();
        ApaGetPortsCommandResult cmdRes = (ApaGetPortsCommandResult) execute(new ApaGetPortsCommand());
        if (!cmdRes.result()) {
            return list;
        }
        List<ApaGetPortsCommandResult.OnePort> clist = cmdRes.getPorts();
        if (clist == null) {
            return list;
        }
        for (ApaGetPortsCommandResult.OnePort one : clist) {
            // Type is 2 for MIDI and 1 otherwise, and direction is 1 for input and 2 otherwise, so
            // a MIDI input becomes (name, 2, 1).
            list.add(new SapaPort(one.getPort(), one.isMidiPort() ? 2 : 1, one.isInputPort() ? 1 : 2));
        }
        return list;
    }

    public void setTransportFrame(int totalFrame) {
        // The transport setters and start/stop below all discard the command result.
        execute(new ApaSetTransportFrameCommand(totalFrame));
    }

    public void setTransportPosition(int bar, int beat, int tick) {
        execute(new ApaSetTransportPositionCommand().setBar(bar).setBeat(beat).setTick(tick));
    }

    public void startTransport() {
        execute(new ApaStartTransportCommand());
    }

    public void stopTransport() {
        execute(new ApaStopTransportCommand());
    }

    public void setTransportTimeout(double seconds) {
        execute(new ApaSetTransportTimeoutCommand(seconds));
    }

    // A null processor is ignored. The service must be attached unless the processor is a jam
    // monitor, and an id already registered is a no-op. Steps run in order: create the native
    // client, hand native the weak reference and the object id, incRef, then init. The processor
    // is stored only when init returns true.
    public void register(SapaProcessor p, boolean isPowerSavingModeEnabled) throws InstantiationException {
        if (p != null) {
            if (isStarted() || p.isJamMonitor()) {
                synchronized (this.mClientLock) {
                    if (!this.mClient.containsKey(Integer.valueOf(p.getObjectId()))) {
                        String clientName = p.getName();
                        if (native_newClient(clientName) != 0) {
                            throw new InstantiationException("error in createClient : fail to fork new process");
                        }
                        try {
                            // A WeakReference lets the native callbacks reach this instance
                            // without holding it strongly; post*FromNative unwraps it.
                            if (native_setup(new WeakReference(this), clientName, p.getObjectId()) != 0) {
                                throw new InstantiationException("fail to connect with the processing module process");
                            } else {
                                try {
                                    p.incRef();
                                    if (p.init()) {
                                        if (p.getStatusListener() != null) {
                                            setClientStatusListener(Integer.valueOf(p.getObjectId()), p.getStatusListener());
                                        }
                                        // Stored before the power-saving request, so a failed
                                        // power-saving command leaves the processor registered.
                                        this.mClient.put(Integer.valueOf(p.getObjectId()), p);
                                        if (isPowerSavingModeEnabled) {
                                            setPowerSavingPermissionEnabled(p, true);
                                        } else {
                                            setPowerSavingPermissionEnabled(p, false);
                                        }
                                    }
                                } finally {
                                    // Undo the native setup if the processor did not get registered
                                    if (!this.mClient.containsKey(Integer.valueOf(p.getObjectId()))) {
                                        native_release(p.getObjectId());
                                    }
                                }
                            }
                        } finally {
                            // Also runs when native_setup fails, so a created native client is
                            // deleted whenever registration did not complete.
                            if (!this.mClient.containsKey(Integer.valueOf(p.getObjectId())) && native_deleteClient(clientName) != 0) {
                                Log.e(TAG, " fail to kill the processing module process");
                            }
                        }
                    }
                }
                return;
            }
            throw new InstantiationException("SapaService is not started yet");
        }
    }

    // Ids not present in mClient are ignored. The processor is removed and decRef'd before the
    // native client is deleted.
    public void unregister(SapaProcessor p) {
        if (p != null) {
            synchronized (this.mClientLock) {
                if (this.mClient.containsKey(Integer.valueOf(p.getObjectId()))) {
                    this.mClient.remove(Integer.valueOf(p.getObjectId()));
                    p.decRef();
                    String clientName = p.getName();
                    // The version code is probed natively on every call; at level 4 or higher
                    // native_release is skipped and only the client is deleted.
                    if (getFrameworkVersionCode() < 4) {
                        native_release(p.getObjectId());
                    }
                    native_deleteClient(clientName);
                }
            }
        }
    }

    // Logs names while holding mClientLock, so it waits for any register or unregister in
    // progress.
    void printRegisteredClientList() {
        Log.d(TAG, "******** SapaProcessor list ********");
        synchronized (this.mClientLock) {
            for (Integer key : this.mClient.keySet()) {
                Log.d(TAG, ((SapaProcessor) this.mClient.get(key)).getName());
            }
        }
        Log.d(TAG, "************************************");
    }

    List<SapaPluginInfo> getAllPlugin() {
        // Null when no context is available.
        if (Sapa.getContext() != null) {
            return new PluginManager(Sapa.getContext()).getPluginList();
        }
        return null;
    }

    // A later call for the same id replaces the earlier listener. A stored null is treated by the
    // handler as no listener.
    void setClientStatusListener(Integer idx, SapaProcessor.StatusListener listener) {
        synchronized (this.mClientStatusListenerLock) {
            this.mClientStatusListener.put(idx, listener);
        }
    }

    void setClientAudioDeviceControlListener(Integer idx, SapaProcessor.AudioDeviceControlListener listener) {
        synchronized (this.mClientAudioDeviceControlListenerLock) {
            this.mClientAudioDeviceControlListener.put(idx, listener);
        }
    }

    final void setClientMessageListener(Integer idx, SapaProcessor.MessageListener listener) {
        synchronized (this.mClientMessageListenerLock) {
            this.mClientMessageListener.put(idx, listener);
        }
    }

    // apaService_ref is expected to be the WeakReference passed to native_setup. A null reference,
    // another type, or a cleared referent only logs.
    private static void postDataEventFromNative(Object apaService_ref, int data0, int data1, int data2, ByteBuffer b) {
        if (apaService_ref == null) {
            Log.v(TAG, "SapaService postEventFromNative object reference is null");
            return;
        }
        SapaServiceInternal service = null;
        if (apaService_ref instanceof WeakReference) {
            Object object = ((WeakReference) apaService_ref).get();
            if (object instanceof SapaServiceInternal) {
                service = (SapaServiceInternal) object;
            }
        }
        if (service == null) {
            Log.v(TAG, "SapaService postEventFromNative object is null");
        } else if (service.mEventHandler != null) {
            // The handler runs later on the looper thread, so it receives its own direct copy. put
            // copies b from its position to its limit, and flip makes out readable from 0. For
            // example, with capacity 256, position 0 and limit 100, out ends with position 0 and
            // limit 100.
            ByteBuffer out = ByteBuffer.allocateDirect(b.capacity());
            out.put(b);
            ((Buffer) out).flip();
            // data0 becomes what, data1 arg1, and data2 arg2, the object id the handler looks up.
            Message m = service.mEventHandler.obtainMessage(data0, data1, data2, out);
            service.mEventHandler.sendMessage(m);
        }
    }

    // Same unwrapping as postDataEventFromNative, but the payload object is posted as is, without
    // a copy.
    private static void postEventFromNative(Object apaService_ref, int data0, int data1, int data2, Object o) {
        if (apaService_ref == null) {
            Log.v(TAG, "SapaService postEventFromNative object reference is null");
            return;
        }
        SapaServiceInternal service = null;
        if (apaService_ref instanceof WeakReference) {
            Object object = ((WeakReference) apaService_ref).get();
            if (object instanceof SapaServiceInternal) {
                service = (SapaServiceInternal) object;
            }
        }
        if (service == null) {
            Log.v(TAG, "SapaService postEventFromNative object is null");
        } else if (service.mEventHandler != null) {
            Message m = service.mEventHandler.obtainMessage(data0, data1, data2, o);
            service.mEventHandler.sendMessage(m);
        }
    }

    public boolean setPowerSavingEnabled(boolean isPowerSavingModeEnabled) {
        // The native reply is ignored and true is always returned.
        if (isPowerSavingModeEnabled) {
            native_sendControlCommand("[{\"command\":\"pause_audio_path\"}]");
        } else {
            native_sendControlCommand("[{\"command\":\"resume_audio_path\"}]");
        }
        return true;
    }

    private boolean setPowerSavingPermissionEnabled(SapaProcessor p, boolean isPowerSavingModeEnabled) {
        boolean result = false;
        try {
            // Builds an array of single-key objects. For a processor named "x" with power saving
            // enabled it gives
            // [{"command":"setpowersavingpermissionenabled"},{"clientname":"x"},{"isrunning":"true"},{"isenabled":"true"}].
            JSONArray o = new JSONArray().put(new JSONObject().put("command", "setpowersavingpermissionenabled")).put(new JSONObject().put("clientname", p.getName())).put(new JSONObject().put("isrunning", "true"));
            if (isPowerSavingModeEnabled) {
                o.put(new JSONObject().put("isenabled", "true"));
            } else {
                o.put(new JSONObject().put("isenabled", "false"));
            }
            // Sent directly rather than through execute, so it is not serialized by execute's
            // lock. A JSONException yields false.
            result = new ApaCommandResult(native_sendControlCommand(o.toString())).result();
            return result;
        } catch (JSONException e) {
            return result;
        }
    }

    public boolean setUseUSBEnabled(boolean isUseUSBEnabled) {
        // The native reply is ignored and true is always returned.
        if (isUseUSBEnabled) {
            native_sendControlCommand("[{\"command\":\"use_usb_device\"}]");
        } else {
            native_sendControlCommand("[{\"command\":\"dont_use_usb_device\"}]");
        }
        return true;
    }

    void setGlobalLatencySettingValueChanged(int latency) {
        // 1 maps to high, 0 to mid and 2 to low; any other value sends nothing.
        if (latency == 1) {
            native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_high\"}]");
        } else if (latency == 0) {
            native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_mid\"}]");
        } else if (latency == 2) {
            native_sendControlCommand("[{\"command\":\"global_latency_setting_value_changed_low\"}]");
        }
    }

    public void setGlobalUSBSettingValueChanged(int usbSetting) {
        // 2 selects the android setting and 1 the sapa setting; other values send nothing.
        if (usbSetting == 2) {
            native_sendControlCommand("[{\"command\":\"global_usb_setting_value_changed_android\"}]");
        } else if (usbSetting == 1) {
            native_sendControlCommand("[{\"command\":\"global_usb_setting_value_changed_sapa\"}]");
        }
    }

    boolean isAudioUSBDeviceAttached() {
        // False when the command reports failure.
        return execute(new ApaIsAudioUsbDeviceAttachedCommand()).result();
    }

    boolean setAudioUSBDeviceAttached(boolean attached) {
        // Returns whether the native service accepted the attached state.
        return execute(new ApaUpdateUsbDeviceInfoCommand().setAttached(attached)).result();
    }
}
