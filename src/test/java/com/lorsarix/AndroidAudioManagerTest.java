/*
 * Checks that AndroidAudioManager passes the current output type, music volume and mute state to
 * NativeEngine, first when it is built and again when a broadcast, a settings change or an app
 * resume alters them. Each test starts from a reset engine, a cleared provider singleton and a
 * music volume of 6, then builds the manager on its own thread, as the engine does. Broadcasts and
 * observer callbacks run on the main looper, so each step idles it before reading NativeEngine's
 * fields.
 */
package com.lorsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.lorsarix.yousiciannative.AndroidAudioManager;
import com.lorsarix.yousiciannative.AndroidAudioManager.OutputType;
import com.lorsarix.yousiciannative.JuceJavaFunctionalityProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import stubs.nativeengine.NativeEngine;

/** Output type, volume and mute reach the native side on each change. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAudioManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private AndroidAudioManager manager;

    /** Builds the manager on a worker thread, as the engine does, running the main looper meanwhile. */
    static AndroidAudioManager buildOnWorkerThread(Context context) throws Exception {
        AtomicReference<AndroidAudioManager> made = new AtomicReference<>();
        // The constructor can throw, so any exception is kept and rethrown on the test thread,
        // where it fails the test instead of ending silently with the worker.
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread engine = new Thread(() -> {
            try {
                made.set(new AndroidAudioManager(context));
            } catch (Exception e) {
                failure.set(e);
            }
        });
        engine.start();
        // The manager does part of its setup on the main thread, where its provider is made, while
        // the worker waits. The looper must therefore be run here or the worker would not finish;
        // join(10) returns every 10 ms so the looper runs again.
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failure.get() != null) {
            throw failure.get();
        }
        return made.get();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertReported(OutputType output) {
        assertEquals(output.ordinal(), NativeEngine.outputType);
    }

    @Before
    public void build() throws Exception {
        NativeEngine.reset();
        // Clearing the singleton makes the later non-null check prove that this build made a
        // provider, not an earlier test.
        ReflectionHelpers.setStaticField(JuceJavaFunctionalityProvider.class, "instance", null);
        // With the music stream at 6, the first report is 6 divided by the stream's maximum, for
        // example 0.4 for a maximum of 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        manager = buildOnWorkerThread(app);
    }

    @Test
    public void reportsOutputVolumeAndMute() {
        assertTrue(NativeEngine.jvmRegistered);
        assertEquals(1, NativeEngine.registeredThreads.size());
        assertNotNull(JuceJavaFunctionalityProvider.getInstance());
        assertReported(OutputType.Speaker);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(6f / max, NativeEngine.volume, 1e-6);
        assertEquals(false, NativeEngine.isMuted);

        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        assertReported(OutputType.WiredHeadsetWithMic);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The new volume arrives through a notification on this settings URI, which the manager's
        // content observer gets once the looper runs.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3f / max, NativeEngine.volume, 1e-6);

        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        // Mute changes without a broadcast, so onAppResume is what makes the manager read it
        // again, and the output must come through that re-read unchanged.
        manager.onAppResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertReported(OutputType.WiredHeadsetWithMic);
        assertEquals(true, NativeEngine.isMuted);
    }

    @Test
    public void picksOutputsByPriorityAndReportsOnlyChanges() {
        // Outputs are added from lowest to highest priority, Bluetooth, then HDMI, then wired
        // headset, and each new one takes over.
        broadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
            .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING));
        assertReported(OutputType.BluetoothA2dp);
        broadcast(new Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("android.media.extra.AUDIO_PLUG_STATE", 1));
        assertReported(OutputType.HDMI);
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertReported(OutputType.WiredHeadset);

        int reports = NativeEngine.parametersChangedCount;
        // A repeated plug, a headset intent with no state extra and an HDMI intent with no
        // plug-state extra must all leave the devices plugged, since any change would have been
        // reported and raised the count.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        broadcast(new Intent("android.media.action.HDMI_AUDIO_PLUG"));
        manager.onAppResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reports, NativeEngine.parametersChangedCount);

        // Unplugging goes back down the same order, each time to the highest output still present.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertReported(OutputType.HDMI);
        broadcast(new Intent("android.media.action.HDMI_AUDIO_PLUG").putExtra("android.media.extra.AUDIO_PLUG_STATE", 0));
        assertReported(OutputType.BluetoothA2dp);
        // Unlike the plug intents, an A2DP intent with no state extra counts as stopped playback,
        // so the output falls back to the speaker.
        broadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
        assertReported(OutputType.Speaker);
    }
}
