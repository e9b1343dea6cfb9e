/*
 * Application class for this app, inheriting all behaviour from AppGratis unchanged.
 */
package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.AppGratis;

public class AppApplication extends AppGratis {
}
