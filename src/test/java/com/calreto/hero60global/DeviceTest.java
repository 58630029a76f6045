/*
 * Robolectric tests of the device-facing AMG calls: a location fix and its geocoded address,
 * storage capacity, finding and starting installed apps, handing a support mail to a mail app, and
 * the version string. Each test launches a fresh activity through Harness and reads what the game
 * received from the messages recorded for each method name.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Stamped with the current time so each simulated fix is recent.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** The platform's geocoder answers from the network and blocks; this one notes the thread that asks. */
    @Implements(Geocoder.class)
    public static class GeocoderOffMain {
        /**
         * Static because the shadow instance is created by Robolectric; the test sets answer
         * before the fix arrives and reads lookedUpOn afterwards.
         */
        static Address answer;
        static Thread lookedUpOn;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            lookedUpOn = Thread.currentThread();
            // Ignores the coordinates and maxResults and returns the one address the test set.
            return Collections.singletonList(answer);
        }
    }

    @Test
    @Config(shadows = GeocoderOffMain.class)
    public void firstLocationFixAndItsAddressReachTheGame() throws Exception {
        UnityPlayerActivity act = Harness.launch().get();
        Address address = new Address(Locale.KOREA);
        address.setCountryName("Korea");
        address.setAdminArea("Seoul");
        address.setAddressLine(0, "Sejong-daero 110");
        address.setAddressLine(1, "Jung-gu");
        GeocoderOffMain.answer = address;
        AMG.StartLocationService(1000, false);
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5665, 126.978));
        Harness.idle();
        // The assertions expect only the first fix, from GPS, so this later network fix must not
        // reach the game.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.0, 129.0));
        Harness.idle();
        // The address lookup runs on another thread and its result comes back through the main
        // looper, so the test polls with await rather than a single idle.
        Harness.await(() -> !Harness.sent("NotifyGeoAddressChange").isEmpty());

        // The provider name is followed by the coordinates with six decimals, joined by
        // ampersands: 37.5665 becomes 37.566500.
        assertEquals("[gps&37.566500&126.978000]", Harness.sent("NotifyGeoLocationChange").toString());
        assertNotSame(Looper.getMainLooper().getThread(), GeocoderOffMain.lookedUpOn);
        // The address message repeats the coordinates, then country, admin area and the address
        // lines joined by a newline.
        assertEquals("[37.566500&126.978000&Korea&Seoul&Sejong-daero 110\nJung-gu]", Harness.sent("NotifyGeoAddressChange").toString());
    }

    @Test
    public void deviceCapacityIsSentAsFourNumbers() {
        Harness.launch();
        // Arguments are total, free and available blocks; internal storage here has 1000 total,
        // 500 free and 400 available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 400);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 900);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AMG.UpdateDeviceCapacity();

        // The second call runs with the card removed, and the expected external values become -1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AMG.UpdateDeviceCapacity();

        // ShadowStatFs reports 4096-byte blocks, so each value is blocks × 4096, in the order
        // total/available internal, then total/available external; the available count is used,
        // not the free one: 400 × 4096 = 1638400, not 500 × 4096.
        long block = 4096;
        assertEquals("[" + 1000 * block + "/" + 400 * block + "/" + 2000 * block + "/" + 900 * block + ", "
                + 1000 * block + "/" + 400 * block + "/-1/-1]", Harness.sent("NotifyDeviceCapacity").toString());
    }

    @Test
    public void installedAppsAreFoundAndStarted() {
        UnityPlayerActivity act = Harness.launch().get();
        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        shadowOf(act.getPackageManager()).installPackage(talk);
        // A MAIN/LAUNCHER activity is registered so the package has a launch intent to resolve.
        ComponentName main = new ComponentName("com.kakao.talk", "com.kakao.talk.Main");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(AMG.SearchInstalledApp("com.kakao.talk"));
        // The lookup matches the whole package name, not a prefix.
        assertFalse(AMG.SearchInstalledApp("com.kakao"));

        AMG.ExcuteInstalledApp("com.kakao.talk");
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // For an unknown package neither the bridge call nor the wrapper starts anything, and
        // neither throws.
        AMG.ExcuteInstalledApp("com.kakao");
        com.calreto.util.AMGNativeWrapper.startApp("com.kakao");
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void supportMailIsHandedToAMailApp() {
        UnityPlayerActivity act = Harness.launch().get();
        AMG.SendIntentMail("help@example.com", "My account is stuck");

        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is fixed text; only the address and body come from the call.
        assertEquals("Customer support inquiry", mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertEquals("My account is stuck", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appVersionComesFromTheManifest() {
        Harness.launch();
        assertEquals("V 1.0(U+)", com.calreto.util.AMGNativeWrapper.CallAppVersionInfo());
    }
}
