/*
 * Starts in a loading state and asks the session's API for saved places. A 401 reply hands control
 * to the session's signed-out flow, and any other reply stores the ordered places and invalidates
 * the screen to rebuild its template. Rows navigate through the session when tapped.
 */
package cloud.ixvoro.mobile.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;

import cloud.ixvoro.mobile.R;

import java.util.ArrayList;
import java.util.List;

// Saved places (home and work first), then recents, with the list limit split across both
// sections so neither squeezes the other out of the template.
final class FavoritesScreen extends Screen {
	private final MapsSession session;
	private boolean loading = true;
	private List<Place> saved;

	FavoritesScreen(CarContext context, MapsSession session) {
		super(context);
		this.session = session;
		session.api().saved((code, places) -> {
			// The screen is not invalidated here, and saved stays null, which onGetTemplate treats
			// as empty.
			if (code == 401) {
				loading = false;
				session.showSignedOut();
				return;
			}
			loading = false;
			saved = ordered(places);
			invalidate();
		});
	}

	/**
	 * Keeps input order within each group: every home place, then every work place, then all other
	 * kinds.
	 */
	static List<Place> ordered(List<Place> places) {
		List<Place> out = new ArrayList<>();
		for (String kind : new String[] {"home", "work"}) {
			for (Place place : places) if (kind.equals(place.kind)) out.add(place);
		}
		for (Place place : places) if (!"home".equals(place.kind) && !"work".equals(place.kind)) out.add(place);
		return out;
	}

	@Override
	public Template onGetTemplate() {
		CarContext ctx = getCarContext();
		ListTemplate.Builder builder = new ListTemplate.Builder()
				.setTitle(ctx.getString(R.string.car_favorites))
				.setHeaderAction(Action.BACK);
		if (loading) return builder.setLoading(true).build();
		int limit = session.listLimit();
		List<Place> recents = session.recents();
		// A null list, as left by a 401, counts as empty.
		List<Place> saved = this.saved != null ? this.saved : new ArrayList<>();
		if (saved.isEmpty() && recents.isEmpty()) {
			return builder.setSingleList(new ItemList.Builder()
					.setNoItemsMessage(ctx.getString(R.string.car_no_places)).build()).build();
		}
		// Saved gets at least half the limit, or more if recents are few. For example, with limit
		// 6, 5 saved and 4 recents: max(3, 2) = 3 saved and 3 recents; with 1 saved and 10
		// recents: 1 saved and 5 recents. With no recents, saved gets the whole limit.
		int savedLimit = recents.isEmpty() ? limit : Math.min(saved.size(), Math.max(limit / 2, limit - recents.size()));
		if (!saved.isEmpty()) builder.addSectionedList(SectionedItemList.create(list(saved, savedLimit), ctx.getString(R.string.car_saved)));
		// The recents section appears only if some of the limit is left after the saved rows.
		if (!recents.isEmpty() && limit - Math.min(saved.size(), savedLimit) > 0) {
			builder.addSectionedList(SectionedItemList.create(
					list(recents, limit - Math.min(saved.size(), savedLimit)), ctx.getString(R.string.car_recents)));
		}
		return builder.build();
	}

	private ItemList list(List<Place> places, int limit) {
		ItemList.Builder builder = new ItemList.Builder();
		for (int i = 0; i < places.size() && i < limit; i++) {
			Place place = places.get(i);
			// Kinds other than home, work or star use the recent icon.
			int icon = "home".equals(place.kind) ? R.drawable.car_home
					: "work".equals(place.kind) ? R.drawable.car_work
					: "star".equals(place.kind) ? R.drawable.car_star
					: R.drawable.car_recent;
			String title = "home".equals(place.kind) ? getCarContext().getString(R.string.car_home)
					: "work".equals(place.kind) ? getCarContext().getString(R.string.car_work)
					: place.name;
			Row.Builder row = new Row.Builder()
					.setTitle(title)
					.setImage(Guidance.icon(getCarContext(), icon, true))
					.setOnClickListener(() -> session.navigateTo(place));
			// Home and work rows show a fixed label as title, so the place name becomes the
			// subtitle when there is no address.
			String subtitle = "home".equals(place.kind) || "work".equals(place.kind)
					? (place.address.isEmpty() ? place.name : place.address)
					: place.address;
			if (subtitle != null && !subtitle.isEmpty()) row.addText(subtitle);
			builder.addItem(row.build());
		}
		return builder.build();
	}
}
