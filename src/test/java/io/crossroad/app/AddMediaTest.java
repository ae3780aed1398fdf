/*
 * Tests the add-media path end to end. Pictures written to external storage with EXIF dates are
 * listed in AddMediaDialog and picked. They are then copied into the image cache, stored with
 * their EXIF date shown in UTC, and uploaded by one sync. A second test checks that ImageFinder
 * scans only the folder passed to it. makeEvent, openEvent, jpeg, waitFor and serverTimeline come
 * from EventFixture.
 */
package io.crossroad.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;

import io.crossroad.app.activities.AddMediaDialog;
import io.crossroad.app.activities.EventActivity;
import io.crossroad.app.dao.NetworkHelper;
import io.crossroad.app.model.Media;
import io.crossroad.app.model.Revision;
import io.crossroad.app.service.SyncHeper;
import io.crossroad.app.utils.ImageCache;
import io.crossroad.app.utils.helpers.DBHelper;
import io.crossroad.app.utils.helpers.ImageFinder;
import io.crossroad.stubs.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AddMediaTest extends EventFixture
{
	/**
	 * Writes a JPEG under external storage, stamps its EXIF DateTime, then sets the file's
	 * modification time.
	 */
	static File picture(String path, String exifDate, long modified) throws Exception
	{
		File f = jpeg(new File(Environment.getExternalStorageDirectory(), path));
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
		exif.saveAttributes();
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Reads the EXIF form "yyyy:MM:dd HH:mm:ss" in the default time zone and writes it in UTC with
	 * dashes. With a UTC default zone, "2021:03:04 05:06:07" becomes "2021-03-04 05:06:07".
	 */
	static String utc(String exifDate) throws Exception
	{
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		return out.format(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exifDate));
	}

	/** Device pictures listed oldest first, imported (cache copy, EXIF date, event link), uploaded by sync. */
	@Test
	public void importAndUpload() throws Exception
	{
		// Registers the stub MediaStore under the authority "media", so the dialog's query reaches
		// the picture outside the scanned folders.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		makeEvent("Trip");
		// Bluetooth is no folder of image_folders: only the MediaStore lists that picture. Both
		// pictures have the same name.
		File newer = picture("Bluetooth/IMG_1.jpg", "2022:08:09 10:11:12", 2000000000000L);
		File older = picture("DCIM/Camera/IMG_1.jpg", "2021:03:04 05:06:07", 1000000000000L);
		EventActivity a = openEvent(null).get();
		EventScreenTest.screen(a).findViewById(R.id.add_btn).performClick();
		AddMediaDialog dialog = (AddMediaDialog) ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.medias);
		waitFor(() -> grid.getAdapter() != null);
		ListAdapter adapter = grid.getAdapter();
		// Oldest first: the 2021 DCIM picture comes before the 2022 Bluetooth one, though it was
		// written second.
		assertEquals(Arrays.asList(older.getPath(), newer.getPath()), Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
		for (int i = 0; i < 2; i++)
			grid.getChildAt(i).findViewById(R.id.media_preview).performClick();
		dialog.findViewById(R.id.done_btn).performClick();
		waitFor(() -> !dialog.isShowing());
		GridView timeline = EventScreenTest.screen(a).findViewById(R.id.timeline_gridview);
		assertEquals(4, timeline.getAdapter().getCount());

		List<String> dates = new ArrayList<>();
		for (Media m : DBHelper.getInstance(_app).getMedias(_event))
		{
			// Media that already have a uuid exist on the server; only the two new local ones, not
			// yet uploaded, are checked.
			if (m.getUuid() != null)
				continue;
			File copy = new File(m.getFilename());
			// Canonical files are compared, so links in the path do not make the same folder look
			// different.
			assertEquals(new File(ImageCache.getCacheFolderPath()).getCanonicalFile(), copy.getParentFile().getCanonicalFile());
			// Both sources are named IMG_1.jpg, so the copy is matched to its source by date, not
			// by name.
			File src = m.getCreatedAt().equals(utc("2021:03:04 05:06:07")) ? older : newer;
			assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
			dates.add(m.getCreatedAt());
		}
		assertEquals(2, dates.size());
		assertTrue(dates.contains(utc("2021:03:04 05:06:07")) && dates.contains(utc("2022:08:09 10:11:12")));

		// After the upload, revisions of type 0 owned by alice, other than her fixture picture,
		// are fetched from the server as bob to read their creation dates.
		SyncHeper.getInstance().sync(_app);
		List<String> serverDates = new ArrayList<>();
		for (Revision r : serverTimeline())
			if (r.getType() == 0 && r.getOwner().equals(_alice.getUuid()) && !r.getTarget().equals(_alicePic))
				serverDates.add(GSON.fromJson(new NetworkHelper().executeWebRequest(API + "photo/xl/" + r.getTarget(), _bob.getAuth_token()).getData(), Media.class).getCreatedAt());
		assertEquals(2, serverDates.size());
		assertTrue(serverDates.containsAll(dates));
	}

	/** ImageFinder scans the folder it is given (AddMediaDialog also gives it the SD card). */
	@Test
	public void findImagesScansTheFolderGiven() throws Exception
	{
		File card = new File(_app.getFilesDir(), "card");
		File pic = jpeg(new File(card, "DCIM/Camera/card.jpg"));
		jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/phone.jpg"));
		// Only the picture under the folder given is found; phone.jpg in external storage is left
		// out.
		assertEquals(Collections.singleton(pic.getAbsolutePath()), new ImageFinder(_app).findImages(card));
		// A folder that can't be listed (no card) gives no picture.
		assertTrue(new ImageFinder(_app).findImages(new File(card, "missing")).isEmpty());
	}
}
