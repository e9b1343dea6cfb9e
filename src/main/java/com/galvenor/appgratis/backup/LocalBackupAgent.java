package com.galvenor.appgratis.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.galvenor.appgratis.core.Logger;

import java.io.IOException;

/**
 * Backup agent that hands each backup and restore pass to a new LocalBackupAgentHelper, in this agent's
 * context, instead of declaring helpers itself.
 */
public class LocalBackupAgent extends BackupAgent {
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Logger.debug("ON BACKUP");
		LocalBackupAgentHelper helper = new LocalBackupAgentHelper(this);
        helper.onBackup(oldState, data, newState);
		
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// The entities are left for the helper, which reads each header before its data.
		Logger.debug("ON RESTORE");
		LocalBackupAgentHelper backupHelper = new LocalBackupAgentHelper(this);
		backupHelper.onRestore(data, appVersionCode, newState); 
	}

}
