package cloud.ixvoro.mobile.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import cloud.ixvoro.mobile.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import places.PlacesServer;

/**
 * Does the car host's part for the example and the tests: it binds MapsCarAppService, runs the
 * session it creates with androidx.car.app's testing library, and reads what the screens show.
 */
final class CarHost {
    /** A page state report while guiding to the Louvre: 500 m to a left turn, 3 km and 600 s left. */
    static final String ROUTE = "{\"navigating\":true,"
            + "\"destination\":{\"name\":\"Louvre Museum\",\"lat\":48.8606,\"lon\":2.3376},"
            + "\"step\":{\"type\":15,\"instruction\":\"Turn left\",\"street\":\"Rue de Rivoli\",\"distance\":500},"
            + "\"remaining\":{\"distance\":3000,\"duration\":600}}";

    final Application app = RuntimeEnvironment.getApplication();
    final TestCarContext car = TestCarContext.createCarContext(app);
    final MapsCarAppService service = Robolectric.buildService(MapsCarAppService.class,
            new Intent(CarAppService.SERVICE_INTERFACE)).create().bind().get();
    SessionController controller;

    /** A fix from the provider, taken now. */
    static Location fix(String provider, double lat, double lon) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Starts the places stand-in at the port of the debug home_url. */
    static void startPlaces() throws Exception {
        PlacesServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.home_url)).getPort());
    }

    /** A session with location granted and the car's surface attached. */
    static CarHost granted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CarHost host = new CarHost().start(null);
        host.attachSurface(800, 480);
        return host;
    }

    /** Resumes a new session, given the navigation intent for a geo: URI, or none. */
    CarHost start(String geo) {
        Intent intent = geo == null ? new Intent() : new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(geo));
        controller = new SessionController(service.onCreateSession(), car, intent);
        moveTo(Lifecycle.State.RESUMED);
        return this;
    }

    /**
     * app-testing's SessionController moves only the session's own lifecycle; the screens follow
     * the car context's, which the host moves as well (created first, so pushed screens are).
     */
    void moveTo(Lifecycle.State state) {
        LifecycleRegistry registry = car.getLifecycleOwner().getRegistry();
        if (registry.getCurrentState() == Lifecycle.State.INITIALIZED) registry.setCurrentState(Lifecycle.State.CREATED);
        controller.moveToState(state);
        registry.setCurrentState(state);
        settle();
    }

    MapsSession session() {
        return (MapsSession) controller.getSession();
    }

    CarMap map() {
        return (CarMap) car.getCarService(TestAppManager.class).getSurfaceCallback();
    }

    void attachSurface(int width, int height) {
        map().onSurfaceAvailable(new SurfaceContainer(new Surface(new SurfaceTexture(0)), width, height, 160));
        settle();
    }

    /** The map page's WebView, the content of the latest Presentation. */
    static WebView web() {
        Dialog presentation = ShadowDialog.getLatestDialog();
        return (WebView) ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page calls its IxvoroCar interface, as the map page's script does. */
    void page(String method, String... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface(CarMap.BRIDGE);
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
        settle();
    }

    /** The last script the car evaluated in the page. */
    static String script() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    void click(OnClickDelegate delegate) {
        delegate.sendClick(new OnDoneCallback() { });
        settle();
    }

    TestNavigationManager navigation() {
        return car.getCarService(TestNavigationManager.class);
    }

    Screen top() {
        return car.getCarService(TestScreenManager.class).getTop();
    }

    List<Screen> stack() {
        return new ArrayList<>(car.getCarService(TestScreenManager.class).getScreenStack());
    }

    /** Runs the main looper until no screen waits for the places backend (10 s at most). */
    void settle() {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean loading = false;
            for (Screen screen : stack()) {
                Template template = screen.onGetTemplate();
                loading |= template instanceof SearchTemplate && ((SearchTemplate) template).isLoading()
                        || template instanceof ListTemplate && ((ListTemplate) template).isLoading();
            }
            if (!loading || System.nanoTime() > end) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The rows of a list or search template ("title | text"), or a message template's message. */
    static List<String> rows(Template template) {
        List<String> rows = new ArrayList<>();
        if (template instanceof SearchTemplate) addRows(rows, ((SearchTemplate) template).getItemList());
        if (template instanceof ListTemplate) {
            addRows(rows, ((ListTemplate) template).getSingleList());
            for (SectionedItemList section : ((ListTemplate) template).getSectionedLists()) {
                rows.add("[" + section.getHeader() + "]");
                addRows(rows, section.getItemList());
            }
        }
        if (template instanceof MessageTemplate) rows.add(String.valueOf(((MessageTemplate) template).getMessage()));
        return rows;
    }

    private static void addRows(List<String> rows, ItemList list) {
        if (list == null) return;
        if (list.getItems().isEmpty() && list.getNoItemsMessage() != null) rows.add(list.getNoItemsMessage().toString());
        for (Item item : list.getItems()) {
            Row row = (Row) item;
            StringBuilder line = new StringBuilder(String.valueOf(row.getTitle()));
            row.getTexts().forEach(text -> line.append(" | ").append(text));
            rows.add(line.toString());
        }
    }
}
