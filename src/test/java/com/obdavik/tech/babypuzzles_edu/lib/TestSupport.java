package com.obdavik.tech.babypuzzles_edu.lib;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * What the tests share: the device's part of media playback, the main looper's clock, and
 * reading which drawable a view shows.
 */
public class TestSupport {

	/** Raw resources in the order they started playing. */
	public static final List<Integer> s_played = new ArrayList<Integer>();

	private static final Set<MediaPlayer> s_started = Collections.newSetFromMap(new IdentityHashMap<MediaPlayer, Boolean>());

	/** Every sound but the music lasts 300 ms; each is recorded once it has played its first millisecond. */
	public static void fakeMedia() {
		s_played.clear();
		s_started.clear();
		DataSource music = DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.background_music);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			// The looping music lasts an hour: ShadowMediaPlayer schedules a looping track's
			// events again at each loop, so a short loop would multiply them as the looper idles.
			MediaInfo info = new MediaInfo(dataSource.equals(music) ? 3600000 : 300, 0);
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				if (s_started.add(player)) {
					s_played.add(shadow.getSourceResId());
				}
			});
			return info;
		});
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The drawable resource the view's background was made from, 0 for none. */
	public static int background(View view) {
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The first view below root whose background comes from the resource, or null. */
	public static View findByBackground(View root, int resId) {
		if (background(root) == resId) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByBackground(group.getChildAt(i), resId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
