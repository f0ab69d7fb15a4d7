/*
 * Robolectric tests that drive the lesson's rewards on a 1280x768 landscape screen: the dress gift
 * earned on the tenth correct match, the dressing dialog, the tree game dialog, and the gift page
 * opened from the lesson and from the main menu. Each test seeds the "application" and
 * "princess_dress" SharedPreferences, builds an activity and advances time with TestSupport.idle
 * so animations and sounds run. Assertions find views by background resource and check the sound
 * ids recorded in s_played. The helpers share m_layout, set by lesson(), and m_dialog, set by
 * openDialog(), so openDialog must run before assertCoversScreen or any m_dialog check.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.background;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.findByBackground;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.idle;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.s_played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdavik.tech.princess_activities.lib.PrincessDressActivity.TDressPart;

import obdavik.smart.tech.baby.puzzles.services.ILesson.TSectionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The lesson's rewards: dress gifts, the dressing screen, the tree game and the gift page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class RewardsTest {

	/**
	 * Used for SharedPreferences and for resource lookups by name.
	 */
	private Application m_app;
	/**
	 * The lesson's question layout, set by lesson(); every lesson-side search starts here.
	 */
	private ViewGroup m_layout;
	/**
	 * The latest dialog opened through openDialog; the tests check whether it is still showing.
	 */
	private Dialog m_dialog;

	/**
	 * Runs before each test, before any activity is built, so media calls go through TestSupport's
	 * fake.
	 */
	@Before
	public void setUp() {
		TestSupport.fakeMedia();
		m_app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The section type is set before the activity is built so the lesson starts in that section.
	 * The 1300 ms wait lets the first question settle before tests look for the waiting picture.
	 */
	private void lesson(TSectionType type) {
		BabyPuzzlesLesson.setSectionType(type);
		m_layout = Robolectric.buildActivity(BabyPuzzlesLesson.class).setup().get().findViewById(R.id.question_layout);
		idle(1300);
	}

	private SharedPreferences prefs(String name) {
		return m_app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Resolves a resource id from a name built at run time, such as "crown_1" or "four";
	 * getIdentifier returns 0 when no such resource exists.
	 */
	private int id(String name, String type) {
		return m_app.getResources().getIdentifier(name, type, m_app.getPackageName());
	}

	private String name(View view) {
		return m_app.getResources().getResourceEntryName(background(view));
	}

	/**
	 * Counts, depth first and including the root, the views whose background is res. For example,
	 * a gift page that shows gift2_1 both as the new gift and in its album slot gives 2.
	 */
	private static int count(View root, int res) {
		int n = background(root) == res ? 1 : 0;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				n += count(((ViewGroup) root).getChildAt(i), res);
			}
		}
		return n;
	}

	/** The picture waiting above the shadows. */
	private View picture() {
		// Takes the first child of the question layout that is shifted vertically; returns null
		// when none is, and dropPicture would then fail.
		for (int i = 0; i < m_layout.getChildCount(); i++) {
			if (m_layout.getChildAt(i).getTranslationY() != 0) {
				return m_layout.getChildAt(i);
			}
		}
		return null;
	}

	private void dropPicture() {
		View picture = picture();
		// The gesture goes down at y 0 and moves and lifts at y = -translationY, which drags the
		// picture back by its whole offset onto its shadow. For example, a translation of -200
		// gives a move to y 200; x stays 0 throughout.
		float y = -picture.getTranslationY();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : y, 0));
		}
	}

	private View openDialog(View button, int bg) {
		// The 10 ms wait lets the click show its dialog before the latest dialog is read; the
		// returned view is null if the dialog holds no view with that background.
		button.performClick();
		idle(10);
		m_dialog = ShadowDialog.getLatestDialog();
		assertTrue(m_dialog.isShowing());
		return findByBackground(m_dialog.getWindow().getDecorView(), bg);
	}

	private void assertCoversScreen() {
		View window = m_dialog.getWindow().getDecorView();
		// 1280x768 is the screen size set by the class's qualifiers, so equality means the dialog
		// fills the screen.
		assertEquals("1280x768", window.getWidth() + "x" + window.getHeight());
	}

	/** Opens the tree and waits until the board has said the target's word. */
	private ViewGroup openTree() {
		ViewGroup tree = (ViewGroup) openDialog(findByBackground(m_layout, R.drawable.tree), R.drawable.background);
		idle(6600);
		return tree;
	}

	private List<View> objects(ViewGroup tree, String pattern) {
		List<View> objects = new ArrayList<View>();
		for (int i = 0; i < tree.getChildCount(); i++) {
			if (name(tree.getChildAt(i)).matches(pattern)) {
				objects.add(tree.getChildAt(i));
			}
		}
		return objects;
	}

	private int target(ViewGroup tree) {
		// The first child inside the bordered view is taken as the picture the child must find,
		// and its background is returned.
		return background(((ViewGroup) findByBackground(tree, R.drawable.border)).getChildAt(0));
	}

	/** Job 1: the tenth match earns a dress item that grows, flies into the dressing icon, then the pointer. */
	@Test
	public void tenthMatchEarnsADressItemThatFliesIntoTheDressingIcon() {
		// Nine stored matches make the next drop the tenth.
		prefs("application").edit().putInt("correct_image_matches", 9).apply();
		lesson(TSectionType.ANIMALS);
		dropPicture();

		Map<String, ?> parts = prefs("princess_dress").getAll();
		// Exactly one dress part must be stored, and at level 1.
		assertEquals(1, parts.size());
		String part = parts.keySet().iterator().next();
		assertEquals(1, parts.get(part));
		// The drawable name is the lower-cased part key plus the level; for example CROWN gives
		// crown_1. Locale.ENGLISH keeps the lower-casing independent of the device locale.
		View gift = findByBackground(m_layout, id(part.toLowerCase(Locale.ENGLISH) + "_1", "drawable"));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gift.getLayoutParams();
		// Left margin twice plus width equal to the screen width means centred; for example, a
		// width of 400 needs a left margin of 440.
		assertEquals(1280, 2 * params.leftMargin + params.width);
		assertNotNull(gift.getAnimation());
		idle(400);
		assertTrue(s_played.contains(R.raw.get_gift_1));

		idle(2200);
		// After 2600 ms in all the gift has shrunk and moved right and up, towards the dressing
		// icon.
		assertTrue(gift.getScaleX() < 1 && gift.getTranslationX() > 0 && gift.getTranslationY() < 0);
		idle(700);
		assertNull(gift.getParent());
		View icon = findByBackground(m_layout, R.drawable.dress_puzzles);
		View pointer = findByBackground(m_layout, R.drawable.pointer);
		assertNotNull(pointer.getAnimation());
		// The pointer's right edge must fall inside the icon's horizontal span.
		float right = pointer.getLeft() + pointer.getLayoutParams().width;
		assertTrue(right > icon.getX() && right < icon.getX() + icon.getWidth());

		icon.performClick();
		idle(10);
		assertNull(findByBackground(m_layout, R.drawable.pointer));
	}

	/** Rules of job 1: no gift between tens, and a part keeps at most three items. */
	@Test
	public void matchesBetweenTensEarnNothingAndAPartStopsAtThree() {
		// Fresh preferences, so the first drop brings the count to 1, which is not a tenth match.
		lesson(TSectionType.ANIMALS);
		dropPicture();
		idle(400);
		assertEquals(1, prefs("application").getInt("correct_image_matches", 0));
		assertFalse(s_played.contains(R.raw.get_gift_1));
		assertTrue(prefs("princess_dress").getAll().isEmpty());

		// Every part is set to 3 so that none can rise further.
		SharedPreferences.Editor editor = prefs("princess_dress").edit();
		for (TDressPart part : TDressPart.values()) {
			editor.putInt(part.name(), 3);
		}
		editor.apply();
		prefs("application").edit().putInt("correct_image_matches", 9).apply();
		// Waits for the next picture before dropping it as the tenth match.
		idle(1000);
		dropPicture();
		idle(400);
		assertTrue(s_played.contains(R.raw.get_gift_1));
		// The gift sound still plays and exactly one level-3 item is shown, yet every stored level
		// stays at 3.
		int shown = 0;
		for (TDressPart part : TDressPart.values()) {
			assertEquals(3, prefs("princess_dress").getInt(part.name(), 0));
			shown += count(m_layout, id(part.name().toLowerCase(Locale.ENGLISH) + "_3", "drawable"));
		}
		assertEquals(1, shown);
	}

	/** Job 2: the dressing screen wears the latest items, switches a worn part, and back resumes the question. */
	@Test
	public void dressingScreenWearsTheLatestItemsAndBackKeepsTheQuestion() {
		// CROWN at level 2 and SHOES at level 1; no other part is stored, so glasses_1 must not
		// appear.
		prefs("princess_dress").edit().putInt("CROWN", 2).putInt("SHOES", 1).apply();
		lesson(TSectionType.ANIMALS);
		// Captured before the dialog opens, to prove afterwards that the same question is still on
		// screen.
		View picture = picture();
		View screen = openDialog(findByBackground(m_layout, R.drawable.dress_puzzles), R.drawable.background);
		assertNotNull(findByBackground(screen, R.drawable.figure));
		assertNull(findByBackground(screen, R.drawable.glasses_1));
		View crown = findByBackground(screen, R.drawable.crown_2);
		View shoes = findByBackground(screen, R.drawable.shoes_1);

		// A click on a worn item swaps it: crown_2 to crown_1 and back. Shoes at level 1 stay
		// shoes_1.
		crown.performClick();
		idle(10);
		assertEquals(R.drawable.crown_1, background(crown));
		assertTrue(s_played.contains(R.raw.simple_click));
		crown.performClick();
		assertEquals(R.drawable.crown_2, background(crown));
		shoes.performClick();
		assertEquals(R.drawable.shoes_1, background(shoes));

		findByBackground(screen, R.drawable.back).performClick();
		idle(10);
		assertFalse(m_dialog.isShowing());
		assertTrue(s_played.contains(R.raw.click_exit));
		assertSame(m_layout, picture.getParent());
	}

	/** Job 3: three target taps bring out the children, then applause and a new question. */
	@Test
	public void treeGameBringsOutAChildForEachTargetThenANewQuestion() {
		lesson(TSectionType.ANIMALS);
		View picture = picture();
		ViewGroup tree = openTree();
		// Only the letter and number objects count; the tree's other children, such as the border
		// and the kids, are left out.
		List<View> objects = objects(tree, "tree_(let|num)_\\d+");
		assertEquals(11, objects.size());
		String t = m_app.getResources().getResourceEntryName(target(tree));
		// The number after the last underscore gives the word: tree_let_3 gives "c" and tree_num_4
		// gives "four". The last sound played must be that word's raw resource.
		int n = Integer.parseInt(t.substring(t.lastIndexOf('_') + 1));
		String word = t.startsWith("tree_let") ? String.valueOf((char) ('a' + n - 1))
				: new String[] {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"}[n - 1];
		assertEquals(id(word, "raw"), (int) s_played.get(s_played.size() - 1));

		List<View> targets = new ArrayList<View>();
		// Every object starts visible. A click on any non-target must beep and bring out no kid.
		for (View object : objects) {
			assertEquals(View.VISIBLE, object.getVisibility());
			if (background(object) == target(tree)) {
				targets.add(object);
			} else {
				object.performClick();
			}
		}
		idle(10);
		assertTrue(s_played.contains(R.raw.beep));
		assertEquals(3, targets.size());

		// The kids come out in this order, each with its own cheer. The word count is i + 2
		// because the opening said it once and each target tap says it again. Applause and closing
		// come only after the third tap.
		int[] kids = {R.drawable.boy_4, R.drawable.boy_2, R.drawable.boy_3};
		int[] cheers = {R.raw.cartoon_hooray_1, R.raw.cartoon_hello_2, R.raw.cartoon_hello_pitched_1};
		for (int i = 0; i < 3; i++) {
			View kid = findByBackground(tree, kids[i]);
			assertTrue(kid.getTranslationY() > 0);
			targets.get(i).performClick();
			idle(2100);
			assertEquals(0f, kid.getTranslationY(), 0f);
			assertTrue(s_played.contains(cheers[i]));
			assertEquals(i + 2, Collections.frequency(s_played, id(word, "raw")));
			assertEquals(i == 2, s_played.contains(R.raw.applause));
			assertEquals(i < 2, m_dialog.isShowing());
		}
		// After the third tap the waiting picture leaves the layout, so a new question has taken
		// its place.
		assertNull(picture.getParent());
	}

	/** Rule of job 3: only three different target taps count; back leaves through the ad stand-in. */
	@Test
	public void treeCountsEachTargetOnceAndBackLeavesIt() {
		lesson(TSectionType.COLORS);
		View picture = picture();
		ViewGroup tree = openTree();
		List<View> objects = objects(tree, "tree_col_\\d+");
		assertEquals(11, objects.size());
		// The same target is tapped twice; only the first tap counts, so the second kid (boy_2)
		// stays below.
		View target = findByBackground(tree, target(tree));
		target.performClick();
		target.performClick();
		for (View object : objects) {
			if (background(object) != target(tree)) {
				object.performClick();
			}
		}
		idle(2500);
		assertTrue(m_dialog.isShowing());
		assertTrue(findByBackground(tree, R.drawable.boy_2).getTranslationY() > 0);
		assertFalse(s_played.contains(R.raw.applause));
		// The hardware back key, sent as down then up, neither closes the tree nor logs a leave.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			m_dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		idle(10);
		assertTrue(m_dialog.isShowing());
		assertFalse(ShadowLog.getLogsForTag("AnalyticsLogger").toString().contains("tree_activity / action / leave"));

		// Only the dialog's back button closes the tree, plays click_exit and logs the leave; the
		// question is replaced all the same.
		findByBackground(tree, R.drawable.back).performClick();
		idle(10);
		assertFalse(m_dialog.isShowing());
		assertTrue(s_played.contains(R.raw.click_exit));
		assertTrue(ShadowLog.getLogsForTag("AnalyticsLogger").toString().contains("tree_activity / action / leave"));
		assertNull(picture.getParent());
	}

	/** Job 4: the lesson's gifts button earns the first gift and shows it over the album, on the whole screen. */
	@Test
	public void giftsButtonShowsTheFirstGiftOverTheAlbum() {
		lesson(TSectionType.ANIMALS);
		View page = openDialog(findByBackground(m_layout, R.drawable.stk_btn), R.drawable.play_bg);
		assertCoversScreen();
		assertNotNull(findByBackground(page, R.drawable.feedback_pop_up));
		// gift2_1 appears twice, as the new gift and in its album slot. Gifts 2 to 15 show only
		// their shadows.
		assertEquals(2, count(page, R.drawable.gift2_1));
		assertEquals(0, count(page, R.drawable.gift2_shadow_1));
		for (int i = 2; i <= 15; i++) {
			assertEquals(1, count(page, id("gift2_shadow_" + i, "drawable")));
		}
		assertTrue(s_played.contains(R.raw.applause));
		// One tap anywhere on the page closes it.
		page.performClick();
		assertFalse(m_dialog.isShowing());
	}

	private View awardsButton() {
		// A new menu activity is built on each call. Play is pressed, and the 1000 ms wait lets
		// the awards button appear.
		View menu = Robolectric.buildActivity(BabyPuzzles.class).setup().get().findViewById(R.id.main_layout);
		findByBackground(menu, R.drawable.play_btn).performClick();
		idle(1000);
		return findByBackground(menu, R.drawable.awards_button);
	}

	/** Job 4 and its rule: the awards button earns one gift an opening, kept, up to fifteen, on the whole screen. */
	@Test
	public void awardsButtonEarnsTheNextGiftUntilFifteen() {
		View awards = awardsButton();
		// Opening number i shows gift i twice, new and in the album. gift2_shadow_15 stays until
		// the fifteenth opening fills that slot.
		for (int i = 1; i <= 15; i++) {
			View page = openDialog(awards, R.drawable.sections_bg_2);
			assertCoversScreen();
			assertEquals(2, count(page, id("gift2_" + i, "drawable")));
			assertEquals(i == 15 ? 0 : 1, count(page, R.drawable.gift2_shadow_15));
			page.performClick();
			assertFalse(m_dialog.isShowing());
			idle(1000);
		}
		// A fresh menu activity opened after fifteen gifts shows every gift once and no new one,
		// so the earned count outlives the activity and stops at fifteen.
		View page = openDialog(awardsButton(), R.drawable.sections_bg_2);
		assertNotNull(findByBackground(page, R.drawable.feedback_example));
		for (int i = 1; i <= 15; i++) {
			assertEquals(1, count(page, id("gift2_" + i, "drawable")));
		}
	}
}
