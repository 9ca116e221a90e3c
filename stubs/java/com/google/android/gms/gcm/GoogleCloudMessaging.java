// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not on Maven Central;
// GCM was shut down). register returns one registration id per process; getMessageType reads the
// "message_type" extra of a received push, as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
	private static final String registrationId = "gcm-" + UUID.randomUUID();

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	/**
	 * Never throws IOException here; GCM throws it when the service cannot be reached.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		return registrationId;
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
