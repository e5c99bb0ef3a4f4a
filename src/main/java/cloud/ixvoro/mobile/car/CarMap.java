/*
 * Runs a web map page in a WebView placed in a Presentation on a VirtualDisplay, and that display
 * renders into the surface the car host hands over. Surface callbacks create or resize the display
 * and open the page. Area changes and gestures are converted to CSS pixels and offered to a
 * CarEvents queue, and any scripts it returns are evaluated in the current WebView. The page
 * reports back through a JavaScript bridge that acts only while the current page URL is https on
 * the configured host. The page is rebuilt after a resize, an outside dismissal or a renderer
 * crash, until release() is called.
 */
package cloud.ixvoro.mobile.car;

import android.app.Presentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.R;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import java.util.List;

import org.json.JSONObject;

// The map page in a WebView, shown through a Presentation on a VirtualDisplay that draws
// into the car's surface. Gestures and area changes are forwarded to the page as events.
final class CarMap implements SurfaceCallback {
	static final String TAG = "IxvoroCar";
	static final String BRIDGE = "IxvoroCar";

	private static final int LIGHT = 0xFFF1F3F4;
	private static final int DARK = 0xFF202124;

	private final Context context;
	private final String url;
	private final String host;
	private final String userAgent;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final CarEvents events = new CarEvents();
	private final Listener listener;

	private String html;    // when set, loaded under the page URL instead of fetching it
	private boolean dark;
	private VirtualDisplay display;
	/**
	 * Volatile because the bridge reads it through trusted() on a WebView background thread, while
	 * the main thread writes it.
	 */
	private volatile String pageUrl;
	private Presentation presentation;
	private WebView web;
	private int width;
	private int height;
	private int densityDpi;
	/**
	 * Left, top, right, bottom in surface pixels, as the host reported them; null until the first
	 * report.
	 */
	private int[] visible;
	private int[] stable;
	/**
	 * Set only by release(); the surface callback and the deferred reopen paths check it so
	 * nothing is rebuilt afterwards.
	 */
	private boolean released;

	interface Listener {
		void onPageReady();
		void onPageState(String state);
		void onPageSpeak(String text, String lang);
		void onMapMoved();
		void onPageSignedOut();
	}

	CarMap(Context context, String url, String userAgent, boolean dark, Listener listener) {
		this.context = context;
		this.url = url;
		// trusted() compares page hosts against this; if the URL has no host it is null and every
		// bridge call is ignored.
		this.host = Uri.parse(url).getHost();
		this.userAgent = userAgent;
		this.dark = dark;
		this.listener = listener;
		// No WebView exists yet, so the theme is only offered to the queue and the returned
		// scripts are dropped.
		events.offer(CarEvents.theme(dark));
	}

	/**
	 * Takes effect on the next load(); the current page is not reloaded.
	 */
	void showHtml(String html) {
		this.html = html;
	}

	@Override
	public void onSurfaceAvailable(SurfaceContainer container) {
		Surface surface = container.getSurface();
		if (released || surface == null || container.getWidth() <= 0 || container.getHeight() <= 0) return;
		int dpi = CarUnits.densityDpi(container.getWidth(), container.getHeight(), container.getDpi());
		// Computed before the fields are overwritten; a resize is possible only once a display
		// exists.
		boolean resize = display != null && (container.getWidth() != width || container.getHeight() != height || dpi != densityDpi);
		width = container.getWidth();
		height = container.getHeight();
		densityDpi = dpi;
		Log.i(TAG, "surface " + width + "x" + height + " at " + container.getDpi() + " dpi, map at " + dpi + " dpi");
		try {
			if (display == null) {
				// On the first surface the display is created at the map density and draws
				// straight into that surface.
				display = context.getSystemService(DisplayManager.class).createVirtualDisplay(
						"ixvoro-maps-car", width, height, densityDpi, surface,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
								| DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
			} else {
				if (resize) {
					// closePage() clears the presentation, so the check below opens a new page at
					// the new size and density.
					closePage();
					display.resize(width, height, densityDpi);
				}
				display.setSurface(surface);
			}
			if (presentation == null) openPage();
		} catch (RuntimeException error) {
			// The rest of the car UI stays up without a map.
			Log.w(TAG, "map not shown", error);
		}
		// Runs even if the display failed; with no WebView the area is still offered to the queue.
		sendArea();
	}

	@Override
	public void onSurfaceDestroyed(SurfaceContainer container) {
		// Detach the surface but keep the page alive for a reattach.
		if (display != null) display.setSurface(null);
	}

	@Override
	public void onVisibleAreaChanged(Rect visibleArea) {
		visible = new int[] {visibleArea.left, visibleArea.top, visibleArea.right, visibleArea.bottom};
		sendArea();
	}

	@Override
	public void onStableAreaChanged(Rect stableArea) {
		stable = new int[] {stableArea.left, stableArea.top, stableArea.right, stableArea.bottom};
		sendArea();
	}

	@Override
	public void onScroll(float distanceX, float distanceY) {
		// Distances are in surface pixels; for example, at 320 dpi a 10 px scroll becomes 5.0 CSS
		// pixels.
		send(CarEvents.scroll(css(distanceX), css(distanceY)));
		listener.onMapMoved();
	}

	@Override
	public void onFling(float velocityX, float velocityY) {
		send(CarEvents.fling(css(velocityX), css(velocityY)));
		listener.onMapMoved();
	}

	@Override
	public void onScale(float focusX, float focusY, float scaleFactor) {
		// A negative focus is passed on as -1.
		send(CarEvents.scale(focusX < 0 ? -1 : css(focusX), focusY < 0 ? -1 : css(focusY), scaleFactor));
	}

	@Override
	public void onClick(float x, float y) {
		// Builds a down/up touch pair with the same timestamp at the given surface coordinates and
		// dispatches it directly to the WebView; each event is recycled after use.
		if (web == null) return;
		long time = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int action : actions) {
			MotionEvent touch = MotionEvent.obtain(time, time, action, x, y, 0);
			touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			web.dispatchTouchEvent(touch);
			touch.recycle();
		}
	}

	/**
	 * Every event goes through the queue; scripts it returns are evaluated only when a WebView
	 * exists.
	 */
	void send(JSONObject event) {
		dispatch(events.offer(event));
	}

	/**
	 * The background changes at once; the Presentation's night mode is set only when a page is
	 * opened.
	 */
	void setDark(boolean dark) {
		if (this.dark == dark) return;
		this.dark = dark;
		if (web != null) web.setBackgroundColor(dark ? DARK : LIGHT);
		send(CarEvents.theme(dark));
	}

	void reload() {
		if (web == null) return;
		events.reset();
		load();
	}

	boolean isReady() {
		return events.isReady();
	}

	/**
	 * Final: after this, surface callbacks and deferred reopens do nothing.
	 */
	void release() {
		released = true;
		closePage();
		if (display != null) display.release();
		display = null;
	}

	private void dispatch(List<String> scripts) {
		if (web == null) return;
		// Each script is wrapped by CarEvents.script, and its result is ignored.
		for (String script : scripts) web.evaluateJavascript(CarEvents.script(script), null);
	}

	private double css(float pixel) {
		return CarUnits.css(pixel, densityDpi);
	}

	private void sendArea() {
		// Width stays 0 until the first valid surface, so areas reported earlier are stored and
		// sent from onSurfaceAvailable.
		if (width <= 0) return;
		send(CarEvents.area(CarUnits.insets(visible, stable, width, height, densityDpi)));
	}

	private void openPage() {
		// A copy, so the Presentation gets the dark flag as its night mode without changing the
		// app's configuration.
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
				| (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
		Presentation presentation = new Presentation(context.createConfigurationContext(configuration),
				display.getDisplay(), R.style.Theme_AppCompat_DayNight_NoActionBar);
		presentation.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		WebView web = new WebView(presentation.getContext());
		WebSettings settings = web.getSettings();
		// JavaScript and DOM storage are on for the page; file and content access and mixed
		// content are off.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setTextZoom(100);
		settings.setSupportZoom(false);
		if (userAgent != null) settings.setUserAgentString(userAgent);
		web.setBackgroundColor(dark ? DARK : LIGHT);
		web.setVerticalScrollBarEnabled(false);
		web.setHorizontalScrollBarEnabled(false);
		// The page is the user's interactive session; it must keep its own cookies.
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
		web.addJavascriptInterface(new Bridge(), BRIDGE);
		web.setWebViewClient(new Client());
		// Page console output is logged only in debuggable builds.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			web.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage message) {
					Log.d(TAG, "page: " + message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
					return true;
				}
			});
		}
		presentation.setContentView(web);
		presentation.setOnDismissListener(dialog -> {
			// closePage() and the renderer-crash path clear the field before dismissing, so their
			// own dismissals stop here and do not trigger a reopen.
			if (this.presentation != presentation) return;
			this.presentation = null;
			destroy(web);
			// Dismissed from outside rather than through closePage(): reopen the page on the
			// next turn if the display still has a surface.
			main.post(() -> {
				if (released || this.presentation != null) return;
				if (display != null && display.getSurface() != null) openPage();
			});
		});
		// Fields are set before show() and load() so that callbacks raised by them see this view
		// as current.
		this.presentation = presentation;
		this.web = web;
		presentation.show();
		web.onResume();
		web.resumeTimers();
		load();
	}

	private void load() {
		// A new document must report ready again. pageUrl is set first so trusted() sees the
		// configured URL even for inline HTML, because the client then leaves pageUrl unchanged.
		events.reset();
		pageUrl = url;
		if (html != null) {
			web.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
		} else {
			web.loadUrl(url);
		}
	}

	private void closePage() {
		// Fields are cleared before dismiss() so the dismiss listener treats this as a planned
		// close.
		events.reset();
		Presentation presentation = this.presentation;
		WebView web = this.web;
		this.presentation = null;
		this.web = null;
		if (presentation != null) presentation.dismiss();
		destroy(web);
	}

	// Clears the field if it still refers to this view, then tears the view down.
	private void destroy(WebView web) {
		if (web == null) return;
		if (this.web == web) this.web = null;
		web.removeJavascriptInterface(BRIDGE);
		web.destroy();
	}

	private boolean trusted() {
		String current = pageUrl;
		if (current == null) return false;
		Uri uri = Uri.parse(current);
		return "https".equals(uri.getScheme()) && host != null && host.equals(uri.getHost());
	}

	// Called on a WebView background thread; calls from untrusted pages are ignored and the
	// rest are posted to the main thread.
	private final class Bridge {
		@JavascriptInterface
		public void ready() {
			if (!trusted()) return;
			main.post(() -> {
				// The page may have been closed between the bridge call and this post.
				if (web == null) return;
				// The queue supplies the scripts held back until the page was ready.
				dispatch(events.ready());
				listener.onPageReady();
			});
		}

		@JavascriptInterface
		public void state(String state) {
			if (!trusted() || state == null) return;
			main.post(() -> listener.onPageState(state));
		}

		@JavascriptInterface
		public void speak(String text, String lang) {
			// Blank text is dropped; lang may be null.
			if (!trusted() || text == null || text.trim().isEmpty()) return;
			main.post(() -> listener.onPageSpeak(text, lang));
		}

		@JavascriptInterface
		public void signedOut() {
			if (!trusted()) return;
			main.post(listener::onPageSignedOut);
		}
	}

	private final class Client extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			String target = uri.getHost();
			boolean own = "https".equals(uri.getScheme())
					&& target != null
					&& (target.equals("carmaps.example") || target.endsWith(".carmaps.example"));
			// A main-frame navigation in the current view starts a new document, so pageUrl moves
			// ahead and the queue waits for a new ready.
			if (own && request.isForMainFrame() && view == web) {
				pageUrl = uri.toString();
				events.reset();
			}
			return !own;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// With inline HTML, pageUrl stays the configured URL set by load().
			if (view == web && html == null) pageUrl = url;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			if (view == web && html == null) pageUrl = url;
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			Log.w(TAG, "map renderer gone");
			if (view == web) {
				Presentation presentation = CarMap.this.presentation;
				CarMap.this.presentation = null;
				CarMap.this.web = null;
				if (presentation != null) presentation.dismiss();
				destroy(view);
				main.post(() -> {
					if (!released && CarMap.this.presentation == null && display != null && display.getSurface() != null) {
						openPage();
					}
				});
			} else {
				view.destroy();
			}
			return true;
		}
	}
}
