/*
 * Gives apps a front end to a shared professional-audio service: the constructor requires Sapa to
 * be initialised and then stores the singleton from SapaServiceInternal in the static mInstance,
 * which most methods simply call through. start checks the caller's flag bits and fills in a
 * latency and a USB bit from the stored Settings. After the service starts, it may send a
 * broadcast that asks the user how to handle USB. The port lookups filter
 * SapaServiceInternal.getAllPort() by full-name prefixes such as "in:", "out:" and "loopback:".
 * Methods that do not check mInstance for null need a successful construction first.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.Intent;
import android.util.AndroidRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("static-access")
public final class SapaService {

    /**
     * Latency flags are single bits, and start treats the low three bits (mask 0x07) as the
     * latency field.
     */
    public static final int START_PARAM_DEFAULT_LATENCY = 0;
    public static final int START_PARAM_LOW_LATENCY = 1;
    public static final int START_PARAM_MID_LATENCY = 2;
    public static final int START_PARAM_HIGH_LATENCY = 4;

    /**
     * Besides the latency bits, these are the only other bits that start accepts from a caller.
     */
    public static final int START_PARAM_USE_DUMMY = 16;
    public static final int START_PARAM_EXCEPT_CAPTURE = 32;

    /**
     * This flag is package-private. start adds it itself when the settings prefer this SDK for USB
     * and a USB audio device is attached.
     */
    static final int START_PARAM_JACK_USE_USB = 64;

    /**
     * These values are returned by Parameters.getAudioDeviceControlStatus.
     */
    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ENABLED = 1;
    public static final int STATUS_DEVICE_NOT_FOUND = 2;

    public static final int AUDIO_DEVICE_USB = 1;

    /**
     * The field is static, so every SapaService object shares it, and each construction reassigns
     * it. Methods that dereference it without a null check throw NullPointerException if no
     * construction has succeeded.
     */
    static SapaServiceInternal mInstance;

    /**
     * When Sapa.mIsInitialized is false, the constructor throws and leaves mInstance unchanged.
     */
    public SapaService() throws InstantiationException {
        if (!Sapa.mIsInitialized) {
            throw new InstantiationException("Sapa is NOT initialized - Need to call Sapa.initialize()");
        }
        mInstance = SapaServiceInternal.getInstance();
    }

    public boolean isStarted() {
        return mInstance.isStarted();
    }

    public Parameters getParameters() {
        return mInstance.getParameters();
    }

    /**
     * These constants are preference codes, not START_PARAM bits. For example, DEFAULT_LATENCY_LOW
     * is 2 here, while START_PARAM_LOW_LATENCY is 1, and start maps one to the other.
     */
    static final class Settings {
        public static final int DEFAULT_LATENCY_MID = 0;
        public static final int DEFAULT_LATENCY_HIGH = 1;
        public static final int DEFAULT_LATENCY_LOW = 2;

        public static final int USB_ASK_ALWAYS = 0;
        public static final int USB_USE_SAPA = 1;
        public static final int USB_USE_ANDROID = 2;

        /**
         * Both fields start at 0, so a new Settings means DEFAULT_LATENCY_MID and USB_ASK_ALWAYS.
         */
        private int mDefaultLatency;
        private int mUSBControl;

        public Settings() {
        };

        public int getDefaultLatency() {
            return mDefaultLatency;
        }

        public int getUSBControl() {
            return mUSBControl;
        }

        /**
         * An unknown value is ignored and the previous one kept. For example, setDefaultLatency(3)
         * changes nothing.
         */
        public void setDefaultLatency(int latency) {
            if (latency == DEFAULT_LATENCY_HIGH || latency == DEFAULT_LATENCY_MID || latency == DEFAULT_LATENCY_LOW) {
                mDefaultLatency = latency;
            }
        }

        /**
         * As with latency, a value outside the three USB_ constants leaves the current preference
         * in place.
         */
        public void setUSBControl(int usb) {
            if (usb == USB_USE_ANDROID || usb == USB_USE_SAPA || usb == USB_ASK_ALWAYS) {
                mUSBControl = usb;
            }
        }
    }

    /**
     * This can return null, and start then skips every settings-based adjustment.
     */
    Settings getSettings() {
        return mInstance.getSettings();
    }

    void setSettings(Settings settings) {
        mInstance.setSettings(settings);
    }

    /**
     * Holds the values the service reports. The setters are package-private, so apps can only read
     * these values.
     */
    public static final class Parameters {

        public static final String LATENCY_HIGH = "high";
        public static final String LATENCY_MID = "mid";
        public static final String LATENCY_LOW = "low";

        public static final int BUFFER_SIZE_960 = 960;
        public static final int BUFFER_SIZE_480 = 480;
        public static final int BUFFER_SIZE_240 = 240;
        public static final int SAMPLE_RATE_48000 = 48000;
        public static final int SAMPLE_RATE_44100 = 44100;

        private String mLatency;
        private int mSampleRate;
        private int mBufferSize;
        /**
         * Stays STATUS_DEVICE_NOT_FOUND until setUSBAudioControl receives USB_USE_ANDROID or
         * USB_USE_SAPA.
         */
        private int mUSBAudioDeviceControlStatus = STATUS_DEVICE_NOT_FOUND;
        private int mAvailableSapaProcessorCount;

        /**
         * USB_ASK_ALWAYS, or any other value, leaves the current status unchanged.
         */
        void setUSBAudioControl(int value) {
            if (value == Settings.USB_USE_ANDROID) {
                mUSBAudioDeviceControlStatus = STATUS_DISABLED;
            } else if (value == Settings.USB_USE_SAPA) {
                mUSBAudioDeviceControlStatus = STATUS_ENABLED;
            }
        }

        /**
         * Only AUDIO_DEVICE_USB is recognised, and any other device id reports
         * STATUS_DEVICE_NOT_FOUND.
         */
        public int getAudioDeviceControlStatus(int device) {
            if (device == AUDIO_DEVICE_USB) {
                return mUSBAudioDeviceControlStatus;
            }
            return STATUS_DEVICE_NOT_FOUND;
        }

        public String getLatency() {
            return mLatency;
        }

        /**
         * Matching uses contentEquals, so any CharSequence with the same text works, and the
         * stored value is the shared constant. A null or unknown string leaves mLatency as it was,
         * which is null before the first valid call.
         */
        void setLatency(String latency) {
            if (latency != null) {
                if (latency.contentEquals(LATENCY_HIGH)) {
                    mLatency = LATENCY_HIGH;
                } else if (latency.contentEquals(LATENCY_MID)) {
                    mLatency = LATENCY_MID;
                } else if (latency.contentEquals(LATENCY_LOW)) {
                    mLatency = LATENCY_LOW;
                }
            }
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        /**
         * Unlike setLatency, this setter and setBufferSize do no validation and accept any int.
         */
        void setSampleRate(int sampleRate) {
            mSampleRate = sampleRate;
        }

        public int getBufferSize() {
            return mBufferSize;
        }

        void setBufferSize(int bufferSize) {
            mBufferSize = bufferSize;
        }

        public int getAvailableSapaProcessorCount() {
            return mAvailableSapaProcessorCount;
        }

        void setAvailableSapaProcessorCount(int count) {
            mAvailableSapaProcessorCount = count;
        }
    }

    /**
     * First logs the call, then validates startParam, then adds defaults from the settings. Only
     * after starting the service does it possibly broadcast the USB question.
     */
    public void start(int startParam) throws AndroidRuntimeException, IllegalArgumentException {
        SapaLog.insertLog(new Sapa(), Sapa.getContext(), "Start");

        // Only bits in 0x37 are accepted: the three latency bits (1, 2, 4), START_PARAM_USE_DUMMY
        // (16) and START_PARAM_EXCEPT_CAPTURE (32). START_PARAM_JACK_USE_USB (64) and bit 8 are
        // rejected, so a caller cannot ask for USB directly; that bit is only added below from the
        // settings.
        if ((startParam & (~0x37)) != 0) {
            throw new IllegalArgumentException("invalid argument");
        }

        // The same Settings object drives the flag adjustments before mInstance.start and the
        // ask-always check after it.
        Settings settings = getSettings();

        if (settings != null) {
            // A default is applied only when the caller set no latency bit. For example,
            // startParam 16 with DEFAULT_LATENCY_HIGH becomes 16|4 = 20. The default branch also
            // covers DEFAULT_LATENCY_MID.
            if ((startParam & 0x07) == 0) {
                switch (settings.getDefaultLatency()) {
                    case Settings.DEFAULT_LATENCY_HIGH:
                        startParam |= START_PARAM_HIGH_LATENCY;
                        break;
                    case Settings.DEFAULT_LATENCY_LOW:
                        startParam |= START_PARAM_LOW_LATENCY;
                        break;
                    default:
                        startParam |= START_PARAM_MID_LATENCY;
                        break;
                }
            }

            // For example, startParam 1 with USB_USE_SAPA and a device attached becomes 1|64 = 65.
            // With no device attached, the USB bit is not set.
            if (settings.getUSBControl() == Settings.USB_USE_SAPA) {
                if (isAudioUSBDeviceAttached()) {
                    startParam |= START_PARAM_JACK_USE_USB;
                }
            }
        }

        mInstance.start(startParam);

        // The question is sent only after the service has started, only for USB_ASK_ALWAYS, and
        // only when a device is attached and a context exists.
        if (settings != null && settings.getUSBControl() == Settings.USB_ASK_ALWAYS) {
            if (isAudioUSBDeviceAttached() && Sapa.getContext() != null) {
                launchUSBControlSettingActivity();
            }
        }
    }

    /**
     * Any exception or error from building or sending the broadcast is discarded, so start still
     * returns normally.
     */
    private void launchUSBControlSettingActivity() {
        try {
            Intent sapaIntent = new Intent();
            sapaIntent.setAction("com.samsung.android.sdk.professionalaudio.action.ASK_CONTROL");
            Sapa.getContext().sendBroadcast(sapaIntent);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
    }

    public void stop(boolean allowSilentMode) {
        mInstance.stop(allowSilentMode);
    }

    /**
     * This overload registers with power saving turned on.
     */
    public void register(SapaProcessor processor) throws InstantiationException {
        SapaLog.insertLog(new Sapa(), Sapa.getContext(), "register");
        mInstance.register(processor, true);
    }

    public void register(SapaProcessor processor, boolean powerSaving) throws InstantiationException {
        SapaLog.insertLog(new Sapa(), Sapa.getContext(), "register");
        mInstance.register(processor, powerSaving);
    }

    public void unregister(SapaProcessor processor) {
        mInstance.unregister(processor);
    }

    /**
     * Returns false instead of throwing when no instance exists.
     */
    public boolean setPowerSavingEnabled(boolean powerSaving) {
        return (mInstance == null) ? (false) : (mInstance.setPowerSavingEnabled(powerSaving));
    }

    boolean setUseUSBEnabled(boolean useUsb) {
        return (mInstance == null) ? (false) : (mInstance.setUseUSBEnabled(useUsb));
    }

    /**
     * Without an instance, the new value is dropped silently. setGlobalUSBSettingValueChanged does
     * the same.
     */
    void setGlobalLatencySettingValueChanged(int value) {
        if (mInstance != null) {
            mInstance.setGlobalLatencySettingValueChanged(value);
        }
    }

    void setGlobalUSBSettingValueChanged(int value) {
        if (mInstance != null) {
            mInstance.setGlobalUSBSettingValueChanged(value);
        }
    }

    boolean isAudioUSBDeviceAttached() {
        return (mInstance == null) ? (false) : (mInstance.isAudioUSBDeviceAttached());
    }

    boolean setAudioUSBDeviceAttached(boolean attached) {
        return (mInstance == null) ? (false) : (mInstance.setAudioUSBDeviceAttached(attached));
    }

    @Deprecated
    public List<SapaPluginInfo> getAllPlugin() {
        return mInstance.getAllPlugin();
    }

    public void connect(SapaPortConnection connection) throws AndroidRuntimeException {
        SapaLog.insertLog(new Sapa(), Sapa.getContext(), "connect");
        mInstance.connect(connection);
    }

    /**
     * The connection runs from output to input and is built from their full names. A null port
     * throws NullPointerException.
     */
    public void connect(SapaPort output, SapaPort input) throws AndroidRuntimeException {
        SapaLog.insertLog(new Sapa(), Sapa.getContext(), "connect");
        mInstance.connect(new SapaPortConnection(output.getFullName(), input.getFullName()));
    }

    /**
     * Returns null when there is no instance or no name, and for names with the system capture or
     * playback prefixes. Otherwise the name is matched against both directions, so "x" finds
     * "in:x" or "out:x", whichever comes first in getAllPort().
     */
    public SapaPort getSystemPort(String portName) throws AndroidRuntimeException {
        SapaPort ret = null;

        if (mInstance == null) {
            return ret;
        }

        if (portName == null) {
            return ret;
        }

        if (portName.startsWith("__system_capture_") || portName.startsWith("__system_playback_")) {
            return ret;
        }

        for (SapaPort port : mInstance.getAllPort()) {
            if (port.getFullName().contentEquals("in:" + portName) || port.getFullName().contentEquals("out:" + portName)) {
                ret = port;
                break;
            }
        }

        return ret;
    }

    /**
     * Collects "in:" and "out:" ports but leaves out the system capture and playback ones. An
     * empty result is returned as null, not as an empty list.
     */
    public List<SapaPort> getSystemPorts() throws AndroidRuntimeException {
        List<SapaPort> ret = null;

        if (mInstance != null) {
            ret = new ArrayList<SapaPort>();

            for (SapaPort port : mInstance.getAllPort()) {
                if (port.getFullName().startsWith("in:") || port.getFullName().startsWith("out:")) {
                    if (port.getFullName().startsWith("in:__system_capture_") || port.getFullName().startsWith("out:__system_playback_")) {
                        continue;
                    }

                    ret.add(port);
                }
            }

            if (ret.isEmpty()) {
                ret = null;
            }
        }

        return ret;

    }

    /**
     * Looks for an exact full-name match on "loopback:" plus the given name. It returns the first
     * match, or null when nothing matches or there is no instance.
     */
    public SapaPort getLoopbackPort(String portName) throws AndroidRuntimeException {
        SapaPort ret = null;

        if (mInstance != null) {
            for (SapaPort port : mInstance.getAllPort()) {
                if (port.getFullName().contentEquals("loopback:" + portName)) {
                    ret = port;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * As with getSystemPorts, it returns null both when there is no instance and when no loopback
     * port exists.
     */
    public List<SapaPort> getLoopbackPorts() throws AndroidRuntimeException {
        List<SapaPort> ret = null;

        if (mInstance != null) {
            ret = new ArrayList<SapaPort>();

            for (SapaPort port : mInstance.getAllPort()) {
                if (port.getFullName().startsWith("loopback:")) {
                    ret.add(port);
                }
            }

            if (ret.isEmpty()) {
                ret = null;
            }
        }

        return ret;

    }

    public void disconnectAllConnection() {
        mInstance.disconnectAllConnection();
    }

    public void disconnect(SapaPortConnection connection) throws AndroidRuntimeException {
        mInstance.disconnect(connection);
    }

    public void disconnect(SapaPort output, SapaPort input) throws AndroidRuntimeException {
        mInstance.disconnect(new SapaPortConnection(output.getFullName(), input.getFullName()));
    }

    public List<SapaPortConnection> getAllConnection() {
        return mInstance.getAllConnection();
    }

    public List<SapaPort> getAllPort() {
        return mInstance.getAllPort();
    }

    /**
     * The null check comes before mInstance is touched. Membership is tested with equals against
     * each port that getAllPort() currently returns.
     */
    public boolean isAvailablePort(SapaPort port) throws IllegalArgumentException, AndroidRuntimeException {
        if (port == null) {
            throw new IllegalArgumentException("argument port is null");
        }
        for (SapaPort nPort : mInstance.getAllPort()) {
            if (nPort.equals(port)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This and the other transport calls pass straight to the shared instance without a null
     * check.
     */
    public void setTransportFrame(int frame) {
        mInstance.setTransportFrame(frame);
    }

    public void setTransportPosition(int bar, int beat, int tick) {
        mInstance.setTransportPosition(bar, beat, tick);
    }

    public void startTransport() {
        mInstance.startTransport();
    }

    public void stopTransport() {
        mInstance.stopTransport();
    }

    public void setTransportTimeout(double timeout) {
        mInstance.setTransportTimeout(timeout);
    }

}
