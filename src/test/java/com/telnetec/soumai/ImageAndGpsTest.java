/*
 * Covers the picker screen Image_slct as used by the avatar editor and the post editor, and the
 * location screen Gps_get as used by two tabs and the post editor. Each caller is driven through a
 * JS_ method, and the screen it started is opened with its own intent. That screen's system picker
 * or permission step is answered through Robolectric shadows, and its result goes back with reply.
 * Location comes from a last known GPS fix plus the FoundAddress geocoder shadow, and is stored as
 * JSON under the "gps" preference, which later callers read.
 */
package com.telnetec.soumai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.telnetec.soumai.a.GFunc;
import com.telnetec.soumai.a.Gps_get;
import com.telnetec.soumai.a.Image_slct;
import com.telnetec.soumai.a.Tab_1;
import com.telnetec.soumai.a.Tab_4;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Config(shadows = {ImageAndGpsTest.FoundAddress.class})
public class ImageAndGpsTest extends AppTest {
	/** The geocoder finds one address, Beijing's. */
	@Implements(Geocoder.class)
	public static class FoundAddress {
		/**
		 * The coordinates and maxResults are ignored, so any fix maps to the same single address.
		 * Its locality and first address line are what the assertions expect as "city" and "addr".
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setLocality("北京");
			a.setAddressLine(0, "北京市东城区");
			return Collections.singletonList(a);
		}
	}

	/** Runs the image picker screen that the caller started, choosing the given bytes (or none). */
	private Image_slct pick(Activity caller, byte[] image) {
		// The caller must already have started Image_slct. started() checks this and supplies the
		// intent to open it with.
		IntentForResult toSlct = started(Image_slct.class);
		Image_slct slct = open(Image_slct.class, toSlct.intent);
		// Image_slct in turn starts the system content picker, and its answer is faked below.
		IntentForResult picker = shadowOf(slct).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		Intent chosen = null;
		if (image != null) {
			Uri uri = Uri.parse("content://media/picked/" + image.length);
			// The registered stream is what the screen gets when it opens this URI, so these bytes
			// become the copied file.
			shadowOf(slct.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
			chosen = new Intent().setData(uri);
		}
		// A null image stands for the user backing out: RESULT_CANCELED with no data. Otherwise
		// RESULT_OK carries the URI.
		shadowOf(slct).receiveResult(picker.intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
		// reply asserts that Image_slct is finishing, so the picker's answer alone must close it.
		reply(caller, toSlct, slct);
		return slct;
	}

	private static File copyOf(Image_slct slct) {
		// On success msg is "img_done" and img_str is a file URI whose path must exist on disk.
		Intent answer = shadowOf(slct).getResultIntent();
		assertEquals("img_done", answer.getStringExtra("msg"));
		File copy = new File(Uri.parse(answer.getStringExtra("img_str")).getPath());
		assertTrue(copy.exists());
		return copy;
	}

	@Test
	public void newAvatarIsCroppedSquareAndShown() {
		login("610");
		// frm is a static field, so it is set before the screen is opened.
		P_myEdit.frm = "";
		P_myEdit edit = open(P_myEdit.class);
		edit.JS_editIcon();
		assertEquals(1, Image_slct.type);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

		File copy = copyOf(pick(edit, png.toByteArray()));
		Bitmap square = BitmapFactory.decodeFile(copy.getPath());
		// The 40×20 PNG comes back as 20×20, so the crop is a square on the shorter side.
		assertEquals(20, square.getWidth());
		assertEquals(20, square.getHeight());
		assertTrue(last(web(edit)).startsWith("javascript:setIcon('"));
		assertTrue(last(web(edit)).contains(copy.getName()));
	}

	@Test
	public void cancelledPickChangesNothing() {
		login("611");
		P_myEdit edit = open(P_myEdit.class);
		edit.JS_editIcon();
		// The page's call count is taken before the pick, so the check shows that a cancelled pick
		// adds no JavaScript call.
		int before = calls(web(edit)).size();
		Image_slct slct = pick(edit, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(slct).getResultCode());
		assertEquals(before, calls(web(edit)).size());
	}

	@Test
	public void picturesForAPostAreCopiedAsTheyAre() throws Exception {
		login("612");
		P_newDongtai.cat = "3";
		P_newDongtai post = open(P_newDongtai.class);
		post.JS_goImgPick();
		assertEquals(2, Image_slct.type);
		// These bytes are not an image at all and still come back byte for byte, so this type-2
		// path copies the file without decoding it.
		byte[] picture = "a picture's bytes".getBytes();

		File copy = copyOf(pick(post, picture));
		assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));
		assertEquals("javascript:addImg('file://" + copy.getPath() + "')", last(web(post)));
	}

	private static void knownLocation() {
		// The fix is only set here; no location permission is granted in this helper.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(116.4);
		here.setLatitude(39.9);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void locationGivesTheWeatherTheMapAndThePlaceOfAPost() {
		knownLocation();
		login("613");
		MainActivity main = open(MainActivity.class);

		// No permission yet: Gps_get asks for it, and goes on once it is granted.
		Tab_1 tab1 = (Tab_1) main.getSupportFragmentManager().findFragmentById(R.id.mainview);
		AppTest.<Tab_1.WebAppInterface>ad(tab1).JS_getGps();
		IntentForResult toGps = started(Gps_get.class);
		Gps_get gps = open(Gps_get.class, toGps.intent);
		assertNotNull(shadowOf(gps).getLastRequestedPermission());
		assertFalse(gps.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		gps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		reply(main, toGps, gps);
		// lon and lat come from the fix, and city and addr come from FoundAddress.
		assertEquals("{\"lon\":116.4,\"lat\":39.9,\"city\":\"北京\",\"addr\":\"北京市东城区\"}", GFunc.SpGetString("gps", main));
		// Entry 0 is the page URL. The next three calls are compared as one list, with loadMap
		// first, carrying the stored coordinates.
		assertEquals("[javascript:loadMap(116.4,39.9);, javascript:setVersion('1'), javascript:checkVersion()]",
				calls(web(tab1.getView())).subList(1, 4).toString());

		// The permission is now granted on the application, so Gps_get finishes during its own
		// setup and reply can follow at once. Tab_4 is given lon, lat and city.
		Tab_4 tab4 = (Tab_4) tab(main, R.id.tab_4, Tab_4.class);
		AppTest.<Tab_4.WebAppInterface>ad(tab4).JS_getGps();
		toGps = started(Gps_get.class);
		reply(main, toGps, open(Gps_get.class, toGps.intent));
		assertEquals("javascript:getTianqi(116.4,39.9,'北京');", last(web(tab4.getView())));

		P_newDongtai post = open(P_newDongtai.class);
		post.JS_getGps();
		toGps = started(Gps_get.class);
		reply(post, toGps, open(Gps_get.class, toGps.intent));
		// The post editor takes only the address, wrapped in double quotes.
		assertEquals("javascript:load_loc(\"北京市东城区\");", last(web(post)));
	}

	@Test
	public void anAddressWithAnApostropheReachesThePostPage() {
		login("615");
		// The address holds a single quote, and double quotes around it keep the JavaScript string
		// whole. This holds both when the page finishes and after a "gps_back" result that the
		// test delivers itself, without opening Gps_get.
		GFunc.SpSetString("gps", "{\"lon\":-0.1,\"lat\":51.5,\"city\":\"London\",\"addr\":\"St John's Road\"}",
				RuntimeEnvironment.getApplication());
		P_newDongtai post = open(P_newDongtai.class);
		assertEquals("javascript:load_loc(\"St John's Road\");", last(finished(web(post))));
		post.JS_getGps();
		shadowOf(post).receiveResult(started(Gps_get.class).intent, Activity.RESULT_OK, new Intent().putExtra("msg", "gps_back"));
		assertEquals("javascript:load_loc(\"St John's Road\");", last(web(post)));
	}

	@Test
	public void noLocationStoresNothingAndTellsTheUser() {
		// The permission is granted but no fix was set, so Gps_get shows the toast. It must still
		// finish, since reply asserts it, and the "gps" preference stays empty, adding no page
		// call.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		login("614");
		P_newDongtai post = open(P_newDongtai.class);
		post.JS_getGps();
		IntentForResult toGps = started(Gps_get.class);
		Gps_get gps = open(Gps_get.class, toGps.intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法获取位置,请打开定位", ShadowToast.getTextOfLatestToast());
		int before = calls(web(post)).size();
		reply(post, toGps, gps);
		assertEquals("", GFunc.SpGetString("gps", post));
		assertEquals(before, calls(web(post)).size());
	}
}
