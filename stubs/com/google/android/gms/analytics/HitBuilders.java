// Stand-in for Google Analytics (not the real SDK): builds an event hit as a map of
// measurement-protocol parameters ("&t", "&ec", "&ea", "&el"); a null value is left out.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class EventBuilder {

        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }

        private void put(String key, String value) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, value);
            }
        }
    }
}
