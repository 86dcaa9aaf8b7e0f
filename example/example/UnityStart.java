/*
 * The README's start command runs this: it plays Unity's and the native engine's part under
 * Robolectric. It opens the launcher activity with a deep link, as Android does when a link is
 * tapped, and builds AndroidAudioManager on a worker thread, as the engine does, then prints what
 * Unity and the engine received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorsarix.yousiciannative.AndroidAudioManager;
import com.lorsarix.yousiciannative.PlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.nativeengine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tuner://tuning/standard"));
        Robolectric.buildActivity(PlayerActivity.class, link).setup();
        for (String[] message : UnityPlayer.sentMessages) {
            System.out.println("Unity received " + message[0] + "." + message[1] + ": " + message[2]);
        }

        Thread engine = new Thread(() -> {
            try {
                new AndroidAudioManager(RuntimeEnvironment.getApplication());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Native engine received output "
            + AndroidAudioManager.OutputType.values()[NativeEngine.outputType]
            + ", volume " + NativeEngine.volume + ", muted " + NativeEngine.isMuted);
    }
}
