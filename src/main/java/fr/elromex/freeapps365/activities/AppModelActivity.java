/*
 * Model activity that adds nothing to ModelActivity, inheriting its behaviour.
 */
package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.ui.custom.ModelActivity;

public class AppModelActivity extends ModelActivity {

}
