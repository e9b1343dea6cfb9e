package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.ui.custom.LoaderActivity;

/**
 * Custom Loader Activity.
 *
 */
public class AppLoaderActivity extends LoaderActivity {
}
