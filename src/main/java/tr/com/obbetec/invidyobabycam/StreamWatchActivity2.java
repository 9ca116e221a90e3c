package tr.com.obbetec.invidyobabycam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.appsee.Appsee;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import tr.com.obbetec.core.model.Camera2;
import tr.com.obbetec.core.model.PersonEvent;
import tr.com.obbetec.core.model.Recording;
import tr.com.obbetec.core.util.Logger;
import tr.com.obbetec.core.util.ResponseParser;
import tr.com.obbetec.core.util.ServerConstants;
import tr.com.obbetec.core.util.VmsClient;
import tr.com.obbetec.invidyobabycam.adapters.EventListAdapter;
import tr.com.obbetec.invidyobabycam.util.ImageLoader;
import tr.com.obbetec.invidyobabycam.timepicker.RadialPickerLayout;
import tr.com.obbetec.invidyobabycam.views.CustomListView;
import tr.com.obbetec.invidyobabycam.views.EventCountView;
import tr.com.obbetec.invidyobabycam.views.ListPager;
import tr.com.obbetec.invidyobabycam.views.RoundedImageView;

/**
 * Several members used below are not declared in this class and so are inherited: startLoginCheck,
 * addTask, removeTask, getPage, setPage, hideSystemUi, showActionBar, hideActionBar,
 * getScreenWidth, getScreenHeight, immersiveFlags, notificationStreamId and eventId. The activity
 * is locked to portrait in onCreate and switches to landscape only for full-screen video.
 */
public class StreamWatchActivity2 extends SocialLoginBase {

    /**
     * Alpha given to face thumbnails that are dimmed while a face's video panel is open, or that
     * are marked as selected for labelling. Setting alpha back to 1 restores them.
     */
    public static float disabledAlpha = 0.3f;

    /**
     * Holds the response of the push-to-talk POST while the post thread runs. PttRecordThread sets
     * it back to null when talking ends.
     */
    static HttpResponse httpResponse;

    /**
     * A page of last-seen faces shorter than this size marks allFacesLoaded, which stops further
     * load-more requests. For example, a page of 12 faces ends paging, while a page of 30 allows
     * another request.
     */
    private static int facePageSize = 30;
    /**
     * Last thumbnail that showFaces added. The faces scroll listener starts a load-more once this
     * view becomes visible.
     */
    private View lastFaceView;
    ProgressDialog progressDialog;
    private TextView environmentTab;
    private TextView eventsTab;
    private TextView facesTab;
    GridLayout facesGrid;
    Button buyFaceButton;
    ImageButton fullScreenButton;
    ImageButton micButton;
    ImageButton turnOffButton;
    ImageButton flashButton;
    ImageButton settingsButton;
    ImageButton micButtonLand;
    ImageButton fullScreenButtonLand;
    ImageButton turnOffButtonLand;
    ImageButton flashButtonLand;
    ImageButton settingsButtonLand;
    ImageButton liveHeaderNext;
    ImageButton liveHeaderPrev;
    /**
     * At most one live and one event player thread exist at a time. startPlayback stops the
     * previous thread of the same kind before it stores a new one, and onPause, onDestroy and
     * onBackPressed stop both.
     */
    StreamPlayerThread liveThread;
    StreamPlayerThread eventThread;
    /**
     * The full-screen button of the event row that is currently full screen. onBackPressed passes
     * it back to exitEventFullScreen so that the same row can be restored.
     */
    View fullScreenEventView;
    ListPager<Recording> eventListPager;
    public List<Recording> events;
    public Map<VmsClient.EventType, Integer> eventCounts;
    Camera2 currentCamera;
    /**
     * Resource returned when live streaming starts. Its playlist URI feeds the player, and a
     * non-blank audio URI enables the mic buttons and is the target of push-to-talk uploads.
     */
    Recording pttResource;
    /**
     * Resource returned when an event recording starts streaming. Its playlist URI is what
     * StreamStartRunnable plays for event threads.
     */
    Recording eventPlayResource;
    RelativeLayout videoLayout;
    public RelativeLayout buyMenu;
    RelativeLayout motionCountsView;
    ScrollView facesScrollView;
    /**
     * Set in onPause and onDestroy and cleared in onCreate and onResume. VisualsRefreshRunnable
     * checks it between steps and gives up once the activity is gone.
     */
    boolean destroyed = false;
    /**
     * Video height is computed as width * aspectMultiplier / aspectDivisor. A 1080 px wide screen
     * gives 810 px at 4:3 and 1080*9/16 = 607 px (integer division) at 16:9.
     */
    int aspectDivisor = 4;
    int aspectMultiplier = 3;
    /**
     * Full-screen state: -1 means none, 0 means the live header, and any other value is the list
     * position of the event row shown full screen. onBackPressed dispatches on this value.
     */
    public int fullScreenPosition = -1;
    /**
     * List position of the event row that was last tapped to play. The scroll listener interrupts
     * the event thread once this position scrolls outside the visible range.
     */
    public int selectedPosition = -1;
    /**
     * Every page of last-seen faces loaded so far. An update reload uses its size to fetch the
     * same number of faces again.
     */
    public List<PersonEvent> allFaces = new ArrayList<>();
    /**
     * Persons who already have a name. FaceEditDialog offers them as targets for labelling, and an
     * empty list makes the dialog show the name field at once.
     */
    public List<PersonEvent> labeledPersons = new ArrayList<>();
    /**
     * Other events of the person whose face panel is open. The panel's next button steps through
     * this list using faceEventIndex.
     */
    public List<PersonEvent> faceEvents = new ArrayList<>();
    /**
     * Set once the faces button has been pressed. Until then the faces scroll view swallows
     * touches and load-more is not triggered.
     */
    Boolean facesViewActive = false;
    Boolean loadingMoreFaces = false;
    /**
     * Becomes true when a page returns fewer than facePageSize faces, or when a request fails.
     */
    Boolean allFacesLoaded = false;
    /**
     * True while a video panel is inserted into the faces grid. Taps and long presses on faces
     * change meaning while it is open.
     */
    Boolean eventPanelOpen = false;
    /**
     * True while at least one unrecognised face is selected for labelling. Taps then toggle
     * selection instead of opening a video panel.
     */
    Boolean faceSelectMode = false;
    /**
     * Next page index for face loading. It is incremented on every init or load-more request, but
     * not on update.
     */
    private int facePage = 0;
    /**
     * Index into faceEvents of the event currently playing in the face panel. clearFaceSelection
     * resets it to 0.
     */
    private int faceEventIndex = 0;
    /**
     * Thumbnails chosen for labelling, or the thumbnail whose panel is open. FaceEditDialog shows
     * their bitmaps, and LabelTask sends the ids of their resources.
     */
    List<RoundedImageView> selectedFaceViews = new ArrayList<>(1);
    /**
     * True while VisualsRefreshRunnable runs. A blocking refreshAll polls this flag until it
     * clears.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * loadNotificationStream waits until NotificationStreamTask clears this flag. Every exit path
     * of that task clears it.
     */
    private final AtomicBoolean notificationLoading = new AtomicBoolean(false);
    /**
     * prepareVisuals waits on this flag while CameraListLoader fetches the camera list.
     */
    private final AtomicBoolean camerasLoading = new AtomicBoolean(false);
    /**
     * Set by the refreshAll call in onCreate. The first onResume after creation then skips its own
     * refresh instead of running a second one at the same moment.
     */
    private final AtomicBoolean skipNextRefresh = new AtomicBoolean(false);
    /**
     * Shared by the portrait and landscape settings buttons. It passes the camera and the
     * orientation ("port" or "land") to the settings screen; a view matching neither button leaves
     * the orientation empty and the tracked button name null.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(StreamWatchActivity2.this, CameraSettingsActivity.class);
            String button = null;
            String orientation = "";
            if (v.getId() == settingsButton.getId()) {
                orientation = "port";
                button = "settingsButton";
            } else if (v.getId() == settingsButtonLand.getId()) {
                orientation = "land";
                button = "settingsButtonLand";
            }
            InvidyoStreamingServerApplication.trackEvent("StreamWatch", button, "Settings Activity called");
            Bundle args = new Bundle();
            args.putSerializable("currentResource", currentCamera);
            args.putString("orientation", orientation);
            intent.putExtras(args);
            StreamWatchActivity2.this.startActivity(intent);
        }
    };
    // Push-to-talk on the portrait mic button; talking stops when the finger leaves the button
    View.OnTouchListener pttTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.logDebug("PTT", "PTT Touched");
            // The hit rectangle is in the parent's coordinates while event coordinates are
            // relative to the view. Adding left and top puts the touch point into the same
            // coordinates for the contains check on a move.
            v.getHitRect(hitRect);
            float touchX = event.getX() + hitRect.left;
            float touchY = event.getY() + hitRect.top;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Talking starts only when live streaming returned a non-blank audio URI.
                    // Otherwise a press does nothing but the logging.
                    if (pttResource != null && pttResource.getAudioUri() != null && !pttResource.getAudioUri().trim().isEmpty()) {
                        // The flag is set before the recording thread starts because that thread's
                        // loop runs only while the flag is true.
                        pttActive.set(true);
                        new PttRecordThread().start();
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButton", "Ptt is ON");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Clearing the flag ends the read loop in PttRecordThread. That thread then
                    // closes the pipe, aborts the POST and unmutes the music stream.
                    pttActive.set(false);
                    InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButton", "Ptt is OFF");
                    Logger.logDebug("PTT", "PTT Touched OFF");
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging the finger off the button stops talking even though the finger is
                    // still down. A later ACTION_UP clears the flag again, which has no further
                    // effect.
                    if (!hitRect.contains((int) touchX, (int) touchY)) {
                        v.setPadding(0, 0, 0, 0);
                        ((ImageButton) v).setScaleType(ImageView.ScaleType.CENTER);
                        pttActive.set(false);
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButtonLand", "Ptt is OFF");
                        Logger.logDebug("PTT", "PTT Touched OFF");
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs after this listener.
            return false;
        }
    };
    // Hit rectangle of the touched ptt button, used to detect moves outside of it
    final Rect hitRect = new Rect();
    // Push-to-talk on the landscape mic button, with press scaling
    View.OnTouchListener pttLandTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.logDebug("PTT", "PTT Touched");
            v.getHitRect(hitRect);
            float touchX = event.getX() + hitRect.left;
            float touchY = event.getY() + hitRect.top;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The pressed look adds padding of one sixth of the button height on every
                    // side and stretches the icon into the smaller area. A 60 px button gets 10 px
                    // of padding on each side.
                    v.setPadding(v.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6, v.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6, v
                            .getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6, v.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6);
                    ((ImageButton) v).setScaleType(ImageView.ScaleType.FIT_XY);
                    if (pttResource != null && pttResource.getAudioUri() != null && !pttResource.getAudioUri().trim().isEmpty()) {
                        pttActive.set(true);
                        new PttRecordThread().start();
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButtonLand", "Ptt is ON");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPadding(0, 0, 0, 0);
                    ((ImageButton) v).setScaleType(ImageView.ScaleType.CENTER);
                    pttActive.set(false);
                    InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButtonLand", "Ptt is OFF");
                    Logger.logDebug("PTT", "PTT Touched end");
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!hitRect.contains((int) touchX, (int) touchY)) {
                        v.setPadding(0, 0, 0, 0);
                        ((ImageButton) v).setScaleType(ImageView.ScaleType.CENTER);
                        pttActive.set(false);
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", "pttButtonLand", "Ptt is OFF");
                        Logger.logDebug("PTT", "PTT Touched end");
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * One listener instance serves both flash buttons; it tells them apart by view id.
     */
    View.OnClickListener flashClickListener = new FlashClickListener();
    View.OnClickListener powerClickListener = new PowerClickListener();
    /**
     * Shared between the push-to-talk touch listeners, which set and clear it, and
     * PttRecordThread, which loops while it is true.
     */
    final AtomicBoolean pttActive = new AtomicBoolean(false);
    /**
     * Stays null until setupEventList runs after the first background refresh. refreshEventGraphs
     * treats a null adapter as a reason to refresh.
     */
    EventListAdapter eventAdapter = null;

    /**
     * Stops both player threads, which also asks the server to stop their streams, and sets
     * destroyed so that a running refresh abandons its work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (liveThread != null) {
            stopThread(liveThread);
        } else {
            Logger.logError("Streamer", "LIVE THREAD IS NULL");
        }
        if (eventThread != null) {
            stopThread(eventThread);
        } else {
            Logger.logError("Streamer", "EVENT THREAD IS NULL");
        }
        Logger.logInfo("Streamer", "Streamwatch destroy");
        destroyed = true;
    }

    /**
     * Playback does not survive a pause. onResume starts it again through refreshAll, whose UI
     * step calls updateLiveHeader(false), which calls startPlayback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("Streamer", "Streamwatch pause");
        if (liveThread != null) {
            stopThread(liveThread);
        }
        if (eventThread != null) {
            stopThread(eventThread);
        }
        destroyed = true;
    }

    /**
     * destroyed is cleared before anything else so that a refresh started here is not aborted at
     * once.
     */
    @Override
    public void onResume() {
        destroyed = false;
        Logger.logInfo("Streamer", "Streamwatch2 onResume");
        super.onResume();
        startLoginCheck();
        if (currentCamera != null) {
            // Right after onCreate this call returns early, because skipNextRefresh was set by the
            // refresh already started there.
            refreshAll(false, false, true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InvidyoStreamingServerApplication.getAppContext());
            // Records the time of the last watch per camera under "lastWatch" plus the serial.
            // commit writes synchronously on this thread.
            prefs.edit().putLong("lastWatch" + currentCamera.getSerial(), System.currentTimeMillis()).commit();
            getWindow().setBackgroundDrawableResource(R.color.white);
        }
    }

    /**
     * Chooses between the live video surface and a snapshot image, depending on whether the camera
     * is online with another device identifier and not closed. The chosen state also sets the
     * header colours and text. With fromCreate true, only visibility, colours and text change: no
     * playback starts and no snapshot loads.
     */
    private void updateLiveHeader(final boolean fromCreate) {
        // Live header text changes
        if (currentCamera != null) {
            String headerText = currentCamera.getName();
            if (currentCamera.isOnlineElsewhere(InvidyoStreamingServerApplication.getUniqueIdentifier()) && !currentCamera.isClosed()) {
                headerText += this.getResources().getString(R.string.live_page_live);
                findViewById(R.id.header_no_video_view).setVisibility(View.GONE);
                findViewById(R.id.header_video_view).setVisibility(View.VISIBLE);
                findViewById(R.id.live_header_top).setBackgroundColor(this.getResources().getColor(R.color.invidyoRose));
                liveHeaderPrev.setBackgroundColor(this.getResources().getColor(R.color.invidyoRose));
                liveHeaderNext.setBackgroundColor(this.getResources().getColor(R.color.invidyoRose));
                if (!fromCreate) {
                    Logger.logInfo("Streamer", "Play if live playing: " + headerText);
                    // A null recording makes startPlayback replace the live thread rather than the
                    // event thread.
                    startPlayback(null, (SurfaceView) findViewById(R.id.header_video_view), ForceMode.DONT_FORCE);
                }
            } else {
                Logger.logInfo("Streamer", "Play if live NOT playing: " + headerText);
                findViewById(R.id.header_no_video_view).setVisibility(View.VISIBLE);
                findViewById(R.id.header_video_view).setVisibility(View.GONE);
                // A closed camera gets the closed message; otherwise the layout's own text stays
                // in place.
                if (currentCamera.isClosed()) {
                    ((TextView) findViewById(R.id.noVideoTextView)).setText(getText(R.string.no_live_video_closed));
                }
                findViewById(R.id.streamloaderimage).setVisibility(View.GONE);
                ImageButton replayButton = (ImageButton) findViewById(R.id.replay_button);
                if (replayButton != null) {
                    replayButton.setVisibility(View.GONE);
                }
                if (!fromCreate) {
                    // The snapshot path is appended to the server's base path.
                    new ImageLoader(getApplicationContext()).displayImage("https://www.streaming-host.example/vms/" + currentCamera.getSnapshotUri(),
                            (ImageView) findViewById(R.id.header_no_video_view_snapshot), null);
                }
                findViewById(R.id.live_header_top).setBackgroundColor(this.getResources().getColor(R.color.invidyoMidGrey));
                liveHeaderPrev.setBackgroundColor(this.getResources().getColor(R.color.invidyoMidGrey));
                liveHeaderNext.setBackgroundColor(this.getResources().getColor(R.color.invidyoMidGrey));
            }
            ((TextView) findViewById(R.id.live_header_text)).setText(headerText);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Teardown order matters here. stopped is set first so the player callbacks and
     * StreamStartRunnable see it and do not restart playback. reset and release swallow exceptions
     * because the player may already be released by an earlier stop. Then the loader thread is
     * stopped, the surface callback is detached, and the thread is interrupted. Finally the server
     * is told to stop the stream.
     */
    private void stopThread(final StreamPlayerThread playerThread) {
        Logger.logInfo("Streamer", "Stopping playing for thread: " + playerThread.toString());
        if (playerThread != null) {
            playerThread.stopped = true;
            try {
                playerThread.player.reset();
            } catch (Exception ex) {
            }
            try {
                playerThread.player.release();
            } catch (Exception ex) {
            }
            if (playerThread.loader != null) {
                playerThread.loader.stopped = true;
                playerThread.loader.interrupt();
            }
            // Detaching the callback keeps later surface events from calling setDisplay on the
            // released player.
            playerThread.videoView.getHolder().removeCallback(playerThread);
            if (!playerThread.isInterrupted()) {
                playerThread.interrupt();
            }
            // The server call runs on a new thread because stopThread is often called from the UI
            // thread. A live thread has no recording, so the current camera is reported instead.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (playerThread.resource != null) {
                        logPlayback(playerThread.resource);
                    } else {
                        logPlayback(currentCamera);
                    }
                }
            }).start();
        }
    }

    /**
     * A null recording starts live video into liveThread; anything else starts that recording into
     * eventThread. Each call first stops the previous thread of the same kind, so each kind has at
     * most one thread. forceRemoteRtsp applies only to live starts: event starts always use
     * DONT_FORCE.
     */
    private void startPlayback(final Recording recording, final SurfaceView videoView, final ForceMode forceRemoteRtsp) {
        // The replay button is looked up in the surface's parent, so each row or header hides its
        // own button.
        ImageButton replayButton = (ImageButton) ((View) videoView.getParent()).findViewById(R.id.replay_button);
        if (replayButton != null) {
            replayButton.setVisibility(View.GONE);
        }
        // A fresh player is created on every start because stopThread releases the previous one.
        final MediaPlayer mediaPlayer = new MediaPlayer();
        if (recording == null) {
            Logger.logInfo("Streamer", "PLAY called for live");
            if (liveThread != null) {
                stopThread(liveThread);
            }
            liveThread = new StreamPlayerThread(null, videoView, null, mediaPlayer, forceRemoteRtsp);
            Logger.logInfo("Streamer", "Starting playing for thread LIVE: " + liveThread.toString());
            liveThread.start();
        } else {
            Logger.logInfo("Streamer", "PLAY called for event");
            if (eventThread != null) {
                stopThread(eventThread);
            }
            // The seek bar is only passed in when eventSeekBarEnabled is set. Otherwise the player thread
            // gets null and skips progress updates.
            eventThread = new StreamPlayerThread(recording, videoView, ServerConstants.eventSeekBarEnabled ? (SeekBar) ((View) videoView.getParent()).findViewById(R.id.seekBar_Row) : null, mediaPlayer, ForceMode
                    .DONT_FORCE);
            Logger.logInfo("Streamer", "Starting playing for thread EVENT: " + eventThread.toString());
            eventThread.start();
        }
    }

    /**
     * The back button first leaves full screen. It leaves the screen only when nothing is full
     * screen: the two players are stopped, the camera list opens and this activity finishes. A
     * positive fullScreenPosition means an event row is full screen.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenPosition == 0) {
            exitFullScreen();
        } else if (-1 == fullScreenPosition) {
            if (liveThread != null) {
                stopThread(liveThread);
            }
            if (eventThread != null) {
                stopThread(eventThread);
            }
            startActivity(new Intent(this, StreamListActivity.class));
            StreamWatchActivity2.this.finish();
        } else {
            exitEventFullScreen(fullScreenEventView, fullScreenPosition);
        }
    }

    /**
     * Starts a thread that runs PlaybackRunnable, which calls VmsClient.stopStreaming on the
     * resource. A null resource is ignored.
     */
    private void logPlayback(final Recording playingResource) {
        if (playingResource != null) {
            new Thread(new PlaybackRunnable(playingResource)).start();
        }
    }

    /**
     * fromCreate sets skipNextRefresh; the next call without fromCreate consumes that flag and
     * returns. For example, onCreate calls refreshAll(true, …), the following onResume returns
     * early, and later resumes refresh normally. updateVisuals disables the control buttons until
     * prepareVisuals re-enables them. blocking makes the calling thread wait until the refresh
     * clears its flag.
     */
    public void refreshAll(boolean fromCreate, boolean blocking, boolean updateVisuals) {
        if (fromCreate) {
            skipNextRefresh.set(true);
        } else if (skipNextRefresh.get()) {
            skipNextRefresh.set(false);
            return;
        }
        if (updateVisuals) {
            flashButton.setEnabled(false);
            flashButtonLand.setEnabled(false);
            settingsButton.setEnabled(false);
            settingsButtonLand.setEnabled(false);
            turnOffButton.setEnabled(false);
            turnOffButtonLand.setEnabled(false);
            fullScreenButton.setEnabled(false);
            fullScreenButtonLand.setEnabled(false);
        }
        refreshing.set(true);
        // The runnable receives the activity so that it can hold it through a weak reference.
        new Thread(new VisualsRefreshRunnable(updateVisuals, this)).start();
        if (ServerConstants.enableFlash && currentCamera != null) {
            // The initial face list loads only when enableFlash is set and a camera is known.
            new FaceListTask("init").execute();
        }
        // Waits by polling, sleeping pollIntervalMs between checks. With a negative interval the
        // loop spins without sleeping. An interrupt ends the wait early.
        while (blocking && refreshing.get()) {
            try {
                if (ServerConstants.pollIntervalMs > -1L) {
                    Thread.sleep(ServerConstants.pollIntervalMs);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Uses the list shared with StreamListActivity. The current camera needs an index of at least
     * 1 to have a predecessor. The target camera is marked with type "s", opened in a new instance
     * of this activity, and this instance finishes with a slide-from-left transition.
     */
    private void previousCamera() {
        Intent intent = new Intent(StreamWatchActivity2.this, StreamWatchActivity2.class);
        if (StreamListActivity.streamList != null) {
            int index = StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera);
            if (index >= 1) {
                Camera2 prev = StreamListActivity.streamList.get(index - 1);
                if (prev != null) {
                    prev.setType("s");
                    InvidyoStreamingServerApplication.trackEvent("StreamWatch", "prevCam", "Switch to previous cam: " + prev.getName());
                    Bundle args = new Bundle();
                    args.putSerializable("currentResource", prev);
                    intent.putExtras(args);
                    startActivity(intent);
                    StreamWatchActivity2.this.finish();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                }
            }
        }
    }

    private void nextCamera() {
        Intent intent = new Intent(StreamWatchActivity2.this, StreamWatchActivity2.class);
        if (StreamListActivity.streamList != null) {
            int index = StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera);
            // A successor exists only up to index size - 2. For example, in a list of 5 the camera
            // at index 3 can move to 4, but the one at 4 cannot.
            if (index <= StreamListActivity.streamList.size() - 2) {
                Camera2 next = StreamListActivity.streamList.get(index + 1);
                if (next != null) {
                    next.setType("s");
                    InvidyoStreamingServerApplication.trackEvent("StreamWatch", "nextCam", "Switch to next cam: " + next.getName());
                    Bundle args = new Bundle();
                    args.putSerializable("currentResource", next);
                    intent.putExtras(args);
                    startActivity(intent);
                    StreamWatchActivity2.this.finish();
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        }
    }

    /**
     * The order of steps matters. The theme is set before super.onCreate. The camera is read next,
     * then the layout is set, because the later calls look up views. The notification lookup runs
     * before any visuals because it can replace currentCamera or leave the screen. refreshAll then
     * starts the background load that later calls prepareVisuals(false).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        // The theme must be applied before super.onCreate and setContentView for it to take effect
        // on this window.
        setTheme(R.style.Theme_FullScreenLight);
        super.onCreate(savedInstanceState);
        Logger.logInfo("Streamer", "StreamWatch2 onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hideSystemUi();
        Logger.logInfo("Streamer", "StreamWatch create 1");
        final Bundle extras = this.getIntent().getExtras();
        // Intent extras win over saved state. Extras without the key leave currentCamera null, and
        // the notification lookup may still set it.
        if (extras != null) {
            currentCamera = (Camera2) extras.getSerializable("currentResource");
        } else if (savedInstanceState != null) {
            final Serializable saved = savedInstanceState.getSerializable("currentResource");
            if (saved != null) {
                currentCamera = (Camera2) saved;
            }
        }
        if (currentCamera != null) {
            // One model name selects 16:9 and every other model uses 4:3. A camera set later by
            // the notification lookup keeps these defaults until VisualsRefreshRunnable recomputes
            // the ratio.
            if ("InvidyoCam".equals(currentCamera.getModel())) {
                aspectDivisor = 16;
                aspectMultiplier = 9;
            } else {
                aspectDivisor = 4;
                aspectMultiplier = 3;
            }
        }
        this.setContentView(R.layout.activity_streamwatch2);
        // This call blocks until the notification lookup is finished. That lookup may replace
        // currentCamera, or it may open the camera list and finish this activity.
        loadNotificationStream();
        // With fromCreate true, prepareVisuals neither loads the camera list nor builds the list
        // pager. The full setup comes after the background refresh.
        prepareVisuals(true);
        updateLiveHeader(true);
        refreshAll(true, false, true);
        setupDrawer();
        if (savedInstanceState != null) {
            Integer scrollPos = savedInstanceState.getInt("scrollPos");
            if (scrollPos != null && eventListPager != null && eventListPager.getListView() != null) {
                eventListPager.getListView().setSelectionFromTop(scrollPos, 0);
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The calling thread, which is the UI thread when called from onCreate, waits by polling until
     * NotificationStreamTask clears the flag. An interrupt is logged but does not end the wait.
     */
    private void loadNotificationStream() {
        notificationLoading.set(true);
        // The thread pool executor is used so that the task is not queued behind other AsyncTasks
        // on the default serial executor.
        addTask(new NotificationStreamTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        while (notificationLoading.get()) {
            try {
                if (ServerConstants.pollIntervalMs > -1L) {
                    Thread.sleep(ServerConstants.pollIntervalMs);
                }
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Builds or rebuilds the whole screen around the current data: it places the counts header,
     * sizes the video area, wires listeners, sets up button states and may trigger landscape mode.
     * If the shared camera list is missing on a refresh, it is loaded first while this thread
     * waits. The method runs again after every background refresh, so its steps must tolerate
     * repetition.
     */
    private void prepareVisuals(boolean fromCreate) {
        Logger.logInfo("Streamer", "Prepare visual 1");
        if (StreamListActivity.streamList == null && !fromCreate) {
            // CameraListLoader clears this flag when it finishes, whether or not the fetch
            // succeeded.
            camerasLoading.set(true);
            new CameraListLoader().start();
            while (camerasLoading.get()) {
                try {
                    if (ServerConstants.pollIntervalMs > -1L) {
                        Thread.sleep(ServerConstants.pollIntervalMs);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        Logger.logInfo("Streamer", "Prepare visual 2");
        // The list pager is only built on a refresh. On first creation eventListPager stays null
        // until the background refresh calls prepareVisuals(false).
        if (!fromCreate) {
            eventListPager = new ListPager<Recording>(this);
            eventListPager.scrollLoadDisabled = true;
            CustomListView listView = (CustomListView) this.findViewById(R.id.event_list_view);
            listView.setActivity(this);
            this.eventListPager.setListView(listView);
        }
        // Sub header where motion event counters displayed
        final LayoutInflater inflater = getLayoutInflater();
        // The header is inflated against the parent it will join, with attachToRoot false. This
        // gives it layout params of the right type: the list when there are events, and swipeView
        // otherwise.
        RelativeLayout headerView = (RelativeLayout) inflater.inflate(R.layout.live_video_header_fragment,
                (this.eventListPager != null && events != null && events.size() != 0) ? this.eventListPager.getListView() : (ViewGroup) findViewById(R.id.swipeView), false);
        // If there are events, add view to first position of list header
        if (events != null && events.size() != 0) {
            // Just to remove current headers
            if (((RelativeLayout) findViewById(R.id.swipeView)).getChildCount() > 1) {
                ((RelativeLayout) findViewById(R.id.swipeView)).removeViewAt(1);
            }
            // The list view outlives the pager rebuilt on each refresh. Checking the header count
            // keeps the header from being added to it twice.
            if (this.eventListPager.getListView().getHeaderViewsCount() < 1) {
                this.eventListPager.getListView().addHeaderView(headerView);
            }
        } else {
            // Just to remove current headers
            if (((RelativeLayout) findViewById(R.id.swipeView)).getChildCount() > 1) {
                ((RelativeLayout) findViewById(R.id.swipeView)).removeViewAt(1);
            }
            ((RelativeLayout) findViewById(R.id.swipeView)).addView(headerView);
        }
        // Marks the snapshot image as sensitive for the Appsee SDK when that SDK is enabled.
        if (ServerConstants.appseeEnabled) {
            Appsee.markViewAsSensitive(findViewById(R.id.header_no_video_view_snapshot));
        }
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        buyMenu = (RelativeLayout) findViewById(R.id.buyMenu);
        environmentTab = (TextView) findViewById(R.id.environmentTab);
        eventsTab = (TextView) findViewById(R.id.eventsTab);
        facesTab = (TextView) findViewById(R.id.facesTab);
        facesGrid = (GridLayout) findViewById(R.id.facesGridLayout);
        facesScrollView = (ScrollView) findViewById(R.id.facesScrollView);
        buyFaceButton = (Button) findViewById(R.id.buyFaceButton);
        // The video area spans the screen width, and its height follows the aspect ratio. For
        // example, 1080 wide at 4:3 gives 810 high.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        lp.width = getScreenWidth();
        lp.height = lp.width * aspectMultiplier / aspectDivisor;
        videoLayout.setLayoutParams(lp);
        // Setup internal swipes for cameras
        videoLayout.setOnTouchListener(new OnTouchListener() {
            // Gesture state kept across the events of one touch sequence: where the touch went
            // down and its last vertical position.
            int downX, upX, lastY, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                try {
                    // A down event is consumed to receive the rest of the gesture. Move events are
                    // left unconsumed so the list can still scroll.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = (int) event.getX();
                        downY = (int) event.getY();
                    } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            lastY = (int) event.getY();
                        }
                        consumed = false;
                    } else {
                        upX = (int) event.getX();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            lastY = (int) event.getY();
                        }
                        // More than 100 px of horizontal travel counts as a swipe. For example,
                        // going down at x = 300 and up at x = 450 gives +150, which switches to
                        // the previous camera; -150 would switch to the next camera.
                        if (upX - downX > 100) {
                            swipeToPrevious();
                        } else if (upX - downX < -100) {
                            swipeToNext();
                        }
                        // A cancel means another view took the gesture over. Only then is
                        // eventListPager.lastTouchY set: to 0 after a downward drag, and to -1
                        // after an upward one.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (lastY > downY) {
                                eventListPager.lastTouchY = 0;
                            } else if (lastY < downY) {
                                // Reset touch val for fullscreen detection
                                eventListPager.lastTouchY = -1;
                                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                    hideActionBar();
                                }
                            }
                        } else {
                            // A finished downward drag shows the action bar and an upward drag
                            // hides it, in portrait only.
                            if (lastY > downY) {
                                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                    showActionBar();
                                }
                            } else if (lastY < downY) {
                                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                                    hideActionBar();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                    consumed = false;
                }
                return consumed;
            }
        });
        // Until this button is pressed, the face thumbnails stay disabled. The button hides its
        // container, makes the faces fully opaque, enables every thumbnail and turns on
        // scroll-triggered loading. FaceListTask presses it again after loading, so newly added
        // thumbnails are enabled too.
        buyFaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) buyFaceButton.getParent()).setVisibility(View.GONE);
                facesScrollView.setAlpha(1);
                facesViewActive = true;
                for (int i = 0; i < facesGrid.getChildCount(); i++) {
                    facesGrid.getChildAt(i).setEnabled(true);
                }
            }
        });
        // Setup face label button
        ((RelativeLayout) findViewById(R.id.editText).getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built from the faces selected at the moment of the tap.
                new FaceEditDialog().showDialog();
            }
        });
        // Activate environment tab
        environmentTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The environment tab recolours the tabs, collapses expanded event rows and closes
                // any face panel. It does not change which content view is visible.
                environmentTab.setTextColor(getResources().getColor(R.color.invidyoDarkGrey));
                environmentTab.setBackgroundColor(getResources().getColor(R.color.white));
                eventsTab.setTextColor(getResources().getColor(R.color.invidyoLightRose));
                eventsTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                facesTab.setTextColor(getResources().getColor(R.color.invidyoLightGreen));
                facesTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                resetEventItems(StreamWatchActivity2.this.eventListPager.getListView(), getScreenWidth());
                clearFaceSelection();
            }
        });
        // Activate events tab
        eventsTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                environmentTab.setTextColor(getResources().getColor(R.color.invidyoBabyBlue));
                environmentTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                eventsTab.setTextColor(getResources().getColor(R.color.invidyoDarkGrey));
                eventsTab.setBackgroundColor(getResources().getColor(R.color.white));
                facesTab.setTextColor(getResources().getColor(R.color.invidyoLightGreen));
                facesTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                // The events tab shows the event list and hides the faces view.
                findViewById(R.id.swipeView).setVisibility(View.VISIBLE);
                findViewById(R.id.facesView).setVisibility(View.GONE);
                clearFaceSelection();
            }
        });
        // Activate faces tab
        facesTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                environmentTab.setTextColor(getResources().getColor(R.color.invidyoBabyBlue));
                environmentTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                eventsTab.setTextColor(getResources().getColor(R.color.invidyoLightRose));
                eventsTab.setBackgroundColor(getResources().getColor(R.color.invidyoDarkGrey));
                facesTab.setTextColor(getResources().getColor(R.color.invidyoDarkGrey));
                facesTab.setBackgroundColor(getResources().getColor(R.color.white));
                // The faces tab hides the event list and shows the faces view, collapsing any
                // expanded event row first.
                findViewById(R.id.swipeView).setVisibility(View.GONE);
                findViewById(R.id.facesView).setVisibility(View.VISIBLE);
                resetEventItems(StreamWatchActivity2.this.eventListPager.getListView(), getScreenWidth());
            }
        });
        motionCountsView = (RelativeLayout) findViewById(R.id.motion_counts_view);
        motionCountsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reloads events and redraws the count graphs only if the events or the adapter
                // are still missing.
                refreshEventGraphs();
            }
        });
        TextView textRotated = (TextView) findViewById(R.id.last_x_hours);
        // measure(0, 0) measures the label without constraints, giving its natural width and
        // height.
        textRotated.measure(0, 0);
        RelativeLayout.LayoutParams lpRotated = (RelativeLayout.LayoutParams) textRotated.getLayoutParams();
        // Shifts the label left by half the difference between its width and height. For example,
        // a label 120 px wide and 40 px tall gets a left margin of -40.
        lpRotated.setMargins(((textRotated.getMeasuredWidth() - textRotated.getMeasuredHeight()) / 2) * (-1), 0, 0, 0);
        textRotated.setLayoutParams(lpRotated);
        /********************************************
         * Buttons and scale factors
         ********************************************/
        // Show face graphs only if face recognition is enabled
        RelativeLayout faceLayout = (RelativeLayout) headerView.findViewById(R.id.face_events_wrapper);
        if (currentCamera != null && currentCamera.isFaceEnabled()) {
            faceLayout.setVisibility(View.VISIBLE);
        } else {
            faceLayout.setVisibility(View.GONE);
        }
        fullScreenButton = (ImageButton) findViewById(R.id.full_screen_button);
        fullScreenButtonLand = (ImageButton) findViewById(R.id.full_screen_button_land);
        micButton = (ImageButton) findViewById(R.id.mic_button);
        micButtonLand = (ImageButton) findViewById(R.id.mic_button_land);
        turnOffButton = (ImageButton) findViewById(R.id.turn_off_button);
        turnOffButtonLand = (ImageButton) findViewById(R.id.turn_off_button_land);
        flashButton = (ImageButton) findViewById(R.id.flash_button);
        flashButtonLand = (ImageButton) findViewById(R.id.flash_button_land);
        settingsButton = (ImageButton) findViewById(R.id.settings_button);
        settingsButtonLand = (ImageButton) findViewById(R.id.settings_button_land);
        liveHeaderNext = (ImageButton) this.findViewById(R.id.live_header_next);
        liveHeaderPrev = (ImageButton) this.findViewById(R.id.live_header_prev);
        // Disable flash on mobile cameras without flash
        if (currentCamera != null && VmsClient.isMobileResource(currentCamera) && !currentCamera.hasFlash()) {
            flashButton.setEnabled(false);
            flashButton.setColorFilter(Color.argb(190, 151, 173, 182));
            flashButton.setImageResource(R.drawable.flashoff);
            flashButtonLand.setEnabled(false);
            flashButtonLand.setColorFilter(Color.argb(190, 151, 173, 182));
            flashButtonLand.setImageResource(R.drawable.flashoff);
        } else if (currentCamera != null && currentCamera.getFlashMode() != 1) {
            if (currentCamera.getFlashMode() == 2) {
                flashButton.setImageResource(R.drawable.flashauto);
                flashButtonLand.setImageResource(R.drawable.flashauto);
            }
        } else {
            flashButton.setImageResource(R.drawable.flash);
            flashButtonLand.setImageResource(R.drawable.flash);
        }
        // Mic stays disabled until a live stream with an audio uri is playing
        micButtonLand.setEnabled(false);
        micButtonLand.setColorFilter(Color.argb(190, 151, 173, 182));
        micButton.setEnabled(false);
        micButton.setColorFilter(Color.argb(190, 151, 173, 182));
        // Show next/previous camera buttons
        if (currentCamera != null && StreamListActivity.streamList != null
                && StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera) < StreamListActivity.streamList.size() - 1) {
            liveHeaderNext.setVisibility(View.VISIBLE);
            liveHeaderNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextCamera();
                }
            });
        } else {
            liveHeaderNext.setVisibility(View.GONE);
        }
        if (currentCamera != null && StreamListActivity.streamList != null && StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera) > 0) {
            liveHeaderPrev.setVisibility(View.VISIBLE);
            liveHeaderPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousCamera();
                }
            });
        } else {
            liveHeaderPrev.setVisibility(View.GONE);
        }
        final RelativeLayout.LayoutParams lpFlash = (RelativeLayout.LayoutParams) findViewById(R.id.flash_button).getLayoutParams();
        // Five buttons share the width, four of them with a 1 px left margin. For example, 1080 px
        // gives (1080 - 4) / 5 = 215 each, so 5*215 + 4 = 1079 px are used.
        lpFlash.width = (lp.width - 4) / 5;
        findViewById(R.id.flash_button).setLayoutParams(lpFlash);
        final RelativeLayout.LayoutParams lpTurnOff = (RelativeLayout.LayoutParams) findViewById(R.id.turn_off_button).getLayoutParams();
        lpTurnOff.setMargins(1, 0, 0, 0);
        lpTurnOff.width = (lp.width - 4) / 5;
        findViewById(R.id.turn_off_button).setLayoutParams(lpTurnOff);
        final RelativeLayout.LayoutParams lpMic = (RelativeLayout.LayoutParams) findViewById(R.id.mic_button).getLayoutParams();
        lpMic.setMargins(1, 0, 0, 0);
        lpMic.width = (lp.width - 4) / 5;
        findViewById(R.id.mic_button).setLayoutParams(lpMic);
        final RelativeLayout.LayoutParams lpSettings = (RelativeLayout.LayoutParams) findViewById(R.id.settings_button).getLayoutParams();
        lpSettings.setMargins(1, 0, 0, 0);
        lpSettings.width = (lp.width - 4) / 5;
        findViewById(R.id.settings_button).setLayoutParams(lpSettings);
        final RelativeLayout.LayoutParams lpFullScreen = (RelativeLayout.LayoutParams) findViewById(R.id.full_screen_button).getLayoutParams();
        lpFullScreen.setMargins(1, 0, 0, 0);
        lpFullScreen.width = (lp.width - 4) / 5;
        findViewById(R.id.full_screen_button).setLayoutParams(lpFullScreen);
        if (currentCamera != null && currentCamera.isClosed()) {
            ((TextView) findViewById(R.id.noVideoTextView)).setText(getText(R.string.no_live_video_closed));
        }
        /********************************************
         * Fullscreen buttons
         ********************************************/
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                final View decorView = getWindow().getDecorView();
                if (Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT) {
                    decorView.setSystemUiVisibility(immersiveFlags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                hideActionBar();
                findViewById(R.id.live_header_top).setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
                lp.height = getScreenHeight();
                Logger.logInfo("Streamer", "Window height: " + lp.height);
                lp.width = getScreenWidth();
                videoLayout.setLayoutParams(lp);
                videoLayout.setPadding(0, 0, 0, 0);
                final SurfaceView videoView = (SurfaceView) findViewById(R.id.header_video_view);
                ViewGroup.LayoutParams lpVideo = videoView.getLayoutParams();
                lpVideo.height = getScreenHeight();
                lpVideo.width = getScreenWidth();
                videoView.setLayoutParams(lpVideo);
                CustomListView lv = (CustomListView) findViewById(R.id.event_list_view);
                ViewGroup.LayoutParams lpList = lv.getLayoutParams();
                lpList.width = getScreenWidth();
                lv.setLayoutParams(lpList);
                lv.clearFocus();
                // The list reset is posted so that it runs after the layout changes above take
                // effect.
                lv.post(new ListTopRunnable(lv));
                findViewById(R.id.video_buttons_layout_land).setVisibility(View.VISIBLE);
                fullScreenPosition = 0;
                InvidyoStreamingServerApplication.trackEvent("StreamWatch", "liveFullScreenButton", "Switch to fullscreen");
            }
        });
        fullScreenButtonLand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InvidyoStreamingServerApplication.trackEvent("StreamWatch", "liveFullScreenButtonLand", "Back from fullscreen");
                exitFullScreen();
            }
        });
        // Buttons
        micButton.setOnTouchListener(pttTouchListener);
        micButtonLand.setOnTouchListener(pttLandTouchListener);
        flashButton.setOnClickListener(flashClickListener);
        flashButtonLand.setOnClickListener(flashClickListener);
        settingsButton.setOnClickListener(settingsClickListener);
        settingsButtonLand.setOnClickListener(settingsClickListener);
        turnOffButton.setOnClickListener(powerClickListener);
        turnOffButtonLand.setOnClickListener(powerClickListener);
        // Set listeners for scaling and re-enable
        fullScreenButtonLand.setOnTouchListener(new PressScaleListener());
        flashButtonLand.setOnTouchListener(new PressScaleListener());
        settingsButtonLand.setOnTouchListener(new PressScaleListener());
        turnOffButtonLand.setOnTouchListener(new PressScaleListener());
        // Re-enable buttons
        flashButton.setEnabled(true);
        flashButtonLand.setEnabled(true);
        settingsButton.setEnabled(true);
        settingsButtonLand.setEnabled(true);
        turnOffButton.setEnabled(true);
        turnOffButtonLand.setEnabled(true);
        fullScreenButton.setEnabled(true);
        fullScreenButtonLand.setEnabled(true);
        // Trigger landscape view if orientation is land
        if (!fromCreate) {
            final Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            final Bundle extras = intent.getExtras();
            String orientation = "";
            if (extras != null) {
                orientation = extras.getString("orientation", "");
            }
            if (orientation.equals("land")) {
                fullScreenButton.performClick();
                intent.removeExtra("orientation");
            }
        }
        Logger.logInfo("Streamer", "Prepare visual end");
    }

    /**
     * Returns to portrait, shows the bars and header again, and sizes the video back to width and
     * aspect height. It re-enables list scrolling and hides the landscape buttons.
     */
    private void exitFullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hideSystemUi();
        showActionBar();
        findViewById(R.id.live_header_top).setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        lp.width = getScreenWidth();
        Logger.logInfo("Streamer", "Window width: " + lp.width);
        lp.height = lp.width * aspectMultiplier / aspectDivisor;
        videoLayout.setLayoutParams(lp);
        videoLayout.setPadding(0, 0, 0, 0);
        videoLayout.requestFocus();
        videoLayout.bringToFront();
        SurfaceView videoView = (SurfaceView) findViewById(R.id.header_video_view);
        ViewGroup.LayoutParams lpVideo = videoView.getLayoutParams();
        lpVideo.width = getScreenWidth();
        lpVideo.height = lp.width * aspectMultiplier / aspectDivisor;
        videoView.setLayoutParams(lpVideo);
        CustomListView lv = (CustomListView) findViewById(R.id.event_list_view);
        ViewGroup.LayoutParams lpList = lv.getLayoutParams();
        lpList.width = getScreenWidth();
        lv.setLayoutParams(lpList);
        lv.setEnableScrolling(true);
        findViewById(R.id.video_buttons_layout_land).setVisibility(View.GONE);
        fullScreenPosition = -1;
    }

    /**
     * v is the row's full-screen button. Its parent is the row's video layout, the grandparent
     * holds the connector line, and the great-grandparent is the row itself. The method restores
     * portrait and resizes the row and its surface. It then posts a re-selection of the row's
     * position with scrolling enabled.
     */
    private void exitEventFullScreen(View v, int pos) {
        ImageButton fullScreenButton = (ImageButton) v.findViewById(R.id.event_full_screen_button);
        fullScreenButton.setImageDrawable(this.getResources().getDrawable(R.drawable.fullscreen_icon));
        TextView fullScreenText = (TextView) v.findViewById(R.id.event_full_screen_text);
        if (fullScreenText != null) {
            fullScreenText.setVisibility(View.GONE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        hideSystemUi();
        showActionBar();
        ((View) v.getParent()).setBackgroundColor(this.getResources().getColor(R.color.transparent));
        findViewById(R.id.live_header_top).setVisibility(View.VISIBLE);
        ((LinearLayout) v.getParent().getParent()).findViewById(R.id.connector_line).setVisibility(View.VISIBLE);
        int windowWidth = getScreenWidth();
        int windowHeight = getScreenHeight();
        Logger.logInfo("Streamer", "Window height: " + windowHeight);
        Logger.logInfo("Streamer", "Window width: " + windowWidth);
        CustomListView lv = (CustomListView) findViewById(R.id.event_list_view);
        ViewGroup.LayoutParams lpList = lv.getLayoutParams();
        lpList.width = windowWidth;
        lv.setLayoutParams(lpList);
        RelativeLayout rowLayout = (RelativeLayout) v.getParent().getParent().getParent();
        ViewGroup.LayoutParams lp = rowLayout.getLayoutParams();
        lp.width = windowWidth;
        // The row height is the video height plus the connector height. applyDimension with
        // COMPLEX_UNIT_PX returns the value unchanged, so this adds plain pixels. For example, 810
        // + 24 = 834 at 1080 width with a 24 px connector.
        lp.height = (windowWidth * aspectMultiplier / aspectDivisor)
                + (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.event_connector_height), this.getResources().getDisplayMetrics());
        rowLayout.setLayoutParams(lp);
        SurfaceView videoView = (SurfaceView) ((RelativeLayout) v.getParent()).findViewById(R.id.videoView_Row);
        ViewGroup.LayoutParams lpVideo = videoView.getLayoutParams();
        lpVideo.width = windowWidth;
        lpVideo.height = windowWidth * aspectMultiplier / aspectDivisor;
        videoView.setLayoutParams(lpVideo);
        ((RelativeLayout) v.getParent()).findViewById(R.id.row_video_layout).setBackgroundColor(Color.BLACK);
        lv.clearFocus();
        lv.post(new ListPositionRunnable(lv, pos));
        fullScreenPosition = -1;
    }

    /**
     * Saves the camera and the first visible list position, which onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (currentCamera != null) {
            outState.putSerializable("currentResource", currentCamera);
        }
        if (eventListPager != null) {
            outState.putInt("scrollPos", eventListPager.getListView().getFirstVisiblePosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the adapter's items with the current events and redraws the list. It does nothing
     * until both exist.
     */
    public void refreshEventAdapter() {
        if (events != null && eventAdapter != null) {
            eventAdapter.clearItems();
            eventAdapter.addItems(events);
            eventAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When events or the adapter are missing, this runs a blocking refresh without visual updates
     * on the calling thread. It then fills the adapter and redraws the three count graphs, handing
     * each the activity first. When both already exist it does nothing.
     */
    private void refreshEventGraphs() {
        if (events == null || eventAdapter == null) {
            Logger.logInfo("Streamer", "Refreshing event list");
            refreshAll(false, true, false);
            if (events != null) {
                refreshEventAdapter();
                final EventCountView audioGraph = (EventCountView) findViewById(R.id.audio_events_graph);
                audioGraph.attachActivity(this);
                audioGraph.invalidate();
                final EventCountView motionGraph = (EventCountView) findViewById(R.id.motion_events_graph);
                motionGraph.attachActivity(this);
                motionGraph.invalidate();
                final EventCountView faceGraph = (EventCountView) findViewById(R.id.face_events_graph);
                faceGraph.attachActivity(this);
                faceGraph.invalidate();
            }
        }
    }

    /**
     * Wires the event list for the current events: the adapter, the load-more footer, a scroll
     * listener, row clicks and the load-more task. VisualsRefreshRunnable calls it after
     * prepareVisuals(false) has built a fresh pager.
     */
    public void setupEventList() {
        eventAdapter = new EventListAdapter(this, events);
        eventListPager.setAdapter(eventAdapter);
        eventListPager.setFooterView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadmore_row, null, false));
        Logger.logInfo("Streamer", "EventList resume 4");
        eventListPager.setScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, so the first scroll away from the top counts as leaving the live
            // header.
            int lastFirstVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                if (currentCamera != null) {
                    // When the last visible row is the last row, the next page loads on a new
                    // thread unless a load is running or the pager is exhausted. For example,
                    // first 5, count 6 and total 11 give 11 = 11, so a load starts.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // is the last item of the list visible
                    if (lastInScreen == totalItemCount && !eventListPager.loading && !eventListPager.exhausted) {
                        // get the new items and add them to the list
                        eventListPager.setLoading(true);
                        new Thread(null, eventListPager.getLoadMoreTask()).start();
                    }
                    // The event thread and its loader are only interrupted here, not stopped.
                    // StreamPlayerThread's callbacks check the interrupt and stop the thread
                    // themselves.
                    if (selectedPosition > -1 && (selectedPosition < firstVisibleItem || selectedPosition > lastInScreen)) {
                        // Stop if selected one is outside view
                        if (eventThread != null) {
                            if (eventThread.loader != null) {
                                eventThread.loader.interrupt();
                            }
                            eventThread.interrupt();
                        }
                    }
                    // For a camera streaming live, scrolling away from the top stops the live
                    // player, and coming back to the top starts it again. Only a change of the
                    // first visible row away from or back to 0 acts.
                    if (currentCamera.isOnlineElsewhere(InvidyoStreamingServerApplication.getUniqueIdentifier())) {
                        if (firstVisibleItem != 0) {
                            if (lastFirstVisible == 0 && liveThread != null) {
                                stopThread(liveThread);
                            }
                        } else {
                            if (lastFirstVisible != 0) {
                                Logger.logInfo("Streamer", "Calling play from scroll");
                                startPlayback(null, (SurfaceView) findViewById(R.id.header_video_view), ForceMode.DONT_FORCE);
                            }
                        }
                        lastFirstVisible = firstVisibleItem;
                    }
                    // The buy menu follows the counts view's position on screen. Once the view
                    // scrolls above the top edge, the menu grows in and the action bar hides. Once
                    // the view is back below it, the menu shrinks away. touchConsumed blocks a
                    // second animation while one runs.
                    if (ServerConstants.enableFlash) {
                        int[] motionCountsViewLocation = {0, 0};
                        motionCountsView.getLocationOnScreen(motionCountsViewLocation);
                        final int duration = getResources().getInteger(R.integer.buy_menu_animation_duration);
                        if (!eventListPager.touchConsumed && motionCountsViewLocation[1] < 0 && buyMenu.getVisibility() == View.GONE) {
                            Animation buyMenuAnimation = AnimationUtils.loadAnimation(StreamWatchActivity2.this, R.anim.buy_menu_grow_from_top);
                            buyMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    eventListPager.touchConsumed = false;
                                    buyMenu.bringToFront();
                                    buyMenu.requestFocus();
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationStart(Animation arg0) {
                                    eventListPager.touchConsumed = true;
                                    buyMenu.setVisibility(View.VISIBLE);
                                    buyMenu.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Scroll to slightly above the bottom of the animation
                                    eventListPager.getListView().smoothScrollToPositionFromTop(1, (buyMenu.getMeasuredHeight() - 1), duration);
                                    // Growing the menu also switches to the events tab.
                                    eventsTab.performClick();
                                }
                            });
                            buyMenu.startAnimation(buyMenuAnimation);
                            hideActionBar();
                        } else if (!eventListPager.touchConsumed && motionCountsViewLocation[1] > 0 && buyMenu.getVisibility() == View.VISIBLE) {
                            Animation buyMenuAnimation = AnimationUtils.loadAnimation(StreamWatchActivity2.this, R.anim.buy_menu_shrink_from_top);
                            buyMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    eventListPager.touchConsumed = false;
                                    buyMenu.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationStart(Animation arg0) {
                                    eventListPager.touchConsumed = true;
                                    buyMenu.setVisibility(View.VISIBLE);
                                    eventListPager.getListView().smoothScrollToPositionFromTop(0, 0, duration);
                                }
                            });
                            buyMenu.startAnimation(buyMenuAnimation);
                            showActionBar();
                        }
                    }
                }
            }
        });
        // Listen events of listview
        eventListPager.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int screenWidth = getScreenWidth();
                resetEventItems(parent, screenWidth);
                if (position == 2 && ServerConstants.enableFlash) {
                    RelativeLayout buyEventForm = (RelativeLayout) view.findViewById(R.id.buyEventForm);
                    if (buyEventForm != null) {
                        if (View.GONE == buyEventForm.getVisibility()) {
                            buyEventForm.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Logger.logInfo("Streamer", "Selected position: " + position);
                    selectedPosition = position;
                    Recording resource = (Recording) parent.getAdapter().getItem(position);
                    // The recording is marked with type "e" before it is passed to the player.
                    resource.setType("e");
                    view.findViewById(R.id.list_image).setVisibility(View.GONE);
                    ViewGroup.LayoutParams lpRow = view.getLayoutParams();
                    lpRow.width = screenWidth;
                    // For example, at 1080 width and 4:3 the row becomes 810 px plus the connector
                    // height.
                    lpRow.height = ((screenWidth * aspectMultiplier) / aspectDivisor)
                            + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.event_connector_height), getResources()
                                    .getDisplayMetrics());
                    view.setLayoutParams(lpRow);
                    final SurfaceView rowVideoView = (SurfaceView) view.findViewById(R.id.videoView_Row);
                    rowVideoView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.row_video_layout).setBackgroundColor(Color.BLACK);
                    if (ServerConstants.eventSeekBarEnabled) {
                        view.findViewById(R.id.seekBar_Row).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.seekBar_Row_Text).setVisibility(View.VISIBLE);
                    }
                    final ImageButton fullScreenButton = (ImageButton) view.findViewById(R.id.event_full_screen_button);
                    fullScreenButton.setVisibility(View.VISIBLE);
                    final TextView fullScreenText = (TextView) view.findViewById(R.id.event_full_screen_text);
                    fullScreenText.setVisibility(View.VISIBLE);
                    ImageButton replayButton = (ImageButton) view.findViewById(R.id.replay_button);
                    replayButton.setVisibility(View.GONE);
                    final int pos = position;
                    fullScreenButton.setOnTouchListener(new PressScaleListener());
                    fullScreenButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same button toggles the row. In portrait it goes full screen;
                            // otherwise it restores the row.
                            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                final View decorView = getWindow().getDecorView();
                                if (Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT) {
                                    decorView.setSystemUiVisibility(immersiveFlags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                }
                                hideActionBar();
                                ((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.black));
                                findViewById(R.id.live_header_top).setVisibility(View.GONE);
                                findViewById(R.id.buyMenu).setVisibility(View.GONE);
                                fullScreenButton.setImageDrawable(getResources().getDrawable(R.drawable.minimize_icon));
                                fullScreenText.setVisibility(View.VISIBLE);
                                ((LinearLayout) v.getParent().getParent()).findViewById(R.id.connector_line).setVisibility(View.GONE);
                                int windowWidth = getScreenWidth();
                                int windowHeight = getScreenHeight();
                                Logger.logInfo("Streamer", "Window height: " + windowHeight);
                                Logger.logInfo("Streamer", "Window width: " + windowWidth);
                                CustomListView lv = (CustomListView) findViewById(R.id.event_list_view);
                                ViewGroup.LayoutParams lpList = lv.getLayoutParams();
                                lpList.width = windowWidth;
                                lv.setLayoutParams(lpList);
                                RelativeLayout rowLayout = (RelativeLayout) v.getParent().getParent().getParent();
                                ViewGroup.LayoutParams lp = rowLayout.getLayoutParams();
                                lp.height = windowHeight;
                                lp.width = windowWidth;
                                rowLayout.setLayoutParams(lp);
                                SurfaceView videoView = (SurfaceView) ((RelativeLayout) v.getParent()).findViewById(R.id.videoView_Row);
                                ViewGroup.LayoutParams lpVideo = videoView.getLayoutParams();
                                lpVideo.height = windowHeight;
                                lpVideo.width = windowWidth;
                                videoView.setLayoutParams(lpVideo);
                                // The view and position are stored so that the back button can
                                // restore this row.
                                fullScreenEventView = v;
                                fullScreenPosition = pos;
                                lv.clearFocus();
                                // The delay gives the orientation change time to settle before the
                                // row is selected and scrolling is locked.
                                lv.postDelayed(new ListSelectRunnable(lv, pos), 500);
                            } else {
                                exitEventFullScreen(v, pos);
                            }
                        }
                    });
                    // Resize to needed
                    ViewGroup.LayoutParams lp = rowVideoView.getLayoutParams();
                    lp.width = screenWidth;
                    // The surface fills the row width and wraps its height. The row's own height
                    // was fixed above.
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    rowVideoView.setLayoutParams(lp);
                    startPlayback(resource, rowVideoView, ForceMode.DONT_FORCE);
                    InvidyoStreamingServerApplication.trackEvent("StreamWatch", "WatchEvent", "Watching event, name: " + resource.getName());
                }
            }
        });
        // Set listview load more action
        eventListPager.setLoadMoreTask(new Runnable() {
            @Override
            public void run() {
                eventListPager.setLoading(true);
                eventListPager.loadNextPage();
                eventListPager.setItems(VmsClient.getEventList(getPage(), false, null, currentCamera.getSerial()));
            }
        });
        eventListPager.showItems(events);
    }

    /********************************************
     * Fills the faces grid with thumbnails and sets their click listeners
     ********************************************/
    public void showFaces(List<PersonEvent> list) {
        if (list != null && ServerConstants.enableFlash) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            // Three faces fit across the screen after six small paddings. For example, 1080 px
            // with 8 px padding gives (1080 - 48) / 3 = 344 px per face.
            int faceWidth = (screenWidth - (this.getResources().getDimensionPixelSize(R.dimen.padding_small) * 6)) / 3;
            ImageLoader imageLoader = new ImageLoader(this.getApplicationContext());
            for (final PersonEvent person : list) {
                final View view = getLayoutInflater().inflate(R.layout.face_item_layout, null);
                // The last face in the list becomes the marker whose visibility triggers the next
                // load.
                if (list.indexOf(person) == list.size() - 1) {
                    lastFaceView = view;
                }
                final TextView textView = (TextView) view.findViewById(R.id.faceText);
                // A face without a person id is unrecognised: it gets a placeholder name and an
                // alert icon, and only such faces can be selected for labelling.
                final Boolean isUnrecognized = person.getPersonId() == null;
                textView.setText(isUnrecognized ? this.getResources().getString(R.string.unrecognized) : person.getName());
                ImageView alert = (ImageView) view.findViewById(R.id.alert);
                if (isUnrecognized) {
                    alert.setVisibility(View.VISIBLE);
                }
                final RoundedImageView thumbImage = (RoundedImageView) view.findViewById(R.id.list_image);
                ImageView snapshotCircle = (ImageView) view.findViewById(R.id.snapshot_circle);
                View loading = view.findViewById(R.id.loadingImgIndicator);
                // The image and its loading indicator fit inside the ring, so both are smaller by
                // twice the ring thickness. For example, 344 - 2*6 = 332 px with a 6 px ring.
                thumbImage.getLayoutParams().width = faceWidth - this.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness) * 2;
                thumbImage.getLayoutParams().height = faceWidth - this.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness) * 2;
                loading.getLayoutParams().width = faceWidth - this.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness) * 2;
                loading.getLayoutParams().height = faceWidth - this.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness) * 2;
                snapshotCircle.getLayoutParams().width = faceWidth;
                snapshotCircle.getLayoutParams().height = faceWidth;
                // mutate gives this view its own drawable state, so changing the stroke does not
                // change other views that share the background.
                GradientDrawable shape = (GradientDrawable) snapshotCircle.getBackground().mutate();
                shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoMidBlue));
                view.setEnabled(false);
                String uri = person.getSnapshotUri();
                if (uri != null) {
                    // A leading slash is dropped so that the path joins the base path without a
                    // double slash.
                    if ('/' == uri.charAt(0)) {
                        uri = uri.substring(1);
                    }
                    imageLoader.displayImage("https://www.streaming-host.example/vms/" + uri, thumbImage, loading);
                }
                thumbImage.setPlayingResource(person);
                // face item onclick
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*      ***********SELECT MODE***********      */
                        if (faceSelectMode) {
                            if (isUnrecognized) {
                                ImageView snapshotCircle = (ImageView) v.findViewById(R.id.snapshot_circle);
                                RoundedImageView faceView = (RoundedImageView) v.findViewById(R.id.list_image);
                                if (snapshotCircle.getVisibility() == View.INVISIBLE) {
                                    faceSelectMode = true;
                                    if (!selectedFaceViews.contains(faceView)) {
                                        selectedFaceViews.add(faceView);
                                    }
                                    snapshotCircle.setVisibility(View.VISIBLE);
                                    v.setAlpha(disabledAlpha);
                                } else if (snapshotCircle.getVisibility() == View.VISIBLE) {
                                    if (selectedFaceViews.contains(faceView)) {
                                        selectedFaceViews.remove(faceView);
                                    }
                                    snapshotCircle.setVisibility(View.INVISIBLE);
                                    v.setAlpha(1f);
                                }
                                if (selectedFaceViews.size() > 0) {
                                    ((RelativeLayout) findViewById(R.id.editText).getParent()).setVisibility(View.VISIBLE);
                                    faceSelectMode = true;
                                } else if (selectedFaceViews.size() == 0) {
                                    ((RelativeLayout) findViewById(R.id.editText).getParent()).setVisibility(View.GONE);
                                    faceSelectMode = false;
                                }
                            }
                            /*      ***********VIEWING MODE***********      */
                        } else {  // process only if an eventpanel is closed
                            // A tap while a panel is open only closes that panel.
                            if (!eventPanelOpen) {
                                final View videoView = getLayoutInflater().inflate(R.layout.video_layout, null);
                                final ImageView upArrow = (ImageView) videoView.findViewById(R.id.upArrow);
                                ((RelativeLayout) upArrow.getParent()).measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // clicked face
                                final RoundedImageView faceView = (RoundedImageView) v.findViewById(R.id.list_image);
                                // show toast if face has no event
                                if (faceView.getPlayingResource().getEventId() == null) {
                                    Toast.makeText(getApplicationContext(), R.string.error_playing_video, Toast.LENGTH_LONG).show();
                                } else {
                                    // gray out other faces
                                    int size = facesGrid.getChildCount();
                                    int rowNumber = 0;
                                    for (int i = 0; i < size; i++) {
                                        if (!v.equals(facesGrid.getChildAt(i))) {
                                            facesGrid.getChildAt(i).setEnabled(false);
                                            facesGrid.getChildAt(i).setAlpha(disabledAlpha);
                                        } else {
                                            rowNumber = i;
                                            // populate face list with selected face
                                            selectedFaceViews.add((RoundedImageView) facesGrid.getChildAt(i).findViewById(R.id.list_image));
                                        }
                                    }
                                    // add video layout to facesgrid
                                    android.widget.GridLayout.LayoutParams param = new android.widget.GridLayout.LayoutParams();
                                    final RelativeLayout footer = (RelativeLayout) videoView.findViewById(R.id.faceEventFooter);
                                    footer.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // set video view dimension
                                    ((RelativeLayout) videoView.findViewById(R.id.header_video_view).getParent()).getLayoutParams().height = getScreenWidth() * aspectMultiplier / aspectDivisor;
                                    // seek next event
                                    final TextView eventDateTextView = (TextView) videoView.findViewById(R.id.faceEventTime);
                                    final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM / HH:mm:ss");
                                    final ImageButton nextEventButton = (ImageButton) videoView.findViewById(R.id.nextFaceEvent);
                                    /********************************************
                                     * nextFaceEvent button listener
                                     ********************************************/
                                    nextEventButton.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The index is advanced before playing, and the button
                                            // hides on the last event. For example, with 3 events,
                                            // taps play index 1 and then index 2, and the button
                                            // hides at 2.
                                            startPlayback(faceEvents.get(++faceEventIndex),
                                                    (SurfaceView) ((RelativeLayout) v.getParent()).findViewById(R.id.header_video_view),
                                                    ForceMode.DONT_FORCE);
                                            if (faceEventIndex == faceEvents.size() - 1) {
                                                nextEventButton.setVisibility(View.GONE);
                                            }
                                            eventDateTextView.setText(sdf.format(new Date(faceEvents.get(faceEventIndex).getStartTime())));
                                        }
                                    });
                                    eventDateTextView.setText(sdf.format(new Date(faceView.getPlayingResource().getStartTime())));
                                    int vidHeight = getScreenWidth() * aspectMultiplier / aspectDivisor;
                                    int footerHeight = footer.getMeasuredHeight();
                                    int vidFooHeight = footerHeight + vidHeight;
                                    // The panel height is the arrow bar plus the video height plus
                                    // the footer.
                                    param.height = ((RelativeLayout) upArrow.getParent()).getMeasuredHeight() + vidFooHeight;
                                    param.width = getScreenWidth();
                                    // The panel spans all three columns in the row after the
                                    // clicked face.
                                    param.columnSpec = android.widget.GridLayout.spec(0, 3);
                                    param.rowSpec = android.widget.GridLayout.spec((rowNumber / 3) + 1);
                                    // The panel goes in after the clicked face's row: child index
                                    // 4 is row 1, so it is inserted at index (1 + 1) * 3 = 6. When
                                    // that index exceeds the child count, it is inserted at the
                                    // count, after the last face.
                                    facesGrid.addView(videoView, ((1 + rowNumber / 3) * 3) <= size ? (1 + rowNumber / 3) * 3 : size, param);
                                    eventPanelOpen = true;
                                    // Listener to edit button in footer layout of eventview
                                    final ImageButton edit = (ImageButton) videoView.findViewById(R.id.editFaceButton);
                                    edit.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new FaceEditDialog().showDialog();
                                        }
                                    });
                                    // hide edit button if face is labeled already
                                    final Long personID = faceView.getPlayingResource().getPersonId();
                                    // Faces that already have a name hide the edit button.
                                    if (!isUnrecognized) {
                                        ((RelativeLayout) edit.getParent()).setVisibility(View.GONE);
                                    }
                                    final View clickedView = v;
                                    // scroll to clicked face at top of screen
                                    facesGrid.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    ((ScrollView) facesGrid.getParent()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ScrollView) facesGrid.getParent()).smoothScrollTo(0, clickedView.getTop());
                                        }
                                    });
                                    /********************************************
                                     * Point the arrow of the extra view at the clicked face
                                     ********************************************/
                                    int[] clickedFaceLocation = new int[2];
                                    v.getLocationOnScreen(clickedFaceLocation);
                                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) upArrow.getLayoutParams();
                                    // Centres the arrow under the clicked face. For example, a
                                    // face at x = 360 and 344 wide with a 40 px arrow gives a
                                    // margin of 360 + 172 - 20 = 512.
                                    params.setMargins(clickedFaceLocation[0] + v.getWidth() / 2 - upArrow.getMeasuredWidth() / 2, 0, 0, 0);
                                    /********************************************
                                     * Start streaming event
                                     ********************************************/
                                    startPlayback(faceView.getPlayingResource(), (SurfaceView) videoView.findViewById(R.id.header_video_view), ForceMode.DONT_FORCE);
                                    /********************************************
                                     * load related events async task
                                     ********************************************/
                                    if (!isUnrecognized && personID != null) {
                                        new AsyncTask() {
                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                return loadFacesInBackground((Void[]) params);
                                            }

                                            @Override
                                            protected void onPostExecute(Object faceResource) {
                                                applyFaces((List<PersonEvent>) faceResource);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                // The list is emptied on the UI thread before the
                                                // request runs, so the next button has nothing to
                                                // step through until the result arrives.
                                                faceEvents.clear();
                                            }

                                            protected List<PersonEvent> loadFacesInBackground(Void... params) {
                                                return VmsClient.getPersonFaces(personID, null);
                                            }

                                            protected void applyFaces(List<PersonEvent> faceResources) {
                                                super.onPostExecute(faceResources);
                                                // A failed request leaves faceEvents empty. Two or
                                                // more events reveal the next button.
                                                if (faceResources != null) {
                                                    faceEvents = faceResources;
                                                    if (faceEvents.size() > 1) {
                                                        nextEventButton.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                }
                            } else {  // close the open event panel
                                clearFaceSelection();
                            }
                        }
                    }
                });
                view.setLongClickable(true);
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        boolean handled = true;
                        // With a panel open the long press is not consumed, so Android still
                        // delivers the click on release, and that click closes the panel.
                        if (eventPanelOpen) {
                            handled = false;
                        } else
                            // DO NOTHING IF FACE HAS BEEN LABELED
                            if (!isUnrecognized) {
                                handled = true;
                            } else {
                                ImageView snapshotCircle = (ImageView) v.findViewById(R.id.snapshot_circle);
                                RoundedImageView faceView = (RoundedImageView) v.findViewById(R.id.list_image);
                                // add selection if face has not been selected
                                if (snapshotCircle.getVisibility() == View.INVISIBLE) {
                                    faceSelectMode = true;
                                    if (!selectedFaceViews.contains(faceView)) {
                                        selectedFaceViews.add(faceView);
                                    }
                                    snapshotCircle.setVisibility(View.VISIBLE);
                                    v.setAlpha(disabledAlpha);
                                    // remove selection if face has selected before
                                } else if (snapshotCircle.getVisibility() == View.VISIBLE) {
                                    if (selectedFaceViews.contains(v.findViewById(R.id.list_image))) {
                                        selectedFaceViews.remove(faceView);
                                    }
                                    snapshotCircle.setVisibility(View.INVISIBLE);
                                    v.setAlpha(1f);
                                }
                                if (selectedFaceViews.size() > 0) {
                                    ((RelativeLayout) findViewById(R.id.editText).getParent()).setVisibility(View.VISIBLE);
                                    faceSelectMode = true;
                                } else if (selectedFaceViews.size() == 0) {
                                    ((RelativeLayout) findViewById(R.id.editText).getParent()).setVisibility(View.GONE);
                                    faceSelectMode = false;
                                }
                            }
                        return handled;
                    }
                });
                facesGrid.addView(view);
            }
            // Before the faces button is pressed, every touch is consumed so the scroll view
            // cannot scroll. Afterwards touches pass through. A move that brings the last face
            // into view requests the next page, unless a load is running or all faces are loaded.
            facesScrollView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = true;
                    if (facesViewActive) {
                        if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            if (lastFaceView == null) {
                                return false;
                            }
                            Rect scrollBounds = new Rect();
                            facesScrollView.getHitRect(scrollBounds);
                            // getLocalVisibleRect overwrites the rectangle and returns true when
                            // any part of the last face is visible.
                            if (lastFaceView.getLocalVisibleRect(scrollBounds)) {
                                if (!loadingMoreFaces) {
                                    if (!allFacesLoaded) {
                                        loadingMoreFaces = true;
                                        new FaceListTask("loadmore").execute();
                                    }
                                }
                            }
                        }
                        consumed = false;
                    }
                    return consumed;
                }
            });
        }
    }

    /********************************************
     * Methods
     ********************************************/
    private void swipeToNext() {
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
            nextCamera();
        }
    }

    private void swipeToPrevious() {
        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
            previousCamera();
        }
    }

    /**
     * Removes the open face panel, found by its id, re-enables and undims every face, clears the
     * selection and restarts the next-event index. Nothing happens when no panel is open, so
     * long-press selections stay.
     */
    private void clearFaceSelection() {
        if (eventPanelOpen) {
            View removal = null;
            for (int i = 0; i < facesGrid.getChildCount(); i++) {
                if (facesGrid.getChildAt(i).getId() == R.id.faceVideoLayout) {
                    removal = facesGrid.getChildAt(i);
                }
                facesGrid.getChildAt(i).setEnabled(true);
                facesGrid.getChildAt(i).setAlpha(1);
            }
            selectedFaceViews.clear();
            facesGrid.removeView(removal);
            faceEventIndex = 0;
            eventPanelOpen = false;
        }
    }

    /**
     * Collapses every visible row except the header. Each row returns to screen width and wrapped
     * height with a transparent background. Its thumbnail shows again, and its video surface,
     * player controls, buy form and loader are hidden.
     */
    private void resetEventItems(AdapterView parent, int screenWidth) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (R.id.headerLayout != v.getId()) {
                View listImage = v.findViewById(R.id.list_image);
                if (listImage != null) {
                    listImage.setVisibility(View.VISIBLE);
                }
                v.setBackgroundColor(Color.TRANSPARENT);
                ViewGroup.LayoutParams lpRow = v.getLayoutParams();
                lpRow.width = screenWidth;
                lpRow.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lpRow);
                SurfaceView rowVideoView = (SurfaceView) v.findViewById(R.id.videoView_Row);
                if (rowVideoView != null && rowVideoView.getVisibility() == View.VISIBLE) {
                    rowVideoView.setVisibility(View.GONE);
                }
                v.findViewById(R.id.row_video_layout).setBackgroundColor(Color.TRANSPARENT);
                if (ServerConstants.eventSeekBarEnabled) {
                    SeekBar seekBar = (SeekBar) v.findViewById(R.id.seekBar_Row);
                    if (seekBar != null && seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.setVisibility(View.GONE);
                    }
                    TextView seekBarText = (TextView) v.findViewById(R.id.seekBar_Row_Text);
                    if (seekBarText != null && seekBarText.getVisibility() == View.VISIBLE) {
                        seekBarText.setVisibility(View.GONE);
                    }
                }
                ImageButton fullScreenButton = (ImageButton) v.findViewById(R.id.event_full_screen_button);
                if (fullScreenButton != null && fullScreenButton.getVisibility() == View.VISIBLE) {
                    fullScreenButton.setVisibility(View.GONE);
                }
                ImageButton replayButton = (ImageButton) v.findViewById(R.id.replay_button);
                if (replayButton != null && replayButton.getVisibility() == View.VISIBLE) {
                    replayButton.setVisibility(View.GONE);
                }
                TextView fullScreenText = (TextView) v.findViewById(R.id.event_full_screen_text);
                if (fullScreenText != null && fullScreenText.getVisibility() == View.VISIBLE) {
                    fullScreenText.setVisibility(View.GONE);
                }
                RelativeLayout buyEventForm = (RelativeLayout) v.findViewById(R.id.buyEventForm);
                if (buyEventForm != null && buyEventForm.getVisibility() == View.VISIBLE) {
                    buyEventForm.setVisibility(View.GONE);
                }
                v.findViewById(R.id.streamloaderimage).setVisibility(View.GONE);
            }
        }
    }

    /********************************************
     * Class Declarations
     ********************************************/
    // Streams microphone audio to the camera over chunked HTTP while push-to-talk is held
    public class PttRecordThread extends Thread {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            Thread postThread = null;
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            AudioRecord audioRecord = null;
            // The recorder buffer is twice the platform minimum. At 8000 samples per second and 2
            // bytes each, audio arrives at 16000 bytes per second, so each 2048-byte read covers
            // about 64 ms.
            int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            minBufferSize *= 2;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                audioRecord.startRecording();
            } catch (Exception ex) {
                InvidyoStreamingServerApplication.logException(ex);
                Logger.logError("Streamer", "Could not initialice audio recorder");
                if (audioRecord != null) {
                    // An initialised recorder must be stopped before release.
                    if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                }
            }
            byte[] buffer = new byte[2048];
            // The audio URI is read once at the start. The touch listener already checked that it
            // is not blank.
            final String audioUri = pttResource.getAudioUri();
            Logger.logInfo("Streamer", "Audio uri is: " + audioUri);
            final HttpPost httppost = new HttpPost(audioUri);
            final DefaultHttpClient client = new DefaultHttpClient();
            final PipedOutputStream out = new PipedOutputStream();
            final PipedInputStream in = new PipedInputStream();
            // A length of -1 marks the body length as unknown, which together with chunking lets
            // the body be sent as it is recorded.
            final InputStreamEntity entity = new InputStreamEntity(in, -1);
            try {
                // The pipe is connected before the post thread starts. Reading an unconnected
                // PipedInputStream throws.
                out.connect(in);
                entity.setChunked(true);
                entity.setContentType("application/octet-stream");
                httppost.setEntity(entity);
                httppost.setHeader("Connection", "Keep-Alive");
                postThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The POST blocks on this thread while it reads the pipe, and the loop
                            // below writes into that pipe.
                            httpResponse = client.execute(httppost);
                        } catch (Exception ex) {
                        }
                    }
                };
                postThread.start();
                while (pttActive.get()) {
                    int readCount = audioRecord.read(buffer, 0, 2048);
                    // Reads that return no bytes or a negative error code are skipped.
                    if (readCount >= 1) {
                        Logger.logInfo("Streamer", "Writing ptt audio data " + readCount);
                        Logger.logInfo("PTT", readCount + " to " + Arrays.toString(buffer));
                        out.write(buffer, 0, readCount);
                        out.flush();
                    }
                }
            } catch (Exception ex) {
                InvidyoStreamingServerApplication.logException(ex);
            }
            // Closing the pipe ends the request body. The abort that follows also drops the
            // connection if the request is still open.
            try {
                in.close();
            } catch (IOException ex) {
                InvidyoStreamingServerApplication.logException(ex);
            }
            try {
                out.close();
            } catch (IOException ex) {
                InvidyoStreamingServerApplication.logException(ex);
            }
            httppost.abort();
            if (httpResponse != null) {
                httpResponse = null;
            }
            if (postThread != null) {
                postThread.interrupt();
            }
            if (audioRecord != null) {
                audioRecord.release();
            }
            // The music stream is unmuted at the end of the run.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Opens the turn-on dialog for a closed camera and the turn-off dialog otherwise. The button
     * name is passed along only for tracking.
     */
    private class PowerClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (currentCamera != null) {
                String button = null;
                if (v.getId() == turnOffButton.getId()) {
                    button = "turnOffButton";
                } else if (v.getId() == turnOffButtonLand.getId()) {
                    button = "turnOffButtonLand";
                }
                if (currentCamera.isClosed()) {
                    new TurnOnDialog(button).showDialog();
                } else {
                    new TurnOffDialog(button, true).showDialog();
                }
            }
        }

    }

    /**
     * The window on screen is the one buildDialog creates and keeps in dialog. showDialog shows it
     * and sizes it to wrap its content. The turn-off duration comes from a radial picker. Saving
     * sends it to the server, and a success marks the camera closed both here and in the shared
     * list.
     */
    private class TurnOffDialog extends AlertDialog {
        boolean belowApi21 = true;
        boolean pendingOff = false;
        int selectedHours = 0;
        String buttonId;
        AlertDialog dialog;

        public TurnOffDialog(String button, boolean isBelowApi21) {
            super(StreamWatchActivity2.this);
            belowApi21 = isBelowApi21;
            buttonId = button;
            dialog = buildDialog();
        }

        public void showDialog() {
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private AlertDialog buildDialog() {
            LayoutInflater inflater = (LayoutInflater) StreamWatchActivity2.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.turn_off_cam_layout, null);
            final TextView title = (TextView) layout.findViewById(R.id.turnOffForHoursText);
            final TextView cancel = (TextView) layout.findViewById(R.id.turnOffCancel);
            final TextView save = (TextView) layout.findViewById(R.id.turnOffSave);
            final FrameLayout timePickerContainer = (FrameLayout) layout.findViewById(R.id.timePickerContainer);
            final RadialPickerLayout timePicker = (RadialPickerLayout) layout.findViewById(R.id.time_picker);
            // The landscape button gets a smaller picker and extra padding around the content.
            if (buttonId.equals("turnOffButtonLand")) {
                ViewGroup.LayoutParams params = timePicker.getLayoutParams();
                params.height = (int) StreamWatchActivity2.this.getResources().getDimension(R.dimen.picker_dimen_land);
                int padding = (int) StreamWatchActivity2.this.getResources().getDimension(R.dimen.padding_large);
                ((RelativeLayout) title.getParent().getParent()).setPadding(padding, padding, padding, padding);
            }
            timePicker.setOnValueSelectedListener(new RadialPickerLayout.OnValueSelectedListener() {
                String text;

                @Override
                public void onValueSelected(int pickerIndex, int newValue) {
                    selectedHours = newValue;
                    timePicker.setSelected(newValue);
                    // Zero hours means "until turned on". One hour uses the singular text, and any
                    // other value uses the plural.
                    if (selectedHours == 0) {
                        text = StreamWatchActivity2.this.getResources().getString(R.string.untilTurnedOn);
                    } else if (selectedHours == 1) {
                        text = StreamWatchActivity2.this.getResources().getString(R.string.turnOffForHours, Integer.toString(selectedHours));
                    } else {
                        text = StreamWatchActivity2.this.getResources().getString(R.string.turnOffForHoursPlural, Integer.toString(selectedHours));
                    }
                    title.setText(text);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo("Streamer", "CAmeray\u0131 kapat requesti gidecek");
                    addTask(new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return turnOffCamera((String[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            onTurnOffResult((String) result);
                        }

                        protected String turnOffCamera(String... params) {
                            // Get streamlist if not available
                            if (StreamListActivity.streamList == null || StreamListActivity.streamList.isEmpty()) {
                                // The shared camera list is fetched first when it is missing,
                                // because the result handler looks the camera up in it.
                                StreamListActivity.streamList = VmsClient.getStreamList(true);
                            }
                            // The hours go to the server as text, for example "0" or "3".
                            return VmsClient.closeStream(Long.toString(currentCamera.getId()), String.valueOf(selectedHours));
                        }

                        protected void onTurnOffResult(String result) {
                            List<String> response = null;
                            if (result != null) {
                                response = (List<String>) ResponseParser.parseResponse(result, 0);
                            }
                            // Only a first parsed value of "success" marks the camera closed, in
                            // the shared list and here, and redraws the header. The dialog closes
                            // in either case.
                            if (response != null && response.get(0) != null && response.get(0).trim().equals("success")) {
                                Camera2 listedCamera = StreamListActivity.streamList.get(StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera));
                                listedCamera.setClosed(true);
                                currentCamera.setClosed(true);
                                ((TextView) StreamWatchActivity2.this.findViewById(R.id.noVideoTextView))
                                        .setText(StreamWatchActivity2.this.getResources().getText(R.string.no_live_video_closed));
                                InvidyoStreamingServerApplication.trackEvent("StreamWatch", buttonId, "Camera is turned OFF.");
                                updateLiveHeader(false);
                            }
                            dialog.dismiss();
                            removeTask(this);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(StreamWatchActivity2.this);
            builder.setView(layout);
            return builder.create();
        }
    }

    /**
     * Asks the server to open a closed camera. Tapping outside the dialog does not cancel it.
     * Cancel closes it and restores the closed text. A successful answer marks the camera open
     * here and in the shared list, restores the power button background and redraws the header;
     * only then does the dialog close.
     */
    private class TurnOnDialog extends AlertDialog {
        String buttonId;
        AlertDialog dialog;

        public TurnOnDialog(String button) {
            super(StreamWatchActivity2.this);
            buttonId = button;
            dialog = buildDialog();
            dialog.setCanceledOnTouchOutside(false);
        }

        public void showDialog() {
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private AlertDialog buildDialog() {
            LayoutInflater inflater = (LayoutInflater) StreamWatchActivity2.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.turn_on_cam_layout, null);
            final TextView cancel = (TextView) layout.findViewById(R.id.turnOnCancel);
            final TextView turnOnCamButton = (TextView) layout.findViewById(R.id.turnOnSave);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((TextView) StreamWatchActivity2.this.findViewById(R.id.noVideoTextView))
                            .setText(StreamWatchActivity2.this.getText(R.string.no_live_video_closed));
                }
            });
            turnOnCamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTask(new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return turnOnCamera((String[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            onTurnOnResult((String) result);
                        }

                        protected String turnOnCamera(String... params) {
                            // Get streamlist if not available
                            if (StreamListActivity.streamList == null || StreamListActivity.streamList.isEmpty()) {
                                StreamListActivity.streamList = VmsClient.getStreamList(true);
                            }
                            return VmsClient.openStream(Long.toString(currentCamera.getId()));
                        }

                        protected void onTurnOnResult(String result) {
                            List<String> response = (List<String>) ResponseParser.parseResponse(result, 0);
                            // On a failed answer the dialog stays open so that the user can retry
                            // or cancel.
                            if (response != null && response.size() > 0 && response.get(0) != null && response.get(0).trim().equals("success")) {
                                turnOffButton.setBackgroundResource(R.drawable.watch_activity_button_background);
                                Camera2 listedCamera = StreamListActivity.streamList.get(StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera));
                                listedCamera.setClosed(false);
                                currentCamera.setClosed(false);
                                ((TextView) StreamWatchActivity2.this.findViewById(R.id.noVideoTextView))
                                        .setText(StreamWatchActivity2.this.getResources().getText(R.string.no_live_video));
                                InvidyoStreamingServerApplication.trackEvent("StreamWatch", buttonId, "Camera is turned ON.");
                                updateLiveHeader(false);
                                dialog.dismiss();
                            }
                            removeTask(this);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(StreamWatchActivity2.this);
            builder.setView(layout);
            return builder.create();
        }
    }

    /**
     * Works out the next flash mode, shows its icon at once and sends it to the server; FlashTask
     * restores the old icon on failure. Mobile cameras toggle between 0 (off) and 1 (on). Other
     * cameras cycle 0 → 1 → 2 (auto) → 0. For example, a non-mobile camera in mode 2 goes to 0
     * with the off icon. A mode outside these values sends 0.
     */
    private class FlashClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (currentCamera != null) {
                String button = null;
                if (v.getId() == flashButton.getId()) {
                    button = "flashButton";
                } else if (v.getId() == flashButtonLand.getId()) {
                    button = "flashButtonLand";
                }
                int value = 0;
                // If mobile then auto is disabled
                if (VmsClient.isMobileResource(currentCamera)) {
                    if (currentCamera.getFlashMode() == 0) {
                        value = 1;
                    } else if (currentCamera.getFlashMode() == 1) {
                        value = 0;
                    }
                    // otherwise auto mode is available
                } else {
                    if (currentCamera.getFlashMode() == 0) {
                        value = 1;
                    } else if (currentCamera.getFlashMode() == 1) {
                        value = 2;
                    } else if (currentCamera.getFlashMode() == 2) {
                        value = 0;
                    }
                }
                if (value == 0) {
                    flashButtonLand.setImageResource(R.drawable.flashoff);
                    flashButton.setImageResource(R.drawable.flashoff);
                } else if (value == 1) {
                    flashButtonLand.setImageResource(R.drawable.flash);
                    flashButton.setImageResource(R.drawable.flash);
                } else if (value == 2) {
                    flashButtonLand.setImageResource(R.drawable.flashauto);
                    flashButton.setImageResource(R.drawable.flashauto);
                }
                // The parameters are the button name and the new mode as text.
                addTask(new FlashTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{button, String.valueOf(value)});
            }
        }
    }

    /**
     * Resolves the camera to show when the screen was opened with a stream or event id. onCreate
     * waits for it through notificationLoading.
     */
    private class NotificationStreamTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return resolveNotificationStream((String[]) params);
        }

        protected String resolveNotificationStream(String... params) {
            // Without either id, the task only clears the ids and the flag.
            if (notificationStreamId != null || eventId != null) {
                startLoginCheck();
                int counter = 0;
                // Login is tried at most ten times, with 100 ms between failures. The loop moves
                // on after the tenth failure even without a successful login.
                while (!"success".equals(KeepLoginService.login())) {
                    // Give up after ten tries
                    if (++counter > 9) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // Convert notification event id to stream id
                if (eventId != null) {
                    // An event id becomes a stream id through the second value of the event info.
                    // A missing value or "0" sends the user to the camera list.
                    notificationStreamId = VmsClient.getEventInfo(eventId).get(1);
                    if (notificationStreamId == null || notificationStreamId.equals("0")) {
                        Intent intent = new Intent(StreamWatchActivity2.this, StreamListActivity.class);
                        StreamWatchActivity2.this.startActivity(intent);
                        StreamWatchActivity2.this.finish();
                        notificationStreamId = null;
                        eventId = null;
                        notificationLoading.set(false);
                        return null;
                    }
                }
                Logger.logInfo("Streamer", "Trying to get notification stream id : " + notificationStreamId);
                List<Camera2> matches = VmsClient.getStreamListById(notificationStreamId);
                Logger.logInfo("Streamer", "List for notification stream count : " + matches.size());
                // Exactly one matching camera becomes currentCamera. No match, or several matches,
                // also leads to the camera list.
                if (matches.size() == 1) {
                    currentCamera = matches.get(0);
                } else {
                    Intent intent = new Intent(StreamWatchActivity2.this, StreamListActivity.class);
                    StreamWatchActivity2.this.startActivity(intent);
                    StreamWatchActivity2.this.finish();
                    notificationStreamId = null;
                    eventId = null;
                    notificationLoading.set(false);
                    return null;
                }
                notificationStreamId = null;
            }
            // Every exit path clears the ids and the loading flag, which releases the waiting UI
            // thread.
            notificationStreamId = null;
            eventId = null;
            notificationLoading.set(false);
            return null;
        }
    }

    /**
     * Connects an event row's seek bar to its player. Seeks happen when a drag starts, when it
     * stops and on every change the user makes. The label shows position and length as
     * mm:ss/mm:ss.
     */
    private static class SeekBarListener implements OnSeekBarChangeListener {
        private final MediaPlayer player;

        public SeekBarListener(MediaPlayer mediaPlayer) {
            player = mediaPlayer;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.seekTo(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            player.seekTo(seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress updates from progressUpdater change only the label, not the
            // playback position.
            if (fromUser) {
                player.seekTo(progress);
            }
            ((TextView) ((View) seekBar.getParent()).findViewById(R.id.seekBar_Row_Text)).setText(String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(progress),
                    (TimeUnit.MILLISECONDS.toSeconds(progress) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress)))) + "/"
                    + String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(seekBar.getMax()),
                    (TimeUnit.MILLISECONDS.toSeconds(seekBar.getMax()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seekBar.getMax())))));
        }
    }

    /**
     * Runs the start of a single stream. The constructor attaches the surface and starts the
     * loading animation. run installs the player callbacks, asks the server to start streaming and
     * posts StreamStartRunnable to the UI thread. Errors and unexpected endings of live streams go
     * through a retry ladder, and stopThread ends the stream.
     */
    private class StreamPlayerThread extends Thread implements SurfaceHolder.Callback {
        MediaPlayer player;
        Recording resource;
        SurfaceView videoView;
        SeekBar seekBar;
        ImageView loaderImage;
        ImageButton replayButton;
        public boolean stopped = false;
        /**
         * Counts retries within this thread. A restart in FORCE mode creates a new thread whose
         * count starts again at 0.
         */
        int errorCount;
        public VideoLoaderThread loader;
        ForceMode forceMode = ForceMode.DONT_FORCE;
        /**
         * While eventSeekBarEnabled is set and the thread is not stopped, this polls the player position
         * once a second and reschedules itself only while the player is playing.
         */
        Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (ServerConstants.eventSeekBarEnabled && !stopped) {
                    try {
                        if (seekBar != null) {
                            seekBar.setProgress(player.getCurrentPosition());
                        }
                        if (player.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } catch (Exception ex) {
                        InvidyoStreamingServerApplication.logException(ex);
                    }
                }
            }
        };

        public StreamPlayerThread(Recording recording, SurfaceView videoView, SeekBar seekBar, MediaPlayer mediaPlayer, ForceMode forceRemoteRtsp) {
            this.player = mediaPlayer;
            this.resource = recording;
            this.videoView = videoView;
            // Registering the callback lets the player get a display as soon as the surface exists
            // or changes.
            videoView.getHolder().addCallback(this);
            this.seekBar = seekBar;
            // The surface's parent must hold the loader image and the replay button; the UI
            // runnable below uses both without null checks.
            ViewGroup vg = (ViewGroup) videoView.getParent();
            loaderImage = (ImageView) vg.findViewById(R.id.streamloaderimage);
            replayButton = (ImageButton) vg.findViewById(R.id.replay_button);
            this.forceMode = forceRemoteRtsp;
            // The loader thread hides the animation once playback has actually moved past position
            // 0.
            loader = new VideoLoaderThread(videoView, mediaPlayer);
            loader.start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderImage.setBackgroundResource(R.drawable.invidyoloader);
                    final AnimationDrawable frameAnimation = (AnimationDrawable) loaderImage.getBackground();
                    frameAnimation.start();
                    replayButton.setVisibility(View.GONE);
                    loaderImage.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Exceptions are swallowed, for example when the surface appears after the player was
            // released.
            try {
                if (player != null) {
                    player.setDisplay(holder);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                if (player != null) {
                    player.setDisplay(holder);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * Sets up the player callbacks, then makes the blocking server call that starts streaming.
         * It passes the result to the UI thread through StreamStartRunnable. The Looper prepared
         * here is quit at the end without ever looping.
         */
        @Override
        public void run() {
            final StreamPlayerThread startThread = this;
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            videoView.getHolder().setFormat(PixelFormat.OPAQUE);
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // A stopped or interrupted thread answers any error by finishing its own
                    // teardown.
                    if (isInterrupted() || stopped) {
                        Logger.logError("Streamer", "Error on stopped or interrupted starter thread");
                        stopThread(startThread);
                    } else {
                        Logger.logInfo("Streamer", "Mediaplayer onError: " + what);
                        // A dead media server and error code -38 end playback at once with no
                        // retry. Every other code goes through the retry ladder below, which
                        // errorCount drives.
                        if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what || -38 == what) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loaderImage.setVisibility(View.GONE);
                                }
                            });
                            stopThread(startThread);
                        } else {
                            // The retry ladder works per thread. The first error replays in the
                            // same mode. The second and third request remote mode: DONT_FORCE
                            // becomes FORCE, which restarts the whole thread, and other modes
                            // replay as ALREADY_FORCED. The fourth error gives up with a toast and
                            // a replay button.
                            if (1 > errorCount) {
                                errorCount++;
                                Logger.logError("Streamer", "Error playing " + errorCount + " retrying");
                                try {
                                    player.reset();
                                } catch (Exception ex) {
                                }
                                runOnUiThread(new StreamStartRunnable(forceMode.equals(ForceMode.FORCE) ? ForceMode.ALREADY_FORCED : forceMode));
                            } else if (3 > errorCount) {
                                errorCount++;
                                Logger.logError("Streamer", "Error playing " + errorCount + " retrying WITH REMOTE");
                                try {
                                    player.reset();
                                } catch (Exception ex) {
                                }
                                // Retry in remote mode
                                if (forceMode.equals(ForceMode.DONT_FORCE)) {
                                    runOnUiThread(new StreamStartRunnable(ForceMode.FORCE));
                                } else {
                                    runOnUiThread(new StreamStartRunnable(ForceMode.ALREADY_FORCED));
                                }
                            } else {
                                Logger.logError("Streamer", "Too many errors. Failing");
                                Toast.makeText(getApplicationContext(), R.string.error_playing_video, Toast.LENGTH_LONG).show();
                                InvidyoStreamingServerApplication.trackEvent("StreamWatch", "ErrorStreamWatch", "ERROR Watching a stream");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loaderImage.setVisibility(View.GONE);
                                    }
                                });
                                stopThread(startThread);
                                // The replay button appears for events, and for live video unless
                                // the camera is known to be closed.
                                if (replayButton != null && (resource != null || (currentCamera == null || !currentCamera.isClosed()))) {
                                    replayButton.setVisibility(View.VISIBLE);
                                    replayButton.setOnTouchListener(new PressResizeListener());
                                    replayButton.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startPlayback(resource, videoView, ForceMode.DONT_FORCE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The end of a live stream is treated like an error and goes through the same
                    // retry ladder. The end of an event only stops the loader thread and offers
                    // the replay button.
                    if (resource == null) {
                        if (isInterrupted() || stopped) {
                            Logger.logError("Streamer", "Error on stopped or interrupted starter thread");
                            stopThread(startThread);
                        } else {
                            if (1 > errorCount) {
                                errorCount++;
                                Logger.logError("Streamer", "Error playing (Oncomplete) " + errorCount + " retrying");
                                try {
                                    player.reset();
                                } catch (Exception ex) {
                                }
                                runOnUiThread(new StreamStartRunnable(forceMode.equals(ForceMode.FORCE) ? ForceMode.ALREADY_FORCED : forceMode));
                            } else if (3 > errorCount) {
                                errorCount++;
                                Logger.logError("Streamer", "Error playing (Oncomplete) " + errorCount + " retrying WITH REMOTE");
                                try {
                                    player.reset();
                                } catch (Exception ex) {
                                }
                                // Retry in remote mode
                                if (forceMode.equals(ForceMode.DONT_FORCE)) {
                                    runOnUiThread(new StreamStartRunnable(ForceMode.FORCE));
                                } else {
                                    runOnUiThread(new StreamStartRunnable(ForceMode.ALREADY_FORCED));
                                }
                            } else {
                                Logger.logError("Streamer", "Too many errors. Failing");
                                Toast.makeText(getApplicationContext(), R.string.error_playing_video, Toast.LENGTH_LONG).show();
                                InvidyoStreamingServerApplication.trackEvent("StreamWatch", "ErrorStreamWatch", "ERROR Watching a stream");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loaderImage.setVisibility(View.GONE);
                                    }
                                });
                                stopThread(startThread);
                                if (replayButton != null && (resource != null || (currentCamera == null || !currentCamera.isClosed()))) {
                                    replayButton.setVisibility(View.VISIBLE);
                                    replayButton.setOnTouchListener(new PressResizeListener());
                                    replayButton.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startPlayback(resource, videoView, ForceMode.DONT_FORCE);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        if (loader != null) {
                            loader.stopped = true;
                            loader.interrupt();
                        }
                        // An interrupted thread, for example one scrolled off screen, ends without
                        // showing the replay button.
                        if (!isInterrupted()) {
                            Logger.logInfo("Streamer", "Mediaplayer onCompletion");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loaderImage.setVisibility(View.GONE);
                                }
                            });
                            // Put up the replay button
                            if (replayButton != null && (resource != null || (currentCamera == null || !currentCamera.isClosed()))) {
                                replayButton.setVisibility(View.VISIBLE);
                                replayButton.setOnTouchListener(new PressResizeListener());
                                replayButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startPlayback(resource, videoView, ForceMode.DONT_FORCE);
                                    }
                                });
                            }
                            Logger.logInfo("Streamer", "Oncompletion called replay shown");
                        }
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A thread interrupted while preparing is torn down instead of starting
                    // playback.
                    if (isInterrupted()) {
                        stopThread(startThread);
                    } else {
                        Logger.logInfo("Streamer", "Mediaplayer onPrepared");
                        Logger.logInfo("Streamer", "Prepared starting to start");
                        // With the seek bar enabled, its maximum is set to the duration, progress
                        // polling starts after a second, and user seeks go to this player.
                        if (ServerConstants.eventSeekBarEnabled && seekBar != null) {
                            seekBar.setMax(player.getDuration());
                            seekBar.postDelayed(progressUpdater, 1000);
                            seekBar.setOnSeekBarChangeListener(new SeekBarListener(player));
                        }
                        player.start();
                    }
                }
            });
            // Start a live stream if no event is given, otherwise start the given event
            if (resource == null) {
                // Starting live video stores the result in pttResource; any mode other than
                // DONT_FORCE asks the server for remote streaming. Event starts store their result
                // in eventPlayResource.
                pttResource = VmsClient.startStreaming(currentCamera, !forceMode.equals(ForceMode.DONT_FORCE));
                Logger.logInfo("Streamer", "Playing resource NULL trying live");
            } else {
                eventPlayResource = VmsClient.startStreaming(resource, false);
                Logger.logInfo("Streamer", "Playing resource not NULL");
            }
            // Playback is started on the UI thread
            runOnUiThread(new StreamStartRunnable(forceMode.equals(ForceMode.FORCE) ? ForceMode.ALREADY_FORCED : forceMode));
            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                myLooper.quit();
            }
        }

        /**
         * Runs on the UI thread. It plays the stored stream unless it must restart in FORCE mode
         * or no stream resource came back. After a successful start of live audio it enables the
         * mic buttons.
         */
        private class StreamStartRunnable implements Runnable {
            ForceMode forceMode = ForceMode.DONT_FORCE;

            public StreamStartRunnable(ForceMode forceRemoteRtsp) {
                forceMode = forceRemoteRtsp;
            }

            @Override
            public void run() {
                Logger.logInfo("Streamer", "Stream starter with :" + forceMode);
                // Play only if not forced to remote and a stream resource is available
                if (!forceMode.equals(ForceMode.FORCE) && ((resource == null) ? pttResource != null : eventPlayResource != null)) {
                    String uri = null;
                    if (resource == null) {
                        uri = pttResource.getPlaylistUri();
                    } else {
                        uri = eventPlayResource.getPlaylistUri();
                    }
                    // Prevent a stop call from last state
                    if (stopped) {
                        Logger.logError("Streamer", "Stop was called for thread. Will NOT play : " + uri);
                    } else {
                        if (uri != null) {
                            uri = uri.replace("/:@", "/");
                            Logger.logInfo("Streamer", "Trying to play uri: " + uri);
                            try {
                                // The player is reset first because setDataSource works only on an
                                // idle player, for example after an earlier failed attempt.
                                player.reset();
                            } catch (Exception ex) {
                            }
                            try {
                                player.setDataSource(uri.trim());
                                player.prepareAsync();
                                videoView.requestFocus();
                            } catch (Exception ex) {
                                stopThread(StreamPlayerThread.this);
                                if (!stopped) {
                                    Logger.logError("Streamer", "Error on starter retrying");
                                    startPlayback(resource, videoView, forceMode);
                                } else {
                                    Logger.logError("Streamer", "Error on starter NOT retrying (stop state)");
                                }
                                return;
                            }
                        } else {
                            Logger.logError("Streamer", "Trying to play NULL uri");
                        }
                        // The mic buttons are enabled only when the live start returned a
                        // non-blank audio URI.
                        if (pttResource != null && pttResource.getAudioUri() != null && !pttResource.getAudioUri().trim().isEmpty()) {
                            micButton.setEnabled(true);
                            micButton.setColorFilter(0);
                            micButtonLand.setEnabled(true);
                            micButtonLand.setColorFilter(0);
                        }
                    }
                } else {
                    // Try to restart if thread is not flagged as stopped
                    if (!stopped && !isInterrupted()) {
                        Logger.logInfo("Streamer", "play recalled. force rtsp is : " + forceMode + " " + resource + " " + pttResource);
                        startPlayback(resource, videoView, forceMode);
                    }
                }
            }
        }
    }

    /**
     * Fetches the shared camera list and sorts online cameras first. Collections.sort is stable,
     * so the server order is kept within each group. The loading flag clears even when the fetch
     * returns null.
     */
    private class CameraListLoader extends Thread {
        @Override
        public void run() {
            // Get streamlist, online cameras first
            StreamListActivity.streamList = VmsClient.getStreamList(true);
            if (StreamListActivity.streamList != null) {
                Collections.sort(StreamListActivity.streamList, new Comparator() {
                    public int compareCameras(Camera2 resource1, Camera2 resource2) {
                        if (resource1.isOnline() && !resource2.isOnline()) {
                            return -1;
                        } else if (resource2.isOnline() && !resource1.isOnline()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return this.compareCameras((Camera2) lhs, (Camera2) rhs);
                    }
                });
            }
            camerasLoading.set(false);
        }
    }

    /**
     * Posted when an event row goes full screen. It selects that row and locks list scrolling.
     */
    private static class ListSelectRunnable implements Runnable {
        private final CustomListView listView;
        private final int position;

        public ListSelectRunnable(CustomListView lv, int pos) {
            this.listView = lv;
            this.position = pos;
        }

        @Override
        public void run() {
            listView.setSelection(position);
            Logger.logInfo("Streamer", "List position set to : " + position);
            listView.setEnableScrolling(false);
        }
    }

    /**
     * Posted when an event row leaves full screen. It unlocks scrolling and selects the row again.
     */
    private static class ListPositionRunnable implements Runnable {
        private final CustomListView listView;
        private final int position;

        public ListPositionRunnable(CustomListView lv, int pos) {
            this.listView = lv;
            this.position = pos;
        }

        @Override
        public void run() {
            listView.setEnableScrolling(true);
            listView.setSelection(position);
            Logger.logInfo("Streamer", "List position set to : " + position);
        }
    }

    /**
     * Sends the new flash mode to the camera as its "night_vision" option. A success stores the
     * mode on the current camera and on its entry in the shared list. Any failure puts back the
     * icon of the old mode.
     */
    private class FlashTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return setFlashMode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFlashSet((String) result);
        }

        String buttonId;
        int flashValue = 0;

        protected String setFlashMode(String... params) {
            buttonId = params[0];
            // The parameters are the button name and the mode as text, in the order
            // FlashClickListener passes them.
            flashValue = Integer.parseInt(params[1]);
            // Get streamlist if not available
            if (StreamListActivity.streamList == null || StreamListActivity.streamList.isEmpty()) {
                StreamListActivity.streamList = VmsClient.getStreamList(true);
            }
            return VmsClient.setCameraOption("night_vision", flashValue, currentCamera.getSerial());
        }

        protected void onFlashSet(String result) {
            super.onPostExecute(result);
            boolean failed = false;
            int oldValue = currentCamera.getFlashMode();
            if (result == null) {
                failed = true;
            } else {
                List<String> returnValues = (List<String>) ResponseParser.parseResponse(result, 0);
                // A null result, an empty answer or a first value other than "success" counts as a
                // failure.
                if (returnValues == null || returnValues.size() <= 0 || returnValues.get(0) == null || !returnValues.get(0).equals("success")) {
                    failed = true;
                } else {
                    if (buttonId != null) {
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", buttonId, "Flash " + (flashValue == 0 ? "disabled" : (flashValue == 1 ? "enabled" : "auto")));
                    }
                    currentCamera.setFlashMode(flashValue);
                    final int index = StreamListActivity.indexOf(StreamListActivity.streamList, currentCamera);
                    if (index > -1) {
                        StreamListActivity.streamList.get(index).setFlashMode(flashValue);
                    }
                }
            }
            if (failed) {
                // Restore the previous flash icon
                if (oldValue == 0) {
                    flashButtonLand.setImageResource(R.drawable.flashoff);
                    flashButton.setImageResource(R.drawable.flashoff);
                } else if (oldValue == 1) {
                    flashButtonLand.setImageResource(R.drawable.flash);
                    flashButton.setImageResource(R.drawable.flash);
                } else if (oldValue == 2) {
                    flashButtonLand.setImageResource(R.drawable.flashauto);
                    flashButton.setImageResource(R.drawable.flashauto);
                }
            }
        }
    }

    /**
     * Asks the server to stop streaming the given resource. It runs off the UI thread through
     * logPlayback.
     */
    private static class PlaybackRunnable implements Runnable {
        Recording resource;

        public PlaybackRunnable(Recording playingResource) {
            this.resource = playingResource;
        }

        @Override
        public void run() {
            VmsClient.stopStreaming(resource);
        }
    }

    /**
     * Reloads the data behind the screen in the background: the camera by serial, its aspect
     * ratio, page 0 of events and the event counts. With updateVisuals set, it then rebuilds the
     * screen on the UI thread. Before each step it checks shouldAbort, and it clears refreshing
     * when it ends.
     */
    private class VisualsRefreshRunnable implements Runnable {

        boolean updateVisuals = true;
        /**
         * The activity is held weakly. A cleared reference counts as a destroyed activity in
         * shouldAbort.
         */
        WeakReference<StreamWatchActivity2> activityRef;

        public VisualsRefreshRunnable(boolean updateVisuals, StreamWatchActivity2 activity) {
            this.updateVisuals = updateVisuals;
            activityRef = new WeakReference<StreamWatchActivity2>(activity);
        }

        private boolean shouldAbort() {
            boolean abort;
            if (activityRef.get() == null || activityRef.get().destroyed) {
                Logger.logError("Streamer", "Exiting UpdateventlistRunnable");
                // Aborting also clears refreshing, so a blocking refreshAll stops waiting.
                refreshing.set(false);
                abort = true;
            } else {
                abort = false;
            }
            return abort;
        }

        @Override
        public void run() {
            try {
                if (currentCamera == null) {
                    refreshing.set(false);
                    return;
                }
                try {
                    if (shouldAbort()) {
                        return;
                    }
                    // Refresh camera for online status
                    List<Camera2> cameras = VmsClient.getStreamListBySerial(currentCamera.getSerial());
                    // The camera is replaced only when the lookup returns at least one match; a
                    // failed lookup keeps the old data.
                    if (cameras != null && cameras.size() > 0) {
                        currentCamera = cameras.get(0);
                    }
                } catch (Exception ex) {
                    InvidyoStreamingServerApplication.logException(ex);
                }
                // Refresh aspect ratio
                if (currentCamera != null) {
                    if ("InvidyoCam".equals(currentCamera.getModel())) {
                        aspectDivisor = 16;
                        aspectMultiplier = 9;
                    } else {
                        aspectDivisor = 4;
                        aspectMultiplier = 3;
                    }
                }
                if (shouldAbort()) {
                    return;
                }
                // The pager's page counter restarts at 0, so load-more continues after this first
                // page.
                setPage(0);
                events = VmsClient.getEventList(0, false, null, currentCamera.getSerial());
                if (shouldAbort()) {
                    return;
                }
                // Event counts cover the window from now minus licenseCacheMs.
                eventCounts = VmsClient.getEventCounts(currentCamera.getSerial(), System.currentTimeMillis() - ServerConstants.licenseCacheMs, null, true);
            } catch (Exception ex) {
                InvidyoStreamingServerApplication.logException(ex);
            }
            // The UI work runs in this order: visuals, then the event list, then the counts view,
            // then the live header. The activity is checked again before each step.
            if (updateVisuals) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!shouldAbort()) {
                            prepareVisuals(false);
                            if (!shouldAbort()) {
                                setupEventList();
                                if (!shouldAbort()) {
                                    // Refresh counters
                                    RelativeLayout motionCountsView = (RelativeLayout) findViewById(R.id.motion_counts_view);
                                    if (motionCountsView != null) {
                                        motionCountsView.postInvalidate();
                                    }
                                    if (!shouldAbort()) {
                                        updateLiveHeader(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
            // The flag is cleared right after the UI work is posted. A blocking caller can
            // therefore resume before that UI work has run.
            refreshing.set(false);
        }
    }

    /********************************************
     * FACE TRACKING
     ********************************************/
    private class FaceListTask extends AsyncTask {
        ProgressDialog progressDialog = null;
        String action;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFaces((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object faceResource) {
            onFacesLoaded((List<PersonEvent>) faceResource);
        }

        FaceListTask(String action) {
            this.action = action;
        }

        /**
         * Uses the thread pool so that face loading does not wait behind other AsyncTasks.
         */
        public void execute() {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (action.equals("update")) {
                progressDialog = ProgressDialog.show(StreamWatchActivity2.this, "", StreamWatchActivity2.this.getResources().getString(R.string.loading));
                facesGrid.removeAllViews();
            }
            if (action.equals("loadmore")) {
                progressDialog = ProgressDialog.show(StreamWatchActivity2.this, "", StreamWatchActivity2.this.getResources().getString(R.string.loading));
            }
        }

        protected List<PersonEvent> loadFaces(Void... params) {
            if (action == null || action.isEmpty() || !(action.equals("init") || action.equals("loadmore") || action.equals("update"))) {
                Logger.logError("REQUESTS", "UpdateFaceList parametresiz çağırılamaz");
                cancel(true);
            }
            List<PersonEvent> moreFacesList;
            if (action.equals("init")) {
                labeledPersons = VmsClient.getLabeledPersons();
            }
            if (action.equals("update")) {
                labeledPersons.clear();
                labeledPersons = VmsClient.getLabeledPersons();
                int size = allFaces.size();
                allFaces.clear();
                // An update reloads as many faces as are currently loaded, hidden ones included, as a
                // single page 0. A failed reload leaves allFaces empty.
                moreFacesList = VmsClient.getLastSeenPersons(0, currentCamera.getSerial(), size);
                if (moreFacesList != null) {
                    allFaces.addAll(moreFacesList);
                }
            } else {
                // Each request advances facePage. A missing page, or a page shorter than
                // facePageSize, ends paging.
                moreFacesList = VmsClient.getLastSeenPersons(facePage++, currentCamera.getSerial(), null);
                if (moreFacesList == null || moreFacesList.size() < facePageSize) {
                    allFacesLoaded = true;
                }
                if (moreFacesList != null && moreFacesList.size() > 0) {
                    allFaces.addAll(moreFacesList);
                }
            }
            // A failed request for the labelled persons leaves none to pick from.
            if (labeledPersons == null) {
                labeledPersons = new ArrayList<>();
            }
            return moreFacesList;
        }

        /**
         * Visible faces are added to the grid. After "update" or "loadmore" the faces button is
         * pressed again to enable the new thumbnails, and the dialog is dismissed. An update also
         * ends select mode, hides the label bar and clears the selection.
         */
        protected void onFacesLoaded(List<PersonEvent> faces) {
            super.onPostExecute(faces);
            // Update list
            if (faces != null) {
                List<PersonEvent> hiddenFaces = new ArrayList<>();
                for (PersonEvent face : faces) {
                    if (face.isHidden()) {
                        hiddenFaces.add(face);
                    }
                }
                faces.removeAll(hiddenFaces);
                StreamWatchActivity2.this.showFaces(faces);
                if (action.equals("update")) {
                    buyFaceButton.performClick();
                    progressDialog.dismiss();
                    faceSelectMode = false;
                    ((RelativeLayout) findViewById(R.id.editText).getParent()).setVisibility(View.GONE);
                    selectedFaceViews.clear();
                }
                if (action.equals("loadmore")) {
                    loadingMoreFaces = false;
                    buyFaceButton.performClick();
                    progressDialog.dismiss();
                }
            } else if (!action.equals("init")) {
                // A failed request still takes down the update's or load-more's progress dialog.
                loadingMoreFaces = false;
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Dialog for naming, forgetting or rejecting the selected faces. It shows up to five of the
     * selected thumbnails and a row of already-named persons to pick from. A name field is used
     * for a new person. Each action runs a LabelTask, which closes the dialog and reloads the face
     * grid.
     */
    private class FaceEditDialog {
        AlertDialog dialog;
        View dialogView;
        ImageView cancelButton;
        TextView labelPersonView;
        TextView forgetButton;
        TextView notAFaceButton;
        LinearLayout menuItems;
        LinearLayout labelContent;
        HorizontalScrollView facesContainer;
        Button addNewPersonButton;
        EditText labelEdit;
        LinearLayout facesContent;
        RelativeLayout selectedFacesContainer;
        Long selectedPersonId = null;
        ImageLoader faceImageLoader;

        public FaceEditDialog() {
            this.faceImageLoader = new ImageLoader(StreamWatchActivity2.this.getApplicationContext());
            dialog = buildDialog();
            dialog.setCanceledOnTouchOutside(false);
        }

        private AlertDialog buildDialog() {
            // creating dialog and element of it
            dialogView = getLayoutInflater().inflate(R.layout.face_edit_dialog_layout, null);
            cancelButton = (ImageView) dialogView.findViewById(R.id.cancel_button);
            labelPersonView = (TextView) dialogView.findViewById(R.id.label_person);
            forgetButton = (TextView) dialogView.findViewById(R.id.forget_this_person);
            notAFaceButton = (TextView) dialogView.findViewById(R.id.not_a_face);
            menuItems = (LinearLayout) dialogView.findViewById(R.id.face_edit_menu_items);
            labelContent = (LinearLayout) dialogView.findViewById(R.id.label_person_content);
            facesContainer = (HorizontalScrollView) dialogView.findViewById(R.id.facesContainerScroll);
            addNewPersonButton = (Button) dialogView.findViewById(R.id.addNewPersonButton);
            labelEdit = (EditText) dialogView.findViewById(R.id.editLabel);
            facesContent = (LinearLayout) dialogView.findViewById(R.id.facesContent);
            selectedFacesContainer = (RelativeLayout) dialogView.findViewById(R.id.selectedFacesContainer);
            /*********************************************************
             * Attaching mainscreen selections to dialogview
             *********************************************************/
            addSelectedFaces();
            populateFaceList();
            // listeners for edit dialog elements
            forgetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LabelTask("forget").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    dialog.dismiss();
                }
            });
            notAFaceButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LabelTask("notaface").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            labelPersonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    labelContent.setVisibility(View.VISIBLE);
                    menuItems.setVisibility(View.GONE);
                }
            });
            addNewPersonButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a person picked, the faces are labelled as that person. Otherwise the
                    // first tap reveals the name field, and a later tap labels with the typed name
                    // or warns that the name is empty.
                    if (selectedPersonId != null) {
                        addTask(new LabelTask("label")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        if (labelEdit.getVisibility() == View.GONE) {
                            labelEdit.setVisibility(View.VISIBLE);
                        } else if (labelEdit.getVisibility() == View.VISIBLE) {
                            if (labelEdit.getText().toString().isEmpty()) {
                                Toast.makeText(StreamWatchActivity2.this, getResources().getString(R.string.personNameEmptyWarning), Toast.LENGTH_SHORT).show();
                            } else {
                                addTask(new LabelTask("label")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                            }
                        }
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(StreamWatchActivity2.this);
            builder.setView(dialogView);
            return builder.create();
        }

        /**
         * The window is shown while it cannot take focus, and it receives the activity's system UI
         * flags. Focus is then turned back on so the name field can take input. The title feature
         * is requested before show, since window features must be set before the content is
         * created.
         */
        private void showDialog() {
            Window window = dialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
            window.getDecorView().setSystemUiVisibility(StreamWatchActivity2.this.getWindow().getDecorView().getSystemUiVisibility());
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        /**
         * At most five selected faces are shown. The first one gets the largest left margin, so
         * the faces overlap in a stack. For example, with 3 faces and 24 px padding the margins
         * are 48, 24 and 0. Each bitmap is copied as a mutable bitmap for the dialog's own image
         * view. The selected images must be BitmapDrawables for the cast to work.
         */
        private void addSelectedFaces() {
            // iterate selected face list and attach them to faceselection container
            int selectedFacesSize;
            if (selectedFaceViews.size() > 5) {
                selectedFacesSize = 5;
            } else {
                selectedFacesSize = selectedFaceViews.size();
            }
            for (int i = 0; i < selectedFacesSize; i++) {
                int offset = selectedFacesSize - (1 + i);
                Bitmap original = ((BitmapDrawable) selectedFaceViews.get(i).getDrawable()).getBitmap();
                Bitmap bitmap = original.copy(original.getConfig(), true);
                final View view = getLayoutInflater().inflate(R.layout.face_item_layout, null);
                final RoundedImageView screenshot = (RoundedImageView) view.findViewById(R.id.list_image);
                ImageView circle = (ImageView) view.findViewById(R.id.snapshot_circle);
                circle.setVisibility(View.VISIBLE);
                GradientDrawable shape = (GradientDrawable) circle.getBackground().mutate();
                shape.setStroke(view.getResources().getDimensionPixelSize(R.dimen.snapshot_circle_thickness), view.getResources().getColor(R.color.invidyoLightGrey));
                final TextView faceText = (TextView) view.findViewById(R.id.faceText);
                faceText.setVisibility(View.GONE);
                final View loading = view.findViewById(R.id.loadingImgIndicator);
                loading.setVisibility(View.GONE);
                screenshot.setImageBitmap(bitmap);
                screenshot.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.snapshot_h);
                screenshot.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.snapshot_h);
                circle.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.snapshot_h_bg);
                circle.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.snapshot_h_bg);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.padding_xlarge) * offset, 0, 0, 0);
                view.setLayoutParams(params);
                selectedFacesContainer.addView(view);
            }
        }

        private void populateFaceList() {
            // if there is no known person, show the name field directly
            if (labeledPersons.size() == 0) {
                labelEdit.setVisibility(View.VISIBLE);
            } else {
                for (Recording person : labeledPersons) {
                    final View faceView = getLayoutInflater().inflate(R.layout.face_item_layout, null);
                    final RoundedImageView screenshot = (RoundedImageView) faceView.findViewById(R.id.list_image);
                    final View loading = faceView.findViewById(R.id.loadingImgIndicator);
                    String uri = person.getSnapshotUri();
                    if (uri != null) {
                        if ('/' == uri.charAt(0)) {
                            uri = uri.substring(1);
                        }
                        faceImageLoader.displayImage("https://www.streaming-host.example/vms/" + uri, screenshot, loading);
                    }
                    int faceTileSize = getResources().getDimensionPixelSize(R.dimen.device_snapshot_h_small);
                    screenshot.getLayoutParams().height = faceTileSize;
                    screenshot.getLayoutParams().width = faceTileSize;
                    int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
                    faceView.setPadding(padding * 2, padding, padding * 2, padding);
                    faceView.findViewById(R.id.snapshot_circle).setVisibility(View.GONE);
                    TextView faceText = (TextView) faceView.findViewById(R.id.faceText);
                    faceText.setText(person.getName());
                    final Recording entry = person;
                    faceView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remove other ticks
                            if (faceView.findViewById(R.id.tick).getVisibility() == View.GONE) {
                                for (int i = 0; i < facesContent.getChildCount(); i++) {
                                    facesContent.getChildAt(i).findViewById(R.id.tick).setVisibility(View.GONE);
                                }
                                selectedPersonId = entry.getId();
                                faceView.findViewById(R.id.tick).setVisibility(View.VISIBLE);
                                addNewPersonButton.setText(getResources().getString(R.string.addPersonAs, entry.getName()));
                                labelEdit.setVisibility(View.GONE);
                            } else if (faceView.findViewById(R.id.tick).getVisibility() == View.VISIBLE) {
                                faceView.findViewById(R.id.tick).setVisibility(View.GONE);
                                addNewPersonButton.setText(getResources().getText(R.string.addNewPerson));
                                selectedPersonId = null;
                            }
                        }
                    });
                    facesContent.addView(faceView);
                }
            }
        }

        /**
         * Sends one face action ("label", "forget" or "notaface") for the selected faces. It
         * closes the dialog and then reloads the grid through an update.
         */
        private class LabelTask extends AsyncTask {

            @Override
            protected Object doInBackground(Object[] params) {
                return submitFaceAction((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onFaceActionDone((String) result);
            }

            String action;
            List<Long> faceIds = new ArrayList<>(1);
            String labelText;

            /**
             * Face ids and the typed name are read on the UI thread before the background call, so
             * the request does not touch views.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                for (RoundedImageView image : selectedFaceViews) {
                    faceIds.add(image.getPlayingResource().getId());
                }
                labelText = labelEdit.getText().toString();
            }

            LabelTask(String action) {
                this.action = action;
            }

            protected String submitFaceAction(String... params) {
                return VmsClient.labelPerson(action, selectedPersonId, labelText, faceIds);
            }

            protected void onFaceActionDone(String result) {
                super.onPostExecute(result);
                dialog.dismiss();
                // update list
                new FaceListTask("update").execute();
                removeTask(this);
            }
        }

    }

    /**
     * Gives the replay button a pressed look by enlarging it by one small padding. Releasing or
     * dragging off restores the wrapped size. The event is not consumed, so clicks still work.
     */
    private static class PressResizeListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Rect rect = new Rect();
            v.getHitRect(rect);
            float x = event.getX() + rect.left;
            float y = event.getY() + rect.top;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lp.width = v.getMeasuredWidth() + v.getResources().getDimensionPixelSize(R.dimen.padding_small);
                lp.height = v.getMeasuredHeight() + v.getResources().getDimensionPixelSize(R.dimen.padding_small);
                v.setLayoutParams(lp);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.setLayoutParams(lp);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!rect.contains((int) x, (int) y)) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    v.setLayoutParams(lp);
                }
            }
            return false;
        }
    }

    /**
     * Pressed look for image buttons: padding of one sixth of the button height with a stretched
     * icon, undone when released or dragged off. The event is not consumed, so clicks still work.
     */
    private static class PressScaleListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Rect rect = new Rect();
            v.getHitRect(rect);
            float x = event.getX() + rect.left;
            float y = event.getY() + rect.top;
            ImageButton imageButton = ((ImageButton) v);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                imageButton.setPadding(imageButton.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6,
                        imageButton.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6,
                        imageButton.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6,
                        imageButton.getResources().getDimensionPixelSize(R.dimen.video_button_height) / 6);
                imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                imageButton.setPadding(0, 0, 0, 0);
                imageButton.setScaleType(ImageView.ScaleType.CENTER);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!rect.contains((int) x, (int) y)) {
                    imageButton.setPadding(0, 0, 0, 0);
                    imageButton.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
            return false;
        }
    }

    /**
     * Posted on entering live full screen. It scrolls the list to its top and locks scrolling.
     */
    private static class ListTopRunnable implements Runnable {
        private final CustomListView listView;

        public ListTopRunnable(CustomListView lv) {
            this.listView = lv;
        }

        @Override
        public void run() {
            listView.setSelection(0);
            listView.setEnableScrolling(false);
        }
    }

    /**
     * How a stream start treats remote streaming. DONT_FORCE starts normally. FORCE makes the
     * starter restart the whole thread with a remote request. ALREADY_FORCED means that request
     * was made, so the stream plays directly.
     */
    private enum ForceMode {
        DONT_FORCE, FORCE, ALREADY_FORCED
    }

    /**
     * Polls the player every 100 ms. Once it is playing past position 0, the thread hides the
     * loading animation, records the play for tracking and ends. An interrupt or the stopped flag
     * ends it early.
     */
    private class VideoLoaderThread extends Thread {
        SurfaceView videoView;
        MediaPlayer player;
        ImageView loaderImage;
        public boolean stopped;

        public VideoLoaderThread(SurfaceView videoView, MediaPlayer mediaPlayer) {
            this.videoView = videoView;
            this.player = mediaPlayer;
            loaderImage = (ImageView) ((ViewGroup) videoView.getParent()).findViewById(R.id.streamloaderimage);
        }

        @Override
        public void run() {
            while (true) {
                if (Thread.interrupted() || stopped) {
                    break;
                }
                try {
                    if (player != null && player.isPlaying() && player.getCurrentPosition() > 0) {
                        Logger.logInfo("Streamer", "Hiding loader");
                        StreamWatchActivity2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loaderImage.setVisibility(View.GONE);
                            }
                        });
                        InvidyoStreamingServerApplication.trackEvent("StreamWatch", "StreamWatchPlay", "Watching a stream");
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
