/*
 * Shows the Android Auto navigation screen for a MapsSession. onGetTemplate reads the session's
 * state, mute and follow flags and its Guidance, then hands them with the current time to the
 * static template method. Clicks reach the session through an Actions object, which either calls
 * it or pushes the search or favorites screen. Because template takes plain values and the Actions
 * callbacks, it builds the whole template without the screen instance.
 */
package cloud.ixvoro.mobile.car;

import android.content.Context;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;
import androidx.core.content.ContextCompat;

import cloud.ixvoro.mobile.R;

/**
 * The Auto map screen. It shows the navigation template with search,
 * favorites, voice and (while navigating) stop on the action strip, zoom,
 * overview/recenter and pan on the map action strip, and an arrived,
 * rerouting or turn-by-turn banner with the route estimate.
 */
final class MapScreen extends Screen {

    /**
     * Supplies all displayed state and receives every action; the pushed search and favorites
     * screens share it.
     */
    private final MapsSession session;

    MapScreen(CarContext carContext, MapsSession session) {
        super(carContext);
        this.session = session;
    }

    @Override
    public Template onGetTemplate() {
        final CarContext car = getCarContext();
        // State, flags and clock are read anew on each call, so arrival and step times are
        // recomputed whenever the template is rebuilt.
        return template(car, session.state(), session.muted(), session.following(), session.guidance(), new Actions() {
            @Override public void search() { getScreenManager().push(new SearchScreen(car, session)); }
            @Override public void favorites() { getScreenManager().push(new FavoritesScreen(car, session)); }
            @Override public void toggleMute() { session.toggleMute(); }
            @Override public void stop() { session.stopNavigation(); }
            @Override public void zoom(int delta) { session.zoom(delta); }
            @Override public void recenter() { session.recenter(); }
            @Override public void overview() { session.overview(); }
            // Entering pan mode is reported to the session as a map move.
            @Override public void panMode() { session.onMapMoved(); }
        }, System.currentTimeMillis());
    }

    /** User intents the screen can trigger; lets the rendering stay pure. */
    interface Actions {
        void search();
        void favorites();
        void toggleMute();
        void stop();
        void zoom(int delta);
        void recenter();
        void overview();
        void panMode();
    }

    /** Builds the Auto template from state, guidance and clock. */
    static NavigationTemplate template(Context context, NavState state, boolean muted, boolean following, Guidance guidance, Actions actions, long nowMs) {
        // The second color passed to createCustom is the dark-mode variant of the background.
        NavigationTemplate.Builder nav = new NavigationTemplate.Builder()
                .setBackgroundColor(CarColor.createCustom(ContextCompat.getColor(context, R.color.accent), ContextCompat.getColor(context, R.color.accent_deep)));

        // The strip keeps search, favorites and voice in this order; the voice icon shows the
        // current mute state.
        ActionStrip.Builder primary = new ActionStrip.Builder()
                .addAction(iconAction(context, R.drawable.car_search, actions::search))
                .addAction(iconAction(context, R.drawable.car_star, actions::favorites))
                .addAction(iconAction(context, muted ? R.drawable.car_voice_off : R.drawable.car_voice_on, actions::toggleMute));
        // Stop exists only while navigating, and unlike the other icon buttons it also carries a
        // title.
        if (state.navigating) {
            primary.addAction(new Action.Builder().setIcon(Guidance.icon(context, R.drawable.car_stop, true)).setTitle(context.getString(R.string.car_stop)).setOnClickListener(actions::stop).build());
        }
        nav.setActionStrip(primary.build());

        // Map controls: zoom, overview while guiding and following (recenter otherwise), pan.
        boolean showOverview = state.guiding() && following;
        // The third map button is overview while guiding and following, and recenter otherwise;
        // guiding with following false gives recenter.
        ActionStrip.Builder mapBar = new ActionStrip.Builder()
                .addAction(iconAction(context, R.drawable.car_zoom_in, () -> actions.zoom(1)))
                .addAction(iconAction(context, R.drawable.car_zoom_out, () -> actions.zoom(-1)))
                .addAction(iconAction(context, showOverview ? R.drawable.car_overview : R.drawable.car_recenter,
                        showOverview ? actions::overview : actions::recenter))
                .addAction(Action.PAN);
        nav.setMapActionStrip(mapBar.build());

        // entering pan mode counts as moving the map
        nav.setPanModeListener(isInPanMode -> { if (isInPanMode) actions.panMode(); });

        // The arrived banner takes precedence over guidance and is shown without a destination
        // estimate; the destination name is added only when present.
        if (state.navigating && state.arrived) {
            MessageInfo.Builder arrived = new MessageInfo.Builder(context.getString(R.string.car_arrived))
                    .setImage(Guidance.icon(context, R.drawable.car_maneuver_destination, false));
            if (state.destination != null && state.destination.name != null) arrived.setText(state.destination.name);
            nav.setNavigationInfo(arrived.build());
        }
        else if (state.guiding()) {
            // Rerouting shows a plain message, a missing step a loading panel, and otherwise the
            // current and next maneuvers.
            if (state.rerouting) {
                nav.setNavigationInfo(new MessageInfo.Builder(context.getString(R.string.car_rerouting)).build());
            }
            else if (state.step == null) {
                nav.setNavigationInfo(new RoutingInfo.Builder().setLoading(true).build());
            }
            else {
                nav.setNavigationInfo(guidance.routing(state));
            }
            // Like Guidance.trip, the destination estimate is shown only when the remaining
            // distance is not negative.
            if (state.remainingDistance >= 0) {
                nav.setDestinationTravelEstimate(guidance.estimate(state, nowMs));
            }
        }
        return nav.build();
    }

    /**
     * Every button built here is a tinted icon with no title; click::run adapts the Runnable to
     * the car click listener.
     */
    private static Action iconAction(Context context, int resource, Runnable click) {
        return new Action.Builder().setIcon(Guidance.icon(context, resource, true)).setOnClickListener(click::run).build();
    }
}
