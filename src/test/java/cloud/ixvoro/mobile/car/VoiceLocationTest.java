/*
 * Robolectric tests for voice guidance and location in the car session. Speech texts sent by the
 * page are read aloud under ducking audio focus in the language they carry. A mute button on the
 * map's action strip blocks speech, is stored in shared preferences and is reported to the page as
 * a JSON message. Location fixes reach the page through the shadow LocationManager; updates
 * outlive a stopped session only while the page reports a route. Another test uses a shadow that
 * refuses GPS, to show that coarse location alone still starts the network provider.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;

import cloud.ixvoro.mobile.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 10 and 11: voice guidance, and location. */
@RunWith(RobolectricTestRunner.class)
public class VoiceLocationTest {

    /** The speech engine reports that it is ready. */
    private static TextToSpeech engineReady() {
        // The last constructed engine is the session's own, so this must run after the host has
        // created it.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is fired by hand with SUCCESS, which stands in for the engine becoming usable.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void pageSpeechIsSpokenInItsLanguageWithDuckingFocus() throws Exception {
        // The shadow reports French as available, so the locale-setting call is expected to
        // succeed; the fr_FR tag sent by the page ends up as Locale.FRANCE.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        CarHost host = CarHost.granted();
        host.page("speak", "Tournez à gauche", "fr_FR");

        // The text was sent before init fired, yet it is spoken afterwards, so speech requested
        // before the engine is ready waits rather than being dropped.
        TextToSpeech tts = engineReady();
        assertEquals("Tournez à gauche", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());
        ShadowAudioManager audio = shadowOf(host.app.getSystemService(AudioManager.class));
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets other audio keep playing at a lowered volume
        // instead of pausing while the instruction is spoken.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);

        // The next text flushes the first; its stop leaves the focus to the new one till that ends.
        host.session().onPageSpeak("Tout droit", "fr_FR");
        // The first utterance's id is reported as stopped with interrupted set to true, which is
        // what a flushing speak call produces.
        shadowOf(tts).getUtteranceProgressListener().onStop("ixvoro-car-1", true);
        // The stop callback releases no focus by itself at the moment it is delivered.
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        shadowOf(Looper.getMainLooper()).idle();
        // The focus is abandoned only after pending main-looper work has run.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void theVoiceButtonMutesIsRememberedAndTellsThePage() throws Exception {
        CarHost host = CarHost.granted();
        TextToSpeech tts = engineReady();
        host.page("ready");
        NavigationTemplate map = (NavigationTemplate) host.top().onGetTemplate();
        // The third action on the strip is the voice toggle; the same index is checked for its
        // icon further down.
        host.click(map.getActionStrip().getActions().get(2).getOnClickDelegate());
        assertTrue(CarHost.script().contains("{\"type\":\"mute\",\"on\":true}"));

        host.page("speak", "Turn left", "en");
        // A speak message arriving while muted leaves the engine with no spoken text at all.
        assertNull(shadowOf(tts).getLastSpokenText());
        assertTrue(host.app.getSharedPreferences("ixvoro.car", Context.MODE_PRIVATE).getBoolean("muted", false));
        // A fresh host and session read the stored flag, so the toggle's off icon appears without
        // any click.
        map = (NavigationTemplate) new CarHost().start(null).top().onGetTemplate();
        assertEquals(R.drawable.car_voice_off, map.getActionStrip().getActions().get(2).getIcon().getIcon().getResId());
    }

    @Test
    public void fixesReachThePageGpsFirstAndStopWithTheSessionUnlessGuiding() throws Exception {
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // The network fix is known before the session starts, so it serves as the first location
        // without waiting for an update.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, CarHost.fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35));
        CarHost host = CarHost.granted();
        assertEquals(48.85, host.session().lastLocation().getLatitude(), 0);
        host.page("ready");
        // The page receives that first fix as a location message once it reports ready.
        assertTrue(CarHost.script().contains("{\"type\":\"location\",\"lat\":48.85,\"lon\":2.35"));

        locations.simulateLocation(CarHost.fix(LocationManager.GPS_PROVIDER, 48.86, 2.34));
        locations.simulateLocation(CarHost.fix(LocationManager.NETWORK_PROVIDER, 48.5, 2.5));
        host.settle();
        // The substring match shows that the GPS fix reached the page; it does not prove that the
        // later network fix was withheld.
        assertTrue(CarHost.script().contains("\"lat\":48.86,\"lon\":2.34"));

        host.page("state", CarHost.ROUTE);
        // With a route state set, dropping the session to CREATED leaves the update listeners
        // registered.
        host.moveTo(Lifecycle.State.CREATED);
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        host.page("state", "{\"navigating\":false}");
        // Once the page reports it is not navigating, with the session already stopped, every
        // update listener is removed.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** Before Android 12, GPS is refused to an app granted coarse location only. */
    @Implements(LocationManager.class)
    public static class CoarseOnlyLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener, Looper looper) {
            // Only GPS is refused; every other provider takes the normal shadow path.
            if (LocationManager.GPS_PROVIDER.equals(provider)) throw new SecurityException("gps needs fine location");
            super.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }

    @Test
    @Config(shadows = CoarseOnlyLocationManager.class)
    public void coarseLocationAloneStillRunsTheNetworkProvider() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CarHost host = new CarHost().start(null);
        // Exactly one network listener is registered even though the GPS request throws, so that
        // failure does not stop the network provider from starting.
        assertEquals(1, shadowOf(host.app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }
}
