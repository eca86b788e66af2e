/*
 * Runs the camera screen. onCreate loads settings, binds views and listeners and checks storage.
 * onResume creates cameraHolder and posts message 1; startApp then opens the camera, sizes the
 * preview and, when needsReinit is set, rebuilds the frame buffers. A burst runs through
 * startCapture or startBurstCapture into burstStep or burstSaveStep, which claim slots of
 * CameraCommon.sourceQueue and post message 15; handleShutter either continues a running burst or
 * hands the filled queue over for saving. UI state is split between instance flags and static
 * CameraCommon fields, and most methods expect bindViews and startApp to have run, since they
 * touch views, previewSurface and cameraHolder directly.
 */
package com.zalvora.fastcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalvora.Common.ImageViewController;
import com.zalvora.Common.PhotoInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Main camera activity. It owns cameraHolder, the preview surface and the burst buffers, and
 * drives most UI changes through numbered handler messages. Most shared state lives in static
 * CameraCommon fields, which outlive this instance until exitProcess ends the process.
 */
@SuppressLint({ "NewApi", "DefaultLocale", "ClickableViewAccessibility" })
public class CozyCamera extends Activity
{	
	// Singleton from CameraCommon.getInstance, assigned in onCreate and nulled in onDestroy.
	// Per-instance helpers such as allocFrame, calcBufferCount and previewSize are reached through
	// it, while settings are read from static CameraCommon fields.
	public CameraCommon common;
	// Created in onResume only when null and opened in startApp. It is released in onPause and
	// restartCamera, and nulled by showCameraError and onDestroy. applyExposure, applyZoom,
	// reviewNextFrame and requestPreviewFrame check CameraHolder.cameraOpened before using it.
	public CameraHolder cameraHolder;
	FrameLayout surfaceLayout, previewLayout, backButtonLayout;
	LinearLayout topLayout, bottomLayout, shuttersLayout;
	FrameLayout gaugeLayout;
	LinearLayout optionLayout;
	ImageButton optionButton, settingsButton, hdButton, shutterModeButton, gridButton, hideOptionButton;
	ImageButton burstButton, gifRewindButton, galleryButton, switchButton, brightButton, helpButton, timerButton,
		effectButton, delayButton, focusTypeButton, flashlightButton;
	ImageButton focusButton, saveButton, uploadButton;
	ImageView backImage, previewImage, focusImage;
	TextView countLabel, countDownLabel, bufferLabel;
	ProgressBar bufferBar;
	Dialog loadingDialog;
	SeekBar exposureBar, zoomBar;
	PreviewSurface previewSurface;
	ImageViewController previewRenderer;
	// Static, so these bitmaps stay reachable from one activity instance to the next within the
	// same process. capturedBitmap receives the bitmap returned by each save in showCapturedBitmap
	// and showCapturedBytes.
	static Bitmap previewBitmap = null, thumbnailBitmap = null, capturedBitmap = null;
	// Static and true once per process. The first startApp clears it, sets zoom to 0 and posts
	// message 0. Only a new process, as started after exitProcess, brings it back to true.
	static boolean firstRun = true;
	// Set in onCreate and restartCamera, cleared by allocateBuffers once the buffers exist. While
	// it is set, startApp rebuilds the buffers and slideInControls keeps burstButton hidden.
	boolean needsReinit;
	
	int lightIconRes, shutterIconRes, rotationIconRes;
	
	private InterstitialAd interstitialAd;
	// adShown limits the interstitial to one showing per activity instance; onKeyUp shows it only
	// when it has loaded and was not shown yet.
	boolean adRequested = false, adShown = false;
	// Both refer to this activity; onCreate assigns context to the same object again.
	Context context = this;
	Activity activity = this;
	LinearLayout helpLayout;
	public CameraMessageHandler handler;
	
	// Zero or less means startApp chooses the frame buffer size from the panel size; a positive
	// value is passed to configureBuffers unchanged.
	int manualFrameBufferSize = 0;
	
	OrientationEventListener orientationListener = null;
	// Orientation code handed to rotateControls; starts at 1 until the rotation listener changes
	// it.
	int orientation = 1;
	
	// Raised to 220 for one model group in onCreate; other devices keep 100.
	public int zoomCeiling = 100;
	public int defaultZoom = 150;
	
	public boolean shutterPressed = false;
	// Set from cameraHolder.getMaxZoom in startApp; applyZoom scales the 0 to 100 zoom percent
	// onto 0..maxZoom.
	public int maxZoom = 1;
	long burstStartTime;

	public boolean previewRunning = false;
	public boolean settingsOpen = false;
	public boolean capturing = false;
	public boolean photoTaken = false;
	public boolean pantechMode = false;
	// Set by prepareStorage when external storage is not mounted or the save directory can't be
	// made. It hides galleryButton and skips rotateControls in showPreviewControls and
	// showIdleControls.
	public boolean noStorage = false;
	// Set for one model group in onCreate. Together with the front camera it keeps effectButton
	// hidden and unrotated.
	public boolean slowDevice = false;
	// Set when autoFocus starts a focus run, cleared by cancelFocus and startApp. While it is set,
	// autoFocus returns false and both volume shutter keys are ignored.
	public boolean focusing = false;
	public boolean switchingCamera = false;
	// Set at the start of applyZoom and cleared once the zoom is applied or getParameters throws;
	// startApp also clears it. While set, Back and the volume shutter keys do nothing.
	public boolean zoomInProgress = false;
	// Set for the length of startSession; Back is ignored while it holds.
	public boolean starting = false;
	public boolean flashOn = false;
	// Set by the first top-level Back press. A second Back while it is set takes the exit path,
	// and onDestroy ends the whole process when it is set.
	public boolean exitRequested = false;
	// takingPicture is set by message 5 and cleared by message 25 after the picture is handled.
	public boolean takingPicture = false;
	public boolean isContinuousBurst = false;
	public boolean timerMode = false;
	public boolean isLocked = false;
	public boolean isZooming = false;
	public boolean pinching = false;
	public boolean awaitingPhoto = false;
	int pinchStartDistance, pinchStartZoom;
	// The decoded front-camera picture and its mirrored copy
	static Bitmap rotatedBitmap = null, sourceBitmap = null;
	// reviewNextFrame sets freezeRequested for the next frame; showPreviewControls clears it and
	// passes liveView = true to previewSurface.setLive.
	public boolean freezeRequested = false, liveView = true;
	
	// Cached by the last applyExposure: the camera's compensation limits and the step value sent
	// to it.
	int maxExposure, minExposure, exposureValue;
	// At most one option popup is kept in optionPopup; each show*Dialog dismisses the previous one
	// before creating its own. helpPopup holds the first-help and help windows.
	PopupWindow optionPopup, helpPopup;
	View popupView;
	Thread workerThread = null;
	
	boolean dialogShowing = false;
	boolean autoFocusFailed = false;
	
	// Updated to the last exposureValue only when hasFlash is set, right after the ExposureSweeper
	// thread starts with the same parameters.
	int previousExposure = 0;
	// Saved in onResume and put back in onPause, so CrashHandler is the default handler only while
	// the activity is resumed.
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	String lastText = "";
	boolean soundEnabled = true;
	
	int frameCounter, bufferStep;

	
	/**********
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d("CozyCamera", "*************** onCreate() **************");
		// A finishing activity skips all setup below, leaving views, handler and common unset.
		if(isFinishing()) return;
		
		// A new instance has no buffers yet, so the first startApp must build them.
		needsReinit = true;
		
		// The shared singleton receives this context and activity before settings and the storage
		// path are loaded from it.
		common = CameraCommon.getInstance();
		context = this;
		common.init(context, this);	// activity
		
		// Load previous settings
		CameraCommon.loadSettings();
		common.updateStoragePath();
		
		// setupWindow calls setContentView, so it has to run before bindViews; findViewById
		// returns null until the layout is set.
		setupWindow();
		bindViews();
		
		// The handler exists before onResume, which posts message 1 to it.
		handler = new CameraMessageHandler(this);
	
		// Per-device capability overrides. restartPreviewOnExposure and hasFlash are read later in applyExposure.
		if(Build.DEVICE.equalsIgnoreCase("konawifiany")) CameraCommon.restartPreviewOnExposure = true;
		// Manufacturer and device names are upper-cased so the substring checks ignore case.
		// Within that manufacturer, devices whose name contains the one listed code keep hasFlash
		// unchanged; the rest set it.
		if(Build.MANUFACTURER.toUpperCase().contains("PANTECH"))
		{
			if(Build.DEVICE.toUpperCase().contains("EF59")) ;
			else CameraCommon.hasFlash = true;
		}
		
		// Device-specific adjustments
		if(Build.MODEL.indexOf("LG-SU660") != -1)
		{
			// No adjustment for this model
		}
		else if(Build.MODEL.indexOf("IM-A7", 0) != -1)
		{
			// Model branches are tested in order by substring and only the first match applies;
			// this branch raises zoomCeiling to 220.
			zoomCeiling = 220;
		}
		else if(Build.MODEL.indexOf("GT-I9228") != -1 || Build.MODEL.indexOf("GT-N700") != -1
			|| Build.MODEL.indexOf("SC-05D") != -1 || Build.MODEL.indexOf("SGH-I717") != -1
			|| Build.MODEL.indexOf("SHV-E160") != -1)
		{
			// Marks one model group as slow, which keeps effectButton off for the front camera.
			slowDevice = true;
		}
		
		// The listener objects are field initializers, built with the instance, so they already
		// exist when bindListeners attaches them.
		bindListeners();
		// Sets noStorage and the mirror app flag that later UI methods read.
		prepareStorage();
		
		// Wraps previewImage, so bindViews must already have found it.
		previewRenderer = new ImageViewController(this, previewImage);
		
		// Intent extras decide whether this launch returns its picture to a caller through
		// outputUri.
		Bundle bundle = getIntent().getExtras();
    	if(bundle != null)
    	{
    		// With EXTRA_OUTPUT present, reviewNextFrame also shows the upload button. With no
    		// extras at all, outputUri keeps its earlier value.
    		if(bundle.containsKey(MediaStore.EXTRA_OUTPUT)) common.outputUri = (Uri)getIntent().getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
			else common.outputUri = null;
    	}
    	
		// The interstitial is built only when Play Services is ready; onKeyUp checks the same flag
		// before touching interstitialAd, which otherwise stays null.
		if(CameraCommon.playServicesReady)
		{
			// Create an ad.
		    interstitialAd = new InterstitialAd(this);
		    interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
		    // The listener is attached before loading so it receives the load result.
		    interstitialAd.setAdListener(new InterstitialAdListener(this));
		    
		    adRequested = false;
		    
		    // A default request with no targeting; isLoaded is checked later before showing.
		    AdRequest adRequest = new AdRequest.Builder().build();
			
			// Begin loading the interstitial.
		    interstitialAd.loadAd(adRequest);
		}
	}
	
	
	/**********
	 * onStart
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics activity start and stop are paired in onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
		Log.d("CozyCamera", "*************** onStart() **************");
	}
	 
	 
	/**********
	 * onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("CozyCamera", "*************** onResume() **************");
		
		// The previous default handler is kept so onPause can restore it; CrashHandler then covers
		// uncaught exceptions on every thread while resumed.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		// When CameraCommon.popupShowing is set, it is cleared and the activity finishes instead
		// of reopening the camera.
		if(CameraCommon.popupShowing)
		{
			CameraCommon.popupShowing = false;
			finish();
		}
		else
		{
			// orientationListener is created in bindListeners and disabled again in onPause.
			if(orientationListener != null) orientationListener.enable();
			
			// Re open the camera
			if(cameraHolder == null) cameraHolder = new CameraHolder(context);
			// Message 1 is handled later on handler, so cameraHolder has to exist before it is
			// posted.
			handler.sendEmptyMessage(1);
		}
	}
	 
	
	/**********
	 * onPause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
	
		Log.d("CozyCamera", "*************** onPause() **************");
		// startSession sets previewRunning again after the next successful start.
		previewRunning = false;
		
		Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		
		// The camera is released and the surface detached on every pause; startApp adds
		// previewSurface back to surfaceLayout on the next message 1.
		if(cameraHolder != null) cameraHolder.release();
		if(previewSurface != null) surfaceLayout.removeView(previewSurface);
		if(orientationListener != null) orientationListener.disable();
		
		// Pending messages 7 and 29 are dropped so they don't run while paused; startCapture and
		// startBurstCapture also remove message 7.
		handler.removeMessages(7);
		
		handler.removeMessages(29);
		focusImage.clearAnimation();
		focusImage.setVisibility(View.GONE);
		
		// Save settings
		CameraCommon.saveSettings();

		// Terminate this program
		if(isFinishing())
		{
			// Only a real finish restores the screen brightness saved in startSession and calls
			// destroyAll; an ordinary pause keeps both.
			CameraCommon.restoreBrightness(this);
			if(common != null) common.destroyAll();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 to 3 must match the cases in onOptionsItemSelected.
		menu.add(0, 1, 0, "")
  				.setIcon(R.drawable.plus_icon)
  				.setTitle(R.string.strGoStore);
		menu.add(0, 2, 0, "")
  				.setIcon(R.drawable.cozymag_icon)
  				.setTitle(R.string.strCozyMag);
		menu.add(0, 3, 0, "")
  				.setIcon(R.drawable.mirror4selfie_icon)
  				.setTitle(R.string.strCozyMirror);
  	
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Uri uri;
		Intent intent;
	    
		// Each case opens a store listing through a market URI, naming this package as the calling
		// application. When no app handles the intent, ActivityNotFoundException is swallowed and
		// nothing happens.
		switch (item.getItemId())
		{
			case 1:
			{
				uri = Uri.parse("market://details?id=com.zalvora.fastcameraPlus");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
	
				try
				{
					this.context.startActivity( intent );
				}
				catch (ActivityNotFoundException anfe)
				{
					
				}
			} break;
			
			
			case 2:
			{
				uri = Uri.parse("market://details?id=com.zalvora.CozyMag");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
	
				try
				{
					this.context.startActivity(intent);
				}
				catch(ActivityNotFoundException anfe)
				{
					
				}
			} break;
			
			
			case 3:
			{
				uri = Uri.parse("market://details?id=com.zalvora.Mirror4Selfie");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra("com.android.browser.application_id", getPackageName());
	
				try
				{
					this.context.startActivity(intent);
				}
				catch(ActivityNotFoundException anfe)
				{
					
				}
			} break;
		}
		
		// The superclass result is returned whether or not an item matched.
		return super.onOptionsItemSelected( item );
	}
	
	
	void setupWindow()
	{
		// Full screen UI and keep screen on
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.cozy_camera_main);
		
		// Store screen size in landscape orientation
		DisplayMetrics outMetrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        // screenSize always holds the longer side in x. A 720 x 1280 portrait report stores x =
        // 1280, y = 720; a square display takes the else branch with equal values.
        if(outMetrics.widthPixels > outMetrics.heightPixels)
		{
			common.screenSize.x = outMetrics.widthPixels;
			common.screenSize.y = outMetrics.heightPixels;
		}
		else
		{
			common.screenSize.x = outMetrics.heightPixels;
			common.screenSize.y = outMetrics.widthPixels;
		}
	}
	
	
	void bindViews()
	{
		surfaceLayout = (FrameLayout)findViewById(R.id.layoutSurface);
		previewLayout = (FrameLayout)findViewById(R.id.layoutPreview);
		backButtonLayout = (FrameLayout)findViewById(R.id.layoutButtonBack);
		topLayout = (LinearLayout)findViewById(R.id.layoutTop);
		shuttersLayout = (LinearLayout)findViewById(R.id.layoutShutters);
		bottomLayout = (LinearLayout)findViewById(R.id.layoutBottom);
		gaugeLayout = (FrameLayout)findViewById(R.id.layoutGuage);
		optionLayout = (LinearLayout)findViewById(R.id.layoutOption);
		
		countLabel = (TextView)findViewById(R.id.labelCount);
		// Both labels stay hidden until a burst or a countdown shows them.
		countLabel.setVisibility(View.GONE);
		countDownLabel = (TextView)findViewById(R.id.labelCountDown);
		countDownLabel.setVisibility(View.GONE);
		bufferLabel = (TextView)findViewById(R.id.labelBuffer);
		bufferBar = (ProgressBar)findViewById(R.id.pbarBuffer);
		
		backImage = (ImageView)findViewById(R.id.imgBack);
		previewImage = (ImageView)findViewById(R.id.imgView);
		focusImage = (ImageView)findViewById(R.id.imgFocus);

		exposureBar = (SeekBar)findViewById(R.id.sbarExposure);
		zoomBar = (SeekBar)findViewById(R.id.sbarZoom);
		
		effectButton = (ImageButton)findViewById(R.id.BtnEffect);
		gifRewindButton = (ImageButton)findViewById(R.id.BtnGifRewind);
		timerButton = (ImageButton)findViewById(R.id.BtnTimer);
		burstButton = (ImageButton)findViewById(R.id.BtnBurst);
		focusButton = (ImageButton)findViewById(R.id.BtnFocus);
		focusTypeButton = (ImageButton)findViewById(R.id.BtnFocusType);
		flashlightButton = (ImageButton)findViewById(R.id.BtnFlashlight);
		saveButton = (ImageButton) findViewById(R.id.BtnSave);
		// Save and upload appear only in review mode, through reviewNextFrame.
		saveButton.setVisibility(View.GONE);
		uploadButton = (ImageButton) findViewById(R.id.BtnUpload);
		uploadButton.setVisibility(View.GONE);
		galleryButton = (ImageButton)findViewById(R.id.BtnGallery);
		delayButton = (ImageButton)findViewById(R.id.BtnDelay);
		helpButton = (ImageButton)findViewById(R.id.BtnHelp);
		brightButton = (ImageButton)findViewById(R.id.BtnBright);
		switchButton = (ImageButton)findViewById(R.id.BtnSwitch);
		optionButton = (ImageButton)findViewById(R.id.BtnOption);
		// The option button stays hidden until slideInControls decides between it and the open
		// tray.
		optionButton.setVisibility(View.GONE);
		gifRewindButton = (ImageButton)findViewById(R.id.BtnGifRewind);
		
		settingsButton = (ImageButton)findViewById(R.id.BtnSettings);
		hdButton = (ImageButton)findViewById(R.id.BtnHD);
		shutterModeButton = (ImageButton)findViewById(R.id.BtnShutterMode);
		gridButton = (ImageButton)findViewById(R.id.BtnGrid);
		hideOptionButton = (ImageButton)findViewById(R.id.BtnHideOption);


		// A non-cancelable dialog holding one large spinner; showLoading pairs it with a timeout
		// message.
		loadingDialog = new LoadingDialog(this, context, R.style.NewDialog);
		loadingDialog.addContentView(
				new ProgressBar(context, null, android.R.attr.progressBarStyleLarge),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingDialog.setCancelable(false);
		
		// Burst button stays hidden until buffers are ready
		burstButton.clearAnimation();
		burstButton.setVisibility(View.GONE);
	}
	
	
	void bindListeners()
	{
		// The only place orientationListener is created; onResume enables it.
		orientationListener = new RotationListener(this, this, 3);
		
		exposureBar.setOnSeekBarChangeListener(exposureSeekListener);
		zoomBar.setOnSeekBarChangeListener(zoomSeekListener);
		
		brightButton.setOnClickListener(clickListener);
		effectButton.setOnClickListener(clickListener);
		gifRewindButton.setOnClickListener(clickListener);
		timerButton.setOnClickListener(clickListener);
		burstButton.setOnClickListener(clickListener);
		flashlightButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		uploadButton.setOnClickListener(clickListener);
		galleryButton.setOnClickListener(clickListener);
		switchButton.setOnClickListener(clickListener);
		helpButton.setOnClickListener(clickListener);
		delayButton.setOnClickListener(clickListener);
		focusTypeButton.setOnClickListener(clickListener);
		optionButton.setOnClickListener(clickListener);
		
		settingsButton.setOnClickListener(clickListener);
		hdButton.setOnClickListener(clickListener);
		shutterModeButton.setOnClickListener(clickListener);
		gridButton.setOnClickListener(clickListener);
		hideOptionButton.setOnClickListener(clickListener);
		

		timerButton.setOnLongClickListener(longClickListener);
		gifRewindButton.setOnLongClickListener(longClickListener);
		effectButton.setOnLongClickListener(longClickListener);
		// focusButton, which also carries the grid overlay as its background, takes touches
		// through focusTouchListener rather than a click listener.
		focusButton.setOnTouchListener(focusTouchListener);

		// Each control also gets the shared touch listener besides its click listener; whether the
		// click still fires depends on what that touch listener returns.
		brightButton.setOnTouchListener(controlsTouchListener);
		effectButton.setOnTouchListener(controlsTouchListener);
		gifRewindButton.setOnTouchListener(controlsTouchListener);
		timerButton.setOnTouchListener(controlsTouchListener);
		burstButton.setOnTouchListener(controlsTouchListener);
		flashlightButton.setOnTouchListener(controlsTouchListener);
		saveButton.setOnTouchListener(controlsTouchListener);
		uploadButton.setOnTouchListener(controlsTouchListener);
		galleryButton.setOnTouchListener(controlsTouchListener);
		switchButton.setOnTouchListener(controlsTouchListener);
		helpButton.setOnTouchListener(controlsTouchListener);
		delayButton.setOnTouchListener(controlsTouchListener);
		focusTypeButton.setOnTouchListener(controlsTouchListener);
		optionButton.setOnTouchListener(controlsTouchListener);
		
		settingsButton.setOnTouchListener(controlsTouchListener);
		hdButton.setOnTouchListener(controlsTouchListener);
		shutterModeButton.setOnTouchListener(controlsTouchListener);
		gridButton.setOnTouchListener(controlsTouchListener);
		hideOptionButton.setOnTouchListener(controlsTouchListener);
	}
	
	
	
	/**
	 * Check external storage (SD card) availability
	 */
	void prepareStorage()
	{
		// Only MEDIA_MOUNTED counts as usable; read-only or removed storage sets noStorage and
		// skips all directory setup.
		String state = Environment.getExternalStorageState();
		
		if(!state.equals(Environment.MEDIA_MOUNTED))
		{
			noStorage = true;
		}
		else
		{	// storage available, create save directory
			try
			{	
				// Failing to create the save directory is the one fatal case here; it sets
				// noStorage and skips the rest.
				File dir = new File(CameraCommon.saveDir);
				// mkdirs reports a failure by returning false.
				if(!dir.exists() && !dir.mkdirs()) throw new IOException("can't create " + dir);
			}
			catch(Exception e)
			{	// can't create save directory, no storage
				noStorage = true;
				return;
			}
			
			try
			{	// create thumbnail directory
				// A missing thumbnail directory is not fatal; the error is ignored.
				File dir = new File(CameraCommon.thumbDir);
				if(!dir.exists()) dir.mkdirs();
			}
			catch(Exception e) { }
			
			try
			{	// don't scan thumbnail directory
				File nomedia = new File(CameraCommon.thumbDir + "/.nomedia");
				if(!nomedia.exists()) nomedia.createNewFile();
			}
			catch(Exception e) { }
			
			try {
				// mirrorAppInstalled is only set to true here, so a true value persists for the
				// life of the process.
				PackageManager manager = this.context.getPackageManager();
				
				Intent intent = manager.getLaunchIntentForPackage("com.zalvora.Mirror4Selfie");
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity. mirrorAppInstalled is set only when that package can be
				// launched.
				if(intent != null) CameraCommon.mirrorAppInstalled = true;
			}
			catch(Exception e) { }
		}
	}
	
	
	/**
	 * Listeners
	 */
	SeekBar.OnSeekBarChangeListener exposureSeekListener = new ExposureSeekListener(this);
	// Listeners are created once per activity and shared by every control bindListeners attaches
	// them to.
	SeekBar.OnSeekBarChangeListener zoomSeekListener = new ZoomSeekBarListener(this);
	View.OnTouchListener controlsTouchListener = new CameraControlsTouchListener(this);
	View.OnLongClickListener longClickListener = new ControlLongClickListener(this);
	View.OnClickListener clickListener = new MainButtonClickListener(this);
	@SuppressLint("ClickableViewAccessibility")
	public View.OnTouchListener focusTouchListener = new ZoomTouchListener(this);
	
	public void applyExposure(int exposure)
	{
		// Returns without storing anything when the camera is closed or getParameters throws, so
		// CameraCommon.exposure keeps its old value.
		if(!CameraHolder.cameraOpened) return;
		
		Camera.Parameters params;
		try
		{
			params = cameraHolder.getParameters();
		}
		catch(Exception e)
		{
			return;
		}
		
		// Exposure is applied only while exposureSupported is set, the same flag that shows exposureBar.
		// Otherwise CameraCommon.exposure is not updated.
		if(params != null && CameraCommon.exposureSupported == true)
		{
			if(params != null)
			{
				CameraCommon.exposure = exposure;
				maxExposure = params.getMaxExposureCompensation();
				minExposure = params.getMinExposureCompensation();
				// exposure is a 0 to 100 percent mapped linearly onto the camera range. With min
				// -12 and max 12, exposure 50 gives 24 * 50 / 100 - 12 = 0, exposure 0 gives -12
				// and 100 gives 12. Integer division truncates: exposure 33 gives 792 / 100 = 7,
				// then 7 - 12 = -5.
				exposureValue = (maxExposure - minExposure)*CameraCommon.exposure/100 + minExposure;
				params.setExposureCompensation(exposureValue);
				cameraHolder.setParameters(params);
				
				if(CameraCommon.hasFlash)
				{
					// With hasFlash, a worker thread receives the same parameters object, and
					// previousExposure records the value it started with.
					Thread th = new Thread(new ExposureSweeper(this, params));
					th.start();
					previousExposure = exposureValue;
				}
				
				// For devices flagged in onCreate, the preview is stopped and started again after
				// every exposure change.
				if(CameraCommon.restartPreviewOnExposure)
				{
					cameraHolder.stopPreview();
					cameraHolder.startPreview();
				}
			}
		}
	}


	public void applyZoom(int zoom)
	{
		if(!CameraHolder.cameraOpened) return;
		
		zoomInProgress = true;
		
		Camera.Parameters params;
		try
		{
			params = cameraHolder.getParameters();
		}
		catch(Exception e)
		{
			zoomInProgress = false;
			return;
		}
		
		if(params != null)
		{	
			// The percent is stored even when zoom is not supported, so it can be reapplied later.
			CameraCommon.zoom = zoom;
			
			// Zoom reaches the camera only while zoomSupported is set, the same flag that shows
			// zoomBar.
			if(CameraCommon.zoomSupported)
			{	// Zoomable camera
				try
				{
					// zoom is a percent of maxZoom: maxZoom 30 with zoom 50 gives index 15, and
					// zoom 100 gives 30. A setZoom or setParameters failure is swallowed, with
					// CameraCommon.zoom already updated.
					params.setZoom(maxZoom * CameraCommon.zoom/100);
					
					cameraHolder.setParameters(params);
				}
				catch(Exception e) { }
			}
			
			zoomInProgress = false;
		}
	}
	
	
	void handleLowMemory()
	{
		// Release buffers
		if(common == null) Log.d("CozyCamera", "********** mCommon is NULL **********");
		// Slots are cleared from index 0 up to the first null frameData entry; slots after that
		// gap are left as they are. Each slot's bitmap is recycled before its reference is
		// dropped.
		for(int i = 0; i < CameraCommon.bufferCount; i++)
		{
			if(CameraCommon.frameData[i] == null) break;
			else
			{
				CameraCommon.frameData[i] = null;
				CameraCommon.frameAux[i] = null;
				
				if(CameraCommon.bitmapSlots[i] != null)
				{
					CameraCommon.bitmapSlots[i].recycle();
					CameraCommon.bitmapSlots[i] = null;
				}
				
				CameraCommon.frameInfos[i] = null;
			}
		}
		
		// Collection is requested before reallocating so the released slot arrays can be
		// reclaimed.
		System.gc();
		System.gc();
		
		// Re-allocate buffers
		if(!allocateBuffers())
		{
			// Reached when allocateBuffers fails: no previewSize, no bitmap cache, fewer than five
			// slots, or a failed slot. Every such failure toasts an error and finishes the
			// activity.
			System.gc();
			System.gc();
			
			// With no previewSize the message names only the device; otherwise it also gives the
			// preview width and height.
			if(common.previewSize == null)
			{
				Toast.makeText(context,
						"[" + Build.DEVICE + ", " + "Camera error]",
						Toast.LENGTH_LONG).show();

				String message = "[" + Build.DEVICE + ", " + "Camera error]";
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			else
			{
				String message = "[" + Build.DEVICE + "," + common.previewSize.width
						+ "," + common.previewSize.height + "] " + getString(R.string.strErrOutOfMemory);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			
			finish();
		}
	}
	
	
	/**********
	 * onStop
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		Log.d("CozyCamera", "*************** onStop() **************");
	}
	
	
	PreviewSurface createSurface()
	{
		// startApp treats a null result as a failure to create the preview surface.
		int count = 6;
		PreviewSurface surface = null;
		
		for(int i = 0; i < count; i++)
		{
			surface = new PreviewSurface(this);
			
			if(surface != null) break;
		}
		
		return surface;
	}
	
	
	/**********
	 * onDestroy
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("CozyCamera", "*************** onDestroy() **************");
		
		// References are dropped here; the static CameraCommon fields are left untouched.
		orientationListener = null;
		cameraHolder = null;
		previewSurface = null;
		common = null;
		
		// exitRequested also forces a process exit. The next launch then starts with fresh static
		// state: firstRun, the static bitmaps and CameraCommon.
		if(isFinishing() || exitRequested)
		{
			// exitProcess sleeps briefly and ends the process from inside onDestroy.
			Log.d("CozyCamera", "*************** ExitProcess() **************");
			exitProcess();
		}
	}
	
	
	/**
	 * Key events
	 */
	 
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ret true marks the key as consumed. While previewSurface is null, every key, Back
		// included, is consumed without calling super, so onKeyUp never sees it.
		boolean ret = true;
		
		// Camera is not opened. 
		if(previewSurface == null) return ret;
		
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		// Press feedback for burstButton: a 0.8 to 1.0 scale about its center over 200 ms.
		Animation scale = new ScaleAnimation(0.8f, 1f,
				0.8f, 1f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);
		
		// Release feedback: 2880 degrees, eight full turns, over 500 ms.
		Animation rotate = new RotateAnimation(0, 2880,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(500);
			
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// hdVolumeUp sets the key roles: when set, volume up shoots and volume down toggles
			// the torch; when clear, the roles swap. Neither key calls super, so they never change
			// the stream volume.
			if(action == KeyEvent.ACTION_DOWN)
			{
				if(CameraCommon.hdVolumeUp)
				{
					if(focusing || zoomInProgress)
					{
						// Camera is working on something
						break;
					}
					
					// In review mode the shutter key saves bitmapCache with currentPhotoInfo
					// instead of taking a new shot.
					if(photoTaken)
					{
						if(CameraCommon.bitmapCache != null) showCapturedBitmap(CameraCommon.bitmapCache, CameraCommon.currentPhotoInfo);
						break;
					}

					// While shutterPressed is set, burstStep and burstSaveStep return at once and
					// the camera key cannot start a new burst. Only startApp clears it.
					shutterPressed = true;
					CameraCommon.stopAfterShot = true;
					handler.sendEmptyMessage(5);
				}
				else toggleFlashlight();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(action == KeyEvent.ACTION_DOWN)
			{
				if(CameraCommon.hdVolumeUp == false)
				{
					if(focusing || zoomInProgress)
					{
						// Camera is working on something
						break;
					}
					
					if(photoTaken)
					{
						if(CameraCommon.bitmapCache != null) showCapturedBitmap(CameraCommon.bitmapCache, CameraCommon.currentPhotoInfo);
						break;
					}

					shutterPressed = true;
					CameraCommon.stopAfterShot = true;
					handler.sendEmptyMessage(5);
				}
				else toggleFlashlight();
			}
			break;
		case KeyEvent.KEYCODE_CAMERA:
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// Only the first down event counts; auto-repeat while the key is held is ignored,
				// so one press starts at most one burst.
				if(event.getRepeatCount() == 0)
				{
			    	// Returning false marks the key unhandled while a burst or a shot is still
			    	// running.
			    	if(CameraCommon.burstRunning)
			    	{
			    		ret = false;
			    		break;
			    	}
					
			    	if(shutterPressed)
					{
					    // Last shot is not completely done
						ret = false;
				    	break; 
					}
					
					// Start burst shooting
					burstButton.startAnimation(scale);
					// Controls slide out without animation as the burst starts; countLabel shows
					// the running count.
					slideOutControls(false);
					countLabel.setVisibility(View.VISIBLE);
					
					// autoSave chooses the saving burst (startBurstCapture, with auto-save paused
					// until handleShutter resumes it) over the selecting burst (startCapture).
					if(CameraCommon.autoSave)
					{
						// A full sourceQueue blocks the saving burst: controls come back and
						// burstRunning stays false.
						if(CameraCommon.sourceQueue.isFull())
						{	// Queue is full, burst shooting is unavailable
							slideInControls(false);
							break;
						}

						// Saving is paused while frames are captured; handleShutter calls
						// resumeAutoSave once the queue has been handed over.
						common.pauseAutoSave();
						CameraCommon.burstRunning = true;
						CameraCommon.frameCounter = 0;
						
						startBurstCapture();
					}
					else
					{
						burstButton.startAnimation(scale);
						
						CameraCommon.burstRunning = true;
						CameraCommon.frameCounter = 0;
						startCapture();
					}
				}
			}
			else if(event.getAction() == KeyEvent.ACTION_UP ||
					event.getAction() == 10)
			{
				// Release, or action value 10, ends the burst here. With autoSave the counter
				// hides, controls follow controlsShown and capturing is cleared; otherwise
				// capturing and the controls are left as they are.
				if(CameraCommon.burstRunning)
				{
					burstButton.startAnimation(rotate);	
					CameraCommon.burstRunning = false;
					
					if(CameraCommon.autoSave)
					{	// Hide burst counter
						countLabel.setVisibility(View.GONE);
						
						if(CameraCommon.controlsShown) slideInControls(false);
						else slideOutControls(false);
						capturing = false;
					}
				}
			}
			break;
		case KeyEvent.KEYCODE_FOCUS:
			// Only the first repeat of a held focus key starts autofocus; the initial down and
			// later repeats do nothing.
			if(event.getRepeatCount() == 1)
			{
				autoFocus();
			}
			break;
		case KeyEvent.KEYCODE_ZOOM_IN:
			// Zoom keys step by 20 percent and clamp to 0..100: zoom 90 becomes 110, then 100.
			// setProgress notifies zoomSeekListener when the value changes.
			if(CameraCommon.zoom < 100)
			{
				CameraCommon.zoom += 20;
				if(CameraCommon.zoom > 100) CameraCommon.zoom = 100;
				
				zoomBar.setProgress(CameraCommon.zoom);
			}
			break;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			if(CameraCommon.zoom > 0)
			{
				CameraCommon.zoom -= 20;
				if(CameraCommon.zoom < 0) CameraCommon.zoom = 0;
				
				zoomBar.setProgress(CameraCommon.zoom);
			}
			break;
			
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		
		return ret;
	}
	
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{	// Hardware key events
		boolean ret = true;
		
		switch(keyCode)
		{
			
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed but ignored while the camera is starting, switching or zooming.
			if(!starting && !switchingCamera && !zoomInProgress)
			{
				// Back unwinds one state per press. A timerCountdown above zero is reset first, and
				// nothing else happens on that press.
				if(CameraCommon.timerCountdown > 0)
				{
					// The pending countdown message 27 is removed and both counters drop to -1, so
					// no timed shot follows.
					handler.removeMessages(27);
					countDownLabel.setVisibility(View.GONE);
					
					CameraCommon.timerCountdown = -1;
					CameraCommon.burstFramesLeft = -1;
					handler.sendEmptyMessage(17);
					break;
				}
				
				// count tallies what this press undid; zero means nothing was undone and Back
				// moves toward exit.
				int count = 0;
				
				// A burst with frames left is stopped: burstRunning is cleared first so
				// handleShutter hands the queue over instead of taking another step. The press
				// then goes on to the checks below.
				if(CameraCommon.burstFramesLeft > 0)
				{
					CameraCommon.burstFramesLeft = -1;
					CameraCommon.burstRunning = false;
					handler.sendEmptyMessage(17);
					
					handleShutter();
					
					count++;
				}
				
				// If the controls are not in the controlsShown state, this press only brings them
				// back.
				if(CameraCommon.controlsShown == false)
				{
					CameraCommon.controlsShown = true;
					slideInControls(CameraCommon.controlsShown);	// Slide in
					break;
				}

				// Leaving review mode counts as this press's action and restores the preview
				// controls.
				if(photoTaken)
				{
					photoTaken = false;
					showPreviewControls();
					slideInControls(CameraCommon.controlsShown);
					count++;
				}
					
				// Nothing was undone, so this press handles exiting.
				if(count == 0)
				{
					if(exitRequested)
					{
						// runCount grows once per exit attempt and is saved with the other
						// settings.
						CameraCommon.runCount++;
						
						// Every sixth exit shows the purchase dialog, cancelable except on every
						// twelfth; other multiples of 8 show the rating dialog until gaveStar is
						// set. Examples: 6 cancelable purchase, 12 and 24 non-cancelable purchase,
						// 8 and 16 rating. Remaining runs show the ad once when loaded, else
						// finish.
						if(CameraCommon.runCount % 6 == 0)
						{
							if(CameraCommon.runCount % 12 == 0) showPurchaseDialog(false);
							else showPurchaseDialog(true);
						}
						else if(CameraCommon.runCount % 8 == 0 && !CameraCommon.gaveStar)
						{
							showRatingDialog();
						}
						else
						{
							if(CameraCommon.playServicesReady)
							{
								// An ad that is loaded and not yet shown replaces finishing on
								// this press; otherwise the activity finishes at once.
								if(!adShown && interstitialAd.isLoaded())
								{
									interstitialAd.show();	// Show Ad.
									adShown = true;
								}
								else
								{
									finish();
								}
							}
							else finish();
						}
					}
					else
					{
						// The first Back shows the prompt, sets exitRequested and posts message 2
						// for 2 s later. A second press while exitRequested is set takes the exit
						// branch above.
						Toast.makeText(this, getString(R.string.strWantFinish), Toast.LENGTH_SHORT).show();
						exitRequested = true;
						handler.sendEmptyMessageDelayed(2, 2000);
					}
				}
			}
			break;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Handled in dispatchKeyEvent
			break;
			
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	
	 
	void reviewNextFrame()
	{
		// Review needs an attached surface, an open camera and no capture in progress.
		if(previewSurface == null) return;
		
		// Start preview
		if(!CameraHolder.cameraOpened) return;
		if(capturing) return;

		// The one-shot callback takes the next preview frame after startPreview, and message 3
		// freezes it in previewImage. The rest switches the UI to review mode, with save visible
		// and upload visible when outputUri is set.
		photoTaken = true;
		freezeRequested = true;
		cameraHolder.camera.setOneShotPreviewCallback(previewSurface.singleCallback);
		cameraHolder.startPreview();
		
		// The old image is cleared, so previewImage shows nothing until the new frame arrives.
		previewImage.setImageBitmap(null);
		previewImage.setVisibility(View.VISIBLE);
		
		saveButton.setVisibility(View.VISIBLE);
		if(common.outputUri != null) uploadButton.setVisibility(View.VISIBLE);
		
		focusButton.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
		shuttersLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		galleryButton.setVisibility(View.GONE);
		backButtonLayout.setVisibility(View.GONE);
		burstButton.clearAnimation();
		burstButton.setVisibility(View.GONE);
		gaugeLayout.setVisibility(View.GONE);
	}

	
	void showPreviewControls()
	{
		// Leaving review: the frozen frame gives way to the live preview again.
		freezeRequested = false;
		liveView = true;
		previewSurface.setLive(liveView);
		
		// rotateControls also refreshes icons through updateIcons; it is skipped when there is no
		// storage.
		if(!noStorage) rotateControls(orientation);
		
		focusButton.setVisibility(View.VISIBLE);
		previewImage.setVisibility(View.GONE);
		backImage.setVisibility(View.GONE);

		saveButton.clearAnimation();
		saveButton.setVisibility(View.GONE);
		uploadButton.clearAnimation();
		uploadButton.setVisibility(View.GONE);
		
		slideInControls(CameraCommon.controlsShown);
		
		// Bar visibility follows zoomSupported and exposureSupported, the same guards used in applyZoom and
		// applyExposure. INVISIBLE keeps their layout space.
		if(CameraCommon.zoomSupported) zoomBar.setVisibility(View.VISIBLE);
		else zoomBar.setVisibility(View.INVISIBLE);
		
		if(CameraCommon.exposureSupported) exposureBar.setVisibility(View.VISIBLE);
		else exposureBar.setVisibility(View.INVISIBLE);
		
		// Camera count is read each time; with a single camera switchButton is hidden.
		if(Camera.getNumberOfCameras() > 1) switchButton.setVisibility(View.VISIBLE);
		else switchButton.setVisibility(View.GONE);
	}


	void showIdleControls()
	{
		// Idle layout after startSession: unlike showPreviewControls, the freeze and live flags
		// are untouched and burstButton is enabled and shown.
		if(!noStorage) rotateControls(orientation);
		
		focusButton.setVisibility(View.VISIBLE);
		previewImage.setVisibility(View.GONE);
		backImage.setVisibility(View.GONE);

		saveButton.setVisibility(View.GONE);
		uploadButton.setVisibility(View.GONE);
		
		if(!CameraCommon.controlsShown)
		{	// Avoid UI conflict
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			backButtonLayout.setVisibility(View.VISIBLE);
		}
		
		// The burst button is re-enabled here in case an earlier state disabled it.
		burstButton.setEnabled(true);
		burstButton.setVisibility(View.VISIBLE);
		
		if(CameraCommon.zoomSupported) zoomBar.setVisibility(View.VISIBLE);
		else zoomBar.setVisibility(View.INVISIBLE);
		
		if(CameraCommon.exposureSupported) exposureBar.setVisibility(View.VISIBLE);
		else exposureBar.setVisibility(View.INVISIBLE);
		
		if(Camera.getNumberOfCameras() > 1) switchButton.setVisibility(View.VISIBLE);
		else switchButton.setVisibility(View.GONE);
	}


	
	void startCapture()
	{
		// Starts the selecting burst. Without previewSurface capturing is reset and nothing
		// starts; on an exception a toast appears and previewImage keeps its visibility.
		try
		{
			capturing = true;
			
			if(previewSurface != null)
			{
				handler.removeMessages(7);
				
				// sourceQueue is reset for allocCount slots before the first frame is claimed.
				CameraCommon.sourceQueue.reset(CameraCommon.allocCount);
				// Counted down once per startCapture; onKeyUp treats a value above zero as a burst
				// in progress.
				CameraCommon.burstFramesLeft--;
				
				burstStep();
			}
			else capturing = false;
		}
		catch(Exception e)
		{
			Toast.makeText(this, getString(R.string.strErrTitle), Toast.LENGTH_SHORT).show();
			return;
		}

		previewImage.setVisibility(View.GONE);
	}


	
	void startBurstCapture()
	{
		// Starts the saving burst. Unlike startCapture it does not reset sourceQueue or touch
		// burstFramesLeft, so frames are added to what the queue already holds.
		try
		{
			capturing = true;
			
			if(previewSurface != null)
			{
				handler.removeMessages(7);
				
				// Timer and rewind buttons are hidden for the duration of the burst.
				timerButton.clearAnimation();
				timerButton.setVisibility(View.INVISIBLE);

				gifRewindButton.setVisibility(View.INVISIBLE);
				
				burstSaveStep();
			}
			else capturing = false;
		}
		catch(Exception e)
		{
			Toast.makeText(this, getString(R.string.strErrTitle), Toast.LENGTH_SHORT).show();
			return;
		}

		previewImage.setVisibility(View.GONE);
	}


	
	void burstStep()
	{
		// Review mode or a pending shutter stops the chain of burst steps.
		if(photoTaken || shutterPressed) return;
		
		int cursor = -1;
		
		try
		{
			// cursor stays -1 if getCount throws, and the label then shows -1.
			cursor = CameraCommon.sourceQueue.getCount();
		}
		catch(Exception e) { }
		
		// Label shows the filled count against capacity - 1: count 3 with capacity 21 shows 3/20.
		String str = "" + cursor + "/" + (CameraCommon.sourceQueue.getCapacity() - 1);
		bufferLabel.setText(str);
		bufferBar.setProgress(CameraCommon.sourceQueue.getCount());

		// Once the last slot is reached the label shows a marker glyph, then alternates with a
		// second glyph on later steps. Otherwise it shows the 1-based number of the frame being
		// taken: count 3 shows 4.
		if(countLabel.getText().toString().equalsIgnoreCase("\u2299"))
			countLabel.setText("\u25cb");
		else if(cursor == CameraCommon.sourceQueue.getCapacity() - 1)
			countLabel.setText("\u2299");
		else
			countLabel.setText("" + (CameraCommon.sourceQueue.getCount() + 1));
		
		try
		{
			// The delay blocks the calling thread: 100 or 200 ms per frame for the two timed
			// settings, while -1 and 0 skip the sleep.
			if(CameraCommon.burstDelay > 0)
				Thread.sleep(CameraCommon.burstDelay);
			
			CameraCommon.frameCounter = CameraCommon.sourceQueue.nextIndex(false);
			// A negative index means no slot is left.
			if(CameraCommon.frameCounter < 0)
			{
				endFullBurst();
				return;
			}
			
			// Slots past the five pre-allocated in allocateBuffers get their memory here on first
			// use. If allocFrame fails, message 15 is posted at once and, falling through, again
			// one second later.
			if(common.allocFrame(CameraCommon.frameCounter))
			{
				// Without useCallbackBuffer, a one-shot callback is used and the method returns
				// before message 15 is scheduled. With useCallbackBuffer, the frame lands in the
				// preallocated frameData slot through a callback buffer.
				if(!CameraCommon.useCallbackBuffer)
				{	// System Callback
					cameraHolder.camera.setOneShotPreviewCallback(previewSurface.burstCallback);
					return;
				}
				else
				{	// On-demand buffer callback
					cameraHolder.camera.addCallbackBuffer(CameraCommon.frameData[CameraCommon.frameCounter]);
					cameraHolder.camera.setPreviewCallbackWithBuffer(previewSurface.burstCallback);
				}
			}
			else
			{
				handler.sendEmptyMessage(15);
			}
			
			countLabel.setVisibility(View.VISIBLE);
			// On the callback-buffer path the next message 15 is due in one second; burstSaveStep
			// uses 300 ms.
			handler.sendEmptyMessageDelayed(15, 1000);
		}
		catch(Exception e)
		{
			Log.d("CozyCamera", "Failed to start burst shot.");
		}
	}


	
	// No slot is left: the burst ends, and message 4 is reposted so that only one is pending.
	void endFullBurst()
	{
		CameraCommon.burstRunning = false;
		handler.removeMessages(15);
		handler.removeMessages(4);
		handler.sendEmptyMessage(4);
	}
	
	
	void burstSaveStep()
	{
		// Claims a slot as burstStep does, but both callback modes continue to the label update, a
		// 300 ms message 15 and a startPreview call. countLabel shows the plain count here, not
		// count + 1.
		if(photoTaken || shutterPressed) return;
		
		try
		{
			if(CameraCommon.burstDelay > 0)
				Thread.sleep(CameraCommon.burstDelay);
	    	CameraCommon.frameCounter = CameraCommon.sourceQueue.nextIndex(false);
			// A full ring ends the burst as in burstStep, so the queued frames are handed over.
			if(CameraCommon.frameCounter < 0)
			{
				endFullBurst();
				return;
			}
						
			if(common.allocFrame(CameraCommon.frameCounter))
			{
				if(CameraCommon.useCallbackBuffer)
				{
					cameraHolder.camera.addCallbackBuffer(CameraCommon.frameData[CameraCommon.frameCounter]);
			    	cameraHolder.camera.setPreviewCallbackWithBuffer(previewSurface.burstCallback);
				}
				else
				{
					cameraHolder.camera.setOneShotPreviewCallback(previewSurface.burstCallback);
				}
				
				String str = "" + CameraCommon.sourceQueue.getCount() + "/" + (CameraCommon.sourceQueue.getCapacity() - 1);
				bufferLabel.setText(str);
				bufferBar.setProgress(CameraCommon.sourceQueue.getCount());
				
		    	countLabel.setVisibility(View.VISIBLE);
	    		countLabel.setText("" + CameraCommon.sourceQueue.getCount());
	
	    		// The preview is restarted after the callback is armed so the claimed slot
	    		// receives a frame.
	    		handler.sendEmptyMessageDelayed(15, 300);
	    		
				cameraHolder.startPreview();
			}
			else
			{
				handler.sendEmptyMessage(15);
			}
		}
		catch(Exception e)
		{
			Log.d("CozyCamera", "Failed to start burst shot save.");
		}
	}


	
	void requestPreviewFrame(boolean singleShot)
	{
		// Request a single preview frame
		if(previewSurface == null) return;
		// With singleShot false nothing happens; true arms the one-shot callback and starts the
		// preview, the same pair reviewNextFrame uses, without any UI change.
		if(!CameraHolder.cameraOpened) return;
		
		if(singleShot)
		{
			cameraHolder.camera.setOneShotPreviewCallback(previewSurface.singleCallback);
			cameraHolder.startPreview();
		}
	}

	
	void startSession()
	{
		// starting keeps Back from acting until the end of this method.
		starting = true;
		updateControlVisibility();
		
		showIdleControls();

		// Update Grid control.
		setGridOverlay(CameraCommon.showGrid);

		if(CameraCommon.controlsShown) slideInControls(false);
		else slideOutControls(false);
		
		bufferLabel.setText("0/" + (CameraCommon.sourceQueue.getCapacity() - 1));
		
		focusImage.clearAnimation();
		focusImage.setVisibility(View.GONE);
		
		// A new BitmapUpdater thread is started on every session start.
		Thread bt = new Thread(new BitmapUpdater(this));
		bt.start();
		
		if(CameraCommon.needFirstHelp)
		{
			CameraCommon.needFirstHelp = false;
			showFirstHelp(helpLayout);
		}
		
		// The icon shows autofocus only when the surface supports it and the autoFocus setting is
		// on.
		if(PreviewSurface.supportsAutoFocus() && CameraCommon.autoFocus)
		{	// Set focus button icon
			focusTypeButton.setImageResource(R.drawable.img_btn_auto_focus);
		}
		else
		{
			focusTypeButton.setImageResource(R.drawable.img_btn_manual_focus);
		}
		
		// sceneMode defaults to "auto" only when unset. showModeDialog falls back to the same
		// value.
		if(common.sceneMode == null) common.sceneMode = "auto";
		rotateControls(orientation);
		
		// The system brightness is saved before this app's level is applied; onPause restores it
		// when the activity finishes.
		CameraCommon.saveBrightness(this);
		CameraCommon.setBrightnessLevel(this, CameraCommon.brightness);
		
		startSaveThread();
		
		// Message 26 is armed only when the controls are shown. slideInControls and
		// showOptions re-arm it with the same 5 s delay.
		if(CameraCommon.controlsShown)
		{
			handler.removeMessages(26);
			handler.sendEmptyMessageDelayed(26, 5000);
		}

		// Stored zoom and exposure are reapplied to the newly opened camera only after the
		// controls are set up.
		applyZoom(CameraCommon.zoom);
		applyExposure(CameraCommon.exposure);
		previewRunning = true;
		starting = false;
	}


	void showCameraError()
	{
		// The holder is released and dropped, so the next onResume builds a new one.
		if(cameraHolder != null)
		{
			cameraHolder.release();
			cameraHolder = null;
		}
		
		// The dialog offers contact and close; cancelling goes to CameraErrorCancelListener.
		new AlertDialog.Builder(this).setTitle(getString(R.string.strErrTitle))
			.setMessage(getString(R.string.strErrOpenCamera))
			.setOnCancelListener(new CameraErrorCancelListener(this))
			.setNeutralButton(getString(R.string.strContact), new EmailFeedbackListener(this))
			.setPositiveButton(getString(R.string.strClose), new ExitPromptNoListener(this))
			.show();
	}
	
	
	void updateControlVisibility()
	{
		Log.d("CozyCamera", "DEVICE = [" + Build.DEVICE + "]");
		
		// Without a surface nothing below is changed, effect support included.
		if(previewSurface == null) return;
		
		// Effect button [ except front camera on slow devices ]
		boolean enable = false;
		
		// effectButton shows only with at least two effects and not for the front camera on a
		// slowDevice. updateIcons and animateRotation repeat this test, so any change must be made
		// in all three.
		if(slowDevice && CameraCommon.frontCamera) ;
		else
		{
			if(previewSurface.effects == null) ;
			else
			{
				if(previewSurface.effectList.size() < 2) ;
				else
				{
					enable = true;
				}
			}
		}

		
		if(enable == false) effectButton.setVisibility(View.GONE);
		else effectButton.setVisibility(View.VISIBLE);


		
		timerButton.setVisibility(View.VISIBLE);
		burstButton.setVisibility(View.VISIBLE);
		
		// The gallery is hidden without storage but never shown from here.
		if(noStorage) galleryButton.setVisibility(View.GONE);
		
		if(CameraCommon.zoomSupported) zoomBar.setVisibility(View.VISIBLE);
		else zoomBar.setVisibility(View.INVISIBLE);
		
		if(CameraCommon.exposureSupported) exposureBar.setVisibility(View.VISIBLE);
		else exposureBar.setVisibility(View.INVISIBLE);
		
		// The torch button follows torchSupported. toggleFlashlight acts only while that button is
		// visible.
		if(CameraCommon.torchSupported) flashlightButton.setVisibility(View.VISIBLE);
		else
		{
			flashlightButton.clearAnimation();
			flashlightButton.setVisibility(View.GONE);
		}
		
		updateDelayIcon();
	}


	
	boolean autoFocus()
	{
		// Returns true when the mode needs no focus run (fixed or infinity) or a run was started;
		// false when the mode is unknown, a run is in progress or focusing threw. Modes compare
		// case-insensitively with the platform constants.
		boolean ret;
		
		if(CameraCommon.focusMode == null) ret = false;
		else if(CameraCommon.focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_FIXED))
		{
			ret = true;
		}
		else if(CameraCommon.focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_INFINITY))
		{
			ret = true;
		}
		else
		{
			// A second request while a run is in progress is refused without touching the camera.
			if(focusing) return false;
			ret = false;
			
			try
			{
				previewSurface.focus(false, autoFocusCallback);
			}
			catch(Exception e) { return ret; }
			
			// The indicator turns 90 degrees over 300 ms while a 1.2 to 1.0 scale starts at 100 ms
			// and lasts 100 ms; fillAfter keeps the end pose.
			AnimationSet focusAnim = new AnimationSet(false);
			Animation rotateAnim = new RotateAnimation(0.0f, 90.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnim.setFillAfter(true);
			rotateAnim.setDuration(300);
			
			Animation scaleAnim = new ScaleAnimation(1.2f, 1.0f,
					1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnim.setFillAfter(true);
			scaleAnim.setStartOffset(100);
			scaleAnim.setDuration(100);
			
			focusAnim.addAnimation(rotateAnim);
			focusAnim.addAnimation(scaleAnim);
			
			focusImage.setVisibility(View.VISIBLE);
			focusImage.clearAnimation();
			focusImage.setImageResource(R.drawable.img_focus);
			
			// Sleeps 100 ms on the calling thread before the animation starts.
			try{Thread.sleep(100);}catch(InterruptedException ie){}
			focusImage.startAnimation(focusAnim);
			focusing = true;
			
			ret = true;
		}
		
		return ret;
	}
	
	
	
	void enableTimerMode()
	{
		// The burst button is out of use while timer mode is on.
		burstButton.clearAnimation();
		burstButton.setVisibility(View.GONE);
	}
	
	
	void disableTimerMode()
	{
		// Brings back the burst button that enableTimerMode hid.
		burstButton.setVisibility(View.VISIBLE);
	}
	
	
	void stopContinuousBurst()
	{
		// Controls return to the state controlsShown asks for, without animation.
		if(CameraCommon.controlsShown) slideInControls(false);
		else slideOutControls(false);
	}
	
	
	/**
	 * Handle torch on-off
	 */
	
	void toggleFlashlight()
	{
		// Does nothing unless flashlightButton is visible and a surface exists.
		if(flashlightButton.getVisibility() == View.VISIBLE &&
			previewSurface != null)
		{
			// flashOn flips before rotateControls, whose updateIcons call picks the icon from it;
			// the torch itself is switched last.
			flashOn = !flashOn;

			rotateControls(orientation);
			
			previewSurface.setTorch(flashOn);
		}
	}
	
	
	public void showCapturedBitmap(Bitmap bitmap, PhotoInfo photoInfo)
	{	// From View data
		// Saves the bitmap into saveDir with a thumbnail in thumbDir and currentPhotoInfo, shows
		// the returned bitmap on galleryButton and clears lastFileName.
		capturedBitmap = CameraCommon.saveBitmapWithThumb(CameraCommon.saveDir, CameraCommon.thumbDir, bitmap, 0, photoInfo);
		galleryButton.setImageBitmap(capturedBitmap);
		common.lastFileName = "";
	}
	
	
	public void showCapturedBytes(byte[] src)
	{	// From native data
		// Same as showCapturedBitmap but saves raw picture bytes through saveBytesWithExif.
		capturedBitmap = CameraCommon.saveBytesWithExif(CameraCommon.saveDir, CameraCommon.thumbDir, src, CameraCommon.currentPhotoInfo);
		galleryButton.setImageBitmap(capturedBitmap);
		common.lastFileName = "";
	}
	
	
	void cancelFocus()
	{
		// focusing ends up false even when no camera is open or cancelAutoFocus throws.
		try
		{
			if(previewSurface != null && CameraHolder.cameraOpened)
			{
				cameraHolder.camera.cancelAutoFocus();
				focusing = false;
			}
		}
		catch(Exception e) { }
		
		focusing = false;
	}
	
	
	void showRatingDialog()
	{
		// Cancelable rating prompt; cancel, go and later each have their own listener.
		new AlertDialog.Builder(this)
		.setCancelable(true)
		.setTitle(getString(R.string.strGiveRating))
		.setMessage(getString(R.string.strGiveRatingQuestion))
		.setIcon(R.drawable.icon)
		.setOnCancelListener(new ExitPromptCancelListener(this))
		.setPositiveButton(getString(R.string.strGO), new RateAppListener(this))
		.setNegativeButton(getString(R.string.strLater), new ExitPromptYesListener(this))
		.show();
	}
	
	
	void showPurchaseDialog(boolean mode)
	{
		// mode sets whether Back can cancel the dialog: onKeyUp passes true on every sixth run and
		// false on every twelfth.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setTitle(getString(R.string.strPlus))
			.setMessage(getString(R.string.strBuyPlus))
			.setIcon(R.drawable.icon)
			.setCancelable(mode)
			.setOnCancelListener(new ExitPromptDismissListener(this))
			.setPositiveButton(getString(R.string.strGO), new RatePlusAppListener(this))
			.setNegativeButton(getString(R.string.strLater), new ExitPromptAckListener(this));
		
		AlertDialog dialog = adb.show();
		
		// A DialogCancelHandler for this dialog receives message 0 two seconds after it opens.
		new DialogCancelHandler(this, this, dialog).sendEmptyMessageDelayed(0, 2000);
	}
	

	
	/**
	 * Callback
	 */

	Camera.AutoFocusCallback autoFocusCallback = new FocusCallback(this);
	// Callback objects are created once per activity and passed to the camera by the code that
	// uses them.
	Camera.PictureCallback pictureCallback = new NullPictureCallback(this);
	Camera.PictureCallback jpegPictureCallback = new PictureSaveCallback(this);
	View.OnTouchListener listTouchListener = new UiTimeoutTouchListener(this);
	
	
	/**
	 * UI Methods
	 */
	 
	public void showLoading()
	{
		// Message 8 is due 10 s after the dialog opens unless hideLoading removes it first.
		loadingDialog.show();
		handler.sendEmptyMessageDelayed(8, 10000);	// 10 seconds
	}
	
	
	public void hideLoading()
	{
		if(loadingDialog != null)
		{
			// Removing message 8 keeps the timeout from firing after the dialog is already gone.
			handler.removeMessages(8);
			loadingDialog.dismiss();
		}
	}
	

	public void updateIcons()
	{
		// Icon resources are chosen first and applied to the buttons further down.
		if(flashOn == false) lightIconRes = R.drawable.img_btn_light_off;
		else lightIconRes = R.drawable.img_btn_light_on;
		
		// In photo review the top bar is hidden. Outside review it is shown only while controlsShown
		// is false, as in showIdleControls.
		if(photoTaken)
		{
			shutterIconRes = R.drawable.img_btn_save;
			topLayout.setVisibility(View.GONE);
		}
		else
		{
			shutterIconRes = R.drawable.button_camera;
			if(!CameraCommon.controlsShown) topLayout.setVisibility(View.VISIBLE);
		}
		
		rotationIconRes = R.drawable.img_btn_rotation;
		
		// Without a surface effectButton is hidden outright.
		if(previewSurface != null)
		{
			boolean enable = false;
			
			if(slowDevice && CameraCommon.frontCamera) ;
			else if(previewSurface.effects == null) ;
			else if(previewSurface.effectList.size() < 2) ;
			else
			{
				enable = true;
			}
			

			if(enable == false) effectButton.setVisibility(View.GONE);
			else effectButton.setVisibility(View.VISIBLE);
		}
		else effectButton.setVisibility(View.GONE);
		
		flashlightButton.setImageResource(lightIconRes);
		flashlightButton.invalidate();
		
		if(Camera.getNumberOfCameras() > 1)
		{
			switchButton.setImageResource(rotationIconRes);
			switchButton.invalidate();
		}
		else switchButton.setVisibility(View.GONE);
		
		
		// The rewind button shows only while convertQueue holds frames.
		if(CameraCommon.convertQueue.getCount() > 0) gifRewindButton.setVisibility(View.VISIBLE);
		else gifRewindButton.setVisibility(View.GONE);
		
		updateBrightIcon();
	}

	
	void rotateControls(int mode)
	{
		// Rotation with uiOnly false; all control rotation goes through animateRotation.
		animateRotation(mode, false);
	}
	

	void animateRotation(int mode, boolean uiOnly)
	{
		Log.d("CozyCamera", "Start Rotation Animation.");
		
		// Icons are refreshed even when the rotation below is skipped.
		updateIcons();
		
		if(previewSurface == null) return;
		// Buttons rotate only while controlsShown is set.
		if(!CameraCommon.controlsShown) return;
		
		// The effect button rotates under the same rule that decides whether it is shown.
		if(slowDevice && CameraCommon.frontCamera) ;
		else
		{
			if(previewSurface.effectList == null) ;
			else
			{
				if(previewSurface.effectList.size() < 2) ;
				else CameraCommon.animateRotationBack(effectButton, mode, uiOnly);
			}
		}
		
		// Only controls that are currently shown rotate: rewind with queued frames, timer when
		// visible, torch when supported, burst outside review, switch with two cameras, save and
		// upload when visible. The remaining buttons always rotate.
		if(CameraCommon.convertQueue.getCount() > 0) CameraCommon.animateRotationBack(gifRewindButton, mode, uiOnly);
		if(timerButton.getVisibility() == View.VISIBLE) CameraCommon.animateRotationBack(timerButton, mode, uiOnly);
		
		if(common != null && CameraCommon.torchSupported) CameraCommon.animateRotationBack(flashlightButton, mode, uiOnly);
		
		if(!photoTaken && burstButton.getVisibility() == View.VISIBLE)
			CameraCommon.animateRotationBack(burstButton, mode, uiOnly);
		
		if(Camera.getNumberOfCameras() > 1) CameraCommon.animateRotationBack(switchButton, mode, uiOnly);
		
		CameraCommon.animateRotationBack(delayButton, mode, uiOnly);
		CameraCommon.animateRotationBack(focusTypeButton, mode, uiOnly);
		CameraCommon.animateRotationBack(helpButton, mode, uiOnly);
		CameraCommon.animateRotationBack(brightButton, mode, uiOnly);
		CameraCommon.animateRotationBack(settingsButton, mode, uiOnly);
		CameraCommon.animateRotationBack(hdButton, mode, uiOnly);
		CameraCommon.animateRotationBack(shutterModeButton, mode, uiOnly);
		CameraCommon.animateRotationBack(gridButton, mode, uiOnly);
		
		if(saveButton.getVisibility() == View.VISIBLE)
			CameraCommon.animateRotationBack(saveButton, mode, uiOnly);
		if(uploadButton.getVisibility() == View.VISIBLE)
			CameraCommon.animateRotationBack(uploadButton, mode, uiOnly);
		
		surfaceLayout.invalidate();
	}
	
	
	public boolean allocateBuffers()
	{
		// Returns true only when the bitmap cache exists and at least five slots could be
		// prepared.
		boolean ret = false;
		
		// Without a preview size nothing can be sized, so allocation fails at once.
		if(common.previewSize == null) return ret;
		
		// Re-allocate Bitmap cache when the preview size has changed
		if(CameraCommon.bitmapCache != null)
		{
			// The cache is reused when its size matches the preview and recreated otherwise.
			if(CameraCommon.bitmapCache.getWidth() != common.previewSize.width ||
				CameraCommon.bitmapCache.getHeight() != common.previewSize.height)
			{
				CameraCommon.bitmapCache.recycle();
				CameraCommon.bitmapCache = null;
			}
		}

		try
		{
			// Catching Throwable covers OutOfMemoryError from createBitmap, which fails the
			// allocation.
			if(CameraCommon.bitmapCache == null) CameraCommon.bitmapCache = Bitmap.createBitmap(common.previewSize.width, common.previewSize.height, Bitmap.Config.ARGB_8888);
		}
		catch(Throwable t)
		{
			System.gc();
			System.gc();
			
			return ret;
		}

		// No frame has been claimed yet after allocation.
		CameraCommon.frameCounter = -1;
		CameraCommon.allocCount = common.calcBufferCount(cameraHolder.previewSize.width, cameraHolder.previewSize.height);

		// Fewer than five possible slots fails the allocation. Each frame then takes width *
		// height * 3 / 2 bytes: 1280 x 720 gives 1382400.
		if(CameraCommon.allocCount < 5) return ret;
		
		// Update buffer size (YUV420)
		CameraCommon.frameBufferSize = common.previewSize.width * common.previewSize.height * 3/2;
		
		// Pre-allocate at most the first 5 frames
		for(int i = 0; i < CameraCommon.allocCount && i < 5; i++)
		{
			// Allocation stops if the activity starts finishing partway through.
			if(isFinishing()) return ret;
			
			if(common.allocFrame(i) == false)
			{
				// A failure at slot i leaves the i slots before it, fewer than five, so it fails
				// like a short count. For example, a failure at i = 3 leaves 3.
				CameraCommon.allocCount = i;
				return ret;
			}
			
			if(i == 1)
			{
				needsReinit = false;
			}
		}
		
		needsReinit = false;
		
		// Message 21 is posted only after a fully successful allocation.
		handler.sendEmptyMessage(21);
		
		ret = true;
		
		return ret;
	}
	
	
	public void exitProcess()
	{
		// Sleeps 200 ms, then ends the whole process, which also discards every static field.
		try{Thread.sleep(200);} catch(InterruptedException e) {}
		System.exit(0);
	}

	
	/********************
	 * Control Management
	 */

	public void resetCaptureUi()
	{
		// Hides the bars with animation, then the gauge and the burst button.
		hideControls();
		gaugeLayout.setVisibility(View.GONE);
		burstButton.clearAnimation();
		burstButton.setVisibility(View.GONE);
	}
	
	
	public void showControls()
	{
		// Animated slide-in; the no-animation form is slideInControls(false).
		slideInControls(true);
	}

	
	public void slideInControls(boolean animate)
	{
		// Acts only when bottomLayout is not visible, so calling it twice does nothing the second
		// time.
		if(bottomLayout.getVisibility() != View.VISIBLE)
		{
			if(animate)
			{
				// Bottom bar and gallery slide up from 1.5 heights below, the back button from 1.5
				// widths to the right, the top bar down from 1.5 heights above, each over 200 ms.
				Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
														 Animation.RELATIVE_TO_SELF, 0,
														 Animation.RELATIVE_TO_SELF, 1.5f,
														 Animation.RELATIVE_TO_SELF, 0);
				slide.setDuration(200);
				
				Animation fromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.5f,
														Animation.RELATIVE_TO_SELF, 0,
														Animation.RELATIVE_TO_SELF, 0,
														Animation.RELATIVE_TO_SELF, 0);
				fromRight.setDuration(200);
				
				Animation fromTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
														Animation.RELATIVE_TO_SELF, 0,
														Animation.RELATIVE_TO_SELF, -1.5f,
														Animation.RELATIVE_TO_SELF, 0);
				fromTop.setDuration(200);
				
				topLayout.setAnimation(fromTop);
				bottomLayout.setAnimation(slide);
				galleryButton.setAnimation(slide);
				backButtonLayout.setAnimation(fromRight);
				
				fromTop.startNow();
				slide.startNow();
				fromTop.startNow();
			}
			
			topLayout.setVisibility(View.VISIBLE);
			optionButton.clearAnimation();
			optionButton.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			galleryButton.setVisibility(View.VISIBLE);
			backButtonLayout.setVisibility(View.VISIBLE);
			
			// Message 26 is re-armed 5 s out each time the controls appear.
			handler.removeMessages(26);
			handler.sendEmptyMessageDelayed(26, 5000);

			gaugeLayout.setVisibility(View.VISIBLE);
			
			// optionsOpen chooses between the open option tray and the collapsed option button.
			if(!CameraCommon.optionsOpen)
			{
				optionLayout.setVisibility(View.GONE);
				optionButton.setVisibility(View.VISIBLE);
			}
			else
			{
				optionLayout.setVisibility(View.VISIBLE);
				optionButton.setVisibility(View.GONE);
			}
			
			// burstButton stays hidden until buffers exist, that is while needsReinit is set.
			if(needsReinit)
			{
				burstButton.clearAnimation();
				burstButton.setVisibility(View.GONE);
			}
			else
			{
				burstButton.setVisibility(View.VISIBLE);
			}
					
			saveButton.clearAnimation();
			saveButton.setVisibility(View.GONE);
			uploadButton.clearAnimation();
			uploadButton.setVisibility(View.GONE);
			
			shuttersLayout.setVisibility(View.VISIBLE);
		}
	}

	
	public void hideControls()
	{
		slideOutControls(true);
	}

	
	public void slideOutControls(boolean animate)
	{
		// Acts only when bottomLayout is not GONE, so repeated calls do nothing.
		if(bottomLayout.getVisibility() != View.GONE)
		{
			if(animate)
			{
				Animation toTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1.5f);
				toTop.setDuration(200);
				
				Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1.5f,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
				slide.setDuration(200);
			
				Animation toBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1.5f);
				toBottom.setDuration(200);
			
				topLayout.setAnimation(toTop);
				bottomLayout.setAnimation(toBottom);
				galleryButton.setAnimation(toBottom);
				backButtonLayout.setAnimation(slide);
				// The option button animates out only when the tray is closed, since otherwise it
				// is already hidden.
				if(!CameraCommon.optionsOpen) optionButton.setAnimation(toTop);
				
				toTop.startNow();
				toBottom.startNow();
				slide.startNow();
			}
			
			// Every bar and button is hidden at once; any animation plays over the hidden views.
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			galleryButton.setVisibility(View.GONE);
			backButtonLayout.setVisibility(View.GONE);
			optionButton.setVisibility(View.GONE);
			shuttersLayout.setVisibility(View.GONE);
		}
	}
	
	
	public void updateDelayIcon()
	{
		// Delay settings -1, 0, 100 and 200 have icons; any other value leaves the current icon.
		switch (CameraCommon.burstDelay)
		{
			case -1:
			{
				delayButton.setImageResource(R.drawable.img_btn_delay_one);
			} break;
			
			case 0:
			{
				delayButton.setImageResource(R.drawable.img_btn_delay_burst);
			} break;
			
			case 100:
			{
				delayButton.setImageResource(R.drawable.img_btn_delay_normal);
			} break;
			
			case 200:
			{
				delayButton.setImageResource(R.drawable.img_btn_delay_slow);
			} break;
			
			default:
			{
			} break;
		}
	}
	
	
	public void updateBrightIcon()
	{
		// Brightness levels 0 to 3 have icons; other values leave the icon unchanged.
		switch (CameraCommon.brightness)
		{
		case 0: brightButton.setImageResource(R.drawable.img_btn_bright_full); break;
		case 1: brightButton.setImageResource(R.drawable.img_btn_bright_mid); break;
		case 2: brightButton.setImageResource(R.drawable.img_btn_bright_low); break;
		case 3: brightButton.setImageResource(R.drawable.img_btn_bright_user); break;
		}
	}
	
	
	/******************
	 * Control Handlers
	 */
	 
	void showFirstHelp(View v)
	{
		// The first-help layout is shown as a focusable popup the size of the landscape screen.
		popupView = View.inflate(
				context, R.layout.popup_first_help, null); 
		
		Button close = (Button)popupView.findViewById(R.id.BtnOk);
		
		helpPopup = new PopupWindow(
				popupView,
				common.screenSize.x,
				common.screenSize.y,
				true);
		
		// Showing is deferred through surfaceLayout.post instead of happening inline.
		surfaceLayout.post(new ShowPopupRunnable(this));
		
		close.setOnClickListener(new DismissButtonClickListener(this, close));
	}
	
	
	void showHelpDialog(View anchor)
	{
		// The help layout offers rate, contact and upgrade actions plus a license text.
		popupView = View.inflate(this.context, R.layout.activity_help, null);
		
		Button rate = (Button)popupView.findViewById(R.id.BtnRateIt);
		Button email = (Button)popupView.findViewById(R.id.BtnContact);
		Button plus = (Button)popupView.findViewById(R.id.BtnPlus);
		
		helpPopup = new PopupWindow(
				popupView,
				common.screenSize.x,
				common.screenSize.y,
				true);
		
		// A background drawable is set so the popup handles outside touches and Back on older
		// platforms.
		helpPopup.setBackgroundDrawable(new BitmapDrawable());
		helpPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		
		TextView license = (TextView)popupView.findViewById(R.id.textLicense);
		InputStream open;
		try
		{
			// license.txt is read from assets in one go; an IOException is rethrown as a
			// RuntimeException.
			open = getAssets().open("license.txt");
			byte[] bytes = new byte[open.available()];
			open.read(bytes);
			open.close();
			
			license.setText(new String(bytes));
		}
		catch(IOException e)
	  	{
			throw new RuntimeException(e);
	  	}
		// The license text stays hidden until its button is clicked.
		license.setVisibility(View.GONE);

		TextView licenseButton = (TextView)popupView.findViewById(R.id.btnLicense);
		licenseButton.setOnClickListener(new LicenseClickListener(this, license));
		helpPopup.getContentView().setOnKeyListener(new BackKeyDismissListener(this));
		
		rate.setOnClickListener(new DismissRateClickListener(this, rate));
		email.setOnClickListener(new EmailFeedbackClickListener(this, email));
		plus.setOnClickListener(new HelpPlusListener(this, plus));
	}



	public void showAutoSaveDialog(View anchor)
	{
		// The scale animation is built but not started here.
		Animation scale = new ScaleAnimation(0.8f, 1f,
			0.8f, 1f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);

		View v = View.inflate(this.context, R.layout.popup_auto_save, null); 
		
		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		// Only one popup is kept in optionPopup. The previous one is dismissed first, and an
		// IllegalArgumentException from a detached window is ignored.
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		optionPopup = new BackKeyPopupWindow(v, width, height, new DialogBackKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		// Message 22 is due 5 s later; any earlier one is removed first so only one is pending.
		handler.removeMessages(22);
		handler.sendEmptyMessageDelayed(22, 5000);

		
		RadioButton autoSaveRadio = (RadioButton)v.findViewById(R.id.radioAutoSave);
		RadioButton selectSaveRadio = (RadioButton)v.findViewById(R.id.radioSelectSave);
		
		// The radio buttons start from the current autoSave setting.
		if(CameraCommon.autoSave) autoSaveRadio.setChecked(true);
		else selectSaveRadio.setChecked(true);
		
		autoSaveRadio.setOnClickListener(new EnableFlagDismissListener(this));
		selectSaveRadio.setOnClickListener(new DisableFlagDismissListener(this));
	}
	
	
	public void showPreviewSizeDialog(View anchor)
	{
		View v = View.inflate(this.context, R.layout.popup_preview_size, null); 
		
		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		optionPopup = new BackKeyPopupWindow(v, width, height, new DialogKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		handler.removeMessages(22);
		handler.sendEmptyMessageDelayed(22, 5000);

		
		// Touches on the list go through listTouchListener, shared with the effect list.
		ListView listView = (ListView)v.findViewById(R.id.listViewPreviewSizes);
		listView.setOnTouchListener(listTouchListener);
		
		// Each entry shows the size and its usable buffer count
		List<String> modes = new ArrayList<String>();
		// Each entry reads width x height followed by calcBufferCount - 1 in brackets; a size with
		// calcBufferCount 21 shows 1280 x 720     [20].
		for(int i = 0; i < common.previewSizes.size(); i++)
		{
			width = common.previewSizes.get(i).width;
			height = common.previewSizes.get(i).height;
			String str = width + " x " + height + "     ["
				+ (common.calcBufferCount(width, height) - 1) + "]";
			modes.add(str);
		}
		
		// The current preview size is captured before the list is shown and passed to the click
		// listener.
		int saveWidth = CameraCommon.previewWidth;
		int saveHeight = CameraCommon.previewHeight;
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.list_format,
				modes);
		
		listView.setAdapter(arrayAdapter); 
		listView.setOnItemClickListener(new ResolutionItemClickListener(this, saveWidth, saveHeight));
	}

	
	public void showModeDialog(View anchor)
	{
		// Without a surface there is no mode list, so no popup is created.
		if(previewSurface == null) return;
		
		View v = View.inflate(this.context, R.layout.popup_mode, null); 
		
		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		optionPopup = new BackKeyPopupWindow(v, width, height, new DialogSecondKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		handler.removeMessages(22);
		handler.sendEmptyMessageDelayed(22, 5000);


		
		
		// With no mode list, the dialog closes at once and sceneMode falls back to "auto" with
		// message 24.
		if(previewSurface.modes == null)
		{
    		common.sceneMode = "auto";
    		handler.sendEmptyMessage(24);
    		handler.removeMessages(22);
    		try {optionPopup.dismiss();} catch(IllegalArgumentException e) {}
    		
    		return;
		}
		
		
		// List allowed modes
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.list_format,
				previewSurface.modes);
		
		// This list gets its own UiTimeoutTouchListener instead of the shared one.
		ListView listView = (ListView)v.findViewById(R.id.listViewModes);
		listView.setAdapter(arrayAdapter); 
		listView.setOnTouchListener(new UiTimeoutTouchListener(this));
		listView.setOnItemClickListener(new ListItemSelectListener(this));
	}
	

	
	public void showEffectDialog(View anchor)
	{
		if(previewSurface == null) return;
		
		View v = View.inflate(this.context, R.layout.popup_effect, null); 

		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		// Same popup sequence as the other option dialogs, with CameraBackKeyListener.
		optionPopup = new BackKeyPopupWindow(v, width, height, new CameraBackKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		handler.removeMessages(22);
		handler.sendEmptyMessageDelayed(22, 5000);

		
		try
		{
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					R.layout.list_format,
					previewSurface.effects);
			
			ListView listView = (ListView)v.findViewById(R.id.listViewEffects);
			listView.setAdapter(arrayAdapter);
			listView.setOnTouchListener(listTouchListener);
			listView.setOnItemClickListener(new CameraItemClickListener(this));
		}
		catch(NullPointerException npe)
		{
			// A NullPointerException while binding the list cancels the timeout and closes the
			// popup.
			handler.removeMessages(22);
			try {optionPopup.dismiss();} catch(IllegalArgumentException e) {}
		}
	}
	
	
	public void showTimerDialog(View anchor)
	{
		View v = View.inflate(this.context, R.layout.popup_timer, null); 
		
		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		// Unlike the other option dialogs, no message 22 timeout is armed here.
		optionPopup = new BackKeyPopupWindow(v, width, height, new CameraDismissKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);

		
		ImageView soundIcon = (ImageView)v.findViewById(R.id.iViewSound);
		ImageView timerIcon = (ImageView)v.findViewById(R.id.iViewTimer);
		Button soundButton = (Button)v.findViewById(R.id.BtnSoundSwitch);
		Button timerButton = (Button)v.findViewById(R.id.BtnTimerSec);
		SeekBar seekBar = (SeekBar)v.findViewById(R.id.seekBarBurst);
		TextView textBurst = (TextView)v.findViewById(R.id.textViewBurst);
		
		Button start = (Button)v.findViewById(R.id.BtnTimerStart);
		
		if(CameraCommon.soundEnabled)
		{
			soundButton.setText(this.context.getResources().getString(R.string.strSoundOn));
			soundIcon.setImageResource(R.drawable.img_sound_on);
		}
		else
		{
			soundButton.setText(this.context.getResources().getString(R.string.strSoundOff));
			soundIcon.setImageResource(R.drawable.img_sound_off);
		}
		
		// timerSeconds is normalized: 5, 10 and 15 keep their icons and any other value becomes 2,
		// so a stored 3 shows as 2 seconds.
		switch(CameraCommon.timerSeconds)
		{
			case 5:		CameraCommon.timerSeconds = 5; timerIcon.setImageResource(R.drawable.timer_count5); break;
			case 10:	CameraCommon.timerSeconds = 10; timerIcon.setImageResource(R.drawable.timer_count10); break;
			case 15:	CameraCommon.timerSeconds = 15; timerIcon.setImageResource(R.drawable.timer_count15); break;
			default:	CameraCommon.timerSeconds = 2; timerIcon.setImageResource(R.drawable.timer_count2); break;
		}
		
		timerButton.setText(CameraCommon.timerSeconds + " " + this.context.getResources().getString(R.string.strTimerSec));
	
		
		// The bar is offset by one from burstNum: burstNum 5 shows progress 4, and allocCount 21
		// gives a maximum of 19.
		seekBar.setMax(CameraCommon.allocCount - 2);
		seekBar.setProgress(CameraCommon.burstNum - 1);
		
		textBurst.setText("" + CameraCommon.burstNum);
		
		soundButton.setOnClickListener(new SoundToggleListener(this, soundButton, soundIcon));
		timerButton.setOnClickListener(new TimerCycleListener(this, timerIcon, timerButton));
		seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this, textBurst));
		
		start.setOnClickListener(new ConfirmCountClickListener(this));
	}
	
	
	public void showSettingsDialog(View anchor)
	{
		Animation scale = new ScaleAnimation(0.8f, 1f,
			0.8f, 1f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);

		View v = View.inflate(this.context, R.layout.popup_settings, null); 
		
		// Not using WRAP_CONTENT
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		// Same popup sequence as the other option dialogs, without a message 22 timeout.
		optionPopup = new BackKeyPopupWindow(v, width, height, new BackKeyExitListener(this));
		
		if(CameraCommon.findExternalStorage() == null)
		{	// Hide storage option if external storage is not available
			v.findViewById(R.id.LayoutStorageLocation).setVisibility(View.GONE);
		}
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);
		// settingsOpen is cleared as the popup opens.
		settingsOpen = false;

		
		Button storageButton = (Button)v.findViewById(R.id.BtnStorage);
		Button volumeUp = (Button)v.findViewById(R.id.BtnVolumeUp);
		Button volumeDown = (Button)v.findViewById(R.id.BtnVolumeDown);
		Button collage = (Button)v.findViewById(R.id.BtnCollage);

		// collageType 0 to 2 have labels; other values show the 3x3 label.
		switch(CameraCommon.collageType)
		{
		case 0: collage.setText(R.string.str2x2); break;
		case 1: collage.setText(R.string.str3x3); break;
		case 2: collage.setText(R.string.str4x4); break;
		default: collage.setText(R.string.str3x3);
		}

		if(CameraCommon.internalStorage) storageButton.setText(R.string.strInternal);
		else storageButton.setText(R.string.strExternal);

		// Labels follow the key roles dispatchKeyEvent gives each volume key.
		if(CameraCommon.hdVolumeUp)
		{
			volumeUp.setText(R.string.strHDPicture);
			volumeDown.setText(R.string.strFlashlight);
		}
		else
		{
			volumeUp.setText(R.string.strFlashlight);
			volumeDown.setText(R.string.strHDPicture);
		}
		
		// One listener serves all six buttons and tells them apart by the views it was given.
		OptionButtonsListener listener = new OptionButtonsListener(this, storageButton, volumeUp, volumeDown, collage);
		storageButton.setOnClickListener(listener);
		volumeUp.setOnClickListener(listener);
		volumeDown.setOnClickListener(listener);
		collage.setOnClickListener(listener);
		v.findViewById(R.id.BtnPreviewSize).setOnClickListener(listener);
		v.findViewById(R.id.BtnAutoSave).setOnClickListener(listener);
	}
	
	
	/**
	 * Shutter mode button
	 */

	public void showShutterModeDialog(View anchor)
	{
		Animation scale = new ScaleAnimation(0.8f, 1f,
			0.8f, 1f, Animation.RELATIVE_TO_SELF,
			0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(200);
		
		View v = View.inflate(this.context, R.layout.popup_shutter_mode, null);
		
		ImageButton saveOne = (ImageButton)v.findViewById(R.id.BtnSave1);
		ImageButton saveTwo = (ImageButton)v.findViewById(R.id.BtnSave12);
		ImageButton selectOne = (ImageButton)v.findViewById(R.id.BtnSelect1);
		ImageButton selectTen = (ImageButton)v.findViewById(R.id.BtnSelect10);
		ImageButton selectTwenty = (ImageButton)v.findViewById(R.id.BtnSelect20);
		ImageButton selectThirty = (ImageButton)v.findViewById(R.id.BtnSelect30);
		ImageButton selectAll = (ImageButton)v.findViewById(R.id.BtnSelectAll);

		// Values 0 to 6 highlight one button each; the mapping matches updateShutterIcon, so the
		// two must change together.
		switch(CameraCommon.oneTouchBurst)
		{
		case 0: selectOne.setBackgroundResource(R.drawable.round_corner3); break;
		case 1: selectTen.setBackgroundResource(R.drawable.round_corner3); break;
		case 2: selectTwenty.setBackgroundResource(R.drawable.round_corner3); break;
		case 3: selectThirty.setBackgroundResource(R.drawable.round_corner3); break;
		case 4: selectAll.setBackgroundResource(R.drawable.round_corner3); break;
		case 5: saveOne.setBackgroundResource(R.drawable.round_corner3); break;
		case 6: saveTwo.setBackgroundResource(R.drawable.round_corner3); break;
		}
		
		int width = surfaceLayout.getWidth();
		int height = surfaceLayout.getHeight();
		if(optionPopup != null)
		{
			try {
				optionPopup.dismiss();
			} catch(IllegalArgumentException e) {}
			optionPopup = null;
		}
		optionPopup = new BackKeyPopupWindow(v, width, height, new DialogDismissKeyListener(this));
		
		optionPopup.showAtLocation(surfaceLayout, Gravity.CENTER, 0, 0);

		
		SelectionClickListener listener = new SelectionClickListener(this);
		saveOne.setOnClickListener(listener);
		saveTwo.setOnClickListener(listener);
		selectOne.setOnClickListener(listener);
		selectTen.setOnClickListener(listener);
		selectTwenty.setOnClickListener(listener);
		selectThirty.setOnClickListener(listener);
		selectAll.setOnClickListener(listener);
	}

	
	public void updateShutterIcon()
	{
		// Same 0 to 6 mapping as showShutterModeDialog; other values leave the icon.
		switch(CameraCommon.oneTouchBurst)
		{
		case 0: shutterModeButton.setImageResource(R.drawable.img_btn_select_1); break;
		case 1: shutterModeButton.setImageResource(R.drawable.img_btn_select_10); break;
		case 2: shutterModeButton.setImageResource(R.drawable.img_btn_select_20); break;
		case 3: shutterModeButton.setImageResource(R.drawable.img_btn_select_30); break;
		case 4: shutterModeButton.setImageResource(R.drawable.img_btn_select_all); break;
		case 5: shutterModeButton.setImageResource(R.drawable.img_btn_save_1); break;
		case 6: shutterModeButton.setImageResource(R.drawable.img_btn_save_12); break;
		}
	}
	
	

	public void restartCamera()
	{
		// needsReinit makes startApp reallocate the buffers and reset both queues.
		needsReinit = true;
		// The camera is released, then after 200 ms the surface is removed and dropped so startApp
		// creates a new one.
		cameraHolder.release();
		
		try{Thread.sleep(200);} catch(InterruptedException e) {}
		// Message 1 then reopens the camera through the same path as onResume.
		surfaceLayout.removeView(previewSurface);
		previewSurface = null;
		
		handler.sendEmptyMessage(1);
	}
	
	
	public boolean startApp()
	{
		try
		{
			boolean result = true;
			
			// With one camera the back camera is opened regardless of frontCamera; a false result
			// or an exception shows the error dialog.
			if(Camera.getNumberOfCameras() > 1)
			{
				if(CameraCommon.frontCamera) result = cameraHolder.open(this, Camera.CameraInfo.CAMERA_FACING_FRONT);
				else result = cameraHolder.open(this, Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			else result = cameraHolder.open(this, Camera.CameraInfo.CAMERA_FACING_BACK);
			
			if(!result)
			{
				showCameraError();
				return false;
			}
		}
		catch(Exception e)
		{
			showCameraError();
			return false;
		}
	
		
		// Setup preview size (resolution)
		common.previewSizes = cameraHolder.getPreviewSizes();
		
		// The best size is chosen automatically unless a manual size is set; without a match it
		// falls back to 1280 x 720.
		if(CameraCommon.previewWidth == 0 || !CameraCommon.manualPreviewSize)
		{
			Camera.Size autoSize = cameraHolder.chooseBestSize(common.screenSize, common.previewSizes);
			
			if(autoSize != null)
			{
				CameraCommon.previewWidth = autoSize.width;
				CameraCommon.previewHeight = autoSize.height;
			}
			else
			{
				CameraCommon.previewWidth = 1280;
				CameraCommon.previewHeight = 720;
			}
		}

		// common.previewSize takes whatever size the holder settled on, which later sizes the
		// buffers.
		cameraHolder.setPreviewSize(CameraCommon.previewWidth, CameraCommon.previewHeight);
		common.previewSize = cameraHolder.previewSize;
		
		// Autoflash is turned off after the holder is prepared.
		cameraHolder.prepare();
		cameraHolder.setAutoFlash(false);
		
		
		int frameBufferSize;
		// Panels under 480 x 640 = 307200 pixels get 5000000; 320 x 480 = 153600 qualifies.
		if(this.manualFrameBufferSize > 0) frameBufferSize = this.manualFrameBufferSize;
		else
		{
			// Panels smaller than 480 x 640 = 307200 pixels get a fixed 5000000. An 800 x 480
			// panel (384000) uses computeFrameBufferSize instead. A manualFrameBufferSize above zero overrides
			// both.
			int panelSize = common.screenSize.x * common.screenSize.y;
			if(panelSize < 480 * 640) frameBufferSize = 5000000;
			else frameBufferSize = this.computeFrameBufferSize();
		}
		
		// The focus mode is read back after configuration; autoFocus decides from it.
		cameraHolder.configureBuffers(frameBufferSize, common.previewSize);
		CameraCommon.focusMode = cameraHolder.getFocusMode();
		
		
		// An existing surface is reused, as after a plain pause.
		if(previewSurface == null)
		{
			previewSurface = createSurface();
			
			if(previewSurface == null)
			{
				Log.e("CozyCamera", "startApp() : createSurface() fail.");
				
				showCameraError();
				return false;
			}
		}
		
		// The surface gets the holder, its camera and the facing before the preview starts.
		previewSurface.setHolder(cameraHolder);
		previewSurface.setCamera(cameraHolder.camera);
		previewSurface.setFrontCamera(CameraCommon.frontCamera);
		
		boolean result = true;
		
		// Retry starting the preview up to 5 times
		for(int i = 0; i < 5; i++)
		{
			// Up to five attempts 200 ms apart; the fifth failure shows the camera error and
			// returns false.
			try
			{
				cameraHolder.camera.startPreview();
				break;		// break out of for loop.
			}
			catch(Throwable t)
			{
				if(i == 4)
				{
					Log.e("CozyCamera", "startApp() : startPreview() fail.");
					
					showCameraError();
					
					result = false;
					break;
				}
				
				try{Thread.sleep(200);} catch(InterruptedException ie) {}
			}
		}
		
		if(!result) return false;
		
		// The surface fills surfaceLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		previewSurface.setLayoutParams(params);
		
		// Index 0 puts the surface beneath the other children of surfaceLayout.
		surfaceLayout.addView(previewSurface, 0);
		
		previewSurface.requestLayout();
		
		maxZoom = cameraHolder.getMaxZoom();
		
		
		// Buffers are rebuilt only when needsReinit is set, which happens after onCreate and
		// restartCamera. A plain resume reuses the existing buffers.
		if(needsReinit)
		{
			handleLowMemory();
			
			// After rebuilding, sourceQueue is reset to allocCount slots and convertQueue copies
			// it, so both describe the same buffers.
			CameraCommon.sourceQueue.reset(CameraCommon.allocCount);
			CameraCommon.convertQueue.copyFrom(CameraCommon.sourceQueue);
		}
		
		// The bar maximum is capacity - 1, matching the buffer labels.
		bufferBar.setMax(CameraCommon.sourceQueue.getCapacity() - 1);
		bufferBar.setProgress(0);
		
		countLabel.setVisibility(View.GONE);
		
		// Only the first start in a process resets zoom to 0 and posts message 0.
		if(firstRun)
		{
			firstRun = false;
			CameraCommon.zoom = 0;
			handler.sendEmptyMessage(0);
		}

		
		// Transient flags are cleared here, shutterPressed included, so a fresh start accepts the
		// shutter again.
		focusing = false;
		shutterPressed = false;
		switchingCamera = false;
		
		flashOn = false;
		zoomInProgress = false;
		capturing = false;
		pantechMode = false;
		starting = false;
		CameraCommon.burstRunning = false;
		photoTaken = false;
		
		return true;
	}

	
	public void showOptions()
	{
		if(CameraCommon.controlsShown)
		{
			// optionsOpen marks the option tray as open here. slideInControls reads it.
			CameraCommon.optionsOpen = true;
			
			// The collapsed button is hidden before the tray appears.
			optionButton.clearAnimation();
			optionButton.setVisibility(View.GONE);
		
			optionLayout.clearAnimation();
			optionLayout.setVisibility(View.INVISIBLE);
			
			// The tray slides in from 1.2 widths right over 500 ms after a 100 ms offset;
			// fillAfter keeps it in place.
			Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.2f,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			slide.setDuration(500);
			slide.setFillAfter(true);
			slide.setStartOffset(100);
			optionLayout.setAnimation(slide);
			slide.startNow();
			
			handler.removeMessages(26);
			handler.sendEmptyMessageDelayed(26, 5000);
		}
	}
	
	
	
    /********************
	 * Close option tray
	 */
	public void hideOptions()
	{
    	handler.removeMessages(26);

		// Closing acts only when the tray is not already GONE; message 26 is removed either way.
		if(optionLayout.getVisibility() != View.GONE)
		{
			CameraCommon.optionsOpen = false;
			
			optionButton.clearAnimation();
			optionButton.setVisibility(View.INVISIBLE);
			
			Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.2f,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			slide.setDuration(500);
			slide.setAnimationListener(new TranslateAnimationListener(this));
			optionLayout.setAnimation(slide);
			slide.startNow();
			
			// The tray is set GONE right away and the animation plays over it.
			optionLayout.setVisibility(View.GONE);
		}
	}


	
	/***********************
	 * Image Saving
	 */

	void startSaveThread()
	{
		Thread thread = new Thread(new ImageSaveRunnable(this));
		
		// Daemon, so this thread doesn't keep the process alive; a new one starts with each
		// session.
		thread.setDaemon(true);
		thread.start();
	}

    
	
	public void handleShutter()
	{
		// While a burst runs, this only takes the next step, and only if capturing.
		if(CameraCommon.burstRunning)
		{	// Continue the running burst
			if(capturing == false) return;
			
			if(CameraCommon.autoSave)
			{
				burstSaveStep();
			}
			else
			{
	    		burstStep();
			}
			
			return;
		}
		
		// Once the burst has ended, convertQueue copies sourceQueue so the captured frames can be
		// processed.
		CameraCommon.convertQueue.copyFrom(CameraCommon.sourceQueue);
		
		if(CameraCommon.autoSave)
		{
			// For autoSave, a wrapped sourceQueue hands its start index and wrapped flag to
			// convertQueue; otherwise processing starts at slot 0.
			if(CameraCommon.sourceQueue.isWrapped())
			{
				CameraCommon.convertQueue.setStartIndex(CameraCommon.sourceQueue.getStartIndex());
				CameraCommon.convertQueue.setWrapped(true);
			}
			else
			{
				CameraCommon.convertQueue.setStartIndex(0);
			}
		}
		
		if(CameraCommon.autoSave)
		{
			// Saving starts only when frames exist: start, queue with message ids 18 and 19, then
			// resume, which ends the pause from dispatchKeyEvent.
			if(!CameraCommon.sourceQueue.isEmpty())
			{
				common.startBurstAutoSave();
				common.queueAutoSave(handler, 18, 19);
				common.resumeAutoSave();
			}
			
			countLabel.setVisibility(View.GONE);
			if(CameraCommon.controlsShown) slideInControls(false);
			else slideOutControls(false);
			timerButton.setVisibility(View.GONE);
			capturing = false;
		}
		else
		{
			// Without autoSave, controls hide and message 10 is posted only when frames were
			// captured.
			hideControls();
			if(CameraCommon.convertQueue.getCount() > 0) handler.sendEmptyMessage(10);
		}
	}


	
	void setGridOverlay(boolean on)
	{
		if(on)
		{
			// The grid is drawn on a screen-sized bitmap each time it is turned on.
			Bitmap bitmap = Bitmap.createBitmap(common.screenSize.x, common.screenSize.y, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			
			// Lines run at thirds and stop an eighth from each edge: on 1280 x 720, vertical lines
			// at x = 426 and 853 from y = 90 to 630, horizontal lines at y = 240 and 480 from x =
			// 160 to 1120.
			paint.setColor(0xc0c0c0c0);
			// Vertical line
			canvas.drawLine(common.screenSize.x/3, common.screenSize.y/8,
				common.screenSize.x/3, common.screenSize.y - common.screenSize.y/8, paint);
			canvas.drawLine(common.screenSize.x*2/3, common.screenSize.y/8,
				common.screenSize.x*2/3, common.screenSize.y - common.screenSize.y/8, paint);
					
			// Horizontal line
			canvas.drawLine(common.screenSize.x/8, common.screenSize.y/3,
				common.screenSize.x - common.screenSize.x/8, common.screenSize.y/3, paint);
			canvas.drawLine(common.screenSize.x/8, common.screenSize.y*2/3,
				common.screenSize.x - common.screenSize.x/8, common.screenSize.y*2/3, paint);

			// Each line is drawn again one pixel over in a second color.
			paint.setColor(0x40404040);
			// Vertical line
			canvas.drawLine(common.screenSize.x/3+1, common.screenSize.y/8,
				common.screenSize.x/3+1, common.screenSize.y - common.screenSize.y/8, paint);
			canvas.drawLine(common.screenSize.x*2/3+1, common.screenSize.y/8,
				common.screenSize.x*2/3+1, common.screenSize.y - common.screenSize.y/8, paint);
						
			// Horizontal line
			canvas.drawLine(common.screenSize.x/8, common.screenSize.y/3+1,
				common.screenSize.x - common.screenSize.x/8, common.screenSize.y/3+1, paint);
			canvas.drawLine(common.screenSize.x/8, common.screenSize.y*2/3+1,
				common.screenSize.x - common.screenSize.x/8, common.screenSize.y*2/3+1, paint);
			
			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
			// The grid is set as focusButton's background, so hiding it just makes that background
			// transparent.
			focusButton.setBackgroundDrawable(drawable);
		}
		else
		{	// Hide Grid (transparent)
			focusButton.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	
	/**
	 * Buffer Optimization
	 */
	 
	public int computeFrameBufferSize()
	{
		// Collection is requested twice before the heap limit is read.
		System.gc();
		System.gc();
		// The long heap limit is cast to int before the arithmetic. For a 64 MB limit: 67108864 -
		// 10000000 = 57108864, and 57108864 / 16 = 3569304. startApp passes that figure to
		// configureBuffers.
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		maxMemory -= 10000000;
		maxMemory /= 16;
		return maxMemory;
	}
}
