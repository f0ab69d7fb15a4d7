/*
 * Robolectric tests of the main menu's sections page and the BabyPuzzlesLesson activity on a
 * 1280x768 landscape screen. sections() builds the menu into m_menu, presses Play and returns the
 * row of icons inside the HorizontalPageScrollView. startLesson() clicks an icon, and lesson()
 * builds the lesson from the intent the menu started. The lesson helpers find shadows by a colour
 * filter on their background, the waiting picture as a view that is not a shadow but shares a
 * shadow's background, and the star as an AnimationDrawable background. Ads and billing are
 * checked through ShadowLog tags, and the application controller's match count, music player and
 * language service are read directly.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.background;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.findByBackground;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.idle;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.s_played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.HorizontalPageScrollView;
import com.obdavik.tech.monetization.BillingServices;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;
import obdavik.smart.tech.baby.puzzles.services.ILesson.TSectionType;
import obdavik.smart.tech.baby.puzzles.services.QuestionPageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Issue #4: the sections page and the puzzle lesson.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class SectionsAndLessonTest {

	/**
	 * The application-wide controller; tests read its match count, its language service and its
	 * music player field.
	 */
	private CApplicationController m_controller;
	/**
	 * Set by sections(); layout(), icons() and startLesson() need sections() to have run first.
	 */
	private ActivityController<BabyPuzzles> m_menu;

	@Before
	public void setUp() {
		TestSupport.fakeMedia();
		m_controller = CApplicationController.instance(RuntimeEnvironment.getApplication());
		// The section type is static, so it is cleared so that no test starts with a section left
		// from another.
		QuestionPageData.s_sectionType = null;
	}

	/** Job 1: Play shows the eight icons in order; a swipe snaps to a page whose icon pumps. */
	@Test
	public void playShowsTheSectionsAndASwipeSnapsToAPumpingPage() {
		ViewGroup icons = sections();
		// 0 marks the ad slot at ADS_ICON's position: the slot has no background of its own and
		// shows its ad as a child.
		int[] expected = {R.drawable.sec_animals, R.drawable.sec_letters, R.drawable.sec_colors, 0,
				R.drawable.sec_fruits, R.drawable.sec_numbers, R.drawable.sec_shapes, R.drawable.sec_veg};
		assertEquals(expected.length, icons.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], background(icons.getChildAt(i)));
		}
		HorizontalPageScrollView scroll = (HorizontalPageScrollView) icons.getParent();
		// After 400 ms only the first icon is animated.
		idle(400);
		assertFalse(shadowOf(icons.getChildAt(0)).getAnimations().isEmpty());
		assertTrue(shadowOf(icons.getChildAt(1)).getAnimations().isEmpty());
		// The swipe moves from x 900 to x 400 in 50-pixel steps 20 ms apart. Sixty 16 ms frames of
		// computeScroll then let the snap finish.
		touch(scroll, MotionEvent.ACTION_DOWN, 900, 300);
		for (int x = 850; x >= 400; x -= 50) {
			idle(20);
			touch(scroll, MotionEvent.ACTION_MOVE, x, 300);
		}
		touch(scroll, MotionEvent.ACTION_UP, 400, 300);
		for (int frame = 0; frame < 60; frame++) {
			idle(16);
			scroll.computeScroll();
		}
		// Scrolling by the gap between the first two icons' left edges means the view snapped to
		// the second page, whose icon now animates.
		assertEquals(icons.getChildAt(1).getLeft() - icons.getChildAt(0).getLeft(), scroll.getScrollX());
		assertFalse(shadowOf(icons.getChildAt(1)).getAnimations().isEmpty());
	}

	/** Job 1: the ad slot (renewed on resume), the purchase button, re-creation and home, and re-creation after home. */
	@Test
	public void adSlotPurchaseRecreationAndHome() {
		ViewGroup slot = (ViewGroup) sections().getChildAt(TSectionType.ADS_ICON.ordinal());
		View ad = slot.getChildAt(0);
		assertTrue(name(background(ad)).startsWith("sec_ads_"));
		// Pause then resume replaces the slot's only child with a new ad view that is still a
		// sec_ads_ image.
		m_menu.pause().resume();
		assertEquals(1, slot.getChildCount());
		assertNotEquals(ad, slot.getChildAt(0));
		assertTrue(name(background(slot.getChildAt(0))).startsWith("sec_ads_"));

		findByBackground(layout(), R.drawable.purchased).performClick();
		assertFalse(ShadowLog.getLogsForTag("BillingServices").isEmpty());

		// Re-creation keeps the sections page. Home returns to Play with click_exit, and a
		// re-creation after home stays on Play.
		m_menu.recreate();
		assertNotNull(icons());
		findByBackground(layout(), R.drawable.home).performClick();
		idle(1);
		assertNotNull(findByBackground(layout(), R.drawable.play_btn));
		assertTrue(s_played.contains(R.raw.click_exit));
		m_menu.recreate();
		assertNotNull(findByBackground(layout(), R.drawable.play_btn));
	}

	/** Job 2: the paid sections carry a lock and open the purchase pop-up instead of a lesson. */
	@Test
	public void lockedSectionsOpenThePurchasePopUp() {
		ViewGroup icons = sections();
		for (TSectionType type : TSectionType.values()) {
			// Only the sections after ADS_ICON in the enum must carry a lock.
			boolean locked = type.ordinal() > TSectionType.ADS_ICON.ordinal();
			assertEquals(type.name(), locked, findByBackground(icons.getChildAt(type.ordinal()), R.drawable.lock) != null);
		}
		icons.getChildAt(TSectionType.FRUITS.ordinal()).performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		View buy = findByBackground(popUp.getWindow().getDecorView(), R.drawable.buy_pop_up);
		// Buy closes the pop-up and logs a billing call but does not make the app the full
		// version.
		buy.performClick();
		assertFalse(popUp.isShowing());
		assertFalse(ShadowLog.getLogsForTag("BillingServices").isEmpty());
		assertFalse(m_controller.isFullVersion());

		icons.getChildAt(TSectionType.VEGETABLES.ordinal()).performClick();
		popUp = ShadowDialog.getLatestDialog();
		buy = findByBackground(popUp.getWindow().getDecorView(), R.drawable.buy_pop_up);
		// A touch at (5, 5) on the buy button's parent closes the pop-up, and no lesson is
		// started.
		touch((View) buy.getParent(), MotionEvent.ACTION_DOWN, 5, 5);
		assertFalse(popUp.isShowing());
		idle(10);
		assertNull(shadowOf(m_menu.get()).getNextStartedActivity());
	}

	/** Job 3: a free section starts its lesson and the music goes on while the menu steps back. */
	@Test
	public void freeSectionStartsItsLessonWithTheMusicGoingOn() {
		BabyPuzzlesLesson lesson = lesson(TSectionType.COLORS);
		// The music player is still playing after the menu is paused and stopped.
		m_menu.pause().stop();
		assertTrue(ReflectionHelpers.<MediaPlayer>getField(m_controller, "m_musicPlayer").isPlaying());
		for (ImageView shadow : shadows(lesson)) {
			assertTrue(name(background(shadow)).startsWith("col_"));
		}
	}

	/** Job 4: three shadows, the first picture rises from its shadow; a miss sends it back, a match fills the shadow. */
	@Test
	public void aMatchFillsTheShadowAndAMissSendsThePictureBack() {
		BabyPuzzlesLesson lesson = lesson(TSectionType.LETTERS);
		List<ImageView> shadows = shadows(lesson);
		assertEquals(3, shadows.size());
		idle(1000);
		// The picture shares the first shadow's background and its margins, and it waits above it
		// with a negative vertical translation.
		ImageView picture = picture(lesson);
		assertEquals(background(shadows.get(0)), background(picture));
		assertEquals(margins(shadows.get(0)), margins(picture));
		float home = picture.getTranslationY();
		assertTrue(home < 0);

		// Moved over the third shadow at the shadows' height, the picture counts as a miss.
		drag(picture, centerX(shadows.get(2)) - centerX(picture), -home);
		idle(1);
		assertTrue(s_played.contains(R.raw.incorrect_peeb));
		s_played.clear();
		// A drop 100 pixels down is a miss as well: within 400 ms the picture is back at its
		// start, and no match is counted.
		drag(picture, 0, 100);
		idle(400);
		assertEquals(Arrays.asList(R.raw.incorrect_peeb), s_played);
		assertEquals(home, picture.getTranslationY(), 0.5);
		assertEquals(0, picture.getTranslationX(), 0.5);
		assertEquals(0, m_controller.getCorrectImageMatches());
		s_played.clear();
		assertFalse(hasStar(lesson));
		// A match clears the first shadow's filter while the others stay dark, and shows the star.
		// It plays the letter's word after a success sound matching the pattern, and the count
		// becomes 1.
		match(lesson);
		idle(1);
		assertNull(picture.getParent());
		assertNull(shadows.get(0).getBackground().getColorFilter());
		assertNotNull(shadows.get(1).getBackground().getColorFilter());
		assertTrue(hasStar(lesson));
		assertTrue(s_played.contains(word(background(shadows.get(0)))));
		assertTrue(name(s_played.get(0)).matches("cartoon_sounds_gliss_0\\d|right_answer_\\d+"));
		assertEquals(1, m_controller.getCorrectImageMatches());
	}

	/** Job 4: the next picture comes after a match, the next question after the third, with an ad every fifth. */
	@Test
	public void picturesAndQuestionsFollowWithAnAdEveryFifthQuestion() {
		BabyPuzzlesLesson lesson = lesson(TSectionType.ANIMALS);
		int adsBefore = ads();
		for (int question = 1; question <= 5; question++) {
			List<ImageView> shadows = shadows(lesson);
			for (int i = 0; i < 3; i++) {
				assertEquals(background(shadows.get(i)), background(picture(lesson)));
				match(lesson);
				// Waits up to 50 × 100 ms = 5 s for the next picture to appear.
				for (int wait = 0; wait < 50 && picture(lesson) == null; wait++) {
					idle(100);
				}
			}
			assertNull(shadows.get(0).getParent());
			// Ads are counted from "full-page ad" log lines; only the fifth question adds one.
			assertEquals(question == 5 ? 1 : 0, ads() - adsBefore);
		}
		// Five questions of three matches each give 15.
		assertEquals(15, m_controller.getCorrectImageMatches());
		assertEquals(3, shadows(lesson).size());
	}

	/** Job 4: back leaves the lesson; a re-created lesson keeps its section even when the static is lost. */
	@Test
	public void backLeavesAndARecreatedLessonKeepsItsSection() {
		// The lesson is built from the menu's LETTERS intent and its state is saved. The static is
		// then set to ANIMALS and a lesson is built with no intent, only the saved bundle. Letter
		// shadows prove that the saved state decides the section.
		ActivityController<BabyPuzzlesLesson> controller = Robolectric.buildActivity(BabyPuzzlesLesson.class,
				shadowOf(startLesson(TSectionType.LETTERS)).getNextStartedActivity()).setup();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		QuestionPageData.s_sectionType = TSectionType.ANIMALS;
		BabyPuzzlesLesson lesson = Robolectric.buildActivity(BabyPuzzlesLesson.class).setup(saved).get();
		for (ImageView shadow : shadows(lesson)) {
			assertTrue(name(background(shadow)).startsWith("let_"));
		}
		findByBackground(lesson.findViewById(R.id.question_layout), R.drawable.play_game_back).performClick();
		idle(1);
		assertTrue(lesson.isFinishing());
		assertTrue(s_played.contains(R.raw.click_exit));
	}

	/** Job 5: letters leave out each language's missing letters and add Arabic and Russian ones. */
	@Test
	public void lettersFollowTheLanguage() {
		// Index n stands for picture let_2n; for example letters(17, 22, 24) gives let_34, let_44
		// and let_48.
		assertTrue(Collections.disjoint(shown(TSectionType.LETTERS, R.drawable.flag_pl), letters(17, 22, 24)));
		assertTrue(Collections.disjoint(shown(TSectionType.LETTERS, R.drawable.flag_tr), letters(17, 23, 24)));
		assertTrue(Collections.disjoint(shown(TSectionType.LETTERS, R.drawable.flag_pt), letters(23, 25)));
		Set<String> arabic = shown(TSectionType.LETTERS, R.drawable.flag_ar);
		assertFalse(Collections.disjoint(arabic, letters(27, 28)));
		assertTrue(Collections.disjoint(arabic, letters(29, 30, 31, 32, 33)));
		assertFalse(Collections.disjoint(shown(TSectionType.LETTERS, R.drawable.flag_ru), letters(29, 30, 31, 32, 33)));
		Set<String> english = shown(TSectionType.LETTERS, R.drawable.flag_en);
		assertTrue(english.containsAll(letters(17, 22, 23, 24, 25)));
		assertTrue(Collections.disjoint(english, letters(27, 28)));
	}

	/** Job 5 and the exclusions: each section shows its own pictures, never an excluded one; Russian colours lack white and brown. */
	@Test
	public void sectionsShowTheirOwnPicturesNeverExcludedOnes() {
		// Marks the app as purchased so that locked sections open lessons instead of the pop-up.
		BillingServices.getInstance(RuntimeEnvironment.getApplication()).setPurchasedForTest(true);
		// Indexed by section ordinal; ADS_ICON has no pictures, hence null and the skip below.
		String[] prefixes = {"ani_", "let_", "col_", null, "frt_", "num_", "sha_", "veg_"};
		for (TSectionType type : TSectionType.values()) {
			if (type != TSectionType.ADS_ICON) {
				for (String picture : shown(type, R.drawable.flag_en)) {
					assertTrue(picture, picture.startsWith(prefixes[type.ordinal()]));
				}
			}
		}
		Set<String> animals = shown(TSectionType.ANIMALS, R.drawable.flag_en);
		// Excluded animal index n is picture ani_2n.
		for (int excluded : new int[] {27, 47, 56, 57, 59, 60, 66, 71, 72, 73, 74}) {
			assertFalse(animals.contains("ani_" + 2 * excluded));
		}
		List<String> whiteAndBrown = Arrays.asList("col_20", "col_16");
		assertTrue(shown(TSectionType.COLORS, R.drawable.flag_en).containsAll(whiteAndBrown));
		assertTrue(Collections.disjoint(shown(TSectionType.COLORS, R.drawable.flag_ru), whiteAndBrown));
	}

	private ViewGroup sections() {
		m_menu = Robolectric.buildActivity(BabyPuzzles.class).setup();
		findByBackground(layout(), R.drawable.play_btn).performClick();
		return icons();
	}

	private BabyPuzzles startLesson(TSectionType type) {
		sections().getChildAt(type.ordinal()).performClick();
		idle(1);
		return m_menu.get();
	}

	private BabyPuzzlesLesson lesson(TSectionType type) {
		return Robolectric.buildActivity(BabyPuzzlesLesson.class,
				shadowOf(startLesson(type)).getNextStartedActivity()).setup().get();
	}

	/** The pictures of 100 questions of the section in the language. */
	private Set<String> shown(TSectionType type, int flag) {
		// The flag is set on the shared language service before the lesson is built. Pictures are
		// gathered over 100 questions loaded directly, so an absence is proved only within that
		// sample.
		m_controller.m_languageService.setCurrentflag(flag);
		BabyPuzzlesLesson lesson = lesson(type);
		Set<String> shown = new HashSet<String>();
		for (int question = 0; question < 100; question++) {
			for (ImageView shadow : shadows(lesson)) {
				shown.add(name(background(shadow)));
			}
			lesson.loadQuestion();
		}
		return shown;
	}

	private static List<String> letters(int... indexes) {
		List<String> names = new ArrayList<String>();
		for (int index : indexes) {
			names.add("let_" + 2 * index);
		}
		return names;
	}

	/** The word of the letter picture let_2n: the n-th letter, after z z_1, z_2... */
	private static int word(int picture) {
		// substring(4) strips "let_" and the number is halved. n up to 26 gives a single letter;
		// above that it gives z_(n - 26), so let_54 gives n 27 and "z_1".
		int n = Integer.parseInt(name(picture).substring(4)) / 2;
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(
				n <= 26 ? String.valueOf((char) ('a' + n - 1)) : "z_" + (n - 26), "raw", RuntimeEnvironment.getApplication().getPackageName());
	}

	private ViewGroup layout() {
		return m_menu.get().findViewById(R.id.main_layout);
	}

	private ViewGroup icons() {
		// Searches depth first and returns the first child of the first HorizontalPageScrollView,
		// or null if there is none.
		List<View> all = new ArrayList<View>();
		collect(layout(), all);
		for (View view : all) {
			if (view instanceof HorizontalPageScrollView) {
				return (ViewGroup) ((ViewGroup) view).getChildAt(0);
			}
		}
		return null;
	}

	private static void collect(View root, List<View> all) {
		all.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				collect(((ViewGroup) root).getChildAt(i), all);
			}
		}
	}

	private static List<View> views(Activity lesson) {
		List<View> all = new ArrayList<View>();
		collect(lesson.findViewById(R.id.question_layout), all);
		return all;
	}

	/** The dark silhouettes, left to right. */
	private static List<ImageView> shadows(Activity lesson) {
		List<ImageView> shadows = new ArrayList<ImageView>();
		for (View view : views(lesson)) {
			// A colour filter on the background marks a shadow still dark. The order is that of
			// the depth-first walk, and each match is cast to ImageView.
			if (view.getBackground() != null && view.getBackground().getColorFilter() != null) {
				shadows.add((ImageView) view);
			}
		}
		return shadows;
	}

	/** The picture waiting for the child: in colour, of a still dark shadow. */
	private static ImageView picture(Activity lesson) {
		List<ImageView> shadows = shadows(lesson);
		// The first view that is not a shadow but shares a shadow's background. A filled shadow
		// loses its filter, so its picture no longer counts.
		for (View view : views(lesson)) {
			for (ImageView shadow : shadows) {
				if (view != shadow && background(view) == background(shadow)) {
					return (ImageView) view;
				}
			}
		}
		return null;
	}

	private static boolean hasStar(Activity lesson) {
		for (View view : views(lesson)) {
			if (view.getBackground() instanceof AnimationDrawable) {
				return true;
			}
		}
		return false;
	}

	/** Drags the picture back onto the place it rose from: its own shadow. */
	private static void match(Activity lesson) {
		ImageView picture = picture(lesson);
		// Dragging by the negative translation returns the picture to offset 0, which is over its
		// own shadow since both share margins.
		drag(picture, -picture.getTranslationX(), -picture.getTranslationY());
	}

	private static void drag(View view, float dx, float dy) {
		// Down at the fixed point (500, 400); move and up at that point shifted by (dx, dy).
		touch(view, MotionEvent.ACTION_DOWN, 500, 400);
		touch(view, MotionEvent.ACTION_MOVE, 500 + dx, 400 + dy);
		touch(view, MotionEvent.ACTION_UP, 500 + dx, 400 + dy);
	}

	private static void touch(View view, int action, float x, float y) {
		// Both event times are 0, and the event goes straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static float centerX(View view) {
		// Left margin plus horizontal translation plus half the layout width.
		return margins(view).get(0) + view.getTranslationX() + view.getLayoutParams().width / 2f;
	}

	private static List<Integer> margins(View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// Left margin, top margin and width, compared as a list so position and size must all
		// agree.
		return Arrays.asList(params.leftMargin, params.topMargin, params.width);
	}

	private static int ads() {
		int ads = 0;
		// Counts only the AdsMediator log lines that start with "full-page ad".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsMediator")) {
			ads += item.msg.startsWith("full-page ad") ? 1 : 0;
		}
		return ads;
	}

	private static String name(int res) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
	}
}
