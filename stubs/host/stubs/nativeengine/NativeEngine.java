/*
 * Stand-in for the app's native audio engine (see the README): the engine's library is not part of
 * this project. Robolectric shadows answer its native methods; each logs what it got and keeps it
 * here, where the example and the tests read it back. robolectric.properties registers them.
 */
package stubs.nativeengine;

import android.util.Log;

import com.lorsarix.yousiciannative.AndroidAudioManager;
import com.lorsarix.yousiciannative.JuceJavaFunctionalityProvider;
import com.lorsarix.yousiciannative.ManagedThreadRegistration;
import com.lorsarix.yousiciannative.MediaRouterDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeEngine {
    private static final String TAG = "NativeEngine";

    public static final List<Thread> registeredThreads = new CopyOnWriteArrayList<>();
    public static volatile boolean jvmRegistered;
    public static volatile int outputType = -1;
    public static volatile float volume = -1;
    public static volatile boolean isMuted;
    public static volatile int parametersChangedCount;
    public static volatile int displayStatus = -1;
    public static volatile int midiDevicesChangedCount;

    /** Forgets everything received, as a freshly loaded engine. */
    public static void reset() {
        registeredThreads.clear();
        jvmRegistered = false;
        outputType = -1;
        volume = -1;
        isMuted = false;
        parametersChangedCount = 0;
        displayStatus = -1;
        midiDevicesChangedCount = 0;
    }

    @Implements(ManagedThreadRegistration.class)
    public static class ShadowManagedThreadRegistration {
        @Implementation
        protected static void registerCurrentThread() {
            Log.i(TAG, "registerCurrentThread " + Thread.currentThread().getName());
            registeredThreads.add(Thread.currentThread());
        }
    }

    @Implements(AndroidAudioManager.class)
    public static class ShadowAndroidAudioManager {
        @Implementation
        protected void registerJVM() {
            Log.i(TAG, "registerJVM");
            jvmRegistered = true;
        }
    }

    @Implements(className = "com.lorsarix.yousiciannative.AndroidAudioManager$OutputParametersChangeBroadcaster")
    public static class ShadowOutputParametersChangeBroadcaster {
        @Implementation
        protected void parametersChanged(int outputType, float volume, boolean isMuted) {
            Log.i(TAG, "parametersChanged output=" + outputType + " volume=" + volume + " muted=" + isMuted);
            NativeEngine.outputType = outputType;
            NativeEngine.volume = volume;
            NativeEngine.isMuted = isMuted;
            parametersChangedCount++;
        }
    }

    @Implements(MediaRouterDisplay.class)
    public static class ShadowMediaRouterDisplay {
        @Implementation
        protected void displayChanged(int status) {
            Log.i(TAG, "displayChanged " + status);
            displayStatus = status;
        }
    }

    @Implements(JuceJavaFunctionalityProvider.class)
    public static class ShadowJuceJavaFunctionalityProvider {
        @Implementation
        protected static void midiDevicesChanged() {
            Log.i(TAG, "midiDevicesChanged");
            midiDevicesChangedCount++;
        }
    }
}
