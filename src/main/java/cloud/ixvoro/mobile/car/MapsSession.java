/*
 * Runs an Android Auto session that shows a web page on the car surface and turns that page's
 * navigation reports into host navigation calls. onCreateScreen builds every collaborator once.
 * After that, page callbacks, location fixes and screen actions all work on the session's shared
 * fields. apply() is the one place that compares a new state with the previous one to start or end
 * guidance and the foreground service. Recent places and the mute flag persist in private
 * SharedPreferences, so they outlive a session. Most methods dereference fields set in
 * onCreateScreen and assume it has already run.
 */
package cloud.ixvoro.mobile.car;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.navigation.NavigationManager;
import androidx.car.app.navigation.NavigationManagerCallback;
import androidx.car.app.navigation.model.Trip;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cloud.ixvoro.mobile.R;

import com.getcapacitor.CapConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Android Auto session. It wires the parts of the module together:
 * the web surface, guidance, the voice, location, search, the recent
 * places, and the foreground service.
 *
 * <p>Navigation state changes flow through {@link #apply(NavState)}: the
 * web page reports a state, the session compares it with the last one,
 * and starts or ends a navigation session accordingly.
 */
final class MapsSession extends Session implements DefaultLifecycleObserver,
        CarMap.Listener, CarLocation.Listener {

  private static final String PREFS = "ixvoro.car";
  /**
   * Cap on the recent-places list, passed to Place.remember on every save.
   */
  private static final int RECENTS = 10;

  /**
   * Set in onCreateScreen and null before it, which is why the lifecycle and configuration
   * callbacks null-check them.
   */
  private MapScreen screen;
  private Screen signedOut;
  private CarMap map;
  private CarVoice voice;
  private CarLocation location;
  private Guidance guidance;
  private PlacesApi api;
  private SharedPreferences prefs;

  /**
   * Starting at IDLE makes the first apply() see "was not guiding", so the first guiding report
   * starts navigation.
   */
  private NavState state = NavState.IDLE;
  /**
   * True only after the host accepted navigationStarted; navigationEnded and updateTrip are sent
   * only while it holds.
   */
  private boolean navigationStarted;
  /**
   * Mirrors onStart/onStop and decides whether location keeps running once guidance ends.
   */
  private boolean started;
  private boolean muted;
  /**
   * True while the map camera tracks the car; overview() and a user pan clear it, and recenter()
   * or a new navigation sets it again.
   */
  private boolean following = true;
  private String remembered; // destination already saved, by coordinate

  private final Handler main = new Handler(Looper.getMainLooper());

  MapsSession() {
    // Registers the session for its own onStart, onStop and onDestroy below.
    getLifecycle().addObserver(this);
  }

  @NonNull
  @Override
  public Screen onCreateScreen(@NonNull Intent intent) {
    CarContext context = getCarContext();
    // Prefs are opened first because the mute flag read next configures the voice and the page.
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    muted = prefs.getBoolean("muted", false);
    guidance = new Guidance(context, country(context));
    String home = context.getString(R.string.home_url);
    String agent = userAgent(context);
    api = new PlacesApi(home, agent);
    voice = new CarVoice(context, muted);

    location = new CarLocation(context, this);

    // Keeps the home URL's scheme, host and query but replaces its path with /car.
    String start = Uri.parse(home)
        .buildUpon().path("/car").build().toString();
    map = new CarMap(context, start, agent, context.isDarkMode(), this);
    // Sends the persisted mute flag so the page starts in step with the native voice.
    map.send(CarEvents.mute(muted));

    screen = new MapScreen(context, this);

    context.getCarService(AppManager.class).setSurfaceCallback(map);
    // Handles navigation stopped from the car's own UI the same way as stopNavigation(): the page
    // is told to stop and the state drops to IDLE.
    context.getCarService(NavigationManager.class)
        .setNavigationManagerCallback(new NavigationManagerCallback() {
          @Override
          public void onStopNavigation() {
            map.send(CarEvents.command("stop"));
            apply(NavState.IDLE);
          }
        });

    // Without location permission, the map screen is pushed first and the notice is returned on
    // top, so finishing the notice reveals the map. The launch intent is not handled on this path.
    if (!CarLocation.permitted(context)) {
      context.getCarService(ScreenManager.class).push(screen);
      return permissionScreen();
    }
    // Posted so that intent handling, which may push screens or pop to root, runs after the root
    // screen has been installed.
    main.post(() -> handle(intent));
    return screen;
  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
    handle(intent);
  }

  @Override
  public void onCarConfigurationChanged(@NonNull Configuration config) {
    if (map != null) {
      map.setDark(getCarContext().isDarkMode());
    }
    if (screen != null) {
      screen.invalidate();
    }
  }

  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    started = true;
    if (location != null) {
      location.start();
    }
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    started = false;
    // While guiding, location keeps running after onStop so guidance continues in the background;
    // endNavigation stops it later.
    if (location != null && !state.guiding()) {
      location.stop();
    }
  }

  @Override
  public void onDestroy(@NonNull LifecycleOwner owner) {
    // Ends host navigation and the service before the collaborators are released.
    if (state.guiding()) {
      endNavigation();
    }
    if (location != null) {
      location.stop();
    }
    if (voice != null) {
      voice.shutdown();
    }
    if (api != null) {
      api.shutdown();
    }
    if (map != null) {
      map.release();
    }
  }

  // ---- what the screen reads --------------------------------------------

  NavState state() {
    return state;
  }

  boolean muted() {
    return muted;
  }

  boolean following() {
    return following;
  }

  Guidance guidance() {
    return guidance;
  }

  PlacesApi api() {
    return api;
  }

  Location lastLocation() {
    // Null before onCreateScreen has run.
    return location == null ? null : location.last();
  }

  List<Place> recents() {
    // Reads and parses the stored JSON on every call; nothing is cached.
    return Place.parseList(prefs.getString("recents", "{}"));
  }

  int listLimit() {
    // The host's list item limit, never below 1; if the service throws, 6 is used.
    try {
      return Math.max(1, getCarContext().getCarService(ConstraintManager.class)
          .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST));
    } catch (RuntimeException ignored) {
      return 6;
    }
  }

  // ---- actions from the screen ------------------------------------------

  /** A place was chosen, from search or recents: navigate there. */
  void navigateTo(Place place) {
    // Saves the place and records its coordinate key, so the page's later report of the same
    // destination does not save it again in apply().
    List<Place> recents = Place.remember(recents(), place, RECENTS);
    prefs.edit().putString("recents", Place.toJsonList(recents)).apply();
    remembered = key(place.lat, place.lon);

    following = true;
    // Only asks the page to navigate; the state change arrives later through onPageState, which
    // calls apply().
    map.send(CarEvents.navigate(place.lat, place.lon, place.name));
    // Returns from search or recents screens to the map.
    getCarContext().getCarService(ScreenManager.class).popToRoot();
    screen.invalidate();
  }

  void stopNavigation() {
    // Drops to IDLE at once instead of waiting for the page to report it.
    map.send(CarEvents.command("stop"));
    apply(NavState.IDLE);
  }

  void toggleMute() {
    muted = !muted;
    prefs.edit().putBoolean("muted", muted).apply();
    voice.setMuted(muted);
    map.send(CarEvents.mute(muted));
    screen.invalidate();
  }

  void zoom(int delta) {
    map.send(CarEvents.zoom(delta));
  }

  void recenter() {
    following = true;
    map.send(CarEvents.command("recenter"));
    screen.invalidate();
  }

  void overview() {
    following = false;
    map.send(CarEvents.command("overview"));
    screen.invalidate();
  }

  void showSignedOut() {
    // At most one signed-out notice at a time; the field is cleared when that screen is destroyed.
    if (signedOut != null) {
      return;
    }
    CarContext context = getCarContext();
    signedOut = new NoticeScreen(context,
        context.getString(R.string.car_signed_out),
        context.getString(R.string.car_retry),
        () -> {
          map.reload();
          // Popping to root destroys the notice, which clears signedOut so a later sign-out can
          // show it again.
          context.getCarService(ScreenManager.class).popToRoot();
        });
    signedOut.getLifecycle().addObserver(new DefaultLifecycleObserver() {
      @Override
      public void onDestroy(@NonNull LifecycleOwner owner) {
        signedOut = null;
      }
    });
    context.getCarService(ScreenManager.class).push(signedOut);
  }

  // ---- surface → session -------------------------------------------------

  @Override
  public void onPageReady() {
    // After a reload, a guidance in progress with a known destination is sent again so the fresh
    // page resumes the route.
    if (state.guiding() && state.destination != null) {
      map.send(CarEvents.navigate(state.destination.lat, state.destination.lon,
          state.destination.name));
    }
  }

  @Override
  public void onPageState(String json) {
    NavState next = NavState.parse(json);
    // Reports that are not a navigation state are ignored and leave the state unchanged.
    if (next != null) {
      apply(next);
    }
  }

  @Override
  public void onPageSpeak(String text, String lang) {
    voice.speak(text, lang);
  }

  @Override
  public void onPageSignedOut() {
    showSignedOut();
  }

  @Override
  public void onMapMoved() {
    // Only the first pan after following invalidates the screen; later moves return here.
    if (!following) {
      return;
    }
    following = false;
    screen.invalidate();
  }

  @Override
  public void onLocation(Location location) {
    // A missing accuracy is sent as NaN, while a missing speed or bearing is sent as null.
    map.send(CarEvents.location(location.getLatitude(), location.getLongitude(),
        location.hasAccuracy() ? location.getAccuracy() : Double.NaN,
        location.hasSpeed() ? (double) location.getSpeed() : null,
        location.hasBearing() ? (double) location.getBearing() : null,
        location.getTime()));
  }

  // ---- application ------------------------------------------------------

  private void apply(NavState next) {
    // The old guiding flag is captured before the state is overwritten, because the transitions
    // below depend on it.
    boolean was = state.guiding();
    state = next;

    // Destination dedupe is by coordinate, not by name, so that a page
    // that reports the same destination again does not add a duplicate.
    if (next.guiding() && next.destination != null) {
      String id = key(next.destination.lat, next.destination.lon);
      // A destination without a name is not saved, and remembered stays unchanged, so a later
      // report of the same point with a name is still saved.
      if (!id.equals(remembered) && next.destination.name != null) {
        remembered = id;
        Place place = new Place(next.destination.name, "",
            next.destination.lat, next.destination.lon, null);
        List<Place> recents = Place.remember(recents(), place, RECENTS);
        prefs.edit().putString("recents", Place.toJsonList(recents)).apply();
      }
    }

    // Idle to guiding starts navigation, guiding to idle or arrived ends it, and guiding to
    // guiding only refreshes the trip below.
    if (next.guiding() && !was) {
      startNavigation(next);
    } else if (!next.guiding() && was) {
      endNavigation();
    }

    // A trip is sent only after the host accepted the start; a failure is logged instead of thrown
    // so the screen still refreshes.
    if (next.guiding() && navigationStarted) {
      try {
        Trip trip = guidance.trip(next, System.currentTimeMillis());
        getCarContext().getCarService(NavigationManager.class).updateTrip(trip);
      } catch (RuntimeException e) {
        Log.w("IxvoroCar", "trip not sent", e);
      }
    }
    screen.invalidate();
  }

  private void startNavigation(NavState next) {
    following = true;
    try {
      getCarContext().getCarService(NavigationManager.class).navigationStarted();
      navigationStarted = true;
    } catch (RuntimeException e) {
      Log.w("IxvoroCar", "navigation not started", e);
    }
    // The service and location start even when the host refused navigationStarted.
    NavigationService.start(getCarContext(),
        next.destination == null ? null : next.destination.name);
    location.start();
  }

  private void endNavigation() {
    if (navigationStarted) {
      try {
        getCarContext().getCarService(NavigationManager.class).navigationEnded();
      } catch (RuntimeException e) {
        Log.w("IxvoroCar", "navigation not ended", e);
      }
    }
    // Reset even if navigationEnded threw, so the next guiding state starts afresh.
    navigationStarted = false;
    NavigationService.stop(getCarContext());
    // A started session keeps location on because the map still shows the car's position.
    if (!started) {
      location.stop();
    }
  }

  /** Handles a navigate intent: a geo URI with coordinates, or a search query. */
  private void handle(Intent intent) {
    if (intent == null || !CarContext.ACTION_NAVIGATE.equals(intent.getAction())
        || intent.getData() == null) {
      return;
    }
    String data = intent.getData().toString();
    // Coordinates in a geo URI navigate at once, a geo query opens a search for it, and anything
    // else is ignored.
    Place direct = Place.fromGeo(data);
    if (direct != null) {
      navigateTo(direct);
      return;
    }
    String query = Place.geoQuery(data);
    if (query != null) {
      getCarContext().getCarService(ScreenManager.class)
          .push(new SearchScreen(getCarContext(), this, query));
    }
  }

  private Screen permissionScreen() {
    CarContext context = getCarContext();
    // The one-element array lets the callbacks refer to the screen before its constructor has
    // returned.
    NoticeScreen[] holder = new NoticeScreen[1];
    holder[0] = new NoticeScreen(context,
        context.getString(R.string.car_location),
        context.getString(R.string.car_allow),
        () -> context.requestPermissions(
            Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
            (granted, rejected) -> {
              // Checks the real permission rather than the granted and rejected lists, since
              // either coarse or fine access is enough for CarLocation.permitted.
              if (CarLocation.permitted(context)) {
                // If the session is not started, onStart will start location instead.
                if (started) {
                  location.start();
                }
                // Finishing the notice reveals the map screen pushed beneath it.
                holder[0].finish();
              }
            }));
    holder[0].getLifecycle().addObserver(new DefaultLifecycleObserver() {
      @Override
      public void onResume(@NonNull LifecycleOwner owner) {
        // The prompt is shown on the phone: pick up the answer whenever
        // the screen comes back to the front.
        if (CarLocation.permitted(context)) {
          if (started) {
            location.start();
          }
          holder[0].finish();
        }
      }
    });
    return holder[0];
  }

  // ---- helpers ----------------------------------------------------------

  private static String key(double lat, double lon) {
    // Four decimals in the root locale, so 48.13721, 11.57549 becomes "48.1372,11.5755", and
    // points about ten metres apart share one key.
    return String.format(Locale.ROOT, "%.4f,%.4f", lat, lon);
  }

  private static String country(Context context) {
    // The network country is tried first, then the SIM country; only two-letter codes are accepted
    // and upper-cased, otherwise the default locale's country is returned, which may be empty.
    try {
      TelephonyManager tm = context.getSystemService(TelephonyManager.class);
      if (tm != null) {
        String cc = tm.getNetworkCountryIso();
        if (cc != null && cc.length() == 2) {
          return cc.toUpperCase(Locale.ROOT);
        }
        cc = tm.getSimCountryIso();
        if (cc != null && cc.length() == 2) {
          return cc.toUpperCase(Locale.ROOT);
        }
      }
    } catch (RuntimeException ignored) {
      // Fall back to the default locale.
    }
    return Locale.getDefault().getCountry();
  }

  /**
   * The default web view user agent, followed by the app's appended
   * user agent string when the Capacitor config has one.
   */
  static String userAgent(Context context) {
    String appended = null;
    try {
      appended = CapConfig.loadDefault(context).getAppendedUserAgentString();
    } catch (RuntimeException ignored) {
      // Without a config the base user agent alone is used.
    }
    String base;
    try {
      base = WebSettings.getDefaultUserAgent(context);
    } catch (RuntimeException e) {
      // Falls back to the JVM's http.agent property, or an empty string if unset.
      base = System.getProperty("http.agent", "");
    }
    return appended == null || appended.isEmpty() ? base : base + " " + appended;
  }
}
