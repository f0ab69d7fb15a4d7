/*
 * Runs the puzzle rounds. addSounds registers the section's pictures and their sounds, a Question
 * draws three positions at random, addShadows lays them out as dark silhouettes, and addFirstImage
 * slides a coloured copy of the first one from its shadow to the waiting area. ImageDragListener
 * drags that copy, and a drop on its own shadow calls placeImage, which recolours the shadow,
 * plays a star and sounds, and then adds the next picture or loads the next question.
 * m_currentQuestion must be set before addShadows, setStarAnimation must be called before the
 * first match, and touches count only while m_lessonIsActive.
 */
package obdavik.smart.tech.baby.puzzles.services;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.monetization.AdsMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The puzzle lesson: three pictures of the section come out of their dark shadows, and the child
 * drags each back onto its own shadow.
 */
public class QuestionPageData {

	//////////////////////////////////////////////////////
	/// static fields
	public static ILesson.TSectionType s_sectionType;

	/**
	 * Milliseconds for a picture's slide from its shadow to the waiting area; addImage also
	 * returns it.
	 */
	private static final int s_imageMoveDuration = 1000;
	/**
	 * Milliseconds for a missed drop to glide back to the waiting place.
	 */
	private static final int s_imageReturnDuration = 300;

	//////////////////////////////////////////////////////
	/// fields
	public HashMap<Integer, Integer[]> m_questionSounds = new HashMap<Integer, Integer[]>();
	// 1-based positions in addSounds order
	public ArrayList<Integer> m_excludeImageIndexes = new ArrayList<Integer>();
	/**
	 * Chooses the layout: true puts the shadows low and the pictures above them, false puts the
	 * shadows under the top buttons and the pictures below. It must not change between addShadows
	 * and the end of the question, because shadows and pictures are placed from it separately.
	 */
	public boolean m_imageIsUp;
	/**
	 * Starts false, so drags are ignored until resume() is called.
	 */
	public boolean m_lessonIsActive;
	/**
	 * A one-shot switch: set it false to skip a single reload in finishActivity, which sets it
	 * back to true.
	 */
	public boolean m_loadQuestionAfterActivityFinish = true;
	public AdsMediator m_admobServices;
	public AnalyticsLogger m_analyticsLogger;
	/**
	 * Set from outside; getCurrentQuestionNumber, addShadows and addFirstImage all read it without
	 * a null check.
	 */
	public Question m_currentQuestion;

	private ILesson m_lesson;
	private Activity m_context;
	private CApplicationController m_applicationController;
	private CExamAudioPlayer m_examAudioPlayer;
	private LanguageService m_languageService;
	private int m_displayWidth, m_displayHeight;

	/**
	 * Kept in addSounds order; a Question indexes it with 1-based positions.
	 */
	private ArrayList<Integer> m_sectionImages = new ArrayList<Integer>();
	/**
	 * Only the Question constructor raises it, so question numbers start at 1 and never repeat
	 * within this object.
	 */
	private int m_questionsNumber = 0;
	/**
	 * Rebuilt by addShadows for each question, indexed the same way as Question.m_images.
	 */
	private ImageView[] m_shadows;
	/**
	 * Both are null until setStarAnimation runs; addStar uses them on every match.
	 */
	private Integer m_currentImageStarAnimation, m_currentImageStarAnimationFrame;

	//////////////////////////////////////////////////////
	/// classes

	public class Question {

		private int m_number;
		private Integer[] m_images = new Integer[3];
		// which of the three is being placed
		private int m_imageIndex = 0;

		/**
		 * Positions 1..size that are not excluded are shuffled and the first three are taken, so a
		 * question never repeats a position. At least three positions must remain, or
		 * candidates[i] throws. Example: five pictures with [2] excluded give {1,3,4,5}; a shuffle
		 * to {4,1,5,3} picks list entries 3, 0 and 4.
		 */
		public Question() {
			m_questionsNumber++;
			m_number = m_questionsNumber;

			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (int i = 1; i <= m_sectionImages.size(); i++) {
				if (!m_excludeImageIndexes.contains(i)) {
					indexes.add(i);
				}
			}
			Integer[] candidates = indexes.toArray(new Integer[indexes.size()]);
			RandomService.shuffle(candidates);
			for (int i = 0; i < m_images.length; i++) {
				// Subtracting 1 turns the 1-based position back into a list index.
				m_images[i] = m_sectionImages.get(candidates[i] - 1);
			}
		}
	}

	/**
	 * Moves the picture with the finger and decides on the drop. Positions are the layout
	 * margins plus the translation, so the decision does not wait for a layout pass.
	 */
	private class ImageDragListener implements View.OnTouchListener {

		private Question m_question;
		private ImageView m_image;
		/**
		 * The translationY of the waiting place, which a missed drop returns to.
		 */
		private float m_homeY;
		/**
		 * The slide or return animation currently running, kept so a touch can stop it.
		 */
		private Animator m_animator;
		/**
		 * Finger position and view translation captured at ACTION_DOWN; moves are applied as
		 * deltas from them.
		 */
		private float m_touchX, m_touchY, m_startX, m_startY;

		public ImageDragListener(Question question, ImageView image, float homeY) {
			m_question = question;
			m_image = image;
			m_homeY = homeY;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are refused while paused, and for a copy left over from an earlier question.
			if (!m_lessonIsActive || m_question != m_currentQuestion) {
				return false;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The child may catch it while it still moves up or back.
				if (m_animator != null) {
					m_animator.cancel();
				}
				// Draws the dragged picture above the shadows and stars.
				m_image.bringToFront();
				// Raw screen coordinates do not shift as the view moves under the finger, so the
				// deltas stay stable.
				m_touchX = event.getRawX();
				m_touchY = event.getRawY();
				m_startX = m_image.getTranslationX();
				m_startY = m_image.getTranslationY();
				break;
			case MotionEvent.ACTION_MOVE:
				// New translation = start + finger delta: a start of 0 with the finger going from
				// 100 to 160 gives 60.
				m_image.setTranslationX(m_startX + event.getRawX() - m_touchX);
				m_image.setTranslationY(m_startY + event.getRawY() - m_touchY);
				break;
			case MotionEvent.ACTION_UP:
				drop();
				break;
			}
			// Consuming ACTION_DOWN is what lets the later MOVE and UP events of the gesture reach
			// this listener.
			return true;
		}

		private void drop() {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_image.getLayoutParams();
			// The margins plus the translation give the picture's centre without waiting for a
			// layout pass: a leftMargin of 200, translationX of 50 and width of 120 give 310.
			float centerX = params.leftMargin + m_image.getTranslationX() + params.width / 2f;
			float centerY = params.topMargin + m_image.getTranslationY() + params.height / 2f;

			// Only the shadow of the picture now being placed counts, so a drop on another shadow
			// is a miss.
			ImageView shadow = m_shadows[m_question.m_imageIndex];
			RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();

			// The drop is accepted when the centre lies inside the shadow's box, edges included.
			if (centerX >= shadowParams.leftMargin && centerX <= shadowParams.leftMargin + shadowParams.width
					&& centerY >= shadowParams.topMargin && centerY <= shadowParams.topMargin + shadowParams.height) {
				placeImage(m_question, m_image, shadow);
			} else {
				m_examAudioPlayer.playIncorrectPeeb();
				AnimatorSet back = new AnimatorSet();
				// Goes back to translationX 0 and the waiting height, not to the spot where the
				// drag started.
				back.playTogether(ObjectAnimator.ofFloat(m_image, "translationX", 0f),
						ObjectAnimator.ofFloat(m_image, "translationY", m_homeY));
				back.setDuration(s_imageReturnDuration);
				back.start();
				// Kept so a touch during the return can cancel it.
				m_animator = back;
			}
		}
	}

	//////////////////////////////////////////////////////
	/// methods

	public QuestionPageData(ILesson lesson) {
		m_lesson = lesson;
		m_context = lesson.getContext();
		// These come from the lesson's Activity, whose layout must contain question_layout for
		// getLayout to work.
		m_applicationController = CApplicationController.instance(m_context);
		m_examAudioPlayer = m_applicationController.m_examAudioPlayer;
		m_languageService = m_applicationController.m_languageService;
		m_admobServices = AdsMediator.getInstance(m_context);
		m_analyticsLogger = new AnalyticsLogger(m_context);

		DisplayService displayService = new DisplayService(m_context);
		// The display size is read once; every button, icon and shadow position below is derived
		// from these two values.
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
	}

	/**
	 * An empty suffix skips the language clip and a raw of 0 skips the extra sound, so both
	 * together store an empty array, which counts as 0 ms. Adding the same image twice replaces
	 * its sounds but lists it twice among the candidates.
	 */
	public void addSounds(int image, String suffix, int raw) {
		m_sectionImages.add(image);

		ArrayList<Integer> sounds = new ArrayList<Integer>();
		if (!suffix.equals("")) {
			sounds.add(m_languageService.audio(suffix));
		}
		if (raw != 0) {
			sounds.add(raw);
		}
		m_questionSounds.put(image, sounds.toArray(new Integer[sounds.size()]));
	}

	public int getCurrentQuestionNumber() {
		// Throws if no question has been set yet.
		return m_currentQuestion.m_number;
	}

	/**
	 * The stars are the room puzzle's.
	 */
	public void setStarAnimation() {
		// The animation and its still frame share the index.
		int starAnimationIndex = RandomService.rand(1, RoomArrangement.s_starAnimations.length) - 1;
		// The same index is used for both arrays, so the still frame that sizes the star matches
		// the animation played on it.
		m_currentImageStarAnimation = RoomArrangement.s_starAnimations[starAnimationIndex];
		m_currentImageStarAnimationFrame = RoomArrangement.s_starFrames[starAnimationIndex];
	}

	protected Integer getStarSound() {
		// The sound is drawn independently of the star animation chosen in setStarAnimation.
		return RoomArrangement.s_starAnimationSounds[RandomService.rand(1, RoomArrangement.s_starAnimationSounds.length) - 1];
	}

	public void addBackButton(Integer res) {
		// Placed in the top-left corner at one button margin from each edge.
		ImageService.addImageWithWidthToLayout(res, getButtonDimensions(), getLayout(),
				getButtonMargin(), getButtonMargin(), 0, 0, -1, null)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_analyticsLogger.logEvent("buttons", "id", "back");
						m_examAudioPlayer.playClickExit();
						// The back button's own view id is passed on.
						m_lesson.handleExitQuestion(v.getId());
					}
				});
	}

	public void addGiftsButton(Integer res) {
		int dimensions = getButtonDimensions();
		// The second slot of the top row: at height 768, a size of 100 and margin of 25 give left
		// = 50 + 100 = 150.
		ImageService.addImageWithWidthToLayout(res, dimensions, getLayout(),
				2 * getButtonMargin() + dimensions, getButtonMargin(), 0, 0, -1, null)
				.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						m_analyticsLogger.logEvent("buttons", "id", "gifts");
						m_lesson.GetSurprisePage().StartActivity();
						return null;
					}
				}));
	}

	public ImageView addDressingIcon(Integer res) {
		int width = getIconDimensions();
		// Right-aligned one margin from the edge: on 1280x768 the icon is 150 wide, so left = 1280
		// - 150 - 25 = 1105.
		return ImageService.addImageWithWidthToLayout(res, width, getLayout(),
				m_displayWidth - width - getButtonMargin(), getButtonMargin(), 0, 0, -1, null);
	}

	public ImageView addTreeIcon(Integer res) {
		int width = getIconDimensions();
		// Stacked below the dressing icon: top = 2 * 25 + 150 = 200 at height 768.
		return ImageService.addImageWithWidthToLayout(res, width, getLayout(),
				m_displayWidth - width - getButtonMargin(), 2 * getButtonMargin() + width, 0, 0, -1, null);
	}

	/**
	 * The three pictures as dark silhouettes, each centred in its third of the width left of the
	 * icons, all from one height (narrowed when a wide picture would not fit its third).
	 */
	public void addShadows() {
		RelativeLayout layout = getLayout();
		// Three equal columns across the width left of the icon column: (1280 - 150 - 50) / 3 =
		// 360 on 1280x768.
		int columnWidth = (m_displayWidth - getIconDimensions() - 2 * getButtonMargin()) / 3;

		m_shadows = new ImageView[m_currentQuestion.m_images.length];
		for (int i = 0; i < m_shadows.length; i++) {
			Integer image = m_currentQuestion.m_images[i];
			// The width a picture has at the shadow height (192 at 768), capped at 90% of a column
			// (324), so wide pictures narrow.
			int width = Math.min(ImageService.getScalledWidth(m_context, image, getShadowsHeight()),
					columnWidth * 9 / 10);
			// Height is recomputed from the final width, so a narrowed picture keeps its
			// proportions and becomes shorter.
			int height = ImageService.getScalledHeight(m_context, image, width);

			// Centred horizontally in column i and vertically within the band that is
			// getShadowsHeight tall.
			ImageView shadow = ImageService.addImageWithWidthToLayout(image, width, layout,
					columnWidth * i + (columnWidth - width) / 2,
					getShadowsTop() + (getShadowsHeight() - height) / 2,
					0, 0, -1, null);
			// mutate, so the picture itself, drawn from the same resource, keeps its colours
			shadow.getBackground().mutate().setColorFilter(
					new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP));
			m_shadows[i] = shadow;
		}
	}

	/**
	 * Returns the ms until the picture stops.
	 */
	public long addFirstImage() {
		// Places index 0; the following pictures are added by placeImage.
		return addImage(m_currentQuestion);
	}

	public int getDressingGiftTopMargin(int height) {
		// Centres an item of the given height on the pictures' waiting area.
		return getImagesAreaCenter() - height / 2;
	}

	public void disableAds() {
		m_admobServices.disableAds();
	}

	public void pause() {
		m_lessonIsActive = false;
	}

	public void resume() {
		m_lessonIsActive = true;
	}

	/**
	 * A child screen (dress, tree, gifts) ended.
	 */
	public void finishActivity() {
		// One question is loaded per return from a child screen unless the flag was cleared; the
		// flag is restored either way.
		if (m_loadQuestionAfterActivityFinish) {
			m_lesson.loadQuestion();
		}
		m_loadQuestionAfterActivityFinish = true;
	}

	/**
	 * The picture being placed starts on its shadow and moves to the pictures' area.
	 */
	private long addImage(Question question) {
		// The copy has the shadow's width and margins, so translation 0 is exactly over the
		// shadow.
		ImageView shadow = m_shadows[question.m_imageIndex];
		RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) shadow.getLayoutParams();

		ImageView image = ImageService.addImageWithWidthToLayout(question.m_images[question.m_imageIndex],
				shadowParams.width, getLayout(), shadowParams.leftMargin, shadowParams.topMargin,
				0, 0, -1, null);

		// The translationY that centres the copy on the waiting area. With m_imageIsUp false at
		// height 768: centre (150 + 192 + 768) / 2 = 555, shadow height 180 and top 156 give 555 -
		// 90 - 156 = 309.
		float homeY = getImagesAreaCenter() - shadowParams.height / 2 - shadowParams.topMargin;
		ImageDragListener listener = new ImageDragListener(question, image, homeY);
		image.setOnTouchListener(listener);

		ObjectAnimator move = ObjectAnimator.ofFloat(image, "translationY", 0f, homeY);
		move.setDuration(s_imageMoveDuration);
		move.start();
		// Stored so a touch during the slide can cancel it and start dragging from where the copy
		// is.
		listener.m_animator = move;

		return s_imageMoveDuration;
	}

	private void placeImage(final Question question, ImageView image, ImageView shadow) {
		Integer imageId = question.m_images[question.m_imageIndex];

		// The shadow itself becomes the placed picture in full colour, and the dragged copy is
		// removed.
		shadow.getBackground().clearColorFilter();
		MemoryManagement.removeView(image);
		addStar(shadow);
		m_examAudioPlayer.playRawAudioFile(getStarSound());
		m_lesson.playImageSounds(imageId);

		// Counted before the lesson checks whether this match earns a gift.
		m_applicationController.increaseCorrectImageMatches();
		// Waits for whichever ends later: with sounds of 1800 ms and a gift wait of 0, the delay
		// is 1800 ms.
		long delay = Math.max(getImageSoundsLength(imageId), m_lesson.showGiftIfNeeded());

		// Advanced now, so during the delay a drop is already tested against the next shadow.
		question.m_imageIndex++;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If another question was loaded during the delay, this posted step does nothing.
				if (question.m_number != getCurrentQuestionNumber()) {
					return;
				}
				if (question.m_imageIndex < question.m_images.length) {
					addImage(question);
				} else {
					loadNextQuestion(question.m_number);
				}
			}
		}, delay);
	}

	private void loadNextQuestion(final int finishedQuestionNumber) {
		// Every s_questionsToLoadBeforeAd-th finished question goes through the ad mediator (with
		// a value of 3: questions 3, 6, 9). On this path the next question is loaded only from
		// onClose, and only if no other question has been loaded meanwhile.
		if (finishedQuestionNumber % CApplicationController.s_questionsToLoadBeforeAd == 0) {
			m_admobServices.randomlyLoadFullPageAd(new FullPageAdListener() {
				@Override
				public void onOpen() {
				}

				@Override
				public void onClose() {
					if (finishedQuestionNumber == getCurrentQuestionNumber()) {
						m_lesson.loadQuestion();
					}
				}
			}, 100);
		} else {
			m_lesson.loadQuestion();
		}
	}

	private void addStar(ImageView shadow) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shadow.getLayoutParams();
		// The star takes the shadow's width, with its height taken from the still frame, and is
		// centred vertically on the shadow.
		int starHeight = ImageService.getScalledHeight(m_context, m_currentImageStarAnimationFrame, params.width);
		final ImageView star = ImageService.addImageWithWidthToLayout(m_currentImageStarAnimationFrame,
				params.width, getLayout(), params.leftMargin, params.topMargin + (params.height - starHeight) / 2,
				0, 0, -1, null);
		// The still frame sets the view's size, then the background is swapped for the animation
		// that is started.
		star.setBackgroundResource(m_currentImageStarAnimation);
		AnimationDrawable frameAnimation = (AnimationDrawable) star.getBackground();
		frameAnimation.start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MemoryManagement.removeView(star);
			}
		}, frameAnimation.getNumberOfFrames() * frameAnimation.getDuration(1));
	}

	/**
	 * The longest of the picture's sounds in ms.
	 */
	private long getImageSoundsLength(Integer imageId) {
		long length = 0;
		// A picture that was never registered yields 0 ms.
		Integer[] sounds = m_questionSounds.get(imageId);
		if (sounds != null) {
			for (Integer sound : sounds) {
				length = Math.max(length, m_examAudioPlayer.getRawFileLength(sound));
			}
		}
		return length;
	}

	private RelativeLayout getLayout() {
		// Looked up on each call, so every view is added to the current question_layout of the
		// activity.
		return m_context.findViewById(R.id.question_layout);
	}

	private int getButtonDimensions() {
		// 100 px per 768 of display height
		return m_displayHeight * 100 / 768;
	}

	private int getButtonMargin() {
		// A quarter of the button size: 25 at height 768.
		return getButtonDimensions() / 4;
	}

	private int getIconDimensions() {
		// 150 px per 768 of display height.
		return m_displayHeight * 150 / 768;
	}

	private int getShadowsHeight() {
		// A quarter of the display height: 192 at 768.
		return m_displayHeight / 4;
	}

	/**
	 * The shadows' row: in the lower part when the pictures come up, else below the top buttons.
	 */
	private int getShadowsTop() {
		if (m_imageIsUp) {
			// Height minus an eighth minus the band: 768 - 96 - 192 = 480 at height 768.
			return m_displayHeight - m_displayHeight / 8 - getShadowsHeight();
		}
		// Below the top buttons: 100 + 2 * 25 = 150 at height 768.
		return getButtonDimensions() + 2 * getButtonMargin();
	}

	/**
	 * The middle of the area where the pictures wait: above the shadows, or below them.
	 */
	private int getImagesAreaCenter() {
		if (m_imageIsUp) {
			// Halfway down the space above the shadows: 240 when the shadows start at 480.
			return getShadowsTop() / 2;
		}
		// Midway between the bottom of the shadows and the bottom of the display: (150 + 192 +
		// 768) / 2 = 555.
		return (getShadowsTop() + getShadowsHeight() + m_displayHeight) / 2;
	}
}
