// Stand-in for Capacitor's com.getcapacitor.CapConfig, which no Maven registry serves. It holds only
// what the car module calls: the app's capacitor.config.json asset and its appended user agent.
package com.getcapacitor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class CapConfig {

    private final JSONObject json;

    private CapConfig(JSONObject json) {
        this.json = json;
    }

    /** Reads capacitor.config.json from the app's assets; without one the config is empty. */
    public static CapConfig loadDefault(Context context) {
        try (InputStream input = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new CapConfig(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return new CapConfig(new JSONObject());
        }
    }

    /** The android block's appendUserAgent first, then the top-level one, else null. */
    public String getAppendedUserAgentString() {
        JSONObject android = json.optJSONObject("android");
        if (android != null && android.has("appendUserAgent")) {
            return android.optString("appendUserAgent");
        }
        return json.has("appendUserAgent") ? json.optString("appendUserAgent") : null;
    }
}
