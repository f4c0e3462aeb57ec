/*
 * Shows a trimmed card image with its contact-item boxes drawn on it, lets the user drag a
 * selection rectangle, and offers a contact-type picker. initCardShow reads the arguments and
 * decodes the rotated bitmap. Through the host activity, the first touch runs initSelectRect,
 * which places the selection. Two rectangles are kept in step: selectRect in view coordinates and
 * cropRect in bitmap coordinates. applyZoom, updateCropRect and initSelectRect convert between
 * them through the image view's matrix or its inverse. refreshRects recomputes the on-screen image
 * bounds that limit dragging.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ZoomControls;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.ImageViewTouch;
import com.pelrofen.camcardhd.view.SelectView;

import java.util.Arrays;

public class RectRecognizeFragment extends Fragment implements View.OnClickListener {
    
    // contact item types, index-aligned with contactLabelIds
    public static final int[] contactTypeValues = new int[] {2, 5, 3, 4, 6, 7, 10, 9, 8};
    
    /**
     * Keep this array the same length and order as contactTypeValues; createTypeSelectDialog shows
     * its labels as rows in this order.
     */
    public static final int[] contactLabelIds = new int[] {R.string.phone, R.string.email, R.string.address, R.string.company,
        R.string.im, R.string.website, R.string.sns, R.string.nickname, R.string.note};
    
    Activity activity;
    ImageViewTouch imageView;
    SelectView selectView;

    /**
     * Bounds of the decoded bitmap in its own pixels, from (0,0) to its width and height; the
     * image matrix maps it onto imageBounds.
     */
    RectF bitmapBounds;
    /**
     * On-screen area the image covers, also used as the drag limit for the selection. It stays
     * null until initCardShow succeeds, and ensureSelectRect checks for that.
     */
    RectF imageBounds;
    /**
     * Ratio of the longer side reported by CardUtils.getImageSize for the trimmed image to the
     * decoded bitmap's longer side.
     */
    float scale;
    
    /**
     * Null until initSelectRect runs; applyZoom, updateCropRect and refreshRects all read it.
     */
    RectF selectRect;
    RectF cropRect = new RectF();
    String trimmedImagePath;
    String imagePath;
    /**
     * Filled from the fragment arguments by initCardShow.
     */
    int[] bigCornerPos;
    int[] originImageSize;
    /**
     * One int array per contact item, read from the keys contact_items_bound_0,
     * contact_items_bound_1 and so on.
     */
    private int[][] contactItemsBounds;
    int cardRotation;
    
    private View rootView;
    private ZoomControls zoomControls;
    
    /**
     * The gesture detector for touches on the card image
     */
    GestureDetector gestureDetector;

    /**
     * The scale detector for pinch gestures on the card image
     */
    ScaleGestureDetector scaleDetector;
    
    /**
     * Lets initSelectMode act only once, although onCreateView calls it on every view creation.
     */
    private boolean firstLayout = true;
    /**
     * Cleared by the first ensureSelectRect call made once imageBounds is set, so the selection is
     * set up on the first such touch, when view sizes and the image matrix are known.
     */
    private boolean pendingInitSelect = true;
    private TypeSelectCallback recognizeListener = new RecognizeTypeSelectListener(this);

    
    public RectRecognizeFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused on later calls, so listeners and detectors are
        // set up only once; initCardShow and initSelectMode still run every time.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.edit_rect_recog, null);
            
            imageView = (ImageViewTouch) rootView.findViewById(R.id.card);
            selectView = (SelectView) rootView.findViewById(R.id.rect);
            
            this.rootView.findViewById(R.id.recognize).setOnClickListener(this);
            this.rootView.findViewById(R.id.cancel).setOnClickListener(this);
            
            initGestureListeners();
            
            zoomControls = (ZoomControls)rootView.findViewById(R.id.zoom);
            // Zoom-in goes to the confirm listener and zoom-out to the retry listener. Zoom-out
            // starts disabled until updateZoomControls sets both buttons from the image view.
            zoomControls.setOnZoomInClickListener(new RecognizeConfirmClickListener(this));
            zoomControls.setOnZoomOutClickListener(new RecognizeRetryClickListener(this));
            zoomControls.setIsZoomInEnabled(true);
            zoomControls.setIsZoomOutEnabled(false);
        }
        initCardShow();
        initSelectMode();
        return this.rootView;
    }

    public void initCardShow() {
        Bitmap targetBitmap;
        Bundle bundle = getArguments();
        trimmedImagePath = bundle.getString("trimed_image_path");
        imagePath = bundle.getString("image_path");
        CardUtils.logInfo("RectRecognizeFragment", this.trimmedImagePath + ":" + this.imagePath);
        bigCornerPos = bundle.getIntArray("big_corner_image_pos");
        originImageSize = bundle.getIntArray("origin_image_size");
        int contactItemsCount = bundle.getInt("contact_items_count");
        // A missing count reads as 0 and gives an empty array; a missing bound key leaves a null
        // entry in it.
        contactItemsBounds = new int[contactItemsCount][];
        for (int i = 0; i < contactItemsCount; i++) {
            contactItemsBounds[i] = bundle.getIntArray("contact_items_bound_" + i);
        }
        cardRotation = bundle.getInt("card_rotation", 0);
        // The image is decoded with the card rotation negated, and the boxes are drawn with the
        // same negated rotation so they line up with it.
        targetBitmap = CardUtils.decodeRotatedBitmap(trimmedImagePath, (BitmapFactory.Options) null, -cardRotation);
        
        if (contactItemsBounds != null) {
            if (targetBitmap != null) {
                targetBitmap = EditImageFragment.drawRectsOnBitmap(targetBitmap, Arrays.asList(contactItemsBounds),
                        -cardRotation, trimmedImagePath);
            }
        }
        
        CardUtils.logInfo("RectRecognizeFragment", "initCardShow," + trimmedImagePath + ":" + cardRotation + ":" + targetBitmap);
        
        // When decoding fails, the fragment is removed and the method returns before imageBounds
        // is set, so ensureSelectRect never sets up the selection.
        if (targetBitmap == null) {
            // nothing to show, remove this fragment
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
            return;
        }
        
        int[] bundleConfigs = CardUtils.getImageSize(trimmedImagePath);
        this.bitmapBounds = new RectF(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());
        this.imageBounds = new RectF();
        // For example, a reported size of 1600x1000 with an 800x500 bitmap gives 1600 / 800 = 2.0.
        float mDmarMax = Math.max(bundleConfigs[0], bundleConfigs[1]);
        float mDbmpMax = Math.max(targetBitmap.getWidth(), targetBitmap.getHeight());
        this.scale = mDmarMax * 1.0f / mDbmpMax;
        
        this.imageView.setBitmap(targetBitmap, true);
    }

    public void initSelectMode() {
        // Runs only on the first call, and addFlags(6) is applied only when the root view exists.
        if (!this.firstLayout) {
            return;
        }
        
        this.firstLayout = false;
        if (this.rootView != null) {
            selectView.addFlags(6);
        }
    }
    
    public void initSelectRect() {
        this.selectRect = new RectF();
        selectView.getRect(this.selectRect);
        // When the select view has no rectangle yet, a 200x100 box is centred across the view and
        // within its top half, using integer division. A 600x800 view has width 600 and
        // half-height 400, which gives (200,150)-(400,250).
        if (selectRect == null || selectRect.width() <= 0) {
            int width = imageView.getWidth();
            int height = imageView.getHeight() / 2;
            selectRect = new RectF((width - 200)/2, (height - 100)/2, (width + 200) / 2, (height + 100) / 2);
            selectView.addFlags(6);
            selectView.setRect(selectRect);
            selectView.invalidate();
        }
        // The bitmap bounds are mapped to the screen to limit dragging, then the selection is
        // mapped back through the inverse matrix to give cropRect in bitmap pixels.
        Matrix imageMatrix = imageView.getImageMatrix();
        imageMatrix.mapRect(this.imageBounds, this.bitmapBounds);
        selectView.setLimitRect(this.imageBounds);
        selectView.invalidate();
        Matrix inverseMatrix = new Matrix();
        imageMatrix.invert(inverseMatrix);
        inverseMatrix.mapRect(cropRect, selectRect);
    }
    
    /**
     * One-shot: does nothing while imageBounds is null, and after the first call that runs.
     */
    public void ensureSelectRect() {
        if (this.pendingInitSelect && this.imageBounds != null) {
            this.pendingInitSelect = false;
            initSelectRect();
        }
    }
    
    private void initGestureListeners() {
        // Both detectors take the activity stored in onAttach. Image touches go to a
        // CompositeTouchListener that wraps a NoOpTouchListener, and the selection view reports to
        // a RectTouchListener.
        this.gestureDetector = new GestureDetector(this.activity, new RectGestureListener(this));
        this.scaleDetector = new ScaleGestureDetector(this.activity, new ScaleListener(this));

        NoOpTouchListener innerListener = new NoOpTouchListener(this);
        CompositeTouchListener touchListener = new CompositeTouchListener(this, innerListener);

        imageView.setOnTouchListener(touchListener);
        
        selectView.setListener(new RectTouchListener(this));
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Cancel finishes the host activity without setting a result.
                getActivity().finish();
                break;
            case R.id.recognize:
                // Recognize opens the type picker with isSubtypeStage false and reports the choice
                // to recognizeListener.
                AlertDialog dialog = createTypeSelectDialog(this.activity, recognizeListener, false);
                dialog.show();
                break;
            default:
                break;
        }
    }
    
    /**
     * Builds the dialog without showing it; each row is a contactLabelIds entry resolved to a
     * string, in array order. Touches outside do not cancel it. Row clicks go to a
     * TypeSelectDialogListener that receives the dialog, list, adapter, stage flag, activity and
     * callback.
     */
    public static AlertDialog createTypeSelectDialog(Activity activity, TypeSelectCallback callback, boolean isSubtypeStage) {
        final AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder((Context) activity);
        builder.setTitle(R.string.a_edit_title_type_select);  
        final ListView typesView = new ListView(activity);
        String[] itemsString = new String[contactLabelIds.length];
        for (int i = 0; i < itemsString.length; i++) {
            itemsString[i] = activity.getString(contactLabelIds[i]);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, itemsString);
        typesView.setAdapter(arrayAdapter);
        builder.setView(typesView);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        AdapterView.OnItemClickListener listener = new TypeSelectDialogListener(dialog, typesView, arrayAdapter, isSubtypeStage, activity, callback);       
        typesView.setOnItemClickListener(listener);
        return dialog;
    }
    
    final void updateZoomControls() {
        zoomControls.setIsZoomInEnabled(imageView.canZoomIn());
        zoomControls.setIsZoomOutEnabled(imageView.canZoomOut());
    }
    
    /**
     * Maps cropRect through the current image matrix back into selectRect, so after a zoom the
     * selection covers the same part of the card. The scale argument is passed to the select view.
     * initSelectRect must have run first, because selectRect is null until then.
     */
    final void applyZoom(float scale) {
        Matrix imageMatrix = imageView.getImageMatrix();
        imageMatrix.mapRect(selectRect, cropRect);
        
        selectView.setRect(selectRect);
        selectView.setScale(scale);
        selectView.invalidate();
    }
    
    /**
     * Works the other way from applyZoom: it reads the selection the user moved and stores its
     * bitmap-space position in cropRect. This also needs selectRect to be set.
     */
    final void updateCropRect() {
        selectView.getRect(selectRect);
        
        Matrix imageMatrix = imageView.getImageMatrix();
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        inverse.mapRect(cropRect, selectRect);
    }
    
    /**
     * Recomputes the image's on-screen bounds after the matrix changes and makes them the new drag
     * limit. The log line reads selectRect, so initSelectRect must have run first.
     */
    final void refreshRects() {
        Matrix imageMatrix = imageView.getImageMatrix();
        imageMatrix.mapRect(imageBounds, bitmapBounds);

        selectView.setLimitRect(imageBounds);
        
        CardUtils.logInfo("RectRecognizeFragment", "reachable rect:" + imageBounds.toString());
        CardUtils.logInfo("RectRecognizeFragment", "drawing rect:" + selectRect.toString());
        
        this.updateZoomControls();
    }
    
    /**
     * Activity hosting RectRecognizeFragment
     */
    public static class EditRectRecogActivity extends Activity {
        private RectRecognizeFragment fragment;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When the activity is recreated, the restored fragment is found here. Only a first
            // launch creates a new one, with the intent extras as its arguments.
            fragment = (RectRecognizeFragment) getFragmentManager().findFragmentById(android.R.id.content);
            if (savedInstanceState == null) {
              fragment = new RectRecognizeFragment();
              fragment.setArguments(getIntent().getExtras());
              getFragmentManager()
                  .beginTransaction()
                  .add(android.R.id.content, fragment)
                  .commit();
            }    
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Each touch first gives the fragment its one-time chance to set up the selection,
            // before the event is dispatched.
            if (fragment != null) {
                // 初始化SelectView的矩形
                fragment.ensureSelectRect();
            }
            return super.dispatchTouchEvent(event);
        }
        
        /**
         * Sets RESULT_OK with the given intent for the caller, then closes the activity.
         */
        public void finishWithResult(Intent intent) {
            setResult(RESULT_OK, intent);
            this.finish();
        }
    }
    
}
