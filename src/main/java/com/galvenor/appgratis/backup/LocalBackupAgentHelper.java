package com.galvenor.appgratis.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.galvenor.appgratis.core.Logger;

/**
 * Backs up three files from app storage under the "files" key and the default shared preferences
 * under the "prefs" key.
 */
public class LocalBackupAgentHelper extends BackupAgentHelper {
	  // Key identifying the set of backed up files
    static final String FILES_BACKUP_KEY = "files";
    
    // Key identifying the set of backed up preferences
    static final String PREFS_BACKUP_KEY = "prefs";
    
	public LocalBackupAgentHelper() {
	}

	/**
	 * A helper for another agent: it works in that agent's context and registers its helpers at once.
	 */
	LocalBackupAgentHelper(Context context) {
		attachBaseContext(context);
		onCreate();
	}

	@Override
	public void onCreate() {
		Logger.debug("BACKUP MANAGER HELPER ON CREATE");
	    String USER_PARAMETERS = "user_parameters.store";
		String JEXL_PARAMETERS = "user_jexl_parameters.store";
		String STORAGE_FILE = "storage.json";
		// files to backup
		FileBackupHelper filesHelper = new FileBackupHelper(this, USER_PARAMETERS, STORAGE_FILE, JEXL_PARAMETERS);
		// Each helper's key prefixes its entities in the backup set, so renaming a key means older
		// backups no longer match on restore.
		addHelper(FILES_BACKUP_KEY, filesHelper);
		
		String DEFAULT_PREFS = getPackageName() + "_preferences";
		SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, DEFAULT_PREFS);
		addHelper(PREFS_BACKUP_KEY, prefHelper);
	}

}
