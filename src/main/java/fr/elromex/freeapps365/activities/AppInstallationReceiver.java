/*
 * Installation receiver inheriting all behaviour from AppGratisInstallationReceiver without
 * changes.
 */
package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.AppGratisInstallationReceiver;

public class AppInstallationReceiver extends AppGratisInstallationReceiver {
}
