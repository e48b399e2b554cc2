/*
 * Plays the story's video and draws animated sprites and text titles over it. The user can select,
 * drag, fling, hide, delete and record motion paths ("tmove") for these overlays; with no video
 * set, the view draws a start screen with load, record and purchase buttons instead. The overlays
 * live in two static parallel vectors: sprites for drawing, and params for timing and position,
 * shared by every method and by addObject. onDraw is the hub: it drops dead overlays, carries out
 * the pending command in VidUActivity.vidu_state, renders, refreshes the activity's buttons and,
 * once billing has finished, loads a newly chosen video through loadVideo. Touches pass through
 * onTouchEvent and then to a GestureDetector, whose long-press and fling callbacks act on
 * whichever sprites the down event selected; init must run first, and it defers starting
 * MainThread1 until the billing inventory check ends.
 */
package com.brivetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.brivetia.component.AniParams;
import com.brivetia.component.AnimatedSprite;
import com.brivetia.component.Speed;
import com.brivetia.component.StoryEditorSession;
import com.brivetia.component.VidUState;
import com.brivetia.component.VidUUtils;
import com.brivetia.textanimation.CustomAnimationDialog;
import com.brivetia.textanimation.TextAnimationData;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * Registered in init as its own GestureDetector listener, so the callbacks below receive every
 * event that onTouchEvent forwards.
 */
public class MainPanel1 extends VideoView implements GestureDetector.OnGestureListener {
    /**
     * init casts the constructor's context to VidUActivity, so building this view from any other
     * context throws ClassCastException.
     */
    protected VidUActivity vidu_activity;
    /**
     * Created only in prepListener when the activity is in player-only mode, so it stays null
     * otherwise; onTouchEvent checks for null before showing it.
     */
    public MediaController mc;
    private GestureDetector gd;
    VideoView thisVideoView;
    private Vibrator v;
    /**
     * Set by a paused fast-forward during a tmove that would pass vid_length, and cleared by the
     * next one that fits; onDraw uses it to swap the status line to the end-of-video text.
     */
    private boolean end_of_video = false;
    /**
     * Button images decoded once per view; their widths and heights size both the drawn buttons
     * and the hit boxes in onTouchEvent, so a different drawable changes its touch area too.
     */
    public Bitmap load_video_bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.load_video_button);
    public Bitmap back_bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.back_button);
    public Bitmap video_camera_bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.video_camera_button);
    public Bitmap vidu_30_sec_bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.vidu_30_sec_button);
    public Bitmap vidu_no_watermark_bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.vidu_no_watermark_button);
    /**
     * Status texts for selected_vid_text during a tmove: the first while a path is being recorded,
     * the second after a fast-forward was refused.
     */
    public String tmove_progress = this.getResources().getString(R.string.tmove_progress);
    public String end_of_video_text = this.getResources().getString(R.string.must_end_tmove);
    /**
     * Display density read in init and passed to every ScaleBitmap call.
     */
    private float density = 1;
    /**
     * Video duration in milliseconds, read in prepListener; the FF command compares the current
     * position plus ff_value against it.
     */
    private int vid_length;

    /**
     * Top-left corners of the start-screen and back buttons, written while drawing in onDraw and
     * updateNewStoryUI and read by onTouchEvent for hit-testing, so each touch area follows the
     * last place its button was drawn.
     */
    public static int select_video_x;
    public static int select_video_y;
    public static int video_camera_x;
    public static int video_camera_y;
    public static int vidu_30_sec_x;
    public static int vidu_30_sec_y;
    public static int vidu_no_watermark_x;
    public static int vidu_no_watermark_y;
    public static int back_button_x;
    public static int back_button_y;
    public static int player_only_back_button_x;
    public static int player_only_back_button_y;

    /**
     * Output location passed as EXTRA_OUTPUT to the camera capture intent, which is launched with
     * request code 2.
     */
    public static Uri shot_video_uri;

    /**
     * Milliseconds added to the position by one FF while the video plays.
     */
    public static final int ff_value_when_play = 750;
    /**
     * Milliseconds that a paused FF or FB lets playback run, through FFThread, before pausing
     * again.
     */
    public static final int ff_value = 200;
    /**
     * Milliseconds added to the position by one FB; it is negative, so the seek moves back, e.g.
     * from 8000 to 5000.
     */
    public static final int fb_value = -3000;

    /**
     * paintTIME draws the running position in displayVidRunTime; init sets its color and size.
     */
    public static Paint paintFPS = new Paint();
    public static Paint paintTIME = new Paint();

    /**
     * Set by pause and cleared by start.
     */
    protected static boolean paused = false;// whether the player is paused

    public StoryEditorSession session;

    /**
     * Replaced by a new MainThread1 in every init; pause and start switch its time counting
     * through setAddTime.
     */
    public static MainThread1 thread; // the thread that runs the game

    /**
     * Cleared at the start of every onTouchEvent; the end of a handled down or move sets it again,
     * as do the TMOVE and HIDE commands in onDraw.
     */
    public static boolean retFromTouch;
    /**
     * True while a sprite's path is being recorded. The TMOVE command sets it; END_TMOVE, restart,
     * a fling, hiding the tmoved sprite, or render finding that sprite undrawn clear it. While it
     * is true only the tmoved sprite can be touched, and the paused play button is disabled.
     */
    public static boolean tmove_mode = false;

    /**
     * Position in milliseconds captured by each pause.
     */
    public static int pausedAt = 0;
    private static Context pri_context;
    /**
     * Current view size in pixels, set at the end of onSizeChanged; every conversion between
     * percentages and pixels for sprites, start points and tmove points uses it.
     */
    public static int vidWidth;
    public static int vidHeight;

    // Sprites and Parameters for primitive Animations and Titles
    public static Vector<AnimatedSprite> sprites = new Vector();
    /**
     * Static, so the overlays outlive a recreated view; loadVideo clears both vectors before
     * reading a story, while init only recycles bitmaps and keeps the entries.
     */
    public static Vector<AniParams> params = new Vector();

    /**
     * Resume position in milliseconds: when non-zero, prepListener seeks there, pauses and resets
     * it to 0 instead of starting playback.
     */
    public static int seekTo; // used to resume after pause
    public static String avgFps;
    private static final boolean DRAWFPS = false;

    /**
     * Long-press results: long_press_on holds the index of a pressed title and -1 for anything
     * else, long_press_pop_menu holds the index of any pressed sprite or -1, and isTitle records
     * which menu was built.
     */
    public static int long_press_on = -1;
    public static int long_press_pop_menu;
    public static boolean isTitle;
    /**
     * Set true by every change to the overlays: removal, drag, hide, flip, tmove end and
     * copy-as-new; in this class only init resets it.
     */
    static boolean save_required;

    /**
     * Each constructor leaves all setup to init, so the view is prepared the same way whether it
     * is created in code or inflated from a layout.
     */
    public MainPanel1(Context context) {
        super(context);
        init(context);
    }

    public MainPanel1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MainPanel1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resets this view's flags and the shared statics, then wires the view up: the static context
     * used for toasts, the gesture detector, the session from VidUActivity and a new MainThread1.
     * Sprites left in the static vector by an earlier view have recycle called on their bitmaps
     * and lose their selection. The thread is not started here: checkInventory runs, and the
     * runnable below re-posts itself every 250 ms until billing reports done or error, then starts
     * the thread.
     */
    public void init(Context context) {
        thisVideoView = this;
        vidu_activity = (VidUActivity) context;
        density = context.getResources().getDisplayMetrics().density;
        tmove_mode = false;
        end_of_video = false;
        save_required = false;
        v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // NONE makes onDraw's command switch fall through to default until a button handler sets a
        // state.
        VidUActivity.vidu_state = VidUState.NONE;

        paintFPS.setColor(Color.YELLOW);
        paintTIME.setColor(Color.BLUE);
        paintTIME.setTextSize(30);

        pri_context = context;
        // VideoView is a SurfaceView, which skips onDraw by default; without this call no sprites,
        // buttons or text would be drawn.
        setWillNotDraw(false);

        // The thread of a previous view, still held in the static field, stops adding time before
        // it is replaced below.
        if (thread != null) {
            thread.setAddTime(false);
        }

        for (int sn = 0; sn < sprites.size(); sn++) {
            sprites.get(sn).getBitmap().recycle();
            sprites.get(sn).setTouched(false, -1, -1);
        }

        // Because this view is the listener, onDown, onLongPress, onFling and the others receive
        // whatever onTouchEvent passes on.
        gd = new GestureDetector(this);

        // onDraw reads the session on every pass without a null check, so VidUActivity.session
        // must be set before the first draw.
        session = VidUActivity.session;

        thread = new MainThread1(this); // create the main Game Thread

        // Starts the billing inventory query; the polling runnable below waits for its done or
        // error flag.
        vidu_activity.getVidUBilling().checkInventory(null);

        // And do this to wait for the inventory quota
        final Handler mHandler = new Handler();
        final Runnable uqUpd = new Runnable() {
            public synchronized void run() {
                // Thread.start throws IllegalThreadStateException on a thread that has already
                // started; that exception is caught and ignored.
                if (vidu_activity.getVidUBilling().getIsDone() || vidu_activity.getVidUBilling().getIsError()) {
                    // Start the thread when done
                    try {
                        thread.start();
                    } catch (IllegalThreadStateException e) {
                    }
                } else {
                    // Delay again if still not done
                    mHandler.postDelayed(this, 250);
                }
            }
        };
        // The first check runs on a later pass of the UI message loop, not inside init.
        mHandler.post(uqUpd);
    }

    /**
     * For each placed overlay, recomputes the pixel start point and every tmove point from the
     * stored percentages, then rescales the bitmap. Example: a tmove point at 25 percent, with the
     * width changing to 800, becomes 25 × 800 / 100 = 200 px.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boolean bitmap_mem_error = false;
        // Rescale each ani/title and its tmove points to the new size,
        // then set vidWidth and vidHeight
        int i;
        for (i = 0; i < params.size(); i++) {
            AniParams ap = params.get(i);
            // Entries whose ShowXP is -1 are skipped and keep their current scale; sprites.get(i)
            // relies on the two vectors staying parallel.
            if (ap.getShowXP() != -1) {
                AnimatedSprite as = sprites.get(i);
                ap.setLocStart(ap.getShowXP(), ap.getShowYP(), w, h, true);
                for (int j = 0; j < params.get(i).tmovePoints.size(); j++) {
                    params.get(i).tmovePoints.get(j).tmovePosX = params.get(i).tmovePoints.get(j).tmovePosXP * w / 100;
                    params.get(i).tmovePoints.get(j).tmovePosY = params.get(i).tmovePoints.get(j).tmovePosYP * h / 100;
                }
                // A scaling failure, whether out of memory or any other exception, is logged, and
                // the loop moves on to the next overlay.
                try {
                    as.ScaleBitmap(as.getOrigBitmap(), w, h, ap.getPercentWidth() == 100 && ap.getPercentHeight() == 100, (ap.getAniType().equals("title")), density);
                } catch (OutOfMemoryError e) {
                    Log.d("AM", "Ran out of memory scaling bitmap");
                    bitmap_mem_error = true;
                } catch (Exception e) {
                    Log.d("AM", "General error scaling bitmap");
                    bitmap_mem_error = true;
                }
                if (bitmap_mem_error) {
                    bitmap_mem_error = false;
                }
            }
        }
        // The statics change only after the loop, which works from w and h directly.
        vidWidth = w;
        vidHeight = h;
    }

    /**
     * Runs once per frame in this order: remove dead overlays, carry out the pending command,
     * render, set the status line or start screen, then load a newly chosen video if billing is
     * ready. The command runs before render, so a hidden sprite or a new clone already shows its
     * effect in the same frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Refresh AniParams vector and sprites vector
        // Account for animations that have been deleted
        int i;
        // sprites and params are parallel vectors: index i in one always describes the same
        // animation in the other. Every add or remove must touch both, in the same order; going from
        // the end, a removal leaves the indexes still to visit unchanged.
        for (i = sprites.size() - 1; i >= 0; i--) {
            // An overlay whose show and away times are equal has an empty time window and is
            // marked dead, as are overlays deleted from the long-press menu. Example: a TMOVE
            // clone taken at position 4000 whose own show time is also 4000 gets away time 4000
            // and is removed here.
            if (params.get(i).getShowTime() == params.get(i).getAwayTime()) {
                sprites.get(i).setDead(true);
            }
            if (sprites.get(i).getDead()) {
                sprites.remove(i);
                params.remove(i);
                save_required = true;
            }
        }

        // vidu_state is set elsewhere and read on every frame. TMOVE, HIDE, FB and FF restore
        // vidu_previous_state, so each runs once. PLAY_PAUSE and RESTART end in pause or start,
        // which set PAUSED or PLAY. END_TMOVE stays set, but its first pass clears every TMoved
        // flag, so later passes change nothing.
        switch (VidUActivity.vidu_state) {
            case RESTART:
                restart();
                break;
            // Finishes the recording: each tmoved sprite takes the current position as its end
            // time, runs prepareTMove with the current size, and loses its TMoved flag and its
            // selection.
            case END_TMOVE:
                tmove_mode = false;
                for (int sn = 0; sn < sprites.size(); sn++) {

                    if (params.get(sn).getTMoved()) {
                        params.get(sn).setEndTMoveTime(getCurrentPosition());
                        params.get(sn).prepareTMove(vidWidth, vidHeight);
                        params.get(sn).setTMoved(false);
                        sprites.get(sn).setTouched(false, -1, -1);
                        save_required = true;
                    }
                } // for
                break;
            // Starts a recording for the first selected sprite whose path is unfinished (end time
            // -1). A clone is appended to cover the span before now: it keeps the old show time,
            // takes away time now, and is hidden off screen. The original's show and start times
            // move to now, and it becomes the tmoved sprite.
            case TMOVE:
                boolean done = false;
                for (int sn = 0; sn < sprites.size() && !done; sn++) {
                    if (sprites.get(sn).isTouched() && params.get(sn).getEndTMoveTime() == -1) {
                        AniParams ap1;

                        // Add new sprite
                        ap1 = params.get(sn).clone();
                        // addObject deselects every existing sprite, including sn, and marks the
                        // clone selected, so the lines below deselect the clone again; the loop
                        // then ends through done.
                        addObject(ap1, session.getMainAssetsPath(), sprites.get(sn).getFlippedVertically(), sprites.get(sn).getFlippedHorizontally(), density);
                        // Without memory for the clone nothing was appended, and no tmove starts.
                        if (params.get(params.size() - 1) != ap1)
                            break;
                        // params.size() - 1 is the clone's index in both vectors, since addObject
                        // appends to each.
                        params.get(params.size() - 1).setAwayTime(getCurrentPosition());
                        sprites.get(params.size() - 1).setDrawMe(false);
                        sprites.get(params.size() - 1).setTouched(false, -1, -1);
                        sprites.get(params.size() - 1).setXP(-100, vidWidth, true);
                        sprites.get(params.size() - 1).setYP(-100, vidHeight, true);

                        // Update turned-off sprite
                        params.get(sn).setShowTime(getCurrentPosition());
                        params.get(sn).setStartTMoveTime(getCurrentPosition());
                        params.get(sn).setTMoved(true);
                        retFromTouch = true;
                        tmove_mode = true;
                        done = true;
                    }
                }
                VidUActivity.vidu_state = VidUActivity.vidu_previous_state;
                break;
            // Hides every selected or tmoved sprite from now on by setting its away time to the
            // current position and moving it off screen; the earlier part of its window still
            // plays. Hiding the tmoved sprite also cancels its recording through UnTMove.
            case HIDE:
                for (int sn = 0; sn < sprites.size(); sn++) {
                    if (sprites.get(sn).isTouched() || params.get(sn).getTMoved()) {
                        params.get(sn).setAwayTime(getCurrentPosition());
                        sprites.get(sn).setDrawMe(false);
                        sprites.get(sn).setTouched(false, -1, -1);
                        sprites.get(sn).setXP(-100, vidWidth, true);
                        sprites.get(sn).setYP(-100, vidHeight, true);
                        retFromTouch = true;
                        if (tmove_mode) {
                            if (params.get(sn).getTMoved()) {
                                Toast.makeText(pri_context, getResources().getString(R.string.tmove_cancelled), Toast.LENGTH_SHORT).show();
                                params.get(sn).UnTMove();
                                tmove_mode = false;
                            }
                        }
                        save_required = true;
                    }
                }
                VidUActivity.vidu_state = VidUActivity.vidu_previous_state;
                break;
            // Both branches seek by fb_value. When paused, the seek is followed by start and an
            // FFThread, so playback runs for about ff_value ms and then pauses again: from 8000
            // the view seeks to 5000 and stops near 5200.
            case FB:
                if (isPlaying()) {
                    // Skip back 3 seconds while playing
                    seekTo(getCurrentPosition() + fb_value);
                } else {
                    // To make this work in a paused state
                    seekTo(getCurrentPosition() + fb_value);
                    start();
                    // FFThread starts itself in its constructor, so no reference needs to be kept.
                    new FFThread(ff_value, VidUState.PAUSED, this);
                }
                VidUActivity.vidu_state = VidUActivity.vidu_previous_state;
                VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_button_selector);
                VidUActivity.animation_launch_button.setEnabled(true);
                break;
            // While playing, jumps ff_value_when_play ms ahead. While paused, plays for about
            // ff_value ms and pauses, unless a tmove is running and that step would pass the end.
            // Example: during a tmove at 9900 of a 10000 ms video, 9900 + 200 > 10000, so nothing
            // moves and end_of_video is set.
            case FF:
                if (isPlaying()) {
                    // Skip ahead while playing
                    seekTo(getCurrentPosition() + ff_value_when_play);
                } else {
                    if (tmove_mode && (getCurrentPosition() + ff_value > vid_length)) {
                        // TMove mode and this will carry us beyond end of
                        // the video
                        end_of_video = true;
                    } else {
                        // Otherwise, free to go
                        end_of_video = false;
                        // To make this work in a paused state
                        start();
                        new FFThread(ff_value, VidUState.PAUSED, this);
                        VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_button_selector);
                        VidUActivity.animation_launch_button.setEnabled(true);
                    }
                }
                VidUActivity.vidu_state = VidUActivity.vidu_previous_state;
                break;
            // Toggles playback; the animation launcher is enabled only in the paused result.
            case PLAY_PAUSE:
                if (isPlaying()) {
                    pause();
                    VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_button_selector);
                    VidUActivity.animation_launch_button.setEnabled(true);
                } else {
                    start();
                    VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_bw_button);
                    VidUActivity.animation_launch_button.setEnabled(false);
                }
                break;
            default:
                break;
        } // switch

        // Draw the sprites and update the controls
        render(canvas);

        // With no video path the view becomes the start screen: the app background, a back button
        // near the bottom-right corner, the buttons from updateNewStoryUI, and the load tip.
        if (Util.IsNullOrEmpty(session.getVideoPath())) {
            setBackgroundColor(getResources().getColor(R.color.app_background));
            VidUActivity.ff_button.setBackgroundResource(R.drawable.ff);
            VidUActivity.ff_button.setEnabled(true);

            // Example: a 1280×720 view and an 80 px square button give x = 1280 - 100 - 80 = 1100
            // and y = 720 - 100 - 40 = 580.
            back_button_x = getWidth() - 100 - back_bitmap1.getWidth();
            back_button_y = getHeight() - 100 - back_bitmap1.getHeight() / 2;

            canvas.drawBitmap(back_bitmap1, back_button_x, back_button_y, new Paint());
            updateNewStoryUI(canvas);

            // load_video_tip_showing keeps the tip from opening again on every frame;
            // Util.getTipBoolean decides whether it shows at all.
            if (!VidUActivity.load_video_tip_showing && Util.getTipBoolean(pri_context, "load_video")) {
                new TipsDialog(pri_context, "load_video", -1, -1);
                VidUActivity.load_video_tip_showing = true;
            }
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            // Status line: cyan end-of-video text after a refused fast-forward during a tmove,
            // yellow progress text during a tmove, and otherwise the story name in white.
            if (tmove_mode) {
                if (end_of_video) {
                    VidUActivity.selected_vid_text.setTextColor(Color.CYAN);
                    VidUActivity.selected_vid_text.setText(end_of_video_text);
                } else {
                    VidUActivity.selected_vid_text.setTextColor(Color.YELLOW);
                    VidUActivity.selected_vid_text.setText(tmove_progress);
                }
            } else {
                VidUActivity.selected_vid_text.setTextColor(Color.WHITE);
                VidUActivity.selected_vid_text.setText(VidUActivity.session.getStoryName());
            }
            // In player-only mode the bos view is not made visible here; a back button is drawn at
            // the top-left instead.
            if (!VidUActivity.player_only) {
                VidUActivity.bos.setVisibility(View.VISIBLE);
            }
            if (VidUActivity.player_only) {
                player_only_back_button_x = 10;
                player_only_back_button_y = 10;
                canvas.drawBitmap(back_bitmap1, player_only_back_button_x, player_only_back_button_y, new Paint());
            }
        }

        // Waits until billing has finished, so the quota is known, then handles a newly chosen
        // video once. A missing file, or a video that VidUUtils.isVideoLengthValid rejects for the
        // user's quota, shows a toast and finishes the activity. Otherwise the video loads, and
        // for edit-as-new the story gets new asset and XML paths and a copied name.
        if (VidUActivity.new_path && (vidu_activity.getVidUBilling().getIsDone() || vidu_activity.getVidUBilling().getIsError())) {
            File f = new File(session.getVideoPath());
            if (f.exists()) {
                if (VidUUtils.isVideoLengthValid(session.getVideoPath(), vidu_activity.getVidUBilling().getUserQuota())) {
                    loadVideo(VidUActivity.session, pri_context);
                    if (VidUActivity.session.getEditAsNew()) {
                        // Set appropriate new names and paths
                        session.setNewAssetsPath();
                        session.setNewXmlPath();
                        // Reset title
                        Calendar cal1 = Calendar.getInstance();
                        // Example: at 14:05 a story named Trip gets the copy_at string followed by
                        // " 14:5 Trip", since the hour and minute are appended as plain ints.
                        session.setStoryName(getResources().getString(R.string.copy_at) + " " + cal1.get(Calendar.HOUR_OF_DAY) + ":" + cal1.get(Calendar.MINUTE) + " " + session.getStoryName());
                        save_required = true;
                    }
                } else {
                    Log.v("AM", "Not valid length since user has only " + vidu_activity.getVidUBilling().getUserQuota());
                    Toast.makeText(pri_context, getResources().getString(R.string.load_video_error_length_text).replace("-QUOTA-", "" + vidu_activity.getVidUBilling().getUserQuota()), Toast.LENGTH_LONG).show();
                    ((Activity) pri_context).finish();
                }
            } else {
                Toast.makeText(pri_context, getResources().getString(R.string.associated_video_missing_text), Toast.LENGTH_LONG).show();
                ((Activity) pri_context).finish();
            }
            // Regardless of success or failure, this will never be
            // checked again.
            VidUActivity.new_path = false;
            Util.Log("New path");
        }
    }

    /**
     * start calls this first, so no sprite stays selected while the video plays.
     */
    public void setAllUntouched() {
        // Set all touched to false
        for (int sn = 0; sn < sprites.size(); sn++) {
            sprites.get(sn).setTouched(false, -1, -1);
        }
    }

    /**
     * Overrides VideoView.pause to keep everything else in step: the game thread stops adding
     * time, the position goes into pausedAt, the activity buttons switch to their paused states,
     * and vidu_state becomes PAUSED. Hide stays disabled until render finds a selected sprite.
     */
    public void pause() {
        super.pause();
        thread.setAddTime(false);
        paused = true;
        pausedAt = getCurrentPosition();
        VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.rl);
        VidUActivity.reload_tmove_button.setEnabled(true);
        VidUActivity.hide_button.setBackgroundResource(R.drawable.hd_bw);
        VidUActivity.hide_button.setEnabled(false);
        VidUActivity.fb_button.setBackgroundResource(R.drawable.fb);
        VidUActivity.fb_button.setEnabled(true);
        VidUActivity.ff_button.setBackgroundResource(R.drawable.ff);
        VidUActivity.ff_button.setEnabled(true);
        VidUActivity.vidu_state = VidUState.PAUSED;
    }

    /**
     * Overrides VideoView.start: it clears every selection before playing, lets the game thread
     * add time, and sets the buttons for playback with the animation launcher disabled. The
     * play/pause icon is left alone when the FF or FB command calls start, since that short
     * playback ends in a pause.
     */
    public void start() {
        setAllUntouched();
        super.start();
        thread.setAddTime(true);
        paused = false;
        VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.rl);
        VidUActivity.reload_tmove_button.setEnabled(true);
        VidUActivity.hide_button.setBackgroundResource(R.drawable.hd_bw);
        VidUActivity.hide_button.setEnabled(false);
        VidUActivity.fb_button.setBackgroundResource(R.drawable.fb);
        VidUActivity.fb_button.setEnabled(true);
        if (VidUActivity.vidu_state != VidUState.FF && VidUActivity.vidu_state != VidUState.FB) {
            VidUActivity.play_pause_button.setBackgroundResource(R.drawable.pause);
            VidUActivity.play_pause_button.setEnabled(true);
        }
        VidUActivity.ff_button.setBackgroundResource(R.drawable.ff);
        VidUActivity.ff_button.setEnabled(true);
        VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_bw_button);
        VidUActivity.animation_launch_button.setEnabled(false);
        VidUActivity.vidu_state = VidUState.PLAY;
    }

    /**
     * Prepares every overlay for a fresh run: visible, unselected, frame counting reset, TMoved
     * cleared. Each overlay whose path is unfinished (end time -1) also gets UnTMove; the cancel
     * toast shows at most once, because tmove_mode is cleared after the first. The view then seeks
     * to 0 and starts, and start's PLAY state keeps RESTART from repeating.
     */
    public void restart() {
        for (int sn = 0; sn < params.size(); sn++) {
            sprites.get(sn).setDrawMe(true);
            sprites.get(sn).setTouched(false, -1, -1);
            sprites.get(sn).setIncFrameNumber(true);
            sprites.get(sn).resetFramePeriod();
            params.get(sn).setTMoved(false);
            if (params.get(sn).getEndTMoveTime() == -1) {
                if (tmove_mode) {
                    Toast.makeText(pri_context, getResources().getString(R.string.tmove_cancelled), Toast.LENGTH_SHORT).show();
                }
                params.get(sn).UnTMove();
                tmove_mode = false;
            }
        }
        tmove_mode = false;
        seekTo(0);
        start();
        Toast.makeText(pri_context, getResources().getString(R.string.restart), Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws the run time and each overlay that is inside its time window, then sets the activity
     * buttons from the play state, tmove mode and selection. Example: an overlay with show time
     * 2000 and away time 5000 is updated and drawn at 4000 and moved off screen at 6000; with away
     * time -1 it stays on from 2000.
     */
    public void render(Canvas canvas) {
        int i;
        displayVidRunTime(canvas, getCurrentPosition());

        for (i = 0; i < sprites.size(); i++) {
            // 1) If a sprite has an awayTime of -1, then keep drawing it indefinetly
            // 2) If a sprite has an awayTime which is NOT -1, but has not timed-out, then draw it
            // 3) If before the show time, then don't draw until the present time hits the show time
            // 4) If after showTime, but also after awayTime, don't draw it again
            if (sprites.get(i).getDrawMe()) {
                if ((params.get(i).awayTime == -1 && getCurrentPosition() >= params.get(i).showTime) || (getCurrentPosition() >= params.get(i).showTime && getCurrentPosition() <= params.get(i).awayTime)) {
                    // Always update and draw, even if tmove'ing
                    AnimatedSprite as = sprites.get(i);
                    // Until it is flung or has a finished path, a sprite is pinned every frame to
                    // the start point stored in params, so a drag must update params as well as
                    // the sprite.
                    if (!params.get(i).getFlung() && params.get(i).getEndTMoveTime() == -1) {
                        as.setXP((int) params.get(i).getShowX(), vidWidth, false);
                        as.setYP((int) params.get(i).getShowY(), vidHeight, false);
                    }
                    // update receives the wall clock, the tmove points and the video position;
                    // drawByPercent receives the end time and the TMoved flag.
                    as.update(System.currentTimeMillis(), params.get(i).tmovePoints, vidWidth, vidHeight, getCurrentPosition());
                    as.drawByPercent(canvas, vidWidth, vidHeight, params.get(i).getEndTMoveTime(), params.get(i).getTMoved());
                } else {
                    // Don't draw, and move it off screen so it doesn't flash back up.
                    sprites.get(i).setXP(-100, vidWidth, true);
                    sprites.get(i).setYP(-100, vidHeight, true);
                    // A tmoved sprite that is not drawn, because its window is over or it was
                    // hidden, ends the recording through UnTMove.
                    if (tmove_mode) {
                        if (params.get(i).getTMoved()) {
                            Toast.makeText(pri_context, getResources().getString(R.string.tmove_cancelled), Toast.LENGTH_SHORT).show();
                            params.get(i).UnTMove();
                            tmove_mode = false;
                        }
                    }
                }
            } else {
                // Don't draw, and move it off screen so it doesn't flash back up.
                sprites.get(i).setXP(-100, vidWidth, true);
                sprites.get(i).setYP(-100, vidHeight, true);
                if (tmove_mode) {
                    if (params.get(i).getTMoved()) {
                        Toast.makeText(pri_context, getResources().getString(R.string.tmove_cancelled), Toast.LENGTH_SHORT).show();
                        params.get(i).UnTMove();
                        tmove_mode = false;
                    }
                }
            }
        }
        // While playing, the animation launcher is disabled. While paused, the launcher and hide
        // are enabled; during a tmove the FB button turns into the end-tmove button and play/pause
        // is disabled.
        if (isPlaying()) {
            VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_bw_button);
            VidUActivity.animation_launch_button.setEnabled(false);
            VidUActivity.play_pause_button.setBackgroundResource(R.drawable.pause);
            VidUActivity.play_pause_button.setEnabled(true);
        } else {
            VidUActivity.animation_launch_button.setBackgroundResource(R.drawable.choose_ani_button_selector);
            VidUActivity.animation_launch_button.setEnabled(true);
            VidUActivity.play_pause_button.setBackgroundResource(R.drawable.play);
            VidUActivity.play_pause_button.setEnabled(true);
            VidUActivity.hide_button.setBackgroundResource(R.drawable.hd);
            VidUActivity.hide_button.setEnabled(true);
            if (tmove_mode) {
                VidUActivity.hide_button.setBackgroundResource(R.drawable.hd);
                VidUActivity.hide_button.setEnabled(true);
                VidUActivity.fb_button.setBackgroundResource(R.drawable.end_tmove);
                VidUActivity.fb_button.setEnabled(true);
                VidUActivity.play_pause_button.setBackgroundResource(R.drawable.play_bw);
                VidUActivity.play_pause_button.setEnabled(false);
            } else {
                VidUActivity.fb_button.setBackgroundResource(R.drawable.fb);
                VidUActivity.fb_button.setEnabled(true);
                VidUActivity.play_pause_button.setBackgroundResource(R.drawable.play);
                VidUActivity.play_pause_button.setEnabled(true);
            }
        }
        // Every selected sprite enables hide and sets the reload button. The last selected one
        // decides the icon: start_tmove when its path is unfinished and no tmove is running, rl
        // otherwise.
        boolean show_hide = false;
        for (i = 0; i < sprites.size(); i++) {
            if (sprites.get(i).isTouched()) {
                if (params.get(i).getEndTMoveTime() == -1 && !tmove_mode) {
                    VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.start_tmove);
                    VidUActivity.reload_tmove_button.setEnabled(true);
                } else {
                    VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.rl);
                    VidUActivity.reload_tmove_button.setEnabled(true);
                }
                VidUActivity.hide_button.setBackgroundResource(R.drawable.hd);
                VidUActivity.hide_button.setEnabled(true);
                show_hide = true;
            }
        }
        // With nothing selected while paused, the reload button reverts, and hide is disabled
        // unless a tmove is running.
        if (!show_hide && !isPlaying()) {
            VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.rl);
            VidUActivity.reload_tmove_button.setEnabled(true);
            if (!tmove_mode) {
                VidUActivity.hide_button.setBackgroundResource(R.drawable.hd_bw);
                VidUActivity.hide_button.setEnabled(false);
            }
        }
    }

    /**
     * Handles down and move itself, then always passes the event on to the GestureDetector. A down
     * first checks the player-only back button and, on the start screen, the back, load, record
     * and purchase buttons, each with a 5 px margin. Then, when paused outside player-only mode,
     * it reselects at most one sprite. A move while paused drags the selected sprites.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched;
        int sn;
        int eventX;
        int eventY;
        int touchX;
        int touchY;

        retFromTouch = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_DOWN:
                // In player-only mode any down shows the media controller.
                if (VidUActivity.player_only) {
                    if (mc != null) {
                        mc.show();
                    }
                    // This box starts at the view's edge, not at the button: with the button at 10
                    // and an 80 px bitmap it covers x and y from 0 to 95.
                    if (event.getX() >= 0 && event.getX() <= player_only_back_button_x + back_bitmap1.getWidth() + 5) {
                        if (event.getY() >= 0 && event.getY() <= player_only_back_button_y + back_bitmap1.getHeight() + 5) {
                            ((Activity) pri_context).finish();
                        }
                    }
                }
                // Start-screen buttons respond only while the session has no video file name;
                // finish, the chooser and the capture intent each hand control to the activity.
                if (session == null || session.getVideoFileName().equals("")) {
                    if (event.getX() >= back_button_x - 5 && event.getX() <= back_button_x + back_bitmap1.getWidth() + 5) {
                        if (event.getY() >= back_button_y - 5 && event.getY() <= back_button_y + back_bitmap1.getHeight() + 5) {
                            ((Activity) pri_context).finish();
                        }
                    }
                    // The picked video comes back to the activity with request code 1.
                    if (event.getX() >= select_video_x - 5 && event.getX() <= select_video_x + load_video_bitmap1.getWidth() + 5) {
                        if (event.getY() >= select_video_y - 5 && event.getY() <= select_video_y + load_video_bitmap1.getHeight() + 5) {
                            Intent intent = new Intent();
                            intent.setType("video/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            ((Activity) pri_context).startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.intent_pick_vid_text)), 1);
                        }
                    }
                    // If getOutputMediaFile gives null, nothing is launched and only a log line is
                    // written.
                    if (event.getX() >= video_camera_x - 5 && event.getX() <= video_camera_x + video_camera_bitmap1.getWidth() + 5) {
                        if (event.getY() >= video_camera_y - 5 && event.getY() <= video_camera_y + video_camera_bitmap1.getHeight() + 5) {
                            shot_video_uri = VidUUtils.getOutputMediaFile();
                            if (shot_video_uri != null) {
                                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, shot_video_uri);
                                // The user's quota becomes the capture length limit, which the
                                // platform reads in seconds; a quality of 0 asks for low quality.
                                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, vidu_activity.getVidUBilling().getUserQuota());
                                takeVideoIntent.putExtra("android.intent.extra.screenorientation", 0);
                                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                                ((Activity) pri_context).startActivityForResult(takeVideoIntent, 2);
                            } else {
                                Log.v("AM", "shot_video_uri came back NULL");
                            }
                        }
                    }

                    // Purchase buttons are hit-tested only while the matching item is not owned,
                    // using the positions last drawn by updateNewStoryUI.
                    if (!vidu_activity.getVidUBilling().isNoWatermark()) {
                        if (event.getX() >= vidu_no_watermark_x - 5 && event.getX() <= vidu_no_watermark_x + vidu_no_watermark_bitmap1.getWidth() + 5) {
                            if (event.getY() >= vidu_no_watermark_y - 5 && event.getY() <= vidu_no_watermark_y + vidu_no_watermark_bitmap1.getHeight() + 5) {
                                vidu_activity.getVidUBilling().buyPremium("vidu_no_watermark", null);
                            }
                        }
                    }
                    if (!vidu_activity.getVidUBilling().is30Sec()) {
                        if (event.getX() >= vidu_30_sec_x - 5 && event.getX() <= vidu_30_sec_x + vidu_30_sec_bitmap1.getWidth() + 5) {
                            if (event.getY() >= vidu_30_sec_y - 5 && event.getY() <= vidu_30_sec_y + vidu_30_sec_bitmap1.getHeight() + 5) {
                                vidu_activity.getVidUBilling().buyPremium("vidu30sec", null);
                            }
                        }
                    }
                }

                if (!retFromTouch) {
                    // Selection happens only when the video is paused and not in player-only mode.
                    if (!isPlaying() && !VidUActivity.player_only) {
                        // If the video is stopped
                        touched = false;
                        // Every sprite is deselected first and the reload and hide buttons are
                        // reset, so a down on empty space clears the selection.
                        for (sn = 0; sn < sprites.size(); sn++) {
                            sprites.get(sn).setTouched(false, -1, -1);
                            VidUActivity.reload_tmove_button.setBackgroundResource(R.drawable.rl);
                            VidUActivity.reload_tmove_button.setEnabled(true);
                            if (!tmove_mode) {
                                VidUActivity.hide_button.setBackgroundResource(R.drawable.hd_bw);
                                VidUActivity.hide_button.setEnabled(false);
                            }
                        }
                        // The scan stops at the first sprite whose handleActionDown marks it
                        // touched. render draws in index order, so among overlapping sprites the
                        // lower index, drawn underneath, is picked. During a tmove only the tmoved
                        // sprite can be picked.
                        for (sn = 0; sn < sprites.size() && !touched; sn++) {
                            if (sprites.get(sn).getDrawMe()) {
                                if (!tmove_mode) {
                                    sprites.get(sn).handleActionDown((int) event.getX(), (int) event.getY(), sn);
                                    if (sprites.get(sn).isTouched()) {
                                        touched = true;
                                    }
                                } else {
                                    // We are TMove'ing
                                    if (params.get(sn).getTMoved()) {
                                        // Only allow touching this tmoved one
                                        sprites.get(sn).handleActionDown((int) event.getX(), (int) event.getY(), sn);
                                        if (sprites.get(sn).isTouched()) {
                                            touched = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                retFromTouch = true;
                break;
            // Drags while paused: each selected, visible sprite without a finished path moves so
            // that the finger keeps its grab offset. Example: a finger at (300, 200) with a touch
            // offset of (20, 10) puts the sprite at (280, 190), stored in both the sprite and
            // params.
            case MotionEvent.ACTION_MOVE:
                if (!isPlaying()) {
                    for (sn = 0; sn < sprites.size(); sn++) {
                        if (sprites.get(sn).isTouched() && sprites.get(sn).getDrawMe()) {
                            // Only move sprites if not already tmove'd
                            if (params.get(sn).getEndTMoveTime() == -1) {
                                eventX = (int) event.getX();
                                eventY = (int) event.getY();
                                touchX = sprites.get(sn).getTouchX();
                                touchY = sprites.get(sn).getTouchY();
                                sprites.get(sn).setXP(eventX - touchX, vidWidth, false);
                                sprites.get(sn).setYP(eventY - touchY, vidHeight, false);
                                params.get(sn).setLocStart(eventX - touchX, eventY - touchY, vidWidth, vidHeight, false);
                                // During a tmove each move also appends the sprite's new XP and YP
                                // as a path point.
                                if (tmove_mode) {
                                    params.get(sn).addTPoint(sprites.get(sn).getXP(), sprites.get(sn).getYP());
                                }
                                save_required = true;
                            }
                        }
                    }
                }
                retFromTouch = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        } // switch


        // Must be here
        return gd.onTouchEvent(event);
    }

    /**
     * Returning true keeps the detector tracking the gesture, which its long-press and fling
     * callbacks depend on.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Scrolls do nothing here; dragging is handled by onTouchEvent's move case.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return true;
    }

    /**
     * Opens the action menu for the selected sprite. The loop has no break, so with several
     * sprites selected the highest index wins. Titles get edit text, delete and cancel; animations
     * get flip, delete and cancel. When nothing is selected, no menu shows and the phone does not
     * vibrate. Delete only marks the sprite dead; onDraw removes it and its params on the next
     * pass.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        isTitle = false;
        long_press_pop_menu = -1;
        long_press_on = -1;

        // What was being touched
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.get(i).isTouched()) {
                if (params.get(i).getAniType().equals("title")) {
                    isTitle = true;
                    long_press_pop_menu = i;
                    long_press_on = i;
                } else {
                    isTitle = false;
                    long_press_pop_menu = i;
                    long_press_on = -1;
                }
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(pri_context);

        CharSequence[] ttl_action_array = {getResources().getString(R.string.popup_edittext), getResources().getString(R.string.popup_delete), getResources().getString(R.string.vidu_dialog_cancel_text)};
        CharSequence[] ani_action_array = {getResources().getString(R.string.popup_flip), getResources().getString(R.string.popup_delete), getResources().getString(R.string.vidu_dialog_cancel_text)};

        CharSequence[] menu_items;
        if (isTitle == true) {
            menu_items = ttl_action_array;
        } else {
            menu_items = ani_action_array;
        }
        // which is the tapped item's index: 0 is edit or flip, 1 is delete, and 2 is cancel, which
        // does nothing.
        dialog.setItems(menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isTitle) {
                    AnimatedSprite as = sprites.get(long_press_pop_menu);
                    if (which == 0) {
                        // Edit passes the title's TextAnimationData to VidUActivity.launchTabs;
                        // the sprite itself is not changed here.
                        TextAnimationData textAnimationData = params.get(long_press_on).getTextAnimationData();
                        VidUActivity.launchTabs(textAnimationData);
                    } else if (which == 1) {
                        as.setDead(true);
                        Toast.makeText(pri_context, pri_context.getResources().getString(R.string.ani_deleted), Toast.LENGTH_SHORT).show();
                        long_press_on = -1;
                    }
                } else {
                    AnimatedSprite as = sprites.get(long_press_pop_menu);
                    if (which == 0) {
                        // Flip toggles the horizontal flip and marks the story for saving.
                        as.setReverseFlippedHorizontally();
                        save_required = true;
                        long_press_on = -1;
                    } else if (which == 1) {
                        as.setDead(true);
                        Toast.makeText(pri_context, pri_context.getResources().getString(R.string.ani_deleted), Toast.LENGTH_SHORT).show();
                        long_press_on = -1;
                    }
                }
            }
        });
        AlertDialog actions = dialog.create();
        if (long_press_pop_menu != -1) {
            v.vibrate(40);
            actions.show();
        }
    }

    /**
     * Throws every selected sprite once either velocity exceeds 1500 px per second. The faster
     * axis gets speed 10 and the slower one a proportional share, keeping the direction. Example:
     * vx = 3000 and vy = -1500 give Xv = 10 and Yv = -1500 × 10 / 3000 = -5. The sprite and its
     * params are marked flung, which stops render from pinning it to its start point, and
     * tmove_mode ends.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Is there an ani here we are touching?
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.get(i).isTouched()) {
                if (Math.abs(velocityX) > 1500 || Math.abs(velocityY) > 1500) {
                    int maxSpeed = 10;
                    // Equal speeds take this branch, with Y treated as the faster axis.
                    if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                        if (velocityX <= 0) {
                            sprites.get(i).speed.setXv(-1 * Math.abs(velocityX) * maxSpeed / Math.abs(velocityY));
                        } else {
                            sprites.get(i).speed.setXv(Math.abs(velocityX) * maxSpeed / Math.abs(velocityY));
                        }
                        if (velocityY <= 0) {
                            sprites.get(i).speed.setYv(-1 * maxSpeed);
                        } else {
                            sprites.get(i).speed.setYv(maxSpeed);
                        }
                    } else {
                        if (velocityY <= 0) {
                            sprites.get(i).speed.setYv(-1 * Math.abs(velocityY) * maxSpeed / Math.abs(velocityX));
                        } else {
                            sprites.get(i).speed.setYv(Math.abs(velocityY) * maxSpeed / Math.abs(velocityX));
                        }
                        if (velocityX <= 0) {
                            sprites.get(i).speed.setXv(-1 * maxSpeed);
                        } else {
                            sprites.get(i).speed.setXv(maxSpeed);
                        }
                    }
                    params.get(i).setFlung(true);
                    sprites.get(i).setFlung(true);
                    tmove_mode = false;
                    Toast.makeText(pri_context, pri_context.getResources().getString(R.string.ani_flung), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * Builds a sprite for one AniParams and appends it, with its params, to the shared vectors
     * only when every step succeeds. This keeps the vectors parallel and lets a caller detect
     * failure by checking the last params entry. The bitmap is loaded from the asset path for type
     * ani or rendered from text for type title. The new sprite is placed at
     * VidUActivity.newXPercent and newYPercent, scaled, flipped as requested, and left as the only
     * selected sprite. The method is static, but its toasts use pri_context, so init must have run
     * first.
     */
    public static void addObject(AniParams ap, String asset_path, boolean fv, boolean fh, float density) {
        boolean bitmap_error = false;
        Bitmap one_bitmap = null;
        // Before onSizeChanged has set a size, 640×480 is assumed for both statics.
        if (vidWidth == 0) {
            vidWidth = 640;
            vidHeight = 480;
        }
        String ani_file_name = ap.getAniFileName();
        String ani_type = ap.getAniType();
        int ani_num_frames = ap.getNumFrames();
        int percent_width = ap.getPercentWidth();
        int percent_height = ap.getPercentHeight();
        int frame_rate = ap.getFrameRate();
        int time_out = ap.getTimeOut();
        String ani_package = ap.getAniPackage();

        Speed sp = new Speed(0, 0);

        // asset_path is joined directly to "packages", so it must end with a separator: A/ with
        // package p and file f.png gives A/packages/p/f.png.
        if (ani_type.equals("ani")) {
            try {
                one_bitmap = BitmapFactory.decodeFile(asset_path + "packages" + File.separator + ani_package + File.separator + ani_file_name);
            } catch (OutOfMemoryError e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            }
            // decodeFile returns null for a missing or undecodable file; that counts as an error
            // but shows no toast.
            if (one_bitmap == null) {
                bitmap_error = true;
            }
        } else if (ani_type.equals("title")) {

            // Render the text to a bitmap
            one_bitmap = CustomAnimationDialog.renderImage(ap.getTextAnimationData());
        }

        if (!bitmap_error) {
            // The sprite starts with zero speed; onFling may set one later.
            AnimatedSprite one_sprite = new AnimatedSprite(one_bitmap, frame_rate, ani_num_frames, vidWidth, vidHeight, percent_width, percent_height, sp, time_out);
            one_sprite.setXP(VidUActivity.newXPercent, vidWidth, false);
            one_sprite.setYP(VidUActivity.newYPercent, vidHeight, false);
            try {
                one_sprite.ScaleBitmap(one_bitmap, vidWidth, vidHeight, ap.getPercentWidth() == 100 && ap.getPercentHeight() == 100, ani_type.equals("title"), density);
            } catch (OutOfMemoryError e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            }
            for (int i = 0; i < sprites.size(); i++) {
                sprites.get(i).setTouched(false, -1, -1);
            }

            try {
                if (fv) {
                    one_sprite.setFlippedVertically(true);
                }
                if (fh) {
                    one_sprite.setFlippedHorizontally(true);
                }
            } catch (OutOfMemoryError e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                bitmap_error = true;
                Toast.makeText(pri_context, pri_context.getResources().getString(R.string.bitmap_memory_error), Toast.LENGTH_LONG).show();
            }
            one_sprite.setTouched(true, -1, -1);
            if (!bitmap_error) {
                sprites.add(one_sprite);
            }
            if (!bitmap_error) {
                // params takes the percent size the sprite computed, replacing the requested one.
                ap.setPercentWidth(one_sprite.getSpritePercentWidth());
                ap.setPercentHeight(one_sprite.getSpritePercentHeight());
                params.add(ap);
            }
        } //!bitmap_error
    } // addObject

    /**
     * Points the view at the session's video, attaches the listeners and rebuilds the overlays
     * from the story XML; playback begins in prepListener, not here. Each item arrives through the
     * callbacks: addAniParam creates its sprite through addObject, while setLocStart and setTMove
     * fill in its start point and path.
     */
    public void loadVideo(final StoryEditorSession session, Context context) {
        super.setVideoURI(Uri.parse(session.getVideoPath()));
        setOnPreparedListener(prepListener);
        setOnErrorListener(errorListener);
        setOnCompletionListener(completeListener);
        sprites.clear();
        params.clear();
        VidUUtils.loadStoryXMLItems(session.getXmlPath(), new VidUUtils.LoadStoryXmlItemsCallbackFunctions() {
            public void setTMove(AniParams ap, String[] tmoves) {
                // tmoves holds x, y, time triples, and the loop reads whole triples only. Example:
                // 10, 20, 1500, 30, 40, 2500 gives two points at the current vidWidth and
                // vidHeight, a start time of 1500 (the first point's time) and an end time of 2500
                // (the last value).
                for (int tm = 0; tm + 2 < tmoves.length; tm += 3) {
                    ap.addTPoint(Float.parseFloat(tmoves[tm]), Float.parseFloat(tmoves[tm + 1]), (int) Float.parseFloat(tmoves[tm + 2]), vidWidth, vidHeight);
                }
                if (tmoves.length > 2) {
                    ap.setStartTMoveTime((int) Float.parseFloat(tmoves[2]));
                    ap.setEndTMoveTime((int) Float.parseFloat(tmoves[tmoves.length - 1]));
                }
            }

            public void setLocStart(AniParams ap, float showx, float showy) {
                ap.setLocStart(showx, showy, vidWidth, vidHeight, true);
            }

            // The item's stored flip flags are applied to the new sprite.
            public void addAniParam(AniParams ap) {
                addObject(ap, session.getMainAssetsPath(), ap.isFlippedVertically, ap.isFlippedHorizontally, density);
            }
        });
    }


    /**
     * When the video is prepared: player-only mode gets a MediaController; every overlay is shown
     * and deselected; playback resumes paused at seekTo when that is set, and starts otherwise;
     * then the duration is read into vid_length.
     */
    MediaPlayer.OnPreparedListener prepListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            if (VidUActivity.player_only) {
                mc = new MediaController(pri_context);
                mc.setClickable(true);
                setMediaController(mc);
                mc.show();
            }

            // probably should fire events from GUI Thread instead
            for (int sn = 0; sn < params.size(); sn++) {
                sprites.get(sn).setDrawMe(true);
                sprites.get(sn).setTouched(false, -1, -1);
            }

            // seekTo is reset after use, so the next prepare starts playback normally.
            if (seekTo != 0) {
                seekTo(seekTo);
                pause();
                seekTo = 0;
            } else {
                start();
            }
            // METADATA_KEY_DURATION is reported as a string of milliseconds, hence the parseInt.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(session.getVideoPath());
            vid_length = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                metaRetriever.release();
            } catch (Exception e) {
                Log.v("AM", "" + e.getMessage());
            }
        }
    };

    /**
     * At the end of the video every overlay is made drawable again, with its time window still
     * deciding whether render draws it. Playback is then paused, which sets PAUSED and the paused
     * button states.
     */
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Toast.makeText(pri_context, getResources().getString(R.string.vidu_fin), Toast.LENGTH_SHORT).show();

            // probably should fire events from GUI Thread instead
            for (int sn = 0; sn < params.size(); sn++) {
                sprites.get(sn).setDrawMe(true);
                sprites.get(sn).setTouched(false, -1, -1);
            }

            pause();
        }
    };

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Util.Log("Error occured");
            Toast.makeText(pri_context, getResources().getString(R.string.load_video_error_text), Toast.LENGTH_LONG).show();
            return true;
        }
    };


    /**
     * The MediaController attached in player-only mode reads these to enable its seek buttons.
     */
    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    public static void setAvgFps(String avgFps1) {
        avgFps = avgFps1;
    }

    private void displayFps(Canvas canvas, String fps) {
    }

    /**
     * Draws the position in milliseconds at (50, 150) with paintTIME; nothing is drawn while the
     * position is 0.
     */
    private void displayVidRunTime(Canvas canvas, long pvrt) {
        if (canvas != null && pvrt != 0) {
            canvas.drawText(String.valueOf(pvrt), 50, 150, paintTIME);
        }
    }

    /**
     * Start-screen captions, paints and measured bounds, rebuilt on each updateNewStoryUI call and
     * kept only between draws.
     */
    String msgQuota;
    Paint msgPaintQuota;
    Rect text_rect_quota;

    String msgWatermark;
    String msgWatermarkPrice;
    Paint msgPaintWatermark;
    Paint msgPaintWatermarkPrice;
    Rect text_rect_watermark;
    Rect text_rect_watermark_price;

    String msg30Sec;
    String msg30SecPrice;
    Paint msgPaint30Sec;
    Paint msgPaint30SecPrice;
    Rect text_rect_30_sec;
    Rect text_rect_30_sec_price;

    /**
     * Lays out the start screen. With both purchases owned, load and record sit in one row at
     * mid-height. Otherwise that row moves up to a third of the height, and a second row at two
     * thirds holds the no-watermark offer when it is not owned and the 30-second offer when the
     * quota is 18 or less. Each caption is centered under its button.
     */
    private void updateNewStoryUI(Canvas canvas) {
        if (vidu_activity.getVidUBilling().isNoWatermark() && vidu_activity.getVidUBilling().is30Sec()) {
            select_video_x = getWidth() / 3;
            select_video_y = getHeight() / 2 - load_video_bitmap1.getHeight() / 2;
            canvas.drawBitmap(load_video_bitmap1, select_video_x, select_video_y, new Paint());

            // Integer division places the record button's right edge near two thirds of the width:
            // a 1000 px view and a 150 px bitmap give 1000 / 3 × 2 - 150 = 666 - 150 = 516.
            video_camera_x = (getWidth() / 3 * 2) - video_camera_bitmap1.getWidth();
            video_camera_y = getHeight() / 2 - video_camera_bitmap1.getHeight() / 2;
            canvas.drawBitmap(video_camera_bitmap1, video_camera_x, video_camera_y, new Paint());

            msgQuota = getResources().getString(R.string.vidu_up_to_vid_length).replace("-QUOTA-", "" + vidu_activity.getVidUBilling().getUserQuota());
            msgPaintQuota = new Paint();
            msgPaintQuota.setColor(getResources().getColor(R.color.primary_color));
            msgPaintQuota.setTextSize(24);
            text_rect_quota = new Rect();
            msgPaintQuota.getTextBounds(msgQuota, 0, msgQuota.length(), text_rect_quota);
            // Centering: x is the button's x plus half its width minus half the text width, and y
            // sits 20 px below the button.
            canvas.drawText(msgQuota, video_camera_x + video_camera_bitmap1.getWidth() / 2 - text_rect_quota.width() / 2, video_camera_y + video_camera_bitmap1.getHeight() + 20, msgPaintQuota);
        } else {
            select_video_x = getWidth() / 3;
            select_video_y = getHeight() / 3 - load_video_bitmap1.getHeight() / 2;
            canvas.drawBitmap(load_video_bitmap1, select_video_x, select_video_y, new Paint());

            video_camera_x = (getWidth() / 3 * 2) - video_camera_bitmap1.getWidth();
            video_camera_y = getHeight() / 3 - video_camera_bitmap1.getHeight() / 2;
            canvas.drawBitmap(video_camera_bitmap1, video_camera_x, video_camera_y, new Paint());
            // At a quota of 18 or less, the fixed free-length text replaces the numbered one.
            if (vidu_activity.getVidUBilling().getUserQuota() <= 18) {
                msgQuota = getResources().getString(R.string.vidu_free_vid_length);
            } else {
                msgQuota = getResources().getString(R.string.vidu_up_to_vid_length).replace("-QUOTA-", "" + vidu_activity.getVidUBilling().getUserQuota());
            }
            msgPaintQuota = new Paint();
            msgPaintQuota.setColor(getResources().getColor(R.color.primary_color));
            msgPaintQuota.setTextSize(24);
            text_rect_quota = new Rect();
            msgPaintQuota.getTextBounds(msgQuota, 0, msgQuota.length(), text_rect_quota);
            canvas.drawText(msgQuota, video_camera_x + video_camera_bitmap1.getWidth() / 2 - text_rect_quota.width() / 2, video_camera_y + video_camera_bitmap1.getHeight() + 20, msgPaintQuota);

            if (!vidu_activity.getVidUBilling().isNoWatermark()) {
                vidu_no_watermark_x = getWidth() / 3;
                vidu_no_watermark_y = getHeight() / 3 * 2 - vidu_no_watermark_bitmap1.getHeight() / 2;
                canvas.drawBitmap(vidu_no_watermark_bitmap1, vidu_no_watermark_x, vidu_no_watermark_y, new Paint());
                msgWatermark = getResources().getString(R.string.vidu_remove_watermark_buy_message);
                msgPaintWatermark = new Paint();
                msgPaintWatermark.setColor(getResources().getColor(R.color.primary_color));
                msgPaintWatermark.setTextSize(24);
                text_rect_watermark = new Rect();
                msgPaintWatermark.getTextBounds(msgWatermark, 0, msgWatermark.length(), text_rect_watermark);
                canvas.drawText(msgWatermark, vidu_no_watermark_x + vidu_no_watermark_bitmap1.getWidth() / 2 - text_rect_watermark.width() / 2, vidu_no_watermark_y + vidu_no_watermark_bitmap1.getHeight() + 20, msgPaintWatermark);

                // The price line sits one caption height plus 10 px below the caption.
                msgWatermarkPrice = "(" + vidu_activity.getVidUBilling().getNoWatermarkPrice() + ")";
                msgPaintWatermarkPrice = new Paint();
                msgPaintWatermarkPrice.setColor(getResources().getColor(R.color.primary_color));
                msgPaintWatermarkPrice.setTextSize(24);
                text_rect_watermark_price = new Rect();
                msgPaintWatermarkPrice.getTextBounds(msgWatermarkPrice, 0, msgWatermarkPrice.length(), text_rect_watermark_price);
                canvas.drawText(msgWatermarkPrice, vidu_no_watermark_x + vidu_no_watermark_bitmap1.getWidth() / 2 - text_rect_watermark_price.width() / 2, vidu_no_watermark_y + vidu_no_watermark_bitmap1.getHeight() + 20 + text_rect_watermark.height() + 10, msgPaintWatermarkPrice);
            }

            if (vidu_activity.getVidUBilling().getUserQuota() <= 18) {
                vidu_30_sec_x = (getWidth() / 3 * 2) - vidu_30_sec_bitmap1.getWidth();
                vidu_30_sec_y = getHeight() / 3 * 2 - vidu_30_sec_bitmap1.getHeight() / 2;
                canvas.drawBitmap(vidu_30_sec_bitmap1, vidu_30_sec_x, vidu_30_sec_y, new Paint());
                msg30Sec = getResources().getString(R.string.vidu_extend_vid_length_30_buy_message);
                msgPaint30Sec = new Paint();
                msgPaint30Sec.setColor(getResources().getColor(R.color.primary_color));
                msgPaint30Sec.setTextSize(24);
                text_rect_30_sec = new Rect();
                msgPaint30Sec.getTextBounds(msg30Sec, 0, msg30Sec.length(), text_rect_30_sec);
                canvas.drawText(msg30Sec, vidu_30_sec_x + vidu_30_sec_bitmap1.getWidth() / 2 - text_rect_30_sec.width() / 2, vidu_30_sec_y + vidu_30_sec_bitmap1.getHeight() + 20, msgPaint30Sec);

                msg30SecPrice = "(" + vidu_activity.getVidUBilling().get30SecPrice() + ")";
                msgPaint30SecPrice = new Paint();
                msgPaint30SecPrice.setColor(getResources().getColor(R.color.primary_color));
                msgPaint30SecPrice.setTextSize(24);
                text_rect_30_sec_price = new Rect();
                msgPaint30SecPrice.getTextBounds(msg30SecPrice, 0, msg30SecPrice.length(), text_rect_30_sec_price);
                canvas.drawText(msg30SecPrice, vidu_30_sec_x + vidu_30_sec_bitmap1.getWidth() / 2 - text_rect_30_sec_price.width() / 2, vidu_30_sec_y + vidu_30_sec_bitmap1.getHeight() + 20 + text_rect_30_sec.height() + 10, msgPaint30SecPrice);
            }
        }
    }

    /**
     * Plays for waitTime ms on its own thread, then posts start or pause to the UI thread. vv is
     * this view, so the posted call runs this class's start or pause, along with their button
     * updates.
     */
    class FFThread extends Thread {
        private long ticTime;
        private int waitTime;
        private VidUState endState;
        private VideoView vv;

        /**
         * Starts itself, so creating one is all a caller has to do.
         */
        public FFThread(int p_waitTime, VidUState p_endState, VideoView p_vv) {
            this.waitTime = p_waitTime;
            this.endState = p_endState;
            vv = p_vv;
            this.start();
        }

        public void run() {
            ticTime = System.currentTimeMillis();
            // The wait, ff_value's 200 ms from the callers, is polled in 10 ms sleeps before the end
            // state is applied.
            while (System.currentTimeMillis() <= ticTime + waitTime) {
                try {
                    this.sleep(10);
                } catch (Exception e) {
                    Log.v("AM", "" + e.getMessage());
                }
            }
            // Any end state other than PLAY pauses the view, on the UI thread, since pause and
            // start also update the editor's buttons.
            vv.post(new Runnable() {
                public void run() {
                    if (endState == VidUState.PLAY) {
                        vv.start();
                    } else {
                        vv.pause();
                    }
                }
            });
        }
    }

    /**
     * Uses the same timed wait as FFThread; afterwards, PLAY starts the view and any other end
     * state pauses it.
     */
    class FBThread extends Thread {
        private long ticTime;
        private int waitTime;
        private VidUState endState;
        private VideoView vv;

        public FBThread(int p_waitTime, VidUState p_endState, VideoView p_vv) {
            this.waitTime = p_waitTime;
            this.endState = p_endState;
            vv = p_vv;
            this.start();
        }

        public void run() {
            ticTime = System.currentTimeMillis();
            while (System.currentTimeMillis() <= ticTime + waitTime) {
                try {
                    this.sleep(10);
                } catch (Exception e) {
                    Log.v("AM", "" + e.getMessage());
                }
            }
            if (endState == VidUState.PLAY) {
                vv.start();
            } else {
                vv.pause();
            }
        }
    }
}
