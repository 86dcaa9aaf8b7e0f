package com.lorsarix.yousiciannative;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;
import com.samsung.android.sdk.professionalaudio.Sapa;
import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.SapaService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Android Pro Audio driver for Samsung devices.
 */
public class SapaDriver {
    // Device models on which Sapa is never used.
    private static final Pattern blacklistedDevices = Pattern.compile(
            "(SM-J700.*)"
            + "|(SM-J510.*)"
           );

    /**
     * Constructor.
     * @param context Android context used to look up device capabilities.
     */
    public SapaDriver(@NonNull Context context) {
        context_ = context;
    }

    /**
     * @return Sapa instance, or null if Sapa is not supported.
     */
    private Sapa sapa() {
        // This creates and initialises a new Sapa every time it is called. It returns null when
        // the SDK is unsupported or access is denied.
        try {
            Sapa sapa = new Sapa();
            sapa.initialize(context_);
            return sapa;
        } catch(SsdkUnsupportedException|SecurityException ex) {
            return null;
        }
    }

    /**
     * @return Map where the keys are supported buffer sizes in frames and the values are the
     *      corresponding latency hint values for the Sapa service.
     */
    private Map<Integer, Integer> latencySettings() {
        Sapa sapa = sapa();
        Map<Integer, Integer> res = new HashMap<Integer, Integer>();
        if (sapa != null) {
            // Each enabled latency feature unlocks one buffer size in frames and its latency hint.
            if (sapa.isFeatureEnabled(Sapa.SUPPORT_LOW_LATENCY))
                res.put(240, SapaService.START_PARAM_LOW_LATENCY);
            if (sapa.isFeatureEnabled(Sapa.SUPPORT_MID_LATENCY))
                res.put(480, SapaService.START_PARAM_MID_LATENCY);
            if (sapa.isFeatureEnabled(Sapa.SUPPORT_HIGH_LATENCY))
                res.put(960, SapaService.START_PARAM_HIGH_LATENCY);
        }
        // The map is empty when Sapa is unavailable, so bufferSizes() then returns an empty array.
        return res;
    }

    /**
     * @return Whether Sapa is supported and enabled.
     */
    public boolean supportsSapa() {
        // The checks short-circuit, so the costly sapa() probe only runs on supported API levels,
        // on Samsung devices, and on models outside the pattern.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
            && SsdkVendorCheck.isSamsungDevice()
            && !blacklistedDevices.matcher(Build.MODEL).matches()
            && sapa() != null;
    }

    /**
     * @return List of supported sapa buffer sizes.
     */
    public int[] bufferSizes() {
        // HashMap iteration order is not defined, so the sizes are not guaranteed to be sorted.
        Set<Integer> keys = latencySettings().keySet();
        int[] res = new int[keys.size()];
        int i = 0;
        for (Integer key : keys) {
            res[i++] = key;
        }
        return res;
    }

    /**
     * @return Whether starting sapa was successful.
     */
    public boolean start(int bufferSize, @NonNull String args) {
        // Any previous session is released first, so at most one session exists at a time.
        stop();
        try {
            // bufferSize must be one of the values from bufferSizes(). Any other size has no hint
            // in the map, and the lookup yields null, which cannot be unboxed to the int
            // parameter.
            session_ = new Session(
                context_,
                latencySettings().get(bufferSize),
                args
            );
            return true;
        } catch (Session.InitializationException ex) {}
        return false;
    }

    public void stop() {
        if(session_ != null) {
            session_.stop();
            session_ = null;
        }
    }

    private Context context_;
    private Session session_;

    /**
     * Contains the required objects related to SAPA.
     */
    private class Session {
        public class InitializationException extends Exception {}

        /**
         * Do the initialization of SAPA objects and start the service
         * @param context Android context.
         * @param cstHintValue Latency hint value the Sapa service is started with.
         * @param juceSettings Arguments passed to the SapaProcessor.
         * @throws InitializationException if SAPA could not be initialized.
         */
        public Session(
            @NonNull Context context,
            int cstHintValue,
            @NonNull String juceSettings
        ) throws InitializationException {
            // The context must be an Activity, because the volume control stream is set on it.
            activity_ = (Activity) context;
            try {
                activity_.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                Sapa sapa = new Sapa();
                sapa.initialize(context);
                service_ = new SapaService();

                // Check if a Sapa client is already started. If it is not, start a new client.
                if (!service_.isStarted()) {
                    service_.start(cstHintValue);
                }

                // Stops the service when the processor is killed.
                SapaProcessor.StatusListener processorListener = new SapaProcessor.StatusListener() {
                    @Override
                    public void onKilled() {
                        Log.i("LorsarixDSP", "Sapa\u00a0client will be closed because the SapaProcessor was closed.");
                        // When the processor dies, the whole service is stopped, not just
                        // unregistered.
                        service_.stop(true);
                    }
                };

                processor_ = new SapaProcessor(context, null, processorListener, juceSettings);
                service_.register(processor_);
                processor_.activate();
            } catch (SsdkUnsupportedException
                | InstantiationException
                | AndroidRuntimeException e
            ) {
                Log.e("LorsarixDSP", "Failed to initialize Samsung Android Pro Audio.");
                e.printStackTrace();
                // This releases whatever was created before the failure. The null checks in stop()
                // allow a partially built session.
                stop();
                throw new InitializationException();
            }
        }

        /**
         * Releases the required SAPA resources to stop the SAPA usage.
         */
        public void stop() {
            // A started service is stopped even when creating the processor failed; unregistering
            // needs both objects.
            if (service_ != null) {
                if (processor_ != null) {
                    service_.unregister(processor_);
                }
                service_.stop(true);
            }
            // The activity's volume keys go back to the default stream, even when the service was
            // never created.
            activity_.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            processor_ = null;
            service_ = null;
        }

        private Activity activity_;
        private SapaService service_;
        private SapaProcessor processor_;
    }
}
