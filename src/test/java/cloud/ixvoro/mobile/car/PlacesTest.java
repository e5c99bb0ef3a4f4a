/*
 * Runs the places screens against the local PlacesServer, which is started before and stopped
 * after each test. Helpers open the search or the favorites from the map screen's action strip,
 * pick a row from a search list or from a list's first section, and read rows as CarHost.rows
 * renders them. Tests then check that text, the scripts sent to the page, the screen on top and
 * the session's recent places.
 */
package cloud.ixvoro.mobile.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import places.PlacesServer;

/** Jobs 6 to 9 and 13: search, favorites, recent places, navigate intents and signing out. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Before
    public void startPlaces() throws Exception {
        CarHost.startPlaces();
    }

    @After
    public void stopPlaces() {
        PlacesServer.stop();
    }

    /** Opens the search (0) or the favorites (1) from the map screen. */
    private static Screen open(CarHost host, int action) {
        NavigationTemplate map = (NavigationTemplate) host.top().onGetTemplate();
        // The click runs through settle, which waits until no screen is loading, so the pushed
        // screen's first results are in before top() is read.
        host.click(map.getActionStrip().getActions().get(action).getOnClickDelegate());
        return host.top();
    }

    private static void choose(CarHost host, int row) {
        Template template = host.top().onGetTemplate();
        // Anything other than a search is cast to a list template and its first section is used.
        ItemList list = template instanceof SearchTemplate ? ((SearchTemplate) template).getItemList()
                : ((ListTemplate) template).getSectionedLists().get(0).getItemList();
        host.click(((Row) list.getItems().get(row)).getOnClickDelegate());
    }

    private static List<String> rows(CarHost host) {
        return CarHost.rows(host.top().onGetTemplate());
    }

    private static String destination(String name, double lat) {
        // A guiding report that carries only a destination, which the session records as a recent
        // place.
        return "{\"navigating\":true,\"destination\":{\"name\":\"" + name + "\",\"lat\":" + lat + ",\"lon\":2.3}}";
    }

    @Test
    public void typingSearchesAfterAPauseNearTheLastFixAndChoosingNavigates() throws Exception {
        // A GPS last-known fix is set before the session starts, so the search has a position to
        // search near.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(
                LocationManager.GPS_PROVIDER, CarHost.fix(LocationManager.GPS_PROVIDER, 48.8443, 2.3743));
        CarHost host = CarHost.granted();
        host.page("ready");
        SearchScreen search = (SearchScreen) open(host, 0);
        assertEquals(Arrays.asList("No saved or recent places"), rows(host));

        // Two characters would match both stations, but start no search.
        search.onSearchTextChanged("ga");
        // Even a full second's pause after two characters leaves the list empty: text that short
        // starts no search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        assertEquals(Arrays.asList("No places found"), rows(host));
        // Cut back to two characters before the answer comes: that search is dropped.
        search.onSearchTextChanged("gare");
        // 600 ms lets the pause pass and the search for "gare" starts; cutting back to two
        // characters before settle means its answer must not be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        search.onSearchTextChanged("ga");
        host.settle();
        assertEquals(Arrays.asList("No places found"), rows(host));

        search.onSearchTextChanged("gare");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.settle();
        assertEquals(Arrays.asList("Gare de Lyon |   · Place Louis-Armand, Paris",
                "Gare du Nord |   · 18 Rue de Dunkerque, Paris"), rows(host));

        // Choosing the first result sends a navigate event with its coordinates and name, and
        // returns to the map screen.
        choose(host, 0);
        assertTrue(CarHost.script().contains("{\"type\":\"navigate\",\"lat\":48.8443,\"lon\":2.3743,\"name\":\"Gare de Lyon\"}"));
        assertTrue(host.top() instanceof MapScreen);
    }

    @Test
    public void submittedSearchesSayWhenNothingIsFoundOrTheServerIsDown() {
        CarHost host = CarHost.granted();
        SearchScreen search = (SearchScreen) open(host, 0);
        // A submitted query searches at once, with no pause; once the server is stopped, the error
        // message replaces the list.
        search.onSearchSubmitted("zzz");
        host.settle();
        assertEquals(Arrays.asList("No places found"), rows(host));

        PlacesServer.stop();
        search.onSearchSubmitted("gare");
        host.settle();
        assertEquals(Arrays.asList("Search is unavailable right now"), rows(host));
    }

    @Test
    public void favoritesPutHomeAndWorkFirstAndShareTheLimitWithRecents() throws Exception {
        // A session cookie on the home origin lets the favorites load from the server.
        CookieManager.getInstance().setCookie("https://localhost:48443", "session=alice-session");
        CarHost host = CarHost.granted();
        open(host, 1);
        host.settle();
        assertEquals(Arrays.asList("[Saved]", "Home | 12 Rue des Martyrs, Paris",
                "Work | 40 Avenue des Terroirs de France, Paris", "Bakery | 3 Rue Lepic, Paris",
                "Gym | 7 Rue Oberkampf, Paris"), rows(host));

        // Back on the map, three destinations are reported; with recents present the saved section
        // shrinks from four rows to three, and the recents show newest first.
        host.car.getCarService(ScreenManager.class).pop();
        for (int i = 1; i <= 3; i++) host.page("state", destination("Stop " + i, 48.0 + i));
        open(host, 1);
        host.settle();
        assertEquals(Arrays.asList("[Saved]", "Home | 12 Rue des Martyrs, Paris",
                "Work | 40 Avenue des Terroirs de France, Paris", "Bakery | 3 Rue Lepic, Paris",
                "[Recent]", "Stop 3", "Stop 2", "Stop 1"), rows(host));

        // Choosing Home navigates and puts it at the front of the recent places.
        choose(host, 0);
        assertTrue(host.top() instanceof MapScreen);
        assertEquals("Home", host.session().recents().get(0).name);
    }

    @Test
    public void recentPlacesAreNewestFirstOnePerCoordinateAtMostTen() throws Exception {
        CarHost host = CarHost.granted();
        // Eleven distinct coordinates, Stop 11 again at the same one, an unnamed report, then the
        // Louvre: ten are kept, newest first, with Stop 11 once and Stop 1 and 2 dropped; Stop 11
        // staying second shows the unnamed report is not kept.
        for (int i = 1; i <= 11; i++) host.page("state", destination("Stop " + i, 48.0 + i / 100.0));
        host.page("state", destination("Stop 11", 48.11));
        host.page("state", "{\"navigating\":true,\"destination\":{\"lat\":47.5,\"lon\":2.3}}");
        host.session().navigateTo(new Place("Louvre Museum", "Rue de Rivoli, Paris", 48.8606, 2.3376, "museum"));

        List<Place> recents = host.session().recents();
        assertEquals(10, recents.size());
        assertEquals("Louvre Museum", recents.get(0).name);
        assertEquals("Stop 11", recents.get(1).name);
        assertEquals("Stop 3", recents.get(9).name);
        // With an empty query the search lists recent places, with their addresses.
        open(host, 0);
        assertEquals("Louvre Museum | Rue de Rivoli, Paris", rows(host).get(0));
    }

    @Test
    public void geoIntentsNavigateAtOnceOrOpenTheSearch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A geo URI with coordinates and a label navigates once the page is ready, with no search;
        // a query-only URI through onNewIntent opens the search with its results.
        CarHost host = new CarHost().start("geo:0,0?q=48.8584,2.2945(Eiffel Tower)");
        host.attachSurface(800, 480);
        host.page("ready");
        assertTrue(CarHost.script().contains("\"name\":\"Eiffel Tower\""));
        assertTrue(host.top() instanceof MapScreen);

        host.session().onNewIntent(new Intent(CarContext.ACTION_NAVIGATE, Uri.parse("geo:0,0?q=tower%20bridge")));
        host.settle();
        assertTrue(host.top() instanceof SearchScreen);
        assertEquals(Arrays.asList("Tower Bridge | Tower Bridge Road, London"), rows(host));
    }

    @Test
    public void signingOutShowsOneNoticeAndRetryReloadsThePage() throws Exception {
        CarHost host = CarHost.granted();
        // Here opening the favorites puts a NoticeScreen on top, and a later signedOut call must
        // not push a second notice.
        host.page("ready");
        open(host, 1);
        host.settle();
        assertTrue(host.top() instanceof NoticeScreen);
        host.page("signedOut");
        assertEquals(Arrays.asList("You are signed out. Sign in on your phone, then retry."), rows(host));
        assertEquals(1, host.stack().stream().filter(screen -> screen instanceof NoticeScreen).count());

        // Retry returns to the map and reloads the page, so the map is not ready again.
        host.click(((MessageTemplate) host.top().onGetTemplate()).getActions().get(0).getOnClickDelegate());
        assertTrue(host.top() instanceof MapScreen);
        assertFalse(host.map().isReady());
    }
}
