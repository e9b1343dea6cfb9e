package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.activity.MainActivity;

/**
 * Custom Main Activity.
 *
 */
public class AppMainActivity extends MainActivity {
}
