// Stand-in for Firebase Remote Config, which the registry does not serve. There is no config
// server: the values are the defaults loaded from the app's XML resource, a <defaultsMap> of
// <entry><key>…</key><value>…</value></entry>, and a fetch changes nothing.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Takes the settings; with no server there is no fetch for them to throttle. */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    }

    /** Loads the defaults from an XML resource of the running application. */
    public synchronized void setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        String key = null;
        String text = null;
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = text;
                    } else if ("value".equals(parser.getName()) && key != null) {
                        read.put(key, text);
                        key = null;
                    }
                    text = "";
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable remote config defaults", e);
        }
        defaults.clear();
        defaults.putAll(read);
    }

    /** Nothing is fetched: there is no server, so the defaults stay active. */
    public void fetchAndActivate() {
    }

    /** The value of key as a number, 0 when it is missing or not a number. */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(defaults.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
