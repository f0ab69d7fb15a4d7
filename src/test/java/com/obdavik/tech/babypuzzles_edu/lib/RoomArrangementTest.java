/*
 * Robolectric tests of the RoomArrangement dialog. It is built from RoomObjectsData (room
 * background, "sh_" drawable prefix and three positions), RoomRibonData (ribbon frame and up/down
 * buttons) and a finish listener that counts calls in m_finished. In these rooms each odd piece
 * sh_1, sh_3 and sh_5 belongs on the following even shadow. drag() reproduces the touch that lifts
 * a piece and then the drag events that Android sends from the window root. A finished room plays
 * applause, closes and calls the listener once, and the back button also calls it.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.background;
import static com.obdavik.tech.babypuzzles_edu.lib.TestSupport.findByBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;
import obdavik.smart.tech.baby.puzzles.services.RoomArrangement;
import obdavik.smart.tech.baby.puzzles.services.RoomObjectsData;
import obdavik.smart.tech.baby.puzzles.services.RoomRibonData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h768dp-land-mdpi")
public class RoomArrangementTest {

	/**
	 * Incremented by the finish listener; JUnit makes a new instance for each test, so it starts
	 * at 0.
	 */
	private int m_finished;

	/** The README's example: the ribbon turns, a miss returns the piece, a match fills its shadow; all placed or back, the room closes. */
	@Test
	public void readmeExampleRoomIsArrangedByDragAndDrop() {
		TestSupport.fakeMedia();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OnActivityFinishListener finishListener = () -> m_finished++;

		LanguageService languageService = CApplicationController.instance(activity).m_languageService;
		// One position for each piece and shadow pair.
		List<Pair<Integer, Integer>> positions = Arrays.asList(Pair.create(100, 300), Pair.create(500, 300), Pair.create(900, 300));
		RoomObjectsData room = new RoomObjectsData(R.drawable.play_bg, "sh_", positions, new Integer[0], languageService);
		RoomRibonData ribbon = new RoomRibonData(R.drawable.border, R.drawable.ribon_up, R.drawable.ribon_down);
		new RoomArrangement(R.drawable.background, R.drawable.back, room, ribbon, activity, languageService, finishListener).Show();
		// end of the README's example
		TestSupport.idle(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		View roomLayout = findByBackground(root, R.drawable.play_bg);

		// sh_1 dropped on the sh_4 shadow is a miss: the first sound is incorrect_peeb and the
		// piece, hidden while dragged, shows again.
		View piece = findByBackground(root, R.drawable.sh_1);
		drag(dialog, piece, findByBackground(root, R.drawable.sh_4));
		assertEquals(R.raw.incorrect_peeb, TestSupport.s_played.get(0).intValue());
		assertEquals(View.VISIBLE, piece.getVisibility());
		// A drop on the bare room background also returns the piece.
		drag(dialog, piece, roomLayout);
		assertEquals(View.VISIBLE, piece.getVisibility());
		ViewGroup firstCell = (ViewGroup) ((ViewGroup) findByBackground(root, R.drawable.border)).getChildAt(0);
		// With sh_1, sh_3 and sh_5 in the ribbon, ribon_up brings sh_5 into the first cell and
		// ribon_down restores sh_1.
		findByBackground(root, R.drawable.ribon_up).performClick();
		assertEquals(R.drawable.sh_5, background(firstCell.getChildAt(0)));
		findByBackground(root, R.drawable.ribon_down).performClick();
		assertEquals(R.drawable.sh_1, background(firstCell.getChildAt(0)));

		int[][] pieces = {{R.drawable.sh_1, R.drawable.sh_2}, {R.drawable.sh_3, R.drawable.sh_4}, {R.drawable.sh_5, R.drawable.sh_6}};
		for (int[] pair : pieces) {
			View shadow = findByBackground(root, pair[1]);
			piece = findByBackground(root, pair[0]);
			drag(dialog, piece, shadow);
			// A match gives the shadow the piece's background and takes the piece out of the
			// ribbon.
			assertEquals(pair[0], background(shadow));
			assertNull(piece.getParent());
		}
		for (int[] pair : pieces) {
			assertNull(findByBackground(root, pair[1]));
		}
		// About 1300 ms after the last match the applause plays. About 2000 ms later the dialog
		// has closed and the listener has run exactly once.
		TestSupport.idle(1300);
		assertTrue(TestSupport.s_played.contains(R.raw.applause));
		TestSupport.idle(2000);
		assertFalse(dialog.isShowing());
		assertEquals(1, m_finished);

		// A second room left by its back button calls the same listener, taking the count to 2.
		new RoomArrangement(R.drawable.background, R.drawable.back, room, ribbon, activity, languageService, finishListener).Show();
		TestSupport.idle(1);
		findByBackground(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.drawable.back).performClick();
		TestSupport.idle(1);
		assertEquals(2, m_finished);
	}

	/** A fixed piece stands in the room and stays out of the ribbon, so placing the others completes the room. */
	@Test
	public void fixedPieceStaysOutOfTheRibbon() {
		TestSupport.fakeMedia();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LanguageService languageService = CApplicationController.instance(activity).m_languageService;
		List<Pair<Integer, Integer>> positions = Arrays.asList(Pair.create(100, 300), Pair.create(500, 300), Pair.create(900, 300));
		RoomObjectsData room = new RoomObjectsData(R.drawable.play_bg, "sh_", positions, new Integer[0], languageService);
		// Fixing pair 1 leaves no sh_2 shadow and no sh_1 in the ribbon, so two matches complete
		// the room.
		room.SetFixed(new Integer[] {1});
		new RoomArrangement(R.drawable.background, R.drawable.back, room,
				new RoomRibonData(R.drawable.border, R.drawable.ribon_up, R.drawable.ribon_down), activity, languageService, () -> m_finished++).Show();
		TestSupport.idle(1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertNull(findByBackground(root, R.drawable.sh_2));
		assertNull(findByBackground(findByBackground(root, R.drawable.border), R.drawable.sh_1));
		drag(dialog, findByBackground(root, R.drawable.sh_3), findByBackground(root, R.drawable.sh_4));
		drag(dialog, findByBackground(root, R.drawable.sh_5), findByBackground(root, R.drawable.sh_6));
		// 3300 ms covers the applause and the closing seen in the first test.
		TestSupport.idle(3300);
		assertFalse(dialog.isShowing());
		assertEquals(1, m_finished);
	}

	/**
	 * Touches the piece where it shows in the dialog, then drags it and drops it on the target's
	 * centre, as Android dispatches a drag from the window's root.
	 */
	private void drag(Dialog dialog, View piece, View target) {
		// The touch goes through the dialog at the piece's centre in window coordinates; the piece
		// turning invisible shows that its drag began.
		long now = SystemClock.uptimeMillis();
		int[] touched = new int[2];
		piece.getLocationInWindow(touched);
		dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				touched[0] + piece.getWidth() / 2f, touched[1] + piece.getHeight() / 2f, 0));
		assertEquals(View.INVISIBLE, piece.getVisibility());
		int[] at = new int[2];
		target.getLocationInWindow(at);
		View root = target.getRootView();
		// STARTED, DROP and ENDED all carry the target's centre and go through the root view. The
		// 1 ms wait then runs any posted work.
		for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
					.setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
		}
		TestSupport.idle(1);
	}
}
