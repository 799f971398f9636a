/*
 * Checks how conversions spend credits and how Settings buys them. A conversion takes a bought
 * credit while any remain, and otherwise one of the Constants.FREE_CREDITS free ones. When both
 * are gone it refuses with a dialog. The buy_120 button on the Settings tab adds 120 only when
 * MarketBillingService has been told to answer the next purchase as paid.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.cydenex.d33p.helper.Constants;
import com.cydenex.d33p.helper.CreditsHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CreditsTest extends Host {

	private static String shown(Activity settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private static void buy120(Activity settings) {
		settings.findViewById(R.id.buy_120).performClick();
		// Idling the main looper lets the work the click posted there run before any count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PhotoFragment savedPhoto(MainActivity main) throws Exception {
		return addPhoto(main, 1, makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/c.jpg"), 64, 48,
				Color.CYAN));
	}

	@Test
	public void conversionSpendsABoughtCreditWhileThereAreAnyElseAFreeOne() throws Exception {
		MainActivity main = launch();
		PhotoFragment viewer = savedPhoto(main);
		convert(main, viewer);
		assertEquals(0, CreditsHelper.getCurrentFlexCredits(main));
		assertEquals(Constants.FREE_CREDITS - 1, CreditsHelper.getFreeCredits(main));

		MarketBillingService.answerNextPurchasePaid();
		buy120(tab(main, 4));
		// Back on the Device tab, where the still-open viewer converts again.
		tab(main, 3);
		convert(main, viewer);
		// The 120 bought, less the one spent, gives 119, while the free count stays where the
		// first conversion left it.
		assertEquals(119, CreditsHelper.getCurrentFlexCredits(main));
		assertEquals(Constants.FREE_CREDITS - 1, CreditsHelper.getFreeCredits(main));
	}

	@Test
	public void withNoCreditLeftAConversionShowsOutOfCreditsAndWritesNothing() throws Exception {
		final MainActivity main = launch();
		PhotoFragment viewer = savedPhoto(main);
		for (int i = 0; i < Constants.FREE_CREDITS; i++) {
			convert(main, viewer);
		}
		assertEquals(0, CreditsHelper.getFreeCredits(main));
		File folder = new File(Environment.getExternalStorageDirectory(), "D33P");
		// Files in D33P are counted before the refused conversion, to show that it writes none.
		int files = folder.list().length;

		viewer.getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.download).performClick();
		// The dialog may come after the click returns, so it is awaited.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.out_of_credits), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf((Activity) main).getNextStartedActivity());
		assertEquals(files, folder.list().length);
	}

	@Test
	public void settingsShowsBothCountsAndAnUnpaidPurchaseAddsNothing() throws Exception {
		Activity settings = tab(launch(), 4);
		assertEquals("Credits left: 0", shown(settings, R.id.credits_left));
		assertEquals("Free credits left: " + Constants.FREE_CREDITS, shown(settings, R.id.free_credits_left));
		// No paid answer was set, so this purchase comes back unpaid.
		buy120(settings);
		assertEquals(0, CreditsHelper.getCurrentFlexCredits(settings));
		assertEquals("Credits left: 0", shown(settings, R.id.credits_left));
	}

	@Test
	public void paidPurchaseAdds120AndTheCountOnScreenFollows() throws Exception {
		Activity settings = tab(launch(), 4);
		MarketBillingService.answerNextPurchasePaid();
		buy120(settings);
		assertEquals(120, CreditsHelper.getCurrentFlexCredits(settings));
		assertEquals("Credits left: 120", shown(settings, R.id.credits_left));
		// The paid answer covered only the previous purchase, so this one adds nothing and the
		// count stays 120.
		buy120(settings);
		assertEquals(120, CreditsHelper.getCurrentFlexCredits(settings));
	}
}
