/*
 * Runs a single tree-picking round for a lesson section inside a full-screen, non-cancelable
 * dialog. The constructor fills parallel image and sound tables for the section, and StartActivity
 * builds the scene: three hidden kids layered with two tree images, eleven thumbnails that pop
 * onto the tree one by one, and a board at the bottom showing the target object. A chain of
 * delayed handlers runs the timeline, and each step checks m_isActive so dismissing the dialog or
 * pressing back stops the steps not yet run. Each correct tap brings out the next kid; the third
 * schedules the finish, while the back button finishes through a full-page ad listener instead.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.NumberService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.monetization.AdsMediator;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;
import obdavik.smart.tech.baby.puzzles.services.CViewAnimationService;
import obdavik.smart.tech.baby.puzzles.services.ILesson;

public class TreeActivity {
	/**
	 * Duration in milliseconds of every kid and board slide, also reused as the base delay between
	 * timeline steps.
	 */
	private long m_kidsShowTime = 1500;
	/**
	 * Static, so every new instance overwrites the tables of the previous one; m_objects[i] and
	 * m_sounds[i] describe the same item.
	 */
	private static Integer[] m_objects;
	private static Integer[] m_sounds;
	private int m_displayWidth;
	private int m_displayHeight;
	private Activity m_context;
	private OnActivityFinishListener m_activityFinishListener;
	private CApplicationController m_applicationController;
	private CExamAudioPlayer m_examAudioPlayer;
	private LanguageService m_languageService;
	private ILesson.TSectionType m_sectionType;
	private AnalyticsLogger m_analyticsLogger;
	private Dialog m_dialog;
	private ImageView m_redBoy;
	private ImageView m_orangeBoy;
	private ImageView m_girl;
	/**
	 * Cleared by the dialog's dismiss listener or the back button; delayed runnables that check it
	 * then return without acting.
	 */
	private boolean m_isActive = true;
	
	/**
	 * One-based index of the target object, so it is read as m_objects[m_objectIndex - 1] and
	 * m_sounds[m_objectIndex - 1].
	 */
	private int m_objectIndex;
	/**
	 * Image resource id of the target; a tapped thumbnail is correct when its own id equals this.
	 */
	protected int m_correctThumbId;
	/**
	 * Number of correct taps so far, which picks the kid to reveal: 1 red boy, 2 girl, 3 orange
	 * boy.
	 */
	private int m_currentCorrectIndex = 0;
	
	/**
	 * Reads display size and shared services once; the layout math below uses these cached
	 * dimensions rather than re-querying the display.
	 */
	public TreeActivity(Activity context, ILesson.TSectionType sectionType, OnActivityFinishListener listener) {
		m_activityFinishListener = listener;
		m_context = context;
		m_applicationController = CApplicationController.instance(m_context);
		DisplayService displayService = new DisplayService(m_context);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
		
		m_examAudioPlayer = m_applicationController.m_examAudioPlayer;
		m_languageService = m_applicationController.m_languageService;
		
		m_sectionType = sectionType;

        m_analyticsLogger = new AnalyticsLogger(m_context);
		
		fillObjects();
	}
	
	/**
	 * Builds m_objects and m_sounds for the section; a section type not listed here leaves both
	 * tables as they were.
	 */
	private void fillObjects() {
		if (m_sectionType == ILesson.TSectionType.NUMBERS) {
			m_objects = new Integer[10];
			for (int i = 0; i < 10; i++) {
				String numberImageName = "tree_num_" + Integer.toString(i+1);
				m_objects[i] = image(numberImageName);
			}
			
			String[] sounds = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
			m_sounds = m_languageService.audio(sounds);
		}
		else if (m_sectionType == ILesson.TSectionType.COLORS) {
			// Russian uses only the first nine color names, so the arrays and the number range
			// shrink together.
			int objectsCount = getColorsNumber();
			m_objects = new Integer[objectsCount];
			m_sounds = new Integer[objectsCount];
			String[] sounds = {"white", "blue", "black", "green", "yellow", "orange", "gray", "pink", "red", "brown", "violet"};
			Integer[] numbers = NumberService.range(1, objectsCount);
			if (m_languageService.isPortuguese()) {
				numbers = NumberService.removeNumber(numbers, 23);
				numbers = NumberService.removeNumber(numbers, 25);
			}
			for (int i = 0; i < numbers.length; i++) {
				int num = numbers[i];
				String imageName = "tree_col_" + Integer.toString(num);
				// Color and letter images go through the language service, while numbers, shapes
				// and fruits use the shared image() lookup.
				m_objects[i] = m_languageService.image(imageName);
				m_sounds[i] = m_languageService.audio(sounds[num-1]);
			}
		}
		else if (m_sectionType == ILesson.TSectionType.SHAPES) {
			m_objects = new Integer[9];
			for (int i = 0; i < 9; i++) {
				String shapeImageName = "sh_" + Integer.toString(i+1);
				m_objects[i] = image(shapeImageName);
			}
			
			String[] sounds = {"triangle", "pentagon", "trapezoid", "star", "rectangle", "oval", "hexagon", "circle", "square"};
			m_sounds = m_languageService.audio(sounds);
		} else if (m_sectionType == ILesson.TSectionType.LETTERS) {
			int objectsCount =  getLettersNumber();
			m_objects = new Integer[objectsCount];
			m_sounds = new Integer[objectsCount];
			
			String[] sounds = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "z_1", "z_2", "z_3", "z_4", "z_5", "z_6", "z_7"};
			
			// Letter indices run one past the other over the 33-entry sounds table, so index num
			// reads sounds[num - 1]; Russian reaches z_7 at 33.
			Integer []numbers = NumberService.range(1, getMaxLetterIndex());
			
			// The removals must leave exactly getLettersNumber() indices, since the loop fills one
			// array slot per index; for Portuguese 26 minus 23 and 25 leaves 24, and Turkish or
			// Polish drop three to leave 23.
			if (m_languageService.isPortuguese()) {
				numbers = NumberService.removeNumber(numbers, 23);
				numbers = NumberService.removeNumber(numbers, 25);
			}
			
			if (m_languageService.isTurkish()) {
				numbers = NumberService.removeNumber(numbers, 17);
				numbers = NumberService.removeNumber(numbers, 23);
				numbers = NumberService.removeNumber(numbers, 24);
			}  
			
			if (m_languageService.isPolish()) {
				numbers = NumberService.removeNumber(numbers, 17);
				numbers = NumberService.removeNumber(numbers, 22);
				numbers = NumberService.removeNumber(numbers, 24);
			}

			for (int i = 0; i < numbers.length; i++) {
				int num = numbers[i];
				String imageName =  "tree_let_" + Integer.toString(num);
				m_objects[i] = m_languageService.image(imageName);
				m_sounds[i] = m_languageService.audio(sounds[num-1]);
			}
		} else if (m_sectionType == ILesson.TSectionType.FRUITS || m_sectionType == ILesson.TSectionType.VEGETABLES) {
			// Fruits and vegetables share one twelve-item table of fruit_1 to fruit_12 images.
			m_objects = new Integer[12];
			for (int i = 0; i < 12; i++) {
				String fruitImageName =  "fruit_" + Integer.toString(i+1);
				m_objects[i] = image(fruitImageName);
			}
			
			String[] sounds = {"banana", "tomato", "cucumber", "onion", "strawberry", "watermelon", "potato", "apple",
				"pear", "grape","carrots", "fr_orange"};
			m_sounds = m_languageService.audio(sounds);
		}
	}
	
	private int getColorsNumber() {
		if (m_languageService.isRussian()) {
			return 9;
		}
		return 11;
	}
	
	/**
	 * Must stay in step with getMaxLetterIndex and the removals in fillObjects, or the letter loop
	 * overruns or leaves empty slots.
	 */
	private int getLettersNumber() {
		if (m_languageService.isArabic()) {
			return 28;
		}
		if (m_languageService.isRussian()) {
			return 33;
		}
        if (m_languageService.isPortuguese()) {
            return 24;
        }
        if (m_languageService.isTurkish()) {
            return 23;
        }
        if (m_languageService.isPolish()) {
            return 23;
        }
		return 26;
	}
	
	private int getMaxLetterIndex() {
		if (m_languageService.isArabic()) {
			return 28;
		}
		if (m_languageService.isRussian()) {
			return 33;
		}
		return 26;
	}
	
	/**
	 * Resolves a drawable by name through ImageService, with no language-specific lookup.
	 */
	private Integer image(String imageName) {
		return ImageService.getImageThumbId(m_context, imageName);
	}
	
	/**
	 * Must run after construction, since ShowTree and ShowObjects read the tables filled there.
	 */
	public void StartActivity()	{
		m_dialog = new Dialog(m_context, R.style.NoTitleDialog);
	    ViewService.SetFullPage(m_dialog);
	    m_dialog.setContentView(R.layout.feedback_page);
	    // The scene root is sized to the full display, so every absolute margin computed below is
	    // in display pixels.
	    RelativeLayout layout = new RelativeLayout(m_context);
	    final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(m_displayWidth, m_displayHeight);
	    
	    // Dims what lies behind the window lightly, at a 0.2 amount.
	    WindowManager.LayoutParams lp = m_dialog.getWindow().getAttributes();
	    lp.dimAmount = 0.2f;
	    m_dialog.getWindow().setAttributes(lp);
	    // Neither outside taps nor the back key may dismiss, or the round would end without
	    // finishActivity.
	    m_dialog.setCanceledOnTouchOutside(false);
	    m_dialog.setCancelable(false);

	    m_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	    // The scene is added on top of the feedback_page content rather than replacing it.
	    m_dialog.addContentView(layout, params);
	    ViewService.SafeShow(m_dialog);
	    
	    // Any dismissal, including the ones in the finish paths, marks the round inactive so
	    // pending steps stop.
	    m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_isActive = false;		
			}
		});
	    
	    ShowTree(layout);

        // Added after the scene, so the button sits above the tree and thumbnails in the layout.
        addBackButton(layout);
	}

    private void addBackButton(RelativeLayout layout) {
        // Scaled from a 768-pixel reference height: on a 768-high display the button is 100 px
        // with a 25 px margin.
        int buttonSize = m_displayHeight * 100 / 768;
        int margin = buttonSize / 4;
        ImageView backButton = ImageService.addImageWithWidthToLayout(R.drawable.back, buttonSize, layout, margin, margin, 0, 0, -1, null);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_examAudioPlayer.playClickExit();
                m_analyticsLogger.logEvent("tree_activity", "action", "leave");

                // Cleared before the ad request so pending thumbnails, board and sounds stop even
                // while an ad is showing.
                m_isActive = false;

                // The dialog is only closed and the activity only finished when this listener's
                // onClose fires.
                FullPageAdListener backListener = new TreeActivityBackListener();
                AdsMediator.getInstance(m_context).randomlyLoadFullPageAd(backListener, 100);
            }
        });
    }

    /**
     * Ad callback for the back button; opening needs no action and closing ends the round.
     */
    private class TreeActivityBackListener implements FullPageAdListener {

        @Override
        public void onOpen() {

        }

        @Override
        public void onClose() {
            ViewService.SafeDismiss(m_dialog);
            m_activityFinishListener.finishActivity();
        }
    }
	
	private void ShowTree(RelativeLayout layout) {
		layout.setBackgroundResource(R.drawable.background);

		// Picks the target as a one-based index into m_objects.
		m_objectIndex = RandomService.rand(1, m_objects.length);
		
		// Order matters: later children draw above earlier ones, so both boys sit behind tree_down
		// and the girl sits between tree_down and tree_up.
		AddRedBoy(layout);
		AddOrangeBoy(layout);
		AddTreeDown(layout);
		AddGirl(layout);
		AddTreeUp(layout);
		ShowObjectsAndBoard(layout);
	}

	/**
	 * Both axes animate at once over the same duration; translations are offsets from the view's
	 * laid-out position, so 0 means resting in place.
	 */
	private void Move(View view, int from_x, int to_x, int from_y, int to_y, long showTime) {
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "translationX", from_x, to_x);
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "translationY", from_y, to_y);
		animatorY.setDuration(showTime);
		animatorX.setDuration(showTime);
		animatorY.start();
		animatorX.start();
	}
	
	private void AddRedBoy(RelativeLayout layout) {
		int redWidth = getRedBoyWidth();
		int redLeft = getTreeLeftMargin();
		// Places the boy's right edge at 106/725 of the tree width, then lifts him to 80% of the
		// tree's top margin.
		redLeft += 106 * getTreeWidth() /725;
		redLeft -= redWidth;
		int redTop = getTreeTopMargin();
		redTop = redTop * 80 / 100;
		m_redBoy = ImageService.addImageWithWidthToLayout(R.drawable.boy_4, redWidth, layout, redLeft, redTop, 0, 0, -1, null);
		HideRedBoy();
	}
	
	/**
	 * Slides the boy right by his width and down by 80% of his height; called at setup, so he
	 * visibly ducks away over m_kidsShowTime.
	 */
	void HideRedBoy() {
		int redWidth = getRedBoyWidth();
		int redImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_4, redWidth); 
		Move(m_redBoy, 0, redWidth, 0, redImageHeight*80/100, m_kidsShowTime);
	}
	
	/**
	 * Reverses the hide slide back to zero offset and queues his cheer.
	 */
	void ShowRedBoy() {
		int redWidth = getRedBoyWidth();
		int redImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_4, redWidth); 
		Move(m_redBoy, redWidth, 0, redImageHeight*80/100, 0, m_kidsShowTime);
		playFeedbackSound(R.raw.cartoon_hooray_1);
	}
	
	/**
	 * 291 px on a 1280-wide reference, scaled by display width and tree ratio: a 1280-wide display
	 * with ratio 1 gives 291.
	 */
	private int getRedBoyWidth() {
		return  (int)(291 * getScalingRatio() * m_displayWidth /1280.0f);
	}
	
	private void AddOrangeBoy(RelativeLayout layout) {
		int orangeWidth = (int)(290 * getScalingRatio() * m_displayWidth /1280.0f);
		int orangeLeft = getTreeLeftMargin();
		// The orange boy starts at 570/725 of the tree width and 50% of the tree's top margin, so
		// he peeks from the right side.
		orangeLeft += 570 * getTreeWidth() /725;
		int orangeTop =  getTreeTopMargin();
		orangeTop = orangeTop * 50 / 100;
		m_orangeBoy = ImageService.addImageWithWidthToLayout(R.drawable.boy_3, orangeWidth, layout, orangeLeft, orangeTop, 0, 0, -1, null);
		HideOrangeBoy();
	}
	
	/**
	 * Hides by sliding left by his width and down 80% of his height; ShowOrangeBoy reverses it.
	 */
	void HideOrangeBoy() {
		int orangeWidth = (int)(290 * getScalingRatio() * m_displayWidth /1280.0f);
		int orangeImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_3, orangeWidth);
		Move(m_orangeBoy, 0, -orangeWidth, 0, orangeImageHeight * 80/100, m_kidsShowTime);
	}
	
	void ShowOrangeBoy() {
		int orangeWidth = (int)(290 * getScalingRatio() * m_displayWidth /1280.0f);
		int orangeImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_3, orangeWidth);
		Move(m_orangeBoy, -orangeWidth, 0, orangeImageHeight * 80/100, 0, m_kidsShowTime);
		playFeedbackSound(R.raw.cartoon_hello_pitched_1);
	}
	
	private void AddTreeDown(RelativeLayout layout) {
		int treeWidth = getTreeWidth();
		int treeLeft = getTreeLeftMargin();
		int treeTop = getTreeTopMargin();
		ImageService.addImageWithWidthToLayout(R.drawable.tree_down, treeWidth, layout, treeLeft, treeTop, 0, 0, -1, null);
	}
	
	private void AddGirl(RelativeLayout layout) {		
		int girlWidth = getGirlWidth();
		int girlImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_2, girlWidth);
		int girlLeft = getTreeLeftMargin();
		girlLeft += 180 * getTreeWidth() /725;
		int girlTop = 	getTreeTopMargin();		
		// Raises the girl by a third of her height above the tree top, clamped to 0 so she never
		// goes above the screen.
		girlTop = Math.max(0, girlTop - girlImageHeight / 3);		
		m_girl = ImageService.addImageWithWidthToLayout(R.drawable.boy_2, girlWidth, layout, girlLeft, girlTop, 0, 0, -1, null);
		HideGirl();
	}

	private int getGirlWidth() {
		return (int)(296 * getScalingRatio() * m_displayWidth /1280.0f);
	}
	
	/**
	 * The girl moves only vertically, sinking 95% of her height behind tree_up.
	 */
	void HideGirl() {
		int girlWidth = getGirlWidth();
		int girlImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_2, girlWidth);
		Move(m_girl, 0, 0, 0, girlImageHeight*95/100, m_kidsShowTime);
	}
	
	void ShowGirl() {
		int girlWidth = getGirlWidth();
		int girlImageHeight = ImageService.getScalledHeight(m_context, R.drawable.boy_2, girlWidth);
		Move(m_girl, 0, 0, girlImageHeight*95/100, 0, m_kidsShowTime);
		playFeedbackSound(R.raw.cartoon_hello_2);
	}
	
	private void playFeedbackSound(final Integer sound) {
		Handler playSoundHandler = new Handler();
		// Waits for the target's sound length, capped at m_kidsShowTime, so the cheer tends to
		// follow the name that ShowNextKidAndPlaySound starts.
		long playSoundDelay = Math.min(m_examAudioPlayer.getRawFileLength(m_sounds[m_objectIndex-1]), m_kidsShowTime);
		playSoundHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_examAudioPlayer.playRawAudioFile(sound);
				
			}
		}, playSoundDelay);
	}
	
	private void AddTreeUp(RelativeLayout layout) {
		int treeWidth = getTreeWidth();
		int treeLeft = getTreeLeftMargin();
		int treeTop = getTreeTopMargin();
		ImageService.addImageWithWidthToLayout(R.drawable.tree_up, treeWidth, layout, treeLeft, treeTop, 0, 0, -1, null);
	}
	
	/**
	 * Bottom-aligns the tree: its top margin is what remains of the display height above it.
	 */
	private int getTreeTopMargin() {
		return  m_displayHeight - getTreeHeight();		
	}
	
	private int getTreeHeight() {
		return ImageService.getScalledHeight(m_context, R.drawable.tree_up, getTreeWidth());
	}
	
	/**
	 * Puts 65% of the spare width left of the tree: a 1280 display with a 725 tree gives 555 * 65
	 * / 100 = 360.
	 */
	private int getTreeLeftMargin() {
		return (m_displayWidth - getTreeWidth()) * 65 / 100;
	}

	/**
	 * The tree is the smaller of 725/1280 of the display width and the tree_down width scaled to
	 * 654/786 of the display height, so tall trees shrink on wide, short screens.
	 */
	private int getTreeWidth() {
		int treeDownHeightLimit = m_displayHeight * 654 /786;
		int treeDownWidthLimit =  m_displayWidth * 725 / 1280;
		return Math.min(treeDownWidthLimit, ImageService.getScalledWidth(m_context, R.drawable.tree_down, treeDownHeightLimit));
	}
	
	/**
	 * Builds a bottom-aligned board at 50/1280 from the left, with the target image centered on
	 * it, and returns it so the caller can slide it in.
	 */
	private View AddBoard(RelativeLayout layout) {
		int  boardWidth = getBoardWidth();
		int  boardLeft = m_displayWidth * 50 / 1280;
		int  boardHeight = ImageService.getScalledHeight(m_context, R.drawable.border, boardWidth);
		
		int  boardTop = m_displayHeight - boardHeight;
		
		RelativeLayout board = new RelativeLayout(m_context);
		RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(boardWidth, boardHeight);	
		boardParams.setMargins(boardLeft, boardTop, 0, 0);
		layout.addView(board, boardParams);
		board.setBackgroundResource(R.drawable.border);
		
		// The target image is 120/1280 of the display width, scaled by the tree ratio, and set at
		// 225/368 of the board height.
		int objectWidth = (int)(m_displayWidth * 120 / 1280 * getScalingRatio());
		int objectTop = boardHeight * 225 /368;
		int objectLeft = (boardWidth - objectWidth)/2;
		ImageService.addImageWithWidthToLayout(m_objects[m_objectIndex - 1], objectWidth, board, objectLeft, objectTop, 0, 0, -1, null);
		
		return board;
	}

	private int getBoardWidth() {
		return m_displayWidth * 219 /1280;
	}

	/**
	 * Both operands use the same integer expression as the width limit in getTreeWidth, so the
	 * ratio never exceeds 1 and drops below it only when height limits the tree.
	 */
	float getScalingRatio() {
		float standardTreeWidth = m_displayWidth * 725 / 1280;
		return (float)getTreeWidth() / standardTreeWidth;
	}
	
	/**
	 * Timeline: after 1.3 * m_kidsShowTime (1950 ms) the thumbnails start popping, after the last
	 * pop's start the board slides up over m_kidsShowTime, and after another m_kidsShowTime the
	 * target's name plays.
	 */
	private void ShowObjectsAndBoard(final RelativeLayout layout) {
		Handler H = new Handler();
		H.postDelayed(new Runnable() {
		        public void run() {
		        	if (!m_isActive) return;
		        	// The returned delay is when the last thumbnail starts to appear, so the board
		        	// waits for all of them.
		        	long penalty = ShowObjects(layout);
					Handler h2 = new Handler();
					h2.postDelayed(new Runnable() {				
						@Override
						public void run() { 
							if (!m_isActive) return;
							View board = AddBoard(layout);
							
				    		int boardHeight = board.getLayoutParams().height;
				    		// Starts one board height below its place and rises to rest.
				    		Move(board, 0, 0, boardHeight, 0, m_kidsShowTime);
				    		
				    		Handler h3 = new Handler();
				    		h3.postDelayed(new Runnable() {					
								@Override
								public void run() {
									if (!m_isActive) return;
									m_examAudioPlayer.playRawAudioFile(m_sounds[m_objectIndex - 1]);
								}
							}, m_kidsShowTime);
						}
					}, penalty);
		        }
		}, m_kidsShowTime * 13 / 10);
	}
	
	private long ShowObjects(RelativeLayout layout) {
		int treeLeft = getTreeLeftMargin();
		int treeTop = getTreeTopMargin();
		// Eleven slot positions in tree-image pixels on a 725 by 654 grid, one per thumbnail.
		Integer[] allX = new Integer[] {87, 58, 114, 254, 434, 575, 527, 460, 192, 285, 395};
		Integer[] allY = new Integer[] {450, 299, 153, 80, 112, 213, 355, 485, 332, 222, 298}; 
		
		// Distractor indices: every object except the target, shuffled.
		Integer[] objectIndices = NumberService.removeNumber(NumberService.range(1, m_objects.length), m_objectIndex); 
		RandomService.shuffle(objectIndices);
		
		// Three copies of the target fill the first slots so exactly three taps can count as
		// correct; the other eight are drawn independently, so distractors may repeat.
		Integer[] thumbs = new Integer[11];
		thumbs[0] = m_objects[m_objectIndex - 1];
		thumbs[1] = thumbs[0];
		thumbs[2] = thumbs[0];
		
		m_correctThumbId = thumbs[0];		
		
		for (int i = 3; i < 11; i++) {
			int objIndex = RandomService.rand(1, objectIndices.length);
			thumbs[i] = m_objects[objectIndices[objIndex-1] - 1];
		}
		
		// Shuffling spreads the three targets among the eleven slot positions.
		RandomService.shuffle(thumbs);
		
		// Shuffled separately, this sets the order in which slots appear without moving any
		// thumbnail off its slot.
		Integer[] visualIndices = NumberService.range(1, 11);
		RandomService.shuffle(visualIndices);
		
		int treeDownWidth =  getTreeWidth();
		int treeDownHeight = getTreeHeight();
		long scalingTimePenalty = m_examAudioPlayer.getRawFileLength(R.raw.multimedia_button_click_37);
		int objectWidth = (int)(100 * getScalingRatio() * m_displayWidth / 1280.0f);
		
		long startOfArticulation = 0;
		
		for (int i = 0; i < visualIndices.length; i++) {
			int visualIndex = visualIndices[i];
			final int thumbIndex = visualIndex - 1;
			final int thumbId =  thumbs[thumbIndex];
			int treeRelativeX = allX[thumbIndex];
			int treeRelativeY = allY[thumbIndex];
			// Maps tree-image coordinates to screen: with a 580-wide tree, x 434 becomes treeLeft
			// + 434 * 580 / 725 = treeLeft + 347.
			int realX = treeLeft + treeRelativeX * treeDownWidth / 725;
			int realY = treeTop + treeRelativeY * treeDownHeight / 654;
			final ImageView view = 	ImageService.addImageWithWidthToLayout(thumbId, objectWidth, layout, realX, realY, 0, 0, -1, null);
			// Hidden until its delayed pop, though its click listener is attached immediately.
			view.setVisibility(View.INVISIBLE);
			
			// Pops are spaced by one click-sound length; the i-th appears at i times that, so the
			// eleventh starts at ten times it.
			startOfArticulation = getStartOffset() + i * scalingTimePenalty;
			
			Handler animHandler = new Handler();
			animHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if (!m_isActive) return;
					m_examAudioPlayer.playRawAudioFile(R.raw.multimedia_button_click_37);
					view.setVisibility(View.VISIBLE);
					CViewAnimationService.scaleAnimation(view, 0f, 1f, 0f, 1f, scalingTimePenalty, 0);
				}
			}, startOfArticulation);
			
			view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					AnimationService.pump(v, 600, 0);
					if (m_correctThumbId == thumbId) {
						ShowNextKidAndPlaySound(); 
						// Removing the listener makes each target copy count once, so the counter
						// cannot advance past three from these thumbnails.
						v.setOnClickListener(null);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								view.setVisibility(View.INVISIBLE);
							}
						}, 1200);
					}
					else {
						// A wrong tap keeps its listener, so it can be tapped and beep again.
						m_examAudioPlayer.playBeep();
					}
				}
			});
		}
		
		// Holds the start time of the last-appearing thumbnail, which ShowObjectsAndBoard uses to
		// delay the board.
		return startOfArticulation;
	}
	
	/**
	 * Base delay before the first thumbnail pops; zero makes the first appear as soon as
	 * ShowObjects runs.
	 */
	private long getStartOffset() {
		return 0;
	}
	
	/**
	 * Advances the correct-tap counter, reveals the matching kid and repeats the target's name;
	 * counts beyond three do nothing.
	 */
	protected void ShowNextKidAndPlaySound() {
		m_currentCorrectIndex++;
		if (m_currentCorrectIndex > 3 || m_currentCorrectIndex < 1) {
			return;
		}
		if (m_currentCorrectIndex == 1) {
			ShowRedBoy();
		}
		if (m_currentCorrectIndex == 2) {
			ShowGirl();
		}
		
		if (m_currentCorrectIndex == 3) {
			ShowOrangeBoy();
		}
		
		// The name plays 100 ms after the tap, and this runnable does not check m_isActive.
		Handler idleHandler = new Handler();
		idleHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				m_examAudioPlayer.playRawAudioFile(m_sounds[m_objectIndex - 1]);
			}
		}, 100);
		
		// After the third correct tap, applause plays at 300 ms and the dialog closes with the
		// activity finished at 2000 ms, unless back has left it already.
		if (m_currentCorrectIndex == 3) {
			Handler applauseHandler = new Handler();
			applauseHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					m_examAudioPlayer.playApplause();
				}
			}, 300);
			
			Handler finishHandler = new Handler();
			finishHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if (!m_isActive) return;
					ViewService.SafeDismiss(m_dialog);
					m_activityFinishListener.finishActivity();
				}
			}, 2000);
		}
	}
}
