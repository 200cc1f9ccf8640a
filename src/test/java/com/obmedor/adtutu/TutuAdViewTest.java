/*
 * Robolectric tests that run TutuAdView against a local HTTP server reached through the
 * http.proxyHost and http.proxyPort properties. Each test starts a fresh server and activity, sets
 * the XML the server answers with, adds a view with show or load, then polls with until while real
 * background threads fetch. Assertions read the server's recorded paths and hits, intents and
 * dialogs from Robolectric shadows, and pixels drawn in native graphics mode.
 */
package com.obmedor.adtutu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutuAdViewTest
{
	/**
	 * A plain tap opens this prefix plus the ad's code, so tests compare against HIT + code.
	 */
	static final String HIT = "http://adserver.example/index/softer/sdk/hitAdv/id/";
	AdServer server;
	ActivityController<Activity> controller;

	@Before
	public void startServer() throws Exception
	{
		server = new AdServer(0, "");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		controller = Robolectric.buildActivity(Activity.class).setup();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * Builds one AdInfo element titled after its code; ad("a1", "") gives <AdInfo code="a1"
	 * ><v>Title a1</v></AdInfo>.
	 */
	static String ad(String code, String attributes)
	{
		return "<AdInfo code=\"" + code + "\" " + attributes + "><v>Title " + code + "</v></AdInfo>";
	}

	TutuAdView show(int width, String id)
	{
		TutuAdView view = new TutuAdView(controller.get());
		view.setId(1);
		// Width is fixed and height left to the view, so the height tests read is the one the view
		// picks for that width.
		controller.get().addContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.SetUserID(id);
		return view;
	}

	// 480 wide, with the given ads, until the first one shows and takes taps
	TutuAdView load(String... ads)
	{
		server.adList = "<AdList>" + String.join("", ads) + "</AdList>";
		TutuAdView view = show(480, "publisher01");
		until(() -> view.hasOnClickListeners());
		return view;
	}

	long requests(String part)
	{
		return server.paths.stream().filter(p -> p.contains(part)).count();
	}

	static void until(BooleanSupplier done)
	{
		// Gives up after 10 s of real time; each pass advances the main looper by 100 ms and
		// sleeps 50 ms so other threads can progress.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); )
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
	}

	String tapAndGetStartedUri(TutuAdView view)
	{
		view.performClick();
		// Taking the next started activity consumes it, so successive taps read successive
		// intents.
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	// the big image comes on its own thread: tap until the dialog shows, dropping the page opened before it
	AlertDialog tapUntilDialog(TutuAdView view)
	{
		until(() -> { view.performClick(); return ShadowAlertDialog.getLatestAlertDialog() != null; });
		// Taps made while waiting may each start the ad page; clearing them leaves the next intent
		// to the test.
		shadowOf(controller.get()).clearNextStartedActivities();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Bitmap draw(View view)
	{
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void exampleLoadsAdsForItsPublisherFromStandIn() throws Exception
	{
		server.adList = Files.readString(Path.of("stubs/adserver/ads.xml"));
		ViewGroup content = Robolectric.buildActivity(ExampleActivity.class).setup().get().findViewById(android.R.id.content);
		until(() -> content.getChildAt(0).hasOnClickListeners() && requests("/img/320x70.png") == 1 && requests("/img/320x320.png") == 1);
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		// The first request is the list request for publisher01 at 320x70, with a hex id and V/5.
		assertTrue(server.paths.get(0).matches("/index/softer/sdk/getAdv/sid/publisher01/w/320/h/70/id/[0-9a-f]+/V/5"));
	}

	@Test
	public void heightAndAskedSizeFollowWidth()
	{
		TutuAdView onTier = show(240, "publisher01");
		// At width 240 height and asked size agree: 60 high, list asked at 240x60.
		until(() -> onTier.getHeight() == 60 && requests("/w/240/h/60/") == 1);
		TutuAdView betweenTiers = show(300, "publisher01");
		// At 300 the list is asked at 320x70, while the height 66 matches 300 × 70 / 320 = 65.6
		// rounded up.
		until(() -> betweenTiers.getHeight() == 66 && requests("/w/320/h/70/") == 1);
	}

	@Test
	public void shortPublisherIdAsksWithDefaultId()
	{
		show(480, "pub");
		// The ID pub is replaced by YOUR_DEFAULT_SID in the request; width 480 asks 480x80.
		until(() -> requests("/getAdv/sid/YOUR_DEFAULT_SID/w/480/h/80/") == 1);
	}

	@Test
	public void daysListIsCachedAndOlderListOfThatHeightDeleted() throws Exception
	{
		// Names follow the cached lists' pattern, a day then .ad and the height; loading at height
		// 80 must delete the 80 file and keep the 70 one.
		File older = new File(controller.get().getFilesDir(), "20000101.ad80");
		File otherHeight = new File(controller.get().getFilesDir(), "20000101.ad70");
		assertTrue(older.createNewFile() && otherHeight.createNewFile());
		load(ad("c1", ""));
		assertFalse(older.exists());
		assertTrue(otherHeight.exists());
		// With the server now answering no ads, the second view still shows c1 from the cached
		// file, and only one list request was made.
		server.adList = "<AdList/>";
		TutuAdView second = show(480, "publisher01");
		until(() -> second.hasOnClickListeners());
		assertEquals(HIT + "c1", tapAndGetStartedUri(second));
		assertEquals(1, requests("/getAdv/"));
	}

	@Test
	public void answerWithoutAdsHidesView()
	{
		server.adList = "not xml";
		TutuAdView notXml = show(480, "publisher01");
		until(() -> notXml.getVisibility() == View.GONE);
		server.adList = "<AdList><Other/></AdList>";
		TutuAdView noAdInfo = show(480, "publisher01");
		until(() -> noAdInfo.getVisibility() == View.GONE);
	}

	@Test
	public void adWithoutTitleStillShows()
	{
		TutuAdView view = load("<AdInfo code=\"n1\"/>");
		assertEquals(HIT + "n1", tapAndGetStartedUri(view));
	}

	@Test
	public void turnsToOtherAdAfterFiveSeconds()
	{
		TutuAdView view = load(ad("a1", ""), ad("a2", ""));
		// The first tap opens a2; polling taps until a1 returns shows the view turning, each pass
		// consuming one intent.
		assertEquals(HIT + "a2", tapAndGetStartedUri(view));
		until(() -> tapAndGetStartedUri(view).equals(HIT + "a1"));
	}

	@Test
	public void stopsTurningWhenDetached()
	{
		TutuAdView view = load(ad("a1", ""), ad("a2", ""));
		// as the activity's end does: its window leaves the screen
		controller.get().getWindowManager().removeViewImmediate(controller.get().getWindow().getDecorView());
		// 6 s of real time passes the five-second turn; a detached view must then have no
		// animation set.
		long end = System.currentTimeMillis() + 6000;
		until(() -> System.currentTimeMillis() > end);
		assertNull(view.getAnimation());
	}

	@Test
	public void tapOpensDownloadLinkOnButtonElseAdPage()
	{
		TutuAdView view = load(ad("d1", "showtag=\"2\" downApk=\"http://adserver.example/d1.apk\""));
		assertEquals(HIT + "d1", tapAndGetStartedUri(view));
		// A touch down at x = width - 1, y = 1 hits the download button, so the next click opens
		// the downApk link.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() - 1, 1, 0));
		assertEquals("http://adserver.example/d1.apk", tapAndGetStartedUri(view));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(server.hits.isEmpty());
	}

	@Test
	public void tapShowsBigImageReportsHitAndOpensAdPage()
	{
		AlertDialog dialog = tapUntilDialog(load(ad("b1", "bigBmp=\"http://adserver.example/img/50x40.png\"")));
		assertEquals(50, ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap().getWidth());
		until(() -> server.hits.containsKey("b1"));
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HIT + "b1", shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tapShowsDetailAndReportsHit()
	{
		AlertDialog dialog = tapUntilDialog(load(ad("t1", "detail=\"About t1\"")));
		assertEquals("About t1", shadowOf(dialog).getMessage());
		until(() -> server.hits.containsKey("t1"));
	}

	@Test
	public void savingStateClosesAdDialog()
	{
		AlertDialog dialog = tapUntilDialog(load(ad("s1", "detail=\"About s1\"")));
		controller.saveInstanceState(new Bundle());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void drawsAdImageAndDebugOutline()
	{
		TutuAdView view = load(ad("i1", "showimg=\"http://adserver.example/img/480x80.png\""));
		until(() -> draw(view).getPixel(5, 5) == AdServer.IMAGE_COLOR);
		TutuAdView debug = show(480, "YOUR_DEBUG_SID");
		until(() -> debug.getHeight() == 80);
		Bitmap b = draw(debug);
		// the lines on the top and left edges cover half a pixel: their colour, not their alpha, is compared
		int[] edges = {b.getPixel(0, 40), b.getPixel(240, 79), b.getPixel(479, 40), b.getPixel(240, 0)};
		for (int i = 0; i < edges.length; i++)
			edges[i] |= Color.BLACK;
		// Expected order: left edge white, bottom red, right green, top blue.
		assertArrayEquals(new int[] {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE}, edges);
	}
}
