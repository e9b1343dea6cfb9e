package com.galvenor.appgratis.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.galvenor.appgratis.core.Logger;

import java.io.IOException;

/**
 * Backup agent that hands each backup and restore pass to a new LocalBackupAgentHelper instead of
 * declaring helpers itself.
 */
public class LocalBackupAgent extends BackupAgent {
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Logger.debug("ON BACKUP");
		LocalBackupAgentHelper helper = new LocalBackupAgentHelper();
        helper.onBackup(oldState, data, newState);
		
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		byte[] bytes = null;
		data.readEntityData(bytes, 0, data.getDataSize());
		Logger.debug("ON RESTOR"+bytes);
		LocalBackupAgentHelper backupHelper = new LocalBackupAgentHelper();
		backupHelper.onRestore(data, appVersionCode, newState); 
	}

}
