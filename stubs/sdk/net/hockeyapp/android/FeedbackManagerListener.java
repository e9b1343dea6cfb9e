/*
 * Stand-in for HockeyApp's FeedbackManagerListener (net.hockeyapp.android.FeedbackManagerListener),
 * written from the calls the app makes; not the real SDK.
 */
package net.hockeyapp.android;

import net.hockeyapp.android.objects.FeedbackMessage;

/**
 * Told when a feedback message gets an answer.
 */
public abstract class FeedbackManagerListener {

	/**
	 * @param message
	 *            The answer
	 * @return True if the application handled the answer itself
	 */
	public abstract boolean feedbackAnswered(FeedbackMessage message);
}
