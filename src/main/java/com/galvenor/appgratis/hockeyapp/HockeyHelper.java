package com.galvenor.appgratis.hockeyapp;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.openmdi.OpenMDIService;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.FeedbackManager;
import net.hockeyapp.android.FeedbackManagerListener;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.objects.FeedbackMessage;

/**
 * Thin wrapper around the HockeyApp crash, update and feedback managers. Every call catches
 * Throwable, so a HockeyApp failure, even an Error, is only logged and never reaches the caller.
 */
public class HockeyHelper
{
	public static void checkForCrashes()
	{
		try
		{
			// Each flag below is read with Boolean.parseBoolean, so a missing parameter or
			// anything other than "true" (any case) means false.
			CrashManager.register(AppGratis.getAppContext(), getAppId(), getListener());
		}
		catch(Throwable ex)
		{
			Logger.error("Error in crash manager", ex);
		}
	}
	
	/**
	 * Only the update and feedback managers are unregistered; crash registration is left in place.
	 */
	public static void clearContext()
	{
		try
		{
			UpdateManager.unregister();
			FeedbackManager.unregister();
		}
		catch(Throwable ex)
		{
			Logger.error("Error while cleaning HockeyApp context", ex);
		}
	}

	public static void checkForUpdates()
	{
		try
		{
			// Unlike the other managers, this one is registered against the main activity rather
			// than the application context.
			UpdateManager.register(MainActivity.getInstance(), getAppId());
		}
		catch(Throwable ex)
		{
			Logger.error("Error in update manager", ex);
		}
	}

	public static void showFeedbackActivity()
	{
		try
		{
			// Registration must come first so the manager has the app id and listener when the
			// activity opens.
			FeedbackManager.register(AppGratis.getAppContext(), getAppId(), getFeedbackListener());
			FeedbackManager.showFeedbackActivity(MainActivity.getInstance());
		}
		catch(Throwable ex)
		{
			Logger.error("Error in feedback manager", ex);
		}
	}
	
	private static String getAppId()
	{
		// Shared by all three managers; they all use the same live key.
		return AppGratis.parameters.get("application.hockeyapp.livekey");
	}
	
	private static CrashManagerListener getListener()
	{
		return new CrashManagerListener()
		{
			public boolean ignoreDefaultHandler()
			{
				String value = AppGratis.parameters.get("application.hockeyapp.showcrash");
				return Boolean.parseBoolean(value);
			}

			public boolean onCrashesFound()
			{
				String value = AppGratis.parameters.get("application.hockeyapp.showsend");
				return Boolean.parseBoolean(value);
			}

			public void onNewCrashesFound()
			{
				super.onNewCrashesFound();
			}

			public void onConfirmedCrashesFound()
			{
				super.onConfirmedCrashesFound();
			}

			public boolean shouldAutoUploadCrashes()
			{
				String value = AppGratis.parameters.get("application.hockeyapp.autosend");
				return Boolean.parseBoolean(value);
			}

			public boolean includeDeviceData()
			{
				String value = AppGratis.parameters.get("application.hockeyapp.senddata");
				return Boolean.parseBoolean(value);
			}

			// Reports the OpenMDI session ID as the crash contact, or "" when it cannot be read.
			public String getContact()
			{
				return OpenMDIService.getInstance(AppGratis.getAppContext()).getSessionID();
			}
		};
	}

	private static FeedbackManagerListener getFeedbackListener()
	{
		return new FeedbackManagerListener()
		{
			public boolean feedbackAnswered(FeedbackMessage message)
			{
				return true;
			}
		};
	}
}
