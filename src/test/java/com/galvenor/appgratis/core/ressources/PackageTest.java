/*
 * Waits for the first round of package downloads, then checks two things. The serialized registry
 * must list the nine expected packages, and the installed files must match the bundled assets byte
 * for byte. Restarting the activity gives a second round, in which the offers and strings archives
 * are not fetched again. Last, it reads the offers entry from the server's init response and
 * builds two packages from it. One carries the right hash and the other a hash altered in one
 * character. Only the first may be unpacked and registered.
 */
package com.galvenor.appgratis.core.ressources;

import static org.junit.Assert.*;

import com.galvenor.appgratis.AppGratisPackageDownloader;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.webservice.ResponseHelper;

import fr.elromex.freeapps365.activities.AppRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {

	@Test
	public void initPackagesAreInstalledOnceAndAWrongHashIsRejected() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			File root = new File(run.app.getFilesDir(), "ressources");
			EventCenter events = EventCenter.getInstance(run.app);
			// The completion event counts finished rounds, so 1 marks the end of the first start.
			run.waitUntil(() -> events.countForEvent("package.downloaded.all") == 1, 30000);
			assertEquals("[MODEL/infos-1.0/en, MODEL/network-1.0/en, MODEL/offers-1.0/en, MODEL/popup-1.0/en, MODEL/settings-1.2/en, "
					+ "MODEL/welcome-1.0/en, SCENARIO/default-1.02/en, SKIN/skins/en, STRING/strings/en]", registry(root).toString());
			for (String file : new String[] { "models/en/settings-1.2/index.html", "models/en/welcome-1.0/popup.json",
					"scenarios/en/default-1.02.json", "strings/en/strings.json", "skins/en/localized_splash.png" }) {
				assertArrayEquals(file, Files.readAllBytes(new File("src/main/assets/ressources", file).toPath()),
						Files.readAllBytes(new File(root, file).toPath()));
			}

			// The full pause-to-resume cycle runs startup again and triggers a second download
			// round.
			run.main.pause().stop().restart().start().resume();
			run.waitUntil(() -> events.countForEvent("package.downloaded.all") == 2, 30000);
			// Two article requests show that both starts have reached the point of loading offers.
			run.server.await("/articles", 2, 30000);
			assertEquals(2, events.countForEvent("package.downloaded.all.required"));
			// Each archive was requested once across both rounds, so the second round reused what
			// the first installed.
			assertEquals(1, run.server.received("/packages/models/en/offers-1.0.tar").size());
			assertEquals(1, run.server.received("/packages/strings/en/strings.tar").size());

			JSONObject offers = new JSONObject(ResponseHelper.asString(IOUtils.toByteArray(new URL("http://127.0.0.1:8365/init").openStream())))
					.getJSONObject("body").getJSONObject("resources").getJSONArray("models").getJSONObject(2);
			assertEquals("offers-1.0", offers.getString("name"));
			String hash = offers.getString("hash");
			// Only the first character changes: '0' becomes '1' and anything else becomes '0'. For
			// example, "a3f..." gives "03f...", so the wrong hash always differs from the real
			// one.
			String wrong = (hash.charAt(0) == '0' ? "1" : "0") + hash.substring(1);
			List<Package> packages = Arrays.asList(new Package(run.app, offers.getString("url"), PackageType.MODEL, true, "tar", "offers-1.0", "fr", hash),
					new Package(run.app, offers.getString("url"), PackageType.MODEL, true, "tar", "offers-1.0", "de", wrong));
			new AppGratisPackageDownloader(run.app, packages, AppGratisWebserviceExecutor.getInstance(run.app)).startDownloads();
			run.waitUntil(() -> events.countForEvent("package.downloaded.all") == 3, 30000);
			assertTrue(new File(root, "models/fr/offers-1.0/index.html").exists());
			// The package rejected for its hash leaves no folder at all for its locale.
			assertFalse(new File(root, "models/de").exists());
			assertTrue(registry(root).contains("MODEL/offers-1.0/fr"));
			assertFalse(registry(root).contains("MODEL/offers-1.0/de"));
			// The installed package's infos array must hold an entry equal to the type, name,
			// locale and hash it was built with.
			assertTrue(new HashSet<PackageInfo>(Arrays.asList(packages.get(0).infos)).contains(new PackageInfo(PackageType.MODEL, "offers-1.0", "fr", hash)));
		} finally {
			run.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static TreeSet<String> registry(File root) throws Exception {
		TreeSet<String> names = new TreeSet<String>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(root, "package_manager.store")))) {
			for (PackageInfo info : (List<PackageInfo>) in.readObject()) {
				names.add(info.type + "/" + info.name + "/" + info.locale);
			}
		}
		return names;
	}
}
