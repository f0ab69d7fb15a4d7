/*
 * Runs the landscape, full-screen start activity, which has two screens built in turn into the
 * same main_layout: a home screen with animated, clickable scenery and a top row of buttons, and a
 * sections screen with a horizontally scrolling row of section icons, one of whose slots holds an
 * app ad view. onCreate builds the home screen, or the sections screen when the saved
 * m_onSectionsPage flag says that screen was showing. The play button moves to the sections screen
 * and its home button moves back. Clicking an unlocked section goes through AdsMediator, and
 * SectionClickAdListener.onClose starts BabyPuzzlesLesson after storing the chosen section on it
 * statically. Background music follows the lifecycle methods through the application controller,
 * and m_keepMusicWhenStoppingActivity lets the music carry on into the lesson.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.adsutils.AppAd;
import com.obdavik.tech.adsutils.AppAdsProvider;
import com.obdavik.tech.adsutils.ObdavikAppAddsPage;
import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.HorizontalPageScrollView;
import com.obdavik.tech.general.utils.IPageScrollListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.KidsFriendlyClickListener;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.monetization.AdsMediator;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;
import obdavik.smart.tech.baby.puzzles.services.CViewAnimationService;
import obdavik.smart.tech.baby.puzzles.services.GeneralServices;
import obdavik.smart.tech.baby.puzzles.services.ILesson.TSectionType;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Implements IPageScrollListener so the scroll view can call startScrollToPage, and
 * OnLanguageChangeListener so a language choice can refresh the flag button through
 * changeLanguage.
 */
public class BabyPuzzles extends Activity implements IPageScrollListener, OnLanguageChangeListener
{
	/**
	 * Array order sets each icon's place and id: the icon for m_sections[i - 1] gets id i and
	 * child index i - 1. With ADS_ICON fourth, the ad slot ends up with id 4.
	 */
	private final TSectionType [] m_sections = new TSectionType[] {TSectionType.ANIMALS,
			   TSectionType.LETTERS,
			   TSectionType.COLORS,
			   TSectionType.ADS_ICON,
			   TSectionType.FRUITS,
			   TSectionType.NUMBERS,
			   TSectionType.SHAPES,
			   TSectionType.VEGETABLES};

	private ImageView m_sun;
	private ImageView m_flower;
	private ImageView m_cloud;
		
	/**
	 * One-based id of the ad icon slot. It stays -1 until the sections screen is built.
	 */
	private int m_adsSectionId;
	protected AdsMediator m_adsMediator;

	private CApplicationController m_applicationController;
	private CExamAudioPlayer m_examAudioPlayer;
	private ObdavikAppAddsPage m_obdavikAdsPage;
	private Intent backgroundMusicService;
	/**
	 * Set to true just before the lesson activity starts, so that onPause, onStop and onDestroy
	 * leave the music alone. onStart resets it to false.
	 */
	private boolean m_keepMusicWhenStoppingActivity;
	private ImageView m_languageFlag;
	private ImageView m_animal;
	private int m_displayHeight;
	private ImageView m_moreApps;
	/**
	 * Tells which screen is showing. It is saved in the instance state bundle so the same screen
	 * comes back after recreation.
	 */
	private boolean m_onSectionsPage;
	/**
	 * Shared by two uses: addSectionIcon sets it to each index while building, and
	 * startScrollToPage then sets it to the page last scrolled to. The delayed pump checks it to
	 * drop stale scrolls.
	 */
	private int m_activeSection;
	private ImageView m_playImage;
	private int m_displayWidth;
	private int m_sectionsNumber;
	private HorizontalPageScrollView m_scrollView;
	private LanguageService m_languageService;
	private boolean m_isFirstPageActive;
	private AppAdsProvider m_appAdsProvider;
	private DisplayService m_displayService;
	private ImageView m_title;
	private ImageView m_train;
	private ImageView m_trainFace;

	/**
	 * Null until the sections screen is first built. updateAdIconSection returns early while it is
	 * null.
	 */
	private RelativeLayout m_sectionIconsLayout;

	private AnalyticsLogger m_analyticsLogger;

	private GeneralServices m_generalServices;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main_menu);
		
		// The controller singleton supplies the shared audio player and language service used
		// below.
		m_applicationController = CApplicationController.instance(this);
			
		m_displayService = new DisplayService(this);

		m_examAudioPlayer = m_applicationController.m_examAudioPlayer;
		
		m_languageService = m_applicationController.m_languageService;
			
		m_displayWidth = m_displayService.getWidth();
	
	    m_displayHeight = m_displayService.getHeight();
	
	    m_obdavikAdsPage = new ObdavikAppAddsPage(this, false);
	    
	    m_sectionIconsLayout = null;
	    
		m_sectionsNumber = m_sections.length;

		m_isFirstPageActive = true;
		 
	    m_analyticsLogger = new AnalyticsLogger(this);
	    
		m_adsMediator = AdsMediator.getInstance(this);

		m_generalServices = new GeneralServices(this);
		
		m_applicationController.onAppStart();
		
		m_adsSectionId = -1;
		
		// Each app ad is paired with an integer weight, 10 or 20, and the list is handed to
		// AppAdsProvider, which supplies the view shown in the ad slot.
		ArrayList<Pair<AppAd,Integer>> ads = new ArrayList<Pair<AppAd,Integer>>();
		Integer smallProbability = 10;
		Integer largeProbability = 20;
		ads.add(Pair.create(new AppAd("kids_brain_trainer",R.drawable.sec_ads_kbt,"brilliant.sari",this), smallProbability));
		ads.add(Pair.create(new AppAd("kids_dentist",R.drawable.sec_ads_dentist,"com.obdavik.tech.KidsDentist",this), smallProbability));
		ads.add(Pair.create(new AppAd("jobs",R.drawable.sec_ads_jobs,"com.obdavik.tech.Jobs",this), smallProbability));
		ads.add(Pair.create(new AppAd("owess",R.drawable.sec_ads_owiss,"com.obdavik.tech.OwisPuzzles.free",this),largeProbability));
		ads.add(Pair.create(new AppAd("preschool_1",R.drawable.sec_ads_pre_1,"obdavik.tech.families1",this),smallProbability));
		ads.add(Pair.create(new AppAd("princess_coloring",R.drawable.sec_ads_princess,"com.obdavik.tech.PrincessColoring",this), smallProbability));
		ads.add(Pair.create(new AppAd("pizza_mania",R.drawable.sec_ads_pizza,"com.obdavik.tech.PizzaMania",this),largeProbability));
		ads.add(Pair.create(new AppAd("fireman",R.drawable.sec_ads_fireman,"com.obdavik.tech.Fireman",this),largeProbability));
		ads.add(Pair.create(new AppAd("little_pet",R.drawable.sec_ads_little_pet,"com.obdavik.tech.doctor.animal",this),largeProbability));
		ads.add(Pair.create(new AppAd("car_care",R.drawable.sec_ads_wash_car,"com.obdavik.tech.car.care",this),largeProbability));
				
		// The ad view gets the same side as a section icon, so it fills the same square slot.
		int adSide = getSectionIconDimensions() ;

		m_appAdsProvider = new AppAdsProvider(ads, adSide, adSide, R.drawable.google_play_badge, this, m_applicationController.isFullVersion());

		m_onSectionsPage = false;
		
		// Read here as well as in onRestoreInstanceState, because that callback runs after
		// onCreate, too late to choose which screen is built.
		if (savedInstanceState != null)
		{
			m_onSectionsPage = savedInstanceState.getBoolean("onSectionsPage"); 
		}
		
		if (m_onSectionsPage)
		{
			m_isFirstPageActive = false;
			loadSectionPages(1);
		}
		else
		{
			loadMainMenu(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only logs the result; no result is acted on.
		Log.i("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  savedInstanceState.putBoolean("onSectionsPage", m_onSectionsPage);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  m_onSectionsPage = savedInstanceState.getBoolean("onSectionsPage");
	}

	/**
	 * Rebuilds the home screen in the shared layout. Clearing m_onSectionsPage first makes a later
	 * save restore the home screen. When loadMoreAppsPage is true, the more-apps page is loaded
	 * after the screen is built.
	 */
	private void loadMainMenu(boolean loadMoreAppsPage)
	{
		m_onSectionsPage = false;
		RelativeLayout contentView = findViewById(R.id.main_layout);
		// The previous screen's views are passed to unbindDrawables before this screen's views are
		// added to the same layout.
		MemoryManagement.unbindDrawables(contentView, true);
	    contentView.setBackgroundResource(R.drawable.first_bg);

	    addObjects(contentView);
	    
	    addPlayButton(contentView);
	    
	    addFlagButton(contentView);

	    addMoreAppsButton(contentView);
	    
	    addRateUsButton(contentView);

	    addMusicButton(contentView);

	    addSoundButton(contentView);

	    addMainMenuPurchaseButton(contentView);
	    
	    if (loadMoreAppsPage)
	    {
	    	m_generalServices.LoadMoreAppsPage(R.layout.main_menu);
	    }
	    
	}

	/**
	 * Scales with display width using integer division. On a 1920-wide display, 15 * 1920 / 1280 =
	 * 22.
	 */
	private int getMenuTopMargin() {
		return 15 * m_displayWidth / 1280;
	}

	private int getMenuSideMargin()
	{
		return 15 * m_displayWidth / 1280;
	}

	private int getMenuButtonWidth()
	{
		return 100 * m_displayWidth / 1280;
	}
	
    /**
     * Spreads the top buttons evenly between the side margins: 4 buttons, or 5 when the more-apps
     * button shows. At width 1280 with 100-wide buttons and 15 margins, 5 buttons give (1280 - 500
     * - 30) / 4 = 187 between buttons.
     */
    private int getIntbetweenMenuButtonsMargin()
    {
    	int buttonsNumber = 4;
    	if (m_generalServices.shallShowMoreAppsButton())
    	{
    		buttonsNumber++;
    	}
	    return (m_displayWidth - getMenuButtonWidth() * buttonsNumber - getMenuSideMargin() * 2) / (buttonsNumber - 1);
    }
    
    /**
     * The sound button takes slot 1, or slot 2 after the more-apps button. Its left edge is slot *
     * (gap + width) + side margin, so with 5 buttons at width 1280 it is 2 * 287 + 15 = 589.
     */
    private void addSoundButton(RelativeLayout contentView) 
    {
    	int width = getMenuButtonWidth();
    	int leftMargin = 1;
    	if (m_generalServices.shallShowMoreAppsButton())
    	{
    		leftMargin++;
    	}
    	
    	leftMargin = leftMargin * (getIntbetweenMenuButtonsMargin() + getMenuButtonWidth()) + getMenuSideMargin();

	    m_generalServices.AddSoundButton(contentView, R.drawable.sound_on, R.drawable.sound_off, width, leftMargin, getMenuTopMargin() );
    }


    /**
     * The music button takes slot 2, or slot 3 when the more-apps button takes slot 0.
     */
    private void addMusicButton(RelativeLayout contentView) 
    {
    	int width = getMenuButtonWidth();
    	int leftMargin = 2;
    	if (m_generalServices.shallShowMoreAppsButton())
    	{
    		leftMargin++;
    	}
    	
    	leftMargin = leftMargin * (getIntbetweenMenuButtonsMargin() + getMenuButtonWidth()) + getMenuSideMargin();

	    m_generalServices.AddMusicButton(contentView, R.drawable.music_on, R.drawable.music_off, width, leftMargin, getMenuTopMargin() );
    	
    }

    /**
     * Rate us takes the first slot, or the second when the more-apps button is shown.
     */
    private void addRateUsButton(RelativeLayout contentView) {

    	int width = getMenuButtonWidth();
    	int slot = m_generalServices.shallShowMoreAppsButton()?1:0;
    	int leftMargin = slot * (getIntbetweenMenuButtonsMargin() + getMenuButtonWidth()) + getMenuSideMargin();

    	
	    m_generalServices.AddRateUsButton(contentView, R.drawable.rate_us, width, leftMargin, getMenuTopMargin());
	    
	}
    
    /**
     * Centred horizontally: at width 1280 the left margin is (1280 - 100) / 2 = 590.
     */
    private void addSectionsPagePurchaseButton(RelativeLayout contentView)
    {
	    int width = getMenuButtonWidth();
	    
	    int leftMargin = (m_displayWidth - width)/2;
	    
		m_generalServices.AddRemoveAdsButton(contentView, R.drawable.purchased, width, leftMargin, getMenuTopMargin(), 0, 0, -1, null);
    }
    
    /**
     * Right-aligned by the ALIGN_PARENT_RIGHT rule with the side margin, so it sits opposite the
     * home button.
     */
    private void addSectionsPageSurpriseButton(RelativeLayout contentView)
    {
	    int width = getMenuButtonWidth();

	    m_generalServices.AddSurpriseButton(contentView, R.drawable.awards_button, width, 0, getMenuTopMargin(), getMenuSideMargin(), 0, RelativeLayout.ALIGN_PARENT_RIGHT, null, R.drawable.sections_bg_2, R.drawable.feedback_pop_up,R.drawable.feedback_example,"gift2_","gift2_shadow_",R.id.main_layout,R.layout.main_menu);
    }
    
    /**
     * Right-aligned with the side margin, so on the home screen it takes the last slot of the
     * evenly spread button row.
     */
    private void addMainMenuPurchaseButton(RelativeLayout contentView) {
    	
    	int width = getMenuButtonWidth();
    	
    	m_generalServices.AddRemoveAdsButton(contentView, R.drawable.purchased, width, 0, getMenuTopMargin(), getMenuSideMargin(), 0, RelativeLayout.ALIGN_PARENT_RIGHT, contentView);
	}


	private void addMoreAppsButton(RelativeLayout contentView)
    {
    	int width = getMenuButtonWidth();
	    int leftMargin = getMenuSideMargin();
	    
	    m_moreApps = m_generalServices.AddMoreAppsButton(contentView, R.layout.main_menu, width, leftMargin, this.getMenuTopMargin() );
	}

    /**
     * The view that takes clicks can differ from the one whose background animates; the train
     * passes its face. The background's tag works as a lock, 1 meaning free and 0 meaning busy,
     * and clicks while it is busy are ignored. The background must already carry an Integer tag
     * and an AnimationDrawable background, or the casts fail.
     */
    private void setObjectAnimationClickListener(ImageView object, final ImageView background, final int soundResourceId) {
    	object.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{
				Drawable backgroundAnimation = background.getBackground();
				final int FREE_TO_ANIMATE_TAG = 1;
				int currentTAG = (Integer)background.getTag();
				
				if (currentTAG != FREE_TO_ANIMATE_TAG)
				{
					return;
				}
				
				final AnimationDrawable backgroundAnimationDrawable = (AnimationDrawable) backgroundAnimation;
				// Assumes every frame lasts as long as frame 0: 10 frames of 100 ms give a 1000 ms
				// lock.
				long totalAnimationWaitTime = backgroundAnimationDrawable.getDuration(0) * backgroundAnimationDrawable.getNumberOfFrames();
				final int LOCKED_TAG = 0;
				background.setTag(LOCKED_TAG);
				// AnimationDrawable.start does nothing while the animation is already running, so
				// stopping it first makes every click replay from the first frame.
				backgroundAnimationDrawable.stop();
				backgroundAnimationDrawable.start();
				if (soundResourceId != 0)
				{
					// With a sound, the lock lasts for the longer of the two: a 1500 ms sound over
					// a 1000 ms animation keeps the object locked for 1500 ms.
					m_examAudioPlayer.playRawAudioFile(soundResourceId);
					// wait for whichever is longer: the sound or the animation
					totalAnimationWaitTime = Math.max(m_examAudioPlayer.getRawFileLength(soundResourceId), totalAnimationWaitTime);
				}
				// Unlocking later, rather than at once, keeps repeated taps from restarting the
				// animation and sound mid-play.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						background.setTag(FREE_TO_ANIMATE_TAG);
					}
				}, totalAnimationWaitTime);
			}
		});
    }

	/**
	 * Later views draw on top, so the order of these calls sets the layering. One second after the
	 * screen is built, a random object among cloud, sun and flower is clicked automatically to
	 * show the scene moving.
	 */
	private void addObjects(RelativeLayout contentView)
	{
		// add train animation button
		// add sun clickable button
		// add cloud clickable button
		// add flowers button

		addTrain(contentView);
		addSun(contentView);
		addCloud(contentView);
		addFlowers(contentView);
    	new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
				View clickableObject = getClickableObject();
				clickableObject.performClick();
			}
		}, 1000);
	}
	
	private View getClickableObject()
	{
		View [] clickableObjects = new View[]{m_cloud, m_sun, m_flower};
		// The random value is used as one-based, from 1 to the length, and is shifted down by one
		// to index the array.
		return clickableObjects[RandomService.rand(1, clickableObjects.length) - 1];
	}
	
	private void addSun(RelativeLayout contentView)
	{
		// Placed by fractions of the display: at 1280x768 the sun is 200 wide at x 1050, y 12.
		int sunXPos = 1050 * m_displayWidth / 1280;
		int sunYPos = 12 * m_displayHeight / 768;
		int sunWidth = 200 * m_displayWidth / 1280;
		m_sun = ImageService.addImageWithWidthToLayout(R.drawable.sun_01, sunWidth, contentView, sunXPos, sunYPos, 0, 0, -1, null);
		m_sun.setBackgroundResource(R.drawable.sun_animation);
		final int FREE_TO_ANIMATE_TAG = 1;
		m_sun.setTag(FREE_TO_ANIMATE_TAG);
		setObjectAnimationClickListener(m_sun,m_sun,R.raw.emn_3_sound);
	}
	
	private void addCloud(RelativeLayout contentView)
	{
		
		int cloudXPos = 34 * m_displayWidth / 1280;
		int cloudYPos = 75 * m_displayHeight / 768;
		int cloudWidth = 320 * m_displayWidth / 1280;
		m_cloud = ImageService.addImageWithWidthToLayout(R.drawable.clowd_00001, cloudWidth, contentView, cloudXPos, cloudYPos, 0, 0, -1, null);
		m_cloud.setBackgroundResource(R.drawable.cloud_animation);
		final int FREE_TO_ANIMATE_TAG = 1;
		m_cloud.setTag(FREE_TO_ANIMATE_TAG);
		setObjectAnimationClickListener(m_cloud,m_cloud, R.raw.rain_05_01);
	}
	
	private void addTrain(final RelativeLayout contentView)
	{
		
		// The train is right- and bottom-aligned by subtracting its size from the display size. At
		// width 1280 it is 1121 wide at x = 159.
		int trainWidth = 1121 * m_displayWidth / 1280;
		int trainHeight = ImageService.getScalledHeight(this,R.drawable.train,trainWidth);
		int trainXPos = m_displayWidth - trainWidth;
		int trainYPos = m_displayHeight - trainHeight;
		m_train = ImageService.addImageWithWidthToLayout(R.drawable.train, trainWidth, contentView, trainXPos, trainYPos, 0, 0, -1, null);

		// The face sits at fixed fractions of the train image's size, so it tracks the train on
		// any display. At width 1280 its x is 159 + 268 = 427.
		int trainFaceXPos = trainXPos + 268 * trainWidth / 1121;
		int trainFaceYPos = trainYPos + 2685 * trainHeight / 6390;
		int trainFaceWidth = 84 * m_displayWidth / 1280;
		m_trainFace = ImageService.addImageWithWidthToLayout(R.drawable.train_0, trainFaceWidth, contentView, trainFaceXPos, trainFaceYPos, 0, 0, -1, null);
		m_trainFace.setBackgroundResource(R.drawable.train_animation);
		final int FREE_TO_ANIMATE_TAG = 1;
		m_trainFace.setTag(FREE_TO_ANIMATE_TAG);

		// A click anywhere on the train animates only the face and plays the train sound.
		setObjectAnimationClickListener(m_train,m_trainFace,R.raw.train_coming_01);
	}
	
    /**
     * Three parallel arrays read with one shared random index, so they must keep the same length
     * and order. The first image also sets the animal's size for every animal.
     */
    Integer [] m_animals = new Integer[] { R.drawable.cow_1,    R.drawable.rabbit_1,    R.drawable.giraff_1,     R.drawable.cat_1};
    Integer [] m_animalsAnimation = new Integer[] {R.drawable.cow_animation, R.drawable.rabbit_animation, R.drawable.giraff_animation, R.drawable.cat_animation};
    Integer [] m_animalSounds = new Integer[] {R.raw.goat_sound,    R.raw.rabbit_sound,       R.raw.girrafe_sound,    R.raw.cat_sound};
		
	/**
	 * The animal sits hidden under the flowers. A click picks an animal, which rises and drifts
	 * left for 1.5 s; 2 s after the click its frame animation and sound start, and after a further
	 * 2 s it sinks back over 1.5 s. The flower unlocks 3.5 s after the sound starts, exactly when
	 * the descent ends, 5.5 s after the click.
	 */
	private void addFlowers(RelativeLayout contentView)
	{       
		int flowerWidth = 234 * m_displayWidth / 1280;
		int flowerX = m_displayWidth - flowerWidth;
		int flowerY = 0;
		
		int animalWidth = 150 * m_displayWidth / 1280;
		int animalHeight = ImageService.getScalledHeight(this, m_animals[0], animalWidth);
		// Lines up the animal's right edge with the flowers' right edge: at width 1280, flowerX is
		// 1046 and animalX is 1046 + 84 = 1130.
		int animalX = flowerX + (flowerWidth - animalWidth);
		int animalY = m_displayHeight;
		
		// Rises 120% of its own height and drifts a third of that left: a 200-high animal moves
		// 240 up and 80 left.
		final int animalMoveTopMargin = animalHeight * 120/100;

		// The bottom offset is -animalHeight, and y is the screen height, so the animal starts
		// hidden below the bottom edge. It is added before the flower so the flower is
		// drawn over it.
		m_animal = ImageService.addImageWithWidthToLayout(m_animals[0], animalWidth, contentView, animalX, animalY,0,-animalHeight, -1, null);
		// Added after the animal so the flowers are drawn over it. The bottom-alignment rule
		// places it, and flowerY stays 0.
		m_flower = ImageService.addImageWithWidthToLayout(R.drawable.flowers, flowerWidth, contentView, flowerX, flowerY, 0, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, contentView);
	
		final int FREE_TO_ANIMATE_TAG = 1;
		m_flower.setTag(FREE_TO_ANIMATE_TAG);
		m_flower.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View flower)
			{
				int currentTAG = (Integer)flower.getTag();
				
				if (currentTAG != FREE_TO_ANIMATE_TAG)
				{
					return;
				}
				
				final int LOCKED_TAG = 0;
				flower.setTag(LOCKED_TAG);
				int rand = RandomService.rand(1, m_animals.length);				
				
				final int animalAnimation = m_animalsAnimation[rand - 1];
				final int animalSound = m_animalSounds[rand - 1];
				
		    	m_animal.setBackgroundResource(animalAnimation);		    	
		    	m_animal.setRotation(-20);

		    	ObjectAnimator animation = ObjectAnimator.ofFloat(
		    		    		m_animal, "translationY", 0, -animalMoveTopMargin);
		    		    	
		    	ObjectAnimator animation2 = ObjectAnimator.ofFloat(
		    		    		m_animal, "translationX", 0, -animalMoveTopMargin/3);
		    		    	
		    	animation.setDuration(1500);
		    	animation2.setDuration(1500);
		    	animation.start();
		    	animation2.start();
		    	
		    	new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						// The background is set again and cast here because the frame animation
						// has to be restarted from its first frame at the top of the rise.
						m_animal.setBackgroundResource(animalAnimation);
						AnimationDrawable backgroundAnimationDrawable = (AnimationDrawable) m_animal.getBackground();
						backgroundAnimationDrawable.stop();
						backgroundAnimationDrawable.start();
						m_examAudioPlayer.playRawAudioFile(animalSound);
						
				    	ObjectAnimator animation = ObjectAnimator.ofFloat(
				    		    		m_animal, "translationY", -animalMoveTopMargin, 0);
				    	ObjectAnimator animation2 = ObjectAnimator.ofFloat(
				    		    		m_animal, "translationX", -animalMoveTopMargin/3, 0);
				    		    	
				    	animation.setDuration(1500);
				    	// The 2000 ms start delay holds the animal up while its animation and
				    	// sound play before it sinks.
				    	animation.setStartDelay(2000);
				    	animation2.setDuration(1500);
				    	animation2.setStartDelay(2000);
				    	animation.start();
				    	animation2.start();

				    	new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								flower.setTag(FREE_TO_ANIMATE_TAG);
							}
						}, 3500);
				    	
					}
				}, 2000);
				
			}
		});
	}	
		
	/**
	 * The flag button sits at the bottom left, with a margin of a quarter of its width: at width
	 * 1280 it is 120 wide with a 30 margin.
	 */
	private void addFlagButton(RelativeLayout contentView)
	{
	    int flagWidth = getSettingsButtonWidth();
	    int horizontalMargin = getSettingsButtonTopMargin();
	    int verticalMargin = horizontalMargin;
	    
	    m_languageFlag = ImageService.addImageWithWidthToLayout(m_languageService.getCurrentLanguageFlagIcon(), flagWidth, contentView, horizontalMargin, 0, 0, verticalMargin, RelativeLayout.ALIGN_PARENT_BOTTOM, null);
	    
        m_languageFlag.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>()
        {
			public Void call()
			{
				m_analyticsLogger.logEvent("settings","select","flag");
				
				FlagDialog flagDialog = new FlagDialog(BabyPuzzles.this,BabyPuzzles.this);
				
				// The flags board is 881 / 1280 of the display width, so 881 on a 1280-wide
				// display.
				int flagsPageWidth = 881 * m_displayWidth / 1280;
				
				flagDialog.loadFlagsPopUp(R.drawable.flags_board, R.drawable.selected_flag, flagsPageWidth, 4);
				
			    return null;
	      }
        }));
	    
	}

	private int getSettingsButtonTopMargin()
	{
		return getSettingsButtonWidth()/4;
	}


	private int getSettingsButtonWidth()
	{
		return 120 * m_displayWidth / 1280;
	}


	private int getPlayWidth()
	{
		return 120 * m_displayWidth / 1280;
	}
	
	/**
	 * Pulses the play button between 1 and 1.13 scale around its centre, once per second, without
	 * end. The pivot is width / 2 in pixels because the button is a width-by-width square.
	 */
	private void addPlayAnimation()
	{
		
		 final int width = getPlayWidth();
		
		 Interpolator interpolator = new Interpolator() {

		        @Override
		        public float getInterpolation(float percentage) {

		            // In the first third the curve rises fast to 1 at 0.25 and falls to sin(2π/3)
		            // ≈ 0.866. The second branch starts at that same value and decays to sin(π) =
		            // 0 at the end, so each repeat starts from scale 1 without a jump.
		            if (percentage < 0.33333333f)
		               return (float)Math.sin(Math.PI * percentage * 2);
		            else
		               return (float)Math.sin(Math.PI * (percentage + 1)/ 2);
		        }

		    };
		    
		    ScaleAnimation animation = new ScaleAnimation(1, 1.13f, 1, 1.13f, width/2, width/2);
		    animation.setRepeatCount(Animation.INFINITE);
		    animation.setDuration(1000);
		    animation.setInterpolator(interpolator);
		    // Clearing first keeps each rebuild of the home screen from leaving an older animation
		    // on the new button.
		    m_playImage.clearAnimation();
		    m_playImage.startAnimation(animation);
	}

	private void addPlayButton(RelativeLayout contentView)
	{
		int width = getPlayWidth();
		
		m_playImage = new ImageView(this);
		// Ids given to views in this layout (11 here, and 12 to 14 for the sections screen) must
		// stay distinct so RelativeLayout rules resolve to the right view.
		m_playImage.setId(11);
		
		m_playImage.setBackgroundResource(R.drawable.play_btn);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		 
		contentView.addView(m_playImage, layoutParams);
		addPlayAnimation();
		
		// The pulse and the more-apps animation stop before the layout is replaced by the sections
		// screen.
		m_playImage.setOnClickListener(new KidsFriendlyClickListener(new Callable<Void>()
        {
			public Void call()
			{
				m_examAudioPlayer.playSimpleClickSound(); 
				m_playImage.clearAnimation();
				clearMoreAppsAnimation();
				 
			    m_isFirstPageActive = false;
			    m_analyticsLogger.logEvent("buttons","play","");
			    
			    loadSectionPages(1);
			    
			    return null;
	      }
        }));		
		
   }
	
	private void clearMoreAppsAnimation()
	{
		if (m_moreApps != null)
		{
			m_moreApps.clearAnimation();	
		}
	}

	/**
	 * Brings music in line with the user's setting each time the activity becomes visible. It also
	 * clears the hand-off flag left by a previous lesson launch.
	 */
	@Override
	protected void onStart() 
	{
	    super.onStart();
	    if (m_applicationController.isMusicEnabled())
	    {
	    	m_applicationController.turnMusicOn(false);
	    }
	    else
	    {
	    	m_applicationController.turnMusicOff();
	    }
	    m_keepMusicWhenStoppingActivity = false;
	  }
  
	 @Override
	protected void onStop()
	{
		super.onStop();
		
		m_isFirstPageActive = false;
		// Music stops only when the activity is finishing and not handing off to the lesson. An
		// ordinary stop, such as going to the background, leaves it to onPause.
		if (!m_keepMusicWhenStoppingActivity && isFinishing() )
		{
	    	m_applicationController.stopMusic();
		}
	}
 
	@Override
	 protected void onDestroy()
	 {
		super.onDestroy();
	    	
	    if (!m_keepMusicWhenStoppingActivity  && isFinishing() )
	    {
	    	m_applicationController.stopMusic();
	    }
	 }
	 
	/**
	 * Hides the system bars again, restarts music if enabled, and refreshes the ad slot so a
	 * different ad view may show after returning from another screen.
	 */
	@Override
	public void onResume()
	{
	    super.onResume();
	    ViewService.hideSystemUI(this);
	    if (m_applicationController.isMusicEnabled())
	    {
	    	m_applicationController.turnMusicOn(true);
	    }
	    updateAdIconSection();
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {ViewService.hideSystemUI(this);}
	}
  
	/**
	 * The ad slot's child index is its id minus one, because addSectionIcon inserts icon i at
	 * index i - 1. While m_adsSectionId is still -1, getChildAt(-2) returns null and the method
	 * returns.
	 */
	private void updateAdIconSection()
	{
		if (m_sectionIconsLayout == null || m_appAdsProvider == null)
		{
			return;
		}
		
		RelativeLayout adIconLayout = (RelativeLayout)m_sectionIconsLayout.getChildAt(m_adsSectionId - 1);
		if (adIconLayout == null)
		{
			return;
		}
		
		adIconLayout.removeAllViews();
		final View appIcon = m_appAdsProvider.getAppAd();
		adIconLayout.addView(appIcon);
	}
	
	@Override
	 public void onPause()
	 {
	    super.onPause();
	    // Skipped when handing off to the lesson, so music carries on across the switch.
	    if (!m_keepMusicWhenStoppingActivity)
	    {
	    	m_applicationController.pauseMusic();
	    }
	 }
	
	/**
	 * In the free version the controller decides whether this back press shows the more-apps page
	 * instead of leaving. Once shown, it is recorded and the activity stays open. Otherwise the
	 * default handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		if (m_obdavikAdsPage != null && !m_applicationController.isFullVersion())
		{
			if (m_applicationController.shallShowObdavikAdOnBack())
			{
				m_analyticsLogger.logEvent("on_back_more_apps");
				m_obdavikAdsPage.Load(R.layout.main_menu, this);
				m_applicationController.obdavikAdWasShownOnBack();
				return;
			}
			else
			{
				m_analyticsLogger.logEvent("on_back_no_more_apps");
			}
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Gives direct access to the default back handling, skipping the more-apps check in
	 * onBackPressed.
	 */
	protected void originalOnBackPressed() 
	{
		super.onBackPressed();
	}

	/**
	 * The home icon at the top left returns to the home screen. It also opens the more-apps page
	 * in the free version once more than 60 minutes have passed since installation.
	 */
	private void addBackButton(RelativeLayout contentView)
	{
		int width = getMenuButtonWidth();
 
	    int margin = getMenuSideMargin();
	    
	    ImageView backButton = ImageService.addImageWithWidthToLayout(R.drawable.home, width, contentView,margin, margin, 0, 0, -1, null);
		
	    
	    backButton.setOnClickListener(new View.OnClickListener()
        {		
			public void onClick(View v)
			{
				m_examAudioPlayer.playClickExit();
				boolean moreApps = !m_applicationController.isFullVersion() && m_applicationController.GetMinutesSinceInstallation() > 60;
				loadMainMenu(moreApps);
			}
		});
	}
	
	/**
	 * Out-of-range pages, outside 1 to the section count, leave the layout untouched. The screen
	 * splits into a 25% header, a 70% middle and a footer with the rest: at height 768 these are
	 * 192, 537 and 39.
	 */
	private void loadSectionPages(int currentPage)
	{
		int sectionCounts = m_sections.length;
		
		if (currentPage < 1 || currentPage > sectionCounts)
		{
			return;
		}
		
		m_onSectionsPage = true;
		
	    RelativeLayout contentView = findViewById(R.id.main_layout);
	    MemoryManagement.unbindDrawables(contentView, false);
	    
	    contentView.setBackgroundResource(R.drawable.sections_bg_2); 

	    int contentWidth = m_displayService.getWidth();
	    int contentHeight = m_displayService.getHeight();
	    
		int mainLayoutHeight = contentHeight * 70/100;
		int headerHeight = contentHeight * 25/100;
	    
	    RelativeLayout header = new RelativeLayout(this);
	    
	    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
	    header.setId(12);
	    
	    RelativeLayout mainLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mainLayoutHeight);
	    // Each id is set before getId is read for the BELOW rule; read in the other order, the
	    // rule would point at no view.
	    mainLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
	    mainLayout.setId(13);

	    RelativeLayout footer = new RelativeLayout(this);
	    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, contentHeight - mainLayoutHeight - headerHeight);
	    footerParams.addRule(RelativeLayout.BELOW, mainLayout.getId());
	    footer.setId(14);
	    
	    contentView.addView(header, headerParams);
	    contentView.addView(mainLayout, mainLayoutParams);
	    contentView.addView(footer, footerParams);
	    
	    addBackButton(contentView);
	    
	    addSectionsPagePurchaseButton(contentView);

	    addSectionsPageSurpriseButton(contentView);

		// At 1280x768 the icon side is 499, the free space is 1280 - 748 = 532, the margin is 177,
		// and each item is 676 wide. The scroll content is then 676 * 8 + 354 = 5762 wide.
		int iconSide = getSectionIconDimensions();
		 
		int freeSpace = (contentWidth) - iconSide*3/2;
		int iconMargin = freeSpace/3;
		 
		int itemWidth = iconSide + iconMargin;
		
		HorizontalPageScrollView scrollView = new HorizontalPageScrollView(this, this, sectionCounts, itemWidth);
	    
		int scrollViewWidth = itemWidth * sectionCounts + iconMargin*2;
	    
	    RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(scrollViewWidth, mainLayoutHeight);
        scrollView.setHorizontalScrollBarEnabled(false);
	    // Centres the icons vertically in the middle band: (537 - 499) / 2 = 19 at height 768.
	    int iconTopMargin = (mainLayoutHeight - iconSide) /2;
	    m_sectionIconsLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams sectionIconsLayoutParams = new RelativeLayout.LayoutParams(scrollViewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
	    scrollView.addView(m_sectionIconsLayout, sectionIconsLayoutParams);

	    RelativeLayout prevSectionIcon = null;

	    // Icons are built left to right. Each is placed RIGHT_OF the one before by id, and the
	    // first has no anchor.
	    for (int i = 1; i <= sectionCounts; ++i)
	    {
	    	prevSectionIcon = addSectionIcon(i, prevSectionIcon, iconSide, iconMargin, iconTopMargin);
		}
	    
	    mainLayout.addView(scrollView,scrollViewParams);
	    
	    // Pumps the requested page's icon once the scroll has had time to settle.
	    startScrollToPage(currentPage);
	}

	/**
	 * Also sets m_activeSection to i as a side effect. The icon is inserted at index i - 1, so
	 * calls must go in order 1..n for that index to be the current end of the child list.
	 */
	private RelativeLayout addSectionIcon(int i, RelativeLayout prevSectionIcon, int iconSide, int iconMargin, int iconTopMargin)
	{
		m_activeSection = i;
    	
        RelativeLayout sectionIcon = new RelativeLayout(this);
        RelativeLayout.LayoutParams sectionIconParams = new RelativeLayout.LayoutParams(iconSide, iconSide);
        TSectionType sectionType = m_sections[i - 1];
        Integer sectionIconId = getSectionIcon(sectionType);
        sectionIcon.setId(i);

	    if (prevSectionIcon != null)
	    {
	    	sectionIconParams.addRule(RelativeLayout.RIGHT_OF,prevSectionIcon.getId());
	    }   
	    
	    // The first icon gets a double left margin and the last a double right margin, so the ends
	    // of the row have extra space.
	    int leftMargin =  (prevSectionIcon == null)?(2 * iconMargin):iconMargin;
	    sectionIconParams.setMargins(leftMargin, iconTopMargin, (i == m_sections.length?(2*iconMargin):0) , iconTopMargin);
	    
	    if (sectionType != TSectionType.ADS_ICON)
	    {
		    final boolean isForPurchase = m_applicationController.isSectionForPurchase(sectionType);
		    
	        sectionIcon.setBackgroundResource(sectionIconId);
			 
		    if (isForPurchase)
		    {
	        	// The lock overlay is sized and placed by fractions of the icon: with a side of
	        	// 499 it is 99 wide, 200 from the left and 307 from the top.
	        	int width = iconSide * 129 /650;
	        	int leftPadding = (iconSide - width) / 2;
	        	int topPadding = iconSide * 400 /650; 
			    ImageService.addImageWithWidthToLayout(R.drawable.lock, width, sectionIcon, leftPadding, topPadding ,0,0, -1, null);
		    }
	        
	        sectionIcon.setOnClickListener(new OnClickListener() {
				
	        	// Copied into the listener so each icon keeps its own section for the click.
	        	private final TSectionType section = sectionType;
				
	        	public void onClick(View v) 
				{
					m_examAudioPlayer.playClickSectionIcon();
	            	if (isForPurchase)
	            	{
	            		loadPurchasePopUp();
	            	}
	            	else
	            	{
	            		// The mediator gets either 0 or 100 as the chance of showing a full-page
	            		// ad, and the lesson opens from the listener's onClose rather than from
	            		// this click.
	            		int percentageProbability = getSectionClickShowAdPercentage();
	            		
	            		SectionClickAdListener adListener = new SectionClickAdListener(this.section);
	            		m_adsMediator.randomlyLoadFullPageAd(adListener, percentageProbability);
	            	}
				}
	       });
	    }
	    else
	    {
	    	// Records which slot holds the ad so updateAdIconSection can swap its view later.
	    	m_adsSectionId = m_activeSection;
			final View appIcon = m_appAdsProvider.getAppAd();
			sectionIcon.addView(appIcon);
	    }
	    m_sectionIconsLayout.addView(sectionIcon, (m_activeSection - 1), sectionIconParams);
		
		return sectionIcon;
	}
	
    /**
     * The section goes to BabyPuzzlesLesson through a static setter before the lesson activity
     * starts.
     */
    private class SectionClickAdListener implements FullPageAdListener
    {
        private TSectionType m_sectionType;

        public SectionClickAdListener(TSectionType section) {
            this.m_sectionType = section;
        }

        @Override
        public void onClose() {

        	clearMoreAppsAnimation();
            BabyPuzzlesLesson.setSectionType(m_sectionType);            
			// Set before startActivity so this activity's coming onPause and onStop see it and
			// leave the music playing.
			m_keepMusicWhenStoppingActivity = true;
			Intent gameActivity = new Intent(BabyPuzzles.this, BabyPuzzlesLesson.class);
			startActivity(gameActivity);
        }

        @Override
        public void onOpen() {
        }
    }

    /**
     * Returns 0 until the controller counts at least one correct image match, then 100. It is
     * protected, so subclasses can change the rule.
     */
    protected int getSectionClickShowAdPercentage()
    {
        int percentageProbability = 0;

        if (m_applicationController.getCorrectImageMatches() > 0)
        {
        	percentageProbability = 100;
        }
        return percentageProbability;
    }
    
	/**
	 * Shows a dimmed, transparent dialog with the buy image, which grows from scale 0 to 1 over
	 * 1000 ms. Tapping the image starts the purchase and closes the dialog. A touch on the
	 * surrounding full-size layout closes it, because the image takes its own clicks before the
	 * parent's touch listener sees them.
	 */
	protected void loadPurchasePopUp()
	{
		m_analyticsLogger.logEvent("purchase_popup_loaded");
		int contentWidth = m_displayService.getWidth();
	    int contentHeight = m_displayService.getHeight();
	   
		
		final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.main_menu);
				
		RelativeLayout parentLayout = new RelativeLayout(this);
		
		// Forcing left-to-right keeps the centred layout unmirrored when a right-to-left language
		// is active.
		parentLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(contentWidth, contentHeight);
		
		// 900 / 1280 of the content width, so 900 on a 1280-wide display.
		int imageWidth = 900 * contentWidth / 1280;
		
		final ImageView buyImage = ImageService.addImageWithWidthToLayout(m_languageService.image("buy_pop_up"), imageWidth, parentLayout, 0,0,0,0, RelativeLayout.CENTER_IN_PARENT, null);
		
		CViewAnimationService.scaleAnimation(buyImage, 0, 1, 0, 1, 1000, 0);
		
		final BabyPuzzles context = this;
		buyImage.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				m_applicationController.purchaseFullVersion((Activity)context);
				dialog.dismiss();
				
			}
		});
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
		lp.dimAmount=0.6f;  
		dialog.getWindow().setAttributes(lp);  
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.addContentView(parentLayout, layoutParams);
		parentLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				dialog.dismiss();
				return true;
			}
		});
		
	    dialog.show();
	}
	
	/**
	 * Returns 0 for ADS_ICON and any other section not listed; the ad slot never calls this for
	 * its background.
	 */
	private Integer getSectionIcon(TSectionType section)
	{
		switch (section) 
		{
			case LETTERS:
				return R.drawable.sec_letters;
			case NUMBERS:
				return R.drawable.sec_numbers;
			case SHAPES:
				return R.drawable.sec_shapes;
			case COLORS:
				return R.drawable.sec_colors;
			case ANIMALS:
				return R.drawable.sec_animals;		
			case FRUITS:
				return R.drawable.sec_fruits;
			case VEGETABLES:
				return R.drawable.sec_veg;
			default:
				return 0;
		}
	}
	
	/**
	 * The square side fits both 45% of the width and 65% of the height: at 1280x768, min(576, 499)
	 * = 499.
	 */
	private int getSectionIconDimensions()
	{
		int width = 45 * m_displayWidth / 100;
		int height = 65 * m_displayHeight / 100;
		return Math.min(width, height);
	}

	@Override
	public void startScrollToPage(final int scrolledToSection)
	{
		m_activeSection = scrolledToSection;
		final int TIME_TO_MOVE_TO_PAGE = 400;

		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
					if (isFinishing())
					{
					return;
					}
					
					if (m_activeSection != scrolledToSection)
					{
						return;
					}
					
					// The page number is one-based and the child index is zero-based, matching the
					// insertion order in addSectionIcon.
					View sectionIcon = m_sectionIconsLayout.getChildAt(m_activeSection - 1);		
	
					if (sectionIcon == null)
					{
						return;
					}
					
					int blinkDuration = 600;
					AnimationService.pump(sectionIcon, blinkDuration, 0);			
			}
		}, TIME_TO_MOVE_TO_PAGE);
	}

	@Override
	public void changeLanguage() 
	{
		Integer currentLanguageIcon = m_languageService.getCurrentLanguageFlagIcon();
		m_languageFlag.setBackgroundResource(currentLanguageIcon);
	}
}
