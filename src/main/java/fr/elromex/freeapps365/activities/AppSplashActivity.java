package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.activity.SplashActivity;

/**
 * Custom Splash Activity.
 *
 */
public class AppSplashActivity extends SplashActivity {
}
