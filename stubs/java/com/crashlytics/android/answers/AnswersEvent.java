// Stand-in for Crashlytics' com.crashlytics.android.answers.AnswersEvent (not on Maven Central): the
// custom attributes every event carries.
package com.crashlytics.android.answers;

import java.util.HashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {

	final Map<String, Object> customAttributes = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public T putCustomAttribute(String key, String value) {
		customAttributes.put(key, value);
		return (T) this;
	}
}
