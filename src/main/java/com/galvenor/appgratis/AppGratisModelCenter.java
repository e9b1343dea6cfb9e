/*
 * Keeps a list of displayed models and a map of pending completion tasks, and implements the
 * ModelCenter calls used by the scenario code. showModel picks a host activity, shows either an
 * AlertCustom dialog or an AppModelActivity, and stores the caller's FutureTask under the model
 * name. A later completed call with that name runs the task and drops it. Models enter and leave
 * the list through addModel and removeModel, and closeAllModels closes them in bulk, also when
 * onBackgroundDate finds the clear timeout reached. The list and map are guarded by synchronizing
 * on each collection, while loadingModel and isSplashShown are used without locks.
 */
package com.galvenor.appgratis;

import android.app.Activity;
import android.content.Intent;

import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.scenario.Action;
import com.galvenor.appgratis.core.scenario.Model;
import com.galvenor.appgratis.core.scenario.ModelCenter;
import com.galvenor.appgratis.ui.custom.AlertCustom;
import com.galvenor.appgratis.ui.custom.LoaderActivity;

import fr.elromex.freeapps365.activities.AppModelActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGratisModelCenter implements ModelCenter {

	private static final String ACTIVITY_MODEL = "activityModel";
	private static final String ALERT_DIALOG = "alertDialog";
	private static final String SHOW_ON_MAIN = "showonmain";

	private List<Model> models;
	private Model loadingModel;
	/**
	 * Static flag returned by isSplashDisplayed; this class never sets it.
	 */
	public static boolean isSplashShown = false;

	/**
	 * Only the latest task per model name is kept, since a second put under the same name replaces
	 * the first.
	 */
	public Map<String, FutureTask<Boolean>> pendings;

	private static AppGratisModelCenter instance;

	private AppGratisModelCenter() {
		models = new ArrayList<Model>();
		pendings = new HashMap<String, FutureTask<Boolean>>();
	}

	public synchronized static AppGratisModelCenter getInstance() {
		if (instance == null) {
			instance = new AppGratisModelCenter();
		}
		return instance;
	}

	/**
	 * Walks from the newest entry back, so the most recently added model with an activity wins;
	 * with none it falls back to MainActivity, which may itself be null.
	 */
	public Activity getLastActivity() {
		synchronized (models) {
			for (int i = models.size() - 1; i >= 0; i--) {
				if (models.get(i).getActivity() != null) {
					return models.get(i).getActivity();
				}
			}
		}
		return MainActivity.getInstance();
	}

	public void setLoadingModel(Model model) {
		if (model == null) {
			throw new NullPointerException("Null loadingModel");
		}
		loadingModel = model;
	}

	@Override
	public boolean isAModelDisplayed() {
		synchronized (models) {
			for (Model m : models) {
				if (m.isModel())
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean isModelDisplayed(String modelID) {
		synchronized (models) {
			for (Model m : models) {
				if (modelID.equals(m.getID())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isSplashDisplayed() {
		return isSplashShown;
	}

	@Override
	public int getNumberOfModels() {
		synchronized (models) {
			return models.size();
		}
	}

	@Override
	public int getNumberOfActivities() {
		synchronized (models) {
			int num = 0;
			for (Model m : models) {
				if (m.getActivity() != null) {
					num++;
				}
			}
			return num;
		}
	}

	@Override
	public void addModel(Model model) {
		if (model == null) {
			throw new NullPointerException("Null model");
		}
		synchronized (models) {
			// This check rejects the same model added twice, while the ID check below only warns,
			// so two distinct models may share an ID.
			if (models.contains(model)) {
				Logger.error("Adding an already added model: " + model.getID());
				return;
			}
		}
		if (isModelDisplayed(model.getID())) {
			Logger.warning("Adding a model with same ID: " + model.getID());
		}
		synchronized (models) {
			models.add(model);
		}
	}

	@Override
	public void removeModel(Model model) {
		if (model != null) {
			synchronized (models) {
				// remove returns false when the model is not in the list, and that case is only
				// logged; a null model is ignored.
				if (!models.remove(model)) {
					Logger.error("Removing an already removed model: "
							+ model.getID());
				}
			}
		}
	}

	@Override
	public void completed(String identifier) {
		completed(identifier, null);
	}

	@Override
	public void completed(String identifier, Model model) {
		// The task runs under the pendings lock and is then removed, so a second completed call
		// for the same identifier finds nothing and does nothing.
		synchronized (pendings) {
			FutureTask<Boolean> completion = pendings.get(identifier);
			if (completion != null) {
				completion.run();
				pendings.remove(identifier);
			}
		}
		// loadingModel is cleared only when the completing model equals it; the one-argument
		// overload never clears it.
		if (model != null && model.equals(loadingModel)) {
			loadingModel = null;
		}
	}

	@Override
	public void showModel(Intent intent, Action action,
			FutureTask<Boolean> completion) {
		// With showonmain true the model goes over MainActivity, otherwise over the newest model
		// activity.
		Activity currentActivity = MainActivity.getInstance();
		boolean showOnMain = intent.getBooleanExtra(SHOW_ON_MAIN, false);
		if (!showOnMain) {
			currentActivity = getLastActivity();
		}
		if (currentActivity == null) {
			Logger.error("No activity found to show model : "
					+ action.getModel() + ". Is MainActivity null ?");
			// With no host activity the completion runs at once and nothing is stored in pendings.
			completion.run();
		} else {
			if (ALERT_DIALOG.equals(action.getType())) {
				try {
					JSONObject data = grabJSONData(intent);
					AlertCustom alert = new AlertCustom(action.getModel(), data);
					if (alert != null) {
						alert.show(currentActivity);
						synchronized (pendings) {
							// The completion is deferred until completed is called with this model
							// name.
							pendings.put(action.getModel(), completion);
						}
					}
				} catch (Exception ex) {
					// Any failure while building or showing the dialog runs the completion at
					// once.
					completion.run();
					Logger.error("Unable to display model: "
							+ action.getModel(), ex);
				}

			} else if (ACTIVITY_MODEL.equals(action.getType())) {
				Intent newIntent = new Intent(AppGratis.getAppContext(),
						AppModelActivity.class);
				// The new intent carries every extra of the triggering intent plus modelId.
				newIntent.putExtras(intent);
				newIntent.putExtra("modelId", action.getModel());
				synchronized (pendings) {
					pendings.put(action.getModel(), completion);
				}
				// minloadertime defaults to true when the extra is absent.
				LoaderActivity.show(currentActivity, intent.getBooleanExtra(
						"minloadertime", true));
				currentActivity.startActivity(newIntent);
				// Passing 0, 0 turns off the window transition animation for the model activity.
				currentActivity.overridePendingTransition(0, 0);
			} else {
				Logger.error("No model type '" + action.getType()
						+ "' to show with intent: " + intent.toString());
				completion.run();
			}
		}
	}

	@Override
	public void onTimeout(Action action, Intent intent) {
		// Only the loading model hears of the timeout, and loadingModel is cleared whether or not
		// its onTimeout throws.
		if (loadingModel != null) {
			try {
				loadingModel.onTimeout();
			} catch (Exception ex) {
				Logger.error("Error while calling onTimeout on a model", ex);
			}
			loadingModel = null;
		}
	}

	private JSONObject grabJSONData(Intent intent) {
		JSONObject data = new JSONObject();
		// Without extras the dialog is shown with empty data.
		if (intent.getExtras() == null) {
			return data;
		}
		// A non-String data extra throws ClassCastException, which showModel catches; a JSON parse
		// failure leaves the empty object as the base.
		String content = (String) intent.getExtras().get("data");
		if (content != null && content.length() > 0) {
			try {
				data = new JSONObject(content);
			} catch (JSONException ex) {
				Logger.error("Cannot read data for dialog.", ex);
			}
		}
		// if there are some params, we add it
		Set<String> keys = intent.getExtras().keySet();
		// Every extra, data included, is copied on top, so with data {"title":"A"} and an extra
		// title "B" the result holds title "B"; values that put rejects are skipped.
		for (String key : keys) {
			try {
				data.put(key, intent.getExtras().get(key));
			} catch (JSONException x) {
			}
		}
		return data;
	}

	public void onBackgroundDate(String backDateString) {
		try {
			// The date string is epoch milliseconds; any failure here, such as a non-numeric
			// value, jumps to the catch below and skips every later step.
			if (backDateString == null || backDateString.length() <= 0) {
				throw new NullPointerException(
						"Cannot do anything with an empty background date.");
			}
			// We grab the stored backDate
			Date backDate = new Date(Long.parseLong(backDateString));
			// We check if we need to clear everything
			String ttlString = AppGratis.parameters
					.get("clearviews.timeout");
			if (ttlString == null || ttlString.length() <= 0) {
				throw new NullPointerException(
						"Cannot do anything with an empty timeout value.");
			}
			TTL clearviews = new TTL(ttlString);
			if (clearviews.isAliveFromDate(backDate)) { // We kill all models &
														// popups
				closeAllModels();
			}
			// The re-select parameter is checked only after the clear step, so a missing value
			// still lets models be closed first.
			String reselectString = AppGratis.parameters
					.get("articles.reselect.timeout");
			if (reselectString == null || reselectString.length() <= 0) {
				throw new NullPointerException(
						"Cannot do anything with an empty re-select timeout value.");
			}
			TTL afterReselect = new TTL(reselectString);
			if (afterReselect.isAliveFromDate(backDate)) {
				// A null MainActivity here throws, and that exception is only logged like the
				// others.
				MainActivity.getInstance().resetSelectedOffer();
			}
		} catch (Exception ex) {
			Logger.error("Failed to treat Models timeout.", ex);
		}
	}

	/**
	 * Only entries that are models and have an activity are closed; other entries stay in the
	 * list.
	 */
	public void closeAllModels() {
		synchronized (models) {
			Iterator<Model> iterator = models.iterator();
			while (iterator.hasNext()) {
				Model model = iterator.next();
				if (model.isModel() && model.getActivity() != null) {
					// The pending completion for the model's ID runs before close, and the entry
					// is removed through the iterator because changing the list any other way
					// during this loop would make the iterator throw
					// ConcurrentModificationException.
					completed(model.getID());
					model.close(false);
					iterator.remove(); // We force model removal
				}
			}
		}
	}
}
