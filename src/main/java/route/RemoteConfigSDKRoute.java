package route;

import com.reyun.solar.engine.Global;

/**
 * Route to the optional remote-config plug-in. This build bundles none, so remote config is not
 * supported and Global never starts it.
 */
public final class RemoteConfigSDKRoute {

    private static final String TAG = "SELog.RemoteConfigSDKRoute";

    public boolean isSupportRemoteConfigSDK() {
        return false;
    }

    public void rcInitialize() {
        Global.getInstance().getLogger().logWarn(TAG, "no remote config plug-in is bundled");
    }
}
