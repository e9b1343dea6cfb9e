/*
 * Contract for the component that shows models for actions, tracks open models and activities, and
 * receives completion and timeout notices.
 */
package com.galvenor.appgratis.core.scenario;

import android.content.Intent;

import java.util.concurrent.FutureTask;

public interface ModelCenter {

	/**
	 * Scenario waits on completion with a timeout after this call returns.
	 */
	void showModel(Intent intent, Action action, FutureTask<Boolean> completion);
    void addModel(Model model);
    void removeModel(Model model);
	void completed(String newState);
	void completed(String state, Model model);
    int getNumberOfModels();
    int getNumberOfActivities();
    boolean isSplashDisplayed();
	boolean isAModelDisplayed();
	boolean isModelDisplayed(String id);
	void onTimeout(final Action notShownAction, final Intent intent);
}
