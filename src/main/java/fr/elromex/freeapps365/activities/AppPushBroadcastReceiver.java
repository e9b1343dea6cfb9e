/*
 * Push broadcast receiver inheriting all behaviour from C2DMBroadcastReceiver without changes.
 */
package fr.elromex.freeapps365.activities;

import com.google.android.c2dm.C2DMBroadcastReceiver;

public class AppPushBroadcastReceiver extends C2DMBroadcastReceiver {
}
