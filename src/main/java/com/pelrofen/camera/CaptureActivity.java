/*
 * Runs the camera screen: it opens the camera, shows its preview on a SurfaceView, maps stored
 * preferences into Camera.Parameters, and routes shutter, key and touch input to a
 * CaptureController that drives focus and capture. onCreate starts cameraThread and joins it, then
 * starts uiThread and waits on its monitor until startPreview has set cameraParams, because
 * initIndicators reads those parameters. onResume opens the camera and starts the preview, and
 * surfaceChanged starts it once a surface exists; both post FIRST_TIME_INIT or call reinitCameraUi
 * for the one-time and per-resume UI setup. All parameter changes go through requestParamUpdate
 * and applyCameraParams using bit flags, and onPause undoes the per-resume setup.
 */
package com.pelrofen.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.view.PreviewFrameLayout;
import com.pelrofen.camcardhd.view.ShutterButton;
import com.pelrofen.camcardhd.view.Switcher;
import com.pelrofen.camcardhd.view.SwitcherListener;
import com.pelrofen.camera.ui.IndicatorControlContainer;
import com.pelrofen.camera.ui.OverlayView;
import com.pelrofen.camera.ui.RotateImageView;
import com.pelrofen.camera.ui.RotateTextView;
import com.pelrofen.camera.ui.ZoomControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as its own surface callback, touch listener, shutter and switcher listener, and
 * CameraHost, so the controller and helper objects built with this reach the camera only through
 * the methods below.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class CaptureActivity extends Activity
   implements SurfaceHolder.Callback,
       View.OnTouchListener,
       FocusListener,
       ShutterPressListener,
       ShutterLongPressListener,
       SwitcherListener,
       CameraHost,
       CaptureListener
{
   private static final String TAG = "CaptureActivity";

   // Camera states.
   private static final int PREVIEW_STOPPED = 0;
   // cameraState becomes IDLE in startPreview, FOCUSING in onAutoFocusStarted and
   // SNAPSHOT_IN_PROGRESS in takePicture, and returns to PREVIEW_STOPPED in stopPreview and
   // releaseCamera.
   private static final int IDLE = 1;
   private static final int FOCUSING = 2;
   private static final int SNAPSHOT_IN_PROGRESS = 3;

   // Smooth zoom states.
   private static final int ZOOM_STOPPED = 0;
   // zoomState is used only while smooth zoom is enabled: applyZoomIndex moves it to ZOOM_START
   // when a zoom begins and to ZOOM_STOPPING when a running zoom must stop for a new target.
   private static final int ZOOM_START = 1;
   private static final int ZOOM_STOPPING = 2;

   // Flags for applyCameraParams().
   private static final int UPDATE_PARAM_INITIALIZE = 1;
   // The flags are single bits so they can be ORed. For example, ZOOM and PREFERENCE give 6, and
   // applyCameraParams tests each bit separately.
   private static final int UPDATE_PARAM_ZOOM = 2;
   private static final int UPDATE_PARAM_PREFERENCE = 4;
   // -1 has every bit set, so every flag test in applyCameraParams passes.
   private static final int UPDATE_PARAM_ALL = -1;

   // Messages handled by uiHandler.
   private static final int FIRST_TIME_INIT = 2;
   // uiHandler receives these message codes. onPause removes FIRST_TIME_INIT and IMAGE_SAVE, and
   // clearKeepScreenOn and setKeepScreenOn remove CLEAR_SCREEN_DELAY.
   private static final int CLEAR_SCREEN_DELAY = 3;
   private static final int APPLY_PREFERENCE_RUNNABLE = 4;
   private static final int IMAGE_SAVE = 5;
   private static final int POP_TAP_TO_FOCUS_PROMPT = 6;

   // 120 × 1000 ms is two minutes of keeping the screen on after the last setKeepScreenOn.
   private static final int CLEAR_SCREEN_DELAY_MS = 120 * 1000;

   // readIntentExtras returns one of these, chosen from the intent action. initCameraUi shows the
   // switcher only in CAPTURE_MODE_PREVIEW_CALLBACK.
   static final int CAPTURE_MODE_NORMAL = 0;
   static final int CAPTURE_MODE_CAPTURE_EVENT = 1;
   static final int CAPTURE_MODE_PREVIEW_CALLBACK = 2;

   // The negative codes can stand in remainingSpace in place of a picture count.
   // updateStorageSpace passes negatives through unchanged, and showStorageHint maps each one to
   // its own message.
   private static final long NO_STORAGE_ERROR = -1L;
   private static final long CANNOT_STAT_ERROR = -2L;
   private static final long NO_STORAGE_CHECKING = -3L;
   // updateStorageSpace reserves MIN_STORAGE_SPACE bytes and divides the rest by
   // AVERAGE_BYTES_PER_PICTURE to estimate how many pictures fit.
   private static final long MIN_STORAGE_SPACE = 50000000L;
   private static final long AVERAGE_BYTES_PER_PICTURE = 1500000L;

   long pendingTime;
   long shutterTime;
   long snapshotTime;
   byte[] jpegData;
   boolean switcherChecked;
   private boolean focusModeSupported;
   private boolean exposureSupported;
   private boolean aeLockSupported;
   private boolean awbLockSupported;
   private CameraPreferences prefs;
   OrientationHelper orientationHelper;
   Camera.Parameters cameraParams;
   private Camera.Parameters pendingParams;
   private ContentProviderClient mediaProvider;
   private String sceneMode;
   ContentResolver contentResolver;
   CaptureController captureController;
   private ShutterButton shutterButton;
   private SurfaceHolder surfaceHolder;
   private StorageHint storageHint;
   int displayRotation;
   private IndicatorControlContainer indicatorContainer;
   private PreferenceGroup preferenceGroup;
   private int displayOrientation;
   PreviewFrameLayout previewFrame;
   private View previewLayout;
   private View surfaceView;
   private ZoomControl zoomControl;
   private View focusView;
   private RotateTextView countdownText;
   private RotateImageView thumbnailView;
   // Holds update flags ORed together across calls to requestParamUpdate while the camera is busy.
   // It is cleared once they are applied or when there is no camera.
   private int pendingFocusFlags;
   // applyExposure writes this value as the camera zoom, and applyZoomIndex and resetSettings set
   // it.
   int exposureIndex;
   int maxZoom;
   // applyZoomIndex uses this as the target of the current smooth zoom.
   int focusState;
   Camera camera;
   public long freeSpaceBytes;
   public int eventCount;
   String[] firstIndicators;
   String[] secondIndicators;
   public long lastEventTimeK;
   public long lastEventTimeL;
   public long lastEventTimeM;
   public long lastEventTimeN;
   public long lastEventTimeO;
   public long lastEventTimeP;
   private boolean initialized;
   private OrientationSensor orientationSensor;
   private long remainingSpace;
   long focusStartTime;
   long captureTime;
   boolean cameraError = false;
   boolean cameraConnectFailed = false;
   boolean paused = false;
   private boolean pendingSnapshot = false;
   // Starts at PREVIEW_STOPPED, so the first onResume opens the camera.
   int cameraState = PREVIEW_STOPPED;
   private final CameraErrorCallback errorCallback = new CameraErrorCallback(this);
   private AutoFocusHandler autoFocusCallback = new AutoFocusHandler(this);
   private final ShutterCallbackImpl shutterCallback = new ShutterCallbackImpl(this);
   private final JpegCallbackImpl jpegPictureCallback = new JpegCallbackImpl(this);
   private final RawCallbackImpl rawPictureCallback = new RawCallbackImpl(this);
   final PreviewCallbackImpl previewCallback = new PreviewCallbackImpl(this);
   // Stays -1 until set elsewhere. takePicture passes it to CameraUtils.setRotationParameter.
   int orientation = -1;
   final Handler uiHandler = new MainHandler(this);
   private int countdownSeconds = 0;
   private boolean receiverRegistered = false;
   int zoomState = ZOOM_STOPPED;
   private final FocusMonitor focusMonitor = new FocusMonitor(this);
   private boolean zoomEnabled = false;
   private final int stateIdle = 0;
   private final int stateBusy = 1;
   private final int stateDone = 2;
   private boolean allowNoSdcard = false;
   private boolean showZoom = true;
   private boolean showSecondLevel = true;
   private boolean showSwitcher = false;
   int captureMode = 0;
   boolean attachMode = false;
   boolean previewCallbackRequested = false;
   private final BroadcastReceiver mediaReceiver = new MediaReceiver(this);
   int facingMode = 0;
   // Started in onCreate and joined right away. cameraError and cameraConnectFailed are read only
   // after the join, so onCreate sees whatever the thread stored.
   Thread cameraThread = new Thread(new CameraThreadTask(this));
   // Doubles as the monitor that onCreate waits on and startPreview notifies. It is set to null
   // after the join, which stops later startPreview calls from notifying.
   Thread uiThread = new Thread(new UiThreadTask(this));
   private Runnable takePictureTask = new TakePictureRunnable(this);
   private boolean countdownModeFlag = false;
   Runnable focusRunnable = new FocusRunnable(this);
   // Holds only OverlayView instances, added by addOverlayView, so the orientation loop can cast
   // each entry safely.
   ArrayList overlayViews = new ArrayList();
   
   // Called from startPreview before parameters are applied. It derives displayOrientation from
   // the screen rotation and facingMode, and initCameraUi later passes that value to the
   // controller.
   private void updateCameraOrientation() {
      displayRotation = CameraUtils.getDisplayRotation(this);

      displayOrientation = CameraUtils.getDisplayOrientation(displayRotation, facingMode);
   }

   // Ordering matters here: preferences and facingMode must exist before the controller and the
   // local preference id are set up. The camera thread must finish before its error flags are
   // checked, and indicators are built only after cameraParams is non-null.
   @Override
   public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     // Sets up CameraUtils from this context before any other CameraUtils call below.
     CameraUtils.initialize((Context) this);
     initPreferences();
     captureController = new CaptureController(prefs, 
         getString(R.string.pref_camera_focusmode_default));
     cameraThread.start();

     captureMode = readIntentExtras();

     switcherChecked = false;
     setContentView(R.layout.camera);
     // Scopes the local preferences to the chosen camera id, so the upgrade and resetExposure
     // calls after it act on that camera's values.
     prefs.setLocalId(this, facingMode);
     
     CameraSettings.upgradeLocalPreferences(prefs.getLocal());
    
     resetExposure();

     CameraUtils.initWindow(getWindow());

     SurfaceHolder holder =
         ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
     holder.addCallback(this);
     // Push-buffer surfaces are what the deprecated Camera preview API expects on older platform
     // versions.
     holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    
     try {
       // If the join is interrupted, the catch ignores it and setup goes on without checking the
       // error flags.
       cameraThread.join();
       cameraThread = null;
       if (cameraError) {
         CameraUtils.showErrorAndFinish(CaptureActivity.this, R.string.camera_error);
         return;
       } else if (cameraConnectFailed) {
         CameraUtils.showErrorAndFinish(CaptureActivity.this, R.string.cannot_connect_camera);
         return;
       }
     } catch (InterruptedException ex) {
       // ignore
     }
     uiThread.start();
     

     zoomControl = (ZoomControl) findViewById(R.id.zoom_control);

     // Wait until startPreview() has applied the camera parameters, or the thread has ended
     // without doing so.
     synchronized (uiThread) {
       try {
         while (cameraParams == null && uiThread.isAlive()) uiThread.wait();
       } catch (InterruptedException e) {
         // Ignore
       }
     }

     initIndicators();

     try {
       uiThread.join();
     } catch (InterruptedException e) {
       // ignore
     }
     uiThread = null;

    
   }
 
   // Builds the preference group from the parameters read in readCameraParameters, the current
   // camera id and the camera info list.
   private void createPreferenceGroup() {
     CameraSettings builder = new CameraSettings(this, 
         pendingParams, facingMode, CameraManager.instance().getCameraInfo());
     preferenceGroup = builder.getPreferenceGroup(R.xml.camera_preferences);
   }

   // Returns without doing anything when the layout has no indicator container. Every later user
   // of indicatorContainer checks for null for this reason.
   private void initIndicators() {
     indicatorContainer =
         (IndicatorControlContainer) findViewById(R.id.indicator_control);
     if (indicatorContainer == null) {
       return;
     }

     createPreferenceGroup();

     String[] topKeys = new String[] {
         "pref_camera_gridlines",
         "pref_camera_sound_key",
         "pref_camera_focusmode_key",
         "pref_camera_flashmode_key"};
     String[] bottomKeys = new String[] {
         "pref_camera_whitebalance_key",
         "pref_camera_exposure_key",
         "pref_camera_scenemode_key"};
     String[] rightKeys = new String[] {
         "pref_camera_picturesize_key"};

     // Indicator lists supplied through the intent replace the default top and bottom rows.
     if (firstIndicators == null) {
       firstIndicators = topKeys;
     }

     if (secondIndicators == null) {
       secondIndicators = bottomKeys;
     }

     // When EXTRA_SHOW_SECOND_LEVEL_CONTROL is false, the bottom row is dropped even if the intent
     // supplied one.
     if (!showSecondLevel) {
       secondIndicators = null;
     }

     // The container gets true only when zoom is both requested and supported by the camera.
     boolean showAllIndicators = showZoom && 
         ParameterUtils.isZoomSupported(
               cameraParams);

     indicatorContainer.initialize(this, preferenceGroup,
         showAllIndicators, firstIndicators,
         secondIndicators, rightKeys);
 
     updateIndicatorsFromParams();
     indicatorContainer.setListener(this);
   }

   // In any scene mode other than "auto", the camera's current flash, white balance and focus
   // values are pushed into the indicators. In "auto" mode the overrides are cleared by passing
   // nulls, so the user's own choices show.
   private void updateIndicatorsFromParams() {
     if (!"auto".equals(sceneMode)) {
       String flash = cameraParams.getFlashMode();
       String wb = cameraParams.getWhiteBalance();
       String focus = cameraParams.getFocusMode();
       setIndicatorValues(flash, wb, focus);
     } else {
       setIndicatorValues(null, null, null);
     }
   }

   private void setIndicatorValues(String flash, 
       String wb, String focus) {
     if (indicatorContainer != null) {
       indicatorContainer.overrideSettings(
           "pref_camera_flashmode_key", flash,
           "pref_camera_whitebalance_key", wb,
           "pref_camera_focusmode_key", focus);
     }
   } 
 
   // prefs must exist before readPreferredCameraId reads it. That read sets which camera onResume
   // opens.
   private void initPreferences() {
     prefs = new CameraPreferences(this);      
     CameraSettings.upgradeGlobalPreferences(prefs.getGlobal());      
     facingMode = CameraSettings.readPreferredCameraId((SharedPreferences) prefs);
   }
  

   // Reads display options from the intent. A preview-callback action also reads the switcher and
   // no-SD-card options. For IMAGE_CAPTURE, attachMode is the inverse of EXTRA_SHOW_ATTACH, so
   // when the extra is missing attachMode is true.
   private int readIntentExtras() {
     int result = CAPTURE_MODE_NORMAL;
     Intent intent = getIntent();
     firstIndicators =
         intent.getStringArrayExtra("EXTRA_FIRST_INDICATORS");
     secondIndicators =
         intent.getStringArrayExtra("EXTRA_SECOND_INDICATORS");
     showZoom =
         intent.getBooleanExtra("EXTRA_SHOW_ZOOM", true);
     showSecondLevel =
         intent.getBooleanExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL",
                 true);
     String action = intent.getAction();
     if ("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK".equals(action)) {
       result = CAPTURE_MODE_PREVIEW_CALLBACK;
       previewCallbackRequested = true;
       showSwitcher = intent.getBooleanExtra("EXTRA_SHOW_SWITCHER", 
           false);
       allowNoSdcard = 
           intent.getBooleanExtra("EXTRA_ALLOW_NO_SDCARD", false);
     } else if ("com.pelrofen.camera.IMAGE_CAPTURE".equals(action)) {
       result = CAPTURE_MODE_CAPTURE_EVENT;
       attachMode = !intent.getBooleanExtra("EXTRA_SHOW_ATTACH", false);
     } else {
       result = CAPTURE_MODE_NORMAL;
     }
     return result;
   }
 
   // Opens the camera only when the preview is stopped. If the preview display fails, startPreview
   // can leave camera null, so the check after it stops the UI setup that follows.
   @Override
   protected void onResume() {
     super.onResume();
     if (cameraError || cameraConnectFailed) {
       return;
     }

     paused = false;
     lastEventTimeM = 0;
     if (cameraState == PREVIEW_STOPPED) {
       try {
         camera = CameraUtils.openCamera(this, facingMode);
         readCameraParameters();
         resetExposure();         
         startPreview();
         if (camera == null) {
           return;
         }
       } catch (CameraHardwareException ex) {
         CameraUtils.logError(TAG, "openCamera()", ex);
         CameraUtils.showErrorAndFinish(this, R.string.camera_error);
         return;
       } catch (CameraConnectException ex) {
         CameraUtils.logError(TAG, "openCamera()", ex);
         CameraUtils.showErrorAndFinish(this, R.string.cannot_connect_camera);
         return;
       }
     }

     // With a surface already present, the first resume posts the one-time setup and later resumes
     // redo only the per-resume parts. Without a surface, surfaceChanged does this instead.
     if (surfaceHolder != null) {
       if (!initialized) {
         uiHandler.sendEmptyMessage(FIRST_TIME_INIT);
       } else {
         reinitCameraUi();       
       }
     }

     setKeepScreenOn();
     // Once the preview is running, it records the time and posts IMAGE_SAVE 100 ms later.
     if (cameraState == IDLE) {
       snapshotTime = SystemClock.uptimeMillis();
       uiHandler.sendEmptyMessageDelayed(IMAGE_SAVE, 100L);
     }
   }
 
   // Stops and releases the camera before anything else so it is freed while the activity is away.
   // The isSettingsShowing call is there to dismiss any open settings popup; its result is
   // ignored.
   @Override
   protected void onPause() {
     paused = true;
     stopPreview();
     releaseCamera();     
     clearKeepScreenOn();
     isSettingsShowing();

     // The sensor and helper exist only after initCameraUi has run, so they are touched only when
     // initialized is set.
     if (initialized) {
       orientationSensor.disable();
       if (orientationHelper != null) {
         orientationHelper.release();
         orientationHelper = null;
       }
     }

     if (receiverRegistered) {
       unregisterReceiver(mediaReceiver);
       receiverRegistered = false;
     }
     captureController.onPause();
     if (storageHint != null) {
       storageHint.cancel();
       storageHint = null;
     }
     jpegData = null;
     // Pending first-init and image-save messages are dropped so they do not run against a
     // released camera after the pause.
     uiHandler.removeMessages(FIRST_TIME_INIT);
     uiHandler.removeMessages(IMAGE_SAVE);
     captureController.removeMessages();
     super.onPause();
   }
 
   @Override
   public void onStop() {
     super.onStop();
     // The media provider client is released here, in onStop. acquireMediaProvider gets it again
     // on the next setup because the field is then null.
     if (mediaProvider != null) {
       mediaProvider.release();
       mediaProvider = null;
     }
   }
 
 
   // Back is ignored while the camera is neither idle nor finished focusing. Otherwise the first
   // press only closes an open settings popup.
   @Override
   public void onBackPressed() {
     if (!isReadyToCapture()) {
       return;
     }
     if (!isSettingsShowing()) {
       super.onBackPressed();
     }
   }
 
   // Every key handled here is consumed even before initialization, so the shutter cannot act
   // while its objects are still null. Repeats are ignored, so a held key focuses or shoots only
   // once.
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
     boolean consumed = true;
     switch (keyCode) {
     case KeyEvent.KEYCODE_DPAD_CENTER:
       if (!initialized) {
         return true;
       }
       // The settings check both gates focusing and dismisses any open popup. Marking the shutter
       // button as pressed keeps its look in step with the key.
       if (event.getRepeatCount() == 0
           && !isSettingsShowing()) {
         onShutterFocus(true);
         if (shutterButton.isInTouchMode()) {
           shutterButton.requestFocusFromTouch();
         } else {
           shutterButton.requestFocus();
         }
         shutterButton.setPressed(true);
       }
       break;
     case KeyEvent.KEYCODE_CAMERA:
       if (!initialized) {
         return true;
       }
       if (event.getRepeatCount() == 0) {
         onShutterPressed();
       }
       break;
     case KeyEvent.KEYCODE_FOCUS:
       if (!initialized) {
         return true;
       }
       if (event.getRepeatCount() == 0) {
         onShutterFocus(true);
       }
       break;

     default:
       consumed = super.onKeyDown(keyCode, event);
       break;
     }
     return consumed;
   }
 
   // Releasing the focus key ends the half-press through onShutterFocus(false). Before
   // initialization the key is consumed without any action.
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
     boolean consumed = false;
     switch (keyCode) {
     case KeyEvent.KEYCODE_FOCUS:
       if (!initialized) {
         consumed = true;
         break;
       }
       onShutterFocus(false);
       consumed = true;
       break;
     default:
       consumed = super.onKeyUp(keyCode, event);
       break;
     }
     return consumed;
   }
 
   
   // Puts the stored exposure back to "0" on each create and resume. The preferences are written
   // only when the value differs, and the indicators reload only when their container exists.
   private void resetExposure() {
     String exposureKey = prefs.getString(
         "pref_camera_exposure_key", "0");
     if (!"0".equals(exposureKey)) {
       SharedPreferences.Editor editor = prefs.edit();
       editor.putString("pref_camera_exposure_key", "0");
       editor.commit();
       if (indicatorContainer != null) {
         indicatorContainer.reloadPreferences();
       }
     }
   }
 
   private void clearKeepScreenOn() {
     uiHandler.removeMessages(CLEAR_SCREEN_DELAY);
     getWindow().clearFlags(
         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }
 
   // Clears any pending CLEAR_SCREEN_DELAY first, so each call restarts the full two-minute window
   // instead of adding another message.
   private void setKeepScreenOn() {
     uiHandler.removeMessages(CLEAR_SCREEN_DELAY);
     getWindow().addFlags(
         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     uiHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY,
         CLEAR_SCREEN_DELAY_MS);
   }
 
   // Needs an open camera. It stores the raw parameters for createPreferenceGroup and records
   // which features applyPictureParams may set. Focus areas count only when at least one area is
   // allowed and "auto" focus mode is supported.
   final void readCameraParameters() {
     pendingParams = camera.getParameters();
     captureController.initializeParameters(pendingParams);
     focusModeSupported =
         ParameterUtils.getMaxNumFocusAreas(pendingParams) > 0
            && isSupported("auto",
                 pendingParams
                     .getSupportedFocusModes());
     exposureSupported = (ParameterUtils.getMaxNumMeteringAreas(pendingParams) > 0);
     aeLockSupported = ParameterUtils.isAutoExposureLockSupported(pendingParams);
     awbLockSupported = ParameterUtils.isAutoWhiteBalanceLockSupported(pendingParams);
   }
 
   // Setting the state back to PREVIEW_STOPPED makes the next onResume open the camera again. If
   // no camera is held, it does nothing.
   private void releaseCamera() {
     if (camera != null) {
       CameraManager.instance().release();
       camera.setErrorCallback(null);
       camera = null;
       cameraState = PREVIEW_STOPPED;
     }
   }
 
   // Applies the pending parameter updates now, or retries later while the camera is busy.
   void requestParamUpdate(int flags) {
     // Flags are ORed first, so a zoom and a preference request made while busy are both applied
     // later as 6. Without a camera they are discarded. Only one retry message is queued at a
     // time.
     pendingFocusFlags |= flags;
     if (camera == null) {
       pendingFocusFlags = 0;
     } else if (isReadyToCapture()) {
       applyCameraParams(pendingFocusFlags);
       updateIndicatorsFromParams();
       pendingFocusFlags = 0;
     } else if (!uiHandler.hasMessages(APPLY_PREFERENCE_RUNNABLE)) {
       uiHandler.sendEmptyMessageDelayed(APPLY_PREFERENCE_RUNNABLE, 1000L);
     }
   }
 
   // Runs once per activity, guarded by initialized, which is set only at the end. It wires the
   // shutter, switcher, touch focus, controller, sound and zoom, and the parts repeated on each
   // resume are also in reinitCameraUi.
   final void initCameraUi() {
     if (initialized) {
       return;
     }
     orientationSensor = new OrientationSensor(this, this);
     orientationSensor.enable();
 
     acquireMediaProvider();
     updateStorageSpace();

     contentResolver = getContentResolver();

     shutterButton = (ShutterButton) findViewById(R.id.shutter_button);
     shutterButton.setOnShutterButtonListener((ShutterPressListener) this);
     shutterButton.setOnShutterButtonLongPressListener((ShutterLongPressListener) this);
     shutterButton.setVisibility(View.VISIBLE);

    
     Switcher switcher = (Switcher) findViewById(R.id.switcher);
     // The switcher becomes visible and gets a listener only for the preview-callback action with
     // EXTRA_SHOW_SWITCHER set.
     if (captureMode == CAPTURE_MODE_PREVIEW_CALLBACK && showSwitcher) {
       switcher.setVisibility(View.VISIBLE);
       switcher.setOnSwitchListener(this);
     }

     surfaceView = findViewById(R.id.camera_preview);
     surfaceView.setOnTouchListener(this);
     focusView = findViewById(R.id.focus_indicator);
     captureController.initialize(focusView, surfaceView, this, false, displayOrientation);
     
     captureController.initializeSound(getResources().openRawResourceFd(R.raw.focus_sound));
     orientationHelper = new OrientationHelper(this);
     
     CameraUtils.initScreenBrightness(getWindow(), getContentResolver());
     registerMediaReceiver();

     setupZoomControl();

     // The tap-to-focus prompt is scheduled 1 s later, only when touch focus is supported and the
     // flag is true, which is also its default.
     if (focusModeSupported && prefs.getBoolean(
         "pref_tap_to_focus_prompt_shown_key",
         true)) {
       uiHandler.sendEmptyMessageDelayed(POP_TAP_TO_FOCUS_PROMPT,
           1000L);
     }
     initialized = true;
   }
 
   // Restores what onPause and onStop tore down: the orientation sensor, the media receiver, the
   // sound, the orientation helper, the zoom listener and the media provider. Storage space is
   // counted again because the card may have changed.
   private void reinitCameraUi() {
     orientationSensor.enable();
     registerMediaReceiver();

     captureController.initializeSound(getResources().openRawResourceFd(R.raw.focus_sound));
     orientationHelper = new OrientationHelper(this);

     setupZoomControl();
     acquireMediaProvider();
     updateStorageSpace();    
   }
 
   // Reads fresh parameters from the camera, so it needs an open camera. Zoom limits, the current
   // index and the listeners are set only when the camera supports zoom.
   private void setupZoomControl() {
     cameraParams = camera.getParameters();
     if (ParameterUtils.isZoomSupported(cameraParams)) {
       maxZoom = ParameterUtils.getMaxZoom(cameraParams);
       zoomControl.setZoomMax(maxZoom);
       zoomControl.setZoomIndex(
           ParameterUtils.getZoom(cameraParams));
       zoomControl.setSmoothZoomSupported(zoomEnabled);
       zoomControl.setOnZoomChangeListener(new ZoomListenerImpl(this));
       SmoothZoomHelper.setZoomChangeListener(camera, focusMonitor.getListener());
     }
   }
 
   // With smooth zoom, a new target during a running zoom is recorded in focusState and the zoom
   // is told to stop. For example: idle with exposureIndex 3, a request for 5 starts a zoom to 5;
   // a request for 7 during it sets focusState to 7 and moves the zoom to ZOOM_STOPPING. Without
   // smooth zoom, the index is applied through a parameter update.
   void applyZoomIndex(int index) {
     if (paused) {
       return;
     }
     if (zoomEnabled) {
       if (focusState == index || zoomState == ZOOM_STOPPED) {
         if (exposureIndex == index || zoomState != ZOOM_STOPPED) {
           return;
         }
         focusState = index;
         SmoothZoomHelper.startSmoothZoom(camera, index);
         zoomState = ZOOM_START;
       } else {
         focusState = index;
         if (zoomState == ZOOM_START) {
           zoomState = ZOOM_STOPPING;
           SmoothZoomHelper.stopSmoothZoom(camera);
         }
       }
     } else {
       exposureIndex = index;
       requestParamUpdate(UPDATE_PARAM_ZOOM);
     }
   }

   // Media intents carry file URIs, so the filter needs the "file" scheme to match them.
   // receiverRegistered lets onPause unregister only once, and surfaceChanged uses it to tell
   // whether a resume needs reinitCameraUi.
   private void registerMediaReceiver() {
     IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
     filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
     filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
     filter.addAction(Intent.ACTION_MEDIA_CHECKING);
     filter.addDataScheme("file");
     registerReceiver(mediaReceiver, filter);
     receiverRegistered = true;
   }

   // Acquires the client only when none is held, so repeated resumes without an onStop do not
   // acquire it twice.
   private void acquireMediaProvider() {
     if (mediaProvider == null) {
       mediaProvider = getContentResolver().
           acquireContentProviderClient(
                   MediaStore.AUTHORITY);
     }
   }

   final void updateStorageSpace() {
     // When no SD card is allowed, it uses twice the reserve, which gives (100,000,000 −
     // 50,000,000) / 1,500,000 = 33 pictures after integer division.
     remainingSpace = (allowNoSdcard ? MIN_STORAGE_SPACE * 2 : StorageUtils.getAvailableSpace());

     // Convert the free bytes into the number of pictures that still fit.
     if (remainingSpace > MIN_STORAGE_SPACE) {
       remainingSpace =
           (remainingSpace - MIN_STORAGE_SPACE)
               / AVERAGE_BYTES_PER_PICTURE;
     } else if (remainingSpace > 0) {
       remainingSpace = 0;
     }

     showStorageHint();
   }
 
   // Each error code and a count below 1 select a message. The hint is created once and then
   // updated in place. When no message applies, any visible hint is cancelled and dropped.
   private void showStorageHint() {
     String errorMessage = null;
     if (remainingSpace == NO_STORAGE_ERROR) {
       errorMessage = getString(R.string.no_storage);
     } else if (remainingSpace == CANNOT_STAT_ERROR) {
       errorMessage = getString(R.string.access_sd_fail);
     } else if (remainingSpace == NO_STORAGE_CHECKING) {
       errorMessage = getString(R.string.preparing_sd);
     } else if (remainingSpace < 1) {
       errorMessage = getString(R.string.not_enough_space);
     }

     if (errorMessage != null) {
       if (storageHint == null) {
         storageHint = StorageHint.makeText(
             this, errorMessage);
       } else {
         storageHint.setText(errorMessage);
       }
       storageHint.show();
     } else if (storageHint != null) {
       storageHint.cancel();
       storageHint = null;
     }
   }
 
   // Returns the result of asking the indicator container to dismiss its settings popup, or false
   // when there is no container. Every caller therefore also closes the popup.
   private boolean isSettingsShowing() {
     return indicatorContainer != null && indicatorContainer.dismissSettingPopup();
   }
 
   // Ready means the preview is idle, or the controller reports that focus has completed.
   private boolean isReadyToCapture() {
     return cameraState == IDLE  || captureController.isFocusCompleted();
   }
 
   private boolean hasStorageSpace() {
     return isReadyToCapture() && remainingSpace > 0;
   }
 
   public void onReviewDoneClicked(View v) {
     onBackPressed();
   }
 
   // Releasing is always forwarded, unless paused, a popup is open or a snapshot is running.
   // Pressing starts focus only when the camera is ready and at least one picture fits.
   @Override
   public void onShutterFocus(boolean pressed) {
     CameraUtils.logDebug(TAG, "onShutterButtonClick");
     if (paused || isSettingsShowing()
         || cameraState == SNAPSHOT_IN_PROGRESS) {
       return;
     }
     CameraUtils.logDebug(TAG, "onShutterButtonFocus");

     if (!pressed || hasStorageSpace()) {
       if (pressed) {
         captureController.onShutterDown();
       } else {
         captureController.onShutterUp();
       }
     }
   }
 
   // The long press is refused without a camera, during a snapshot, or when no picture fits.
   // remainingSpace ≤ 0 also covers the negative storage error codes.
   @Override
   public void onShutterLongPressed() {
     CameraUtils.logDebug(TAG, "onShutterButtonClick");
     if (paused || cameraState == SNAPSHOT_IN_PROGRESS
         || camera == null || remainingSpace <= 0) {
       return;
     }
       
     CameraUtils.logDebug(TAG, "onShutterButtonLongPressed");
     captureController.onLongPress();
   }

   @Override
   public void onShutterPressed() {
     CameraUtils.logDebug(TAG, "onShutterButtonClick");
     if (paused || isSettingsShowing()) {
       return;
     }
     CameraUtils.logDebug(TAG, "onShutterButtonClick");

     // Negative error codes fail this check too, so no capture starts while storage is missing,
     // unreadable or still being checked.
     if (remainingSpace <= 0) {
       CameraUtils.logDebug(
           TAG,
           "Not enough space or storage not ready. remaining="
               + remainingSpace);
       return;
     }
     CameraUtils.logDebug(TAG, "onShutterButtonClick: mCameraState="
         + cameraState);

     // A press during a snapshot is remembered instead of dropped. startPreview posts
     // takePictureTask when the next preview starts and pendingSnapshot is still set.
     if (cameraState == SNAPSHOT_IN_PROGRESS) {
       pendingSnapshot = true;
     } else {
       pendingSnapshot = false;
       captureController.doSnap();
     }
   }

   // On any failure it releases the camera and finishes with an error. Callers check camera for
   // null afterwards to detect this.
   private void startPreviewDisplay(SurfaceHolder holder) {
     try {
       camera.setPreviewDisplay(holder);
     } catch (Throwable ex) {
       releaseCamera();
       CameraUtils.logDebug(TAG, "setPreviewDisplay", ex);
       CameraUtils.showErrorAndFinish(this, R.string.cannot_connect_camera);
     }
   }
 
   // Every early return leaves cameraState unchanged. A running preview is stopped before the
   // surface is attached again. Parameters are applied with every flag before the camera's
   // startPreview, and onCreate's wait is released at that point.
   final void startPreview() {
     if (paused || isFinishing()) {
       return;
     }
     
     if (camera == null) {
       return;
     }
     
     captureController.prepareForPreview();   

     camera.setErrorCallback(errorCallback);

     if (cameraState != PREVIEW_STOPPED) {
       stopPreview();
     }
     startPreviewDisplay(surfaceHolder);
     if (camera == null) {
       return;
     }

     updateCameraOrientation();
     applyCameraParams(UPDATE_PARAM_ALL);
     captureController.setMirror(false);

     // Let onCreate() continue now that the parameters are set.
     if (uiThread != null) {
       synchronized (uiThread) {
         uiThread.notify();
       }
     }

     try {
       CameraUtils.logDebug(TAG, "startPreview");
       camera.startPreview();
       // The preview callback is attached only after the preview starts, and only when the intent
       // or the switcher asked for frames.
       if (previewCallbackRequested) {
         camera.setPreviewCallback(previewCallback);
       }
     } catch (Throwable ex) {
       ex.printStackTrace();
       CameraUtils.logError(TAG, "openCamera()", ex);
       releaseCamera();
       CameraUtils.showErrorAndFinish(this, R.string.cannot_connect_camera);
       return;
     }
     cameraState = IDLE;

     captureController.onPreviewStarted();

     if (pendingSnapshot) {
       uiHandler.post(takePictureTask);
     }
   }

   // Autofocus is cancelled before stopping so no focus callback arrives after the stop, and an
   // exception from the cancel is only printed. The state becomes PREVIEW_STOPPED and the
   // controller is told even when no camera is held.
   private void stopPreview() {
     if (camera != null && cameraState != PREVIEW_STOPPED) {
       camera.setPreviewCallback(null);
       CameraUtils.logDebug(TAG, "stopPreview");
       try {
         camera.cancelAutoFocus();
       } catch (Exception ex) {
         ex.printStackTrace();
       }
       camera.stopPreview();
     }
     cameraState = PREVIEW_STOPPED;
     captureController.onPreviewStopped();
   }
 
   // Always starts from the camera's current parameters, applies only the sections whose flag bits
   // are set, refreshes the grid, and makes one final setParameters. A failure there is logged,
   // not thrown.
   private void applyCameraParams(int flags) {
     cameraParams = camera.getParameters();

     if ((flags & UPDATE_PARAM_INITIALIZE) != 0) {
       disableStabilization();
     }
     if ((flags & UPDATE_PARAM_ZOOM) != 0) {
       applyExposure();
     }
     if ((flags & UPDATE_PARAM_PREFERENCE) != 0) {
       applyPictureParams();
     }

     updateGridLines();
     try {
       camera.setParameters(cameraParams);
     } catch (Exception e) {
       e.printStackTrace();
       CameraUtils.logError(TAG, "setParameters (setSceneMode=" + sceneMode, e);
     }
   }

   // An unrecognized grid preference value leaves the grid view as it was.
   private void updateGridLines() {
     ImageView grid = (ImageView)findViewById(R.id.grid_lines);
     String key = prefs.getString("pref_camera_gridlines", getString(R.string.pref_camera_gridlines_default));
     CameraUtils.logDebug(TAG, "GridLine Mode " + key);
    
     if ("mode1".equals(key)) {
       grid.setBackgroundResource(R.drawable.grid_mode1);
     } else if ("mode2".equals(key)) {
       grid.setBackgroundResource(R.drawable.grid_mode2);
     } else if ("mode0".equals(key)) {
       grid.setBackgroundColor(Color.TRANSPARENT);
     }
   }

   // Turns off video stabilization only when the camera reports it supported with the string
   // "true".
   private void disableStabilization() {
     String supported = cameraParams.get("video-stabilization-supported");
     if ("true".equals(supported)) {
       cameraParams.set("video-stabilization", "false");
     }
   }
 
   private void applyExposure() {
     if (ParameterUtils.isZoomSupported(cameraParams)) {
       ParameterUtils.setZoom(cameraParams, exposureIndex);
     }
   }
 
   // Preview size and scene mode are committed as soon as they change, and the parameters are read
   // back, so later steps work on the values the camera reports. White balance and focus are left
   // for the final setParameters in applyCameraParams.
   private void applyPictureParams() {
     if (aeLockSupported) {
       ParameterUtils.setAutoExposureLock(cameraParams,
           captureController.getAeAwbLock());
     }
     if (awbLockSupported) {
       ParameterUtils.setAutoWhiteBalanceLock(cameraParams, captureController.getAeAwbLock());
     }
     if (focusModeSupported) {
       ParameterUtils.setFocusAreas(cameraParams, 
           captureController.getFocusAreas());
     }
     if (exposureSupported) {
       ParameterUtils.setMeteringAreas(cameraParams, 
           captureController.getMeteringAreas());
     }

     String pictureSize = prefs.getString("pref_camera_picturesize_key",
         null);
     // Without a stored picture size, CameraSettings chooses the first one. Otherwise the stored
     // size is matched against the supported list.
     if (pictureSize == null) {
       CameraSettings.initialCameraPictureSize(this, cameraParams);
     } else {
       List supportedSizes = cameraParams.getSupportedPictureSizes();
       CameraSettings.setCameraPictureSize(pictureSize, supportedSizes, cameraParams);
     }
     final Camera.Size size = cameraParams.getPictureSize();

     previewLayout = findViewById(R.id.preview_layout);
     previewFrame = (PreviewFrameLayout) findViewById(R.id.preview_frame);
     // The frame takes the picture's aspect ratio, for example 4000 × 3000 gives 1.333. The
     // preview size closest to that ratio is then chosen so the preview matches the photo.
     previewFrame.setAspectRatio((double) size.width / size.height);
     Camera.Size optimalSize = CameraUtils.getOptimalPreviewSize(
         this,
         cameraParams.getSupportedPreviewSizes(),
         (double) size.width / size.height);
     Camera.Size original = cameraParams.getPreviewSize();
     if (!original.equals(optimalSize) && optimalSize != null) {
       cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
       CameraUtils.logError(TAG, "setPreviewSize(" + optimalSize.width + ", " + optimalSize.height + ")");
       try {
         camera.setParameters(cameraParams);
       } catch (Exception e) {
         e.printStackTrace();
         CameraUtils.logError(TAG, "setParameters PreviewSize", e);
       }
       cameraParams = camera.getParameters();
     }

     sceneMode = prefs.getString("pref_camera_scenemode_key", getString(R.string.pref_camera_scenemode_default));
     final List supportedSceneModes = cameraParams.getSupportedSceneModes();
     if (isSupported(sceneMode, supportedSceneModes)) {
       if (!cameraParams.getSceneMode().equals(sceneMode)) {
         cameraParams.setSceneMode(sceneMode);
         try {
           camera.setParameters(cameraParams);
         } catch (Exception e) {
           e.printStackTrace();
           CameraUtils.logError(TAG, "setParameters (setSceneMode=" + sceneMode, e);
         }
         cameraParams = camera.getParameters();
       }
     } else {
       // When the stored scene mode is unsupported, sceneMode falls back to the camera's current
       // mode, or to "auto" if the camera reports none.
       sceneMode = cameraParams.getSceneMode();
       if (sceneMode == null) {
         sceneMode = "auto";
       }
     }

     cameraParams
     .setJpegQuality(85);

     int exposure = CameraSettings.readExposure(prefs);
     int max = ParameterUtils.getMaxExposureCompensation(cameraParams);
     int min = ParameterUtils.getMinExposureCompensation(cameraParams);
     // The value is applied only within the camera's range. With min −2 and max 2, a stored 3 is
     // only logged and the compensation stays as it was.
     if (exposure >= min && exposure <= max) {
       ParameterUtils.setExposureCompensation(cameraParams, 
           exposure);
     } else {
       CameraUtils.logDebug(TAG, "invalid exposure range: " + exposure);
     }

     // Flash, white balance and focus follow the preferences only in "auto" scene mode. In any
     // other scene, the controller's focus mode is set to whatever the camera uses.
     if ("auto".equals(sceneMode)) {
       String flashMode;
       flashMode = prefs.getString(
           "pref_camera_flashmode_key",
           getString(R.string.pref_camera_flashmode_default));
       List supportedFlash = cameraParams
           .getSupportedFlashModes();
       if (isSupported(flashMode, supportedFlash)) {
         cameraParams.setFlashMode(flashMode);
         try {
           camera.setParameters(cameraParams);
         } catch (Exception e) {
           e.printStackTrace();
           CameraUtils.logError(TAG, "setParameters flashMode " + flashMode, e);
         }
       } else {
         flashMode = cameraParams.getFlashMode();
         if (flashMode == null) {
           flashMode = getString(
                   R.string.pref_camera_flashmode_no_flash);
         }
       }

       String whiteBalance = prefs.getString(
           "pref_camera_whitebalance_key",
           getString(R.string.pref_camera_whitebalance_default));
       List supportedWhiteBalance = cameraParams
           .getSupportedWhiteBalance();
       if (isSupported(whiteBalance, supportedWhiteBalance)) {
         cameraParams.setWhiteBalance(whiteBalance);
       } else {
         whiteBalance = cameraParams.getWhiteBalance();
         if (whiteBalance == null) {
           whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
         }
       }

       // Clears any earlier scene-mode override first, so getFocusMode returns the controller's
       // own choice.
       captureController.overrideFocusMode((String) null);

       String focusMode = captureController.getFocusMode();
       if (focusMode != null) {
         cameraParams.setFocusMode(focusMode);
       }
     } else {
       captureController.overrideFocusMode(cameraParams.getFocusMode());
     }
   }
 
   // Forwards the new orientation to each rotating widget that has been created, and to every
   // registered overlay.
   final void onOrientationUpdated(int newOrientation) {
     if (indicatorContainer != null) {
       indicatorContainer.setOrientation(newOrientation);
     }
     if (zoomControl != null) {
       zoomControl.setOrientation(newOrientation);
     }
     if (thumbnailView != null) {
       thumbnailView.setOrientation(newOrientation);
     }
     if (countdownText != null) {
       countdownText.setOrientation(newOrientation);
     }
     Iterator iter = overlayViews.iterator();
     while (iter.hasNext()) {
       OverlayView overlay = (OverlayView) iter.next();
       overlay.setOrientation(newOrientation);
     }
   }

   // Returns false for a null list, so a camera that reports no supported values rejects every
   // requested value.
   private static boolean isSupported(String value, List list) {
     return list != null && list.indexOf(value) >= 0;
   }
 
   // The holder is saved even when there is no camera yet, so onResume can start the preview
   // later. A stopped preview is started in full. A running one only re-attaches a newly created
   // surface. After a pause, the missing receiver registration is the sign to run reinitCameraUi.
   @Override
   public void surfaceChanged(SurfaceHolder holder, 
       int format, int width, int height) {
     if (holder.getSurface() == null) {
       CameraUtils.logDebug(TAG, "holder.getSurface() == null");
       return;
     }

     CameraUtils.logDebug(TAG, "surfaceChanged. w=" + width + ". h=" + height);

     surfaceHolder = holder;

     if (camera == null || paused || isFinishing()) {
       return;
     }

     if (cameraState == PREVIEW_STOPPED) {
       startPreview();
     } else if (holder.isCreating()) {
       startPreviewDisplay(holder);
     }
     if (camera == null) {
       return;
     }

     if (!initialized) {
       uiHandler.sendEmptyMessage(FIRST_TIME_INIT);
     } else if (!receiverRegistered) {
      reinitCameraUi();
     }
   }
 
   @Override
   public void surfaceCreated(SurfaceHolder holder) {
   }
 
   // Stops the preview and drops the holder, so onResume waits for the next surfaceChanged before
   // setting up again.
   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
     stopPreview();
     surfaceHolder = null;
   }
 
   final void noop() {
   }
 
   // Returns false, leaving the event unhandled, while paused, uninitialized, mid-snapshot, when a
   // popup was open, or when the camera supports neither focus nor metering areas.
   @Override
   public boolean onTouch(View v, MotionEvent event) {
     if (paused || camera == null
         || !initialized  || cameraState == SNAPSHOT_IN_PROGRESS
         || isSettingsShowing()) {
       return false;
     }

     if ((!focusModeSupported && !exposureSupported) ) {
       return false;
     }

     return captureController.onTouch(event);
   }
 
   // Called by the controller to start focusing. The state becomes FOCUSING and controls stay
   // disabled until autofocus is cancelled or the preview restarts.
   @Override
   public void onAutoFocusStarted() {
     focusStartTime = System.currentTimeMillis();
     camera.autoFocus(autoFocusCallback);
     cameraState = FOCUSING;
     setControlsEnabled(false);
   }
 
   // Exceptions from cancelAutoFocus are only printed. Reapplying the preference parameters resets
   // focus areas, metering areas and locks to the controller's current values.
   @Override
   public void onAutoFocusCancelled() {
     try {
       camera.cancelAutoFocus();
     } catch (Exception ex) {
       ex.printStackTrace();
     }
     cameraState = IDLE;
     setControlsEnabled(true);
     applyCameraParams(UPDATE_PARAM_PREFERENCE);
   }
 
   // Refuses while a snapshot is running or without a camera. It returns true only after
   // takePicture is issued and the state is SNAPSHOT_IN_PROGRESS.
   @Override
   public boolean takePicture() {
     if (cameraState == SNAPSHOT_IN_PROGRESS || camera == null) {
       return false;
     }
     
     // In countdown mode the switcher is hidden, and the capture counter and thumbnail are shown
     // and kept for later orientation and enable calls.
     if (countdownModeFlag) {
       findViewById(R.id.switcher).setVisibility(View.GONE);
       countdownText = (RotateTextView) this.findViewById(R.id.capture_count);
       countdownText.setVisibility(View.VISIBLE);
       View v = findViewById(R.id.thumbnail);
       v.setVisibility(View.VISIBLE);
       thumbnailView = (RotateImageView) v;
     }
     
     if (countdownText != null) {
       // The counter goes up by one with each picture taken, for example 1, 2, 3.
       countdownText.setText(String.valueOf(++countdownSeconds));
     }

     camera.setPreviewCallback(null);
     captureTime = System.currentTimeMillis();
     shutterTime = 0L;
     setControlsEnabled(false);
     // setControlsEnabled(false) leaves the shutter button as it is, so it is disabled here
     // directly.
     shutterButton.setEnabled(false);
     
     jpegData = null;
     CameraUtils.setRotationParameter(cameraParams, facingMode, orientation);
    
     // Torch flash is replaced with flash-on for the capture. The rotation set above is committed
     // by the same setParameters call.
     if (Camera.Parameters.FLASH_MODE_TORCH.equals(
         cameraParams.getFlashMode())) {
       cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
     }
     camera.setParameters(cameraParams);
     camera.takePicture(shutterCallback, rawPictureCallback,
         jpegPictureCallback, new PostviewCallback(this, null));
     cameraState = SNAPSHOT_IN_PROGRESS;
     return true;
   }
 
   // Reapplies the preference parameters after a capture, restoring the settings that takePicture
   // changed.
   @Override
   public void onSnapshotDone() {
     applyCameraParams(UPDATE_PARAM_PREFERENCE);
   }
 
  
   // The shutter button is only ever enabled here, never disabled. Overlay views follow the same
   // enabled state as the other controls.
   void setControlsEnabled(boolean enabled) {
     if (indicatorContainer != null) {
       indicatorContainer.setEnabled(enabled);
     }
     if (zoomControl != null) {
       zoomControl.setEnabled(enabled);
     }
     if (thumbnailView != null) {
       thumbnailView.setEnabled(enabled);
     }
     if (countdownText != null) {
       countdownText.setEnabled(enabled);
     }
     if (enabled && shutterButton != null) {
       shutterButton.setEnabled(enabled);
     }

     Iterator iter = overlayViews.iterator();
     while (iter.hasNext()) {
       View overlay = (View) iter.next();
       overlay.setEnabled(enabled);
     }
   }
 
   final CameraHost getSelf() {
     return this;
   }
 
   // Applies preference changes only when the stored camera id still matches the open camera.
   // Otherwise nothing is applied here.
   @Override
   public void onSettingsChanged() {
     if (paused) {
       return;
     }
     int cameraId = CameraSettings
         .readPreferredCameraId((SharedPreferences) prefs);
     if (facingMode == cameraId) {
       requestParamUpdate(UPDATE_PARAM_PREFERENCE);
     }
   }
 
   @Override
   public void onSettingsReset() {
     if (paused) {
       return;
     }
     SettingsQuestion listener = new SettingsQuestion(this);
     SettingsDialog.showConfirmDialog(this, getString(R.string.confirm_restore_title),
         getString(R.string.confirm_restore_message), listener);
   }
 
   // Resets zoom to 0 through exposureIndex, but only when zoom is supported. Preferences are
   // restored, and then reapplied through onSettingsChanged, only when the indicator container
   // exists.
   final void resetSettings() {
     if (ParameterUtils.isZoomSupported(cameraParams)) {
       exposureIndex = 0;
       requestParamUpdate(UPDATE_PARAM_ZOOM);

       zoomControl.setZoomIndex(0);
     }

     if (indicatorContainer != null) {
       indicatorContainer.dismissSettingPopup();
       CameraSettings.restorePreferences(this, prefs, cameraParams);
       indicatorContainer.reloadPreferences();
       onSettingsChanged();
     }
   }
 
   // Countdown mode, the switcher state and the frame request all follow the switch. Turning it on
   // while the preview runs clears the current preview callback, and the request takes effect at
   // the next startPreview.
   @Override
   public boolean onSwitchChanged(Switcher source, boolean on) {
     countdownModeFlag = on;
     switcherChecked = on;
     previewCallbackRequested = on;
     if (on && camera != null && cameraState != PREVIEW_STOPPED) {
       camera.setPreviewCallback(null);
     }
     onCaptureStateChanged(on ? 1 : 0, this);
     return true;
   }
 
   // Re-enables the controls and restarts the preview. startPreview stops a running preview first,
   // so this works from any state.
   @Override
   public void onResumeCamera() {
       setControlsEnabled(true);
       startPreview();
   }
 
   // When finish is true, the activity ends after starting the intent.
   @Override
   public void startIntent(Intent intent, boolean finish) {
    startActivity(intent);
    if (finish) {
       finish();
     }
  }
 
   // Sets the result for the caller, then ends the activity.
   @Override
   public void finishWithResult(Intent intent, int resultCode) {
       setResult(resultCode, intent);
       finish();
  }
 
   @Override
   public Context getContext() {
       return this;
   }
 
 // Works only while a preview runs. Clearing previewCallbackRequested keeps a later startPreview
 // from attaching the callback again.
 @Override
   public void onPreviewCallbackStopped() {
     if (camera != null && cameraState != PREVIEW_STOPPED) {
       camera.setPreviewCallback(null);
       previewCallbackRequested = false;
    }
 }
 
 // Zero or a negative delay runs the focus runnable at once on the caller's thread instead of
 // posting it.
 @Override
 public void postFocusDelay(long delayMillis) {
     if (delayMillis > 0) {
       uiHandler.postDelayed(focusRunnable, delayMillis);
     } else {
       focusRunnable.run();
     }
 }
 
 // Adds the view to the preview layout. Only OverlayView instances are tracked for orientation,
 // while setControlsEnabled treats each tracked entry as a plain View.
 @Override
 public void addOverlayView(View v, ViewGroup.LayoutParams params) {
     ((RelativeLayout) findViewById(R.id.preview_layout)).addView(v, params);
     if (v instanceof OverlayView) {
         overlayViews.add((OverlayView) v);
     }
 }
 
 // Removes the view from the layout and from the overlay list. Views that were never tracked leave
 // the list unchanged.
 @Override
 public void removeView(View v) {
     ((RelativeLayout) findViewById(R.id.preview_layout)).removeView(v);
     overlayViews.remove(v);
 }
 
 // Always returns null.
 public String getCurrentMode() {
     return null;
 }
 
 // Always returns false and ignores the data.
 public boolean handleJpegData(byte[] jpegData, 
         CameraHost host, boolean start) {
     return false;
 }
 
 public void handleMessage(String message, CameraHost host) {
 }
 
 public void handleFrame(byte[] frame, int width, int height, CameraHost host) {
 }
 
 // Has an empty body in this class. onSwitchChanged calls it with 1 or 0.
 public void onCaptureStateChanged(int state, CameraHost host) {
 }
 
}
