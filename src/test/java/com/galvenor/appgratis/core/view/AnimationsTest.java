/*
 * Compares the inlined animation id and the theme style id of the two R classes. It then loads
 * every Animations value against the test application and checks that looking up "slide_out_top"
 * by name gives a TranslateAnimation.
 */
package com.galvenor.appgratis.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.animation.TranslateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The fixed ids of com.galvenor.appgratis_core.R are inlined into Animations: the resources that aapt
 * builds must carry the same numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

	@Test
	public void slideAnimationsLoadFromTheirFixedIds() {
		assertEquals(fr.elromex.freeapps365.activities.R.anim.slide_in_left, Animations.SLIDE_IN_LEFT.identifier);
		assertEquals(fr.elromex.freeapps365.activities.R.style.AppTheme, com.galvenor.appgratis_core.R.style.AppTheme);
		for (Animations animation : Animations.values()) {
			// The enum name is the failure message, so a missing resource names the value that
			// failed.
			assertNotNull(animation.name(), animation.getAnimation(RuntimeEnvironment.getApplication()));
		}
		assertEquals(TranslateAnimation.class,
				Animations.fromValue("slide_out_top").getAnimation(RuntimeEnvironment.getApplication()).getClass());
	}
}
