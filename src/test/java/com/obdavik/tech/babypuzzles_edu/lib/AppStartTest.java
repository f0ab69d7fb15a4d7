/*
 * Starts the app through its launcher intent under Robolectric, checks that the launcher activity
 * is CSplashScreen, advances the clock 5 seconds and checks that the splash has started
 * BabyPuzzles and is finishing. It then builds BabyPuzzles from that intent, prints the entry
 * names of the main layout's child backgrounds, and asserts that the layout has first_bg as its
 * background and contains each listed drawable.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.background;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.findByBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: the app opened as a launcher opens it, shown reaching the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class AppStartTest {

	@SuppressWarnings("unchecked")
	@Test
	public void launcherActivityReachesTheMainMenu() throws Exception {
		// Called before any activity is built, so media created during startup goes through it.
		TestSupport.fakeMedia();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the intent's component rather than named, hence the
		// unchecked cast.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(CSplashScreen.class, launcher);

		// The splash's hand-off must happen within these 5000 ms, or no next activity will be
		// recorded.
		TestSupport.idle(5000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BabyPuzzles.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Built from the recorded intent, so the menu gets exactly what the splash sent.
		BabyPuzzles menu = Robolectric.buildActivity(BabyPuzzles.class, next).setup().get();
		ViewGroup layout = menu.findViewById(R.id.main_layout);
		assertEquals(R.drawable.first_bg, background(layout));
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// A child with no resolvable background yields 0 and is printed as "?", since there is
			// no entry name for 0.
			int res = background(layout.getChildAt(i));
			shown.append(' ').append(res == 0 ? "?" : app.getResources().getResourceEntryName(res));
		}
		System.out.println("Main menu of " + menu.getClass().getSimpleName() + " on first_bg:" + shown);
		for (int res : new int[] {R.drawable.play_btn, R.drawable.flag_en, R.drawable.more_apps, R.drawable.rate_us,
				R.drawable.music_on, R.drawable.sound_on, R.drawable.purchased, R.drawable.train,
				R.drawable.sun_animation, R.drawable.cloud_animation, R.drawable.flowers}) {
			// The entry name is the failure message, so a failed assertion names the missing
			// drawable.
			assertNotNull(app.getResources().getResourceEntryName(res), findByBackground(layout, res));
		}
	}
}
