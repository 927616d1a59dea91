/*
 * Runs an accessibility service that taps chosen screen points repeatedly while a volume key
 * drives it, and that records and replays gesture sequences, with separate settings for each
 * foreground app. onServiceConnected measures the display, reads preferences, draws every overlay
 * bitmap, loads all stored app settings and adds hidden recorder windows. Each windows-changed
 * event finds the foreground package, loads or creates its settings into the service fields and
 * rebuilds the overlay windows. onKeyEvent turns volume presses into GestureDescription lists that
 * startTimer hands to timerRunnable, and broadcast receivers apply commands and stop work when the
 * screen turns off.
 */
package com.pelrovik.replaybutton;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccService extends AccessibilityService {
    /**
     * Static switch for every debug log call in this class; when false, no logging code runs, so
     * it can be set without touching any other behaviour.
     */
    static boolean LOG;
    /**
     * App index whose running timer was stopped by a window change; onAccessibilityEvent restarts
     * the timer only when the same index comes back to the foreground while resumeNeeded is still
     * set.
     */
    private int resumeAppIndex;
    /**
     * Each clickNExists and clickNExistsLandscape pair says whether target N (2 to 9) is in use in
     * portrait or in landscape. Target 1 has no flag because showOverlay always adds it and
     * countActiveOverlays always counts it.
     */
    boolean click7Exists;
    private Bitmap recordedPanelIcon;
    private String slotText;
    boolean click7ExistsLandscape;
    /**
     * Stroke length in milliseconds of each tap built for the volume keys; it comes from
     * AppSettings.duration and goes straight into StrokeDescription.
     */
    int clickDuration;
    private Bitmap recordStopPanelIcon;
    private String recordIndexText;
    /**
     * Recording slot of the current app. Slot 0 adds no suffix to the count and playback keys,
     * while the per-event recording keys always contain the slot number.
     */
    int currentSlot;
    boolean click8Exists;
    /**
     * Delay chosen when a volume key goes down: clickInterval for volume up, playbackRate for
     * volume down. A value of 0 here goes with long-press mode, where one long stroke replaces
     * repeated taps.
     */
    int clickIntervalEach;
    private Bitmap miniPlayIcon;
    boolean click8ExistsLandscape;
    /**
     * Number of repetitions for the current run; startTimer sets it to clickLength for volume up
     * and to playbackLength otherwise.
     */
    int clickLimit;
    private Bitmap miniStopIcon;
    boolean click9Exists;
    /**
     * Repetition counter for the timer task; startTimer zeroes it and clickCounterB unless a run
     * interrupted by a window change is being resumed.
     */
    int clickCounter;
    private Bitmap hiddenLeftIcon;
    boolean click9ExistsLandscape;
    int clickCounterB;
    private Bitmap hiddenRightIcon;
    /**
     * Top-left window coordinates of target 2 in portrait; the tap itself lands gripSize / 2
     * further right and down, shifted again by offsetX and offsetY.
     */
    int click2PosX;
    private Bitmap hiddenTransparentIcon;
    int click2PosY;
    Bitmap brightPanelIcon;
    int click2PosXLandscape;
    private Bitmap brightRecordPanelIcon;
    int click2PosYLandscape;
    private Bitmap brightPanelStopIcon;
    int click3PosX;
    Bitmap brightRecordPlayingIcon;
    int click3PosY;
    /**
     * Wall-clock time in milliseconds when startRecording ran; stopRecording subtracts it from the
     * current time and stores the result in the first recorded event.
     */
    long recordStartTime;
    Bitmap brightRecordPlayingAltIcon;
    int click3PosXLandscape;
    long recordEventTime;
    private Bitmap brightRecordFullIcon;
    int click3PosYLandscape;
    private Bitmap brightAddClickIcon;
    int touchMode;
    int click4PosX;
    /**
     * Full wake lock made in onServiceConnected but not acquired there; loadPreferences acquires
     * or releases it to match the wakelock preference, and onDestroy releases it if still held.
     */
    private PowerManager.WakeLock wakeLock;
    private Bitmap brightRemoveClickIcon;
    int click4PosY;
    /**
     * Window manager used for every overlay window. Each add method fetches it again before use,
     * and the remove methods use whatever an earlier add stored here.
     */
    WindowManager windowManager;
    private Bitmap brightRecorderActiveIcon;
    long touchDownTime;
    int click4PosXLandscape;
    LinearLayout recorderLabelLayout;
    private Bitmap brightRecorderActiveLeftIcon;
    boolean inRight;
    /**
     * System touch slop scaled for this display, read again when the display resolution changes.
     */
    int touchSlop;
    int click4PosYLandscape;
    LinearLayout click1Layout;
    private Bitmap brightRecorderActiveRightIcon;
    boolean inRightLandscape;
    /**
     * Movement tolerance for the panel, one sixth of panelWidth; for a 135 px panel it is 22 px.
     */
    int overlayTouchSlop;
    int click5PosX;
    LinearLayout click2Layout;
    private Bitmap brightRecorderIcon;
    /**
     * One tenth of the portrait width, recalculated whenever the width changes.
     */
    int halfWidthStep;
    int click5PosY;
    LinearLayout click3Layout;
    private Bitmap brightRecorderLeftIcon;
    int click5PosXLandscape;
    LinearLayout click4Layout;
    private Bitmap brightRecorderRightIcon;
    int click5PosYLandscape;
    LinearLayout click5Layout;
    private Bitmap brightRecordedPanelIcon;
    /**
     * Per-app choice between the black-backed icons and their grey-backed bright twins; every add
     * and update method picks its bitmap from this flag.
     */
    boolean brightMode;
    int clickCount;
    int click6PosX;
    LinearLayout click6Layout;
    private Bitmap brightRecordStopPanelIcon;
    int lastTouchX;
    int click6PosY;
    LinearLayout click7Layout;
    private Bitmap brightMiniPlayIcon;
    int lastTouchY;
    int click6PosXLandscape;
    LinearLayout click8Layout;
    private Bitmap brightMiniStopIcon;
    int playbackNormalDuration;
    int click6PosYLandscape;
    LinearLayout click9Layout;
    private Bitmap brightHiddenLeftIcon;
    int playbackLongpressDuration;
    int click7PosX;
    private Bitmap brightHiddenRightIcon;
    /**
     * When set from the mini preference, the square one-symbol icons replace the tall four-symbol
     * panel in click and record modes.
     */
    boolean miniMode;
    int click7PosY;
    Bitmap panelCloseIcon;
    private boolean orientationLock;
    int click7PosXLandscape;
    Bitmap brightPanelCloseIcon;
    private boolean clickToEnd;
    /**
     * Top-left position of the panel window in portrait; addPanelOverlay and updateOverlayImages
     * copy it into params and the random tap points are tested against the rectangle it starts.
     */
    int panelPosX;
    int click7PosYLandscape;
    private AccessibilityNodeInfo rootNode;
    int panelPosY;
    int click8PosX;
    private String currentPackage;
    /**
     * Inverse of the boundaries preference, so clamping is on unless that preference is checked.
     */
    boolean clampEnabled;
    int panelPosXLandscape;
    int click8PosY;
    boolean swipes;
    int panelPosYLandscape;
    int click8PosXLandscape;
    /**
     * Package names in which overlays and key handling stay active; any other foreground package
     * makes onAccessibilityEvent remove all overlays and stop recording and timing.
     */
    private ArrayList<String> whitelistVertical;
    private boolean monoMode;
    /**
     * Panel width in pixels, set by loadPreferences as a fraction of the portrait width; it is the
     * size argument for createBitmaps and the base for gripSize and recorderWidth.
     */
    int panelWidth;
    int click8PosYLandscape;
    private boolean whitelisted;
    boolean irregular;
    /**
     * Panel height in pixels, read back from panelIcon after createBitmaps; with a 135 px wide
     * panel it is (int) (135 * 3.33) = 449.
     */
    int panelHeight;
    int click9PosX;
    /**
     * Portrait-normalised screen height: in landscape it holds the display width, so width is
     * always the short side reading of portrait and height the long one; landscape coordinates
     * therefore swap the two.
     */
    int height;
    /**
     * Package of the default home activity, used by isHomePackage.
     */
    private String home;
    private boolean transparentMargin;
    /**
     * Recorder target size, panelWidth times recorderWidthRatio; it sizes the recorder bitmaps and
     * the offset of each hint window.
     */
    int recorderWidth;
    int click9PosY;
    int click1PosX;
    int click9PosXLandscape;
    GestureDescription.Builder gestureBuilder;
    /**
     * Extra horizontal shift added to portrait tap points on top of the target centre; the
     * landscape pair applies in landscape.
     */
    int offsetX;
    int click1PosY;
    int click9PosYLandscape;
    int keycode;
    int offsetY;
    LinearLayout panelLayout;
    int click1PosXLandscape;
    /**
     * One fifth of panelWidth; the edge-docked icons are twice this wide and show this many
     * columns of the panel.
     */
    int dockedHalfWidth;
    int offsetXLandscape;
    int click1PosYLandscape;
    /**
     * Left margin for a new app's panel, 1/500 of the portrait width, so 2 px on a 1080 px screen.
     */
    int panelMargin;
    Bitmap panelIcon;
    int offsetYLandscape;
    /**
     * Click target size, panelWidth times clickWidthRatio; it sizes the target bitmaps, centres
     * each tap on its target and scales the random spread.
     */
    int gripSize;
    int longPressTimeout;
    private Bitmap recordPanelIcon;
    /**
     * GestureTimerTask built at the end of onServiceConnected; startTimer posts it and stopTimer
     * removes it from the handler queue.
     */
    private Runnable timerRunnable;
    int panelPosXOld;
    private Bitmap panelStopIcon;
    AccessibilityService.GestureResultCallback tapCallback;
    Runnable repeatRunnable;
    /**
     * Layout params shared by every overlay window. Each add method replaces the object, so
     * updateOverlayImages, refreshRecorderOverlays and the graphics refresh reuse the type and
     * flags of whichever window was added last and only change x and y.
     */
    WindowManager.LayoutParams params;
    Path path;
    int oldLandscapeX;
    Bitmap recordPlayingIcon;
    AccessibilityService.GestureResultCallback longPressCallback;
    private Runnable fadeOutRunnable;
    boolean click2Exists;
    Bitmap recordPlayingAltIcon;
    AccessibilityService.GestureResultCallback recordingCallback;
    Runnable swipeRunnable;
    boolean click3Exists;
    private Bitmap recordFullIcon;
    AccessibilityService.GestureResultCallback longPressEndCallback;
    Runnable fadeInRunnable;
    boolean click2ExistsLandscape;
    private Bitmap addClickIcon;
    AccessibilityService.GestureResultCallback recorderClickCallback;
    private String appIndexText;
    private CommandReceiver commandReceiver;
    private String slotSuffix;
    boolean click3ExistsLandscape;
    private Bitmap removeClickIcon;
    AccessibilityService.GestureResultCallback replayCallback;
    private BroadcastReceiver screenReceiver;
    boolean click4Exists;
    private Bitmap recorderIcon;
    /**
     * 20 ms tap at the volume-up point, built only in long-press mode; endLongPressGesture
     * dispatches it to follow the long hold stroke.
     */
    GestureDescription longPressGesture;
    GestureDescription gesture;
    boolean dragging;
    Runnable dragStartTask;
    boolean click4ExistsLandscape;
    private Bitmap recorderLeftIcon;
    private GestureDescription longPressGesture2;
    /**
     * Settings of every known app; the list position equals the index used in the preference keys,
     * so entries are only appended or replaced, never reordered.
     */
    private ArrayList<AppSettings> appSettingsList;
    boolean click5Exists;
    private Bitmap recorderRightIcon;
    private View.OnTouchListener recorderTargetTouchListener;
    int width;
    boolean click5ExistsLandscape;
    private Bitmap recorderActiveIcon;
    boolean click6Exists;
    private Bitmap recorderActiveLeftIcon;
    private SharedPreferences prefs;
    /**
     * Number of stored apps; a newly seen package gets this value as its index before it is
     * incremented and saved as num_apps.
     */
    private int numApps;
    boolean click6ExistsLandscape;
    private Bitmap recorderActiveRightIcon;
    /**
     * Fixed defaults and limits in milliseconds or counts, assigned once in the constructor;
     * several of them seed new apps and missing preference keys.
     */
    private final int defaultLength;
    private final int defaultInterval;
    private final int defaultDuration;
    private final int defaultPlaybackLength;
    private final int defaultPlaybackRate;
    private final int defaultRandomRate;
    private final int minInterval;
    private final int minPlaybackRate;
    private final int maxRandomRate;
    private final int defaultPlaybackInterval;
    private final int defaultLongpressDuration;
    private final int maxDuration;
    private final int defaultNormalDuration;
    private final int defaultRecordDuration;
    private final int minDuration;
    private final boolean startHidden;
    boolean activated;
    boolean activatedLandscape;
    boolean hidden;
    boolean hiddenLandscape;
    boolean landscape;
    boolean overlayEnabled;
    boolean fullRecorder;
    Handler handler;
    /**
     * Single rectangle that PanelImageView fills with the panel bounds; it is the same object that
     * onServiceConnected adds as element 0 of exclusionRects.
     */
    private Rect rect;
    private ArrayList<Rect> exclusionRects;
    AppSettings currentAppSettings;
    /**
     * Index of the foreground app in appSettingsList, or -1 when no whitelisted app is in front.
     */
    int currentAppIndex;
    /**
     * App index whose recorder target positions are current; when the foreground app differs,
     * onAccessibilityEvent re-centres the targets.
     */
    private int lastOverlayIndex;
    /**
     * When true, window-change events are ignored entirely.
     */
    private boolean eventsBlocked;
    boolean canStart;
    boolean resumeNeeded;
    boolean pendingStop;
    boolean pendingLongPress;
    boolean longPressActive;
    boolean touchLocked;
    boolean recordMode;
    boolean recording;
    boolean hasRecorded;
    /**
     * Chooses the alternative playing icon while recording.
     */
    boolean recordSwitch;
    int selectedOverlay;
    private int touchCountStart;
    /**
     * Controls how many random tap points are built: 1 or 2 give 20, 3 to 5 give 10, higher values
     * keep 5. It starts at 1.
     */
    private int permutationLevel;
    private int randomRateValue;
    private final int maxFrames;
    /**
     * Alpha from 0 to 255 used for every fill and stroke colour in createBitmaps; the opacity
     * preference sets it.
     */
    private int alpha;
    /**
     * Click target size relative to panelWidth, from the ratio preference; 0.9 unless the
     * preference says otherwise.
     */
    private float clickWidthRatio;
    private float recorderWidthRatio;
    boolean touchMoved;
    boolean timerRunning;
    boolean gestureActive;
    boolean gestureDispatched;
    boolean fadingOut;
    boolean fadingIn;
    private boolean brightSetting;
    private boolean recordSetting;
    boolean hideOnScroll;
    /**
     * Runtime click and playback values of the current app, copied from and back to its
     * AppSettings; clickInterval 0 or playbackRate 0 selects long-press mode for that key.
     */
    int clickInterval;
    int clickLength;
    int playbackLength;
    int playbackRate;
    int playbackDuration;
    int recordDuration;
    int randomRate;
    /**
     * Swipe length in milliseconds from the swipe speed preference: 500, 400 or 300.
     */
    long swipeDuration;
    ImageView panelView;
    private ImageView click1View;
    private ImageView click2View;
    private ImageView click3View;
    private ImageView click4View;
    private ImageView click5View;
    private ImageView click6View;
    private ImageView click7View;
    private ImageView click8View;
    private ImageView click9View;
    /**
     * Overlay preference; refreshOverlay does nothing while it is false, and loadPreferences
     * removes every overlay when it turns false.
     */
    private boolean showOverlay;
    private boolean isHome;
    /**
     * When set, volume up reuses volumeUpGestures instead of building them again; app switches and
     * rotations clear it because positions may differ.
     */
    boolean gestureQueued;
    boolean gesture2Queued;
    /**
     * Scratch list of base tap points for the random spread, cleared each time a gesture list is
     * rebuilt.
     */
    private ArrayList<Point> clickPoints;
    /**
     * Prepared taps for volume up and volume down; performGesture picks one by index from the list
     * that matches the last key code.
     */
    ArrayList<GestureDescription> volumeUpGestures;
    ArrayList<GestureDescription> volumeDownGestures;
    /**
     * Events of the current recording in playback order, filled by recording, saved by
     * saveRecording and rebuilt by loadRecording.
     */
    ArrayList<RecordedEvent> recordedEvents;
    /**
     * Recorder target windows in order; element 0 is created at connection and
     * refreshRecorderOverlays keeps only it.
     */
    ArrayList<RecorderOverlay> recorderOverlays;
    /**
     * Reused buffer that turns indices into key text; its capacity of 3 is only a starting size.
     */
    private StringBuilder numberBuilder;

    /**
     * Sets field defaults used before any app's settings are loaded. Some differ from the
     * constants seeding new apps, for example playbackRate starts at 20 while defaultPlaybackRate
     * is 50. The Handler is created without a looper argument, so it binds to the looper of the
     * thread constructing the service.
     */
    public AccService() {
        defaultLength = 1000;
        defaultInterval = 20;
        defaultDuration = 10;
        defaultPlaybackLength = 1;
        defaultPlaybackRate = 50;
        defaultRandomRate = 0;
        minInterval = 5;
        minPlaybackRate = 5;
        maxRandomRate = 100;
        defaultPlaybackInterval = 20;
        defaultLongpressDuration = 60;
        maxDuration = 100;
        defaultNormalDuration = 10;
        defaultRecordDuration = 20;
        minDuration = 5;
        startHidden = false;
        activated = false;
        activatedLandscape = false;
        hidden = false;
        hiddenLandscape = false;
        landscape = false;
        overlayEnabled = true;
        fullRecorder = false;
        handler = new Handler();
        rect = new Rect();
        exclusionRects = new ArrayList<>();
        currentAppSettings = new AppSettings();
        currentAppIndex = -1;
        lastOverlayIndex = -1;
        eventsBlocked = false;
        canStart = true;
        resumeNeeded = false;
        pendingStop = false;
        pendingLongPress = false;
        longPressActive = false;
        touchLocked = false;
        recordMode = true;
        recording = false;
        hasRecorded = false;
        recordSwitch = false;
        selectedOverlay = -1;
        touchCountStart = 0;
        permutationLevel = 1;
        randomRateValue = 100;
        maxFrames = 6;
        alpha = 160;
        clickWidthRatio = 0.9F;
        recorderWidthRatio = 1.1F;
        touchMoved = false;
        timerRunning = false;
        gestureActive = false;
        gestureDispatched = false;
        fadingOut = false;
        fadingIn = false;
        brightSetting = false;
        recordSetting = false;
        hideOnScroll = false;
        clickInterval = 20;
        clickLength = 1000;
        playbackLength = 1000;
        playbackRate = 20;
        playbackDuration = 10;
        recordDuration = 20;
        randomRate = 0;
        swipeDuration = 300L;
        panelView = null;
        click1View = null;
        click2View = null;
        click3View = null;
        click4View = null;
        click5View = null;
        click6View = null;
        click7View = null;
        click8View = null;
        click9View = null;
        showOverlay = false;
        isHome = true;
        gestureQueued = false;
        gesture2Queued = false;
        clickPoints = new ArrayList<>();
        volumeUpGestures = new ArrayList<>();
        volumeDownGestures = new ArrayList<>();
        recordedEvents = new ArrayList<>();
        recorderOverlays = new ArrayList<>();
        numberBuilder = new StringBuilder(3);
    }

    /**
     * Takes target 9 off the screen: the view leaves its layout, the layout window leaves the
     * window manager, and the view field goes null so addClick9Overlay can rebuild it. With no
     * view it does nothing.
     */
    final void removeClick9Overlay() {
        if (click9View != null) {
            click9Layout.removeView(click9View);
            windowManager.removeView(click9Layout);
            click9View = null;
        }
    }

    /**
     * Same removal for target 1; only a null view makes it a no-op, so the layout field must still
     * refer to the window that was added.
     */
    private void removeClick1Overlay() {
        if (click1View != null) {
            click1Layout.removeView(click1View);
            windowManager.removeView(click1Layout);
            click1View = null;
        }
    }

    /**
     * Loads a saved recording sequence for a given app index and slot from SharedPreferences,
     * reconstructing each recorded event (click, swipe or back key).
     *
     * @param appIndex The app index used as part of the recording key.
     * @param slot     The recording slot to load.
     */
    void loadRecording(int appIndex, int slot) {

        // Build the app index text and the slot suffix
        numberBuilder.delete(0, numberBuilder.length());
        // Key text for the app index, for example 3 becomes "3" and gives keys such as
        // "clicks_recorded_3".
        numberBuilder.append(appIndex);
        appIndexText = numberBuilder.toString();

        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(slot);
        slotText = numberBuilder.toString();

        // Slot 0 keeps the plain count key, any other slot inserts "-N"; slot 2 of app 3 reads
        // "clicks_recorded-2_3". The per-event keys below use slotText directly, so slot 0 still
        // reads keys like "rec_type-0:5_3".
        slotSuffix = (slot == 0) ? "" : ("-" + slotText);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing count yields 0, which leaves recordedEvents empty after the clear below.
        clickCount = prefs.getInt("clicks_recorded" + slotSuffix + "_" + appIndexText, 0);

        // Clearing first means a reload always replaces the current events rather than appending
        // to them.
        recordedEvents.clear();

        for (int i = 0; i < clickCount; i++) {

            RecordedEvent event = new RecordedEvent();

            numberBuilder.delete(0, numberBuilder.length());
            numberBuilder.append(i);
            recordIndexText = numberBuilder.toString();

            // Stored type is the GestureType ordinal written by saveRecording; 0 click, 1 swipe, 2
            // back key. Any other value leaves the CLICK type set by the RecordedEvent
            // constructor.
            int typeVal = prefs.getInt(
                    "rec_type-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);

            switch (typeVal) {
                case 0:
                    event.type = GestureType.CLICK;
                    break;
                case 1:
                    event.type = GestureType.SWIPE;
                    break;
                case 2:
                    event.type = GestureType.BACK_KEY;
                    break;
            }

            // Delay before this gesture
            event.intervalMs = prefs.getInt(
                    "rec_interval-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);

            // Start coordinates
            event.pos.x = prefs.getInt(
                    "rec_point_x-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);
            // Coordinates are screen pixels as stored; a missing key gives 0, the top-left edge.
            event.pos.y = prefs.getInt(
                    "rec_point_y-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);

            // End coordinates (swipe)
            event.endPosition.x = prefs.getInt(
                    "rec_point_x2-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);
            event.endPosition.y = prefs.getInt(
                    "rec_point_y2-" + slotText + ":" + recordIndexText + "_" + appIndexText, 0);

            // Stroke length of this event; a missing key gives defaultRecordDuration, 20 ms.
            // StrokeDescription rejects a duration that is not positive, so stored values must
            // stay above 0.
            event.duration = prefs.getInt(
                    "rec_duration-" + slotText + ":" + recordIndexText + "_" + appIndexText, defaultRecordDuration);

            // Dispatchable gestures
            if (event.type == GestureType.CLICK || event.type == GestureType.SWIPE) {

                // Only clicks and swipes get a prebuilt gesture; a back-key event keeps gesture
                // null and must be replayed some other way.
                gestureBuilder = new GestureDescription.Builder();

                path = new Path();
                // A path with one point and no line is a tap at that point.
                path.moveTo(event.pos.x, event.pos.y);

                if (event.type == GestureType.SWIPE) {
                    // A swipe adds a straight segment, so the stroke moves from the start point to
                    // the end point over event.duration.
                    path.lineTo(event.endPosition.x, event.endPosition.y);
                }

                // The stroke starts at offset 0 within its own gesture; the delay before it lives
                // separately in intervalMs.
                gestureBuilder.addStroke(
                        new GestureDescription.StrokeDescription(path, 0L, event.duration));

                event.gesture = gestureBuilder.build();
            }

            // Events are appended in index order, so list order matches the stored indices 0 to
            // clickCount - 1.
            recordedEvents.add(event);
        }
    }

    /**
     * Removes the full-screen "REC" label overlay if it exists.
     */
    private void removeRecorderLabel() {
        // The field is cleared after removal so addRecorderLabel can add the window again later.
        if (recorderLabelLayout != null) {
            windowManager.removeView(recorderLabelLayout);
            recorderLabelLayout = null;
        }
    }

    /**
     * Saves the recorded gesture sequence for the given app and slot into SharedPreferences.
     *
     * @param currentAppIndex The app index.
     * @param currentSlot     The recording slot.
     */
    private void saveRecording(int currentAppIndex, int currentSlot) {

        // Builds the same key text as loadRecording so a saved recording reads back under
        // identical keys.
        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentAppIndex);
        appIndexText = numberBuilder.toString();

        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentSlot);
        slotText = numberBuilder.toString();

        slotSuffix = (currentSlot == 0) ? "" : ("-" + slotText);

        // The stored count is the list size, so an empty list writes 0 and hides any events saved
        // before under this slot.
        clickCount = recordedEvents.size();

        // Uses the prefs field, which onServiceConnected sets before any recording can end.
        SharedPreferences.Editor editor = prefs.edit();
        // Marks the app as having a recording; loadAppSettings reads this flag into hasRecorded.
        editor.putBoolean("has_recorded_" + appIndexText, true);
        editor.putInt("clicks_recorded" + slotSuffix + "_" + appIndexText, clickCount);

        for (int i = 0; i < clickCount; i++) {

            RecordedEvent event = recordedEvents.get(i);

            numberBuilder.delete(0, numberBuilder.length());
            numberBuilder.append(i);
            recordIndexText = numberBuilder.toString();

            // Stores the enum ordinal, so reordering GestureType would change what old recordings
            // mean.
            editor.putInt("rec_type-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.type.ordinal());

            // The long interval is narrowed to int; intervals above Integer.MAX_VALUE milliseconds
            // would wrap.
            editor.putInt("rec_interval-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    (int) event.intervalMs);

            editor.putInt("rec_point_x-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.pos.x);

            editor.putInt("rec_point_y-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.pos.y);

            editor.putInt("rec_point_x2-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.endPosition.x);

            editor.putInt("rec_point_y2-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.endPosition.y);

            editor.putInt("rec_duration-" + slotText + ":" + recordIndexText + "_" + appIndexText,
                    event.duration);
        }

        // apply writes asynchronously and returns at once; the in-memory preference values change
        // immediately.
        editor.apply();
    }

    /**
     * Removes the main panel overlay from the screen.
     */
    private void removePanelOverlay() {
        // Removes the panel view from its wrapper, then the wrapper window, and clears panelView
        // so addPanelOverlay builds a new one.
        if (panelView != null) {
            panelLayout.removeView(panelView);
            windowManager.removeView(panelLayout);
            panelView = null;
        }
    }

    /**
     * Keeps one recorder target, unselected and centred, and drops the rest. The list must hold at
     * least one overlay, since get(0) is called without a size check.
     */
    final void refreshRecorderOverlays() {

        // Remove all overlays except the first
        for (int i = recorderOverlays.size() - 1; i > 0; i--) {
            // Walking from the end keeps the indices of the remaining overlays stable while
            // removeRecorderOverlay deletes them.
            removeRecorderOverlay(i);
        }

        RecorderOverlay ro = recorderOverlays.get(0);

        ro.selected = false;
        // Unselecting before the image update makes the target show the plain icon and plain right
        // half.
        updateRecorderOverlayImages(0);

        // Center the remaining overlay
        int h;
        if (!landscape) {
            // Centring uses the portrait-normalised size; with width 1080 and recorderWidth 148, x
            // = 540 - 74 = 466. In landscape the long side, height, runs horizontally, so it
            // centres x instead.
            ro.x = width / 2 - recorderWidth / 2;
            h = height;
        } else {
            ro.x = height / 2 - recorderWidth / 2;
            h = width;
        }
        // h is the vertical extent for the current orientation, so y centres the target the same
        // way as x.
        ro.y = h / 2 - recorderWidth / 2;

        // Reuses the shared params object, changing only x and y, to move both recorder windows.
        params.x = ro.x;
        params.y = ro.y;
        windowManager.updateViewLayout(ro.layout, params);

        // Hint window is shifted by half the recorder width
        params.x += recorderWidth / 2 + 1;
        // The hint window starts recorderWidth / 2 + 1 pixels to the right, the column where the
        // right-half bitmap was cut, so the two windows line up as one target.
        windowManager.updateViewLayout(ro.hintLayout, params);

        // Records that target positions now match this app, so the next window change does not
        // re-centre them again.
        lastOverlayIndex = currentAppIndex;
    }


    final void fadeOutOverlay() {
        // Sets the fading flag and schedules ClickResetRunnable 200 ms later on the service
        // handler; a new runnable replaces the field on every call.
        fadingOut = true;
        fadeOutRunnable = new ClickResetRunnable(this);
        handler.postDelayed(fadeOutRunnable, 200L);
    }


    final void fadeInOverlay() {
        // Schedules LongPressRunnable 400 ms later; stopRecording removes the runnable held in
        // fadeInRunnable from the handler.
        fadingIn = true;
        fadeInRunnable = new LongPressRunnable(this);
        handler.postDelayed(fadeInRunnable, 400L);
    }

    private void showOverlay() {
        // Builds the panel window and, in inactive click mode, the target windows. Because
        // addPanelOverlay does nothing when a panel exists, callers remove the old windows first
        // when the panel must change.
        if (LOG) Log.d("MotionScroll", "showOverlay: landscape = " + landscape);
        if (LOG) Log.d("MotionScroll", "ticking = " + timerRunning);

        // State flags for the current orientation
        boolean isActivated;
        boolean isHidden;
        boolean isInRight;

        boolean hasClick2;
        boolean hasClick3;
        boolean hasClick4;
        boolean hasClick5;
        boolean hasClick6;
        boolean hasClick7;
        boolean hasClick8;
        boolean hasClick9;

        // Every orientation has its own activation, hidden, side and target flags; the local
        // copies let the rest of the method ignore orientation.
        if (!landscape) {
            isActivated = activated;
            isHidden = hidden;
            isInRight = inRight;

            hasClick2 = click2Exists;
            hasClick3 = click3Exists;
            hasClick4 = click4Exists;
            hasClick5 = click5Exists;
            hasClick6 = click6Exists;
            hasClick7 = click7Exists;
            hasClick8 = click8Exists;
            hasClick9 = click9Exists;
        } else {
            isActivated = activatedLandscape;
            isHidden = hiddenLandscape;
            isInRight = inRightLandscape;

            hasClick2 = click2ExistsLandscape;
            hasClick3 = click3ExistsLandscape;
            hasClick4 = click4ExistsLandscape;
            hasClick5 = click5ExistsLandscape;
            hasClick6 = click6ExistsLandscape;
            hasClick7 = click7ExistsLandscape;
            hasClick8 = click8ExistsLandscape;
            hasClick9 = click9ExistsLandscape;
        }

        Bitmap bitmapToShow;

        // Picks the panel icon from four states: hidden at the edge, inactive click mode, active
        // click mode, and record mode split into idle and busy.
        if (!isHidden) {
            if (!recordMode) {
                // Inactive click mode is the only state that shows the targets, so it adds them
                // and returns before the removal calls at the end.
                if (!isActivated) {
                    // Inactive click mode: panel plus all existing click targets
                    addPanelOverlay(!miniMode ? panelIcon : miniPlayIcon);
                    addClick1Overlay();

                    // Each target window is added or removed to match its flag, so a target
                    // deleted while away also disappears on return.
                    if (hasClick2) addClick2Overlay();
                    else removeClick2Overlay();

                    if (hasClick3) addClick3Overlay();
                    else removeClick3Overlay();

                    if (hasClick4) addClick4Overlay();
                    else removeClick4Overlay();

                    if (hasClick5) addClick5Overlay();
                    else removeClick5Overlay();

                    if (hasClick6) addClick6Overlay();
                    else removeClick6Overlay();

                    if (hasClick7) addClick7Overlay();
                    else removeClick7Overlay();

                    if (hasClick8) addClick8Overlay();
                    else removeClick8Overlay();

                    if (hasClick9) {
                        addClick9Overlay();
                        return;
                    }
                    removeClick9Overlay();
                    return;
                }
                // Active click mode shows the stop panel and no targets; the targets are removed
                // at the end.
                bitmapToShow = !miniMode ? panelStopIcon : miniStopIcon;
            } else {
                // Record mode
                if (!timerRunning && !recording) {
                    if (hasRecorded) {
                        bitmapToShow = !miniMode ? recordedPanelIcon : miniPlayIcon;
                    } else {
                        bitmapToShow = recordPanelIcon;
                    }
                } else if (!miniMode) {
                    if (recording) {
                        // While recording, the full-screen recorder gets its own icon, otherwise
                        // recordSwitch chooses between two playing icons.
                        bitmapToShow = fullRecorder ? recordFullIcon : !recordSwitch ? recordPlayingIcon : recordPlayingAltIcon;
                    } else {
                        // Timer running without recording means playback, which shows the
                        // record-mode stop panel.
                        bitmapToShow = recordStopPanelIcon;
                    }
                } else {
                    bitmapToShow = miniStopIcon;
                }
            }
        } else {
            // Panel is hidden at the screen edge
            bitmapToShow = !transparentMargin ? (isInRight ? hiddenRightIcon : hiddenLeftIcon) : hiddenTransparentIcon;
        }

        // Every state except inactive click mode ends here: the panel is added and all nine target
        // windows are removed.
        addPanelOverlay(bitmapToShow);

        removeClick1Overlay();
        removeClick2Overlay();
        removeClick3Overlay();
        removeClick4Overlay();
        removeClick5Overlay();
        removeClick6Overlay();
        removeClick7Overlay();
        removeClick8Overlay();
        removeClick9Overlay();
    }

    /**
     * Does nothing unless the overlay preference is on and the app may draw overlays. If the
     * target or record-mode panel windows exist, only their images change; otherwise any lone
     * panel is removed and everything is built again. Example: in click mode with a panel but no
     * target 1, the panel is torn down and rebuilt with targets.
     */
    final void refreshOverlay() {
        if (showOverlay && Settings.canDrawOverlays(getApplicationContext())) {
            if (click1View != null || (recordMode && panelView != null)) {
                updateOverlayImages();
            } else {
                if (panelView != null) {
                    removeAllOverlays();
                }
                showOverlay();
            }
        }
    }

    /**
     * Re-skins existing windows without adding any: the panel gets a new bitmap and targets are
     * shown or hidden through visibility. It also moves the panel back to the stored position for
     * the current orientation. Nothing happens when no panel exists.
     */
    private void updateOverlayImages() {
        if (panelView != null) {
            boolean isActivated, isHidden, isInRight;

            boolean hasClick2, hasClick3, hasClick4;
            boolean hasClick5, hasClick6, hasClick7, hasClick8, hasClick9;

            if (!landscape) {
                isActivated = activated;
                isHidden = hidden;
                isInRight = inRight;

                // params is the shared object, so these positions are what updateViewLayout below
                // applies to the panel window.
                params.x = panelPosX;
                params.y = panelPosY;

                hasClick2 = click2Exists;
                hasClick3 = click3Exists;
                hasClick4 = click4Exists;
                hasClick5 = click5Exists;
                hasClick6 = click6Exists;
                hasClick7 = click7Exists;
                hasClick8 = click8Exists;
                hasClick9 = click9Exists;
            } else {
                isActivated = activatedLandscape;
                isHidden = hiddenLandscape;
                isInRight = inRightLandscape;

                params.x = panelPosXLandscape;
                params.y = panelPosYLandscape;

                hasClick2 = click2ExistsLandscape;
                hasClick3 = click3ExistsLandscape;
                hasClick4 = click4ExistsLandscape;
                hasClick5 = click5ExistsLandscape;
                hasClick6 = click6ExistsLandscape;
                hasClick7 = click7ExistsLandscape;
                hasClick8 = click8ExistsLandscape;
                hasClick9 = click9ExistsLandscape;
            }

            Bitmap bitmap;
            if (!isHidden) {
                if (!recordMode) {
                    if (!isActivated) {
                        // Bright mode is applied here directly, unlike showOverlay, because the
                        // bitmap goes straight into setImageBitmap.
                        if (!brightMode) {
                            bitmap = !miniMode ? panelIcon : miniPlayIcon;
                        } else {
                            bitmap = !miniMode ? brightPanelIcon : brightMiniPlayIcon;
                        }

                        panelView.setImageBitmap(bitmap);

                        // Target 1 is shown unconditionally in inactive click mode; the other
                        // layouts are hidden only when their view exists, since a null view means
                        // no window was added.
                        click1Layout.setVisibility(View.VISIBLE);

                        if (hasClick2) {
                            click2Layout.setVisibility(View.VISIBLE);
                        } else if (click2View != null) {
                            click2Layout.setVisibility(View.GONE);
                        }

                        if (hasClick3) {
                            click3Layout.setVisibility(View.VISIBLE);
                        } else if (click3View != null) {
                            click3Layout.setVisibility(View.GONE);
                        }

                        if (hasClick4) {
                            click4Layout.setVisibility(View.VISIBLE);
                        } else if (click4View != null) {
                            click4Layout.setVisibility(View.GONE);
                        }

                        if (hasClick5) {
                            click5Layout.setVisibility(View.VISIBLE);
                        } else if (click5View != null) {
                            click5Layout.setVisibility(View.GONE);
                        }

                        if (hasClick6) {
                            click6Layout.setVisibility(View.VISIBLE);
                        } else if (click6View != null) {
                            click6Layout.setVisibility(View.GONE);
                        }

                        if (hasClick7) {
                            click7Layout.setVisibility(View.VISIBLE);
                        } else if (click7View != null) {
                            click7Layout.setVisibility(View.GONE);
                        }

                        if (hasClick8) {
                            click8Layout.setVisibility(View.VISIBLE);
                        } else if (click8View != null) {
                            click8Layout.setVisibility(View.GONE);
                        }

                        if (hasClick9) {
                            click9Layout.setVisibility(View.VISIBLE);
                        } else if (click9View != null) {
                            click9Layout.setVisibility(View.GONE);
                        }
                    } else {
                        // Active click mode hides all targets and shows the stop icon.
                        if (!brightMode) {
                            bitmap = !miniMode ? panelStopIcon : miniStopIcon;
                        } else {
                            bitmap = !miniMode ? brightPanelStopIcon : brightMiniStopIcon;
                        }

                        panelView.setImageBitmap(bitmap);

                        click1Layout.setVisibility(View.GONE);

                        if (click2View != null) {
                            click2Layout.setVisibility(View.GONE);
                        }

                        if (click3View != null) {
                            click3Layout.setVisibility(View.GONE);
                        }

                        if (click4View != null) {
                            click4Layout.setVisibility(View.GONE);
                        }

                        if (click5View != null) {
                            click5Layout.setVisibility(View.GONE);
                        }

                        if (click6View != null) {
                            click6Layout.setVisibility(View.GONE);
                        }

                        if (click7View != null) {
                            click7Layout.setVisibility(View.GONE);
                        }

                        if (click8View != null) {
                            click8Layout.setVisibility(View.GONE);
                        }

                        if (click9View != null) {
                            click9Layout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Record mode mirrors the choice in showOverlay, with bright twins chosen
                    // here, then hides every target window that exists.
                    if (!timerRunning && !recording) {
                        if (hasRecorded) {
                            if (!brightMode) {
                                bitmap = !miniMode ? recordedPanelIcon : miniPlayIcon;
                            } else {
                                bitmap = !miniMode ? brightRecordedPanelIcon : brightMiniPlayIcon;
                            }
                        } else {
                            bitmap = !brightMode ? recordPanelIcon : brightRecordPanelIcon;
                        }
                    } else if (!brightMode) {
                        if (!miniMode) {
                            if (recording) {
                                bitmap = fullRecorder ? recordFullIcon : !recordSwitch ? recordPlayingIcon : recordPlayingAltIcon;
                            } else {
                                bitmap = recordStopPanelIcon;
                            }
                        } else {
                            bitmap = miniStopIcon;
                        }
                    } else {
                        if (!miniMode) {
                            if (recording) {
                                bitmap = fullRecorder ? brightRecordFullIcon : !recordSwitch ? brightRecordPlayingIcon : brightRecordPlayingAltIcon;
                            } else {
                                bitmap = brightRecordStopPanelIcon;
                            }
                        } else {
                            bitmap = brightMiniStopIcon;
                        }
                    }

                    panelView.setImageBitmap(bitmap);

                    if (click1View != null)
                        click1Layout.setVisibility(View.GONE);

                    if (click2View != null)
                        click2Layout.setVisibility(View.GONE);

                    if (click3View != null)
                        click3Layout.setVisibility(View.GONE);

                    if (click4View != null)
                        click4Layout.setVisibility(View.GONE);

                    if (click5View != null)
                        click5Layout.setVisibility(View.GONE);

                    if (click6View != null)
                        click6Layout.setVisibility(View.GONE);

                    if (click7View != null)
                        click7Layout.setVisibility(View.GONE);

                    if (click8View != null)
                        click8Layout.setVisibility(View.GONE);

                    if (click9View != null)
                        click9Layout.setVisibility(View.GONE);
                }
            } else {

                // Icon for the panel hidden at the screen edge
                if (!transparentMargin) {
                    if (isInRight) {
                        bitmap = !brightMode ? hiddenRightIcon : brightHiddenRightIcon;
                    } else {
                        bitmap = !brightMode ? hiddenLeftIcon : brightHiddenLeftIcon;
                    }
                } else {
                    bitmap = hiddenTransparentIcon;
                }

                panelView.setImageBitmap(bitmap);

                if (click1View != null)
                    click1Layout.setVisibility(View.GONE);

                if (click2View != null)
                    click2Layout.setVisibility(View.GONE);

                if (click3View != null)
                    click3Layout.setVisibility(View.GONE);

                if (click4View != null)
                    click4Layout.setVisibility(View.GONE);

                if (click5View != null)
                    click5Layout.setVisibility(View.GONE);

                if (click6View != null)
                    click6Layout.setVisibility(View.GONE);

                if (click7View != null)
                    click7Layout.setVisibility(View.GONE);

                if (click8View != null)
                    click8Layout.setVisibility(View.GONE);

                if (click9View != null)
                    click9Layout.setVisibility(View.GONE);
            }
            // Applies the panel position set at the start of this method through the shared params
            // object.
            windowManager.updateViewLayout(panelLayout, params);
        }
    }


    /**
     * Copies the current runtime settings into the AppSettings object of the active app.
     */
    final void copyStateToAppSettings() {
        // Copies the live fields into the current app's AppSettings object only; nothing is
        // written to preferences until saveAppSettings runs for that index.
        currentAppSettings.interval = clickInterval;
        currentAppSettings.len = clickLength;
        currentAppSettings.duration = clickDuration;
        currentAppSettings.randomRate = randomRate;
        currentAppSettings.playbackLength = playbackLength;
        currentAppSettings.playbackRate = playbackRate;
        currentAppSettings.playbackDuration = playbackDuration;
        currentAppSettings.playbackNormalDuration = playbackNormalDuration;
        currentAppSettings.playbackLongpressDuration = playbackLongpressDuration;

        currentAppSettings.panelPosition.x = panelPosX;
        currentAppSettings.panelPosition.y = panelPosY;

        currentAppSettings.panelPositionLandscape.x = panelPosXLandscape;
        currentAppSettings.panelPositionLandscape.y = panelPosYLandscape;

        currentAppSettings.activated = activated;
        currentAppSettings.activatedLandscape = activatedLandscape;

        currentAppSettings.hidden = hidden;
        currentAppSettings.hiddenLandscape = hiddenLandscape;

        currentAppSettings.inRight = inRight;
        currentAppSettings.inRightLandscape = inRightLandscape;

        // The saved horizontal positions from before docking are kept per orientation.
        currentAppSettings.oldX = panelPosXOld;
        currentAppSettings.oldLandscapeX = oldLandscapeX;

        currentAppSettings.recordMode = recordMode;
        currentAppSettings.offsetX = offsetX;
        currentAppSettings.offsetY = offsetY;

        currentAppSettings.offsetXLandscape = offsetXLandscape;
        currentAppSettings.offsetYLandscape = offsetYLandscape;

        currentAppSettings.hasRecorded = hasRecorded;
        // Keeps the current slot with the app so loadAppSettings can restore the same slot and its
        // playback keys.
        currentAppSettings.slotIndex = currentSlot;

        // click1
        currentAppSettings.click1Position.x = click1PosX;
        currentAppSettings.click1Position.y = click1PosY;
        currentAppSettings.click1PositionLandscape.x = click1PosXLandscape;
        currentAppSettings.click1PositionLandscape.y = click1PosYLandscape;

        // click2
        currentAppSettings.click2Exists = click2Exists;
        currentAppSettings.click2ExistsLandscape = click2ExistsLandscape;
        currentAppSettings.click2Position.x = click2PosX;
        currentAppSettings.click2Position.y = click2PosY;
        currentAppSettings.click2PositionLandscape.x = click2PosXLandscape;
        currentAppSettings.click2PositionLandscape.y = click2PosYLandscape;

        // click3
        currentAppSettings.click3Exists = click3Exists;
        currentAppSettings.click3ExistsLandscape = click3ExistsLandscape;
        currentAppSettings.click3Position.x = click3PosX;
        currentAppSettings.click3Position.y = click3PosY;
        currentAppSettings.click3PositionLandscape.x = click3PosXLandscape;
        currentAppSettings.click3PositionLandscape.y = click3PosYLandscape;

        // click4
        currentAppSettings.click4Exists = click4Exists;
        currentAppSettings.click4ExistsLandscape = click4ExistsLandscape;
        currentAppSettings.click4Position.x = click4PosX;
        currentAppSettings.click4Position.y = click4PosY;
        currentAppSettings.click4PositionLandscape.x = click4PosXLandscape;
        currentAppSettings.click4PositionLandscape.y = click4PosYLandscape;

        // click5
        currentAppSettings.click5Exists = click5Exists;
        currentAppSettings.click5ExistsLandscape = click5ExistsLandscape;
        currentAppSettings.click5Position.x = click5PosX;
        currentAppSettings.click5Position.y = click5PosY;
        currentAppSettings.click5PositionLandscape.x = click5PosXLandscape;
        currentAppSettings.click5PositionLandscape.y = click5PosYLandscape;

        // click6
        currentAppSettings.click6Exists = click6Exists;
        currentAppSettings.click6ExistsLandscape = click6ExistsLandscape;
        currentAppSettings.click6Position.x = click6PosX;
        currentAppSettings.click6Position.y = click6PosY;
        currentAppSettings.click6PositionLandscape.x = click6PosXLandscape;
        currentAppSettings.click6PositionLandscape.y = click6PosYLandscape;

        // click7
        currentAppSettings.click7Exists = click7Exists;
        currentAppSettings.click7ExistsLandscape = click7ExistsLandscape;
        currentAppSettings.click7Position.x = click7PosX;
        currentAppSettings.click7Position.y = click7PosY;
        currentAppSettings.click7PositionLandscape.x = click7PosXLandscape;
        currentAppSettings.click7PositionLandscape.y = click7PosYLandscape;

        // click8
        currentAppSettings.click8Exists = click8Exists;
        currentAppSettings.click8ExistsLandscape = click8ExistsLandscape;
        currentAppSettings.click8Position.x = click8PosX;
        currentAppSettings.click8Position.y = click8PosY;
        currentAppSettings.click8PositionLandscape.x = click8PosXLandscape;
        currentAppSettings.click8PositionLandscape.y = click8PosYLandscape;

        // click9
        currentAppSettings.click9Exists = click9Exists;
        currentAppSettings.click9ExistsLandscape = click9ExistsLandscape;
        currentAppSettings.click9Position.x = click9PosX;
        currentAppSettings.click9Position.y = click9PosY;
        currentAppSettings.click9PositionLandscape.x = click9PosXLandscape;
        currentAppSettings.click9PositionLandscape.y = click9PosYLandscape;

        // The bright flag is per app, so a later foreground switch restores it with the rest of
        // the state.
        currentAppSettings.brightMode = brightMode;
    }


    /**
     * Creates the main panel overlay with the given bitmap, replaced by its bright variant in bright mode.
     *
     * @param overlayBitmap Bitmap to display on the main overlay.
     */
    private void addPanelOverlay(Bitmap overlayBitmap) {

        // Exit if overlay already exists or permission denied
        if (panelView != null || !Settings.canDrawOverlays(getApplicationContext())) {
            // A no-op when a panel already exists, so a different icon needs removePanelOverlay
            // first or a direct setImageBitmap.
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Maps a normal icon to its bright twin by checking it against each icon field in turn.
        // Once swapped the value no longer matches any normal field, so later checks leave it
        // alone. The transparent docked icon has no twin and passes through.
        if (brightMode) {

            if (overlayBitmap.equals(panelIcon)) overlayBitmap = brightPanelIcon;
            if (overlayBitmap.equals(panelStopIcon)) overlayBitmap = brightPanelStopIcon;
            if (overlayBitmap.equals(recordPanelIcon)) overlayBitmap = brightRecordPanelIcon;
            if (overlayBitmap.equals(recordPlayingIcon)) overlayBitmap = brightRecordPlayingIcon;
            if (overlayBitmap.equals(recordPlayingAltIcon)) overlayBitmap = brightRecordPlayingAltIcon;
            if (overlayBitmap.equals(recordFullIcon)) overlayBitmap = brightRecordFullIcon;
            if (overlayBitmap.equals(recordedPanelIcon)) overlayBitmap = brightRecordedPanelIcon;
            if (overlayBitmap.equals(recordStopPanelIcon)) overlayBitmap = brightRecordStopPanelIcon;
            if (overlayBitmap.equals(miniPlayIcon)) overlayBitmap = brightMiniPlayIcon;
            if (overlayBitmap.equals(miniStopIcon)) overlayBitmap = brightMiniStopIcon;
            if (overlayBitmap.equals(hiddenRightIcon)) overlayBitmap = brightHiddenRightIcon;
            if (overlayBitmap.equals(hiddenLeftIcon)) overlayBitmap = brightHiddenLeftIcon;

        }

        panelView = new PanelImageView(this);
        panelView.setImageBitmap(overlayBitmap);

        // TYPE_PHONE serves releases below API 26; from API 26 overlays must use
        // TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE leaves key focus with the app underneath,
        // and the translucent format keeps the icon's alpha.
        params = (Build.VERSION.SDK_INT < 26)
                ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ) : new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        if (!landscape) {
            params.x = panelPosX;
            params.y = panelPosY;
        } else {
            params.x = panelPosXLandscape;
            params.y = panelPosYLandscape;
        }
        // TOP | LEFT gravity makes x and y absolute pixel offsets from the top-left corner,
        // matching the stored positions.
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // OverlayTouchListener receives all touches on the panel.
        panelView.setOnTouchListener(new OverlayTouchListener(this));

        // The view sits in its own LinearLayout window; removal undoes both steps in reverse
        // order.
        panelLayout = new LinearLayout(this);
        panelLayout.addView(panelView);

        windowManager.addView(panelLayout, params);
    }

    /**
     * Switches a recorder overlay on (full icon, hint hidden) or off (left half icon, hint shown).
     */
    final void setRecorderOverlayState(int index, boolean state) {
        // On, the target shows the full icon and its hint window is hidden. Off, the main window
        // shows only the left half and the hint window shows the right half beside it, so the two
        // windows together still look like one split target. The selected flag switches to the
        // ring icons.
        RecorderOverlay ro = recorderOverlays.get(index);

        if (state) {

            Bitmap bitmap;

            if (!ro.selected) {
                bitmap = !brightMode ? recorderIcon : brightRecorderIcon;
            } else {
                bitmap = !brightMode ? recorderActiveIcon : brightRecorderActiveIcon;
            }

            ro.view.setImageBitmap(bitmap);

            ro.hintView.setVisibility(View.GONE);

        } else {

            ro.hintView.setVisibility(View.VISIBLE);

            Bitmap bitmap;

            if (!ro.selected) {
                bitmap = !brightMode ? recorderLeftIcon : brightRecorderLeftIcon;
            } else {
                bitmap = !brightMode ? recorderActiveLeftIcon : brightRecorderActiveLeftIcon;
            }

            ro.view.setImageBitmap(bitmap);

            if (LOG) Log.d("MotionScroll", "recorder overlay switched off");
        }
    }

    /**
     * Displays the overlay of the second click target.
     */
    final void addClick2Overlay() {

        // Builds the window for target 2, the target volume down taps; a no-op when it already
        // exists or overlay permission is missing.
        if (click2View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        click2View = new ImageView(this);

        Bitmap bitmap;
        if (!brightMode) {
            // Target 2 uses the minus icon while targets 1 and 3 to 9 use the plus icon, so the
            // volume-down target looks different.
            bitmap = removeClickIcon;
        } else {
            bitmap = brightRemoveClickIcon;
        }

        click2View.setImageBitmap(bitmap);

        params = (Build.VERSION.SDK_INT < 26)
                ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ) : new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // Position based on orientation
        if (!landscape) {
            // The stored position is the window's top-left corner; onKeyEvent adds gripSize / 2
            // and the offsets to get the tap point.
            params.x = click2PosX;
            params.y = click2PosY;
        } else {
            params.x = click2PosXLandscape;
            params.y = click2PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // Click2TouchListener handles touches on this target.
        click2View.setOnTouchListener(new Click2TouchListener(this));

        click2Layout = new LinearLayout(this);
        click2Layout.addView(click2View);

        // The window is added under the shared params object, which stays in the field for later
        // updates.
        windowManager.addView(click2Layout, params);
    }

    /**
     * Draws all overlay bitmaps (normal and bright variants) for the given sizes and alpha.
     */
    private void createBitmaps(int size, int clickSize, int recorderSize, int alphaValue) {
        // Draws every overlay bitmap from the panel size, target size, recorder size and alpha.
        // With size 135: corner 33, panelHeight 449, innerSize 69, smallShift 8, strokeBase 13.
        // The panel splits into four bands of 112 px, each symbol centred at corner plus half its
        // inner height within its band.
        int corner = size / 4;
        // This local panelHeight hides the field; the field is set afterwards from
        // panelIcon.getHeight(), which gives the same number.
        int panelHeight = (int) (size * 3.33F);
        int doubleCorner = corner * 2;
        int innerSize = size - doubleCorner;
        int smallShift = corner / 4;
        int strokeBase = size / 10;
        Paint fillPaint = new Paint();
        // Translucent black fill; alpha is the only value that changes its strength.
        fillPaint.setColor(Color.argb(alphaValue, 0, 0, 0));
        fillPaint.setStyle(Paint.Style.FILL);
        Rect panelRect = new Rect(0, 0, size, panelHeight);
        RectF panelRectF = new RectF(panelRect);
        Rect squareRect = new Rect(0, 0, size, size);
        RectF squareRectF = new RectF(squareRect);
        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        float strokeWidth = strokeBase;
        strokePaint.setStrokeWidth(strokeWidth);
        // SRC transfer mode makes strokes replace the fill pixels instead of blending with them,
        // so strokes keep their own alpha over the dark fill.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Paint copyPaint = new Paint();
        copyPaint.setColor(Color.BLACK);
        // copyPaint also uses SRC, so copied bands overwrite the target rectangle completely,
        // transparent corners included.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Main panel: play, timer, clock and collapse symbols
        panelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas panelCanvas = new Canvas(panelIcon);
        float cornerRadius = corner;
        panelCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        // White is the mono colour; every later colour change is guarded by monoMode, so in mono
        // mode all strokes stay white.
        strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        int quarterHeight = panelHeight / 4;
        int sectionInner = quarterHeight - doubleCorner;
        int sixteenth = size / 16;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        int thirtySecond = size / 32;
        int sectionHalf = sectionInner / 2;
        int firstCenter = corner + sectionHalf;
        // Centre of the top symbol: with size 135, firstCenter is 33 + 23 = 56 and two
        // thirtySecond steps give 64.
        int playCenterY = firstCenter + thirtySecond + thirtySecond;
        int doubleThirtySecond = thirtySecond * 2;
        int iconMargin = corner + doubleThirtySecond;
        int halfSize = size / 2;
        float centerX = halfSize;
        // Half-size of the two-stroke mark; with size 135, iconMargin = 33 + 8 = 41, so checkHalf
        // = (135 - 82) / 2 = 26.
        int checkHalf = (size - iconMargin * 2) / 2;
        float checkBottom = playCenterY + checkHalf;
        float iconRight = size - iconMargin;
        float checkTop = playCenterY - checkHalf;
        // The top band gets a two-line mark made of a long and a short stroke meeting at the
        // centre line.
        panelCanvas.drawLine(centerX, checkBottom, iconRight, checkTop, strokePaint);
        float iconLeft = iconMargin;
        panelCanvas.drawLine(iconLeft, playCenterY, centerX, checkBottom, strokePaint);
        int secondTop = quarterHeight + corner;
        int circleRadiusBase = corner - size / 48;
        int handLength = strokeBase + thirtySecond;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 32));
        // Circles use a thicker stroke of size / 11; the width goes back to strokeWidth before the
        // hand lines.
        float circleStroke = size / 11;
        strokePaint.setStrokeWidth(circleStroke);
        int secondCenter = secondTop + sectionHalf;
        float secondCenterY = secondCenter;
        float circleRadius = circleRadiusBase + thirtySecond;
        // Second band: a circle with one horizontal line through its centre.
        panelCanvas.drawCircle(centerX, secondCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        float handLeft = halfSize - handLength;
        float secondHandY = secondCenter;
        float handRight = halfSize + handLength;
        panelCanvas.drawLine(handLeft, secondHandY, handRight, secondHandY, strokePaint);
        int halfHeight = panelHeight / 2;
        int thirdTop = halfHeight + corner;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 112, 112, 255));
        strokePaint.setStrokeWidth(circleStroke);
        int thirdCenter = thirdTop + sectionHalf;
        float thirdCenterY = thirdCenter;
        // Third band: a circle with two hands from its centre, one up and one right.
        panelCanvas.drawCircle(centerX, thirdCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        float thirdHandTop = thirdCenter - handLength;
        panelCanvas.drawLine(centerX, thirdCenterY, centerX, thirdHandTop, strokePaint);
        panelCanvas.drawLine(centerX, thirdCenterY, handRight, thirdCenterY, strokePaint);
        // The fourth band starts a little lower, by sixteenth / 4, and holds two lines meeting at
        // a point on the left.
        int fourthTop = quarterHeight * 3 + corner + sixteenth / 4;
        int eighth = size / 8;
        int twentyFourth = size / 24;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        float arrowLeft = corner + eighth;
        int fourthCenter = fourthTop + sectionHalf;
        int arrowTip = fourthCenter - smallShift;
        float arrowTipY = arrowTip;
        int rightEdge = size - corner;
        float arrowRight = rightEdge - eighth;
        int innerHalf = innerSize / 2;
        float arrowTopY = fourthCenter - innerHalf + twentyFourth - smallShift;
        panelCanvas.drawLine(arrowLeft, arrowTipY, arrowRight, arrowTopY, strokePaint);
        float arrowBottomY = fourthCenter + innerHalf - twentyFourth - smallShift;
        panelCanvas.drawLine(arrowLeft, arrowTipY, arrowRight, arrowBottomY, strokePaint);

        // Panel with stop cross on top
        panelStopIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas stopCanvas = new Canvas(panelStopIcon);
        stopCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        int crossSize = innerSize - doubleThirtySecond;
        stopCanvas.drawLine(iconLeft, checkTop, iconRight, checkBottom, strokePaint);
        stopCanvas.drawLine(iconLeft, checkBottom, iconRight, checkTop, strokePaint);
        Rect stopLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect stopLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        stopCanvas.drawBitmap(panelIcon, stopLowerSrc, stopLowerDst, copyPaint);

        // Mini play
        miniPlayIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas miniPlayCanvas = new Canvas(miniPlayIcon);
        miniPlayCanvas.drawRoundRect(squareRectF, cornerRadius, cornerRadius, fillPaint);
        // The white setting is overwritten before use; only the green stroke colour below reaches
        // the triangle.
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        int squareLeft = corner + thirtySecond;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        float triangleTipX = rightEdge - sixteenth;
        int miniCenter = sectionHalf + squareLeft;
        float triangleBaseX = corner + sixteenth;
        int miniTop = miniCenter - innerHalf;
        float triangleTop = miniTop + smallShift;
        float triangleMid = miniCenter + smallShift;
        miniPlayCanvas.drawLine(triangleTipX, triangleMid, triangleBaseX, triangleTop, strokePaint);
        int miniBottom = miniCenter + innerHalf;
        float triangleBottom = miniBottom + smallShift;
        miniPlayCanvas.drawLine(triangleTipX, triangleMid, triangleBaseX, triangleBottom, strokePaint);
        miniPlayCanvas.drawLine(triangleBaseX, triangleTop, triangleBaseX, triangleBottom, strokePaint);

        // Mini stop
        miniStopIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas miniStopCanvas = new Canvas(miniStopIcon);
        miniStopCanvas.drawRoundRect(squareRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        float stopLeft = squareLeft;
        float stopTop = miniTop + thirtySecond + smallShift;
        float stopRight = rightEdge - thirtySecond;
        miniStopCanvas.drawLine(stopLeft, stopTop, stopRight, stopTop, strokePaint);
        float stopBottom = miniBottom - thirtySecond + smallShift;
        miniStopCanvas.drawLine(stopLeft, stopBottom, stopRight, stopBottom, strokePaint);
        miniStopCanvas.drawLine(stopLeft, stopTop, stopLeft, stopBottom, strokePaint);
        miniStopCanvas.drawLine(stopRight, stopTop, stopRight, stopBottom, strokePaint);

        // Record mode panel: record circle and list
        recordPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas recordCanvas = new Canvas(recordPanelIcon);
        recordCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        // The circle stroke is size / 10.5 rounded down, so 12 px for size 135.
        float recordStroke = (int) (size / 10.5);
        strokePaint.setStrokeWidth(recordStroke);
        int recordCenter = miniCenter + thirtySecond;
        float recordCenterY = recordCenter;
        recordCanvas.drawCircle(centerX, recordCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        int listHeight = quarterHeight - (int) (corner * 1.75);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 32));
        int sixth = size / 6;
        float dotStroke = size / 9;
        strokePaint.setStrokeWidth(dotStroke);
        int listCenter = secondTop + listHeight / 2;
        float listTop = listCenter - innerHalf + thirtySecond;
        recordCanvas.drawPoint(stopLeft, listTop, strokePaint);
        float listMiddle = listCenter;
        recordCanvas.drawPoint(stopLeft, listMiddle, strokePaint);
        float listBottom = listCenter + innerHalf - thirtySecond;
        recordCanvas.drawPoint(stopLeft, listBottom, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        float listLineLeft = squareLeft + sixth;
        recordCanvas.drawLine(listLineLeft, listTop, stopRight, listTop, strokePaint);
        recordCanvas.drawLine(listLineLeft, listMiddle, stopRight, listMiddle, strokePaint);
        recordCanvas.drawLine(listLineLeft, listBottom, stopRight, listBottom, strokePaint);
        Rect recordLowerSrc = new Rect(0, halfHeight, size, panelHeight);
        Rect recordLowerDst = new Rect(0, halfHeight, size, panelHeight);
        recordCanvas.drawBitmap(panelIcon, recordLowerSrc, recordLowerDst, copyPaint);

        // Record mode, playing
        recordPlayingIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas playingCanvas = new Canvas(recordPlayingIcon);
        playingCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        float crossTop = thirdCenter - checkHalf;
        float crossBottom = thirdCenter + checkHalf;
        playingCanvas.drawLine(iconLeft, crossTop, iconRight, crossBottom, strokePaint);
        playingCanvas.drawLine(iconLeft, crossBottom, iconRight, crossTop, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        float tickBottom = arrowTip + checkHalf;
        float tickTop = arrowTip - checkHalf;
        playingCanvas.drawLine(centerX, tickBottom, iconRight, tickTop, strokePaint);
        playingCanvas.drawLine(iconLeft, arrowTipY, centerX, tickBottom, strokePaint);
        Rect playingTopSrc = new Rect(0, 0, size, halfHeight);
        Rect playingTopDst = new Rect(0, 0, size, halfHeight);
        playingCanvas.drawBitmap(panelStopIcon, playingTopSrc, playingTopDst, copyPaint);

        // Record mode, playing (alternative)
        recordPlayingAltIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas playingAltCanvas = new Canvas(recordPlayingAltIcon);
        playingAltCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 112, 112, 255));
        float rewindTop = thirdCenter - innerHalf;
        playingAltCanvas.drawLine(triangleBaseX, thirdCenterY, triangleTipX, rewindTop, strokePaint);
        float rewindBottom = thirdCenter + innerHalf;
        playingAltCanvas.drawLine(triangleBaseX, thirdCenterY, triangleTipX, rewindBottom, strokePaint);
        playingAltCanvas.drawLine(triangleTipX, rewindTop, triangleTipX, rewindBottom, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        playingAltCanvas.drawLine(iconLeft, tickTop, iconRight, tickBottom, strokePaint);
        playingAltCanvas.drawLine(iconLeft, tickBottom, iconRight, tickTop, strokePaint);
        Rect playingAltTopSrc = new Rect(0, 0, size, halfHeight);
        Rect playingAltTopDst = new Rect(0, 0, size, halfHeight);
        playingAltCanvas.drawBitmap(panelStopIcon, playingAltTopSrc, playingAltTopDst, copyPaint);

        // Record mode, full recorder composite
        recordFullIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas fullCanvas = new Canvas(recordFullIcon);
        fullCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        Rect fullTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect fullTopDst = new Rect(0, 0, size, quarterHeight);
        fullCanvas.drawBitmap(panelStopIcon, fullTopSrc, fullTopDst, copyPaint);
        Rect fullRecordSrc = new Rect(0, quarterHeight, size, halfHeight);
        Rect fullRecordDst = new Rect(0, quarterHeight, size, halfHeight);
        fullCanvas.drawBitmap(recordPanelIcon, fullRecordSrc, fullRecordDst, copyPaint);
        int threeQuarterHeight = (int) (panelHeight * 0.75);
        Rect fullRewindSrc = new Rect(0, halfHeight, size, threeQuarterHeight);
        Rect fullRewindDst = new Rect(0, halfHeight, size, threeQuarterHeight);
        fullCanvas.drawBitmap(recordPlayingAltIcon, fullRewindSrc, fullRewindDst, copyPaint);
        Rect fullBottomSrc = new Rect(0, threeQuarterHeight, size, panelHeight);
        Rect fullBottomDst = new Rect(0, threeQuarterHeight, size, panelHeight);
        fullCanvas.drawBitmap(panelStopIcon, fullBottomSrc, fullBottomDst, copyPaint);

        // Record mode with a recording present
        recordedPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas recordedCanvas = new Canvas(recordedPanelIcon);
        Rect recordedTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect recordedTopDst = new Rect(0, 0, size, quarterHeight);
        recordedCanvas.drawBitmap(panelIcon, recordedTopSrc, recordedTopDst, copyPaint);
        Rect recordedLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect recordedLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        recordedCanvas.drawBitmap(recordPanelIcon, recordedLowerSrc, recordedLowerDst, copyPaint);

        // Record mode while playing back
        recordStopPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas recordStopCanvas = new Canvas(recordStopPanelIcon);
        Rect recordStopTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect recordStopTopDst = new Rect(0, 0, size, quarterHeight);
        recordStopCanvas.drawBitmap(panelStopIcon, recordStopTopSrc, recordStopTopDst, copyPaint);
        Rect recordStopLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect recordStopLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        recordStopCanvas.drawBitmap(recordPanelIcon, recordStopLowerSrc, recordStopLowerDst, copyPaint);

        // Panel with a close cross
        panelCloseIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas closeCanvas = new Canvas(panelCloseIcon);
        closeCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, fillPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        int crossHalf = crossSize / 2;
        float closeTop = halfHeight - crossHalf;
        float closeBottom = halfHeight + crossHalf;
        closeCanvas.drawLine(stopLeft, closeTop, stopRight, closeBottom, strokePaint);
        closeCanvas.drawLine(stopLeft, closeBottom, stopRight, closeTop, strokePaint);

        // Click target: plus
        addClickIcon = Bitmap.createBitmap(clickSize, clickSize, Bitmap.Config.ARGB_8888);
        Canvas addClickCanvas = new Canvas(addClickIcon);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect clickRect = new Rect(0, 0, clickSize, clickSize);
        RectF clickRectF = new RectF(clickRect);
        float clickHalf = clickSize / 2;
        addClickCanvas.drawRoundRect(clickRectF, clickHalf, clickHalf, fillPaint);
        int clickQuarter = clickSize / 4;
        float clickLineStart = clickQuarter;
        float clickLineEnd = clickSize - clickQuarter;
        addClickCanvas.drawLine(clickLineStart, clickHalf, clickLineEnd, clickHalf, strokePaint);
        addClickCanvas.drawLine(clickHalf, clickLineStart, clickHalf, clickLineEnd, strokePaint);

        // Click target: minus
        removeClickIcon = Bitmap.createBitmap(clickSize, clickSize, Bitmap.Config.ARGB_8888);
        Canvas removeClickCanvas = new Canvas(removeClickIcon);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect removeRect = new Rect(0, 0, clickSize, clickSize);
        removeClickCanvas.drawRoundRect(new RectF(removeRect), clickHalf, clickHalf, fillPaint);
        removeClickCanvas.drawLine(clickLineStart, clickHalf, clickLineEnd, clickHalf, strokePaint);

        // Recorder target, split into two halves by a transparent gap
        Bitmap recorderBase = Bitmap.createBitmap(recorderSize, recorderSize, Bitmap.Config.ARGB_8888);
        Canvas recorderCanvas = new Canvas(recorderBase);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect recorderRect = new Rect(0, 0, recorderSize, recorderSize);
        RectF recorderRectF = new RectF(recorderRect);
        int recorderHalf = recorderSize / 2;
        float recorderCenter = recorderHalf;
        recorderCanvas.drawRoundRect(recorderRectF, recorderCenter, recorderCenter, fillPaint);
        int recorderQuarter = recorderSize / 4;
        float recorderDotStroke = recorderQuarter;
        strokePaint.setStrokeWidth(recorderDotStroke);
        recorderCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        float gapStroke = recorderQuarter / 8;
        strokePaint.setStrokeWidth(gapStroke);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        int gapPos = recorderHalf - 1;
        float gapLine = gapPos;
        float recorderEdge = recorderSize;
        recorderCanvas.drawLine(0.0F, gapLine, recorderEdge, gapLine, strokePaint);
        recorderCanvas.drawLine(gapLine, 0.0F, gapLine, recorderEdge, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Three crops of the same base: the whole target, the left 74 columns (0 to 73), and 73
        // columns starting at 75 (75 to 147). The hint window is offset by the same 75 px.
        recorderIcon = Bitmap.createBitmap(recorderBase, 0, 0, recorderSize, recorderSize);
        recorderLeftIcon = Bitmap.createBitmap(recorderBase, 0, 0, recorderHalf, recorderSize);
        int rightHalfStart = recorderHalf + 1;
        recorderRightIcon = Bitmap.createBitmap(recorderBase, rightHalfStart, 0, gapPos, recorderSize);

        // Selected recorder target (ring)
        Bitmap recorderActiveBase = Bitmap.createBitmap(recorderSize, recorderSize, Bitmap.Config.ARGB_8888);
        Canvas recorderActiveCanvas = new Canvas(recorderActiveBase);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect recorderActiveRect = new Rect(0, 0, recorderSize, recorderSize);
        recorderActiveCanvas.drawRoundRect(new RectF(recorderActiveRect), recorderCenter, recorderCenter, fillPaint);
        // The white dot is recorderWidth / 2 wide, since the quarter terms cancel, and a smaller
        // dot of recorderWidth / 2 - recorderQuarter is painted over it in the fill colour,
        // leaving a ring. With 148 px that is a 74 px dot and a 37 px inner dot. These use the
        // field recorderWidth, not the recorderSize argument.
        strokePaint.setStrokeWidth(recorderWidth / 2 - recorderQuarter + recorderQuarter);
        recorderActiveCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        // This colour change is not guarded by monoMode because it paints the ring's inner dot in
        // the background colour.
        strokePaint.setColor(Color.argb(alphaValue, 0, 0, 0));
        strokePaint.setStrokeWidth(recorderWidth / 2 - recorderQuarter);
        recorderActiveCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        strokePaint.setStrokeWidth(gapStroke);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        recorderActiveCanvas.drawLine(0.0F, gapLine, recorderEdge, gapLine, strokePaint);
        recorderActiveCanvas.drawLine(gapLine, 0.0F, gapLine, recorderEdge, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        recorderActiveIcon = Bitmap.createBitmap(recorderActiveBase, 0, 0, recorderSize, recorderSize);
        recorderActiveLeftIcon = Bitmap.createBitmap(recorderActiveBase, 0, 0, recorderHalf, recorderSize);
        recorderActiveRightIcon = Bitmap.createBitmap(recorderActiveBase, rightHalfStart, 0, gapPos, recorderSize);

        // Panel hidden at the right / left screen edge
        hiddenRightIcon = Bitmap.createBitmap(dockedHalfWidth * 2, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas hiddenRightCanvas = new Canvas(hiddenRightIcon);
        // DENSITY_NONE keeps drawBitmap from scaling the panel for a density difference, so the
        // offsets stay in plain pixels.
        hiddenRightCanvas.setDensity(Bitmap.DENSITY_NONE);
        Paint hiddenPaint = new Paint();
        hiddenRightCanvas.drawBitmap(panelIcon, dockedHalfWidth, 0.0F, hiddenPaint);
        hiddenLeftIcon = Bitmap.createBitmap(dockedHalfWidth * 2, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas hiddenLeftCanvas = new Canvas(hiddenLeftIcon);
        hiddenLeftCanvas.setDensity(Bitmap.DENSITY_NONE);
        Paint greyPaint = new Paint();
        // Left-docked icon: the panel is shifted left by panelWidth - dockedHalfWidth, so its
        // rightmost columns, 108 to 134 in the example, land in the left half.
        hiddenLeftCanvas.drawBitmap(panelIcon, -panelWidth + dockedHalfWidth, 0.0F, greyPaint);
        // An ARGB_8888 bitmap starts fully transparent, so this icon stays an invisible strip that
        // can still be touched.
        hiddenTransparentIcon = Bitmap.createBitmap(dockedHalfWidth * 2, panelHeight, Bitmap.Config.ARGB_8888);

        // Bright variants use a grey background
        greyPaint.setColor(Color.argb(alphaValue, 68, 68, 68));
        // Bright panel: the same four bands on the grey background, with colours and stroke widths
        // following the normal panel.
        brightPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightPanelCanvas = new Canvas(brightPanelIcon);
        brightPanelCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        float brightCheckBottom = recordCenter + crossHalf;
        brightPanelCanvas.drawLine(centerX, brightCheckBottom, iconRight, recordCenter - crossHalf, strokePaint);
        brightPanelCanvas.drawLine(iconLeft, recordCenterY, centerX, brightCheckBottom, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 32));
        strokePaint.setStrokeWidth(circleStroke);
        brightPanelCanvas.drawCircle(centerX, secondCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        brightPanelCanvas.drawLine(handLeft, secondHandY, handRight, secondHandY, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 112, 112, 255));
        strokePaint.setStrokeWidth(circleStroke);
        brightPanelCanvas.drawCircle(centerX, thirdCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        brightPanelCanvas.drawLine(centerX, thirdCenterY, centerX, thirdHandTop, strokePaint);
        brightPanelCanvas.drawLine(centerX, thirdCenterY, handRight, thirdCenterY, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        brightPanelCanvas.drawLine(arrowLeft, arrowTipY, arrowRight, arrowTopY, strokePaint);
        brightPanelCanvas.drawLine(arrowLeft, arrowTipY, arrowRight, arrowBottomY, strokePaint);

        // Bright stop panel: a cross in the top band and the lower bands copied from the bright
        // panel.
        brightPanelStopIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightStopCanvas = new Canvas(brightPanelStopIcon);
        brightStopCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        float brightCrossTop = recordCenter - checkHalf;
        float brightCrossBottom = recordCenter + checkHalf;
        brightStopCanvas.drawLine(iconLeft, brightCrossTop, iconRight, brightCrossBottom, strokePaint);
        brightStopCanvas.drawLine(iconLeft, brightCrossBottom, iconRight, brightCrossTop, strokePaint);
        Rect brightStopLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect brightStopLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        brightStopCanvas.drawBitmap(brightPanelIcon, brightStopLowerSrc, brightStopLowerDst, copyPaint);

        brightMiniPlayIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas brightMiniPlayCanvas = new Canvas(brightMiniPlayIcon);
        brightMiniPlayCanvas.drawRoundRect(squareRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        // The bright mini icons are shifted by corner / 2 - sixteenth instead of smallShift; for
        // size 135 that is 16 - 8 = 8 px.
        int brightShift = corner / 2 - sixteenth;
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        int brightMiniTop = firstCenter - innerHalf;
        float brightTriangleTop = brightMiniTop + brightShift;
        float brightTriangleMid = firstCenter + brightShift;
        brightMiniPlayCanvas.drawLine(triangleTipX, brightTriangleMid, triangleBaseX, brightTriangleTop, strokePaint);
        int brightMiniBottom = firstCenter + innerHalf;
        float brightTriangleBottom = brightMiniBottom + brightShift;
        brightMiniPlayCanvas.drawLine(triangleTipX, brightTriangleMid, triangleBaseX, brightTriangleBottom, strokePaint);
        brightMiniPlayCanvas.drawLine(triangleBaseX, brightTriangleTop, triangleBaseX, brightTriangleBottom, strokePaint);

        brightMiniStopIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas brightMiniStopCanvas = new Canvas(brightMiniStopIcon);
        brightMiniStopCanvas.drawRoundRect(squareRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        float brightStopTop = brightMiniTop + thirtySecond + brightShift;
        brightMiniStopCanvas.drawLine(stopLeft, brightStopTop, stopRight, brightStopTop, strokePaint);
        float brightStopBottom = brightMiniBottom - thirtySecond + brightShift;
        brightMiniStopCanvas.drawLine(stopLeft, brightStopBottom, stopRight, brightStopBottom, strokePaint);
        brightMiniStopCanvas.drawLine(stopLeft, brightStopTop, stopLeft, brightStopBottom, strokePaint);
        brightMiniStopCanvas.drawLine(stopRight, brightStopTop, stopRight, brightStopBottom, strokePaint);

        // Bright record panel: circle and list as in the normal one, lower half copied from the
        // bright panel.
        brightRecordPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightRecordCanvas = new Canvas(brightRecordPanelIcon);
        brightRecordCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 32, 32));
        strokePaint.setStrokeWidth(recordStroke);
        brightRecordCanvas.drawCircle(centerX, recordCenterY, circleRadius, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 32));
        strokePaint.setStrokeWidth(dotStroke);
        brightRecordCanvas.drawPoint(stopLeft, listTop, strokePaint);
        brightRecordCanvas.drawPoint(stopLeft, listMiddle, strokePaint);
        brightRecordCanvas.drawPoint(stopLeft, listBottom, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        brightRecordCanvas.drawLine(listLineLeft, listTop, stopRight, listTop, strokePaint);
        brightRecordCanvas.drawLine(listLineLeft, listMiddle, stopRight, listMiddle, strokePaint);
        brightRecordCanvas.drawLine(listLineLeft, listBottom, stopRight, listBottom, strokePaint);
        Rect brightRecordLowerSrc = new Rect(0, halfHeight, size, panelHeight);
        Rect brightRecordLowerDst = new Rect(0, halfHeight, size, panelHeight);
        brightRecordCanvas.drawBitmap(brightPanelIcon, brightRecordLowerSrc, brightRecordLowerDst, copyPaint);

        // Unlike the normal playing icon, the top half is copied first and the marks drawn
        // afterwards, so none of the marks is overwritten.
        brightRecordPlayingIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightPlayingCanvas = new Canvas(brightRecordPlayingIcon);
        brightPlayingCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        Rect brightPlayingTopSrc = new Rect(0, 0, size, halfHeight);
        Rect brightPlayingTopDst = new Rect(0, 0, size, halfHeight);
        brightPlayingCanvas.drawBitmap(brightPanelStopIcon, brightPlayingTopSrc, brightPlayingTopDst, copyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 32, 255, 32));
        brightPlayingCanvas.drawLine(iconLeft, crossTop, iconRight, crossBottom, strokePaint);
        brightPlayingCanvas.drawLine(iconLeft, crossBottom, iconRight, crossTop, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        brightPlayingCanvas.drawLine(centerX, tickBottom, iconRight, tickTop, strokePaint);
        brightPlayingCanvas.drawLine(iconLeft, arrowTipY, centerX, tickBottom, strokePaint);

        brightRecordPlayingAltIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightPlayingAltCanvas = new Canvas(brightRecordPlayingAltIcon);
        brightPlayingAltCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 112, 112, 255));
        brightPlayingAltCanvas.drawLine(triangleBaseX, thirdCenterY, triangleTipX, rewindTop, strokePaint);
        brightPlayingAltCanvas.drawLine(triangleBaseX, thirdCenterY, triangleTipX, rewindBottom, strokePaint);
        brightPlayingAltCanvas.drawLine(triangleTipX, rewindTop, triangleTipX, rewindBottom, strokePaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        brightPlayingAltCanvas.drawLine(iconLeft, tickTop, iconRight, tickBottom, strokePaint);
        brightPlayingAltCanvas.drawLine(iconLeft, tickBottom, iconRight, tickTop, strokePaint);
        Rect brightPlayingAltTopSrc = new Rect(0, 0, size, halfHeight);
        Rect brightPlayingAltTopDst = new Rect(0, 0, size, halfHeight);
        brightPlayingAltCanvas.drawBitmap(brightPanelStopIcon, brightPlayingAltTopSrc, brightPlayingAltTopDst, copyPaint);

        // Bright full-recorder icon built from the same four bands as the normal one, taken from
        // the bright icons.
        brightRecordFullIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightFullCanvas = new Canvas(brightRecordFullIcon);
        brightFullCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        Rect brightFullTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect brightFullTopDst = new Rect(0, 0, size, quarterHeight);
        brightFullCanvas.drawBitmap(brightPanelStopIcon, brightFullTopSrc, brightFullTopDst, copyPaint);
        Rect brightFullRecordSrc = new Rect(0, quarterHeight, size, halfHeight);
        Rect brightFullRecordDst = new Rect(0, quarterHeight, size, halfHeight);
        brightFullCanvas.drawBitmap(brightRecordPanelIcon, brightFullRecordSrc, brightFullRecordDst, copyPaint);
        Rect brightFullRewindSrc = new Rect(0, halfHeight, size, threeQuarterHeight);
        Rect brightFullRewindDst = new Rect(0, halfHeight, size, threeQuarterHeight);
        brightFullCanvas.drawBitmap(brightRecordPlayingAltIcon, brightFullRewindSrc, brightFullRewindDst, copyPaint);
        Rect brightFullBottomSrc = new Rect(0, threeQuarterHeight, size, panelHeight);
        Rect brightFullBottomDst = new Rect(0, threeQuarterHeight, size, panelHeight);
        brightFullCanvas.drawBitmap(brightPanelStopIcon, brightFullBottomSrc, brightFullBottomDst, copyPaint);

        // Bright recorded and record-stop panels pair the bright top bands with the bright record
        // panel, as the normal versions do.
        brightRecordedPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightRecordedCanvas = new Canvas(brightRecordedPanelIcon);
        Rect brightRecordedTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect brightRecordedTopDst = new Rect(0, 0, size, quarterHeight);
        brightRecordedCanvas.drawBitmap(brightPanelIcon, brightRecordedTopSrc, brightRecordedTopDst, copyPaint);
        Rect brightRecordedLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect brightRecordedLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        brightRecordedCanvas.drawBitmap(brightRecordPanelIcon, brightRecordedLowerSrc, brightRecordedLowerDst, copyPaint);

        brightRecordStopPanelIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightRecordStopCanvas = new Canvas(brightRecordStopPanelIcon);
        Rect brightRecordStopTopSrc = new Rect(0, 0, size, quarterHeight);
        Rect brightRecordStopTopDst = new Rect(0, 0, size, quarterHeight);
        brightRecordStopCanvas.drawBitmap(brightPanelStopIcon, brightRecordStopTopSrc, brightRecordStopTopDst, copyPaint);
        Rect brightRecordStopLowerSrc = new Rect(0, quarterHeight, size, panelHeight);
        Rect brightRecordStopLowerDst = new Rect(0, quarterHeight, size, panelHeight);
        brightRecordStopCanvas.drawBitmap(brightRecordPanelIcon, brightRecordStopLowerSrc, brightRecordStopLowerDst, copyPaint);

        // Bright close panel: the same cross on the grey background.
        brightPanelCloseIcon = Bitmap.createBitmap(size, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightCloseCanvas = new Canvas(brightPanelCloseIcon);
        brightCloseCanvas.drawRoundRect(panelRectF, cornerRadius, cornerRadius, greyPaint);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        brightCloseCanvas.drawLine(stopLeft, closeTop, stopRight, closeBottom, strokePaint);
        brightCloseCanvas.drawLine(stopLeft, closeBottom, stopRight, closeTop, strokePaint);

        // Bright target icons: plus and minus on grey circles.
        brightAddClickIcon = Bitmap.createBitmap(clickSize, clickSize, Bitmap.Config.ARGB_8888);
        Canvas brightAddClickCanvas = new Canvas(brightAddClickIcon);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect brightClickRect = new Rect(0, 0, clickSize, clickSize);
        brightAddClickCanvas.drawRoundRect(new RectF(brightClickRect), clickHalf, clickHalf, greyPaint);
        brightAddClickCanvas.drawLine(clickLineStart, clickHalf, clickLineEnd, clickHalf, strokePaint);
        brightAddClickCanvas.drawLine(clickHalf, clickLineStart, clickHalf, clickLineEnd, strokePaint);

        brightRemoveClickIcon = Bitmap.createBitmap(clickSize, clickSize, Bitmap.Config.ARGB_8888);
        Canvas brightRemoveClickCanvas = new Canvas(brightRemoveClickIcon);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect brightRemoveRect = new Rect(0, 0, clickSize, clickSize);
        brightRemoveClickCanvas.drawRoundRect(new RectF(brightRemoveRect), clickHalf, clickHalf, greyPaint);
        brightRemoveClickCanvas.drawLine(clickLineStart, clickHalf, clickLineEnd, clickHalf, strokePaint);

        // Bright recorder target: same circle, dot and transparent cross gap as the normal one,
        // cropped into the same three parts.
        Bitmap brightRecorderBase = Bitmap.createBitmap(recorderSize, recorderSize, Bitmap.Config.ARGB_8888);
        Canvas brightRecorderCanvas = new Canvas(brightRecorderBase);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect brightRecorderRect = new Rect(0, 0, recorderSize, recorderSize);
        brightRecorderCanvas.drawRoundRect(new RectF(brightRecorderRect), recorderCenter, recorderCenter, greyPaint);
        strokePaint.setStrokeWidth(recorderDotStroke);
        brightRecorderCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeWidth(gapStroke);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        brightRecorderCanvas.drawLine(0.0F, gapLine, recorderEdge, gapLine, strokePaint);
        brightRecorderCanvas.drawLine(gapLine, 0.0F, gapLine, recorderEdge, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        brightRecorderIcon = Bitmap.createBitmap(brightRecorderBase, 0, 0, recorderSize, recorderSize);
        brightRecorderLeftIcon = Bitmap.createBitmap(brightRecorderBase, 0, 0, recorderHalf, recorderSize);
        brightRecorderRightIcon = Bitmap.createBitmap(brightRecorderBase, rightHalfStart, 0, gapPos, recorderSize);

        // Bright selected ring: the inner dot uses the grey background colour, leaving a white
        // ring on grey.
        Bitmap brightRecorderActiveBase = Bitmap.createBitmap(recorderSize, recorderSize, Bitmap.Config.ARGB_8888);
        Canvas brightRecorderActiveCanvas = new Canvas(brightRecorderActiveBase);
        if (!monoMode) strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        Rect brightRecorderActiveRect = new Rect(0, 0, recorderSize, recorderSize);
        brightRecorderActiveCanvas.drawRoundRect(new RectF(brightRecorderActiveRect), recorderCenter, recorderCenter, greyPaint);
        strokePaint.setStrokeWidth(recorderWidth / 2 - recorderQuarter + recorderQuarter);
        brightRecorderActiveCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        strokePaint.setColor(Color.argb(alphaValue, 68, 68, 68));
        strokePaint.setStrokeWidth(recorderWidth / 2 - recorderQuarter);
        brightRecorderActiveCanvas.drawPoint(recorderCenter, recorderCenter, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.argb(alphaValue, 255, 255, 255));
        strokePaint.setStrokeWidth(gapStroke);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        brightRecorderActiveCanvas.drawLine(0.0F, gapLine, recorderEdge, gapLine, strokePaint);
        brightRecorderActiveCanvas.drawLine(gapLine, 0.0F, gapLine, recorderEdge, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        brightRecorderActiveIcon = Bitmap.createBitmap(brightRecorderActiveBase, 0, 0, recorderSize, recorderSize);
        brightRecorderActiveLeftIcon = Bitmap.createBitmap(brightRecorderActiveBase, 0, 0, recorderHalf, recorderSize);
        brightRecorderActiveRightIcon = Bitmap.createBitmap(brightRecorderActiveBase, rightHalfStart, 0, gapPos, recorderSize);

        // Bright docked icons repeat the strip offsets with the bright panel as source.
        brightHiddenRightIcon = Bitmap.createBitmap(dockedHalfWidth * 2, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightHiddenRightCanvas = new Canvas(brightHiddenRightIcon);
        brightHiddenRightCanvas.setDensity(Bitmap.DENSITY_NONE);
        Paint brightHiddenPaint = new Paint();
        brightHiddenRightCanvas.drawBitmap(brightPanelIcon, dockedHalfWidth, 0.0F, brightHiddenPaint);
        brightHiddenLeftIcon = Bitmap.createBitmap(dockedHalfWidth * 2, panelHeight, Bitmap.Config.ARGB_8888);
        Canvas brightHiddenLeftCanvas = new Canvas(brightHiddenLeftIcon);
        brightHiddenLeftCanvas.setDensity(Bitmap.DENSITY_NONE);
        Paint brightHiddenLeftPaint = new Paint();
        brightHiddenLeftCanvas.drawBitmap(brightPanelIcon, -panelWidth + dockedHalfWidth, 0.0F, brightHiddenLeftPaint);
    }

    /**
     * Adds the window for target 3 with the plus icon at its stored position for the current
     * orientation; a no-op when it exists or permission is missing.
     */
    private void addClick3Overlay() {
        if (click3View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click3View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click3View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click3PosX;
            params.y = click3PosY;
        } else {
            params.x = click3PosXLandscape;
            params.y = click3PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Each target gets its own listener class, created with this service.
        click3View.setOnTouchListener(new Click3TouchListener(this));
        click3Layout = new LinearLayout(this);
        click3Layout.addView(click3View);
        windowManager.addView(click3Layout, params);
    }

    /**
     * Target 4 window, built the same way as target 3 with its own position fields and listener.
     */
    private void addClick4Overlay() {
        if (click4View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click4View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click4View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click4PosX;
            params.y = click4PosY;
        } else {
            params.x = click4PosXLandscape;
            params.y = click4PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click4View.setOnTouchListener(new Click4TouchListener(this));
        click4Layout = new LinearLayout(this);
        click4Layout.addView(click4View);
        windowManager.addView(click4Layout, params);
    }

    /**
     * Target 5 window, built like the other plus targets.
     */
    private void addClick5Overlay() {
        if (click5View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click5View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click5View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click5PosX;
            params.y = click5PosY;
        } else {
            params.x = click5PosXLandscape;
            params.y = click5PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click5View.setOnTouchListener(new Click5TouchListener(this));
        click5Layout = new LinearLayout(this);
        click5Layout.addView(click5View);
        windowManager.addView(click5Layout, params);
    }

    /**
     * Target 6 window, built like the other plus targets.
     */
    private void addClick6Overlay() {
        if (click6View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click6View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click6View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click6PosX;
            params.y = click6PosY;
        } else {
            params.x = click6PosXLandscape;
            params.y = click6PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click6View.setOnTouchListener(new Click6TouchListener(this));
        click6Layout = new LinearLayout(this);
        click6Layout.addView(click6View);
        windowManager.addView(click6Layout, params);
    }

    /**
     * Target 7 window, built like the other plus targets.
     */
    private void addClick7Overlay() {
        if (click7View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click7View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click7View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click7PosX;
            params.y = click7PosY;
        } else {
            params.x = click7PosXLandscape;
            params.y = click7PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click7View.setOnTouchListener(new Click7TouchListener(this));
        click7Layout = new LinearLayout(this);
        click7Layout.addView(click7View);
        windowManager.addView(click7Layout, params);
    }

    /**
     * Target 8 window, built like the other plus targets.
     */
    private void addClick8Overlay() {
        if (click8View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click8View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click8View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click8PosX;
            params.y = click8PosY;
        } else {
            params.x = click8PosXLandscape;
            params.y = click8PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click8View.setOnTouchListener(new Click8TouchListener(this));
        click8Layout = new LinearLayout(this);
        click8Layout.addView(click8View);
        windowManager.addView(click8Layout, params);
    }

    /**
     * Target 9 window, the last plus target; showOverlay adds it just before returning.
     */
    private void addClick9Overlay() {
        if (click9View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        Bitmap bitmap;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        click9View = new ImageView(this);
        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }
        click9View.setImageBitmap(bitmap);
        params = (Build.VERSION.SDK_INT < 26) ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT) :
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        if (!landscape) {
            params.x = click9PosX;
            params.y = click9PosY;
        } else {
            params.x = click9PosXLandscape;
            params.y = click9PosYLandscape;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        click9View.setOnTouchListener(new Click9TouchListener(this));
        click9Layout = new LinearLayout(this);
        click9Layout.addView(click9View);
        windowManager.addView(click9Layout, params);
    }


    /**
     * Updates both images of a recorder overlay depending on whether it is selected
     * and whether bright mode is enabled.
     *
     * @param index Index of the recorder overlay to update.
     */
    private void updateRecorderOverlayImages(int index) {

        // Sets both images from the selected flag and bright mode: the main window gets the full
        // icon and the hint window the right-half crop. Visibility is not changed.
        RecorderOverlay ro = recorderOverlays.get(index);

        Bitmap vBitmap;

        if (!ro.selected) {

            vBitmap = !brightMode ? recorderIcon : brightRecorderIcon;
            ro.view.setImageBitmap(vBitmap);

            vBitmap = !brightMode ? recorderRightIcon : brightRecorderRightIcon;
            ro.hintView.setImageBitmap(vBitmap);

        } else {

            vBitmap = !brightMode ? recorderActiveIcon : brightRecorderActiveIcon;
            ro.view.setImageBitmap(vBitmap);

            vBitmap = !brightMode ? recorderActiveRightIcon : brightRecorderActiveRightIcon;
            ro.hintView.setImageBitmap(vBitmap);
        }
    }


    /**
     * Creates and displays the overlay of the first click target.
     */
    private void addClick1Overlay() {

        // Adds the window for target 1, the one volume up taps. showOverlay always calls this in
        // inactive click mode; it does nothing when the view exists or permission is missing.
        if (click1View != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }

        Bitmap bitmap;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        click1View = new ImageView(this);

        if (!brightMode) {
            bitmap = addClickIcon;
        } else {
            bitmap = brightAddClickIcon;
        }

        click1View.setImageBitmap(bitmap);

        params = (Build.VERSION.SDK_INT < 26)
                ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
                : new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        if (!landscape) {
            params.x = click1PosX;
            params.y = click1PosY;
        } else {
            params.x = click1PosXLandscape;
            params.y = click1PosYLandscape;
        }

        params.gravity = Gravity.TOP | Gravity.LEFT;

        click1View.setOnTouchListener(new Click1TouchListener(this));

        click1Layout = new LinearLayout(this);
        click1Layout.addView(click1View);

        windowManager.addView(click1Layout, params);
    }

    /**
     * Loads the AppSettings of the given app index from SharedPreferences.
     */
    private AppSettings loadAppSettings(int currentAppIndex) {
        // Builds a fresh AppSettings from preference keys ending in "_" plus the index; each
        // missing key falls back to the default given in its getInt or getBoolean call.
        AppSettings settings = new AppSettings();

        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentAppIndex);
        appIndexText = numberBuilder.toString();

        // Refreshes the prefs field as well, so later writes through it use the same default
        // preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        settings.packageName = prefs.getString(
                "pname_" + appIndexText, "");

        // The saved slot decides which playback keys load below.
        settings.slotIndex = prefs.getInt(
                "cur_slot_" + appIndexText, 0);

        int currentSlot = settings.slotIndex;
        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentSlot);
        recordIndexText = numberBuilder.toString();

        // Only the playback keys carry the slot suffix; slot 2 of app 4 reads "playback_len-2_4",
        // slot 0 reads "playback_len_4".
        slotSuffix = (currentSlot == 0) ? "" : ("-" + recordIndexText);

        // Click parameters
        settings.interval = prefs.getInt(
                "interval_" + appIndexText, defaultInterval);

        settings.len = prefs.getInt(
                "len_" + appIndexText, defaultLength);

        settings.duration = prefs.getInt(
                "duration_" + appIndexText, defaultDuration);

        settings.randomRate = prefs.getInt(
                "random_rate_" + appIndexText, defaultRandomRate);

        // Playback parameters
        settings.playbackLength = prefs.getInt(
                "playback_len" + slotSuffix + "_" + appIndexText, defaultPlaybackLength);

        // A stored app missing these keys gets defaultPlaybackLength 1 and defaultPlaybackRate 50,
        // while a newly created app in onAccessibilityEvent starts at 1000 and
        // defaultPlaybackInterval 20.
        settings.playbackRate = prefs.getInt(
                "playback_rate" + slotSuffix + "_" + appIndexText, defaultPlaybackRate);

        // The duration fallback is the literal 10 rather than one of the named constants.
        settings.playbackDuration = prefs.getInt(
                "playback_duration" + slotSuffix + "_" + appIndexText, 10);

        settings.playbackNormalDuration = prefs.getInt(
                "playback_normal_duration" + slotSuffix + "_" + appIndexText, defaultNormalDuration);

        settings.playbackLongpressDuration = prefs.getInt(
                "playback_longpress_duration" + slotSuffix + "_" + appIndexText, defaultLongpressDuration);

        // Panel positions
        settings.panelPosition.x = prefs.getInt(
                "panel_pos_x_" + appIndexText, 0);

        settings.panelPosition.y = prefs.getInt(
                "panel_pos_y_" + appIndexText, 0);

        settings.panelPositionLandscape.x = prefs.getInt(
                "panel_pos_l_x_" + appIndexText, 0);

        settings.panelPositionLandscape.y = prefs.getInt(
                "panel_pos_l_y_" + appIndexText, 0);

        // Panel state flags
        settings.activated = prefs.getBoolean(
                "activated_" + appIndexText, false);

        settings.activatedLandscape = prefs.getBoolean(
                "activated_l_" + appIndexText, false);

        settings.hidden = prefs.getBoolean(
                "hidden_" + appIndexText, false);

        settings.hiddenLandscape = prefs.getBoolean(
                "hidden_l_" + appIndexText, false);

        settings.inRight = prefs.getBoolean(
                "in_right_" + appIndexText, false);

        settings.inRightLandscape = prefs.getBoolean(
                "in_right_l_" + appIndexText, false);

        settings.oldX = prefs.getInt(
                "old_x_" + appIndexText, 0);

        settings.oldLandscapeX = prefs.getInt(
                "old_lx_" + appIndexText, 0);

        settings.offsetX = prefs.getInt(
                "offset_x_" + appIndexText, 0);

        settings.offsetY = prefs.getInt(
                "offset_y_" + appIndexText, 0);

        settings.offsetXLandscape = prefs.getInt(
                "offset_x_l_" + appIndexText, 0);

        settings.offsetYLandscape = prefs.getInt(
                "offset_y_l_" + appIndexText, 0);

        settings.recordMode = prefs.getBoolean(
                "record_mode_" + appIndexText, false);

        settings.hasRecorded = prefs.getBoolean(
                "has_recorded_" + appIndexText, false);

        // click1
        settings.click1Position.x = prefs.getInt(
                "click_pos_x_" + appIndexText, 0);

        settings.click1Position.y = prefs.getInt(
                "click_pos_y_" + appIndexText, 0);

        settings.click1PositionLandscape.x = prefs.getInt(
                "click_pos_l_x_" + appIndexText, 0);

        settings.click1PositionLandscape.y = prefs.getInt(
                "click_pos_l_y_" + appIndexText, 0);

        // click2
        settings.click2Exists = prefs.getBoolean("click2_exists_" + appIndexText, false);
        settings.click2ExistsLandscape = prefs.getBoolean("click2_exists_l_" + appIndexText, false);
        settings.click2Position.x = prefs.getInt("click2_pos_x_" + appIndexText, 0);
        settings.click2Position.y = prefs.getInt("click2_pos_y_" + appIndexText, 0);
        settings.click2PositionLandscape.x = prefs.getInt("click2_pos_l_x_" + appIndexText, 0);
        settings.click2PositionLandscape.y = prefs.getInt("click2_pos_l_y_" + appIndexText, 0);

        // click3
        settings.click3Exists = prefs.getBoolean("click3_exists_" + appIndexText, false);
        settings.click3ExistsLandscape = prefs.getBoolean("click3_exists_l_" + appIndexText, false);
        settings.click3Position.x = prefs.getInt("click3_pos_x_" + appIndexText, 0);
        settings.click3Position.y = prefs.getInt("click3_pos_y_" + appIndexText, 0);
        settings.click3PositionLandscape.x = prefs.getInt("click3_pos_l_x_" + appIndexText, 0);
        settings.click3PositionLandscape.y = prefs.getInt("click3_pos_l_y_" + appIndexText, 0);

        // click4
        settings.click4Exists = prefs.getBoolean("click4_exists_" + appIndexText, false);
        settings.click4ExistsLandscape = prefs.getBoolean("click4_exists_l_" + appIndexText, false);
        settings.click4Position.x = prefs.getInt("click4_pos_x_" + appIndexText, 0);
        settings.click4Position.y = prefs.getInt("click4_pos_y_" + appIndexText, 0);
        settings.click4PositionLandscape.x = prefs.getInt("click4_pos_l_x_" + appIndexText, 0);
        settings.click4PositionLandscape.y = prefs.getInt("click4_pos_l_y_" + appIndexText, 0);

        // click5
        settings.click5Exists = prefs.getBoolean("click5_exists_" + appIndexText, false);
        settings.click5ExistsLandscape = prefs.getBoolean("click5_exists_l_" + appIndexText, false);
        settings.click5Position.x = prefs.getInt("click5_pos_x_" + appIndexText, 0);
        settings.click5Position.y = prefs.getInt("click5_pos_y_" + appIndexText, 0);
        settings.click5PositionLandscape.x = prefs.getInt("click5_pos_l_x_" + appIndexText, 0);
        settings.click5PositionLandscape.y = prefs.getInt("click5_pos_l_y_" + appIndexText, 0);

        // click6
        settings.click6Exists = prefs.getBoolean("click6_exists_" + appIndexText, false);
        settings.click6ExistsLandscape = prefs.getBoolean("click6_exists_l_" + appIndexText, false);
        settings.click6Position.x = prefs.getInt("click6_pos_x_" + appIndexText, 0);
        settings.click6Position.y = prefs.getInt("click6_pos_y_" + appIndexText, 0);
        settings.click6PositionLandscape.x = prefs.getInt("click6_pos_l_x_" + appIndexText, 0);
        settings.click6PositionLandscape.y = prefs.getInt("click6_pos_l_y_" + appIndexText, 0);

        // click7
        settings.click7Exists = prefs.getBoolean("click7_exists_" + appIndexText, false);
        settings.click7ExistsLandscape = prefs.getBoolean("click7_exists_l_" + appIndexText, false);
        settings.click7Position.x = prefs.getInt("click7_pos_x_" + appIndexText, 0);
        settings.click7Position.y = prefs.getInt("click7_pos_y_" + appIndexText, 0);
        settings.click7PositionLandscape.x = prefs.getInt("click7_pos_l_x_" + appIndexText, 0);
        settings.click7PositionLandscape.y = prefs.getInt("click7_pos_l_y_" + appIndexText, 0);

        // click8
        settings.click8Exists = prefs.getBoolean("click8_exists_" + appIndexText, false);
        settings.click8ExistsLandscape = prefs.getBoolean("click8_exists_l_" + appIndexText, false);
        settings.click8Position.x = prefs.getInt("click8_pos_x_" + appIndexText, 0);
        settings.click8Position.y = prefs.getInt("click8_pos_y_" + appIndexText, 0);
        settings.click8PositionLandscape.x = prefs.getInt("click8_pos_l_x_" + appIndexText, 0);
        settings.click8PositionLandscape.y = prefs.getInt("click8_pos_l_y_" + appIndexText, 0);

        // click9
        settings.click9Exists = prefs.getBoolean("click9_exists_" + appIndexText, false);
        settings.click9ExistsLandscape = prefs.getBoolean("click9_exists_l_" + appIndexText, false);
        settings.click9Position.x = prefs.getInt("click9_pos_x_" + appIndexText, 0);
        settings.click9Position.y = prefs.getInt("click9_pos_y_" + appIndexText, 0);
        settings.click9PositionLandscape.x = prefs.getInt("click9_pos_l_x_" + appIndexText, 0);
        settings.click9PositionLandscape.y = prefs.getInt("click9_pos_l_y_" + appIndexText, 0);

        settings.brightMode = prefs.getBoolean(
                "bright_" + appIndexText, false);

        // The returned object is independent of the live fields; onAccessibilityEvent copies it
        // into them when the app comes to the front.
        return settings;
    }

    /**
     * Adds the full-screen recorder overlay: a translucent red frame with a "REC" label.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    private void addRecorderLabel() {

        // Adds a full-screen window with a translucent red border and a REC label; a no-op when it
        // exists or permission is missing.
        if (recorderLabelLayout != null || !Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        recorderLabelLayout = new LinearLayout(this);

        // Border width is 1/20 of the portrait width, 54 px on a 1080 px screen; the label text is
        // twice that, 108 px.
        int borderWidth = width / 20;

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // Colours are ARGB integers: a faint red fill and a stronger red border.
        gd.setColor(0x16FF0000);                  // translucent red
        gd.setStroke(borderWidth, 0x88FF0000);    // red border

        recorderLabelLayout.setBackground(gd);

        // MATCH_PARENT in both directions covers the whole screen. The window is not focusable but
        // it is touchable, so RecorderTouchListener receives the touches made on it.
        params = (Build.VERSION.SDK_INT < 26)
                ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        ) : new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        recorderLabelLayout.setOnTouchListener(new RecorderTouchListener(this));

        TextView recText = new TextView(this);
        recText.setText("REC");
        recText.setTextSize(TypedValue.COMPLEX_UNIT_PX, borderWidth * 2);

        recText.setTextColor(Color.parseColor("#88ff0000"));

        // Left padding clears the border plus 1/50 of the width; with 1080 px that is 21 + 54 = 75
        // px.
        recText.setPadding(width / 50 + borderWidth, borderWidth, 0, 0);

        recorderLabelLayout.addView(recText);

        windowManager.addView(recorderLabelLayout, params);
    }


    /**
     * Removes both windows of the recorder overlay at the given index and drops it from the list.
     */
    final void removeRecorderOverlay(int index) {

        // Removes both windows of one recorder target and its list entry. Later entries move down
        // one place, but their view tags keep the old index.
        RecorderOverlay ro = recorderOverlays.get(index);

        windowManager.removeView(ro.layout);
        windowManager.removeView(ro.hintLayout);

        recorderOverlays.remove(index);
    }

    /**
     * Adds a new recorder overlay pair in the center of the screen: the target image and
     * its right-hand half, each in its own window.
     */
    private void addRecorderOverlay() {

        // Adds one recorder target as two windows in the screen centre; the new entry goes to the
        // end of recorderOverlays.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }

        // The index is the list size before adding, which is the position the new entry gets.
        int index = recorderOverlays.size();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        ImageView view = new ImageView(this);
        ImageView hintView = new ImageView(this);

        int x, y;
        params = (Build.VERSION.SDK_INT < 26)
                ? new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        )
                : new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        if (!landscape) {
            // Centring matches refreshRecorderOverlays: portrait uses width and height as they
            // are, landscape swaps them.
            x = (width / 2) - (recorderWidth / 2);
            y = (height / 2) - (recorderWidth / 2);
        } else {
            x = (height / 2) - (recorderWidth / 2);
            y = (width / 2) - (recorderWidth / 2);
        }

        params.x = x;
        params.y = y;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // One shared listener serves every recorder window; the tag set below tells it which
        // overlay was touched.
        view.setOnTouchListener(recorderTargetTouchListener);
        hintView.setOnTouchListener(recorderTargetTouchListener);

        // The index tag identifies the overlay in the touch listener
        view.setImageBitmap(!brightMode ? recorderIcon : brightRecorderIcon);
        view.setTag(index);

        hintView.setImageBitmap(!brightMode ? recorderRightIcon : brightRecorderRightIcon);
        hintView.setTag(index);

        LinearLayout recorderLayout = new LinearLayout(this);
        recorderLayout.addView(view);
        // The main window is added before params.x changes, so it sits at the centred x.
        windowManager.addView(recorderLayout, params);

        // Second window is shifted by half the recorder width
        params.x += ((recorderWidth / 2) + 1);

        LinearLayout hintLayout = new LinearLayout(this);
        hintLayout.addView(hintView);
        windowManager.addView(hintLayout, params);

        // Keeps the main window's top-left corner; the hint window's position is always derived
        // from it.
        RecorderOverlay ro =
                new RecorderOverlay(x, y, view, hintView, recorderLayout, hintLayout);

        recorderOverlays.add(ro);
    }


    /**
     * Returns the first index whose package name equals the given one, or -1. Package names are
     * never null here because AppSettings starts with an empty name and loadAppSettings supplies
     * one.
     */
    private int findAppIndex(String packageName) { // scans appSettingsList for the specified package name
        for (int i = 0; i < appSettingsList.size(); i++) {
            if (appSettingsList.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes currentAppSettings under the index passed in, which is named numApps but is an app
     * index. Callers must pass the index that matches currentAppSettings, or another app's entry
     * is overwritten.
     */
    final void saveAppSettings(int numApps) {

        AppSettings settings;
        settings = currentAppSettings;
        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(numApps);
        appIndexText = numberBuilder.toString();
        numberBuilder.delete(0, numberBuilder.length());
        // The slot comes from the settings object, so the playback keys go to the slot that was
        // current when copyStateToAppSettings ran.
        int currentSlot = settings.slotIndex;
        numberBuilder.delete(0, numberBuilder.length());
        numberBuilder.append(currentSlot);
        recordIndexText = numberBuilder.toString();
        slotSuffix = (currentSlot == 0) ? "" : ("-" + recordIndexText);
        // Needs the prefs field set, which onServiceConnected and loadAppSettings both do.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("pname_" + appIndexText,
                settings.packageName);
        editor.putInt("interval_" + appIndexText,
                settings.interval);
        editor.putInt("len_" + appIndexText,
                settings.len);
        editor.putInt("duration_" + appIndexText,
                settings.duration);
        editor.putInt("random_rate_" + appIndexText,
                settings.randomRate);
        // These keys match loadAppSettings exactly, slot suffix included, so a save followed by a
        // load restores the same values.
        editor.putInt("playback_len" + slotSuffix + "_" + appIndexText,
                settings.playbackLength);
        editor.putInt("playback_rate" + slotSuffix + "_" + appIndexText,
                settings.playbackRate);
        editor.putInt("playback_duration" + slotSuffix + "_" + appIndexText,
                settings.playbackDuration);
        editor.putInt("playback_normal_duration" + slotSuffix + "_" + appIndexText,
                settings.playbackNormalDuration);
        editor.putInt("playback_longpress_duration" + slotSuffix + "_" + appIndexText,
                settings.playbackLongpressDuration);

        editor.putInt("panel_pos_x_" + appIndexText,
                settings.panelPosition.x);
        editor.putInt("panel_pos_y_" + appIndexText,
                settings.panelPosition.y);
        editor.putInt("panel_pos_l_x_" + appIndexText,
                settings.panelPositionLandscape.x);
        editor.putInt("panel_pos_l_y_" + appIndexText,
                settings.panelPositionLandscape.y);
        editor.putBoolean("activated_" + appIndexText,
                settings.activated);
        editor.putBoolean("activated_l_" + appIndexText,
                settings.activatedLandscape);
        editor.putBoolean("hidden_" + appIndexText,
                settings.hidden);
        editor.putBoolean("hidden_l_" + appIndexText,
                settings.hiddenLandscape);
        editor.putBoolean("in_right_" + appIndexText,
                settings.inRight);
        editor.putBoolean("in_right_l_" + appIndexText,
                settings.inRightLandscape);
        editor.putInt("old_x_" + appIndexText,
                settings.oldX);
        editor.putInt("old_lx_" + appIndexText,
                settings.oldLandscapeX);
        editor.putInt("offset_x_" + appIndexText,
                settings.offsetX);
        editor.putInt("offset_y_" + appIndexText,
                settings.offsetY);
        editor.putInt("offset_x_l_" + appIndexText,
                settings.offsetXLandscape);
        editor.putInt("offset_y_l_" + appIndexText,
                settings.offsetYLandscape);
        editor.putBoolean("record_mode_" + appIndexText,
                settings.recordMode);
        editor.putBoolean("has_recorded_" + appIndexText,
                settings.hasRecorded);
        // The current slot is saved with the app so the next start reads the playback keys of that
        // slot.
        editor.putInt("cur_slot_" + appIndexText,
                settings.slotIndex);
        editor.putInt("click_pos_x_" + appIndexText,
                settings.click1Position.x);
        editor.putInt("click_pos_y_" + appIndexText,
                settings.click1Position.y);
        editor.putInt("click_pos_l_x_" + appIndexText,
                settings.click1PositionLandscape.x);
        editor.putInt("click_pos_l_y_" + appIndexText,
                settings.click1PositionLandscape.y);
        editor.putBoolean("click2_exists_" + appIndexText,
                settings.click2Exists);
        editor.putBoolean("click2_exists_l_" + appIndexText,
                settings.click2ExistsLandscape);
        editor.putInt("click2_pos_x_" + appIndexText,
                settings.click2Position.x);
        editor.putInt("click2_pos_y_" + appIndexText,
                settings.click2Position.y);
        editor.putInt("click2_pos_l_x_" + appIndexText,
                settings.click2PositionLandscape.x);
        editor.putInt("click2_pos_l_y_" + appIndexText,
                settings.click2PositionLandscape.y);
        editor.putBoolean("click3_exists_" + appIndexText,
                settings.click3Exists);
        editor.putBoolean("click3_exists_l_" + appIndexText,
                settings.click3ExistsLandscape);
        editor.putInt("click3_pos_x_" + appIndexText,
                settings.click3Position.x);
        editor.putInt("click3_pos_y_" + appIndexText,
                settings.click3Position.y);
        editor.putInt("click3_pos_l_x_" + appIndexText,
                settings.click3PositionLandscape.x);
        editor.putInt("click3_pos_l_y_" + appIndexText,
                settings.click3PositionLandscape.y);
        editor.putBoolean("click4_exists_" + appIndexText,
                settings.click4Exists);
        editor.putBoolean("click4_exists_l_" + appIndexText,
                settings.click4ExistsLandscape);
        editor.putInt("click4_pos_x_" + appIndexText,
                settings.click4Position.x);
        editor.putInt("click4_pos_y_" + appIndexText,
                settings.click4Position.y);
        editor.putInt("click4_pos_l_x_" + appIndexText,
                settings.click4PositionLandscape.x);
        editor.putInt("click4_pos_l_y_" + appIndexText,
                settings.click4PositionLandscape.y);
        editor.putBoolean("click5_exists_" + appIndexText,
                settings.click5Exists);
        editor.putBoolean("click5_exists_l_" + appIndexText,
                settings.click5ExistsLandscape);
        editor.putInt("click5_pos_x_" + appIndexText,
                settings.click5Position.x);
        editor.putInt("click5_pos_y_" + appIndexText,
                settings.click5Position.y);
        editor.putInt("click5_pos_l_x_" + appIndexText,
                settings.click5PositionLandscape.x);
        editor.putInt("click5_pos_l_y_" + appIndexText,
                settings.click5PositionLandscape.y);
        editor.putBoolean("click6_exists_" + appIndexText,
                settings.click6Exists);
        editor.putBoolean("click6_exists_l_" + appIndexText,
                settings.click6ExistsLandscape);
        editor.putInt("click6_pos_x_" + appIndexText,
                settings.click6Position.x);
        editor.putInt("click6_pos_y_" + appIndexText,
                settings.click6Position.y);
        editor.putInt("click6_pos_l_x_" + appIndexText,
                settings.click6PositionLandscape.x);
        editor.putInt("click6_pos_l_y_" + appIndexText,
                settings.click6PositionLandscape.y);
        editor.putBoolean("click7_exists_" + appIndexText,
                settings.click7Exists);
        editor.putBoolean("click7_exists_l_" + appIndexText,
                settings.click7ExistsLandscape);
        editor.putInt("click7_pos_x_" + appIndexText,
                settings.click7Position.x);
        editor.putInt("click7_pos_y_" + appIndexText,
                settings.click7Position.y);
        editor.putInt("click7_pos_l_x_" + appIndexText,
                settings.click7PositionLandscape.x);
        editor.putInt("click7_pos_l_y_" + appIndexText,
                settings.click7PositionLandscape.y);
        editor.putBoolean("click8_exists_" + appIndexText,
                settings.click8Exists);
        editor.putBoolean("click8_exists_l_" + appIndexText,
                settings.click8ExistsLandscape);
        editor.putInt("click8_pos_x_" + appIndexText,
                settings.click8Position.x);
        editor.putInt("click8_pos_y_" + appIndexText,
                settings.click8Position.y);
        editor.putInt("click8_pos_l_x_" + appIndexText,
                settings.click8PositionLandscape.x);
        editor.putInt("click8_pos_l_y_" + appIndexText,
                settings.click8PositionLandscape.y);
        editor.putBoolean("click9_exists_" + appIndexText,
                settings.click9Exists);
        editor.putBoolean("click9_exists_l_" + appIndexText,
                settings.click9ExistsLandscape);
        editor.putInt("click9_pos_x_" + appIndexText,
                settings.click9Position.x);
        editor.putInt("click9_pos_y_" + appIndexText,
                settings.click9Position.y);
        editor.putInt("click9_pos_l_x_" + appIndexText,
                settings.click9PositionLandscape.x);
        editor.putInt("click9_pos_l_y_" + appIndexText,
                settings.click9PositionLandscape.y);
        editor.putBoolean("bright_" + appIndexText,
                settings.brightMode);
        // apply writes asynchronously; the values are readable from prefs at once.
        editor.apply();

        if (LOG) Log.d("MotionScroll", "app setting saved: " + numApps);
    }

    /**
     * Ends the current run from a key press. Outside long-press mode it stops the timer if
     * pendingStop is set, otherwise it sets pendingLongPress for the timer task to read. In
     * long-press mode it dispatches a short tap at the held point, which replaces the 60 s stroke
     * still running, since a new dispatched gesture cancels the one in progress.
     */
    private void endLongPressGesture() {
        if (!longPressActive) {
            if (pendingStop) {
                stopTimer(false);
            } else {
                pendingLongPress = true;
            }
        } else {
            // The key that arrived picks which short tap is sent; volume down sends one only when
            // target 2 exists in the current orientation.
            if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
                dispatchGesture(longPressGesture, tapCallback, null);
            } else if (!landscape && click2Exists || landscape && click2ExistsLandscape) {
                dispatchGesture(longPressGesture2, tapCallback, null);
            }
            if (LOG) Log.d("MotionScroll", "END LONGPRESS GESTURE DISPATCHED");
            // Clearing the flag means the next press goes through the pendingStop path instead of
            // dispatching again.
            longPressActive = false;
        }
    }

    /**
     * Counts the launcher, the "android" package and the system UI package as home.
     */
    private boolean isHomePackage(String packageName) {
        return packageName.equals(home) || packageName.equals("android") || packageName.equals("com.android.systemui");
    }

    /**
     * Number of visible targets for the current orientation: 1 for target 1, plus one for each set
     * flag, so 1 to 9.
     */
    final int countActiveOverlays() {
        int count = 1;
        if (!landscape) {
            if (click2Exists) count++;
            if (click3Exists) count++;
            if (click4Exists) count++;
            if (click5Exists) count++;
            if (click6Exists) count++;
            if (click7Exists) count++;
            if (click8Exists) count++;
            if (click9Exists) count++;
        } else {
            if (click2ExistsLandscape) count++;
            if (click3ExistsLandscape) count++;
            if (click4ExistsLandscape) count++;
            if (click5ExistsLandscape) count++;
            if (click6ExistsLandscape) count++;
            if (click7ExistsLandscape) count++;
            if (click8ExistsLandscape) count++;
            if (click9ExistsLandscape) count++;
        }
        return count;
    }

    /**
     * Linear search for an exact package name match in the whitelist.
     */
    private boolean isWhitelisted(String packageName) {
        boolean found = false;
        for (int i = 0; i < whitelistVertical.size(); i++) {
            if (whitelistVertical.get(i).equals(packageName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Looks up a framework dimension by name and returns its pixel size, or 0 when the resource is
     * absent; here the value is only logged.
     */
    private int getVolumePanelHeight() {
        int id = getResources().getIdentifier("volume_panel_top", "dimen", "android");
        if (id > 0) {
            return getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Removes the nine target windows and then the panel; the recorder targets and the REC label
     * are left in place.
     */
    private void removeAllOverlays() { // calls removal methods of all overlays
        removeClick1Overlay();
        removeClick2Overlay();
        removeClick3Overlay();
        removeClick4Overlay();
        removeClick5Overlay();
        removeClick6Overlay();
        removeClick7Overlay();
        removeClick8Overlay();
        removeClick9Overlay();
        removePanelOverlay();
    }

    /**
     * Rebuilds the whitelist from the stored string set. An empty or missing set is written back
     * empty with commit, which writes synchronously. Otherwise the set is copied into a new list,
     * since the returned set must not be changed, and its order is whatever the set gives.
     */
    private void loadWhitelist() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        whitelistVertical = new ArrayList<>();
        Set<String> listAsSet = prefs.getStringSet("whitelist_vertical", Collections.<String>emptySet());
        if (listAsSet.isEmpty()) {
            HashSet<String> asSet = new HashSet<>(whitelistVertical);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("whitelist_vertical", asSet);
            editor.commit();
        } else {
            whitelistVertical = new ArrayList<>(listAsSet);
        }
    }


    /**
     * Reads display preferences into fields. Every switch keeps the current value when the
     * preference is missing or unknown, except panelWidth, which is first reset to width / 8.
     * Bitmaps are not redrawn here; callers run createBitmaps afterwards when sizes change.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showOverlay = prefs.getBoolean("pref_symbols", false);
        if (!showOverlay) {
            removeAllOverlays();
        }
        if (LOG) Log.d("MotionScroll", "show_overlay = " + showOverlay);
        hideOnScroll = prefs.getBoolean("pref_hide_on_scroll", false);
        // With width 1080 the default is 135 px; size "3" gives 108 and size "8" gives 216.
        panelWidth = width / 8; // overlay size
        String size = prefs.getString("pref_size", "");

        switch (size) {
            case "0":
                panelWidth = width / 15;
                break;
            case "1":
                panelWidth = width / 12;
                break;
            case "2":
                panelWidth = width / 11;
                break;
            case "3":
                panelWidth = width / 10;
                break;
            case "4":
                panelWidth = width / 9;
                break;
            case "5":
                panelWidth = width / 8;
                break;
            case "6":
                panelWidth = width / 7;
                break;
            case "7":
                panelWidth = width / 6;
                break;
            case "8":
                panelWidth = width / 5;
                break;
        }
        if (LOG) Log.d("MotionScroll", "overlay_w set: " + panelWidth);

        String ratio = prefs.getString("pref_ratio", ""); // clickWidthRatio

        switch (ratio) {
            case "0":
                clickWidthRatio = 0.8f;
                break;
            case "1":
                clickWidthRatio = 0.9f;
                break;
            case "2":
                clickWidthRatio = 1.0f;
                break;
            case "3":
                clickWidthRatio = 1.1f;
                break;
        }
        if (LOG) Log.d("MotionScroll", "click_w_ratio set: " + clickWidthRatio);
        // gripSize follows the width and ratio; 135 px with ratio 0.9 gives 121 px.
        gripSize = (int) (panelWidth * clickWidthRatio);

        String recorderSize = prefs.getString("pref_recorder_size", ""); // recorderWidthRatio

        switch (recorderSize) {
            case "1":
                recorderWidthRatio = 0.9f;
                break;
            case "2":
                recorderWidthRatio = 1.0f;
                break;
            case "3":
                recorderWidthRatio = 1.1f;
                break;
            case "4":
                recorderWidthRatio = 1.2f;
                break;
            case "5":
                recorderWidthRatio = 1.3f;
                break;
        }
        if (LOG) Log.d("MotionScroll", "recorder_w_ratio set: " + recorderWidthRatio);
        // recorderWidth uses the same panelWidth; 135 px with ratio 1.1 gives 148 px.
        recorderWidth = (int) (panelWidth * recorderWidthRatio);

        String opac = prefs.getString("pref_opac", ""); // alpha

        switch (opac) {
            case "1":
                alpha = 255;
                break;
            case "2":
                alpha = 192;
                break;
            case "3":
                alpha = 160;
                break;
            case "4":
                alpha = 128;
                break;
            case "5":
                alpha = 96;
                break;
        }
        if (LOG) Log.d("MotionScroll", "alpha set: " + alpha);

        String swipeSpeed = prefs.getString("pref_swipe_speed", ""); // swipeDuration

        switch (swipeSpeed) {
            case "1":
                swipeDuration = 500L;
                break;
            case "2":
                swipeDuration = 400L;
                break;
            case "3":
                swipeDuration = 300L;
                break;
        }
        if (LOG) Log.d("MotionScroll", "swipe_duration set: " + swipeDuration);

        String playbackRandomRate = prefs.getString("pref_random_rate", ""); // randomRateValue

        switch (playbackRandomRate) {
            case "1":
                randomRateValue = 0;
                break;
            case "2":
                randomRateValue = 25;
                break;
            case "3":
                randomRateValue = 50;
                break;
            case "4":
                randomRateValue = 75;
                break;
            case "5":
                randomRateValue = 100;
                break;
        }
        if (LOG) Log.d("MotionScroll", "playback_random_rate set: " + randomRateValue);

        miniMode = prefs.getBoolean("pref_mini", false);
        monoMode = prefs.getBoolean("pref_mono", false);
        brightSetting = prefs.getBoolean("pref_bright", false);
        recordSetting = prefs.getBoolean("pref_record", false);
        orientationLock = prefs.getBoolean("pref_orientation", false);
        // The boundaries preference turns clamping off when checked, hence the negation.
        clampEnabled = !prefs.getBoolean("pref_boundaries", false);
        swipes = prefs.getBoolean("pref_swipes", false);
        irregular = prefs.getBoolean("pref_irregular", false);
        clickToEnd = prefs.getBoolean("pref_click_to_end", false);
        transparentMargin = prefs.getBoolean("pref_transp_margin", false);
        // wakeLock must exist before the first call, which onServiceConnected ensures by creating
        // it before calling this method.
        if (prefs.getBoolean("pref_wakelock", false)) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }


    /**
     * Removes target 2 the same way as the other targets; a null view makes it a no-op.
     */
    final void removeClick2Overlay() {
        if (click2View != null) {
            click2Layout.removeView(click2View);
            windowManager.removeView(click2Layout);
            click2View = null;
        }
    }

    /**
     * Removes target 3; see removeClick2Overlay.
     */
    final void removeClick3Overlay() {
        if (click3View != null) {
            click3Layout.removeView(click3View);
            windowManager.removeView(click3Layout);
            click3View = null;
        }
    }

    /**
     * Removes target 4; see removeClick2Overlay.
     */
    final void removeClick4Overlay() {
        if (click4View != null) {
            click4Layout.removeView(click4View);
            windowManager.removeView(click4Layout);
            click4View = null;
        }
    }

    /**
     * Removes target 5; see removeClick2Overlay.
     */
    final void removeClick5Overlay() {
        if (click5View != null) {
            click5Layout.removeView(click5View);
            windowManager.removeView(click5Layout);
            click5View = null;
        }
    }

    /**
     * Removes target 6; see removeClick2Overlay.
     */
    final void removeClick6Overlay() {
        if (click6View != null) {
            click6Layout.removeView(click6View);
            windowManager.removeView(click6Layout);
            click6View = null;
        }
    }

    /**
     * Removes target 7; see removeClick2Overlay.
     */
    final void removeClick7Overlay() {
        if (click7View != null) {
            click7Layout.removeView(click7View);
            windowManager.removeView(click7Layout);
            click7View = null;
        }
    }

    /**
     * Stops an active recording session: saves the recorded gestures if any, optionally
     * refreshes the panel, and hides the recorder overlays (or the full-screen recorder).
     *
     * @param refreshOverlays If true, calls refreshOverlay() to re-render the main overlay.
     */
    final void stopRecording(boolean refreshOverlays) {

        // Clearing the flag first makes refreshOverlay below choose the idle record icons.
        recording = false;

        // Drops a pending LongPressRunnable posted by fadeInOverlay.
        handler.removeCallbacks(fadeInRunnable);

        // With no events nothing is saved and hasRecorded is left as it was, so an earlier
        // recording in this slot stays intact.
        if (recordedEvents.size() > 0) {
            hasRecorded = true;

            // Only updates the in-memory AppSettings; it is not written to preferences here.
            copyStateToAppSettings();

            long interval = System.currentTimeMillis() - recordStartTime;
            if (LOG) Log.d("MotionScroll", "rec_interval = " + interval);

            // The time from startRecording to this stop is stored as the first event's interval;
            // with a start at 10 000 ms and a stop at 14 500 ms it becomes 4 500.
            recordedEvents.get(0).intervalMs = interval;

            saveRecording(currentAppIndex, currentSlot);
        }

        if (refreshOverlays) {
            refreshOverlay();
        }

        // Hides whichever recorder form is in use; the windows stay attached so startRecording can
        // show them again.
        if (fullRecorder) {
            recorderLabelLayout.setVisibility(View.GONE);
        } else {

            // Marks the target positions as belonging to this app so a return to it does not
            // re-centre them.
            if (currentAppIndex != -1) {
                lastOverlayIndex = currentAppIndex;
            }

            for (int i = 0; i < recorderOverlays.size(); i++) {
                RecorderOverlay ro = recorderOverlays.get(i);

                ro.layout.setVisibility(View.GONE);
                ro.hintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a recording: the recorder targets (or the full-screen recorder) show, and the time of
     * the first event counts from now.
     */
    final void startRecording() {
        // Drops earlier events, sets the flag and starts the clock before showing the recorder, so
        // a touch on the recorder windows already counts as recording.
        recordedEvents.clear();
        recording = true;
        recordStartTime = System.currentTimeMillis();
        if (fullRecorder) {
            recorderLabelLayout.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < recorderOverlays.size(); i++) {
                recorderOverlays.get(i).layout.setVisibility(View.VISIBLE);
                recorderOverlays.get(i).hintLayout.setVisibility(View.VISIBLE);
                // Each target shows its full icon with its hint hidden while recording.
                setRecorderOverlayState(i, true);
            }
        }
        // Shows the recording icon on the panel.
        refreshOverlay();
    }

    /**
     * Removes target 8; see removeClick2Overlay.
     */
    final void removeClick8Overlay() {
        if (click8View != null) {
            click8Layout.removeView(click8View);
            windowManager.removeView(click8Layout);
            click8View = null;
        }
    }

    /**
     * Returns the angle of (a, b) from 0 to 2 pi by quadrant: (1, 1) gives pi/4, (-1, 1) gives
     * 3pi/4, (-1, -1) gives 5pi/4 and (1, -1) gives 7pi/4, since 4.71238898038469 equals 3pi/2.
     * With a = 0 and b > 0 the division gives infinity and the result is pi/2; (0, 0) gives NaN.
     */
    double computeAngle(int a, int b) { // angle of the vector (a, b) in the range 0..2*PI
        if (a > 0 && b > 0) {
            return Math.abs(Math.atan((double) b / a));
        } else if (a <= 0 && b <= 0) {
            return Math.abs(Math.atan((double) b / a)) + Math.PI;
        } else if (a <= 0 && b > 0) {
            return (Math.PI / 2) - Math.abs(Math.atan((double) b / a)) + Math.PI / 2;
        } else {
            return (Math.PI / 2) - Math.abs(Math.atan((double) b / a)) + 4.71238898038469;
        }
    }

    /**
     * Dispatches one prepared tap from the list matching the last key code; index must be below
     * that list's size. tapCallback receives the result and gestureDispatched records that a tap
     * is in flight.
     */
    public void performGesture(final int index) {
        final ArrayList<GestureDescription> volumeGestures;
        if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeGestures = volumeUpGestures;
        } else {
            volumeGestures = volumeDownGestures;
        }
        dispatchGesture(volumeGestures.get(index), tapCallback, null);
        gestureDispatched = true;
    }

    /**
     * Stops a running timer by removing timerRunnable from the handler and re-allowing starts;
     * without noFade it also schedules the fade-out. When no timer runs it does nothing, fade
     * included.
     */
    public void stopTimer(boolean noFade) { // cancels timer runnable
        if (timerRunning) {
            handler.removeCallbacks(timerRunnable);
            if (LOG) Log.d("MotionScroll", "TIMER CANCELLED");
            timerRunning = false;
            canStart = true;
            if (!noFade) fadeOutOverlay();
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-change events are handled, and none while eventsBlocked is set.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED && !eventsBlocked) {
            if (LOG) Log.d("MotionScroll", "getRootInActiveWindow()");
            try {
                // The root node can be unavailable or throw, so both cases end with a null root
                // and the event is ignored.
                rootNode = getRootInActiveWindow();
            } catch (Exception e) {
                rootNode = null;
            }
            if (rootNode != null) {
                try {
                    currentPackage = (String) rootNode.getPackageName();
                } catch (Exception e) {
                    currentPackage = null;
                }
                if (currentPackage != null) {
                    if (LOG) Log.d("MotionScroll", "pkg = " + currentPackage);
                    // Home and whitelist status are worked out before the root node is recycled.
                    isHome = isHomePackage(currentPackage);
                    if (LOG) Log.d("MotionScroll", "isHome = " + isHome);
                    whitelisted = isWhitelisted(currentPackage);
                    if (LOG) Log.d("MotionScroll", "whiteVert = " + whitelisted);
                    try {
                        rootNode.recycle();
                    } catch (Exception e) {
                        rootNode = null;
                    }
                    // A package outside the whitelist removes every overlay, ends recording and
                    // stops timing; a stopped timer remembers its app so it can resume there
                    // later.
                    if (!whitelisted) {
                        removeAllOverlays();
                        if (recording) {
                            stopRecording(false);
                        }
                        if (timerRunning) {
                            if (LOG) Log.d("MotionScroll", "interrupted");
                            stopTimer(false);
                            resumeAppIndex = currentAppIndex;
                            resumeNeeded = true;
                        }
                        // Clearing the index and activation means that returning to any
                        // whitelisted app counts as an app switch and reloads its settings.
                        currentAppIndex = -1;
                        activated = false;
                        activatedLandscape = false;
                    } else {
                        int appIndex = findAppIndex(currentPackage);
                        boolean sameApp;
                        if (appIndex != -1) {
                            // The same app keeps its live fields; only a rotation can still cause
                            // a rebuild below.
                            if (appIndex == currentAppIndex) {
                                if (LOG) Log.d("MotionScroll", "same app: " + appIndex);
                                sameApp = true;
                            } else {
                                // Switching apps stops a running timer and remembers the app it
                                // belonged to.
                                if (timerRunning) {
                                    if (LOG) Log.d("MotionScroll", "interrupted");
                                    stopTimer(false);
                                    resumeAppIndex = currentAppIndex;
                                    resumeNeeded = true;
                                }
                                if (LOG)
                                    Log.d("MotionScroll", "app settings retrieved: " + appIndex);
                                currentAppIndex = appIndex;
                                // Copies the stored settings of this app into the live fields;
                                // from here on, key handling and overlays use this app's values.
                                currentAppSettings = appSettingsList.get(currentAppIndex);

                                clickInterval = currentAppSettings.interval;
                                clickLength = currentAppSettings.len;
                                clickDuration = currentAppSettings.duration;
                                randomRate = currentAppSettings.randomRate;
                                playbackLength = currentAppSettings.playbackLength;
                                playbackRate = currentAppSettings.playbackRate;
                                playbackDuration = currentAppSettings.playbackDuration;
                                playbackNormalDuration = currentAppSettings.playbackNormalDuration;
                                if (LOG)
                                    Log.d("MotionScroll", "playback_normal_duration = " + playbackNormalDuration);
                                playbackLongpressDuration = currentAppSettings.playbackLongpressDuration;
                                if (LOG)
                                    Log.d("MotionScroll", "playback_longpress_duration = " + playbackLongpressDuration);
                                activated = currentAppSettings.activated;
                                activatedLandscape = currentAppSettings.activatedLandscape;
                                hidden = currentAppSettings.hidden;
                                hiddenLandscape = currentAppSettings.hiddenLandscape;
                                panelPosX = currentAppSettings.panelPosition.x;
                                panelPosY = currentAppSettings.panelPosition.y;
                                panelPosXLandscape = currentAppSettings.panelPositionLandscape.x;
                                panelPosYLandscape = currentAppSettings.panelPositionLandscape.y;
                                offsetX = currentAppSettings.offsetX;
                                offsetY = currentAppSettings.offsetY;
                                if (LOG) Log.d("MotionScroll", "offset_y = " + offsetY);
                                offsetXLandscape = currentAppSettings.offsetXLandscape;
                                offsetYLandscape = currentAppSettings.offsetYLandscape;
                                if (LOG) Log.d("MotionScroll", "offset_y_l = " + offsetYLandscape);
                                inRight = currentAppSettings.inRight;
                                inRightLandscape = currentAppSettings.inRightLandscape;
                                panelPosXOld = currentAppSettings.oldX;
                                oldLandscapeX = currentAppSettings.oldLandscapeX;
                                recordMode = currentAppSettings.recordMode;
                                hasRecorded = currentAppSettings.hasRecorded;
                                currentSlot = currentAppSettings.slotIndex;
                                if (LOG) Log.d("MotionScroll", "cur_slot = " + currentSlot);
                                click1PosX = currentAppSettings.click1Position.x;
                                click1PosY = currentAppSettings.click1Position.y;
                                click1PosXLandscape = currentAppSettings.click1PositionLandscape.x;
                                click1PosYLandscape = currentAppSettings.click1PositionLandscape.y;
                                click2Exists = currentAppSettings.click2Exists;
                                click2ExistsLandscape = currentAppSettings.click2ExistsLandscape;
                                click2PosX = currentAppSettings.click2Position.x;
                                click2PosY = currentAppSettings.click2Position.y;
                                click2PosXLandscape = currentAppSettings.click2PositionLandscape.x;
                                click2PosYLandscape = currentAppSettings.click2PositionLandscape.y;
                                click3Exists = currentAppSettings.click3Exists;
                                click3ExistsLandscape = currentAppSettings.click3ExistsLandscape;
                                click3PosX = currentAppSettings.click3Position.x;
                                click3PosY = currentAppSettings.click3Position.y;
                                click3PosXLandscape = currentAppSettings.click3PositionLandscape.x;
                                click3PosYLandscape = currentAppSettings.click3PositionLandscape.y;
                                click4Exists = currentAppSettings.click4Exists;
                                click4ExistsLandscape = currentAppSettings.click4ExistsLandscape;
                                click4PosX = currentAppSettings.click4Position.x;
                                click4PosY = currentAppSettings.click4Position.y;
                                click4PosXLandscape = currentAppSettings.click4PositionLandscape.x;
                                click4PosYLandscape = currentAppSettings.click4PositionLandscape.y;
                                click5Exists = currentAppSettings.click5Exists;
                                click5ExistsLandscape = currentAppSettings.click5ExistsLandscape;
                                click5PosX = currentAppSettings.click5Position.x;
                                click5PosY = currentAppSettings.click5Position.y;
                                click5PosXLandscape = currentAppSettings.click5PositionLandscape.x;
                                click5PosYLandscape = currentAppSettings.click5PositionLandscape.y;
                                click6Exists = currentAppSettings.click6Exists;
                                click6ExistsLandscape = currentAppSettings.click6ExistsLandscape;
                                click6PosX = currentAppSettings.click6Position.x;
                                click6PosY = currentAppSettings.click6Position.y;
                                click6PosXLandscape = currentAppSettings.click6PositionLandscape.x;
                                click6PosYLandscape = currentAppSettings.click6PositionLandscape.y;
                                click7Exists = currentAppSettings.click7Exists;
                                click7ExistsLandscape = currentAppSettings.click7ExistsLandscape;
                                click7PosX = currentAppSettings.click7Position.x;
                                click7PosY = currentAppSettings.click7Position.y;
                                click7PosXLandscape = currentAppSettings.click7PositionLandscape.x;
                                click7PosYLandscape = currentAppSettings.click7PositionLandscape.y;
                                click8Exists = currentAppSettings.click8Exists;
                                click8ExistsLandscape = currentAppSettings.click8ExistsLandscape;
                                click8PosX = currentAppSettings.click8Position.x;
                                click8PosY = currentAppSettings.click8Position.y;
                                click8PosXLandscape = currentAppSettings.click8PositionLandscape.x;
                                click8PosYLandscape = currentAppSettings.click8PositionLandscape.y;
                                click9Exists = currentAppSettings.click9Exists;
                                click9ExistsLandscape = currentAppSettings.click9ExistsLandscape;
                                click9PosX = currentAppSettings.click9Position.x;
                                click9PosY = currentAppSettings.click9Position.y;
                                click9PosXLandscape = currentAppSettings.click9PositionLandscape.x;
                                click9PosYLandscape = currentAppSettings.click9PositionLandscape.y;
                                brightMode = currentAppSettings.brightMode;
                                sameApp = false;
                            }
                        } else {
                            if (timerRunning) {
                                if (LOG) Log.d("MotionScroll", "interrupted");
                                stopTimer(false);
                                resumeAppIndex = currentAppIndex;
                                resumeNeeded = true;
                            }
                            if (LOG) Log.d("MotionScroll", "app setting created: " + numApps);
                            // A package never seen before gets the next free index; numApps is
                            // incremented after the assignment.
                            currentAppIndex = numApps++;
                            currentAppSettings = new AppSettings();
                            appSettingsList.add(currentAppSettings);
                            // New apps start from the named defaults, with playback length 1000
                            // and playback duration 0.
                            clickInterval = defaultInterval;
                            clickLength = defaultLength;
                            clickDuration = defaultDuration;
                            randomRate = defaultRandomRate;
                            playbackLength = 1000;
                            playbackRate = defaultPlaybackInterval;
                            playbackDuration = 0;
                            playbackNormalDuration = defaultNormalDuration;
                            playbackLongpressDuration = defaultLongpressDuration;
                            hidden = false;
                            hiddenLandscape = false;
                            activated = false;
                            activatedLandscape = false;
                            panelPosX = panelMargin;
                            panelPosXLandscape = panelPosX;
                            inRight = false;
                            inRightLandscape = false;
                            // Panel starts above the middle: with height 2280 and panelHeight 449
                            // it is 1140 - 224 - 651 = 265.
                            panelPosY = (height / 2) - panelHeight / 2 - (int) (height / 3.5);
                            panelPosYLandscape = (width / 2) - panelHeight / 2 - (int) (width / 3.5);
                            recordMode = recordSetting;
                            hasRecorded = false;
                            currentSlot = 0;
                            // Target 1 starts centred in both orientations, using the swapped
                            // dimensions for landscape.
                            click1PosX = (width / 2) - gripSize / 2;
                            click1PosY = (height / 2) - gripSize / 2;
                            click1PosXLandscape = (height / 2) - gripSize / 2;
                            click1PosYLandscape = (width / 2) - gripSize / 2;
                            click2Exists = false;
                            click2ExistsLandscape = false;
                            click3Exists = false;
                            click3ExistsLandscape = false;
                            click4Exists = false;
                            click4ExistsLandscape = false;
                            click5Exists = false;
                            click5ExistsLandscape = false;
                            click6Exists = false;
                            click6ExistsLandscape = false;
                            click7Exists = false;
                            click7ExistsLandscape = false;
                            click8Exists = false;
                            click8ExistsLandscape = false;
                            click9Exists = false;
                            click9ExistsLandscape = false;
                            brightMode = brightSetting;
                            // The new settings are copied, named and saved at once, together with
                            // the new app count, so the entry exists on the next start.
                            copyStateToAppSettings();
                            currentAppSettings.packageName = currentPackage;
                            saveAppSettings(currentAppIndex);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("num_apps", numApps);
                            editor.apply();
                            sameApp = false;
                        }
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        int displayWidth = metrics.widthPixels;
                        // Orientation is read from the current display metrics: landscape when the
                        // height is less than the width.
                        boolean newOrientationLandscape = metrics.heightPixels < displayWidth;
                        boolean orientationChanged = false;
                        // A rotation drops all overlays; a running timer survives only when
                        // orientationLock is on.
                        if (newOrientationLandscape != landscape) {
                            if (timerRunning && !orientationLock) {
                                stopTimer(false);
                            }
                            removeAllOverlays();
                            orientationChanged = true;
                        }
                        landscape = newOrientationLandscape;
                        // Overlays are rebuilt only when the app changed or the screen rotated.
                        if (!sameApp || orientationChanged) {
                            if (recording && !orientationLock) {
                                stopRecording(true);
                            }
                            // Resumes an interrupted run when its app comes back without a
                            // rotation, reloading the recording first if none is in memory.
                            if (!orientationChanged && resumeNeeded && currentAppIndex == resumeAppIndex) {
                                if (recordedEvents.size() == 0) {
                                    if (LOG)
                                        Log.d("MotionScroll", "recreating recording: " + currentSlot);
                                    loadRecording(currentAppIndex, currentSlot);
                                }
                                startTimer();
                            } else if (recordMode && (!orientationChanged || !sameApp)) {
                                recordedEvents.clear();
                                if (LOG) Log.d("MotionScroll", "recording invalidated");
                            }
                            // Recorder targets are re-centred after a rotation or when they were
                            // placed for another app.
                            if (!fullRecorder && recordMode && (orientationChanged || currentAppIndex != lastOverlayIndex) && recorderOverlays.size() > 0) {
                                refreshRecorderOverlays();
                            }
                            if (panelView != null) {
                                removeAllOverlays();
                            }
                            showOverlay();
                            // Prepared gestures are dropped because target positions or
                            // orientation may have changed.
                            gestureQueued = false;
                            if (LOG) Log.d("MotionScroll", "gesture invalidated");
                            gesture2Queued = false;
                            if (LOG) Log.d("MotionScroll", "gesture2 invalidated");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering can throw if a receiver was never registered, so those errors are ignored.
        super.onDestroy();
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        // Removes the panel, targets, the first recorder target and the label, stops the timer and
        // releases a held wake lock.
        removeAllOverlays();
        if (recorderOverlays.size() > 0) {
            removeRecorderOverlay(0);
        }
        removeRecorderLabel();
        stopTimer(false);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (LOG) Log.d("MotionScroll", "AccService destroyed");
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Stores the code of every key event, not just volume keys, because startTimer and
        // performGesture later choose between the volume-up and volume-down lists by this value.
        keycode = event.getKeyCode();
        if (LOG) Log.d("MotionScroll", "keycode = " + keycode);
        // Keys are only handled while the panel is active for the current orientation; otherwise
        // they pass to the system.
        if (landscape ? activatedLandscape : activated) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keycode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (LOG) Log.d("MotionScroll", "ACTION_DOWN: VOLUME_UP");
                    // A press during a run ends it instead of starting a new one.
                    if (timerRunning) {
                        endLongPressGesture();
                    } else {
                        int permutations = 5;
                        // A positive interval gives repeated taps; 0 switches to long-press mode
                        // with a single long stroke.
                        if (clickInterval > 0) {
                            clickIntervalEach = clickInterval;
                            longPressActive = false;
                        } else {
                            longPressActive = true;
                            clickIntervalEach = 0;
                        }
                        if (LOG) Log.d("MotionScroll", "click_interval_each = " + clickIntervalEach);
                        // The gesture list is built only when none is queued, so repeated presses
                        // reuse it until an app switch or rotation clears gestureQueued.
                        if (!gestureQueued) {
                            volumeUpGestures.clear();
                            clickPoints.clear();
                            // Random spread applies only to repeated taps, never to a long press.
                            boolean usePermutations = randomRate > 0 && !longPressActive;
                            int ux, uy;
                            if (!landscape) {
                                // The tap point is the target's top-left plus half the target size
                                // plus the offset; with x 491, gripSize 121 and offset 0, ux is
                                // 551.
                                ux = click1PosX + gripSize / 2 + offsetX;
                                uy = click1PosY + offsetY + gripSize / 2;
                            } else {
                                ux = click1PosXLandscape + gripSize / 2 + offsetXLandscape;
                                uy = click1PosYLandscape + offsetYLandscape + gripSize / 2;
                            }
                            // Negative coordinates from negative offsets are clamped to the screen
                            // edge.
                            if (ux < 0) ux = 0;
                            if (uy < 0) uy = 0;
                            if (usePermutations) {
                                // With random spread the exact point is not tapped itself; it only
                                // serves as the centre for the random points below.
                                clickPoints.add(new Point(ux, uy));
                            } else {
                                if (!longPressActive) {
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, clickDuration));
                                    GestureDescription gesture = gestureBuilder.build();
                                    volumeUpGestures.add(gesture);
                                } else {
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    // Long-press mode holds one stroke for 60 000 ms and prepares
                                    // a 20 ms tap at the same point, which endLongPressGesture
                                    // sends to end the hold.
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, 60000L));
                                    GestureDescription gesture = gestureBuilder.build();
                                    volumeUpGestures.add(gesture);
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, 20L));
                                    longPressGesture = gestureBuilder.build();
                                }
                            }
                            if (LOG) Log.d("MotionScroll", "gesture 1 created");
                            if (usePermutations) {
                                // Level 1 or 2 builds 20 random taps, 3 to 5 builds 10, and any
                                // higher level keeps the starting 5.
                                if (permutationLevel <= 2) {
                                    permutations = 20;
                                } else if (permutationLevel <= 5) {
                                    permutations = 10;
                                }
                                if (LOG) Log.d("MotionScroll", "PERMUTATIONS = " + permutations);
                                // Spread width is randomRate percent of gripSize; 50 % of 121
                                // gives 60, so rx falls between x - 30 and x + 29.
                                int range = (int) ((randomRate / 100.0f) * gripSize);
                                for (int j = 0; j < permutations; j++) {
                                    for (int i = 0; i < clickPoints.size(); i++) {
                                        Point point = clickPoints.get(i);
                                        int rx = (int) (Math.random() * range) + (point.x - range / 2);
                                        if (rx < 0) rx = 0;
                                        // Each random point is clamped to the screen, using the
                                        // swapped dimensions in landscape.
                                        if (!landscape) {
                                            if (rx > width - 1) rx = width - 1;
                                        } else {
                                            if (rx > height - 1) rx = height - 1;
                                        }
                                        int ry = point.y - range / 2 + (int) (Math.random() * range);
                                        if (ry < 0) ry = 0;
                                        if (!landscape) {
                                            if (ry > height - 1) ry = height - 1;
                                        } else {
                                            if (ry > width - 1) ry = width - 1;
                                        }
                                        // Skip points that fall onto the panel itself
                                        boolean existsOverlay = false;
                                        if (!landscape) {
                                            if (rx > panelPosX && rx < panelPosX + panelWidth) {
                                                if (ry > panelPosY && ry < panelPosY + panelHeight) {
                                                    existsOverlay = true;
                                                }
                                            }
                                        } else {
                                            if (rx > panelPosXLandscape && rx < panelPosXLandscape + panelWidth) {
                                                if (ry > panelPosYLandscape && ry < panelPosYLandscape + panelHeight) {
                                                    existsOverlay = true;
                                                }
                                            }
                                        }
                                        if (!existsOverlay) {
                                            gestureBuilder = new GestureDescription.Builder();
                                            path = new Path();
                                            path.moveTo(rx, ry);
                                            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, clickDuration));
                                            GestureDescription gesture = gestureBuilder.build();
                                            volumeUpGestures.add(gesture);
                                        }
                                    }
                                }
                            }
                            // The flag keeps this list for later presses until an app switch or
                            // rotation clears it.
                            gestureQueued = true;
                        }
                        // startTimer reads keycode to pick clickLength as the limit.
                        startTimer();
                    }
                    return true;
                } else if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (LOG) Log.d("MotionScroll", "ACTION_DOWN: VOLUME_DOWN");
                    if (timerRunning) {
                        endLongPressGesture();
                    } else if (!landscape && click2Exists || landscape && click2ExistsLandscape) {
                        int permutations = 5;
                        // Volume down takes its interval from playbackRate and its limit later
                        // from playbackLength, but its taps use clickDuration and randomRate like
                        // volume up.
                        if (playbackRate > 0) {
                            clickIntervalEach = playbackRate;
                            longPressActive = false;
                        } else {
                            longPressActive = true;
                            clickIntervalEach = 0;
                        }
                        if (LOG) Log.d("MotionScroll", "click_interval_each = " + clickIntervalEach);
                        // Built from target 2's position in the same way as the volume-up list,
                        // and cached through gesture2Queued.
                        if (!gesture2Queued) {
                            volumeDownGestures.clear();
                            clickPoints.clear();
                            boolean usePermutations = randomRate > 0 && !longPressActive;
                            int ux, uy;
                            if (!landscape) {
                                ux = click2PosX + gripSize / 2 + offsetX;
                                uy = click2PosY + offsetY + gripSize / 2;
                            } else {
                                ux = click2PosXLandscape + gripSize / 2 + offsetXLandscape;
                                uy = click2PosYLandscape + offsetYLandscape + gripSize / 2;
                            }
                            if (ux < 0) ux = 0;
                            if (uy < 0) uy = 0;
                            if (usePermutations) {
                                clickPoints.add(new Point(ux, uy));
                            } else {
                                if (!longPressActive) {
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, clickDuration));
                                    GestureDescription gesture = gestureBuilder.build();
                                    volumeDownGestures.add(gesture);
                                } else {
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, 60000L));
                                    GestureDescription gesture = gestureBuilder.build();
                                    volumeDownGestures.add(gesture);
                                    gestureBuilder = new GestureDescription.Builder();
                                    path = new Path();
                                    path.moveTo(ux, uy);
                                    gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, 20L));
                                    longPressGesture2 = gestureBuilder.build();
                                }
                            }
                            if (LOG) Log.d("MotionScroll", "gesture 2 created");
                            if (usePermutations) {
                                if (permutationLevel <= 2) {
                                    permutations = 20;
                                } else if (permutationLevel <= 5) {
                                    permutations = 10;
                                }
                                if (LOG) Log.d("MotionScroll", "PERMUTATIONS = " + permutations);
                                // Same spread as volume up, based on target 2's point.
                                int range = (int) ((randomRate / 100.0f) * gripSize);
                                for (int j = 0; j < permutations; j++) {
                                    for (int i = 0; i < clickPoints.size(); i++) {
                                        Point point = clickPoints.get(i);
                                        int rx = (int) (Math.random() * range) + (point.x - range / 2);
                                        if (rx < 0) rx = 0;
                                        if (!landscape) {
                                            if (rx > width - 1) rx = width - 1;
                                        } else {
                                            if (rx > height - 1) rx = height - 1;
                                        }
                                        int ry = point.y - range / 2 + (int) (Math.random() * range);
                                        if (ry < 0) ry = 0;
                                        if (!landscape) {
                                            if (ry > height - 1) ry = height - 1;
                                        } else {
                                            if (ry > width - 1) ry = width - 1;
                                        }
                                        // Skip points that fall onto the panel itself
                                        boolean existsOverlay = false;
                                        if (!landscape) {
                                            if (rx > panelPosX && rx < panelPosX + panelWidth) {
                                                if (ry > panelPosY && ry < panelPosY + panelHeight) {
                                                    existsOverlay = true;
                                                }
                                            }
                                        } else {
                                            if (rx > panelPosXLandscape && rx < panelPosXLandscape + panelWidth) {
                                                if (ry > panelPosYLandscape && ry < panelPosYLandscape + panelHeight) {
                                                    existsOverlay = true;
                                                }
                                            }
                                        }
                                        if (!existsOverlay) {
                                            gestureBuilder = new GestureDescription.Builder();
                                            path = new Path();
                                            path.moveTo(rx, ry);
                                            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0L, clickDuration));
                                            GestureDescription gesture = gestureBuilder.build();
                                            volumeDownGestures.add(gesture);
                                        }
                                    }
                                }
                            }
                            // The flag keeps this list until an app switch or rotation.
                            gesture2Queued = true;
                        }
                        // startTimer sees a key code other than volume up, so it uses
                        // playbackLength as the limit.
                        startTimer();
                    }
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keycode == KeyEvent.KEYCODE_VOLUME_UP && LOG)
                    Log.d("MotionScroll", "ACTION_UP: VOLUME_UP");
                if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN && LOG)
                    Log.d("MotionScroll", "ACTION_UP: VOLUME_DOWN");
                if (keycode == KeyEvent.KEYCODE_VOLUME_UP || keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // Releasing the key ends the run unless click-to-end is on; then only a second
                    // press ends it through the key-down path.
                    if (!clickToEnd && timerRunning) {
                        endLongPressGesture();
                    }
                    // Volume key releases are consumed while active so the volume does not change.
                    return true;
                }
            }
        }
        // All other keys, and volume keys while inactive, go on to the system.
        return super.onKeyEvent(event);
    }

    @Override
    public void onServiceConnected() {
        if (LOG) Log.d("MotionScroll", "AccService connected");
        AccessibilityServiceInfo info = getServiceInfo();
        // Interactive windows are needed for getRootInActiveWindow, and key filtering is what
        // makes onKeyEvent receive volume keys.
        info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrovik.replaybutton.ACC_LISTENER_SERVICE");
        // From API 33 a receiver must state its export status; older releases instead get a
        // permission that a sender must hold.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Creates the single exclusion rectangle that PanelImageView fills on layout.
        exclusionRects.add(new Rect());
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        landscape = displayHeight < displayWidth;
        // width and height hold portrait values whatever the starting orientation, so later code
        // can swap them for landscape.
        if (!landscape) {
            width = displayWidth;
            height = displayHeight;
        } else {
            width = displayHeight;
            height = displayWidth;
        }
        if (LOG) Log.d("MotionScroll", "landscape = " + landscape);
        if (LOG) Log.d("MotionScroll", "width = " + width);
        if (LOG) Log.d("MotionScroll", "height = " + height);
        touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
        if (LOG) Log.d("MotionScroll", "touch_slop = " + touchSlop);
        halfWidthStep = width / 10;
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        if (LOG) Log.d("MotionScroll", "volume panel = " + getVolumePanelHeight());
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "tag:");
        tapCallback = new TapGestureCallback(this);
        recordingCallback = new RecordingGestureCallback(this);
        longPressCallback = new LongPressGestureCallback(this);
        longPressEndCallback = new EndGestureCallback(this);
        replayCallback = new EndGestureCallback(this);
        recorderClickCallback = new ClickGestureCallback(this);
        // The whitelist must be loaded before the first window event, which checks it.
        loadWhitelist();
        // loadPreferences sets panelWidth, gripSize, recorderWidth and alpha, and dockedHalfWidth
        // depends on panelWidth, so both must come before createBitmaps.
        loadPreferences();
        dockedHalfWidth = panelWidth / 5;
        createBitmaps(panelWidth, gripSize, recorderWidth, alpha);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The field takes the real bitmap height, which later layout and tap code use.
        panelHeight = panelIcon.getHeight();
        overlayTouchSlop = (panelWidth / 6);
        if (LOG) Log.d("MotionScroll", "overlay_touch_slop = " + overlayTouchSlop);
        panelMargin = (width / 500);
        appSettingsList = new ArrayList<>();
        numApps = prefs.getInt("num_apps", 0);
        if (LOG) Log.d("MotionScroll", "num_apps = " + numApps);
        // Indices run from 0 to num_apps - 1, matching the list positions findAppIndex returns.
        for (int i = 0; i < numApps; i++) {
            appSettingsList.add(loadAppSettings(i));
        }
        // The listener must exist before addRecorderOverlay, which attaches it to both windows.
        recorderTargetTouchListener = new RecorderTargetTouchListener(this);
        // The REC label and the first recorder target are added at connection but hidden, so
        // recording only changes visibility.
        addRecorderLabel();
        if (LOG) Log.d("MotionScroll", "addFullRecorderOverlay()");
        if (recorderLabelLayout != null) {
            recorderLabelLayout.setVisibility(View.GONE);
        }
        addRecorderOverlay();
        if (LOG) Log.d("MotionScroll", "addRecorderOverlay()");
        if (recorderOverlays.size() > 0) {
            RecorderOverlay ro = recorderOverlays.get(0);
            ro.layout.setVisibility(View.GONE);
            ro.hintLayout.setVisibility(View.GONE);
        }
        // Screen-off and configuration changes reach ScreenStateReceiver.
        filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);
        home = getHomePackage();
        // timerRunnable is created last, and startTimer posts whatever it holds, so no run may
        // start before this line.
        timerRunnable = new GestureTimerTask(this);
    }

    /**
     * Starts a run unless one is already going. Counters are reset except when resuming an
     * interrupted run, the limit is taken from the key code, and timerRunnable is posted with no
     * delay to run on the handler's next loop.
     */
    public void startTimer() {
        if (timerRunning == false) {
            if (!resumeNeeded) {
                clickCounter = 0;
                clickCounterB = 0;
            }
            clickLimit = (keycode == KeyEvent.KEYCODE_VOLUME_UP) ? clickLength : playbackLength;
            if (LOG) Log.d("MotionScroll", "click_count = " + clickLimit);
            handler.postDelayed(timerRunnable, 0L);
            if (LOG) Log.d("MotionScroll", "TIMER STARTED");
            timerRunning = true;
            resumeNeeded = false;
            // pendingLongPress starts equal to the long-press flag and pendingStop starts false
            // for each run.
            pendingLongPress = longPressActive;
            pendingStop = false;
        }
    }

    /**
     * Resolves the default home activity and returns its package; it returns an empty string when
     * the result has no activity info.
     */
    String getHomePackage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ActivityInfo activityInfo = getPackageManager().resolveActivity(intent, 0).activityInfo;
        if (activityInfo != null) {
            return activityInfo.packageName;
        }
        return "";
    }

    /**
     * Handles command broadcasts sent to this service; the action is chosen by the "command"
     * string extra.
     */
    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOG) Log.d("MotionScroll", "ACCS: Broadcast received");
            if (intent.getStringExtra("command").equals("configuration_changed")) {
                if (LOG) Log.d("MotionScroll", "command: configuration_changed received");
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int displayWidth = metrics.widthPixels;
                int displayHeight = metrics.heightPixels;
                boolean newOrientationLandscape = displayHeight < displayWidth;
                // Acts only when the portrait width itself changes; a plain rotation of a 1080 x
                // 2280 screen still gives 1080 and is ignored.
                if (!newOrientationLandscape && displayWidth != width || newOrientationLandscape && displayHeight != width) {
                    if (LOG) Log.d("MotionScroll", "screen resolution changed");
                    // After a resolution change every size is worked out again, the bitmaps are
                    // redrawn and the overlay is rebuilt.
                    removeAllOverlays();
                    landscape = displayHeight < displayWidth;
                    if (!landscape) {
                        width = displayWidth;
                        height = displayHeight;
                    } else {
                        width = displayHeight;
                        height = displayWidth;
                    }
                    touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
                    halfWidthStep = width / 10;
                    longPressTimeout = ViewConfiguration.getLongPressTimeout();
                    loadPreferences();
                    dockedHalfWidth = panelWidth / 5;
                    createBitmaps(panelWidth, gripSize, recorderWidth, alpha);
                    panelHeight = panelIcon.getHeight();
                    overlayTouchSlop = (panelWidth / 6);
                    panelMargin = (width / 500);
                    showOverlay();
                }
            } else if (intent.getStringExtra("command").equals("show_overlay")) {
                if (LOG) Log.d("MotionScroll", "command: show_overlay received");
                // Re-adds the REC label and the first recorder target if they are gone, both
                // hidden as at connection.
                addRecorderLabel();
                if (LOG) Log.d("MotionScroll", "addFullRecorderOverlay()");
                if (recorderLabelLayout != null) {
                    recorderLabelLayout.setVisibility(View.GONE);
                }
                if (recorderOverlays.size() == 0) {
                    addRecorderOverlay();
                    if (LOG) Log.d("MotionScroll", "addRecorderOverlay()");
                    RecorderOverlay ro = recorderOverlays.get(0);
                    ro.layout.setVisibility(View.GONE);
                    ro.hintLayout.setVisibility(View.GONE);
                }
            } else if (intent.getStringExtra("command").equals("report")) {
                // Answers with a "ready" message on the activity-side action.
                Intent intent2 = new Intent("com.pelrovik.replaybutton.ACT_LISTENER_SERVICE");
                intent2.putExtra("message", "ready");
                sendBroadcast(intent2);
                if (LOG) Log.d("MotionScroll", "reported back");
            } else if (intent.getStringExtra("command").equals("refresh_values")) {
                if (LOG) Log.d("MotionScroll", "command: refresh_values received");
                // Reloads preferences only; bitmaps keep their old sizes until a graphics refresh.
                loadPreferences();
            } else if (intent.getStringExtra("command").equals("refresh_graphics")) {
                if (LOG) Log.d("MotionScroll", "command: refresh_graphics received");
                // Redraws bitmaps and moves the recorder windows to their stored positions through
                // the shared params object. Existing image views keep their old bitmaps until
                // their images are set again.
                loadPreferences();
                dockedHalfWidth = panelWidth / 5;
                createBitmaps(panelWidth, gripSize, recorderWidth, alpha);
                if (recordMode) {
                    for (int i = 0; i < recorderOverlays.size(); i++) {
                        RecorderOverlay ro = recorderOverlays.get(i);
                        params.y = ro.y;
                        params.x = ro.x;
                        windowManager.updateViewLayout(ro.layout, params);
                        params.x += recorderWidth / 2 + 1;
                        windowManager.updateViewLayout(ro.hintLayout, params);
                    }
                }
                panelHeight = panelIcon.getHeight();
                overlayTouchSlop = (panelWidth / 6);
            } else if (intent.getStringExtra("command").equals("refresh_lists")) {
                if (LOG) Log.d("MotionScroll", "command: refresh_lists received");
                // Reloads the whitelist only; the overlays adjust on the next window change.
                loadWhitelist();
            } else if (intent.getStringExtra("command").equals("refresh_app_setting")) {
                if (LOG) Log.d("MotionScroll", "command: refresh_app_setting received");
                // Replaces the stored settings of one app if the index is valid. The live fields
                // are not touched, so the current app sees the change only after it is loaded
                // again.
                int appIndex = intent.getIntExtra("app_num", 0);
                if (appIndex >= 0 && appIndex < appSettingsList.size()) {
                    appSettingsList.set(appIndex, loadAppSettings(appIndex));
                }
            } else if (intent.getStringExtra("command").equals("deactivate")) {
                if (LOG) Log.d("MotionScroll", "command: deactivate received");
                // Stops the timer without fading and ends recording, saving any recorded events.
                stopTimer(true);
                if (recording) {
                    stopRecording(true);
                }
            } else if (intent.getStringExtra("command").equals("recents")) {
                if (LOG) Log.d("MotionScroll", "command: recents received");
                // Opens the recent apps screen through a global action.
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            } else if (intent.getStringExtra("command").equals("disable")) {
                if (LOG) Log.d("MotionScroll", "command: disable received");
                // Turns the accessibility service off.
                disableSelf();
            }
        }
    }

    /**
     * Forwards configuration changes as a synthetic configuration_changed command, and on screen
     * off stops the timer and ends recording.
     */
    class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                commandReceiver.onReceive(context, new Intent().putExtra("command", "configuration_changed"));
            } else {
                stopTimer(false);
                if (recording) {
                    stopRecording(true);
                }
            }
        }
    }

    /**
     * Snapshot of one app's settings, mirroring the service fields, kept in appSettingsList and
     * saved under that app's index; private fields stay reachable from the outer class.
     */
    class AppSettings {
        boolean click7Exists;
        boolean click7ExistsLandscape;
        private int slotIndex;
        boolean click8Exists;
        boolean click8ExistsLandscape;
        boolean click9Exists;
        boolean click9ExistsLandscape;
        private int playbackLength;
        private boolean activated;
        private int playbackRate;
        private boolean activatedLandscape;
        private boolean hidden;
        private boolean hiddenLandscape;
        private boolean recordMode;
        private int randomRate;
        private boolean hasRecorded;
        private boolean inRight;
        private boolean inRightLandscape;
        private boolean brightMode;
        private int playbackNormalDuration;
        private int playbackLongpressDuration;
        private int oldX;
        private int oldLandscapeX;
        private int duration;
        private int interval;
        private int playbackDuration;
        private int offsetX;
        private int offsetY;
        private int len;
        private int offsetXLandscape;
        private int offsetYLandscape;
        boolean click2Exists;
        boolean click3Exists;
        boolean click2ExistsLandscape;
        boolean click3ExistsLandscape;
        boolean click4Exists;
        boolean click4ExistsLandscape;
        boolean click5Exists;
        boolean click5ExistsLandscape;
        boolean click6Exists;
        boolean click6ExistsLandscape;
        private String packageName;
        Point panelPosition;
        Point panelPositionLandscape;
        Point click1Position;
        Point click1PositionLandscape;
        Point click2Position;
        Point click2PositionLandscape;
        Point click3Position;
        Point click3PositionLandscape;
        Point click4Position;
        Point click4PositionLandscape;
        Point click5Position;
        Point click5PositionLandscape;
        Point click6Position;
        Point click6PositionLandscape;
        Point click7Position;
        Point click7PositionLandscape;
        Point click8Position;
        Point click8PositionLandscape;
        Point click9Position;
        Point click9PositionLandscape;

        /**
         * Starts with an empty package name and every position at the origin; numbers default to 0
         * and flags to false.
         */
        private AppSettings() {
            packageName = "";
            panelPosition = new Point(0, 0);
            panelPositionLandscape = new Point(0, 0);
            click1Position = new Point(0, 0);
            click1PositionLandscape = new Point(0, 0);

            click2Position = new Point(0, 0);
            click2PositionLandscape = new Point(0, 0);

            click3Position = new Point(0, 0);
            click3PositionLandscape = new Point(0, 0);

            click4Position = new Point(0, 0);
            click4PositionLandscape = new Point(0, 0);

            click5Position = new Point(0, 0);
            click5PositionLandscape = new Point(0, 0);

            click6Position = new Point(0, 0);
            click6PositionLandscape = new Point(0, 0);

            click7Position = new Point(0, 0);
            click7PositionLandscape = new Point(0, 0);

            click8Position = new Point(0, 0);
            click8PositionLandscape = new Point(0, 0);

            click9Position = new Point(0, 0);
            click9PositionLandscape = new Point(0, 0);
        }
    }

    /**
     * One recorded step: its type, the delay before it in milliseconds, start and end points,
     * stroke length, and for clicks and swipes a prebuilt gesture.
     */
    class RecordedEvent {
        GestureType type;
        long intervalMs;
        private Point pos;
        private Point endPosition; // end point of a swipe
        int duration;
        GestureDescription gesture;

        /**
         * Blank click at the origin with no gesture; loadRecording fills every field afterwards.
         */
        private RecordedEvent() {
            type = GestureType.CLICK;
            intervalMs = 0L;
            pos = new Point(0, 0);
            endPosition = new Point(0, 0);
        }

        /**
         * Swipe from (x, y) to (endX, endY), with a gesture built by the caller.
         */
        RecordedEvent(long interval, int x, int y, int endX, int endY, int duration, GestureDescription gesture) {
            type = GestureType.SWIPE;
            intervalMs = interval;
            pos = new Point(x, y);
            endPosition = new Point(endX, endY);
            this.duration = duration;
            this.gesture = gesture;
        }

        /**
         * Click at (x, y); the end point stays at the origin.
         */
        RecordedEvent(long interval, int x, int y, int duration, GestureDescription gesture) {
            type = GestureType.CLICK;
            intervalMs = interval;
            pos = new Point(x, y);
            endPosition = new Point(0, 0);
            this.duration = duration;
            this.gesture = gesture;
        }

        /**
         * Event with only a type and delay, such as a back key: duration 100 and no gesture.
         */
        RecordedEvent(GestureType type, long interval) {
            this.type = type;
            intervalMs = interval;
            pos = new Point(0, 0);
            endPosition = new Point(0, 0);
            duration = 100;
            gesture = null;
        }
    }

    /**
     * Ordinals are stored in preferences, so the order of these constants must stay fixed.
     */
    enum GestureType {CLICK, SWIPE, BACK_KEY}

    /**
     * Holds the two windows of one recorder target: x and y are the main window's corner, and the
     * hint window always sits recorderWidth / 2 + 1 pixels to its right.
     */
    class RecorderOverlay {
        int x;
        int y;
        boolean selected;
        ImageView view;
        ImageView hintView;
        LinearLayout layout;
        LinearLayout hintLayout;

        private RecorderOverlay(int x, int y, ImageView view, ImageView hintView, LinearLayout layout, LinearLayout hintLayout) {
            this.x = x;
            this.y = y;
            selected = false;
            this.view = view;
            this.hintView = hintView;
            this.layout = layout;
            this.hintLayout = hintLayout;
        }
    }

    /**
     * Image view for the panel that, after each layout, records its bounds as the area where
     * system edge gestures are excluded.
     */
    private class PanelImageView extends ImageView {

        public PanelImageView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Writes the layout bounds into the single shared rectangle at index 0 of
            // exclusionRects.
            rect = exclusionRects.get(0);
            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;
            // Keep system back gestures from stealing touches on the panel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Gesture exclusion exists from API 29 only; on older releases the rectangle is
                // updated but never passed on.
                setSystemGestureExclusionRects(exclusionRects);
                if (LOG) Log.d("MotionScroll", "exclusionList set: " + String.valueOf(exclusionRects));
            }
        }
    }

}
