// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not on Maven Central):
// the builders collect the hit's fields into the map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			params.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return params;
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> params = new HashMap<String, String>();

		public ExceptionBuilder setDescription(String description) {
			params.put("&exd", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			params.put("&exf", fatal ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return params;
		}
	}
}
