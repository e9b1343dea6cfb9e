/*
 * Maps event names to ordered action lists and handles Intents on one background thread.
 * notifyEvent queues an Intent; the worker takes it, picks the first action whose conditions match
 * the Intent's action name, plays it and waits up to a configured timeout for completion. Lookups
 * and JSON updates share the object lock, so the map is not read while entries are being replaced.
 * Queued events are only handled after start; pause halts the worker but keeps the queue, and stop
 * also discards it.
 */
package com.galvenor.appgratis.core.scenario;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.parameters.Parameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Scenario {

	protected Map<String, List<Action>> scenario;
	private LinkedBlockingQueue<Intent> queue;
	private AtomicBoolean stopped;
	private Context context;
	private ModelCenter center;
	private Thread thread;

	public Scenario(Context context, ModelCenter center) {
		this.stopped = new AtomicBoolean(true);
		this.queue = new LinkedBlockingQueue<Intent>();

		if (context == null) {
			throw new NullPointerException(
					"A scenario needs an application context.");
		}
		this.context = context;

		if (center == null) {
			throw new NullPointerException("A scenario needs a dialog center.");
		}
		this.center = center;

		this.scenario = new HashMap<String, List<Action>>();

		// This runs before any subclass constructor body, so an override must not rely on subclass
		// fields being set yet.
		ensureMinimalActions();
	}

	protected synchronized void updateFromJSON(JSONObject json) {

		if (json == null) {
			Logger.warning("Updating Scenario with an empty JSON object.");
		} else {
			Iterator<String> elements = json.keys();
			while (elements.hasNext()) {
				String event = elements.next();
				List<Action> actions = new ArrayList<Action>();
				try {
					JSONArray list = json.getJSONArray(event);
					actions = getActionsFromJSON(list);
				} catch (Exception e) {
					Logger.warning("Error while treating event " + event, e);
				}

				// An event whose list is empty or fails to parse keeps its previous actions
				// instead of being cleared.
				if (actions.size() > 0) {
					scenario.put(event, actions);
				}
			}
		}
	}

	private List<Action> getActionsFromJSON(JSONArray list) {
		List<Action> actions = new ArrayList<Action>();
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject item = list.getJSONObject(i);
				// Items without a type are skipped silently; items whose Action constructor throws
				// are logged and skipped, and the rest are kept.
				if (item != null && item.has("type")) {
					Action action = new Action(item);
					if (action != null) {
						actions.add(action);
					}
				}
			} catch (Exception e) {
				Logger.error("Error while treating action at index " + i, e);
			}
		}

		return actions;
	}

	private synchronized Action getAction(String event)
			throws InterruptedException {

		if (context == null || event == null) {
			throw new NullPointerException("Null entry for scenario action.");
		}

		Action selectedAction = null;
		List<Action> actions = scenario.get(event);

		if (actions == null || actions.size() == 0) {
			// No actions for this event.
			return selectedAction;
		}

		// else lets check the condition for each action
		for (Action action : actions) {
			if (action.matchConditions(context.getApplicationContext())) {
				// OK we will output this action, first match wins !
				selectedAction = action;
				break;
			}
		}

		return selectedAction;
	}

	public void notifyEvent(Intent intent) {
		try {
			// The queue has no capacity bound, so this put does not wait for space.
			queue.put(intent);
		} catch (InterruptedException e) {
			Logger.error("Error while putting event: " + intent.getAction(), e);
		}
	}

	public synchronized void start() {
		if (stopped.get()) {

			// A thread left over from a pause may still be alive; it is interrupted so it leaves
			// its loop instead of competing with the new one.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}

			stopped.set(false);

			thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The timeout is read once per start, defaulting to 5000 ms, so a changed
					// setting takes effect on the next start.
					int timeout = Integer.parseInt(Parameters.getInstance(
							context).get(ParametersKeys.SCENARIO_TIMEOUT, "5000"));
					Intent intent = null;
					Action action = null;
					while (!Thread.currentThread().isInterrupted()
							&& !stopped.get()) {
						// get next event
						try {
							intent = queue.take();
						} catch (InterruptedException e) {
							Logger.debug("Scenario thread interrupted while getting event.");
							break;
						}

						if (intent == null) {
							continue;
						}

						action = null;
						try {
							action = getAction(intent.getAction());
						} catch (InterruptedException e) {
							Logger.debug("Scenario interupted while treating event : "
									+ intent.getAction());
							// The Intent is put back so a later start can handle it, though it now
							// sits behind any events queued in the meantime.
							queue.offer(intent);
							break;
						} catch (Exception e) {
							Logger.error(
									"Failed to treat event : "
											+ intent.getAction(), e);
						}

						if (action == null) {
							continue;
						}
						// Checked again just before playing, so a pause or stop that arrives
						// during the lookup does not show a model.
						if (Thread.currentThread().isInterrupted()) {
							Logger.debug("Scenario interupted while treating action : "
									+ intent.getAction());
							queue.offer(intent);
							break;
						}
						FutureTask<Boolean> completion = action.play(context,
								center, intent);
						try {
							// With the default 5000 ms, a model not completed within five seconds
							// triggers onTimeout and the worker moves on to the next event.
							completion.get(timeout, TimeUnit.MILLISECONDS);
						} catch (TimeoutException timeoutException) {
							action.onTimeout(context, center, intent);
							Logger.error("Presenting model "
									+ intent.getAction() + " timed out!",
									timeoutException);
							continue;
						} catch (InterruptedException e) {

							// The action was already played, so its Intent is not requeued.
							Logger.debug("Scenario thread interrupted while getting future.");
							break;
						} catch (Exception e) {
							Logger.error(
									"Failed to treat event : "
											+ intent.getAction(), e);
							continue;
						}
					}

					Logger.debug("Scenario stopped");
				}
			});
			thread.start();

			Logger.debug("Scenario started");
		}
	}

	public synchronized void stop() {
		stopped.set(true);

		if (thread != null) {
			thread.interrupt();
		}

		// Clearing after the interrupt drops pending events; pause below keeps them.
		queue.clear();
	}

	public synchronized void pause() {
		stopped.set(true);

		if (thread != null) {
			thread.interrupt();
		}
	}

	protected abstract void ensureMinimalActions();
}
