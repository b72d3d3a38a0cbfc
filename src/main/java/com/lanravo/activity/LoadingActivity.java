/*
 * Runs the app's startup sequence behind a progress screen: it initializes the control center,
 * then either reuses the logged-in user or creates one and refetches its settings, fetches the OTA
 * config, downloads the theme, bundle and image prefetch list, prefetches images, fetches ad
 * units, and finally opens the welcome or home screen. Each step is started from the previous
 * step's callback, so control moves through a chain of asynchronous callbacks rather than a loop.
 * ProgressBarController maps each step to a slice of the bar defined by ProgressSteps, either
 * animating one percent per tick toward a step's end or jumping to a value computed from download
 * progress. The retryCount field is shared by all steps and is reset on each success or when a
 * step gives up, and hasLaunchedLanravo keeps onResume from starting the chain twice. Error and
 * rooted-device screens are opened for result, and onActivityResult either exits or restarts the
 * chain.
 */
package com.lanravo.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.SettingCell;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.FileUpdateFailedException;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AbortObserver;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.RootUtil;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.LanravoTerminateService;
import com.squareup.picasso.Picasso;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Startup screen: initializes Lanravo, logs in or creates a user, downloads the OTA theme, bundle and images,
 * then launches the welcome or home screen.
 */

public class LoadingActivity extends LanravoInternalActivity implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LoadingActivity> {
    /**
     * Retries allowed per step after the first attempt, so a step that keeps failing with a
     * retryable error runs at most four times; see shouldRetryStep.
     */
    private static final int MAX_RETRIES_PER_STEP = 3;

    private final String TAG = LoadingActivity.class.getSimpleName();

    /**
     * Static handle on the live instance, set at the end of onCreate and cleared in onDestroy;
     * getInstance returns null when no loading screen exists.
     */
    private static LoadingActivity mLoadingActivity;

    /**
     * Set once setupLanravo has called initialize and cleared only by retrySetupLanravo, so later
     * onResume calls do not restart the startup chain.
     */
    private boolean hasLaunchedLanravo = false;

    /**
     * Delay in milliseconds between each one-percent tick of slowSetProgressBar, so animating
     * across one ten-point step takes on the order of 100 ms plus scheduling delay.
     */
    private final int QUICK_PROGRESS_TICK_MS = 10;

    /**
     * Name looked up by preloadMoPubSlideshowIfNeeded in the stored ad unit list to find the
     * interstitial unit to preload.
     */
    private String MOPUB_AD_KEY = "ftue_video";

    // Number of retries done for the current step. We reset this after we either succeed
    // or give up on a step's retries.
    int retryCount = 0;

    // Keep track of whether we created a user so we can show the welcome screen on FTUE
    private boolean didCreateUser = false;

    @Inject
    @NonNull
    public ApiClient mApiClient;

    @Inject
    @NonNull
    public LanravoApi mLanravoApi;

    @Inject
    public ImagePrefetcher mImagePrefetcher;

    @Inject
    @NonNull
    LanravoReactNativeController mLanravoReactNativeController;

    /**
     * Subcomponent built in inject from the application component and bound to this activity
     * instance.
     */
    private Component mLoadingActivityComponent;

    /**
     * Created in onCreate after setContentView, since its constructor looks up the progress views;
     * every step callback drives the bar through it.
     */
    ProgressBarController progressBarController;

    /**
     * Each step owns a slice of the bar: start is the base for incremental download progress, end
     * is the target the flow animates to when the step finishes or is skipped. The slices cover 0
     * to 99 in order; 100 is only reached through setProgressBar just before launching.
     */
    enum ProgressSteps {
        INITIAL_SETTINGS(0, 9),
        CREATE_USER(10, 19),
        NEW_USER_SETTINGS(20, 29),
        OTA_CONFIG(30, 39),
        THEME(40, 49),
        OTA(50, 74),
        IMAGES(75, 99);

        int start;
        int end;
        int duration;

        ProgressSteps(int start, int end) {
            this.start = start;
            this.end = end;
            // duration is the width of the slice, e.g. OTA spans 74 - 50 = 24 points and THEME 49
            // - 40 = 9.
            this.duration = end - start;
        }
    }

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, LoadingActivity target) {
        // Builds the subcomponent from the application component, binding this activity instance
        // and an empty ActivityModule, then fills the @Inject fields.
        mLoadingActivityComponent = appComponent
                .loadingActivityBuilder()
                .loadingActivity(target)
                .activityModule(new ActivityModule())
                .build();
        mLoadingActivityComponent.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger is set up and the fields injected before super.onCreate, so they are already set
        // when the base class's onCreate runs and when onResume later starts the chain.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_loading_activity);

        setupBackground();
        setupFont();
        // Must follow setContentView because the controller reads the progress bar and text views;
        // setting 0 also shows the 0% label.
        progressBarController = new ProgressBarController(this);
        progressBarController.setProgressBar(0);

        // Don't let screen turn off during loading
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ContraUtils.log(TAG, "d", "onCreate finished");
        // The start tracking event is sent once per activity creation, not per resume or retry.
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_START");

        // Published only after the views and controller are set up; getInstance returns null until
        // this point.
        mLoadingActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup container = findViewById(R.id.container);
        // The fade-in runs only while the container is fully transparent, so later resumes do not
        // replay it once alpha has reached 1.
        if (container.getAlpha() == 0) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(container, "alpha", 1);
            animator.setDuration(300).setStartDelay(500);
            animator.start();
        }

        // Do the onboarding
        setupLanravo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mLoadingActivity = null;
    }

    /**
     * Returns the current instance or null; the reference is cleared in onDestroy, so callers must
     * check for null.
     */
    public static LoadingActivity getInstance() {
        return mLoadingActivity;
    }

    // region UI

    private void setupBackground() {
        ImageView loadingBackgroundImage = findViewById(R.id.loading_background_image);

        // The style manager may return a Drawable, a Uri or something else: a Drawable is set
        // directly, a Uri is loaded asynchronously with Picasso, and any other value leaves the
        // image unchanged.
        Object background = LanravoStyleManager.getBackground(this);
        if (background instanceof Drawable) {
            if (loadingBackgroundImage != null) {
                loadingBackgroundImage.setBackground((Drawable) background);
            }
        } else if (background instanceof Uri && loadingBackgroundImage != null) {
            Picasso.get().load((Uri) background).into(loadingBackgroundImage);
        }

        // The overlay is made 75% opaque over the background image whichever background branch
        // ran.
        ImageView iv = findViewById(R.id.loading_opacity);
        iv.setAlpha(0.75f);
    }

    private void setupFont() {
        // Set default font
        TextView loadingLanravoText = findViewById(R.id.loading_lanravo_text);
        TextView loadingPoweredText = findViewById(R.id.loading_powered_text);
        // The same asset typeface is applied to both labels; createFromAsset throws if the font
        // asset cannot be found.
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SuiGeneris.ttf");
        loadingLanravoText.setTypeface(typeface);
        loadingPoweredText.setTypeface(typeface);
    }

    // endregion

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its running chain are kept.
        moveTaskToBack(true);
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // Fragment navigation is ignored on this screen; the call is only logged.
        ContraUtils.log(TAG, "d", String.format("navigateTo(%s) -> NULL OP", fragment.getClass().getSimpleName()));
    }

    /**
     * Used after the error screen returns: it is posted from a Handler created on the main thread,
     * so the direct progress bar reset runs on the UI thread before the chain starts again from
     * zero.
     */
    private void retrySetupLanravo() {
        hasLaunchedLanravo = false;
        progressBarController.progressBar.setProgress(0);
        setupLanravo();
    }

    private void setupLanravo() {
        // onResume calls this on every resume. The flag stops a second run until retrySetupLanravo
        // clears it. On a rooted device we return before the flag is set, so each resume repeats
        // the root check and starts RootedDeviceDetected again.
        if (hasLaunchedLanravo) return;

        // A rooted device stops the chain here, before the flag is set; isDeviceRooted has already
        // started the rooted-device screen, whose result exits the app.
        if (isDeviceRooted(LoadingActivity.this)) return;

        // create is called before get on every run of the chain, including runs started by
        // retrySetupLanravo.
        LanravoControlCenter.create(this);
        final LanravoControlCenter controller = LanravoControlCenter.get();

        // Nudges the bar off zero while initialization runs; with a target of 1 the animation ends
        // at 2 (0 to 1, 1 to 2, then 2 > 1 stops it).
        progressBarController.slowSetProgressBar(1, QUICK_PROGRESS_TICK_MS, null);

        controller.initialize(this, new LanravoControlCenter.InitializationListener() {
            @Override
            public void onSuccess() {
                ContraUtils.log(TAG, "d", "Initial Settings Success");
                // If there is a user, go check out the OTA, but if there is no user create a new one
                if (isUserLoggedIn()) {
                    ContraUtils.log(TAG, "d", "User is currently logged in, going to OTA download");
                    didCreateUser = false;
                    // nextStep is null, so fetchOtaConfig starts at once and this animation runs
                    // alongside the following steps rather than before them.
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    fetchOtaConfig();
                } else {
                    ContraUtils.log(TAG, "d", "No user currently logged in, creating a new user account");
                    progressBarController.slowSetProgressBar(ProgressSteps.INITIAL_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    createNewUser();
                }
            }

            @Override
            public void onError(String errorMessage, LanravoConstants.AppDisabledMode mode) {
                ContraUtils.log(TAG, "e", errorMessage);
                // Initialization failures go to the disabled screen with the mode given by the
                // control center; its result either exits or restarts via retrySetupLanravo.
                launchErrorActivity(mode, errorMessage);
            }
        });

        // The flag is set right after initialize is called, not when it succeeds. An error in
        // onError is recovered through retrySetupLanravo.
        hasLaunchedLanravo = true;
    }

    private void createNewUser() {
        // On success the new account is already logged in, so checkInNewUser can read its id; the
        // check-in result does not gate the rest of the chain.
        mApiClient.createUserAndLogIn(new LanravoCallback(this, false, false) {
            @Override
            public void success(Object o) {
                ContraUtils.log(TAG, "d", "Created new user account, fetching settings for pre-segmentation");
                // Recorded so launchNextActivity shows the welcome screen even when the FTUE
                // preferences alone would not.
                didCreateUser = true;
                checkInNewUser();
                progressBarController.slowSetProgressBar(ProgressSteps.CREATE_USER.end, QUICK_PROGRESS_TICK_MS, null);
                refetchSettingsForNewUser();
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "d", "Error creating new user account: " + error.getMessage());
                // Retry on failure, but otherwise show the error screen if we aren't able to create a new user
                if (shouldRetryStep(error)) {
                    createNewUser();
                } else {
                    // A null message is passed because only INTEGRATION_ERROR attaches one to the
                    // error screen.
                    launchErrorActivity(LanravoConstants.AppDisabledMode.NO_NETWORK_MODE, null);
                }
            }
        }, this);
    }

    /**
     * Fetches settings again now that a user exists and stores them before the OTA step, so the
     * OTA and FTUE preference checks that follow read the updated settings when the fetch
     * succeeds.
     */
    private void refetchSettingsForNewUser() {
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settings, Response response) {
                ContraUtils.log(TAG, "d", "Successfully fetched settings for new user account");
                // Reset here because this step succeeded; the shared counter would otherwise carry
                // retries into the next step.
                retryCount = 0;
                LanravoPreferences.instance(LoadingActivity.this).updateSettings(settings);
                progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                fetchOtaConfig();
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "d", "Error fetching settings for new user account: " + error.getMessage());
                // Retry first; if that fails, go on without the new settings
                if (shouldRetryStep(error)) {
                    refetchSettingsForNewUser();
                } else {
                    progressBarController.slowSetProgressBar(ProgressSteps.NEW_USER_SETTINGS.end, QUICK_PROGRESS_TICK_MS, null);
                    fetchOtaConfig();
                }
            }
        });
    }

    // Check in the newly created user
    private void checkInNewUser() {
        // Reads the user id from LanravoUserPreferences, so this must run after createUserAndLogIn
        // has succeeded.
        mApiClient.user().userCheckin(LanravoUserPreferences.instance(this).getUser().getId(), new UserApi.DummyRequest(), new LanravoCallback<Response>(null, false, false) {
            @Override
            public void success(Response response) {
                ContraUtils.log(TAG, "i", "userCheckin success");
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "e", "userCheckin failure: " + error.getMessage());
            }
        });
    }

    // Fetches the OTA version config, unless the startup downloads are skipped.
    private void fetchOtaConfig() {
        // When FTUE bypass applies or the packaged bundle is forced, all downloads are skipped and
        // the bar animates straight to 99 before ad units are fetched; from 29 that is 70
        // one-percent ticks.
        if (shouldBypassStartupDownloadsForFTUE() || shouldForcePackagedOtaBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end, QUICK_PROGRESS_TICK_MS, () -> getMoPubUnitsAndLaunch());
            return;
        }

        ContraUtils.log(TAG, "d", "Fetching OTA version config");
        mLanravoApi.getOTAVersionConfig(new Callback<OTAConfig>() {
            @Override
            public void success(OTAConfig config, Response response) {
                // Clears any retries left over from the settings step.
                retryCount = 0;
                LanravoPreferences.instance(LoadingActivity.this).setOtaConfig(config);
                ContraUtils.log(TAG, "d", "OTA version config fetched, proceed to theme updates.");
                startOtaDownloads();
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "w", "Failed to fetch OTA config: " + error.getMessage());
                startOtaDownloads();
            }
        });
    }

    private void startOtaDownloads() {
        // Services and launch preferences are set up first; the theme step begins only when the
        // animation to 39 ends.
        initializeServicesAndPrefs();
        progressBarController.slowSetProgressBar(ProgressSteps.OTA_CONFIG.end, QUICK_PROGRESS_TICK_MS, () -> downloadThemeAndMoveToNextStep());
    }

    // Update the theme, then move on to the bundle
    final void downloadThemeAndMoveToNextStep() {

        // Skipped when theme loading is off in preferences or FTUE bypass applies; the bar still
        // animates to 49 before the bundle step.
        if (!shouldDownloadTheme()) {
            progressBarController.slowSetProgressBar(ProgressSteps.THEME.end, QUICK_PROGRESS_TICK_MS, () -> downloadOtaAndMoveToNextStep());
            return;
        }

        mLanravoReactNativeController.updateThemeWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {

            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "Theme download progress " + progress);
                // Progress 0 to 100 is mapped into 40..49 with integer division, e.g. 50% gives 40
                // + 9 * 50 / 100 = 44.
                progressBarController.incrementProgress(ProgressSteps.THEME, progress);
            }

            @Override
            public void onCompleted(boolean success) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_THEME_LOAD_COMPLETE");
                ContraUtils.log(TAG, "d", "Theme download completed");
                retryCount = 0;
                // Moves on immediately without animating to the step end; the bundle step's
                // progress callbacks take the bar from there.
                downloadOtaAndMoveToNextStep();
            }

            @Override
            public void onError(Exception exception) {
                ContraUtils.log(TAG, "d", "Theme download error: " + exception.getMessage());
                // Retries the whole theme download while shouldRetryStep allows; after giving up
                // the theme is skipped the same way as when it is disabled.
                if (shouldRetryStep(exception)) {
                    downloadThemeAndMoveToNextStep();
                } else {
                    progressBarController.slowSetProgressBar(ProgressSteps.THEME.end, QUICK_PROGRESS_TICK_MS, () -> downloadOtaAndMoveToNextStep());
                }
            }
        }));
    }

    // Download the updated bundle
    final void downloadOtaAndMoveToNextStep() {
        // A download needs bundle loading enabled, an OTA config marked required with a non-null
        // bundle URL, and no FTUE bypass.
        if (!shouldDownloadBundle()) {
            progressBarController.slowSetProgressBar(ProgressSteps.OTA.end, QUICK_PROGRESS_TICK_MS, () -> downloadImagePrefetchListAndMoveToNextStep());
            return;
        }

        mLanravoReactNativeController.updateOtaPackageWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onProgress(int progress) {
                ContraUtils.log(TAG, "d", "OTA download progress " + progress);
                // Progress 0 to 100 is mapped into 50..74, e.g. 50% gives 50 + 24 * 50 / 100 = 62.
                progressBarController.incrementProgress(ProgressSteps.OTA, progress);
            }

            @Override
            public void onCompleted(boolean success) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_VERSION_LOAD_COMPLETE");
                retryCount = 0;
                ContraUtils.log(TAG, "d", "OTA download completed");
                downloadImagePrefetchListAndMoveToNextStep();
            }

            @Override
            public void onError(Exception exception) {
                ContraUtils.log(TAG, "d", "OTA download error: " + exception.getMessage());
                if (shouldRetryStep(exception)) {
                    downloadOtaAndMoveToNextStep();
                } else {
                    // After retries run out the bundle is skipped and the chain continues to the
                    // image list without animating to 74.
                    downloadImagePrefetchListAndMoveToNextStep();
                }
            }
        }));
    }

    // Download the image prefetch JSON List if prompted
    private void downloadImagePrefetchListAndMoveToNextStep() {
        // When image loading is off or bypassed, the bar animates to 99 and then ad units are
        // fetched.
        if (!shouldDownloadImages()) {
            progressBarController.slowSetProgressBar(ProgressSteps.IMAGES.end, QUICK_PROGRESS_TICK_MS, () -> getMoPubUnitsAndLaunch());
            return;
        }
        // Downloads only the prefetch list; the images themselves are fetched afterwards by
        // prefetchImagesAndMoveToNextStep.
        mLanravoReactNativeController.updateImagePrefetchListWithProgress(new FileUpdateProgressReceiver(new FileUpdateProgressReceiver.Callback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompleted(boolean success) {
                ContraUtils.log(TAG, "d", "Image Prefetch List download completed");
                retryCount = 0;
                prefetchImagesAndMoveToNextStep();
            }

            @Override
            public void onError(Exception exception) {
                ContraUtils.log(TAG, "e", "Image Prefetch List download error: " + exception.getMessage());
                if (shouldRetryStep(exception)) {
                    downloadImagePrefetchListAndMoveToNextStep();
                } else {
                    // Even after the list download gives up, prefetching still runs with the list
                    // string the controller returns.
                    prefetchImagesAndMoveToNextStep();
                }
            }
        }));
    }

    private void prefetchImagesAndMoveToNextStep() {
        // The prefetcher reports the total first, then one callback per downloaded image;
        // completion and error both lead to the ad-unit fetch, so an image failure does not block
        // launch.
        mImagePrefetcher.prefetchImages(mLanravoReactNativeController.getImagePrefetchJsonString(), this, new ImagePrefetcher.Callback() {
            @Override
            public void onInitialize(int totalImageCount) {
                // Also resets the per-image counter, so the image slice restarts from 75 on each
                // prefetch run.
                progressBarController.setTotalImageCount(totalImageCount);
            }

            @Override
            public void onImageDownloaded() {
                // The progress argument is ignored for IMAGES; each call advances by one image's
                // share of the 24-point slice, e.g. with 8 images the third call sets 75 + 3 * 24
                // / 8 = 84.
                progressBarController.incrementProgress(ProgressSteps.IMAGES, 0);
            }

            @Override
            public void onCompletion() {
                ContraUtils.log(TAG, "d", "Image prefetching success: ");
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_IMAGE_LOAD_COMPLETE");
                getMoPubUnitsAndLaunch();
            }

            @Override
            public void onError(Exception exception) {
                ContraUtils.log(TAG, "e", " Image prefetching failed: " + exception.getMessage());
                getMoPubUnitsAndLaunch();
            }
        });
    }

    /**
     * Only download failures with a code of 400 or more and network-kind Retrofit errors are
     * retryable. Each true result uses one retry: with MAX_RETRIES_PER_STEP at 3, four consecutive
     * retryable failures give true, true, true, false. Any other error gives false at once, and
     * both false paths reset the shared counter to 0.
     */
    final boolean shouldRetryStep(Exception exception) {
        boolean isRepeatedFailure = ((exception instanceof FileUpdateFailedException && ((FileUpdateFailedException) exception).getCode() >= 400) // 500s and 400s on download
                || (exception instanceof RetrofitError && ((RetrofitError) exception).getKind() == RetrofitError.Kind.NETWORK)); // Can't get network

        if (isRepeatedFailure && retryCount < MAX_RETRIES_PER_STEP) {
            retryCount++;
            return true;
        }

        // Reset counter once we give up on this step
        retryCount = 0;
        return false;
    }


    // region Helpers

    private void initializeServicesAndPrefs() {
        Lanravo.mIsLanravoActivityInForeground = true;

        // Startup services
        TrackManager.initTracker(getApplicationContext());
        // The terminate service is started each time the downloads begin, including after the
        // chain is restarted.
        this.startService(new Intent(LoadingActivity.this, LanravoTerminateService.class));

        handleLaunchPrefs(LoadingActivity.this);
        AbortObserver.getInstance().checkForAbortedStates(LoadingActivity.this);

        LanravoControlCenter.get().cancelUnfinishedGameNotification(this);
        // Environment and app code version checks run only when checkVariables reports no errors;
        // launchNextActivity runs the same check again to pass any errors to the next screen.
        ArrayList<String> errors = AppUtils.checkVariables(this);
        if (errors.size() == 0) {
            AppUtils.checkEnvironment(this);
            AppUtils.checkAppCodeVersion(this);
        }
        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
    }

    /**
     * True only for the home screen, compared by simple class name ignoring case, and when the
     * launch intent carries a data URI or a pushMessage extra; a null intent gives false.
     */
    public static boolean canProcessDeepLink(Class cls, Intent intent) {
        return cls.getSimpleName().equalsIgnoreCase(HomeActivity.class.getSimpleName())
                && intent != null && (intent.getData() != null || intent.hasExtra("pushMessage"));
    }

    /**
     * Presets some local lanravo prefs at launch.
     *
     * @param activity used to look up the preferences
     */
    private void handleLaunchPrefs(final Activity activity) {
        final LanravoPreferences prefs = LanravoPreferences.instance(activity);
        final LanravoUserPreferences user = LanravoUserPreferences.instance(activity);

        // Clears the stored presentation orientation, then records the current server URL, game id
        // and a fixed version code as the last known values.
        prefs.setCurrentPresentationOrientation(null);

        prefs.setLastKnownServerUrl(prefs.getServerUrl());
        prefs.setLastKnownGameId(prefs.getGameId());
        prefs.setLastKnownVersionCode("23.2.1.756");

        // A skip-FTUE value of YES in any case marks FTUE as seen; since this runs inside
        // startOtaDownloads, it changes the later theme, bundle and image bypass checks and
        // shouldShowWelcomeActivity, but not the bypass check fetchOtaConfig already made.
        if (prefs.getSkipFTUE().equalsIgnoreCase("YES")) {
            user.setSeenFTUE(true);
        }
    }

    private boolean isDeviceRooted(Activity currentActivity) {
        // When rooted, the rooted-device screen is started on the UI thread with request code 6777
        // and a fade, and onActivityResult exits when it returns; the result is returned right
        // away either way.
        boolean isRooted = RootUtil.isDeviceRooted(currentActivity);

        if (isRooted) {
            currentActivity.runOnUiThread(() -> {
                        ContraUtils.log(TAG, "w", "Rooted device, launching rooted activity");
                        currentActivity.startActivityForResult(new Intent(currentActivity, RootedDeviceDetected.class), 6777);
                        currentActivity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
            );
        }

        return isRooted;

    }

    private void launchErrorActivity(LanravoConstants.AppDisabledMode mode, String message) {
        Intent errorIntent = new Intent(LoadingActivity.this, AppDisabledActivity.class);
        // The mode travels as its enum name; the message is attached only for INTEGRATION_ERROR,
        // so other modes drop the message argument.
        errorIntent.putExtra("AppDisabledMode", mode.name());
        // just in case there is a message we should show in the error screen (used for integration error)
        if (mode == LanravoConstants.AppDisabledMode.INTEGRATION_ERROR) {
            errorIntent.putExtra("IntegrationErrorMessage", message);
        }

        // Started for result so onActivityResult can exit or retry when the screen returns.
        startActivityForResult(errorIntent, 4875);
    }

    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the error screen the app exits when preferences allow it, otherwise the whole
        // chain restarts after 200 ms via retrySetupLanravo; after the rooted-device screen the
        // app exits.
        if (requestCode == 4875) {
            if (LanravoPreferences.instance(this).isExitAllowed()) {
                GameUtils.exitLanravo(this);
            } else {
                new Handler().postDelayed(this::retrySetupLanravo, 200);
            }
        } else if (requestCode == 6777) {
            GameUtils.exitLanravo(this);
        }
    }

    /**
     * Last network step before launch: success stores the ad units and hands off to
     * preloadMoPubSlideshowIfNeeded, failure fills the bar and launches after 100 ms without them.
     */
    private void getMoPubUnitsAndLaunch() {
        // Get the MoPub adUnitIds
        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this, false, false) {

            @Override
            public void success(MoPubAdUnits[] moPubAdUnits) {
                ContraUtils.log(TAG, "d", "MoPub ad units fetched.");
                LanravoPreferences.instance(LoadingActivity.this).updateMopubAdUnits(moPubAdUnits);
                preloadMoPubSlideshowIfNeeded();
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "d", "Error getting MoPub settings: " + error.getMessage());

                // Failed to get the MoPub ad units, continue launching without them
                progressBarController.setProgressBar(100);
                // The launch is posted 100 ms after the bar is set to 100, the same as the other
                // launch paths.
                new Handler().postDelayed(() -> {
                    launchNextActivity();
                }, 100);
            }
        });
    }

    // Launch the welcome or home screen
    final void launchNextActivity() {

        // ensure we have the latest styles
        ReactStyleManagerModule.refreshStyles();

        // Variable errors and the emulator flag are collected here and passed to the next screen
        // as extras, using the welcome screen's key constants for either target.
        ArrayList<String> errors = AppUtils.checkVariables(this);
        boolean isEmulator = AppUtils.isEmulator();

        ContraUtils.log(TAG, "d", "OTA complete");
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("OTA_COMPLETE");


        // Home is the default; welcome is chosen when FTUE is still needed on a first launch or a
        // user was created in this run.
        Class launchClass = HomeActivity.class;
        if (shouldShowWelcomeActivity()) {
            launchClass = WelcomeActivity.class;
        }

        Intent intent = new Intent(this, launchClass);
        // Only the home screen gets the welcome-back check flag.
        if (launchClass == HomeActivity.class) {
            intent.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
        }

        if (errors.size() > 0) {
            intent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
        }

        if (isEmulator) {
            intent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        // This activity finishes before starting the next one, so getInstance returns null once
        // onDestroy runs.
        finish();
        startActivityForResult(intent, 2455);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        // The deep link or push payload from the intent that opened this screen is forwarded only
        // when home is the target, after the home screen has been started.
        Intent springboardIntent = getIntent();
        if (canProcessDeepLink(launchClass, springboardIntent)) {
            LanravoControlCenter.get().processDeepLinkIntent(springboardIntent);
        }
    }

    // region Conditional Logic

    private boolean shouldDownloadTheme() {
        // A theme download needs the preference enabled and no FTUE bypass.
        return LanravoPreferences.instance(this).isOtaLoadThemeEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadBundle() {
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        boolean hasUrl = prefs.isOtaConfigRequired() && prefs.getOtaConfigBundleUrl() != null;
        return prefs.isOtaLoadBundleEnabled() && hasUrl && !shouldBypassStartupDownloadsForFTUE();
    }

    private boolean shouldDownloadImages() {
        return LanravoPreferences.instance(this).isOtaLoadImagesEnabled() && !shouldBypassStartupDownloadsForFTUE();
    }

    /**
     * e.g. an existing user who has not seen FTUE but is not on a first launch goes to home,
     * unless an account was created in this run.
     */
    private boolean shouldShowWelcomeActivity() {
        LanravoUserPreferences user = LanravoUserPreferences.instance(this);
        boolean needsFTUE = !user.hasSeenFTUE() && user.isFirstLaunch();
        return needsFTUE || didCreateUser;
    }

    /**
     * Bypass applies only while FTUE has not been seen and the preference asks for it; once FTUE
     * is marked seen, every download check ignores the preference.
     */
    private boolean shouldBypassStartupDownloadsForFTUE() {
        LanravoUserPreferences user = LanravoUserPreferences.instance(this);
        LanravoPreferences prefs = LanravoPreferences.instance(this);
        return (!user.hasSeenFTUE() && prefs.shouldBypassStartupDownloadsForFTUE());
    }

    private boolean shouldForcePackagedOtaBundle() {
        return LanravoPreferences.instance(this).shouldForcePackagedOtaBundle();
    }

    private boolean isUserLoggedIn() {
        // Any stored grant counts as logged in; it is not validated here.
        return LanravoPreferences.instance(this).getGrant() != null;
    }

    // endregion

    // Preload the FTUE interstitial ad when the welcome screen will be shown, then launch
    final void preloadMoPubSlideshowIfNeeded() {
        // A preload happens only when ad units are stored, the unit key for the configured name is
        // non-empty, the welcome screen will be shown and the FTUE intro has not been seen; in
        // every other case the bar fills and launch follows after 100 ms.
        LanravoPreferences prefs = LanravoPreferences.instance();
        LanravoUserPreferences user = LanravoUserPreferences.instance(this);
        MoPubAdUnits[] adUnits = prefs.getMopubAdUnits();
        if (adUnits != null) {
            String unitKey = AdProviderMoPub.getUnitKey(MOPUB_AD_KEY, adUnits, this);
            if (unitKey != null && unitKey.length() > 0 && shouldShowWelcomeActivity()
                    && !user.hasSeenFTUEIntro()) {
                ContraUtils.log(TAG, "d", "Attempting MoPub Ad Preload");
                // The load and failure callbacks both fill the bar and launch after 100 ms, so a
                // failed ad does not stop startup; the return skips the fallback launch below.
                AdProviderMoPub.displayAdForUnit(this, unitKey, new FTUEInterstitialDelegate() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        ContraUtils.log(TAG, "d", "MoPub Interstitial Preload Done");
                        progressBarController.setProgressBar(100);
                        new Handler().postDelayed(() -> {
                            launchNextActivity();
                        }, 100);
                        AdProviderMoPub.onDestroy();
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        ContraUtils.log(TAG, "d", "MoPub Interstitial Preload Failed");
                        progressBarController.setProgressBar(100);
                        new Handler().postDelayed(() -> {
                            launchNextActivity();
                        }, 100);
                    }
                });
                return;
            }
        }

        ContraUtils.log(TAG, "d", "Skipping MoPub Interstitial Preload");
        progressBarController.setProgressBar(100);
        new Handler().postDelayed(() -> {
            launchNextActivity();
        }, 100);
    }

    // region Inner classes

    class ProgressBarController {
        /**
         * Holds the activity for findViewById and runOnUiThread; the views are looked up once in
         * setupProgressBar.
         */
        private LoadingActivity activity;
        private ProgressBar progressBar;
        private TextView progressText;
        /**
         * Set by setTotalImageCount when prefetching begins; currentImageCount counts images
         * reported since then.
         */
        private int totalImageCount;
        private int currentImageCount;

        ProgressBarController(LoadingActivity activity) {
            this.activity = activity;
            setupProgressBar();
        }

        // Prepare the UI
        private void setupProgressBar() {
            progressText = activity.findViewById(R.id.loading_progress);
            progressBar = activity.findViewById(R.id.loading_progress_bar);
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        }

        // Allow affecting progress based on the step we're at and the progress therein
        final void incrementProgress(ProgressSteps step, int progress) {
            // Download steps map their 0 to 100 progress into the step's slice; the other steps
            // jump to their end value whatever progress is passed.
            switch (step) {
                case OTA:
                    setProgressBar(ProgressSteps.OTA.start + (ProgressSteps.OTA.duration * progress / 100));
                    break;
                case THEME:
                    setProgressBar(ProgressSteps.THEME.start + (ProgressSteps.THEME.duration * progress / 100));
                    break;
                case IMAGES:
                    // Increment the progress bar within the range allotted to downloading the images,
                    // by figuring out what portion of the total load that a single image represents and advancing one
                    currentImageCount += 1;
                    // Multiplying before dividing keeps integer precision: with 10 images the
                    // first call gives 75 + 1 * 24 / 10 = 77 rather than 75.
                    setProgressBar(ProgressSteps.IMAGES.start + (currentImageCount * ProgressSteps.IMAGES.duration / totalImageCount));
                    break;
                case INITIAL_SETTINGS:
                    setProgressBar(ProgressSteps.INITIAL_SETTINGS.end);
                    break;
                case CREATE_USER:
                    setProgressBar(ProgressSteps.CREATE_USER.end);
                case NEW_USER_SETTINGS:
                    setProgressBar(ProgressSteps.NEW_USER_SETTINGS.end);
                    break;
                case OTA_CONFIG:
                    setProgressBar(ProgressSteps.OTA_CONFIG.end);
                    break;
            }
        }

        /**
         * Posts to the UI thread; values above 100 or below 0 are dropped and leave the bar
         * unchanged. Unlike slowSetProgressBar this jumps directly and can reach 100.
         */
        final void setProgressBar(final int newProgress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newProgress > 100) {
                        return;
                    }

                    if (newProgress < 0) {
                        return;
                    }

                    progressBar.setProgress(newProgress);
                    progressText.setText(newProgress + "%");
                }
            });
        }

        private void setTotalImageCount(int total) {
            totalImageCount = total;
            currentImageCount = 0;
        }

        /**
         * One animation tick, run on the UI thread. Returns false when the bar is already above
         * the target or the next value would reach 100, so animations top out at 99. Otherwise
         * adds one, so an animation ends one past its target: at 9 with target 9 it moves to 10
         * and stops on the next tick.
         */
        private boolean stepProgress(int progress) {
            if (progressBar.getProgress() > progress) {
                return false;
            }

            int newProgress = progressBar.getProgress() + 1;
            if (newProgress >= 100) {
                return false;
            }

            progressBar.setProgress(newProgress);
            progressText.setText(newProgress + "%");
            return true;
        }

        /**
         * Schedules a self-reposting Runnable on a Handler created on the UI thread: every delay
         * ms it calls stepProgress, reposts while that returns true, and runs nextStep once it
         * returns false. nextStep therefore runs on the UI thread, at least one delay after the
         * call even when the bar is already past the target.
         */
        final void slowSetProgressBar(final int progress, final int delay, final Runnable nextStep) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (stepProgress(progress)) {
                                new Handler().postDelayed(this, delay);
                            } else if (nextStep != null) {
                                // if there is a run to do afterwards
                                nextStep.run();
                            }
                        }
                    }, delay);
                }
            });
        }
    }

    // endregion

    // region Dagger Setup

    @dagger.Module
    public class ActivityModule {

    }

    /**
     * Custom scope for bindings that live as long as one LoadingActivity's Component.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface LoadingActivityScope {
    }

    @LoadingActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {
        void inject(LoadingActivity target);

        @Subcomponent.Builder
        interface Builder {
            /**
             * Binds the activity instance itself into the graph, so injected classes can depend on
             * LoadingActivity.
             */
            @BindsInstance
            Builder loadingActivity(LoadingActivity activity);

            /**
             * Receives the empty ActivityModule instance that inject passes in.
             */
            Builder activityModule(ActivityModule module);

            Component build();
        }
    }

    // endregion
}
