/*
 * Checks the e-card path. From a saved photo's viewer, the e-card button opens CardFrameActivity,
 * where a frame is chosen and confirmed. The framed picture is then converted and shown in
 * Show3DImageWithFrameActivity. sendECard runs that path once, and the tests inspect the framed
 * picture, its pair, its database row and the mail the framed view sends.
 */
package com.cydenex.d33p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cydenex.d33p.data.Photo;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ECardTest extends Host {

	/** E-card from the viewer: a frame chosen and sent; returns the framed 3D view it opens. */
	private static Show3DImageWithFrameActivity sendECard(MainActivity main) throws Exception {
		File picture = makePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/e.jpg"), 120, 160,
				Color.MAGENTA);
		PhotoFragment viewer = addPhoto(main, 1, picture);
		viewer.getView().findViewById(R.id.dPPhotoDetailView1).findViewById(R.id.button_ecard).performClick();
		// The card screen is started by hand from the intent the viewer asked for.
		final CardFrameActivity card = (CardFrameActivity) start(shadowOf((Activity) main).getNextStartedActivity());
		// The frame preview is drawn after setup returns, so it is awaited before a frame is
		// chosen.
		await(() -> ((ImageView) card.findViewById(R.id.card_frame_preview_imageview)).getDrawable() != null);
		tap((Gallery) card.findViewById(R.id.card_frame_gallery), 1);
		// Menu item 0 confirms the chosen frame, and the framed view is started from the intent
		// the card screen then asks for.
		card.onOptionsItemSelected(new RoboMenuItem(0));
		return (Show3DImageWithFrameActivity) start(started(card));
	}

	@Test
	public void framedPhotoConvertsAndOpensInTheFramedView() throws Exception {
		MainActivity main = launch();
		Show3DImageWithFrameActivity shown = sendECard(main);
		Photo photo = (Photo) shown.getIntent().getSerializableExtra("mPhoto");
		assertEquals(photo.filenameBeautifiedWithFrame, shown.getIntent().getStringExtra("filename"));
		// The framed picture: frame_02's orange at its edge, the photo inside.
		Bitmap framed = BitmapFactory.decodeFile(photo.filename);
		// Point (3, 80) sits on the frame's left edge, halfway down the 160-high picture; each
		// channel may vary by 16.
		int edge = framed.getPixel(3, 80);
		assertEquals(0xE6, Color.red(edge), 16);
		assertEquals(0x7E, Color.green(edge), 16);
		assertEquals(0x22, Color.blue(edge), 16);
		Bitmap pair = BitmapFactory.decodeFile(photo.filenameBeautifiedWithFrame);
		// The pair holds two views of the framed picture side by side.
		assertEquals(2 * framed.getWidth(), pair.getWidth());

		// The row whose filename is the framed picture records the framed JPS.
		assertEquals(photo.filenameBeautifiedWithFrame,
				photoColumn(main, "filename_beautified_with_frame", "filename = ?", photo.filename));
	}

	@Test
	public void sendECardMailsOneAnaglyphImage() throws Exception {
		MainActivity main = launch();
		final Show3DImageWithFrameActivity shown = sendECard(main);
		// Menu item 0 of the framed view sends the e-card by mail.
		shown.onOptionsItemSelected(new RoboMenuItem(0));
		Intent mail = started(shown).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.share_email_subject_with_frameimage), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		File image = new File(Environment.getExternalStorageDirectory(), "D33P/d33p_3d_image.jpg");
		assertEquals("file://" + image.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		Photo photo = (Photo) shown.getIntent().getSerializableExtra("mPhoto");
		// The mailed image is one view wide, half the pair, as a single anaglyph would be.
		assertEquals(BitmapFactory.decodeFile(photo.filenameBeautifiedWithFrame).getWidth() / 2,
				BitmapFactory.decodeFile(image.getPath()).getWidth());
	}
}
