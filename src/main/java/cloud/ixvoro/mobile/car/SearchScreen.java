/*
 * Drives a car search screen: a blank query lists the session's recent places, and typed text goes
 * to the place search. Text is sent after a 600 ms debounce once it reaches three non-space
 * characters, or at once on submit. The fields query, results, loading and failed hold the screen
 * state; each change calls invalidate so onGetTemplate rebuilds the template from them. generation
 * tags every search, and a reply whose tag is no longer current is ignored, so a slow older reply
 * cannot overwrite newer results. A 401 reply hands control to session.showSignedOut.
 */
package cloud.ixvoro.mobile.car;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableString;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import cloud.ixvoro.mobile.R;

import java.util.List;

// Destination search; an empty query shows the recent places.
final class SearchScreen extends Screen implements SearchTemplate.SearchCallback {
    private static final long DEBOUNCE_MS = 600;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending debounced search.
     */
    private final Runnable pending = () -> search(false);
    private final MapsSession session;
    private String query;
    private List<Place> results;
    private boolean loading;
    private boolean failed;
    /**
     * Incremented for each search and whenever the query drops below three characters; only the
     * callback carrying the current value may update the state.
     */
    private int generation;

    SearchScreen(CarContext context, MapsSession session, String query) {
        super(context);
        this.session = session;
        this.query = query == null ? "" : query;
        // An initial query is searched right away.
        if (!this.query.isEmpty()) search(true);
    }

    SearchScreen(CarContext context, MapsSession session) {
        this(context, session, null);
    }

    @Override
    public Template onGetTemplate() {
        CarContext context = getCarContext();
        SearchTemplate.Builder builder = new SearchTemplate.Builder(this)
                .setHeaderAction(Action.BACK)
                .setSearchHint(context.getString(R.string.car_search_hint))
                .setShowKeyboardByDefault(query.isEmpty())
                .setInitialSearchText(query);
        // While a search runs, only the loading state is shown, with no list.
        if (loading) return builder.setLoading(true).build();

        // A blank query shows recents; otherwise results, which is null before any reply and after
        // the query shrinks, so a query of one or two characters shows no rows and the "no
        // results" message.
        List<Place> shown = query.trim().isEmpty() ? session.recents() : results;
        ItemList.Builder list = new ItemList.Builder();
        int limit = session.listLimit();
        for (int i = 0; shown != null && i < shown.size() && i < limit; i++) {
            // Row icons tell search results from recents by list identity.
            list.addItem(row(shown.get(i), shown == results ? R.drawable.car_place : R.drawable.car_recent));
        }
        // An empty list explains why it is empty.
        if (shown == null || shown.isEmpty()) {
            // failed wins over the other messages; otherwise a blank query means no recents and
            // any other query means no matches.
            list.setNoItemsMessage(context.getString(failed ? R.string.car_unavailable
                    : query.trim().isEmpty() ? R.string.car_no_places : R.string.car_no_results));
        }
        return builder.setItemList(list.build()).build();
    }

    private Row row(Place place, int icon) {
        Row.Builder row = new Row.Builder()
                .setTitle(place.name)
                .setImage(Guidance.icon(getCarContext(), icon, true))
                .setOnClickListener(() -> session.navigateTo(place));
        Location location = session.lastLocation();
        String address = place.address == null ? "" : place.address;
        if (location != null) {
            // Straight-line distance in meters from the last known fix to the place.
            float[] meters = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    place.lat, place.lon, meters);
            // The distance span replaces the first character, ahead of the address.
            CharSequence texts = address.isEmpty() ? " " : "  · " + address;
            SpannableString line = new SpannableString(texts);
            // The span covers index 0, the leading space, leaving " · address" after it when an
            // address exists.
            line.setSpan(DistanceSpan.create(
                    session.guidance().distance(meters[0])), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            row.addText(line);
        } else if (!address.isEmpty()) {
            row.addText(address);
        }
        return row.build();
    }

    @Override
    public void onSearchTextChanged(String text) {
        query = text;
        main.removeCallbacks(pending);
        // Each keystroke restarts the 600 ms timer, so typing "caf" then "cafe" within it searches
        // only "cafe".
        if (text.trim().length() >= 3) {
            main.postDelayed(pending, DEBOUNCE_MS);
            return;
        }
        // Back to the recents view, dropping any search under way; repeated short queries must not
        // re-invalidate.
        generation++;
        if (results != null || failed || loading) {
            results = null;
            failed = false;
            loading = false;
            invalidate();
        }
    }

    @Override
    public void onSearchSubmitted(String text) {
        query = text;
        main.removeCallbacks(pending);
        // Submitting bypasses the three-character minimum, so "ab" is searched; a blank submit
        // does nothing because search returns early.
        search(false);
    }

    private void search(boolean initial) {
        String text = query.trim();
        if (text.isEmpty()) return;
        // token is captured by the callback and compared with generation when the reply arrives.
        final int token = ++generation;
        loading = true;
        if (!initial) invalidate();
        // Search is never gated on location; the fix only biases results when present.
        Location location = session.lastLocation();
        session.api().search(text,
                location == null ? null : new double[] {location.getLatitude(), location.getLongitude()},
                Math.max(1, Math.min(6, session.listLimit())), (status, places) -> {
                    // The reply arrives on the main thread; a stale token means a newer search or
                    // a short query has taken over.
                    if (token != generation) return;
                    loading = false;
                    // On 401 the screen is not invalidated and results stay as they were while
                    // signing out takes over.
                    if (status == 401) {
                        session.showSignedOut();
                        return;
                    }
                    // Any other non-200 status, including 0, sets failed and stores the empty
                    // list, so the unavailable message shows.
                    failed = status != 200;
                    results = places;
                    invalidate();
                });
    }
}
