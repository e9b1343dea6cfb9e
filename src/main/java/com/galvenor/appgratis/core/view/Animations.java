/*
 * Maps animation names to animation resources, some from the platform and some from this library,
 * and loads them on demand; fromValue turns a name into a constant ignoring case, so "fade_in"
 * gives FADE_IN.
 */
package com.galvenor.appgratis.core.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galvenor.appgratis_core.R;

public enum Animations {
	FADE_IN(android.R.anim.fade_in), 
	FADE_OUT(android.R.anim.fade_out), 
	SLIDE_IN_LEFT(R.anim.slide_in_left),
	SLIDE_IN_RIGHT(android.R.anim.slide_in_left), 
	SLIDE_OUT_LEFT(R.anim.slide_out_left),
	SLIDE_OUT_RIGHT(android.R.anim.slide_out_right),
	SLIDE_IN_TOP(R.anim.slide_in_top),
	SLIDE_IN_BOTTOM(R.anim.slide_in_bottom),
	SLIDE_OUT_BOTTOM(R.anim.slide_out_bottom),
	SLIDE_OUT_TOP(R.anim.slide_out_top);

	public int identifier;

	Animations(int res) {
		this.identifier = res;
	}

	public Animation getAnimation(Context context) {
		return AnimationUtils.loadAnimation(context.getApplicationContext(),
				identifier);
	}
	
	/**
	 * Throws NullPointerException for null and IllegalStateException when no constant matches;
	 * names are compared with the default enum toString, which is the constant name.
	 */
	public static Animations fromValue(String name) {
		if(name == null) { 
			throw new NullPointerException("Null name"); 
		}
		
		for(Animations anim : Animations.values()) {
			if(anim.toString().equalsIgnoreCase(name)) {
				return anim;
			}
		}
		
		throw new IllegalStateException("No animation found for name : "+name);
	}
}
