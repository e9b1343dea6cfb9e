/*
 * The first test reads the agent class named in the application info, builds it with Robolectric
 * and inspects the helpers its dispatcher holds. The second test runs LocalBackupAgent's backup
 * and restore against an empty output and a one-entity input.
 */
package com.galvenor.appgratis.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.backup.BackupAgent;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.galvenor.appgratis.core.parameters.JEXLParameters;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.openmdi.Storage;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.util.ReflectionHelpers;

/**
 * The backup agent the manifest declares backs up the app's stored parameters and OpenMDI values,
 * and its default preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupAgentHelperTest {

	@SuppressWarnings("unchecked")
	@Test
	public void declaredAgentBacksUpTheAppFilesAndDefaultPreferences() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// backupAgentName comes from the manifest, so the test checks whichever class is declared
		// there.
		Class<? extends BackupAgent> agentClass = (Class<? extends BackupAgent>) Class.forName(app.getApplicationInfo().backupAgentName);
		BackupAgentHelper agent = (BackupAgentHelper) Robolectric.buildBackupAgent(agentClass).create().get();

		// mHelpers, mFiles and mPrefGroups are private fields of the framework's helper
		// dispatcher, FileBackupHelper and SharedPreferencesBackupHelper, and they hold the keys
		// and names the helpers were built with.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		assertEquals(new HashSet<String>(Arrays.asList("files", "prefs")), helpers.keySet());
		String[] files = ReflectionHelpers.getField(helpers.get("files"), "mFiles");
		// Exactly these three file names, compared as sets so that their order doesn't matter.
		assertEquals(new HashSet<String>(Arrays.asList(Parameters.USER_PARAMETER_FILE_NAME, Storage.STORAGE_FILE_NAME,
				JEXLParameters.USER_JEXL_PARAMETER_FILE_NAME)), new HashSet<String>(Arrays.asList(files)));
		String[] preferences = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
		// Only the default preferences group is backed up.
		assertEquals(Arrays.asList(PreferenceManager.getDefaultSharedPreferencesName(app)), Arrays.asList(preferences));
	}

	@Test
	public void localAgentBacksUpAndRestoresThroughTheHelper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackupAgent agent = Robolectric.buildBackupAgent(LocalBackupAgent.class).create().get();
		// A real file in the cache directory serves as the state descriptor; the same descriptor
		// is passed to both backup and restore.
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "backup.state"),
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A null old state is passed, as on a first backup.
		agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
		// The key prefix prefs: followed by a colon-joined name routes the entity to the prefs
		// helper, and <map /> is an empty preferences map; the test passes if neither call throws.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("prefs:"
				+ PreferenceManager.getDefaultSharedPreferencesName(app), "<map />")).build(), 1, state);
	}
}
