/*
 * Tracks which audio output is active and the music stream's volume and mute state, and reports
 * changes to native code through parametersChanged. The constructor blocks until a JUCE provider
 * has been built on the main thread. It then registers receivers for wired headset, HDMI and
 * Bluetooth A2DP playback, and an observer on system settings. Plug and playback events update the
 * connection flags and go through ResolveOutputStateChange, which picks one output. Settings
 * changes and onAppResume keep the last output and only re-read volume and mute.
 */
package com.lorsarix.yousiciannative;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

/**
 * Receives events about the user setting changes and reports them to the native side.
 *
 * 1) Detects user changing the volume of the app.
 * 2) Detects headset, HDMI and Bluetooth A2DP output changes.
 * 3) Initializes the Juce Java functionality provider.
 */
public class AndroidAudioManager {
    static {
        // Loaded when the class is initialized, so registerJVM and parametersChanged can be bound
        // before any instance calls them.
        System.loadLibrary("LorsarixDSP");
    }

    /**
     * Only the ordinal reaches native code, so the order of these constants is the encoding:
     * BluetoothA2dp 0, Speaker 1, WiredHeadset 2, WiredHeadsetWithMic 3, HDMI 4. Reordering or
     * inserting a constant changes the values native code receives.
     */
    public enum OutputType {
         BluetoothA2dp,
         Speaker,
         WiredHeadset,
         WiredHeadsetWithMic,
         HDMI
    };

    /**
     * Registers the receivers and observers and waits until Juce has been initialized on the
     * UI thread.
     */
    public AndroidAudioManager(@NonNull Context context_) throws InterruptedException {
        // Attach this thread to Java Virtual Machine to allow using JNI functions from this thread.
        ManagedThreadRegistration.registerCurrentThread();

        registerJVM();

        context = context_;
        uiHandler = new Handler(context.getMainLooper());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        broadcaster = new OutputParametersChangeBroadcaster(audioManager);

        // JuceInitializer runs on the main looper and sets juceProvider under juceInitLock. The
        // loop below re-checks the field after each wakeup, so only a set provider ends the wait.
        uiHandler.post(new JuceInitializer());

        synchronized (juceInitLock) {
            while (juceProvider == null) {
                juceInitLock.wait();
            }
        }

        // Read before the first resolve below, so the starting output can already be Bluetooth.
        a2dpPlaying = audioManager.isBluetoothA2dpOn();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and gives the first report, resolving from the HDMI and
                // A2DP flags with no headset assumed. The plug receivers below update it when
                // their intents arrive.
                HeadsetStateChanged(false, false);
                // Watching the whole Settings.System tree, descendants included, lets volume
                // changes reach checkForChanges. The observer's Handler is created here on the
                // main thread, so its callbacks run on the main looper.
                context.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true,
                        new SettingsContentObserver(broadcaster, new Handler()));
            }
        });

        context.registerReceiver(
            new HeadsetConnectionChangeReceiver(),
            new IntentFilter(AudioManager.ACTION_HEADSET_PLUG)
        );

        context.registerReceiver(
            new HDMIConnectionChangeReceiver(),
            new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)
        );

        context.registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any state other than STATE_PLAYING, including a missing extra, counts as not
                    // playing.
                    a2dpPlaying = (intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
                                      BluetoothA2dp.STATE_NOT_PLAYING)
                                      == BluetoothA2dp.STATE_PLAYING);
                    ResolveOutputStateChange();
                }
            },
            new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));

    }

    public void onAppResume() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passing null keeps the last resolved output, so only volume and mute are
                // re-read.
                broadcaster.checkForChanges(null);
            }
        });
    }

    /**
     * Broadcasts messages to native side about parameter change.
     */
    private class OutputParametersChangeBroadcaster {
        public OutputParametersChangeBroadcaster(@NonNull AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Checks if audio stream is muted. On Android Marshmallow (23+) we could use isStreamMute()
         * method but on earlier versions "mute" effectively means that the volume level has been
         * set to zero.
         * @return a boolean that represents if stream is muted
         */
        private boolean musicStreamIsMuted() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            } else {
                return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
            }
        }

        /**
         * Checks changed parameters and notify native code
         */
        public void checkForChanges(OutputType output) {
            // A null output means keep the last one; before any output has been resolved it falls
            // back to Speaker.
            if (output == null) {
                if (output_ != null) {
                    output = output_;
                } else {
                    output = OutputType.Speaker;
                }
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean isMuted = musicStreamIsMuted();

            // The output comparison must stay first. On the first call output_ is null and output
            // is not, so the test ends before the still-null Integer and Boolean caches would be
            // unboxed.
            if (output != output_ || volume != volume_ || isMuted != isMuted_) {
                output_ = output;
                volume_ = volume;
                isMuted_ = isMuted;
                // Volume is sent as a fraction of the stream maximum, e.g. level 7 of 15 gives
                // about 0.467; mute travels as its own flag.
                parametersChanged(
                    output_.ordinal(),
                    (float)volume_ / (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    isMuted_
                );
            }
        }

        private native void parametersChanged(int outputType, float volume, boolean isMuted);

        private final AudioManager audioManager;
        private OutputType output_;
        private Integer volume_;
        private Boolean isMuted_;
    }
    private final Context context;
    private final Handler uiHandler;
    private final AudioManager audioManager;
    private final OutputParametersChangeBroadcaster broadcaster;
    private final Object juceInitLock = new Object();
    private boolean headsetConnected;
    private boolean headsetHasMic;
    private boolean hdmiConnected;
    private boolean a2dpPlaying = false;
    private JuceJavaFunctionalityProvider juceProvider;

    /**
     * Broadcast receiver for getting detecting headset plugin/out changes. Uses the
     * according Android Intent messages to detect these changes.
     */
    private class HeadsetConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the state extra are ignored. A nonzero state or microphone value
            // means true, and a missing microphone extra counts as no mic.
            if (intent.hasExtra(stateKey)) {
                boolean headsetConnected = intent.getIntExtra(stateKey, 0) != 0;
                boolean headsetHasMic = intent.getIntExtra(microphoneKey, 0) != 0;
                HeadsetStateChanged(headsetConnected, headsetHasMic);
            }
        }
        private static final String stateKey = "state";
        private static final String microphoneKey = "microphone";
    }

    private class JuceInitializer implements Runnable {
        @Override
        public void run() {
            synchronized (juceInitLock) {
                juceProvider = new JuceJavaFunctionalityProvider(context);
                juceInitLock.notify();
            }
        }
    }

    private class SettingsContentObserver extends ContentObserver {
        OutputParametersChangeBroadcaster broadcaster_;

        public SettingsContentObserver(
            @NonNull OutputParametersChangeBroadcaster broadcaster,
            @NonNull Handler handler
        ) {
            super(handler);
            broadcaster_ = broadcaster;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any setting change triggers a check, but native code is called only when output,
            // volume or mute differ from the cached values.
            broadcaster_.checkForChanges(null);
        }
    }

    private class HDMIConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
                boolean hdmiConnected = intent.getIntExtra(
                    AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) != 0;
                HDMIStateChanged(hdmiConnected);
            }
        }
    }

    private void HeadsetStateChanged(boolean connected, boolean hasMic) {
        headsetConnected = connected;
        headsetHasMic = hasMic;
        ResolveOutputStateChange();
    }

    private void HDMIStateChanged(boolean connected) {
        hdmiConnected = connected;
        ResolveOutputStateChange();
    }

    /**
     * Chooses one output by fixed priority: wired headset, then HDMI, then A2DP playback, then
     * speaker. For example, a headset without mic and HDMI both connected give WiredHeadset, and
     * unplugging the headset then gives HDMI.
     */
    private void ResolveOutputStateChange() {
        OutputType out;
        if (headsetConnected) {
            if (headsetHasMic) {
                out = OutputType.WiredHeadsetWithMic;
            } else {
                out = OutputType.WiredHeadset;
            }
        } else if (hdmiConnected) {
            out = OutputType.HDMI;
        } else if (a2dpPlaying) {
            out = OutputType.BluetoothA2dp;
        } else {
            out = OutputType.Speaker;
        }
        broadcaster.checkForChanges(out);
    }

    private native void registerJVM();
}
