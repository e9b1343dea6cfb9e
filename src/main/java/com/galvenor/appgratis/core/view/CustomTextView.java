/*
 * A TextView that applies, from each of its constructors, the font named by the CURRENT_FONT
 * parameter while keeping the style the view already has. Sources are tried in order until one
 * yields a typeface: a .ttf file in a skin package, the same entry served as an asset,
 * "fonts/<name>.ttf" in the app assets, then a system family of that name. If no source works, the
 * view keeps its existing typeface; errors outside the two inner fallbacks are logged.
 */
package com.galvenor.appgratis.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;

import java.io.File;

public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomTextView(Context context) {
		super(context);
		init();
	}

	public void init() {
		String fontName = Parameters.getInstance(getContext()).get(ParametersKeys.CURRENT_FONT);
		// A null or empty parameter leaves the view untouched.
		if (fontName != null && fontName.length() > 0) {
			try {
				// loading current style
				int style = 0;
				// The style is read before the typeface is replaced so that bold or italic set in
				// XML survives; a view with no typeface uses style 0, normal.
				Typeface current = this.getTypeface();
				if (current != null) {
					style = current.getStyle();
				}

				Typeface tf = null;

				// test package name 
				PackageManager packageManager = PackageManager.getInstance(getContext());
				Ressource<?> requestedFont = packageManager.getRessource(fontName+".ttf", PackageType.SKIN, FileDepth.ANYWERE);

				if(requestedFont != null && requestedFont.getType() == Ressource.RessourceType.PACKAGE) {
					tf = Typeface.createFromFile((File)requestedFont.getRessource());
				}

				// test asset name
				if(tf == null && requestedFont != null && requestedFont.getType() == Ressource.RessourceType.ASSET) {
					// The asset URL prefix is stripped because createFromAsset expects a path
					// relative to the assets root.
					tf = Typeface.createFromAsset(getContext().getAssets(), requestedFont.getPath().replace(PackageManager.FILE_ANDROID_ASSET, ""));
				}

				// test asset path
				if (tf == null) {
					try {
						// Failures here are swallowed so the system-family fallback still runs.
						tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf");
					} catch (Exception e) {
					}
				}

				// test system
				if (tf == null) {
					try {
						tf = Typeface.create(fontName, style);
					} catch (Exception e) {
					}
				}

				if (tf != null) {
					this.setTypeface(tf, style);
				}

			} catch (Exception e) {
				Logger.error("Unnable to apply font named: " + fontName, e);
			}
		}
	}

}
