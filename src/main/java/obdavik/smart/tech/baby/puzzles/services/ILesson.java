/*
 * Callbacks that QuestionPageData makes into its lesson screen: the screen supplies the Activity,
 * loads the next question, plays a picture's sounds, runs exits and reports gift waits.
 */
package obdavik.smart.tech.baby.puzzles.services;

import android.app.Activity;

import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.gifts.SurprisePage;

import java.util.Date;

/**
 * A lesson screen as QuestionPageData drives it.
 */
public interface ILesson {

	public enum TSectionType {
		ANIMALS,
		LETTERS,
		COLORS,
		ADS_ICON,
		FRUITS,
		NUMBERS,
		SHAPES,
		VEGETABLES
	}

	public boolean isExiting();

	public Date getLastQuestionStartTime();

	public String getCurrentSectionImagePrefix();

	public int getCurrentSectionImagesNumber();

	public void handleTimeOut();

	public TSectionType getType();

	public void finishQuestion();

	public void exit();

	public Activity getContext();

	public OnActivityFinishListener getActivityFinishListener();

	public SurprisePage GetSurprisePage();

	public void loadQuestion();

	/**
	 * QuestionPageData uses the result as milliseconds, waiting the longer of it and the picture's
	 * sounds before going on.
	 */
	public long showGiftIfNeeded();

	public void playImageSounds(Integer imageId);

	/**
	 * Receives the back button's view id.
	 */
	public void handleExitQuestion(int logicID);
}
