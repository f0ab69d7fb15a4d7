/*
 * Runs a room-arrangement puzzle in a full-screen dialog: the room background holds silhouettes of
 * pieces, and a side ribbon of three cells shows the pieces still to place, which the player drags
 * onto their silhouettes. Show builds the dialog and then, in order, the room, the ribbon, the
 * back button and a banner, with every size derived from the display height minus the banner
 * height. Ribbon items and room silhouettes carry the piece's image resource id as their view tag,
 * and a drop counts as a match only when those tags are equal. A match replaces the silhouette
 * with the piece, removes it from the ribbon list, refills the cells and plays a random star
 * animation and sound; once the ribbon is empty, applause plays and the dialog closes, which calls
 * the finish listener. m_draggedImage and m_dropCompleted carry the current drag's state from
 * startDrag to the drag listeners.
 */
package obdavik.smart.tech.baby.puzzles.services;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.baby.buzzles.services.R;
import com.obdavik.tech.general.utils.AnalyticsLogger;
import com.obdavik.tech.general.utils.CExamAudioPlayer;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.FullPageAdListener;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.MemoryManagement;
import com.obdavik.tech.general.utils.NumberService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.RandomService;
import com.obdavik.tech.general.utils.ViewService;
import com.obdavik.tech.monetization.AdsMediator;

import java.util.ArrayList;
import java.util.List;

public class RoomArrangement {
    /**
     * m_bg is the page background resource and m_back the back button image.
     */
    private Integer m_bg, m_back;
    private RoomObjectsData m_roomData;
    private RoomRibonData m_ribonData;
    private Dialog m_dialog;

    /**
     * Width the room takes on screen, set in CreateRibonObjects; ribbon items and drag shadows are
     * sized against it, so a piece keeps the scale it has in the room.
     */
    private int m_imageAreaWidth;

    /**
     * Pieces not yet placed, in ribbon order; a matched piece is removed, so the size is how many
     * remain.
     */
    private List<ImageView> m_ribonImages;
    private Activity m_context;
    private int m_ribonCellsNumber;
    private RelativeLayout m_ribonLayout;
    private LanguageService m_languageService;
    private OnActivityFinishListener m_activityFinishListener;
    private RelativeLayout m_activityMainLayout;
    private CExamAudioPlayer m_examAudioPlayer;
    private AnalyticsLogger m_analyticsLogger;
    private AdsMediator m_adsMediator;
    private int m_displayWidth, m_displayHeight;

    /**
     * Cell that receives the first image; it only moves when fewer images remain than cells.
     */
    private int m_startCellFillIndex = 0;
    /**
     * Index in m_ribonImages of the image shown in the first filled cell; it rotates only when
     * there are at least as many images as cells.
     */
    private int m_startCellImageIndex = 0;
    /**
     * Cleared on dismiss; the delayed callbacks and the back button check it so they do nothing
     * once the dialog has closed.
     */
    protected boolean m_activityIsActive;
    /**
     * Set once the current drag has been given its outcome and sound, so the ACTION_DRAG_ENDED
     * that every listener receives plays at most one miss.
     */
    private boolean m_dropCompleted;
    /**
     * Ribbon item being dragged; it stays hidden while the drag runs and the drop listeners read
     * its tag.
     */
    protected ImageView m_draggedImage;
    /**
     * Set together by setStarAnimation from one shared index, so the still frame always belongs to
     * the animation.
     */
    private Integer m_currentImageStarAnimation, m_currentImageStarAnimationFrame;

    /**
     * Only stores its inputs and reads the display size; no views exist until Show.
     */
    public RoomArrangement(Integer bg, Integer back, RoomObjectsData roomData, RoomRibonData ribonData, Activity context, LanguageService languageService, OnActivityFinishListener activityFinishListener) {
        m_bg = bg;
        m_back = back;
        m_roomData = roomData;
        m_ribonData = ribonData;
        m_context = context;
        m_languageService = languageService;
        m_activityFinishListener = activityFinishListener;

        m_examAudioPlayer = new CExamAudioPlayer(m_context, m_languageService);
        m_analyticsLogger = new AnalyticsLogger(m_context);
        m_adsMediator = AdsMediator.getInstance(m_context);

        DisplayService displayService = new DisplayService(m_context);
        m_displayWidth = displayService.getWidth();
        m_displayHeight = displayService.getHeight();
    }

    /**
     * Builds a new dialog on each call; its dismiss listener clears m_activityIsActive and calls
     * the finish listener, so closing the dialog by any path ends the activity.
     */
    public void Show() {
        m_activityIsActive = true;
        m_dialog = new Dialog(m_context, R.style.NoTitleDialog);
        ViewService.SetFullPage(m_dialog);
        m_dialog.setContentView(R.layout.room_page);
        m_activityMainLayout = new RelativeLayout(m_context);
        m_activityMainLayout.setBackgroundResource(m_bg);
        // The page layout covers the whole display, while the room and ribbon use only the height
        // left above the banner.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(m_displayWidth, m_displayHeight);

        WindowManager.LayoutParams windowParams = m_dialog.getWindow().getAttributes();
        windowParams.dimAmount = 0.2f;
        m_dialog.getWindow().setAttributes(windowParams);
        m_dialog.setCanceledOnTouchOutside(false);

        m_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        m_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        m_dialog.addContentView(m_activityMainLayout, params);
        ViewService.SafeShow(m_dialog);
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_activityIsActive = false;
                m_activityFinishListener.finishActivity();
            }
        });
        // The room and ribbon read the banner height through GetWorkHeight before the banner
        // itself is created on the last line.
        AddRoom();
        AddRibon();
        AddBackButton();
        m_adsMediator.createBanner(m_activityMainLayout, true);
    }

    private int getButtonSideMargin(){
        // Side margin is a fifth of the button size.
        return getButtonDimensions() / 5;
    }

    /**
     * Scales a 100 px button from a 768 px tall reference screen: a 1536 px tall display gives 200
     * px buttons and a 40 px side margin.
     */
    private int getButtonDimensions() {
        return m_displayHeight * 100 / 768;
    }

    private void AddBackButton() {
        int dimensions = getButtonDimensions();
        // Places the back button in the top-right corner, one side margin in from the right edge
        // and from the top.
        int leftMargin = m_displayWidth - dimensions - getButtonSideMargin();
        ImageService.addImageWithWidthToLayout(
                m_back,
                dimensions,
                m_activityMainLayout,
                leftMargin,
                getButtonSideMargin(),
                0,
                0,
                -1,
                null)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (m_activityIsActive) {
                            m_dialog.dismiss();
                        }
                    }
                });
    }

    private void AddRibon() {
        // The ribbon spans the full work height at the left edge, and its width follows its
        // background image scaled to that height.
        int ribonHeight = GetWorkHeight();
        int ribonWidth = GetRibonWidth();
        m_ribonLayout = new RelativeLayout(m_context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ribonWidth, ribonHeight);
        m_activityMainLayout.addView(m_ribonLayout, params);
        m_ribonLayout.setBackgroundResource(m_ribonData.m_bg);
        // The cells must be the ribbon's first three children because FillRibon finds them with
        // getChildAt, so the arrow buttons are added only after the cells exist.
        CreateRibonObjects();
        FillRibon();
        // The top arrow scrolls through MoveObjectsDown.
        ImageService.addImageWithWidthToLayout(
                m_ribonData.m_buttonUp,
                ribonWidth,
                m_ribonLayout,
                0,
                0,
                0,
                0,
                -1,
                null)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoveObjectsDown();
                    }
                });

        // The bottom arrow, aligned to the ribbon's bottom, scrolls through MoveObjectsUp.
        ImageService.addImageWithWidthToLayout(
                m_ribonData.m_buttonDown,
                ribonWidth,
                m_ribonLayout,
                0,
                0,
                0,
                0,
                RelativeLayout.ALIGN_PARENT_BOTTOM,
                null)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MoveObjectsUp();
                    }
                });
    }

    /**
     * Clears and refills the cells, starting at cell m_startCellFillIndex with the image at
     * m_startCellImageIndex, both wrapping; returns how many cells got an image, which is 0 once
     * the ribbon is empty. Example: 2 images, fill index 1, image index 0: cell 1 gets image 0,
     * cell 2 gets image 1, cell 0 is cleared, the loop stops and 2 is returned.
     */
    private int FillRibon() {
        int ribonImagesNum = m_ribonImages.size();
        int index = 0;
        for (;index < m_ribonCellsNumber; ++index) {
            int currentCellIndex = NumberService.mod(m_startCellFillIndex + index, m_ribonCellsNumber);
            RelativeLayout cellLayout = (RelativeLayout) m_ribonLayout.getChildAt(currentCellIndex);
            // The cell is cleared before the check, so the first cell past the last image is
            // emptied as well.
            cellLayout.removeAllViews();
            // This check comes before the mod, so an empty list never reaches NumberService.mod
            // with a divisor of zero.
            if(index >= ribonImagesNum){
                break;
            }
            int currentImageIndex = NumberService.mod(m_startCellImageIndex + index, ribonImagesNum);
            ImageView img = m_ribonImages.get(currentImageIndex);
            AddImageToCell(cellLayout, img);
        }
        return index;
    }

    /**
     * Height of the up arrow scaled to the ribbon width; CreateRibonObjects uses it for both
     * arrows.
     */
    private int GetRibonButtonHeight() {
        int ribonWidth = GetRibonWidth();
        return ImageService.getScalledHeight(m_context, m_ribonData.m_buttonUp, ribonWidth);
    }

    private int GetRibonWidth() {
        int ribonHeight = GetWorkHeight();
        return ImageService.getScalledWidth(m_context, m_ribonData.m_bg, ribonHeight);
    }

    /**
     * Height left for the room and ribbon once the banner is taken off the display height.
     */
    private int GetWorkHeight() {
        int bannerHeight = m_adsMediator.getBannerHeight();
        int ribonHeight = m_displayHeight - bannerHeight;
        return ribonHeight;
    }


    private void CreateRibonObjects() {
        final int ribonWidth = GetRibonWidth();
        // Cells are 90% of the ribbon width, centred, and share the height between the two arrows.
        // Example: work height 1000 and arrows 100 high leave 800, so each cell is 266 px tall
        // with top margins 100, 366 and 632.
        int cellWidth = ribonWidth * 90 / 100;
        final int ribonButtonHeight = GetRibonButtonHeight();
        final int ribonAreaHeight = GetWorkHeight() - (ribonButtonHeight * 2);
        final int imageWorkDimensionsPercentages = 85;
        final int heightWorkDimensionPercentages = 95;
        m_ribonCellsNumber = 3;
        int cellHeight = ribonAreaHeight / m_ribonCellsNumber;
        int leftMargin = (ribonWidth - cellWidth) / 2;

        for (int x = 0; x < m_ribonCellsNumber; ++x) {
            RelativeLayout cell = new RelativeLayout(m_context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
            int topMargin = ribonButtonHeight + (cellHeight * x);
            params.topMargin = topMargin;
            params.leftMargin = leftMargin;
            cell.setLayoutParams(params);
            m_ribonLayout.addView(cell, x);
        }
        m_ribonImages = new ArrayList<>();
        int imageWorkWidth = cellWidth * imageWorkDimensionsPercentages / 100;
        int imageWorkHeight = cellHeight * heightWorkDimensionPercentages / 100;
        m_imageAreaWidth = GetImagesAreaWidth();
        // Piece x has the 1-based number x + 1, the form IsFixed expects.
        for (int x = 0; x < m_roomData.m_images.length; ++x) {
            // Fixed pieces already stand in the room and have no shadow to drop on.
            if (IsFixed(x + 1)) {
                continue;
            }
            final Integer image = m_roomData.m_images[x];
            // Starts from the piece's width as it appears in the room, capped at 85% of the cell
            // width; the height is then capped at 95% of the cell height, GetImageWidth narrows
            // the width if that cap bit, and the height is recomputed from the final width.
            int boundedWidth = Math.min(imageWorkWidth, ImageService.getImageWidthOnBackground(m_context, image, m_roomData.m_bg, m_imageAreaWidth));
            int boundedHeight = ImageService.getScalledHeight(m_context,image, boundedWidth);
            boundedHeight = Math.min(boundedHeight, imageWorkHeight);
            boundedWidth = GetImageWidth(image, boundedWidth, boundedHeight);
            boundedHeight = ImageService.getScalledHeight(m_context, image, boundedWidth);
            final ImageView ribonItem = new ImageView(m_context);
            ribonItem.setBackgroundResource(image);
            // Centres the piece inside its cell.
            leftMargin = (cellWidth - boundedWidth) / 2;
            int topMargin = (cellHeight - boundedHeight) / 2;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(boundedWidth, boundedHeight);
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;
            ribonItem.setLayoutParams(params);
            // The tag is the piece's image id, compared with the silhouette tags on drop.
            ribonItem.setTag(image);
            ribonItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A hidden item is one already being dragged; any other touch event on a
                    // visible item starts a new drag.
                    if (ribonItem.getVisibility() != View.VISIBLE){
                        return false;
                    }
                    startDrag(ribonItem);
                    return true;
                }
            });
            m_ribonImages.add(ribonItem);
        }
    }

    /**
     * Returns workWidth when the image scaled to that width fits within workHeight, otherwise the
     * width at which its height equals workHeight. Example: an image twice as tall as wide, with
     * workWidth 100 and workHeight 150, would be 200 high, so the width becomes 75.
     */
    private int GetImageWidth(Integer imageId, int workWidth, int workHeight) {
        int scaledHeight = ImageService.getScalledHeight(m_context, imageId, workWidth);
        if (scaledHeight <= workHeight) {
            return workWidth;
        }
        return ImageService.getScalledWidth(m_context, imageId, workHeight);
    }

    /**
     * With at least as many images as cells the images rotate one place through the cells; with
     * fewer, the cells they occupy shift instead. Example: 5 images with image index 4 show images
     * 4, 0, 1 and afterwards 0, 1, 2.
     */
    private void MoveObjectsUp() {
        int ribonItemsNum = m_ribonImages.size();
        if(ribonItemsNum >= m_ribonCellsNumber) {
            m_startCellImageIndex = NumberService.mod(m_startCellImageIndex + 1, m_ribonImages.size());
        }
        else{
            m_startCellFillIndex = NumberService.mod(m_startCellFillIndex - 1, m_ribonCellsNumber);
        }
        FillRibon();
    }

    /**
     * A view can have only one parent, so the image is detached from its previous cell before
     * being added.
     */
    private void AddImageToCell(RelativeLayout cellLayout, ImageView img){
        if(img.getParent() != null){
            ((ViewGroup)img.getParent()).removeView(img);
        }
        cellLayout.addView(img);
    }

    /**
     * Mirror of MoveObjectsUp. Example: 2 images with fill index 0 move to fill index 1, so
     * FillRibon puts them in cells 1 and 2 and clears cell 0.
     */
    private void MoveObjectsDown() {
        int ribonItemsNum = m_ribonImages.size();
        if(ribonItemsNum >= m_ribonCellsNumber) {
            m_startCellImageIndex = NumberService.mod(m_startCellImageIndex - 1, m_ribonImages.size());
        }
        else{
            m_startCellFillIndex = NumberService.mod(m_startCellFillIndex + 1, m_ribonCellsNumber);
        }
        FillRibon();
    }

    private void AddRoom() {
        // Uses the same width as m_imageAreaWidth, so pieces in the ribbon and silhouettes in the
        // room share one scale.
        int bgWidth = GetImagesAreaWidth();
        int bgHeight = ImageService.getScalledHeight(m_context, m_roomData.m_bg, bgWidth);
        RelativeLayout room = new RelativeLayout(m_context);
        room.setBackgroundResource(m_roomData.m_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bgWidth, bgHeight);
        // Centres the room vertically in the work height and horizontally in the space right of
        // the ribbon.
        params.topMargin = (GetWorkHeight() - bgHeight) / 2;
        params.rightMargin = (m_displayWidth - GetRibonWidth() - bgWidth) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        m_activityMainLayout.addView(room, params);
        for (int x = 0; x < m_roomData.m_shadows.length; ++x) {
            Pair<Integer, Integer> position = m_roomData.m_positions.get(x);
            // Positions are given on a 1240 x 720 reference room; (620, 360) on a 930 x 540 room
            // lands at (465, 270).
            int leftMargin = position.first * bgWidth / 1240;
            int topMargin = position.second * bgHeight / 720;
            int boundedWidth = ImageService.getImageWidthOnBackground(m_context, m_roomData.m_shadows[x], m_roomData.m_bg, bgWidth);
            // A fixed piece shows its full image and gets no tag or drop listener, so nothing can
            // be dropped on it.
            boolean fixed = IsFixed(x + 1);
            ImageView image = ImageService.addImageWithWidthToLayout(
                    fixed ? m_roomData.m_images[x] : m_roomData.m_shadows[x],
                    boundedWidth,
                    room,
                    leftMargin,
                    topMargin,
                    0,
                    0,
                    -1,
                    null);
            if(!fixed) {
                image.setTag(m_roomData.m_images[x]);
                image.setOnDragListener(ImageDropListener(image));
            }
        }

        // The page's listener has no silhouette, so any drop it handles is a miss, and it also
        // receives ACTION_DRAG_ENDED.
        m_activityMainLayout.setOnDragListener(ImageDropListener(null));
    }

    /**
     * Takes a 1-based piece number; a null list means no piece is fixed.
     */
    private boolean IsFixed(int index) {
        if (m_roomData.m_fixedPositions == null) {
            return false;
        }
        for (int i = 0; i < m_roomData.m_fixedPositions.length; ++i) {
            if (index == m_roomData.m_fixedPositions[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The smaller of the width right of the ribbon and the background's width at the work height,
     * so the room fits both ways. Example: 1200 px free but 900 px ideal gives 900.
     */
    private int GetImagesAreaWidth() {
        int freeWidth = (m_displayWidth - GetRibonWidth());
        int workHeight = GetWorkHeight();
        int idealWidth = ImageService.getScalledWidth(m_context, m_roomData.m_bg, workHeight);
        int workWidth = Math.min(freeWidth, idealWidth);
        return workWidth;
    }

    /**
     * Passes the item as the drag's local state, resets m_dropCompleted for this drag, and hides
     * the item only after the drag has started.
     */
    private void startDrag(ImageView draggedImage) {
        ImageDragShadowBuilder imageDragShadowBuilder = new ImageDragShadowBuilder(draggedImage);
        draggedImage.startDrag(ClipData.newPlainText("", ""), imageDragShadowBuilder, draggedImage, 0);
        m_draggedImage = draggedImage;
        m_dropCompleted = false;
        draggedImage.setVisibility(View.INVISIBLE);
    }

    /**
     * On closing a full-page ad it calls the finish listener and then dismisses the dialog, whose
     * dismiss listener from Show calls it too.
     */
    private class RoomPageBackListener implements FullPageAdListener {

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            m_activityFinishListener.finishActivity();
            m_dialog.dismiss();
        }
    }

    /**
     * Draws the dragged ribbon item at the size the piece has in the room, not at its ribbon size.
     */
    private class ImageDragShadowBuilder extends View.DragShadowBuilder {

        private Point m_shadowSize;

        public ImageDragShadowBuilder(View v) {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics (Point outShadowSize, Point outShadowTouchPoint) {
            Integer imageId = (Integer)getView().getTag();
            int shadowWidth = ImageService.getImageWidthOnBackground(
                    m_context,
                    imageId,
                    m_roomData.m_bg,
                    m_imageAreaWidth);
            int shadowHeight = ImageService.getScalledHeight(
                    m_context,
                    imageId,
                    shadowWidth);
            // The shadow takes the image's size on the room background
            outShadowSize.set(shadowWidth, shadowHeight);
            // Kept for onDrawShadow, which the framework calls after this method.
            m_shadowSize = outShadowSize;
            // Set the touch point's position to be in the middle of the drag shadow
            outShadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // The view is drawn scaled to the shadow size: a 100 px wide ribbon view with a 150
            // px shadow is drawn at a scale of 1.5.
            canvas.scale((float)m_shadowSize.x / this.getView().getWidth(),(float)m_shadowSize.y / this.getView().getHeight());
            getView().draw(canvas);
        }
    }

    // The stars a match shows, also the lesson's (QuestionPageData). The animation and its still
    // frame share an index, so both arrays must keep the same length and order.
    static final Integer [] s_starAnimations = {
            R.drawable.st_1_animation,
            R.drawable.st_2_animation,
            R.drawable.all_stars,
            R.drawable.blue_stars,
            R.drawable.pink_stars,
            R.drawable.red_stars,
    };

    /**
     * Still frames at the same indexes as s_starAnimations; the star view starts with one before
     * its animation is set.
     */
    static final Integer [] s_starFrames = {
            R.drawable.st_1_00000,
            R.drawable.st_2_00000,
            R.drawable.all_00000,
            R.drawable.blue1_00000,
            R.drawable.pink1_00000,
            R.drawable.red1_00000
    };

    /**
     * Picked by getStarSound independently of the star index, so this array's length need not
     * match the others.
     */
    static final Integer [] s_starAnimationSounds = {
            R.raw.cartoon_sounds_gliss_01,
            R.raw.cartoon_sounds_gliss_02,
            R.raw.right_answer_39653786,
            R.raw.right_answer_39653787,
            R.raw.right_answer_39653788,
            R.raw.right_answer_39653789,
    };

    public void setStarAnimation(){
        // One is taken off RandomService.rand's result, which is used as the index into both
        // arrays so the animation and its frame stay paired.
        int starAnimationIndex = RandomService.rand(1,s_starAnimations.length) - 1;
        m_currentImageStarAnimation = s_starAnimations[starAnimationIndex];
        m_currentImageStarAnimationFrame = s_starFrames[starAnimationIndex];
    }

    protected Integer getStarSound(){
        return s_starAnimationSounds[RandomService.rand(1,s_starAnimationSounds.length) - 1];
    }

    /**
     * Handles drops of ribbon images; a drop on the matching shadow places the image.
     */
    private View.OnDragListener ImageDropListener(final ImageView shadow)
    {
        // Returns true for every action, including ACTION_DRAG_STARTED, which Android requires
        // before a view receives the later drop and drag-ended events.
        return new View.OnDragListener(){
            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                switch (action)
                {
                    case DragEvent.ACTION_DROP:
                        // The page listener passes a null silhouette, so a drop there never
                        // matches.
                        boolean match = shadow != null && m_draggedImage.getTag().equals(shadow.getTag());
                        if(match){
                            ImageService.setImage(shadow, (Integer)shadow.getTag());
                            // The piece leaves the list before FillRibon, so the refill skips it
                            // and the returned count is the number still to place.
                            MarkDraggedImageMatched();
                            final int notEmptyCellsNum = FillRibon();
                            setStarAnimation();
                            int[] location = new int[2];
                            shadow.getLocationOnScreen(location);
                            int width = shadow.getWidth();
                            int topMargin = location[1];
                            int leftMargin = location[0];
                            // The star is as wide as the silhouette and placed at its screen
                            // position; it is added with the still frame and then given the
                            // animation as background.
                            final ImageView star = ImageService.addImageWithWidthToLayout(
                                    m_currentImageStarAnimationFrame,
                                    width,
                                    m_activityMainLayout,
                                    leftMargin,
                                    topMargin,
                                    0,
                                    0,
                                    -1,
                                    null);
                            star.setBackgroundResource(m_currentImageStarAnimation);
                            // The cast needs the star resource to be an animation-list.
                            AnimationDrawable frameAnimation = (AnimationDrawable) star.getBackground();
                            frameAnimation.start();
                            Integer soundId = getStarSound();
                            m_examAudioPlayer.playRawAudioFile(soundId);
                            Handler h1 = new Handler();
                            h1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MemoryManagement.removeView(star);
                                }
                            }, frameAnimation.getNumberOfFrames() * frameAnimation.getDuration(1));
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog may have been closed with the back button during
                                    // the 1200 ms wait.
                                    if(m_activityIsActive) {
                                        // 0 means this match emptied the ribbon: applause plays
                                        // and the dialog closes 2 s later, which runs the finish
                                        // listener.
                                        if (notEmptyCellsNum == 0) {
                                            m_examAudioPlayer.playApplause();
                                            Handler h = new Handler();
                                            h.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (m_activityIsActive) {
                                                        m_dialog.dismiss();
                                                    }
                                                }
                                            }, 2000);
                                        } else {
                                            m_examAudioPlayer.playCorrectAnswer();
                                        }
                                    }
                                }
                            }, 1200);
                        }
                        else{
                            // On a miss the item is shown in its ribbon cell again.
                            m_examAudioPlayer.playIncorrectPeeb();
                            MakeDraggedImageVisible();
                        }
                        // Marks the drag as handled so the ACTION_DRAG_ENDED that follows plays no
                        // second sound.
                        m_dropCompleted = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Reached when the drag ended without any listener handling a drop, such
                        // as a release where no listener accepts it.
                        if(!m_dropCompleted) {
                            m_dropCompleted = true;
                            m_examAudioPlayer.playIncorrectPeeb();
                            if(m_draggedImage != null){
                                MakeDraggedImageVisible();
                            }
                        }
                        break;
                }
                return true;}};
    }

    private void MakeDraggedImageVisible() {
        // post defers the visibility change to the view's message queue instead of setting it
        // within the drag event.
        m_draggedImage.post(new Runnable() {
            @Override
            public void run() {
                m_draggedImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Removes the dragged piece from the ribbon list; if the start index pointed at the last item
     * it moves to the new last item. Example: 4 items with start index 3 leave 3 items with start
     * index 2; any other start index is kept.
     */
    private void MarkDraggedImageMatched(){
        Integer tag = (Integer)m_draggedImage.getTag();
        int index = GetImageIndex(tag);
        if(index != -1){
            boolean shouldMoveCursorToPrevious = false;
            if(index < m_ribonImages.size()){
                shouldMoveCursorToPrevious = m_startCellImageIndex == m_ribonImages.size() - 1;
                m_ribonImages.remove(index);
                if(shouldMoveCursorToPrevious){
                    m_startCellImageIndex = m_ribonImages.size() - 1;
                }

            }
        }
    }

    /**
     * Returns the index of the first ribbon item whose tag equals the given id, or -1 if none
     * does.
     */
    private int GetImageIndex(Integer tag) {
        for(int x =0; x < m_ribonImages.size(); ++x){
            if(m_ribonImages.get(x).getTag().equals(tag)){
                return x;
            }
        }
        return -1;
    }
}
