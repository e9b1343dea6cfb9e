/*
 * Decides whether hardware acceleration may be turned on by evaluating configurable JEXL
 * expressions against the device SDK level, and converts pixels to density-independent pixels.
 */
package com.galvenor.appgratis.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.parameters.Parameters;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public class ViewHelper {

	public static boolean canActivityUseHardwareAcceleration(Context context) {
		boolean result = false;
		try {
			JexlEngine eng = new JexlEngine();
			// The stored expression sees the SDK level as V; with the default "(V >= 11)", a
			// device at SDK 10 gets false.
			String expression = Parameters.getInstance(context).get(ParametersKeys.ACTIVITY_ACCELERATION, "(V >= 11)");
			Expression e = eng.createExpression(expression);
			JexlContext jc = new MapContext();
			jc.set("V", SystemParameterHelper.getDeviceSDKLevel());
			// The result goes through toString and parseBoolean, so only a value printing as
			// "true" gives true; any parse or evaluation error is logged and yields false.
			result = Boolean.parseBoolean(e.evaluate(jc).toString()) ;
		} catch(Exception e) {
			Logger.error("JEXL error", e);
		}
		return result;
	}

	public static boolean canWebviewUseHardwareAcceleration(Context context) {
		boolean result = false;
		try {
			JexlEngine eng = new JexlEngine();
			// Same evaluation as for activities, read from its own parameter key.
			String expression = Parameters.getInstance(context).get(ParametersKeys.WEBVIEW_ACCELERATION, "(V >= 11)");
			Expression e = eng.createExpression(expression);
			JexlContext jc = new MapContext();
			jc.set("V", SystemParameterHelper.getDeviceSDKLevel());
			result = Boolean.parseBoolean(e.evaluate(jc).toString()) ;
		} catch(Exception e) {
			Logger.error("JEXL error", e);
		}
		return result;
	}
	
	public static float pixelToDP(int px, Context context) {
		if (context == null) {
			throw new NullPointerException("Null context");
		}

		float dp;

		if (px != 0) {
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// densityDpi divided by 160 is the dp scale; for example 300 px at 480 dpi gives 300 /
			// 3 = 100 dp.
			dp = px / (metrics.densityDpi / 160f);
		} else {
			dp = px;
		}

		return dp;
	}
}
