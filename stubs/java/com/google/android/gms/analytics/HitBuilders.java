// Stand-in for Google Play services' com.google.android.gms.analytics.HitBuilders (not on Maven Central):
// the builders give the map that Tracker.send takes. Tracker drops the hits, so the fields are not kept.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		public EventBuilder setLabel(String label) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}

	public static class ExceptionBuilder {
		public ExceptionBuilder setDescription(String description) {
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
