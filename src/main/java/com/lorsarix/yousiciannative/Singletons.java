package com.lorsarix.yousiciannative;

import android.content.Context;
import android.media.MediaRouter;

import com.unity3d.player.UnityPlayer;

/**
 * System services shared by the whole process, each taken on first use.
 */
final class Singletons {
    private static MediaRouter mediaRouter;

    /**
     * Taken from the running Unity activity, so it must not be called before that activity exists.
     */
    static synchronized MediaRouter mediaRouter() {
        if (mediaRouter == null) {
            mediaRouter = (MediaRouter) UnityPlayer.currentActivity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        }
        return mediaRouter;
    }
}
