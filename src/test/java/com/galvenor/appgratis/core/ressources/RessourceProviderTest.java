/*
 * Checks how the content provider picks a model file. It tries the exact locale folder first, then
 * the language folder, the downloaded English folder, the bundled asset and last the generic
 * folder. The test writes index.html files whose content is their own folder path. It then deletes
 * them one at a time, so each read shows which level answered. It also checks that the MIME type
 * follows the file found, and that a model found nowhere raises FileNotFoundException.
 */
package com.galvenor.appgratis.core.ressources;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.core.webview.ModelWebView;

import fr.elromex.freeapps365.activities.AppRun;
import fr.elromex.freeapps365.activities.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.apache.commons.compress.utils.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RessourceProviderTest {

	/**
	 * Model files are asked for as this prefix plus "models/<name>".
	 */
	private static final String PROVIDER = "content://fr.elromex.freeapps365.activities.ressourceprovider/";

	@Test
	public void filesComeFromTheExactLocaleThenLanguageThenEnglishThenBundleThenGeneric() throws Exception {
		AppRun run = new AppRun();
		try {
			run.start();
			ModelWebView page = (ModelWebView) run.main.get().findViewById(R.id.offerWebview);
			// Waiting for the first page load ensures the downloaded English files are in place
			// before they are read.
			run.waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 30000);
			File models = new File(run.app.getFilesDir(), "ressources/models");
			assertEquals("file://" + models + "/en/offers-1.0/index.html", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);

			ContentResolver resolver = run.app.getContentResolver();
			Uri offers = Uri.parse(PROVIDER + "models/offers-1.0");
			assertEquals("text/html", resolver.getType(offers));
			assertEquals("application/json", resolver.getType(Uri.parse(PROVIDER + "models/welcome-1.0")));
			// With language fr and region CA, the provider is expected to try fr-CA before fr.
			AppGratis.parameters.set("user.language", "fr", false);
			AppGratis.parameters.set("user.region", "CA", false);
			for (String file : new String[] { "fr-CA/offers-1.0", "fr/offers-1.0", "generic/promo-1.0" }) {
				new File(models, file).mkdirs();
				Files.write(new File(models, file + "/index.html").toPath(), file.getBytes("UTF-8"));
			}
			byte[] downloaded = Files.readAllBytes(new File(models, "en/offers-1.0/index.html").toPath());
			// On each pass the read must return the most specific file still present; that file is
			// then deleted. The next pass therefore falls one level: fr-CA, then fr, then the
			// downloaded English bytes captured before the loop.
			for (String file : new String[] { "fr-CA/offers-1.0", "fr/offers-1.0", "en/offers-1.0" }) {
				assertArrayEquals(file.startsWith("en") ? downloaded : file.getBytes("UTF-8"), read(resolver, offers));
				new File(models, file + "/index.html").delete();
			}
			// With all three downloaded files gone, the bundled asset is served.
			assertArrayEquals(Files.readAllBytes(new File("src/main/assets/ressources/models/en/offers-1.0/index.html").toPath()), read(resolver, offers));
			new File(models, "en/welcome-1.0/popup.json").delete();
			// The type is still found after the downloaded popup.json is deleted, from the
			// remaining levels.
			assertEquals("application/json", resolver.getType(Uri.parse(PROVIDER + "models/welcome-1.0")));
			// No locale folder holds promo-1.0, so the generic folder answers.
			assertEquals("generic/promo-1.0", new String(read(resolver, Uri.parse(PROVIDER + "models/promo-1.0")), "UTF-8"));
			// The package manager lookup at DEFAULT_REGION depth does not reach the generic
			// folder, unlike the provider.
			assertNull(PackageManager.getInstance(run.app).getRessource("promo-1.0", PackageType.MODEL, FileDepth.DEFAULT_REGION));
			try {
				read(resolver, Uri.parse(PROVIDER + "models/no-such-model"));
				fail();
			} catch (FileNotFoundException expected) {
			}
		} finally {
			run.stop();
		}
	}

	/** Left open: closing a descriptor needs java.io opened to Robolectric, which the build does not do. */
	private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
		return IOUtils.toByteArray(resolver.openInputStream(uri));
	}
}
