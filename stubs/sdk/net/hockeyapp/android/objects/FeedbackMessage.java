/*
 * Stand-in for HockeyApp's FeedbackMessage (net.hockeyapp.android.objects.FeedbackMessage), written
 * from the calls the app makes; not the real SDK. The app only uses the type.
 */
package net.hockeyapp.android.objects;

/**
 * A feedback message, as passed to
 * {@link net.hockeyapp.android.FeedbackManagerListener#feedbackAnswered(FeedbackMessage)}.
 */
public class FeedbackMessage {
}
