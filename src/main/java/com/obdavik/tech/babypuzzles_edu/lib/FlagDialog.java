/*
 * Builds a dimmed pop-up dialog that shows the language flags as a grid of square cells over a
 * scaled background image. The constructor caches the display size and the language service from
 * the application controller. Each call to loadFlagsPopUp creates a new dialog. It moves the
 * current language's flag to the first cell and highlights it. Clicking a flag moves the
 * highlight, sets that language, notifies the listener and dismisses the dialog.
 */
package com.obdavik.tech.babypuzzles_edu.lib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;

import obdavik.smart.tech.baby.puzzles.services.CApplicationController;

public class FlagDialog {
	
	private Activity m_context;
	private int m_displayWidth;
	private int m_displayHeight;
	private LanguageService m_languageService;
	/**
	 * Tracks the highlighted cell background so the next click can clear it.
	 */
	private OnLanguageChangeListener m_languageChangeListener;
	
	private RelativeLayout m_currflagBG;
	
	public FlagDialog(Activity sender, OnLanguageChangeListener langChangeListener) {
		m_context = sender;
		DisplayService dispService = new DisplayService(m_context);
		m_displayWidth = dispService.getWidth();
		m_displayHeight = dispService.getHeight();
		m_languageService = CApplicationController.instance(m_context).m_languageService;		
		m_languageChangeListener = langChangeListener;
	}

	/**
	 * maxflagsPerRow must be positive, because it is used as a divisor below.
	 */
	public void loadFlagsPopUp(Integer baseBgResId, Integer flagSelectionBg, int maxWidth, int maxflagsPerRow){
		final Dialog dialog = new Dialog(m_context);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.main_menu);
		
		RelativeLayout baseBg = new RelativeLayout(m_context);
		baseBg.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		
		//start Base background section
		int containerWidth = ImageService.getScalledWidth(m_context, baseBgResId, m_displayHeight*90/100);
		// The width comes from ImageService for 90% of the display height and is capped at
		// maxWidth. The height is then recomputed from the capped width.
		if(maxWidth <= containerWidth)
			containerWidth = maxWidth;
		int containerHeight = ImageService.getScalledHeight(m_context, baseBgResId, containerWidth);
		ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(	
													containerWidth,
													containerHeight);
        
        baseBg.setBackgroundResource(baseBgResId);
        										
		//draw flags container layout
        RelativeLayout flagsContainer = new RelativeLayout(m_context);
        								
        // The flag area takes 95% of the background's width and 83% of its height.
        int flagsContainerWidth = containerWidth*95/100;
        int flagsContainerHeight = containerHeight*83/100;
        Log.i("", "flags layout; width = "+flagsContainerWidth+"; height = "+flagsContainerHeight);
        
		RelativeLayout.LayoutParams flagsContainerLp = 
				new RelativeLayout.LayoutParams(
												flagsContainerWidth, 
												flagsContainerHeight);
		// The flag area is centred horizontally, and 93/106 of the spare height goes above it. For
		// example, a height of 600 gives a 498-high area, 102 spare, and a top margin of 89.
		flagsContainerLp.setMargins((containerWidth - flagsContainerWidth)/2, 
									(containerHeight - flagsContainerHeight)*93/106, 
									0, 
									0);

        baseBg.addView(flagsContainer, flagsContainerLp);
		//end Base background section
        
		//paint flags into the flags container
        Integer[] flags = m_languageService.getFlags();

        /*-----swaping flags------*/
        swap(flags, 0, m_languageService.getCurrentflagIndex());
        /*-----swaping flags------*/
        
        
		int rows = flags.length / maxflagsPerRow + ((flags.length % maxflagsPerRow > 0)? 1 : 0);
		// rows is a ceiling division: 7 flags at 3 per row give 2 + 1 = 3 rows. An empty flag list
		// gives 0 rows, and dividing by it here throws ArithmeticException.
		int rowHeight = flagsContainerHeight/rows;
		int flagWidth = flagsContainerWidth/maxflagsPerRow;
		int flagHeight = rowHeight; 
		int minDim = (flagWidth < flagHeight) ? flagWidth : flagHeight;
		// Cells are square, at 95% of the smaller of column width and row height. For example, a
		// 570x498 area with 3 per row and 3 rows gives 190 and 166, so flagDim is 157.
		int flagDim = minDim * 95 / 100;
		
		//row iteration
		LinearLayout previousRow = null;
		LinearLayout flagsRow = null;
		for (int i = 0; i < rows; i++) {
			flagsRow = new LinearLayout(m_context);
			// Distinct ids let each following row be placed BELOW this one.
			flagsRow.setId(100+i);
			RelativeLayout.LayoutParams rowLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, rowHeight);
			// Leftover row width is split into maxflagsPerRow + 1 gaps. With the example, (570 -
			// 471) / 4 = 24, applied as each cell's left margin and the row's right padding. The
			// vertical padding is (166 - 157) / 2 = 4.
			int hPadding = (flagsContainerWidth-(flagDim*maxflagsPerRow))/(maxflagsPerRow + 1);
			flagsRow.setPadding(0, 0, hPadding, 0);
			int vPadding = (rowHeight-flagDim)/2;
			
			//flag iteration
			for (int j = 0; j < maxflagsPerRow; j++) {
				// This stops the last row early when flags do not fill it.
				if(i*maxflagsPerRow + j == flags.length) break;
				
                final Integer flagThumbId = flags[i*maxflagsPerRow + j];
                final RelativeLayout flagBG = new RelativeLayout(m_context);
                
				LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(flagDim, flagDim);
	            flagLp.setMargins(hPadding, vPadding, 0, vPadding);
	            
	            final ImageView flag = new ImageView(m_context);					
	            flag.setImageResource(flagThumbId);
	            
	            // After the swap, index 0 holds the current language, so its cell is highlighted
	            // first.
	            if(i*maxflagsPerRow + j == 0){
	            	flagBG.setBackgroundResource(flagSelectionBg);
	            	m_currflagBG = flagBG;
	            }
	                
	            flag.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View view) {
	        			// The old highlight is cleared before the new one is set, so only one cell
	        			// stays highlighted. The flag's parent is flagBG.
	        			m_currflagBG.setBackgroundResource(0);
	        			m_languageService.setCurrentflag(flagThumbId);
	        			flagBG.setBackgroundResource(flagSelectionBg);
	        			m_currflagBG = (RelativeLayout) flag.getParent();
	        			m_languageChangeListener.changeLanguage();
	        			dialog.dismiss();
	        		}
	        	});

                // Each flag is inset by 8% on every side of its cell: 157 gives a padding of 12
                // and an image 133 wide.
                int padding = flagDim * 8 / 100;
                int flagSize = flagDim - 2*padding;
                RelativeLayout.LayoutParams flagLayoutParams = new RelativeLayout.LayoutParams(flagSize, flagSize);
                flagLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                flagBG.addView(flag, flagLayoutParams);					
                
	            flagsRow.addView(flagBG, flagLp);
	        }
			
			if(previousRow != null){
				rowLp.addRule(RelativeLayout.BELOW, previousRow.getId());
			}
			rowLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			flagsContainer.addView(flagsRow, rowLp);
			previousRow = flagsRow;
		}
		
		//draw transparent background effect
		WindowManager.LayoutParams dialogLayout = dialog.getWindow().getAttributes();
		dialogLayout.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(dialogLayout);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The transparent window background leaves only the image visible over the 60% dim.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.addContentView(baseBg, containerLp);
		
		baseBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                      // Touches that no flag consumes reach the background and close the dialog.
                      dialog.dismiss();
                      return true; // consume pointer events
            }
        });
		
		//animation
		Animation anim = AnimationUtils.loadAnimation(m_context, R.anim.grow_from_center_with_bounce);
		baseBg.startAnimation(anim);
		
		dialog.show();
	}
	
	/**
	 * Exchanges two elements in place. When i equals j, nothing changes.
	 */
	public static final <T> void swap ( T[] a, int i, int j) {  
	    T t = a[i];  
	    a[i] = a[j];  
	    a[j] = t;  
	  } 
}
