/*
 * Checks NetworkUtils.isNetworkAvailable against Robolectric's shadowed ConnectivityManager and
 * TelephonyManager. onlineWith installs one active network of a given type and state, sets the
 * roaming flag, and returns the answer. The cases show that a connected Wi-Fi network counts as
 * online even when roaming is set, and mobile counts only when not roaming. A disconnected
 * network, an Ethernet network, or no active network counts as offline.
 */
package com.ralravel.zaloads.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private boolean onlineWith(int type, boolean connected, boolean roaming) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network's detailed state and state follow connected; the subtype is 0 and it is
        // marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Roaming is set on the telephony shadow, not on the NetworkInfo, so the check must read
        // it from TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
        return NetworkUtils.isNetworkAvailable(app);
    }

    @Test
    public void wifiAndHomeMobileCountAsOnline() {
        // The roaming flag is true in the Wi-Fi case, yet it is still online.
        assertTrue(onlineWith(ConnectivityManager.TYPE_WIFI, true, true));
        assertTrue(onlineWith(ConnectivityManager.TYPE_MOBILE, true, false));
    }

    @Test
    public void roamingDisconnectedAndOtherNetworksAreOffline() {
        // The same connected mobile network, with roaming on, is offline.
        assertFalse(onlineWith(ConnectivityManager.TYPE_MOBILE, true, true));
        assertFalse(onlineWith(ConnectivityManager.TYPE_WIFI, false, false));
        // A connected Ethernet network is still offline.
        assertFalse(onlineWith(ConnectivityManager.TYPE_ETHERNET, true, false));
        Application app = RuntimeEnvironment.getApplication();
        // With no active network at all, the result is false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }
}
