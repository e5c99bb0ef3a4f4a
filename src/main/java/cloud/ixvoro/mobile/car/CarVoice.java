/*
 * Speech is requested through speak(); before the engine finishes init, only the latest request is
 * kept and onInit replays it. Each utterance flushes anything still playing and gets a new id, and
 * focus is requested before it starts. Only the end, error or stop of that latest id abandons
 * focus, so a flushed earlier utterance does not drop focus its successor still needs.
 */
package cloud.ixvoro.mobile.car;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

// Speaks guidance through TextToSpeech as navigation-guidance audio, holding transient
// ducking audio focus while an utterance plays.
final class CarVoice implements TextToSpeech.OnInitListener {
	private final TextToSpeech tts;
	private final AudioManager audio;
	/**
	 * Focus changes are ignored; the listener exists so the legacy request and abandon calls
	 * match.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = focus -> { };
	private AudioFocusRequest focus;
	private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build();

	private boolean ready;
	private boolean muted;
	/**
	 * Only the latest text is kept; each earlier pending request is overwritten.
	 */
	private String pendingText;
	private String pendingLang;
	private Locale language;
	private int count;
	/**
	 * The latest utterance's id; only its end releases the focus.
	 */
	private volatile String utterance;

	CarVoice(Context context, boolean muted) {
		audio = context.getSystemService(AudioManager.class);
		this.muted = muted;
		tts = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		// On a failed init, ready stays false, so later speak calls only overwrite the pending
		// text.
		ready = status == TextToSpeech.SUCCESS;
		if (!ready) return;
		tts.setAudioAttributes(ATTRIBUTES);
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) { }

			@Override
			public void onDone(String id) {
				// Progress callbacks come from the engine's thread, which is why utterance is
				// volatile.
				if (id.equals(utterance)) CarVoice.this.release();
			}

			@Override
			public void onError(String id) {
				if (id.equals(utterance)) CarVoice.this.release();
			}

			@Override
			public void onStop(String id, boolean interrupted) {
				// A flushed utterance stops after its successor took the focus, which stays.
				if (id.equals(utterance)) CarVoice.this.release();
			}
		});
		// The listener is attached before the replay; speak still checks muted at this point.
		if (pendingText != null) speak(pendingText, pendingLang);
		pendingText = null;
	}

	void setMuted(boolean muted) {
		this.muted = muted;
		// Unmuting does not replay anything that was stopped or skipped.
		if (muted && ready) tts.stop();
	}

	void speak(String text, String lang) {
		if (muted) return;
		if (!ready) {
			pendingText = text;
			pendingLang = lang;
			return;
		}
		// Underscores become hyphens, so "en_US" is read as en-US; a null or blank tag uses the
		// default locale.
		Locale locale = lang != null && !lang.trim().isEmpty()
				? Locale.forLanguageTag(lang.trim().replace('_', '-'))
				: Locale.getDefault();
		// The engine language changes only when the locale differs from the last one set and is
		// available; otherwise the previous language stays.
		if (!locale.equals(language) && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
			tts.setLanguage(locale);
			language = locale;
		}
		request();
		// The id is set before speaking so progress callbacks for this utterance match it.
		utterance = "ixvoro-car-" + (++count);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance);
	}

	void shutdown() {
		tts.stop();
		tts.shutdown();
		// Also abandons focus in case no callback arrives after shutdown.
		release();
	}

	private void request() {
		if (audio == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Built once and reused, so the later abandon passes the same request object that was
			// granted.
			if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(ATTRIBUTES)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
			audio.requestAudioFocus(focus);
			return;
		}
		requestLegacy();
	}

	@SuppressWarnings("deprecation")
	private void requestLegacy() {
		audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	private void release() {
		if (audio == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// If no request was ever built, nothing is abandoned.
			if (focus != null) audio.abandonAudioFocusRequest(focus);
			return;
		}
		releaseLegacy();
	}

	@SuppressWarnings("deprecation")
	private void releaseLegacy() {
		audio.abandonAudioFocus(focusListener);
	}
}
