/*
 * Checks how OfferViewHolder renders a row built from an inline JSON offer. The date label reads
 * Today, Yesterday, the weekday with month and day, or Soon when the date is the string soon. The
 * download button's enabled state and background follow the offer's active flag, and, after a
 * no-connectivity broadcast, the network state. offer() builds the JSON, and assertButton()
 * compares the background by the resource it was created from.
 */
package com.galvenor.appgratis.wrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvenor.appgratis.model.Offer;

import fr.elromex.freeapps365.activities.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class OfferViewHolderTest {

	@Test
	public void rowShowsTodayYesterdayOrTheDayAndItsButtonFollowsTheOfferAndTheConnection() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		View row = LayoutInflater.from(app).inflate(R.layout.offer_list_item, null);
		OfferViewHolder holder = new OfferViewHolder(row);
		TextView date = (TextView) row.findViewById(android.R.id.text2);
		Button button = (Button) row.findViewById(R.id.downloadListButton);
		// One calendar is moved back step by step, so each case's date is relative to now.
		Calendar day = Calendar.getInstance();

		holder.update(offer(true, day));
		assertEquals("Today", date.getText().toString());
		assertButton(button, true, R.drawable.list_button_active);
		// Yesterday with an inactive offer still gives an enabled button, with the expired
		// background.
		day.add(Calendar.DAY_OF_MONTH, -1);
		holder.update(offer(false, day));
		assertEquals("Yesterday", date.getText().toString());
		assertButton(button, true, R.drawable.list_button_expired);
		// Six more days back falls outside today and yesterday, so the full weekday, month and day
		// form is expected, formatted in Locale.US to match.
		day.add(Calendar.DAY_OF_MONTH, -5);
		holder.update(offer(true, day));
		assertEquals(new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(day.getTime()), date.getText().toString());
		// A null day makes offer() put soon as the date.
		holder.update(offer(true, null));
		assertEquals("Soon", date.getText().toString());

		// After a no-connectivity broadcast, even an active offer gets a disabled button with the
		// inactive background.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Idling the main looper delivers the broadcast before the next update.
		shadowOf(Looper.getMainLooper()).idle();
		holder.update(offer(true, day));
		assertButton(button, false, R.drawable.list_button_inactive);
	}

	private static void assertButton(Button button, boolean enabled, int background) {
		assertEquals(enabled, button.isEnabled());
		// Drawables are compared by the resource id their shadow says they were created from.
		assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	private static Offer offer(boolean active, Calendar day) throws Exception {
		String date = day == null ? "soon" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
		// The JSON uses unquoted keys and single quotes, which org.json accepts; only active and
		// date vary between calls.
		return new Offer(new JSONObject("{id:'1',changeset:'1',model:'offers-1.0',modelData:{},tabbedData:{active:" + active
				+ ",discount:'100%',url:'',title:'Puzzle Harbor',type:0,date:'" + date + "'}}"));
	}
}
