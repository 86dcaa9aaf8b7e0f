/*
 * Tells native code whether the selected live-video media route has a presentation display: once
 * when constructed, then on each change until release unregisters the callback.
 */
package com.lorsarix.yousiciannative;

import android.media.MediaRouter;

public class MediaRouterDisplay {

    /**
     * Status codes passed to displayChanged: 1 when the route has a presentation display, 0 when
     * it does not.
     */
    private final int STATE_NOT_CONNECTED = 0;
    private final int STATE_CONNECTED = 1;
    private final int STATE_UNDETERMINED = 2;

    private final MediaRouter.Callback callback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            displayChanged(info.getPresentationDisplay() != null ? STATE_CONNECTED : STATE_NOT_CONNECTED);
        }
    };

    public MediaRouterDisplay() {
        Singletons.mediaRouter().addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, callback);

        // The callback fires only on changes, so the current route is read once to give native
        // code its starting state.
        final MediaRouter.RouteInfo selectedInfo = Singletons.mediaRouter().getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        displayChanged(selectedInfo.getPresentationDisplay() != null ? STATE_CONNECTED : STATE_NOT_CONNECTED);
    }

    public void release() {
        // After this, display changes no longer reach native code.
        Singletons.mediaRouter().removeCallback(callback);
    }

    native private void displayChanged(int status);

}
