// Stand-in for Crashlytics' com.crashlytics.android.answers.ContentViewEvent (not on Maven Central).
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {

	/**
	 * Nothing is kept.
	 */
	public ContentViewEvent putContentName(String contentName) {
		return this;
	}

	public ContentViewEvent putContentType(String contentType) {
		return this;
	}
}
