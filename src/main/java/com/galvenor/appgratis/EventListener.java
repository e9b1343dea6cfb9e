/*
 * Dispatches broadcast intents to one-shot receivers keyed by action: a receiver added for some
 * actions is called on the next intent matching any of them and is then removed from every action.
 * A single BroadcastReceiver is shared. It is registered with AppGratisBroadcastManager again,
 * using a rebuilt filter, whenever receivers are added or removed, and it is unregistered when no
 * action has receivers. The listeners map is the shared state and is guarded by its own monitor.
 */
package com.galvenor.appgratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvenor.appgratis.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class simply notifies the registered receivers when an event occurs.
 * It is a convenient class that centralizes everything about events.
 *
 */
public class EventListener {

	private static EventListener instance;

	private Context context;
	private BroadcastReceiver receiver;
	private boolean isRegistered = false;

	private Map<String, List<EventReceiver>> listeners = new HashMap<String, java.util.List<EventReceiver>>();

	/**
	 * A context passed after the first call is ignored.
	 */
	public static synchronized EventListener getInstance(Context context) {
		if (instance == null) {
			instance = new EventListener(context);
		}

		return instance;
	}

	protected EventListener(Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to an Activity.
		this.context = context.getApplicationContext();

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				EventListener.this.onIntent(context, intent);
			}
		};
	}

	/**
	 * Notifies the receivers registered for the intent's action, then removes them.
	 *
	 * @param context
	 * @param intent
	 */
	protected void onIntent(Context context, Intent intent) {
		String action = intent.getAction();
		List<EventReceiver> notified = null;

		synchronized (listeners) {
			List<EventReceiver> registered = listeners.get(action);

			if (registered != null) {
				// The copy is taken under the lock so that receivers run outside it and can add or
				// remove receivers without modifying the list being iterated.
				notified = new ArrayList<EventReceiver>(registered);
			}
		}

		if (notified != null) {
			for (EventReceiver receiver : notified) {
				try {
					// An exception from one receiver is logged and does not stop the remaining
					// receivers.
					receiver.onEvent(context, intent);
				} catch (Exception e) {
					Logger.error("Error while handling intent + " + intent.getAction(), e);
				}
			}

			// Notified receivers are removed from all actions, not only this one, and then the
			// filter is rebuilt.
			removeReceivers(notified);
			subscribeToIntents();
		}
	}

	private void removeReceivers(List<EventReceiver> receivers) {
		synchronized (listeners) {
			for (String key : listeners.keySet()) {
				List<EventReceiver> registered = listeners.get(key);
				// removeAll drops every occurrence, so a receiver that was added twice is removed
				// in one step.
				registered.removeAll(receivers);
			}
		}
	}

	/**
	 * Synchronized on the instance so that isRegistered and the register and unregister calls stay
	 * consistent. The filter is built under the listeners lock, but registration happens after
	 * that lock is released.
	 */
	private synchronized void subscribeToIntents() {
		IntentFilter filter = new IntentFilter();

		synchronized (listeners) {
			if (listeners.isEmpty()) {
				if (isRegistered) {
					unregisterReceiver();
				}

				return;
			}

			for (String key : listeners.keySet()) {
				List<EventReceiver> registered = listeners.get(key);

				// Actions whose lists were emptied by earlier removals stay as map keys, so only
				// non-empty lists add an action to the filter.
				if (registered != null && !registered.isEmpty()) {
					filter.addAction(key);
				}
			}
		}

		if (filter.countActions() > 0) {
			// The old registration is dropped before the new one is made, so only the current set
			// of actions is delivered.
			if (isRegistered) {
				unregisterReceiver();
			}

			AppGratisBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			isRegistered = true;
		} else if (isRegistered) {
			unregisterReceiver();
		}
	}

	private void unregisterReceiver() {
		AppGratisBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		isRegistered = false;
	}

	public void addReceiver(EventReceiver receiver, String action) {
		List<String> actions = new ArrayList<String>();
		actions.add(action);

		addReceiver(receiver, actions);
	}

	public void addReceiver(EventReceiver receiver, List<String> actions) {
		if (receiver == null) {
			throw new NullPointerException("Null receiver");
		}

		if (actions == null) {
			throw new NullPointerException("Null actions");
		}

		if (actions.isEmpty()) {
			throw new IllegalArgumentException("actions cannot be empty");
		}

		synchronized (listeners) {
			for (String action : actions) {
				List<EventReceiver> registered = listeners.get(action);

				if (registered == null) {
					registered = new ArrayList<EventReceiver>(1);
					listeners.put(action, registered);
				}

				// Duplicates are not checked: adding the same receiver twice for an action stores
				// it twice, and it is then called twice for that intent.
				registered.add(receiver);
			}
		}

		subscribeToIntents();
	}

	public void removeReceiver(EventReceiver receiver) {
		if (receiver == null) {
			throw new NullPointerException("Null receiver");
		}

		List<EventReceiver> receivers = new ArrayList<EventReceiver>();
		receivers.add(receiver);

		removeReceivers(receivers);
		subscribeToIntents();
	}

	public static interface EventReceiver {

		void onEvent(Context context, Intent intent);
	}
}
