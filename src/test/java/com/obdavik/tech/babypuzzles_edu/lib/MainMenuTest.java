package com.obdavik.tech.babypuzzles_edu.lib;

import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.background;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.findByBackground;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.s_played;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.monetization.BillingServices;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Issue #3: every control of the main menu of BabyPuzzles does its job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class MainMenuTest {

	private final List<MediaPlayer> m_players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		TestSupport.fakeMedia();
		// Frames must not move the clock on by themselves, or the menu's 1 s and animations are skipped over.
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_players.add(player));
	}

	/** Job 1 and its lock: sun, cloud and train play animation (once) and sound, locked until both end. */
	@Test
	public void objectTapPlaysAndLocksUntilBothEnd() {
		BabyPuzzles menu = startQuiet();
		int[][] objects = {{R.drawable.sun_animation, R.drawable.sun_animation, R.raw.emn_3_sound},
				{R.drawable.cloud_animation, R.drawable.cloud_animation, R.raw.rain_05_01},
				{R.drawable.train, R.drawable.train_animation, R.raw.train_coming_01}};
		for (int[] o : objects) {
			View animated = find(menu, o[1]);
			tap(menu, o[0]);
			pass(1);
			tap(menu, o[0]);
			pass(250);
			AnimationDrawable animation = (AnimationDrawable) animated.getBackground();
			assertTrue(animation.isRunning());
			assertTrue(animation.isOneShot());
			assertEquals(0, animated.getTag());
			assertEquals(1, Collections.frequency(s_played, o[2]));
			pass(70);
			assertEquals(1, animated.getTag());
		}
	}

	/** Job 1: the flowers raise a random animal with its animation (once) and sound and lower it again. */
	@Test
	public void flowersRaiseAndLowerAnAnimal() {
		BabyPuzzles menu = startQuiet();
		View flowers = find(menu, R.drawable.flowers);
		ViewGroup layout = (ViewGroup) flowers.getParent();
		View animal = layout.getChildAt(layout.indexOfChild(flowers) - 1);
		flowers.performClick();
		pass(1600);
		assertTrue(animal.getTranslationY() < 0);
		pass(401);
		int i = Arrays.asList(R.drawable.cow_animation, R.drawable.rabbit_animation, R.drawable.giraff_animation,
				R.drawable.cat_animation).indexOf(background(animal));
		assertTrue(((AnimationDrawable) animal.getBackground()).isRunning());
		assertTrue(((AnimationDrawable) animal.getBackground()).isOneShot());
		assertTrue(s_played.contains(new int[] {R.raw.goat_sound, R.raw.rabbit_sound, R.raw.girrafe_sound, R.raw.cat_sound}[i]));
		pass(3300);
		assertTrue(animal.getTranslationY() < 0);
		assertEquals(0, flowers.getTag());
		pass(300);
		assertEquals(0f, animal.getTranslationY(), 0.5f);
		assertEquals(1, flowers.getTag());
	}

	/** Job 1: one of sun, cloud or flowers (never the train) plays by itself 1 s after the menu opens. */
	@Test
	public void oneObjectPlaysByItselfAfterOneSecond() {
		BabyPuzzles menu = start();
		pass(999);
		assertEquals(0, locked(menu));
		pass(2);
		assertEquals(1, locked(menu));
		assertEquals(1, find(menu, R.drawable.train_animation).getTag());
	}

	/** Job 1 with Play: Play tapped before the self-play opens the sections page, whichever object then plays. */
	@Test
	public void quickPlayOpensSectionsWhicheverObjectPlaysByItself() {
		Random random = ReflectionHelpers.getStaticField(RandomService.class, "s_random");
		try {
			for (int pick = 0; pick < 3; pick++) {
				final int picked = pick;
				// The self-play's pick: cloud, sun, flowers.
				ReflectionHelpers.setStaticField(RandomService.class, "s_random", new Random() {
					@Override
					public int nextInt(int bound) {
						return Math.min(picked, bound - 1);
					}
				});
				BabyPuzzles menu = start();
				pass(100);
				tap(menu, R.drawable.play_btn);
				pass(2000);
				assertNotNull(find(menu, R.drawable.sec_animals));
			}
		} finally {
			ReflectionHelpers.setStaticField(RandomService.class, "s_random", random);
		}
	}

	private static int locked(Activity menu) {
		int locked = 0;
		for (int o : new int[] {R.drawable.sun_animation, R.drawable.cloud_animation, R.drawable.flowers, R.drawable.train_animation}) {
			locked += 1 - (Integer) find(menu, o).getTag();
		}
		return locked;
	}

	/** Job 2: the flags, current first and marked; the Russian flag switches language and icon. */
	@Test
	public void flagDialogSwitchesLanguage() {
		BabyPuzzles menu = start();
		List<ImageView> flags = openFlags(menu, R.drawable.flag_en);
		assertEquals(6, flags.size());
		assertEquals(R.drawable.flag_en, image(flags.get(0)));
		assertEquals(R.drawable.selected_flag, background((View) flags.get(0).getParent()));
		assertEquals(0, background((View) flags.get(1).getParent()));
		flag(flags, R.drawable.flag_ru).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(find(menu, R.drawable.flag_ru));
		assertNull(find(menu, R.drawable.flag_en));
		LanguageService language = CApplicationController.instance(menu).m_languageService;
		assertTrue(language.isRussian());
		assertEquals(R.drawable.flag_ru, (int) language.image("flag"));
	}

	/** Job 3: the music button turns the looping background music off and on, swapping its icon. */
	@Test
	public void musicButtonTurnsMusicOffAndOn() {
		BabyPuzzles menu = start();
		pass(20);
		assertTrue(s_played.contains(R.raw.background_music));
		assertTrue(music().isLooping());
		tap(menu, R.drawable.music_on);
		assertEquals(State.END, shadowOf(music()).getState());
		pass(1000);
		tap(menu, R.drawable.music_off);
		assertEquals(State.STARTED, shadowOf(music()).getState());
		assertTrue(music().isLooping());
		assertNotNull(find(menu, R.drawable.music_on));
	}

	/** Job 3: the lifecycle pauses and restarts the music, keeps it while a lesson opens, stops it on leaving. */
	@Test
	public void lifecycleDrivesTheMusic() {
		ActivityController<BabyPuzzles> controller = Robolectric.buildActivity(BabyPuzzles.class).setup();
		BabyPuzzles menu = controller.get();
		ShadowMediaPlayer music = shadowOf(music());
		assertEquals(State.STARTED, music.getState());
		controller.pause().stop();
		assertEquals(State.PAUSED, music.getState());
		controller.start().resume();
		assertEquals(State.STARTED, music.getState());
		tap(menu, R.drawable.play_btn);
		tap(menu, R.drawable.sec_animals);
		pass(20);
		assertEquals(BabyPuzzlesLesson.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();
		assertEquals(State.STARTED, music.getState());
		controller.start().resume();
		menu.finish();
		controller.pause().stop().destroy();
		assertEquals(State.END, music.getState());
	}

	/** Job 4: with the sound button off no effect or word plays; on again, they play. */
	@Test
	public void soundButtonSilencesEffects() {
		BabyPuzzles menu = startQuiet();
		tap(menu, R.drawable.sound_on);
		pass(20);
		tap(menu, R.drawable.sun_animation);
		tap(menu, R.drawable.flowers);
		pass(2100);
		assertEquals(Collections.emptyList(), s_played);
		tap(menu, R.drawable.sound_off);
		pass(20);
		assertEquals(Arrays.asList(R.raw.simple_click), s_played);
		assertNotNull(find(menu, R.drawable.sound_on));
	}

	/** Job 5: rate us opens this app's store page. */
	@Test
	public void rateUsOpensStorePage() {
		BabyPuzzles menu = start();
		tap(menu, R.drawable.rate_us);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(menu.getPackageName(), intent.getData().getQueryParameter("id"));
	}

	/** Job 6: the pulsing more-apps button opens the more-apps page. */
	@Test
	public void moreAppsButtonOpensPage() {
		BabyPuzzles menu = start();
		View button = find(menu, R.drawable.more_apps);
		assertEquals(Animation.INFINITE, button.getAnimation().getRepeatCount());
		button.performClick();
		assertMoreAppsShown();
	}

	/** Job 7: remove ads leaves the app free (unpaid); once paid, no more-apps button, no locks, no back page. */
	@Test
	public void removeAdsLeavesAppFreeUntilPaid() {
		BabyPuzzles menu = start();
		tap(menu, R.drawable.purchased);
		assertFalse(CApplicationController.instance(menu).isFullVersion());
		assertNotNull(find(menu, R.drawable.more_apps));
		assertTrue(fruitsLocked(menu));
		BillingServices.getInstance(menu).setPurchasedForTest(true);
		BabyPuzzles full = start();
		assertNull(find(full, R.drawable.more_apps));
		assertFalse(fruitsLocked(full));
		full.onBackPressed();
		assertTrue(full.isFinishing());
	}

	/** Job 8: in the free version the first back press opens the more-apps page, the next leaves. */
	@Test
	public void backFirstShowsMoreAppsThenLeaves() {
		BabyPuzzles menu = start();
		menu.onBackPressed();
		assertMoreAppsShown();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	/** Jobs 2-4: language, music and sound are kept across an app restart; the kept flag is listed first. */
	@Test
	public void settingsKeptAcrossRestart() {
		BabyPuzzles menu = start();
		flag(openFlags(menu, R.drawable.flag_en), R.drawable.flag_ru).performClick();
		tap(menu, R.drawable.music_on);
		tap(menu, R.drawable.sound_on);
		// A new process: the next activity makes the app-wide controller again from what was kept.
		CApplicationController.instance(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		});
		BabyPuzzles again = start();
		assertNotNull(find(again, R.drawable.music_off));
		assertNotNull(find(again, R.drawable.sound_off));
		assertEquals(State.END, shadowOf(music()).getState());
		assertTrue(CApplicationController.instance(again).m_languageService.isRussian());
		List<ImageView> flags = openFlags(again, R.drawable.flag_ru);
		assertEquals(R.drawable.flag_ru, image(flags.get(0)));
		assertEquals(R.drawable.selected_flag, background((View) flags.get(0).getParent()));
		assertEquals(R.drawable.flag_en, image(flags.get(1)));
	}

	private static BabyPuzzles start() {
		return Robolectric.buildActivity(BabyPuzzles.class).setup().get();
	}

	/** The menu once its object playing by itself has ended, with nothing played yet. */
	private static BabyPuzzles startQuiet() {
		BabyPuzzles menu = start();
		pass(7000);
		s_played.clear();
		return menu;
	}

	/** Idles a frame at a time: one long idle leaves posted work behind a pending frame's barrier. */
	private static void pass(long ms) {
		for (; ms > 15; ms -= 15) {
			TestSupport.idle(15);
		}
		TestSupport.idle(ms);
	}

	private static View find(Activity activity, int res) {
		return findByBackground(activity.findViewById(R.id.main_layout), res);
	}

	private static void tap(Activity activity, int res) {
		find(activity, res).performClick();
	}

	/** The latest background-music player. */
	private MediaPlayer music() {
		MediaPlayer music = null;
		for (MediaPlayer player : m_players) {
			if (shadowOf(player).getSourceResId() == R.raw.background_music) {
				music = player;
			}
		}
		return music;
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Taps the menu's flag icon and returns the flags its dialog shows, in order. */
	private static List<ImageView> openFlags(Activity activity, int currentFlag) {
		tap(activity, currentFlag);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<ImageView> flags = new ArrayList<ImageView>();
		collectImages(dialog.getWindow().getDecorView(), flags);
		return flags;
	}

	private static void collectImages(View view, List<ImageView> images) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			images.add((ImageView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collectImages(((ViewGroup) view).getChildAt(i), images);
		}
	}

	private static ImageView flag(List<ImageView> flags, int res) {
		for (ImageView flag : flags) {
			if (image(flag) == res) {
				return flag;
			}
		}
		return null;
	}

	private static void assertMoreAppsShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(findByBackground(dialog.getWindow().getDecorView(), R.drawable.more_apps_page));
	}

	private static boolean fruitsLocked(Activity activity) {
		tap(activity, R.drawable.play_btn);
		return findByBackground(find(activity, R.drawable.sec_fruits), R.drawable.lock) != null;
	}
}
