/*
 * Drives MainActivity end to end under Robolectric: taps the photo button, picks camera or gallery
 * in the dialog, plays the started app or the permission dialog by feeding results back through
 * the activity, and checks what PhotoFragment shows and what lands in the external pictures
 * directory. The picker decodes on a worker thread, so tests poll the main looper until an image
 * appears, or, where nothing should appear, sleep and idle once before asserting. ImageProvider
 * serves content uris of outside authorities from cache files.
 */
package com.melvovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import com.melvovio.app.utils.AbstractImagePickerFragment;
import com.melvovio.synergysummit300001185.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Row indexes in the source dialog, in the order "Take picture", "Open gallery".
	 */
	private static final int CAMERA = 0;
	private static final int GALLERY = 1;

	private MainActivity activity;
	private File pictures;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots of an earlier test, whose external files dir is gone.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, hence setAccessible and get(null); after clearing, the
		// next getUriForFile builds its roots from this test's directories.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// setup runs create, start and resume, so PhotoFragment is already added and its views
		// exist.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tests count this directory's entries to see which files the picker saved.
		pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	@Test
	public void startShowsPhotoTabAndButton() {
		// textView is the label inside the tab MainActivity adds; both texts come from resources.
		assertEquals("Photo", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
		assertEquals("Add photo", ((TextView) activity.findViewById(R.id.photoButton)).getText().toString());
	}

	@Test
	public void buttonOffersBothSourcesAndEachStarts() {
		// Both permissions are granted first, so each choice launches its app directly instead of
		// requesting.
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.findViewById(R.id.photoButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] {"Take picture", "Open gallery"}, shadowOf(dialog).getItems());
		// Tapping a row must also close the dialog before the capture intent is started.
		shadowOf(dialog).clickOnItem(CAMERA);
		assertFalse(dialog.isShowing());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().getAction());

		// The first dialog is closed, so choose opens a fresh one.
		choose(GALLERY);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().getAction());
	}

	@Test
	public void takenPictureIsShownAndResaved() throws Exception {
		// takePicture already wrote the JPEG to the capture's output uri; data is null because the
		// picker must read that uri itself.
		shadowOf(activity).receiveResult(takePicture(), Activity.RESULT_OK, null);
		assertShown(64, 48);
		File[] saved = pictures.listFiles();
		// One file only: the capture target is rewritten in place, not copied.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("tmp_\\d+\\.jpg"));
		// The bytes differ from the written JPEG, so the picker re-encoded it, yet the width stays
		// 64.
		assertFalse(Arrays.equals(jpeg(), Files.readAllBytes(saved[0].toPath())));
		assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void importedImageIsPersistedSavedAndShown() throws Exception {
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		choose(GALLERY);
		Intent pick = started();
		// The gallery intent accepts any image type.
		assertEquals("image/*", pick.getType());
		// picked.jpg lies in pictures itself and is served through the app's FileProvider, whose
		// authority is the package name plus ".fileprovider".
		File picked = new File(pictures, "picked.jpg");
		write(new FileOutputStream(picked));
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", picked);

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertShown(64, 48);
		// The picker took a persistable read permission on the uri, so it is the first persisted
		// entry.
		assertEquals(uri, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// Two entries: picked.jpg and the copy the picker saved.
		assertEquals(2, pictures.list().length);
	}

	@Test
	public void corruptImportIsNeitherSavedNorShownAndCrashesNothing() throws Exception {
		// Registers ImageProvider under the photos authority so the uri below resolves to a cache
		// file.
		Robolectric.setupContentProvider(ImageProvider.class, "com.google.android.apps.photos.content");
		Uri photos = Uri.parse("content://com.google.android.apps.photos.content/image/7");
		File picked = new File(pictures, "picked.jpg");
		// The same non-image bytes go to both sources: a local FileProvider file and a photos
		// content uri.
		for (OutputStream out : new OutputStream[] {new FileOutputStream(picked), activity.getContentResolver().openOutputStream(photos)}) {
			try (out) {
				out.write("not an image".getBytes());
			}
		}
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A failure on the worker thread would not reach the test thread; the handler records it
		// for the assert below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			for (Uri uri : new Uri[] {FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", picked), photos}) {
				choose(GALLERY);
				shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(uri));
			}
			// No image is expected, so there is nothing to poll for: wait for the worker, then run
			// whatever it posted.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertNull(crash[0]);
		assertNull(((ImageView) activity.findViewById(R.id.photoView)).getDrawable());
		// Only picked.jpg remains, so neither bad import left a saved copy.
		assertEquals(1, pictures.list().length);
	}

	@Test
	public void missingPermissionIsRequestedAndOnlyItsGrantLaunches() {
		String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
		String[] actions = {MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_OPEN_DOCUMENT};
		// permissions[source] and actions[source] are indexed by CAMERA (0) and GALLERY (1).
		for (int source : new int[] {CAMERA, GALLERY}) {
			choose(source);
			// The permission request itself appears as an activity started for result, which
			// answer replies to.
			Intent request = started();
			// Only the missing permission is requested, not both.
			assertArrayEquals(new String[] {permissions[source]}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
			answer(request, PackageManager.PERMISSION_DENIED);
			// A denial must start nothing.
			assertNull(shadowOf(activity).getNextStartedActivityForResult());

			choose(source);
			// Granted in the shadow application as well as in the answer, so later permission
			// checks see it too.
			grant(permissions[source]);
			answer(started(), PackageManager.PERMISSION_GRANTED);
			// After the grant, the source's own app is started, e.g. ACTION_OPEN_DOCUMENT for
			// GALLERY.
			assertEquals(actions[source], started().getAction());
		}
	}

	/** Plays the system's permission dialog. */
	private void answer(Intent request, int result) {
		// Names repeat the last request and the results hold one entry, matching the single
		// permission asked for; the reply is delivered against the request intent, as the system
		// dialog's would be.
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
	}

	@Test
	public void cancelledPictureIsNeitherSavedNorShown() throws Exception {
		// The camera wrote its JPEG, but the result is cancelled.
		shadowOf(activity).receiveResult(takePicture(), Activity.RESULT_CANCELED, null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ImageView) activity.findViewById(R.id.photoView)).getDrawable());
		// The written file is left byte for byte as it was, unlike the re-encoding after
		// RESULT_OK.
		assertArrayEquals(jpeg(), Files.readAllBytes(pictures.listFiles()[0].toPath()));
	}

	@Test
	public void googlePhotosImageIsCopiedThroughMediaStore() throws Exception {
		// ImageProvider also answers the media authority, so an insert into MediaStore gets a uri
		// ending in /1 whose bytes live in a cache file.
		Robolectric.setupContentProvider(ImageProvider.class, "media");
		Robolectric.setupContentProvider(ImageProvider.class, "com.google.android.apps.photos.content");
		Uri uri = Uri.parse("content://com.google.android.apps.photos.content/image/7");
		write(activity.getContentResolver().openOutputStream(uri));
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		choose(GALLERY);

		shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(uri));
		assertShown(64, 48);
		// ImageProvider.file maps the inserted uri to its cache file; a non-empty file means the
		// picker wrote the image through MediaStore.
		assertTrue(ImageProvider.file(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()).length() > 0);
		// The source bytes live in the cache dir, so this single entry is the picker's own copy.
		assertEquals(1, pictures.list().length);
	}

	@Test
	public void targetSizeGivesBitmapOfThatSize() throws Exception {
		File image = new File(pictures, "image.jpg");
		write(new FileOutputStream(image));
		// Overrides only the target size; loadBitmap is called directly, without attaching the
		// fragment.
		AbstractImagePickerFragment picker = new AbstractImagePickerFragment() {
			@Override public void onImageReady(File file, Bitmap bitmap) {}
			@Override public int getTargetWidth() { return 20; }
			@Override public int getTargetHeight() { return 10; }
		};
		// The 64x48 JPEG comes back at exactly 20x10, so the aspect ratio is not kept.
		Bitmap bitmap = picker.loadBitmap(activity, Uri.fromFile(image));
		assertEquals(20, bitmap.getWidth());
		assertEquals(10, bitmap.getHeight());
	}

	private void grant(String... permissions) {
		// Grants in the shadow application, where permission checks of the activity look.
		shadowOf(activity.getApplication()).grantPermissions(permissions);
	}

	private void choose(int source) {
		// Opens a fresh source dialog each time and taps the row at index source.
		activity.findViewById(R.id.photoButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
	}

	private Intent started() {
		// Each call takes one started intent off Robolectric's list and fails the test if none is
		// left, so calls must match the starts one for one.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		return started.intent;
	}

	/** Starts the camera and plays the camera app: writes a JPEG where the capture intent points. */
	private Intent takePicture() throws Exception {
		grant(Manifest.permission.CAMERA);
		choose(CAMERA);
		Intent capture = started();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output uri must come from the app's own FileProvider.
		assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());
		// Writing through the content resolver puts the bytes into the file behind the output uri,
		// as a camera app would.
		write(activity.getContentResolver().openOutputStream(output));
		return capture;
	}

	private static byte[] jpeg() {
		// A 64x48 solid blue image at quality 100; tests compare saved files against a fresh call.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		return bytes.toByteArray();
	}

	private static void write(OutputStream out) throws Exception {
		// try-with-resources closes the stream even when the write fails.
		try (out) {
			out.write(jpeg());
		}
	}

	/** Waits for the picker's worker thread to post the image to the photo screen. */
	private void assertShown(int width, int height) throws Exception {
		ImageView photo = activity.findViewById(R.id.photoView);
		// Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper so posted work
		// runs; if no image ever appears, the cast below meets null and throws.
		for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(width, shown.getWidth());
		assertEquals(height, shown.getHeight());
	}

	/** Stand-in for the media store and the Google Photos provider: keeps each uri's bytes in a file. */
	public static class ImageProvider extends ContentProvider {

		static File file(Context context, Uri uri) {
			return new File(context.getCacheDir(), (uri.getAuthority() + uri.getPath()).replace('/', '_'));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// parseMode turns "r" or "w" into flags; "w" creates and truncates the file.
			return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert yields the given uri plus /1, the uri the MediaStore test reads back.
			return uri.buildUpon().appendPath("1").build();
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Every query gets a null cursor.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		/**
		 * Every uri reports image/jpeg.
		 */
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
	}
}
