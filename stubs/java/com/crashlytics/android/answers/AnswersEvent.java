// Stand-in for Crashlytics' com.crashlytics.android.answers.AnswersEvent (not on Maven Central): the
// custom attributes every event takes. Answers drops the events, so no event keeps what it is given.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {

	@SuppressWarnings("unchecked")
	public T putCustomAttribute(String key, String value) {
		return (T) this;
	}
}
