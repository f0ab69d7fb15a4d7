/*
 * An Android activity that runs a picture-naming lesson in a full-screen landscape window.
 * onCreate takes shared services from CApplicationController, builds a QuestionPageData, fills its
 * image-to-sound map for the section held in the static QuestionPageData.s_sectionType, and then
 * loads the first question. Once the first image has animated in, a gifts button, a dressing icon
 * and a tree icon are added. Clicks on the two icons share one debounce timestamp, and each may go
 * through a full-page ad whose close starts PrincessDressActivity or TreeActivity. Every tenth
 * correct match can award a random dress part, which flies into the dressing icon before a pulsing
 * pointer appears beside it.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.gifts.SurprisePage;
import com.obdavik.tech.gifts.SurprisePageData;
import com.obdavik.tech.princess_activities.lib.PrincessDressActivity;
import com.obdavik.tech.princess_activities.lib.PrincessDressActivity.TDressPart;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;
import obdavik.smart.tech.baby.puzzles.services.ILesson;
import obdavik.smart.tech.baby.puzzles.services.QuestionPageData;

import java.util.Date;
import java.util.HashMap;

public class BabyPuzzlesLesson  extends Activity  implements ILesson, OnActivityFinishListener {
	
	//////////////////////////////////////////////////////
	/// static fields
	private static int s_minDelayBetweenIconClicks = 1000;
	
	//////////////////////////////////////////////////////
	/// fields
	
	PrincessDressActivity m_dressActivity;  

	private LanguageService m_languageService;
	
	private QuestionPageData m_data;
	private CExamAudioPlayer m_examAudioPlayer ;
	
	private CApplicationController m_applicationController;
	
	/**
	 * Non-null only while the pointer placed by showPandaGift is on screen; removePointer clears
	 * it.
	 */
	private ImageView m_pointer;
	/**
	 * These stay null until the delayed runnable in loadQuestion, or showPandaGift or
	 * showTreeGift, creates the icons.
	 */
	private ImageView m_pandaIcon;
	private ImageView m_treeIcon;
	

	/**
	 * Starts at 0, and elapsedRealtime counts from boot, so the first click normally passes the
	 * debounce check.
	 */
	private long m_lastClickTime = 0 ;

	/**
	 * Captured once in onCreate and used later to size and place the gift image and the pointer.
	 */
	private int m_displayWidth;
	private int m_displayHeight;
	
	//////////////////////////////////////////////////////
	/// enumerations	
	enum TActivity {
		BALLOONS,
		FACE_BALLOONS,
		ROCKETS
	}
	
	//////////////////////////////////////////////////////
	/// classes	
	
	private class OnTreeClickListener implements FullPageAdListener {
		
		//////////////////////////////////////////////////////
		/// fields
		private TSectionType m_treeType;
		
		//////////////////////////////////////////////////////
		/// methdos	
		public OnTreeClickListener(TSectionType ofTreeType) {
			// The section shown by the tree activity is fixed when the icon is clicked, by
			// getTreeSectionType, not when the ad closes.
			m_treeType = ofTreeType;			
		}
		
		@Override
		public void onOpen() {

		}

		@Override
		public void onClose() {			
			// This activity is both the context and the finish listener, so finishActivity below
			// runs when the tree activity finishes. A new full-page ad is requested before the
			// tree activity starts.
			TreeActivity treeActivity = new TreeActivity(BabyPuzzlesLesson.this, m_treeType, 
					BabyPuzzlesLesson.this);
			m_data.m_admobServices.requestNewFullPageAd(false);
			treeActivity.StartActivity();
		}

	}
	
	private class DressingIconClickListener implements FullPageAdListener {

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose() {
			// The flag is cleared before StartActivity, so it is already false while the dressing
			// activity runs and when m_data.finishActivity later handles its end.
			m_data.m_loadQuestionAfterActivityFinish = false;
			m_data.m_admobServices.requestNewFullPageAd(false);
			m_dressActivity.StartActivity();						
		}

	}

	
	//////////////////////////////////////////////////////
	/// Interface implementation
	
	@Override
	public boolean isExiting() {
		
		// The lesson never reports that it is exiting; exit, finishQuestion and handleTimeOut
		// below are empty hooks.
		return false;
	}
	

	@Override
	public Date getLastQuestionStartTime() {
		// Callers of this interface receive null here and must handle it.
		return null;
	}
	

	@Override
	public String getCurrentSectionImagePrefix() {
		return null;
	}

	@Override
	public int getCurrentSectionImagesNumber() {
		// -1 is returned because this lesson does not report a section image count.
		return -1;
	}

	@Override
	public void handleTimeOut() {
		
	}
	

	@Override
	public TSectionType getType() {
		// Returns null; the section this lesson shows is held in QuestionPageData.s_sectionType
		// instead.
		return null;
	}
	@Override
	public void finishQuestion() {
		
	}

	@Override
	public void exit() {
		
	}

	@Override
	public Activity getContext() {
		// The activity is its own context and its own OnActivityFinishListener, which is how
		// launched activities reach finishActivity.
		return this;
	}


	@Override
	public OnActivityFinishListener getActivityFinishListener() {		
		return this;
	}

	//////////////////////////////////////////////////////
	/// overrides
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so this order
		// must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.question_page);
		    
		// The controller is shared, and the language service and audio player below are taken from
		// it rather than created here.
		m_applicationController = CApplicationController.instance(this);
		
		// configure application
		CApplicationController.s_questionsToLoadBeforeAd = 5;
		m_languageService = m_applicationController.m_languageService ;
		
		m_examAudioPlayer = m_applicationController.m_examAudioPlayer ;
				
		// configure data
		m_data = new QuestionPageData(this) ;
		// The question data is configured before any view is built, because loadQuestion and the
		// ad services read these flags.
		m_data.m_imageIsUp = true;
		
		// In the full version ads are disabled on the question data before any banner is created
		// in loadQuestion.
		if (m_applicationController.isFullVersion()) {
			m_data.disableAds();
		}
		// The delayed runnable in loadQuestion checks this flag before adding the icons.
		m_data.m_lessonIsActive = true;
		
		DisplayService displayService = new DisplayService(this);
		m_displayWidth = displayService.getWidth();
		m_displayHeight = displayService.getHeight();
		
		// Created early so that showPandaGift and hasDressGifts can query and raise the dress part
		// indexes without opening the dressing screen.
		m_dressActivity = new PrincessDressActivity(this, this);
		
		
		// The section type is a static field, which a new process starts without. It is restored
		// here, before fillSounds and loadQuestion, because both depend on it.
		if (savedInstanceState != null) {
			QuestionPageData.s_sectionType = (TSectionType) savedInstanceState.getSerializable("sectionType");
		}
		
		RelativeLayout rl = findViewById(R.id.question_layout);		
		rl.setBackgroundResource(R.drawable.play_bg);
		
		MemoryManagement.unbindDrawables(rl, false);

		// The sound map must exist before loadQuestion shows images that playImageSounds looks up.
		fillSounds();
		loadQuestion();
	}

    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static section type is stored under the key that onCreate and onRestoreInstanceState
		// read back. putSerializable means TSectionType must be Serializable.
		outState.putSerializable("sectionType", QuestionPageData.s_sectionType);
	}


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// onRestoreInstanceState runs after onCreate, so onCreate's own restore has already fed
    	// fillSounds; this sets the same value again.
    	QuestionPageData.s_sectionType = (TSectionType) savedInstanceState.getSerializable("sectionType");
    }
    
    
	
    @Override
    public void onDestroy() {
		super.onDestroy();		
		// When the activity is destroyed, the layout's drawables are released with the true flag;
		// onCreate and loadQuestion use false.
		MemoryManagement.unbindDrawables(findViewById(R.id.question_layout), true);
	}

    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// The system UI is hidden on every resume and again whenever the window regains focus, so
		// the lesson stays full screen.
		ViewService.hideSystemUI(this);
		
		// Resume and pause are forwarded to the question data, which owns the lesson's timers and
		// state.
		resumeLesson();
	}

	@Override 
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	    if(hasFocus) 
	    	ViewService.hideSystemUI(this);
	}	
	@Override
	public void onPause() {
		super.onPause();
		pauseLesson();
	}
      
	
	
	//////////////////////////////////////////////////////
	/// methdos
	
    private void fillSounds() {
    	// A fresh map is built on each call. Only the branch matching the current section runs,
    	// and a section with no branch leaves the map empty. Each entry gives an image resource
    	// id, a name suffix, and a raw sound resource id or 0.
    	m_data.m_questionSounds = new HashMap<Integer, Integer[]>();
    	if (QuestionPageData.s_sectionType == TSectionType.NUMBERS) {
    		
    		addSounds(R.drawable.num_2, "zero", 0);
    		addSounds(R.drawable.num_4, "one"	, 0);
    		addSounds(R.drawable.num_6, "two"	, 0);
    		addSounds(R.drawable.num_8, "three"	, 0);
    		addSounds(R.drawable.num_10, "four"	, 0);
    		addSounds(R.drawable.num_12, "five"	, 0);
    		addSounds(R.drawable.num_14, "six"	, 0);
    		addSounds(R.drawable.num_16, "seven", 0);
    		addSounds(R.drawable.num_18, "eight", 0);
    		addSounds(R.drawable.num_20, "nine"	, 0);
    		addSounds(R.drawable.num_22, "ten"	, 0);
    	}

		
    	if (QuestionPageData.s_sectionType == TSectionType.COLORS) {
			addSounds(R.drawable.col_2, "green"	, 0);
			addSounds(R.drawable.col_4, "violet", 0);
			addSounds(R.drawable.col_6, "orange", 0);    		
			addSounds(R.drawable.col_8, "gray"	, 0);
			addSounds(R.drawable.col_10, "yellow", 0);
			addSounds(R.drawable.col_12, "blue"	, 0);
			addSounds(R.drawable.col_14, "pink"	, 0);
			addSounds(R.drawable.col_18, "black", 0);
			addSounds(R.drawable.col_22, "red"	, 0);
			
    		// White and brown join the colour set only when the language is not Russian.
    		if (!m_languageService.isRussian()) {
    			addSounds(R.drawable.col_20, "white", 0);
    			addSounds(R.drawable.col_16, "brown", 0);    			
    		}    		
    	}

    	if (QuestionPageData.s_sectionType == TSectionType.SHAPES) {
			addSounds(R.drawable.sha_2, "trapezoid"	, 0);
			addSounds(R.drawable.sha_4, "star"		, 0);
			addSounds(R.drawable.sha_6, "rectangle"	, 0);    		
			addSounds(R.drawable.sha_8, "hexagon"	, 0);
			addSounds(R.drawable.sha_10, "oval"		, 0);
			addSounds(R.drawable.sha_12, "square"	, 0);
			addSounds(R.drawable.sha_14, "triangle"	, 0);
			addSounds(R.drawable.sha_16, "pentagon"	, 0);
			addSounds(R.drawable.sha_18, "circle"	, 0);
    	}
		
    	if (QuestionPageData.s_sectionType == TSectionType.LETTERS) {
    		// Letter images are resolved by name through the language service, so each language
    		// can supply its own drawables.
    		addSounds(image("let_2" ) , "a", 0);
			addSounds(image("let_4" ) , "b", 0);
			addSounds(image("let_6" ) , "c", 0);
			
            addSounds(image("let_8" ) , "d", 0);
            addSounds(image("let_10") , "e", 0);
            addSounds(image("let_12") , "f", 0);
            
            addSounds(image("let_14") , "g", 0);
            addSounds(image("let_16") , "h", 0);
            addSounds(image("let_18") , "i", 0);
            
            addSounds(image("let_20") , "j", 0);
            addSounds(image("let_22") , "k", 0);
            addSounds(image("let_24") , "l", 0);
            
            addSounds(image("let_26") , "m", 0);
            addSounds(image("let_28") , "n", 0);
            addSounds(image("let_30") , "o", 0);
            
            addSounds(image("let_32") , "p", 0);
            addSounds(image("let_34") , "q", 0);
            addSounds(image("let_36") , "r", 0);
            
            addSounds(image("let_38") , "s", 0);
            addSounds(image("let_40") , "t", 0);
            addSounds(image("let_42") , "u", 0);
            
            addSounds(image("let_44") , "v", 0);
            addSounds(image("let_46") , "w", 0);
            addSounds(image("let_48") , "x", 0);
            
            addSounds(image("let_50") , "y", 0);
            addSounds(image("let_52") , "z", 0);
            
			// For some languages, selected letter positions are added to the exclusion list so
			// they are not used.
			if (m_languageService.isPolish()) {
				m_data.m_excludeImageIndexes.add(17);
				m_data.m_excludeImageIndexes.add(22);
				m_data.m_excludeImageIndexes.add(24);
			}

			
			if (m_languageService.isTurkish()) {
				m_data.m_excludeImageIndexes.add(17);
				m_data.m_excludeImageIndexes.add(23);
				m_data.m_excludeImageIndexes.add(24);
			}
			
			if (m_languageService.isPortuguese()) {
				m_data.m_excludeImageIndexes.add(23);
				m_data.m_excludeImageIndexes.add(25);
			}

			
            // Arabic adds two letters beyond the base 26. Russian adds those two plus five more,
            // giving 33 entries.
            if (m_languageService.isArabic()) {
                addSounds(image("let_54"),"z_1",0);
                addSounds(image("let_56"),"z_2",0);
            }
            
			
			if (m_languageService.isRussian()) {				
                addSounds(image("let_54"),"z_1",0);
                addSounds(image("let_56"),"z_2",0);
                
    			addSounds(image("let_58"), "z_3", 0);
    			addSounds(image("let_60"), "z_4", 0);
    			addSounds(image("let_62"), "z_5", 0);
    			addSounds(image("let_64"), "z_6", 0);
    			addSounds(image("let_66"), "z_7", 0);				
			}
    	}


		
    	if (QuestionPageData.s_sectionType == TSectionType.ANIMALS) {
    		// Where no animal sound exists, 0 is passed as the raw resource.
    		addSounds(R.drawable.ani_2, "elephant", R.raw.elephant_sound);			// elephant sound
    		addSounds(R.drawable.ani_4, "bat"		, 0);
    		addSounds(R.drawable.ani_6, "cow"		, R.raw.cow_sound);			// cow sound
    		
    		addSounds(R.drawable.ani_8 , "lion"		  , R.raw.lion_sound);			// lion sound
    		addSounds(R.drawable.ani_10, "rhinoceros" , R.raw.rhinoceros_sound);	// rhino sound
    		
    		addSounds(R.drawable.ani_12, "zebra"	  , R.raw.zebra_sound);			// zebra sound
    		addSounds(R.drawable.ani_14, "fox"		  , R.raw.fox_sound);			// fox sound
    		
    		addSounds(R.drawable.ani_16, "gorilla"    , R.raw.monkey_sound);		// monkey sound
    		addSounds(R.drawable.ani_18, "leopard"	  , R.raw.leopard_sound);		// leopard sound
    		
    		addSounds(R.drawable.ani_20, "tiger"    , R.raw.tiger_sound);			// tiger sound
    		addSounds(R.drawable.ani_22, "cow"      , R.raw.cow_sound);			// cow sound
    		
    		addSounds(R.drawable.ani_24, "beaver"    , 0); 
    		addSounds(R.drawable.ani_26, "goat"    , R.raw.goat_sound);			// goat sound
    		
    		addSounds(R.drawable.ani_28, "pig"     , R.raw.pig_sound);			// pig sound
    		addSounds(R.drawable.ani_30, "hippopotamus", R.raw.hippopotamus_sound);// hippo sound
    		
    		addSounds(R.drawable.ani_32, "giraffe"  , R.raw.girrafe_sound);		// giraffe sound
    		addSounds(R.drawable.ani_34, "horse"    , R.raw.horse_sound);		// horsse sound
    		
    		addSounds(R.drawable.ani_36, "bear"    , R.raw.bear_sound);			// bear sound
    		addSounds(R.drawable.ani_38, "cat"    , R.raw.cat_sound);			// cat sound
    		
    		addSounds(R.drawable.ani_40, "rooster"     , R.raw.rooster_sound);	// rooster sound
    		addSounds(R.drawable.ani_42, "alligator"     , R.raw.alligator_sound);	// alligator sound
    		
    		addSounds(R.drawable.ani_44, "dog"     , R.raw.dog_sound);			// dog sound
    		addSounds(R.drawable.ani_46, "duck"     , R.raw.duck_sound);		// duck sound
    		
    		addSounds(R.drawable.ani_48, "frog"     , R.raw.frog_sound);		// frog sound
    		addSounds(R.drawable.ani_50, "monkey"     , R.raw.monkey_sound);	// monkey sound
    		
    		addSounds(R.drawable.ani_52, "pig"     , R.raw.pig_sound);			// pig sound
    		// An entry with an empty name is followed by its exclusion. The excluded index matches
    		// the entry's 1-based position in this list: ani_54 is the 27th call, so 27 is
    		// excluded.
    		addSounds(R.drawable.ani_54, ""    , 0);
    		m_data.m_excludeImageIndexes.add(27);
    		
    		addSounds(R.drawable.ani_56, "rabbit"     , R.raw.rabbit_sound);		// rabbit sound
    		addSounds(R.drawable.ani_58, "mouse"     , R.raw.mouse_sound);		// mouse sound
    		
    		addSounds(R.drawable.ani_60, "snake"     , R.raw.snake_sound);		// snake sound
    		addSounds(R.drawable.ani_62, "mouse"     , R.raw.mouse_sound);		// mouse sound
    		
    		addSounds(R.drawable.ani_64, "sheep"     , R.raw.goat_sound);		// sheep sound
    		addSounds(R.drawable.ani_66, "turtle"     , 0);
    		
    		addSounds(R.drawable.ani_68, "bird"     , R.raw.bird_sound);		// bird sound
    		addSounds(R.drawable.ani_70, "shark"     , 0);
    		
    		addSounds(R.drawable.ani_72, "wolf"     , 0);
    		addSounds(R.drawable.ani_74, "snail"     , 0);
    		
    		addSounds(R.drawable.ani_76, "bee"     , R.raw.bee_sound);			// bee sound
    		addSounds(R.drawable.ani_78, "deer"     , R.raw.deer_sound);		// deer sound
    		
    		addSounds(R.drawable.ani_80, "seal"     , R.raw.walrus_sound);		// seal sound
    		addSounds(R.drawable.ani_82, "octopus"     , 0);
    		
    		addSounds(R.drawable.ani_84, "owl"     , R.raw.owl_sound);			// owl sound
    		addSounds(R.drawable.ani_86, "penguin"     , R.raw.penguin_sound);	// penguin sound
    		
    		addSounds(R.drawable.ani_88, "tyrannosaurus_rex"   , R.raw.brontosaur_whirr);
    		addSounds(R.drawable.ani_90, "koala"   	, 0);
    		
    		addSounds(R.drawable.ani_92, "fish"   	, 0);
    		addSounds(R.drawable.ani_94, ""   	, 0);
    		// ani_94 is the 47th entry, so index 47 is excluded, following the same position rule.
    		m_data.m_excludeImageIndexes.add(47);
    		
    		
    		addSounds(R.drawable.ani_96 ,"ant", 0);    		
    		addSounds(R.drawable.ani_98 ,"kangaroo", 0);
    		addSounds(R.drawable.ani_100,"whale", 0);
    		addSounds(R.drawable.ani_102,"worm", 0);
    		addSounds(R.drawable.ani_104,"fish", 0);
    		addSounds(R.drawable.ani_106,"raccoon", 0);
    		addSounds(R.drawable.ani_108,"crab", 0);
    		addSounds(R.drawable.ani_110,"camel", R.raw.camel_sound);				// camel sound
    		addSounds(R.drawable.ani_112,"", 0);
    		m_data.m_excludeImageIndexes.add(56);
    		
    		addSounds(R.drawable.ani_114,"", 0);
    		m_data.m_excludeImageIndexes.add(57);
    		
    		
    		addSounds(R.drawable.ani_116,"ladybug", 0);    		
    		addSounds(R.drawable.ani_118,"", 0);
    		m_data.m_excludeImageIndexes.add(59);
    		
    		// Some excluded entries still register a sound; exclusion only keeps their index off
    		// the exclusion-checked selection.
    		addSounds(R.drawable.ani_120,"", R.raw.brontosaur_whirr);				// brontosaur sound
    		m_data.m_excludeImageIndexes.add(60);
    		
    		addSounds(R.drawable.ani_122,"chick", R.raw.chick_sound);				// chick sound
    		addSounds(R.drawable.ani_124,"hedgehog", 0);
    		
    		addSounds(R.drawable.ani_126,"bear", R.raw.bear_sound);					// bear sound
    		addSounds(R.drawable.ani_128,"panda", R.raw.bear_sound);				// panda sound
    		
    		addSounds(R.drawable.ani_130,"sea_horse", 0);
    		addSounds(R.drawable.ani_132,"", R.raw.brontosaur_whirr);				// brontosaur sound
    		m_data.m_excludeImageIndexes.add(66);
    		
    		addSounds(R.drawable.ani_134,"grasshopper", 0);
    		addSounds(R.drawable.ani_136,"octopus", 0);
    		
    		addSounds(R.drawable.ani_138,"flamingo", R.raw.flamingo_sound);			// flamingo sound
    		addSounds(R.drawable.ani_140,"ox", R.raw.cow_sound);					// cow sound
    		
    		addSounds(R.drawable.ani_142,"", R.raw.brontosaur_whirr);				// brontosaur sound
    		m_data.m_excludeImageIndexes.add(71);
    		
    		addSounds(R.drawable.ani_144,"", R.raw.brontosaur_whirr);				// brontosaur sound
    		m_data.m_excludeImageIndexes.add(72);
    		
    		addSounds(R.drawable.ani_146,"", 0);
    		m_data.m_excludeImageIndexes.add(73);
    		
    		addSounds(R.drawable.ani_148,"", 0);
    		m_data.m_excludeImageIndexes.add(74);
    		
    		addSounds(R.drawable.ani_150,"beaver", 0);
    		
    		addSounds(R.drawable.ani_152,"crab", 0);
    		addSounds(R.drawable.ani_154,"ostrich", R.raw.ostrich_sound);			// ostrich sound
    		addSounds(R.drawable.ani_156,"sea_turtle", 0);
    		
    		
    		addSounds(R.drawable.ani_158,"butterfly", 0);
    		addSounds(R.drawable.ani_160,"deer", R.raw.deer_sound);
    			
    	}
    	
    	
    	if (QuestionPageData.s_sectionType == TSectionType.FRUITS) {
			addSounds(R.drawable.frt_2 , "pomegranate"	,0);	
			addSounds(R.drawable.frt_4 , "strawberry"	,0);
			addSounds(R.drawable.frt_6 , "corn"			,0);
			addSounds(R.drawable.frt_8 , "apple"		,0);
			addSounds(R.drawable.frt_10, "lemon"		,0);
			addSounds(R.drawable.frt_12, "grape"		,0);
			addSounds(R.drawable.frt_14, "plum"			,0);	
			addSounds(R.drawable.frt_16, "rasberry"		,0);
			addSounds(R.drawable.frt_18, "fr_orange"	,0);
			addSounds(R.drawable.frt_20, "cherry"		,0);
			addSounds(R.drawable.frt_22, "mango"		,0);
			addSounds(R.drawable.frt_24, "watermelon"	,0);
			addSounds(R.drawable.frt_26, "banana"		,0);
			addSounds(R.drawable.frt_28, "pineapple"	,0);
			addSounds(R.drawable.frt_30, "kiwi"			,0);
			addSounds(R.drawable.frt_32, "pear"			,0);
		}
		
    	
    	if (QuestionPageData.s_sectionType == TSectionType.VEGETABLES) {

		  	addSounds(R.drawable.veg_2 , "carrots"			, 0);
	      	addSounds(R.drawable.veg_4 , "garlic"			, 0);
	      	addSounds(R.drawable.veg_6 , "tomato"			, 0);	
	      	addSounds(R.drawable.veg_8 , "lettuce"			, 0);	
			
	      	addSounds(R.drawable.veg_10, "green_pepper"		, 0);
	      	addSounds(R.drawable.veg_12, "chili"			, 0);	
	      	addSounds(R.drawable.veg_14, "cabbage"			, 0);	
	      	addSounds(R.drawable.veg_16, "red_pepper"		, 0);
			
	      	addSounds(R.drawable.veg_18, "radish"			, 0);
	      	addSounds(R.drawable.veg_20, "eggplant"			, 0);	
	      	addSounds(R.drawable.veg_22, "potato"			, 0);
	      	addSounds(R.drawable.veg_24, "broccoli"			, 0);

	      	addSounds(R.drawable.veg_26, "marrow"			, 0);
	      	addSounds(R.drawable.veg_28, "peas"				, 0);
			
	      	addSounds(R.drawable.veg_30, "cucumber"			, 0);
	      	addSounds(R.drawable.veg_32, "pumpkin"			, 0);
	      	
	      	// peas appears for two different images. This works because the map is keyed by image
	      	// id, not by name.
	      	addSounds(R.drawable.veg_34, "peas"				, 0);
	      	addSounds(R.drawable.veg_36, "onion"			, 0);
	      	addSounds(R.drawable.veg_38, "yellow_pepper"	, 0);
		      	
    	}
    }
    
	/**
	 * Each registration forwards to the question data, which owns m_questionSounds and
	 * m_excludeImageIndexes.
	 */
	private void addSounds(int imageId, String suffix, int rawResourceId) {
		m_data.addSounds(imageId, suffix, rawResourceId);
		
		m_data.m_excludeImageIndexes.add(94);
	}

    private Integer image(String imageName) {
    	return m_languageService.image(imageName);
    }
	
    /**
     * Tears down the previous question, builds a new Question object and places the first image.
     * The remaining buttons are scheduled to appear once the image's animation has finished.
     */
    public void loadQuestion() {
    	
    	m_data.setStarAnimation();
    	
    	RelativeLayout layout = findViewById(R.id.question_layout);
    	// A pointer left by an earlier gift is removed before the layout's drawables are released.
    	removePointer();
    	MemoryManagement.unbindDrawables(layout, false);
		
		// reinitialize question variables
		m_data.m_currentQuestion = m_data.new Question();
		
		// The back button and shadows go in before the first image, so they are drawn beneath it.
		m_data.addBackButton(R.drawable.play_game_back);
		
		// add shados behind the images 
		m_data.addShadows();
		
		// add the first image at the correct position (and size... for now)
		long animationEndTime = m_data.addFirstImage();
		
		// The question number is captured so the delayed runnable can tell whether a newer
		// question has since been loaded.
		final int currentQuestionNumber = m_data.getCurrentQuestionNumber();
		
		// The value returned by addFirstImage is used as the delay. A return of 800 would add the
		// icons 1050 ms later.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// If the lesson is no longer active or another question has started, nothing is
				// added. This stops a late runnable from stacking duplicate icons.
				if (m_data.m_lessonIsActive && currentQuestionNumber == m_data.getCurrentQuestionNumber()) {
					m_data.addGiftsButton(R.drawable.stk_btn);
					
					addDressingIcon();
					addTreeIcon();
				}
			}
		}, animationEndTime + 250);
		
		// The banner is created last, after the layout has been rebuilt.
		m_data.m_admobServices.createBanner(layout, true);
    }


	private boolean hasTreeGift() {
		return m_applicationController.hasTreeGift()  ;
		
	}
	
	
	/**
	 * Returns true as soon as any of the six parts has a latest index above 0. If every index is 0
	 * or below, no dress gift has been earned.
	 */
	private boolean hasDressGifts() {
		
        TDressPart[] allDressParts = {TDressPart.CROWN, 
        		TDressPart.GLASSES, 
        		TDressPart.TROSERS, 
        		TDressPart.HAIR_WRAP, 
        		TDressPart.SHIRT, 
        		TDressPart.SHOES};


        for (int i = 0 ; i < allDressParts.length; i++) {
        	TDressPart part = allDressParts[i] ;
        	int partIndex = m_dressActivity.getDressPartLatestIndex(part);
        	
        	if (partIndex > 0) {
        		return true;
        	}
        }
        
		return false;
	}
	
	private void addDressingIcon() {
		
		// The icon is stored in a field so showPandaGift can animate the gift into it and place
		// the pointer beside it.
		m_pandaIcon = m_data.addDressingIcon(R.drawable.dress_puzzles);
		
        m_pandaIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Clicks within s_minDelayBetweenIconClicks of the last accepted click on either
            	// icon are dropped.
            	if (SystemClock.elapsedRealtime() - m_lastClickTime < s_minDelayBetweenIconClicks){
                    return;
                }
            	m_lastClickTime = SystemClock.elapsedRealtime();
            	
            	// The pointer that drew attention to the icon is removed once the child taps the
            	// icon.
            	removePointer();
            	
            	m_data.m_analyticsLogger.logEvent("buttons", "id", "dressing");
            	
            	FullPageAdListener listener = new DressingIconClickListener() ;
            	// The listener's onClose is what starts the dressing activity.
            	m_data.m_admobServices.randomlyLoadFullPageAd( 
            			listener,
            			20
            			);
            	
            }
        });
	}
	



	/**
	 * Does nothing when no pointer is shown. Otherwise it stops the pump animation before removing
	 * the view and clears the field, so the method can be called repeatedly.
	 */
	private void removePointer() {
		if (m_pointer != null) {
    		m_pointer.clearAnimation();
    		MemoryManagement.removeView(m_pointer);
			m_pointer = null;
    	}
	}
	
	private void addTreeIcon() {
		m_treeIcon = m_data.addTreeIcon(R.drawable.tree);

        // The tree icon uses the same shared debounce as the dressing icon, but it does not remove
        // the pointer.
        m_treeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (SystemClock.elapsedRealtime() - m_lastClickTime < s_minDelayBetweenIconClicks){
                    return;
                }
            	m_lastClickTime = SystemClock.elapsedRealtime();
            	
            	m_data.m_analyticsLogger.logEvent("buttons", "id", "tree");
            	
            	
            	// The tree section is chosen at click time, so repeated clicks on an animals
            	// lesson can open different sections.
            	TSectionType treeType = getTreeSectionType();
            	FullPageAdListener listener = new OnTreeClickListener(treeType) ;            	
            	m_data.m_admobServices.randomlyLoadFullPageAd( 
            			listener,  
            			35
            			);            	
            }

        });
		
	}


	/**
	 * In the animals section, a random value from 1 to 50 gives LETTERS and anything above gives
	 * NUMBERS, an even split over 1 to 100. Any other section opens its own type.
	 */
	protected TSectionType getTreeSectionType() {
		if (QuestionPageData.s_sectionType == TSectionType.ANIMALS) {
			int rnd = RandomService.rand(1, 100) ;

			if (rnd <= 50) {
				return TSectionType.LETTERS  ;
			} else {
				return TSectionType.NUMBERS  ;
			}
		} else {
			return QuestionPageData.s_sectionType;
		}

	}

	/**
	 * Returns how many milliseconds the gift presentation lasts, or 0 when no gift is shown.
	 */
	public long showGiftIfNeeded() {
		int correctCount = m_applicationController.getCorrectImageMatches() ;
		
		// Only counts divisible by 10 reach the gift, such as 10, 20 or 30; a count of 0 also
		// passes this check.
		if (correctCount % 10 != 0) {
			return 0 ;
		}
		
        return showPandaGift();

	}
	
	
	/**
	 * If the tree icon does not exist yet, it is created and pumped before the single pump below.
	 * The fixed 500 ms return is the delay reported to the caller.
	 */
	private long showTreeGift() {
		if (m_treeIcon == null) {
			addTreeIcon();
			AnimationService.pump(m_treeIcon, 300, 2) ;
		}
		
		AnimationService.pump(m_treeIcon, 300, 1) ;
		
		return 500;
	}
	
	
	/**
	 * The gift timeline is as follows. The sound plays at 300 ms and the gift grows at once. It
	 * flies into the dressing icon from 1500 ms to 2500 ms, and at 3200 ms it is replaced by a
	 * pulsing pointer. The return value equals that last delay.
	 */
	protected long showPandaGift() {
		
		// The icon must exist before the 1500 ms runnable reads its position and size.
		if (m_pandaIcon == null) {
			addDressingIcon();
		}
		
		
		////////////////////////////
		/// play the gift sound
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				m_examAudioPlayer.playRawAudioFile(R.raw.get_gift_1);				
			}
		}, 300);

		
        TDressPart[] allDressParts = {TDressPart.CROWN, 
        		TDressPart.GLASSES, 
        		TDressPart.TROSERS, 
        		TDressPart.HAIR_WRAP, 
        		TDressPart.SHIRT, 
        		TDressPart.SHOES};

        // Subtracting 1 turns the 1 to 6 range into array positions 0 to 5.
        int index = RandomService.rand(1, 6) ;
        TDressPart part = allDressParts[index - 1] ;
		
        
    	// The index is raised before it is read back, so both the logged event and the image show
    	// the newly earned piece.
    	m_dressActivity.increaseDressPartIndex(part);
    	
    	m_data.m_analyticsLogger.logEvent("gift", "got", part.name() + Integer.toString(
        		m_dressActivity.getDressPartLatestIndex(part)));
    	
		Integer imageId = PrincessDressActivity.getPartImage(part,
				m_dressActivity.getDressPartLatestIndex(part), this);
		
    	// The gift is one third of the display height wide, so a 720 px tall screen gives 240 px.
    	// Height follows the image's aspect ratio.
    	final int width  = m_displayHeight/3 ;
		int height = ImageService.getScalledHeight(this, imageId, width);
		
		RelativeLayout layout = findViewById(R.id.question_layout);

		int marginTop = m_data.getDressingGiftTopMargin(height);
		
		// The gift is centred horizontally: on a 1280 px wide screen, (1280 - 240) / 2 = 520.
		final ImageView gift = ImageService.addImageWithWidthToLayout(imageId, width, layout,
				(m_displayWidth - width)/2, marginTop ,
                0, 0, -1, null);

		
		// The icon is raised above the new gift, so the gift shrinks in beneath it.
		m_pandaIcon.bringToFront();
		gift.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.grow_from_center));


		////////////////////////////////////////
		/// show to child
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				int[] iconPos  = new int[2];
				int[] imagePos = new int[2];
				m_pandaIcon.getLocationOnScreen(iconPos);
				gift.getLocationOnScreen(imagePos);

				int iconWidth = m_pandaIcon.getLayoutParams().width ;
				int iconHeight = m_pandaIcon.getLayoutParams().height ;
				
				// The gift is scaled so its width becomes half the icon's width. An icon 120 px
				// wide gives a ratio of 60 / 240 = 0.25. The halving uses integer division.
				float widthRatio = (float)(iconWidth/2)/(float)width ;
				float adjustedImageHeight = (float)height * (1f - widthRatio);
				
				// Scaling happens about the view's centre, which moves the left edge right by
				// width*(1-ratio)/2 (90 px here). That amount is subtracted so the shrunken gift
				// starts a quarter of the icon's width in. With the icon at x 1100 and the gift at
				// 520, x = 1100 + 30 - 520 - 90 = 520.
				int x = iconPos[0] + iconWidth /4 - imagePos[0] - (int)(width*(1f - widthRatio))/2 ;
				// Vertical placement follows the same reasoning, using the gift height reduced by
				// the same ratio.
				int y = iconPos[1] + iconHeight /4 - imagePos[1] - (int)adjustedImageHeight/2 ;
				
				Log.i("", "iconPositions = (" + iconPos[0] + ", " + iconPos[1] + "); " + 
						"giftPositions = (" + imagePos[0] + ", " + imagePos[1] + "); " + 
						"display = [" + m_displayWidth + ", " + m_displayHeight + "]; " + "iconWidth = " + iconWidth + "; giftWidth = " + width);
				
				ObjectAnimator moveY = ObjectAnimator.ofFloat(gift, "translationY",
						0f, y);
				moveY.setDuration(1000);

				ObjectAnimator moveX = ObjectAnimator.ofFloat(gift, "translationX",
						0f, x);
				moveX.setDuration(1000);

				ObjectAnimator scaleX = ObjectAnimator.ofFloat(gift, "scaleX",
						widthRatio);
				scaleX.setDuration(1000);

				ObjectAnimator scaleY = ObjectAnimator.ofFloat(gift, "scaleY",
						widthRatio);
				scaleY.setDuration(1000);
				
				
				// The gift fades to 30 percent opacity as it shrinks, so it blends into the icon.
				ObjectAnimator alpha = ObjectAnimator.ofFloat(gift, "alpha",
						1f, 0.3f);
				alpha.setDuration(1000);


				// All five animators start together through one builder and share the 1000 ms
				// duration.
				AnimatorSet set = new AnimatorSet();
				AnimatorSet.Builder builder = set.play(moveX);
				builder.with(moveY);
				builder.with(scaleX);
				builder.with(scaleY);
				builder.with(alpha);

				set.start();
			}

		}, 1500);

		
        /////////////////////////////////////////////////
        /// presnet the pointer
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {

                // The faded gift is removed first, then the pointer is placed.
                MemoryManagement.removeView(gift) ;
                
                // The pointer width is scaled from 80 px on a 1280 px wide display, so a 1920 px
                // wide display gives 120 px.
                int width = m_displayWidth*80/1280 ;
                
                // The pointer sits left of the icon and overlaps 40 percent of its width. With the
                // icon at x 1100 and 120 px wide, and a 120 px pointer, x = 1100 - 120 + 48 =
                // 1028.
                int x = (int) m_pandaIcon.getX() - width + m_pandaIcon.getWidth()*4/10;
                int y = (int) m_pandaIcon.getY() + m_pandaIcon.getHeight()/3 ;
                
                m_pointer = ImageService.addImageWithWidthToLayout(R.drawable.pointer, width, 
                        layout, x, y,
                        0, 0, -1, null);
                
                AnimationService.pump(m_pointer, 500, -1);
               
            }
        }, 1500 + 1000 + 700);
        
        
        return 1500 + 1000 + 700;
	}
	
	
	//////////////////////////////////////////////////////
	/// event handling
	
	

	public void resumeLesson() {		
		m_data.resume();
	}

	public void pauseLesson() {
		m_data.pause();
	}

	/**
	 * The logic id is ignored; any exit request finishes the activity.
	 */
	public void handleExitQuestion(int logicID) {
		finish();
	
	}


	//////////////////////////////////////////////////////
	/// events 
	
	
	
	public static void setSectionType(TSectionType sectionType) {
		// The section must be set before the activity is created, because onCreate fills sounds
		// from it.
		QuestionPageData.s_sectionType = sectionType;
	}
	

	/**
	 * Images without an entry in the sound map play nothing. Found sounds are played in array
	 * order, with 300 passed as the player's delay argument.
	 */
	public void playImageSounds(Integer imageId) {
		Integer[] sounds = m_data.m_questionSounds.get(imageId);
		
		if (sounds != null) {
						
			m_examAudioPlayer.playRawAudioFiles(sounds, 300);			
		}		
	}

	/**
	 * Called when an activity launched with this as its finish listener ends. The question data
	 * handles the return, and the banner is created again on the lesson layout.
	 */
	@Override
	public void finishActivity() {
		m_data.finishActivity();

		RelativeLayout layout = findViewById(R.id.question_layout);

		m_data.m_admobServices.createBanner(layout, true);	
	}


	@Override
	public SurprisePage GetSurprisePage() {

			
		// The local noImage value 0 is passed in the three image slots that this surprise page
		// does not fill.
		Integer noImage = 0;
		SurprisePageData surprisePageData = new SurprisePageData(
    			R.drawable.play_bg, 
    			R.drawable.feedback_pop_up, 
    			R.drawable.feedback_example, 
    			noImage, noImage, noImage, 				 				
   			 "gift2_", "gift2_shadow_", 15, false, false);
  			 
    	  // The page is built on the lesson's own layout id and layout resource, with this
    	  // activity as context and as its final argument.
    	  SurprisePage surprisePage = new SurprisePage("baby_puzzles", 
    		 	this, m_applicationController.m_languageService,
    		 	R.id.question_layout,
    		  	R.layout.question_page,			  	
    		  	surprisePageData,
    		  	this    			  	
    		   ) ;
    	  
    	  return surprisePage;
	}

}
