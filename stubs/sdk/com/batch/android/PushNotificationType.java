/*
 * Stand-in for the Batch push SDK's PushNotificationType enum
 * (com.batch.android.PushNotificationType), written from the calls the app makes; not the real SDK.
 */
package com.batch.android;

/**
 * The kinds of notification a push may use. A set holding NONE together with other types still
 * means those other types; NONE alone means no sound, vibration, light or alert.
 */
public enum PushNotificationType {
	NONE, SOUND, VIBRATE, LIGHTS, ALERT
}
