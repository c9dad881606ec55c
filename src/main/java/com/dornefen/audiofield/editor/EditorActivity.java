/*
 * Loads one recording into a waveform editor where the user can play it, mark a range with two
 * markers, and cut, filter, export or save it. loadFromFile starts two threads at once: one
 * prepares a MediaPlayer and the other parses the file into a CheapSoundFile, then posts
 * onLoadFinished to the main handler, which hands the parsed file to WaveformView and wires up the
 * buttons. A cut or filter writes a temp file in the cache directory and reloads it as the working
 * file, while onSave copies the working file over the original and reset reloads the original.
 * updateDisplay is the shared redraw step: it turns player time into a playhead pixel, scrolls by
 * fling or toward mOffsetGoal, and places the markers, and WaveformView calls back into it through
 * waveformDraw on each draw. Positions such as mStartPos, mEndPos, mPlayPos and mOffset are
 * waveform pixels at the current zoom, and the WaveformView helpers convert them to and from
 * milliseconds, seconds and frames.
 */
package com.dornefen.audiofield.editor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.audiofield.AudioCodecs;
import com.dornefen.audiofield.DatabaseHandler;
import com.dornefen.audiofield.ErrorDialog;
import com.dornefen.audiofield.HelpActivity;
import com.dornefen.audiofield.HelperUtils;
import com.dornefen.audiofield.MainActivity;
import com.dornefen.audiofield.R;
import com.dornefen.audiofield.RecordAdapter;
import com.dornefen.audiofield.RecordItem;
import com.dornefen.audiofield.SettingsActivity;
import com.dornefen.audiofield.TrialManager;
import com.dornefen.audiofield.UpgradeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Receives touch, fling, zoom and draw callbacks from WaveformView and drag callbacks from both
 * MarkerViews, and serves as the click listener for every editor button. All of these paths end in
 * updateDisplay, which keeps the view state in step.
 */
public class EditorActivity extends Activity implements MarkerView.MarkerListener, WaveformView.WaveformListener,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * A single static handler, bound to the looper of the thread that initializes the class. The
     * loaders, marker auto-drag loops, delayed button actions and the date refresh all post to it,
     * and onPause clears every pending post at once.
     */
    private static final Handler mHandler = new Handler();
    /**
     * Load modes for loadFromFile: CREATE shows a centered progress dialog and RESET shows one
     * placed lower. CUT shows none, because onDelete and onFilter have already shown the dialog
     * that the loader thread later dismisses.
     */
    private static final int MODE_CREATE = 0;
    private static final int MODE_CUT = 1;
    private static final int MODE_RESET = 2;
    private SharedPreferences mSharedPrefs;
    /**
     * Written by the sound file loader thread and read on the UI thread. It stays null until the
     * first parse succeeds.
     */
    private CheapSoundFile mSoundFile;
    private File mCacheDirectory;
    /**
     * Time of the last progress bar update, used to throttle updates to one per 100 ms.
     */
    private long mLoadingLastUpdateTime;
    /**
     * Returned from the progress listener on every report. Back or cancel clears it, and after the
     * parse a cleared flag produces a read error instead of onLoadFinished.
     */
    private boolean mLoadingKeepGoing;
    /**
     * mOriginalFilename is the recording itself. mWorkFilename and mWorkFile point to whatever was
     * loaded last, which becomes a cache temp file after each cut or filter.
     */
    private String mOriginalFilename;
    private String mWorkFilename;
    private File mWorkFile;
    /**
     * True after a cut or filter and cleared by reset. onLoadFinished uses it to enable or disable
     * Save and Reset, and onSave does nothing while it is false.
     */
    private boolean mIsFileModified;
    private MediaPlayer mMediaPlayer;
    /**
     * Playback window in milliseconds of the loaded file. updateDisplay pauses once the playhead
     * time reaches mPlayEndMsec, which definePlayScope sets.
     */
    private int mPlayStartMsec;
    private int mPlayEndMsec;
    /**
     * Kept so that back or cancel during the first load can interrupt both loader threads.
     */
    private Thread mMediaplayerThread;
    private Thread mSoundfileThread;
    private ProgressDialog mProgressDialog;
    private WaveformView mWaveformView;
    private RecordItem mRecordItem;
    private LinearLayout mFileButtons;
    private Button mSaveButton;
    private Button mResetButton;
    private ImageButton mExpandMoreButton;
    private LinearLayout mSelectButtons;
    private Button mCutButton;
    private Button mExportButton;
    private ImageButton mCloseSelectButton;
    private ImageButton mPlayButton;
    private RelativeLayout mLongTapSelectHint;
    private ErrorDialog mErrorDialog;
    /**
     * Screen density factor. Every dp-based size in this class is multiplied by it.
     */
    private float mDensity;
    /**
     * Measured waveform width in pixels. waveformDraw refreshes it on each draw, so it is 0 until
     * the view has drawn once.
     */
    private int mWidth;
    private MarkerView mStartMarker;
    private MarkerView mEndMarker;
    /**
     * Whether each marker is currently shown, so that show and hide requests are not repeated on
     * every frame.
     */
    private boolean mStartVisible;
    private boolean mEndVisible;
    /**
     * -1 means no zoom has been recorded yet. Otherwise it holds the zoom level restored after
     * each reload, so a cut or reset keeps the scale.
     */
    private int mLastZoomLevel;
    /**
     * True until the first onLoadFinished. It makes the progress dialog cancelable and makes back
     * stop the loaders.
     */
    private boolean mIsFirstLoading;
    /**
     * Waveform length in pixels at the current zoom. While it is 0, updateDisplay returns without
     * drawing.
     */
    private int mMaxPos;
    /**
     * Selection bounds in pixels, kept in order start ≤ end. closeSelection sets both to -1.
     */
    private int mStartPos;
    private int mEndPos;
    private boolean mIsSelection;
    private boolean mCanSeekAccurately;
    /**
     * Millisecond position in the file where the player's data source begins. It is 0 when the
     * whole file is loaded, and updateDisplay adds it to the player position to get the file time.
     */
    private int mPlayStartOffset;
    private boolean mIsPlaying;
    /**
     * True when the playhead started inside the selection. Playback then stops at mEndPos, and the
     * end-of-file or completion paths rewind to mStartPos instead of 0.
     */
    private boolean mPlayingSelection;
    /**
     * True while a finger drags the waveform or a marker. During that time setOffsetGoal ignores
     * new goals and updateDisplay does no easing or fling scrolling.
     */
    private boolean mTouchDragging;
    private float mTouchStart;
    /**
     * mOffset is the waveform pixel at the left edge of the view, and mOffsetGoal is the target
     * that updateDisplay eases mOffset toward.
     */
    private int mOffset;
    private int mOffsetGoal;
    /**
     * Fling speed in pixels, negative toward the start. updateDisplay reduces it by 80 dp per
     * frame until it reaches 0.
     */
    private int mFlingVelocity;
    /**
     * Playhead pixel, recomputed from the player on every updateDisplay call.
     */
    private int mPlayPos;
    /**
     * Once set by back or by cancelling the dialog, error() finishes the activity instead of
     * showing a dialog.
     */
    private boolean mIsBackPressed;
    /**
     * State for marker auto-drag near the screen edges: whether a loop is running, the last drag
     * direction, the width of the edge zone and the step taken on each tick.
     */
    private boolean mMarkerAutoDragging;
    private int mMarkerMovingDelta;
    private int mMarkerMovingPadding;
    private int mDraggingSpeed;
    private int mMarkerTopOffset;
    private int mMarkerBottomOffset;
    private int mMarkerLeftInset;
    private int mMarkerRightInset;
    private int mWaveformPaddingBottom;
    /**
     * Offset at touch-down. A waveform drag adds the finger's travel to it.
     */
    private int mTouchInitialOffset;
    private long mWaveformTouchStartMsec;
    private boolean mKeyDown;
    private Vibrator mVibrator;
    /**
     * Refreshes the relative date label, for example turning a creation time five minutes old into
     * a "5 minutes ago" text.
     */
    private final Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            long dateCreated = mRecordItem.getDateCreated();
            String fileDate = DateUtils.
                    getRelativeTimeSpanString(dateCreated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                    .toString();
            // DateUtils at minute resolution gives this exact text for times under a minute, so it
            // is replaced with the just_now string. The comparison is to a literal English text.
            if (fileDate.equals("0 minutes ago"))
                fileDate = getString(R.string.just_now);
            ((TextView) findViewById(R.id.file_date)).setText(fileDate);

            if (mRecordItem.getReadableDate().contains(":"))
                mHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
        }
    };

    /**
     * Sets up the action bar, the density-scaled sizes, the view bindings and the record details.
     * The audio itself is loaded from onResume, not here.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTheme(R.style.Theme_Styled);
        setContentView(R.layout.editor_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        View customView = actionBar.getCustomView();
        ImageView screenIcon = (ImageView) customView.findViewById(R.id.screen_icon);
        TextView screenTitle = (TextView) customView.findViewById(R.id.screen_title);
        screenIcon.setImageResource(R.drawable.ic_action_edit);
        screenTitle.setText(R.string.edit);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
        // Converts dp to pixels. At density 2.0 each inset is 100 px, the edge zone is 100 px, the
        // bottom padding is 44 px and an auto-drag step is 20 px.
        mMarkerLeftInset = (int) (50 * mDensity);
        mMarkerRightInset = (int) (50 * mDensity);
        mMarkerTopOffset = (int) (0 * mDensity);
        mMarkerBottomOffset = (int) (1 * mDensity);
        mMarkerMovingPadding = (int) (50 * mDensity);
        mWaveformPaddingBottom = (int) (22 * mDensity);
        mDraggingSpeed = (int) (10 * mDensity);

        // No zoom recorded yet, so the first onLoadFinished will read the view's default zoom.
        mLastZoomLevel = -1;

        mWaveformView = (WaveformView) findViewById(R.id.waveform_view);
        mWaveformView.setDensity(mDensity);
        mIsFirstLoading = true;
        mMaxPos = 0;
        // On a fresh instance mSoundFile is still null, so this branch is skipped and loading goes
        // through onResume instead.
        if ((mSoundFile != null) && !mWaveformView.hasSoundFile()) {
            mWaveformView.setSoundFile(mSoundFile);
            mWaveformView.recomputeHeights(mDensity);
            mLastZoomLevel = mWaveformView.getZoomLevel();
            mMaxPos = mWaveformView.maxPos();
        }
        mStartMarker = (MarkerView) findViewById(R.id.start_marker);
        mStartMarker.setListener(this);
        // Both markers stay hidden until a long tap creates a selection.
        mStartMarker.setVisibility(View.INVISIBLE);
        mStartMarker.setFocusable(true);
        mStartMarker.setFocusableInTouchMode(true);
        mStartVisible = false;
        mEndMarker = (MarkerView) findViewById(R.id.end_marker);
        mEndMarker.setListener(this);
        mEndMarker.setVisibility(View.INVISIBLE);
        mEndMarker.setFocusable(true);
        mEndMarker.setFocusableInTouchMode(true);
        mEndVisible = false;

        mFileButtons = (LinearLayout) findViewById(R.id.file_buttons);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mResetButton = (Button) findViewById(R.id.reset_button);
        mExpandMoreButton = (ImageButton) findViewById(R.id.expand_more_button);
        mSelectButtons = (LinearLayout) findViewById(R.id.select_buttons);
        mCutButton = (Button) findViewById(R.id.cut_button);
        mExportButton = (Button) findViewById(R.id.export_button);
        mCloseSelectButton = (ImageButton) findViewById(R.id.close_select_button);
        mLongTapSelectHint = (RelativeLayout) findViewById(R.id.long_tap_select_hint);
        mPlayButton = (ImageButton) findViewById(R.id.play_button);
        // mIsPlaying is false here, so the play icon is shown.
        togglePlayButton();

        // The launching intent must carry a RecordItem under RECORD_ITEM, because the following
        // lines use it without a null check.
        mRecordItem = getIntent().getParcelableExtra("RECORD_ITEM");
        ((TextView) findViewById(R.id.file_name)).setText(mRecordItem.getFileName());
        ((TextView) findViewById(R.id.file_extension)).setText(mRecordItem.getExtension());
        ((TextView) findViewById(R.id.file_date)).setText(mRecordItem.getReadableDate());
        ((TextView) findViewById(R.id.file_size)).setText(mRecordItem.getReadableSize());

        mCacheDirectory = getCacheDir();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mOriginalFilename = mRecordItem.getFilePath();

        // Screen width in dp, for example 1080 px at density 3.0 gives 360 dp. Exactly 360 matches
        // neither branch below, so the XML layout is left as it is.
        float dpWidth = (float) metrics.widthPixels / mDensity;
        // For screens wider than 360dp
        if (dpWidth > 360) {
            // Use the wide hint image
            ((ImageView) mLongTapSelectHint.getChildAt(0)).setImageResource(R.drawable.hint_long_tap_select_w);
        }

        // For screens narrower than 360dp
        if (dpWidth < 360) {
            // Set WaveformView height
            RelativeLayout waveformLayout = (RelativeLayout) mWaveformView.getParent();
            // The sizes in this block are raw pixel values and are not multiplied by mDensity.
            waveformLayout.getLayoutParams().height = 330;
            waveformLayout.invalidate();

            // Set margin between sets of buttons and WaveformView
            LinearLayout buttonsLayout = (LinearLayout) mFileButtons.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
            params.topMargin = 55;
            buttonsLayout.setLayoutParams(params);

            // Set buttons width
            mSaveButton.getLayoutParams().width = 124;
            mSaveButton.invalidate();
            mResetButton.getLayoutParams().width = 124;
            mResetButton.invalidate();
            mCutButton.getLayoutParams().width = 124;
            mCutButton.invalidate();
            mExportButton.getLayoutParams().width = 124;
            mExportButton.invalidate();

            // Set margin between playback bar and the sets of buttons
            View playbackDivider = findViewById(R.id.playback_divider);
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) playbackDivider.getLayoutParams();
            params2.topMargin = 55;
            playbackDivider.setLayoutParams(params2);

            // Set playback bar width
            LinearLayout playbackLayout = (LinearLayout) mPlayButton.getParent();
            playbackLayout.getLayoutParams().width = 390;
            playbackLayout.invalidate();

            // Set text size
            ((TextView) findViewById(R.id.file_name)).setTextSize(17);
            ((TextView) findViewById(R.id.file_extension)).setTextSize(15);
            ((TextView) findViewById(R.id.file_date)).setTextSize(14);
            ((TextView) findViewById(R.id.file_size)).setTextSize(13);
        }
    }

    /**
     * Runs on each return to the foreground. It checks the app folder, starts a load when no
     * player is prepared yet, starts the date refresh and applies the keep_screen_on setting,
     * which defaults to on.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Check if folder is missing
        if (!MainActivity.mainFolder.exists())
            error(getString(R.string.read_error), 1, "Folder is missing");

        // mMediaPlayer is set only after a successful prepare. A resume after a completed load
        // therefore does not reload, but a resume while no player is prepared starts a new load.
        if (mMediaPlayer == null)
            loadFromFile(mOriginalFilename, MODE_CREATE);

        // Update date
        if (!mRecordItem.getReadableDate().contains(":"))
            mHandler.post(updateTimeRunnable);

        // Check if "keep screen on" has been enabled in settings
        if (mSharedPrefs.getBoolean("keep_screen_on", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Pauses playback first and then drops every pending post on the shared handler, including the
     * date refresh, auto-drag loops and delayed button actions.
     */
    @Override
    protected void onPause() {
        handlePause();
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A prepared player is stopped and released, whether it plays or not.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        super.onDestroy();
    }

    /**
     * Each action that hides a button row fades it out over 250 ms and posts the action 250 ms
     * later, so the fade finishes before the work starts.
     */
    @Override
    public void onClick(View v) {
        final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out); // Fade out anim
        out.setDuration(250);

        switch (v.getId()) {
            case R.id.save_button:
                // Asks for confirmation before overwriting the original file. Only the confirm
                // button goes on to onSave.
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove dialog title
                dialog.setContentView(R.layout.overwrite_dialog);

                ((TextView) dialog.findViewById(R.id.overwrite_title)).setText(R.string.confirm_save_title);
                ((TextView) dialog.findViewById(R.id.overwrite_text)).setText(R.string.confirm_save_msg);
                dialog.findViewById(R.id.overwrite_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFileButtons.startAnimation(out);
                        mFileButtons.setVisibility(View.INVISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onSave();
                            }
                        }, 250);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.overwrite_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.reset_button:
                // Reset does nothing unless there is an edit to undo. It pauses playback and then
                // reloads the original file in RESET mode.
                if (mIsFileModified) {
                    if (mIsPlaying)
                        handlePause();
                    mFileButtons.startAnimation(out);
                    mFileButtons.setVisibility(View.INVISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared before the reload so that onLoadFinished
                            // disables Save and Reset.
                            mIsFileModified = false;
                            loadFromFile(mOriginalFilename, MODE_RESET);
                        }
                    }, 250);
                }
                break;

            case R.id.expand_more_button:
                handleMoreClick(mRecordItem, (ImageButton) v);
                break;

            case R.id.export_button:
                onExport();
                break;

            case R.id.cut_button:
                mSelectButtons.startAnimation(out);
                mSelectButtons.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDelete();
                    }
                }, 250);
                break;

            case R.id.close_select_button:
                closeSelection(true);
                break;

            case R.id.play_button:
                // Starts playback from the current playhead pixel. onPlay pauses instead when
                // playback is already running.
                onPlay(mPlayPos);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check if "is_pro_version" variable has been set to true
        if (mSharedPrefs.getBoolean("is_pro_version", false))
            menu.findItem(R.id.action_upgrade).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_upgrade:
                startActivity(new Intent(this, UpgradeActivity.class));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed. Selections are made in
        // waveformLongTouch.
        return false;
    }

    /**
     * Back during the first load interrupts both loader threads and finishes the activity. In
     * every case the loaders are told to stop, and later errors close the activity silently
     * instead of showing a dialog.
     */
    @Override
    public void onBackPressed() {
        mIsBackPressed = true;
        mLoadingKeepGoing = false;
        if (mIsFirstLoading) {
            mMediaplayerThread.interrupt();
            mSoundfileThread.interrupt();
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Runs two loaders in parallel on filename. mProgressDialog must already exist before they
     * start, because the progress listener and the parse thread both use it; in CUT mode it is the
     * dialog shown by the caller.
     */
    @SuppressLint("DefaultLocale")
    private void loadFromFile(String filename, int editMode) {
        mWorkFilename = filename;
        mWorkFile = new File(mWorkFilename);
        mLoadingLastUpdateTime = System.currentTimeMillis();
        // Set to true again for each load, so a stop requested during an earlier load does not
        // carry over.
        mLoadingKeepGoing = true;

        switch (editMode) {
            case MODE_CREATE:
                showProgressDialog(getString(R.string.loading), true);
                break;
            case MODE_RESET:
                showProgressDialog(getString(R.string.loading), false);
                break;
        }
        final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                long now = System.currentTimeMillis();
                // At most one progress update per 100 ms. For example, a fraction of 0.25 with a
                // dialog max of 100 sets the progress to 25.
                if (now - mLoadingLastUpdateTime > 100) {
                    mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
                    mLoadingLastUpdateTime = now;
                }
                return mLoadingKeepGoing;
            }
        };

        // Prepares a fresh MediaPlayer on the whole working file. If it fails, the error is posted
        // and the parse thread is told to stop.
        mMediaplayerThread = new Thread() {
            @Override
            public void run() {
                try {
                    final MediaPlayer player = new MediaPlayer();
                    player.setDataSource(mWorkFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setLooping(false);
                    player.prepare();
                    // The field is set only after prepare succeeds. Until then mMediaPlayer stays
                    // null on the first load, so onPlay ignores taps and onResume starts a load
                    // again; a reload keeps the previous player until then and releases it here.
                    MediaPlayer previous = mMediaPlayer;
                    mMediaPlayer = player;
                    if (previous != null)
                        previous.release();
                } catch (final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingKeepGoing = false;
                            error(getString(R.string.read_error), e);
                        }
                    });
                }
            }
        };
        mMediaplayerThread.start();

        // Parses the working file. The result drives the waveform, and the frame offsets used by
        // cut, export and subset playback come from it.
        mSoundfileThread = new Thread() {
            public void run() {
                try {
                    // Load the sound file into a CheapSoundFile object.
                    mSoundFile = CheapSoundFile.create(mWorkFilename, listener);

                    // A null result means create could not handle the file. The message is built
                    // from the file name's extension.
                    if (mSoundFile == null) {
                        mProgressDialog.dismiss();
                        // For "take.MP3" the parts are ["take","mp3"], so the message ends in "
                        // mp3.". For "take" there is one part, which gives no_extension_error.
                        String[] components = mWorkFile.getName().toLowerCase().split("\\.");
                        String err;
                        if (components.length < 2) {
                            err = getResources().getString(R.string.no_extension_error);
                        } else {
                            err = getResources().getString(R.string.bad_extension_error) + " " +
                                    components[components.length - 1] + ".";
                        }
                        final String finalErr = err;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                error(finalErr, 1, "bad extension");
                            }
                        });
                        return;
                    }
                } catch (final Exception e) {
                    mProgressDialog.dismiss();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            error(getString(R.string.read_error), e);
                        }
                    });
                    return;
                }
                // The dialog is dismissed in every case. onLoadFinished runs only if no stop was
                // requested during the parse.
                mProgressDialog.dismiss();
                if (mLoadingKeepGoing) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            onLoadFinished();
                        }
                    };
                    mHandler.post(runnable);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            error(getString(R.string.read_error), 1, "loadFromFile");
                        }
                    });
                }
            }
        };
        mSoundfileThread.start();
    }

    /**
     * Shows the selection row when a selection exists and the file row otherwise, so exactly one
     * row is visible.
     */
    private void showButtons() {
        if (mIsSelection) {
            mFileButtons.setVisibility(View.GONE);
            mSelectButtons.setVisibility(View.VISIBLE);
        } else {
            mSelectButtons.setVisibility(View.GONE);
            mFileButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread after each successful load, including reloads after a cut, filter or
     * reset. Button listeners are attached only here, so taps before the first load ends do
     * nothing.
     */
    private void onLoadFinished() {
        ImageView loadingIcon = (ImageView) mProgressDialog.findViewById(R.id.progress_icon);
        loadingIcon.clearAnimation();

        mWaveformView.setListener(this);
        mWaveformView.setOnLongClickListener(this);
        mPlayButton.setOnClickListener(this);

        // Save and Reset are enabled only when the loaded file differs from the original.
        if (mIsFileModified) {
            mSaveButton.setEnabled(true);
            mResetButton.setEnabled(true);
        } else {
            mSaveButton.setEnabled(false);
            mResetButton.setEnabled(false);
        }

        mSaveButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mExpandMoreButton.setOnClickListener(this);
        mCutButton.setOnClickListener(this);
        mExportButton.setOnClickListener(this);
        mCloseSelectButton.setOnClickListener(this);
        showButtons();

        final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in); // Fade in anim
        // The long-tap hint replaces the file buttons until the first long tap stores
        // show_editor_hint as false.
        if (mSharedPrefs.getBoolean("show_editor_hint", true)) {
            mFileButtons.setVisibility(View.GONE);
            in.setDuration(1000);
            mLongTapSelectHint.startAnimation(in);
            mLongTapSelectHint.setVisibility(View.VISIBLE);
        } else {
            mLongTapSelectHint.setVisibility(View.GONE);
            mFileButtons.startAnimation(in);
            mFileButtons.setVisibility(View.VISIBLE);
        }

        mWaveformView.setSoundFile(mSoundFile);
        mWaveformView.recomputeHeights(mDensity);

        // On a reload the earlier zoom is applied again, so the scale stays the same across a cut
        // or reset.
        if (mLastZoomLevel > -1) {
            mWaveformView.setZoomLevel(mLastZoomLevel, false);
        } else {
            mLastZoomLevel = mWaveformView.getZoomLevel();
        }
        // The file may be shorter after a cut, so the length is read again and the offset goal is
        // clamped to the new range.
        mMaxPos = mWaveformView.maxPos();
        setOffsetGoal(mOffset);
        mTouchDragging = false;
        updateDisplay();
        mIsFirstLoading = false;

        // The editor stays open only when TrialManager.init returns 1. For non-pro users every
        // finished load increases the edit count, and the trial dialog appears only when the count
        // reaches exactly 1.
        TrialManager trialManager = new TrialManager(this);
        if (trialManager.init() == 1) {
            if (!trialManager.isProVersion()) {
                trialManager.incNumOfEdits();
                if (trialManager.getNumOfEdits() == 1)
                    showTrialDialog();
            }
        } else {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Redraw step shared by playback, scrolling and marker moves. It is synchronized with onPlay
     * and handlePause. It moves the playhead, stops at the play limit, scrolls, passes the state
     * to the waveform and places the markers.
     */
    private synchronized void updateDisplay() {
        if (mMediaPlayer == null || mMaxPos == 0)
            return;

        // File time of the playhead. For example, a subset source starting at 5000 ms that has
        // played for 1200 ms gives 6200 ms.
        int now = mMediaPlayer.getCurrentPosition() + mPlayStartOffset;
        mPlayPos = mWaveformView.millisecsToPixels(now);
        if (mIsPlaying) {
            mWaveformView.setPlayback(mPlayPos);
            // While playing, the view aims to keep the playhead centered.
            setOffsetGoal(mPlayPos - mWidth / 2);
            // Near the end of the file
            if (mPlayPos + 8 >= mMaxPos) {
                mPlayPos = mPlayingSelection ? mStartPos : 0;
                mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(mPlayPos));
                handlePause();
            } else if (now >= mPlayEndMsec) {
                if (mPlayingSelection)
                    mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(mStartPos));
                handlePause();
            }
        } else {
            mWaveformView.setPlayback(mPlayPos);
        }

        // Calculate offset
        if (!mTouchDragging) {
            float offsetDelta;

            // Fling scrolling at density 2.0: a velocity of 960 moves 16 px and drops to 800 for
            // the next frame. Once the velocity is within ±160 it is set to 0.
            if (mFlingVelocity != 0) {
                offsetDelta = mFlingVelocity / (30 * mDensity);

                if (mFlingVelocity > 80 * mDensity) {
                    mFlingVelocity -= mDensity * 80;
                } else if (mFlingVelocity < -80 * mDensity) {
                    mFlingVelocity += mDensity * 80;
                } else {
                    mFlingVelocity = 0;
                }

                mOffset += offsetDelta;

                // Stops the fling at either end of the waveform, keeping mOffset between 0 and
                // mMaxPos - mWidth.
                if (mOffset + mWidth > mMaxPos) {
                    mOffset = mMaxPos - mWidth;
                    mFlingVelocity = 0;
                }
                if (mOffset < 0) {
                    mOffset = 0;
                    mFlingVelocity = 0;
                }
                mOffsetGoal = mOffset;
            } else {
                // Eases toward the goal. At density 2.0 a gap of 120 px moves 10 px, a gap of 10
                // px moves a fixed 2 px, and a gap of 2 px or less closes in one step.
                offsetDelta = mOffsetGoal - mOffset;

                if (offsetDelta > mDensity * 6)
                    offsetDelta = offsetDelta / (mDensity * 6);
                else if (offsetDelta > 1 * mDensity)
                    offsetDelta = 1 * mDensity;
                else if (offsetDelta < -6 * mDensity)
                    offsetDelta = offsetDelta / (mDensity * 6);
                else if (offsetDelta < mDensity * -1)
                    offsetDelta = -1 * mDensity;

                // The compound assignment to an int drops the fractional part of the step.
                mOffset += offsetDelta;
            }
        }

        mWaveformView.setParameters(mStartPos, mEndPos, mOffset, mIsSelection);
        mWaveformView.invalidate();

        if (mIsSelection) {
            // Screen x of the start marker's left edge. If the whole marker has scrolled off the
            // left side, it is hidden and x is set to 0.
            int startX = mStartPos - mOffset - mMarkerLeftInset;
            if (startX + mStartMarker.getWidth() >= 0) {
                if (!mStartVisible) {
                    // Show the marker through the handler
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mStartVisible = true;
                            mStartMarker.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            } else {
                if (mStartVisible) {
                    mStartMarker.setVisibility(View.INVISIBLE);
                    mStartVisible = false;
                }
                startX = 0;
            }

            // Screen x of the end marker, shifted right by the inset. For example, mEndPos 500,
            // offset 100, marker width 60 and inset 100 give 440.
            int endX = mEndPos - mOffset - mEndMarker.getWidth() + mMarkerRightInset;
            if (endX + mEndMarker.getWidth() >= 0) {
                if (!mEndVisible) {
                    // Show the marker through the handler
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mEndVisible = true;
                            mEndMarker.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            } else {
                if (mEndVisible) {
                    mEndMarker.setVisibility(View.INVISIBLE);
                    mEndVisible = false;
                }
                endX = 0;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = mMarkerTopOffset;
            // Past the middle of the view the marker is anchored to the right edge with a right
            // margin instead of a left margin.
            if (startX > mWaveformView.getMeasuredWidth() / 2) {
                params.rightMargin = mWaveformView.getMeasuredWidth() - mEndMarker.getWidth() - startX;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params.leftMargin = startX;
            }
            mStartMarker.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The end marker sits at the bottom of the waveform, just above its bottom padding.
            params.topMargin = mWaveformView.getMeasuredHeight() - mWaveformPaddingBottom -
                    mEndMarker.getHeight() - mMarkerBottomOffset;
            if (endX > mWaveformView.getMeasuredWidth() / 2) {
                params.rightMargin = mWaveformView.getMeasuredWidth() - mEndMarker.getWidth() - endX;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params.leftMargin = endX;
            }
            mEndMarker.setLayoutParams(params);
        }
    }

    /**
     * Clears the selection. If playback is running, its limit moves to the end of the file so it
     * continues. Cut and filter pass false because the reload that follows sets the buttons in
     * onLoadFinished.
     */
    private void closeSelection(boolean hideButtons) {
        mIsSelection = false;
        if (mIsPlaying) {
            mPlayingSelection = false;
            mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
        }
        mStartPos = -1;
        mEndPos = -1;
        mStartMarker.setVisibility(View.INVISIBLE);
        mEndMarker.setVisibility(View.INVISIBLE);
        if (hideButtons) {
            mSelectButtons.setVisibility(View.GONE);
            mFileButtons.setVisibility(View.VISIBLE);
        }
        setOffsetGoal(mOffset);
        updateDisplay();
    }

    /**
     * Records the touch-down point and time for tap detection, stops any fling, and allows
     * dragging only when playback is stopped.
     */
    @Override
    public void waveformTouchStart(float x) {
        mTouchStart = x;
        mWaveformTouchStartMsec = System.currentTimeMillis();
        if (!mIsPlaying)
            mTouchDragging = true;
        mTouchInitialOffset = mOffset;
        mFlingVelocity = 0;
    }

    @Override
    public void waveformTouchMove(float x) {
        if (!mIsPlaying) {
            // Moving the finger 30 px left scrolls the view 30 px toward the end. The result is
            // clamped to the valid offset range.
            int newOffset = (int) (mTouchInitialOffset + (mTouchStart - x));
            newOffset = trapOffset(newOffset);
            if (mOffset != newOffset) {
                mOffset = newOffset;
                updateDisplay();
            }
        }
    }

    /**
     * A touch shorter than 300 ms counts as a tap at pixel touch x + offset. If playing, the
     * player seeks there relative to its subset start; if stopped, playback starts there.
     */
    @Override
    public void waveformTouchEnd() {
        long elapsedMsec = System.currentTimeMillis() - mWaveformTouchStartMsec;
        int startPosition = (int) (mTouchStart + mOffset);
        if (elapsedMsec < 300) {
            mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
            definePlayScope(startPosition);
            if (mIsPlaying) {
                int seekMsec = mWaveformView.pixelsToMillisecs(startPosition);
                mMediaPlayer.seekTo(seekMsec - mPlayStartOffset);
            } else {
                onPlay((int) (mTouchStart + mOffset));
            }
        }
        mTouchDragging = false;
        // Making the goal equal to the current offset keeps easing from moving the view after the
        // finger lifts.
        mOffsetGoal = mOffset;
    }

    /**
     * Scrolling moves against the finger, so the velocity is negated and scaled by density before
     * updateDisplay runs the decay loop.
     */
    @Override
    public void waveformFling(float vx) {
        if (!mIsPlaying) {
            mTouchDragging = false;
            mOffsetGoal = mOffset;
            mFlingVelocity = (int) (-vx * mDensity);
            updateDisplay();
        }
    }

    /**
     * Called when the waveform draws. updateDisplay invalidates the view, so this repeats every
     * frame while easing, playing or flinging, and stops once none of them applies.
     */
    @Override
    public void waveformDraw() {
        mWidth = mWaveformView.getMeasuredWidth();
        if (mOffsetGoal != mOffset && !mKeyDown)
            updateDisplay();
        else if (mIsPlaying)
            updateDisplay();
        else if (mFlingVelocity != 0)
            updateDisplay();
    }

    /**
     * After a zoom the view has rescaled all pixel positions, so selection, length and offset are
     * read back from it and every offset field is aligned.
     */
    @Override
    public void waveformZoomIn() {
        mLastZoomLevel = mWaveformView.getZoomLevel();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        mTouchInitialOffset = mOffset;
        updateDisplay();
    }

    /**
     * Same read-back as zoom in, so the activity's pixel fields match the new scale.
     */
    @Override
    public void waveformZoomOut() {
        mLastZoomLevel = mWaveformView.getZoomLevel();
        mStartPos = mWaveformView.getStart();
        mEndPos = mWaveformView.getEnd();
        mMaxPos = mWaveformView.maxPos();
        mOffset = mWaveformView.getOffset();
        mOffsetGoal = mOffset;
        mTouchInitialOffset = mOffset;
        updateDisplay();
    }

    /**
     * With no selection, creates one 66 dp wide centered on the touch. With a selection, a long
     * tap outside it moves the nearer edge out to the touch point.
     */
    @Override
    public void waveformLongTouch(float x) {
        mOffset = mWaveformView.getOffset();
        mMaxPos = mWaveformView.maxPos();

        if (!mIsSelection) {
            // Create default selection
            mIsSelection = true;
            mStartMarker.setVisibility(View.VISIBLE);
            mEndMarker.setVisibility(View.VISIBLE);

            // Animate and hide instruction
            if (mLongTapSelectHint.getVisibility() == View.VISIBLE) {
                mSelectButtons.setVisibility(View.INVISIBLE);
                final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out); // Fade out anim
                out.setDuration(250);
                mLongTapSelectHint.startAnimation(out);
                mLongTapSelectHint.setVisibility(View.GONE);

                // Show selection buttons after animation
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Animation in = AnimationUtils.loadAnimation(EditorActivity.this, android.R.anim.fade_in); // Fade in anim
                        mSelectButtons.startAnimation(in);
                        mSelectButtons.setVisibility(View.VISIBLE);
                    }
                }, 250);

                // Stored so the hint is not shown again on later loads.
                mSharedPrefs.edit().putBoolean("show_editor_hint", false).apply();
            } else {
                mFileButtons.setVisibility(View.GONE);
                mSelectButtons.setVisibility(View.VISIBLE);
            }
            // At density 2.0, offset 100 and x 200, the selection becomes 234 to 366 px, clamped
            // to the waveform.
            mStartPos = trapPosition((int) (mOffset + x - 33 * mDensity));
            mEndPos = trapPosition((int) (mOffset + x + 33 * mDensity));
        } else if (mOffset + x > mEndPos) {
            // Selection exists
            if (mMaxPos - (mOffset + x) < 66 * mDensity) {
                mEndPos = trapPosition(mMaxPos);
            } else {
                mEndPos = trapPosition((int) (mOffset + x));
            }
        } else if (mOffset + x < mStartPos) {
            // This test uses the screen x, so a tap within 66 dp of the view's left edge snaps the
            // start to 0 even when scrolled.
            if (x < 66 * mDensity) {
                mStartPos = trapPosition(0);
            } else {
                mStartPos = trapPosition((int) (mOffset + x));
            }
        }

        // When stopped, the player is parked at the selection start so the next play begins there.
        // When playing, only the stop point is recomputed for the changed bounds.
        // Without a prepared player there is nothing to park yet.
        if (!mIsPlaying) {
            if (mMediaPlayer != null)
                mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(mStartPos));
        } else {
            definePlayScope(mPlayPos);
        }
        updateDisplay();
    }

    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        mTouchDragging = true;
        mTouchStart = x;
        mMarkerMovingDelta = 0;
        mTouchInitialOffset = mOffset;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        // Movements of 10 px or less do not update the direction. This keeps jitter from flipping
        // mMarkerMovingDelta between positive and negative.
        if (Math.abs(x - mTouchStart) > 10) {
            mMarkerMovingDelta = (int) (x - mTouchStart);
            mTouchStart = x;
        }
        // The edge zone applies when moving left inside the left padding while not yet at offset
        // 0, or moving right inside the right padding while not yet at the last offset.
        if (((mMarkerMovingDelta < 0) && mOffset > 0 && x < mMarkerMovingPadding) || ((mMarkerMovingDelta > 0)
                && mOffset < mMaxPos - mWidth && x > mWidth - mMarkerMovingPadding)) {
            // Marker is near an edge: keep sliding the visible portion while dragging. Only the
            // first move into the edge zone starts a loop; later moves leave it running.
            if (mMarkerAutoDragging)
                return;
            mMarkerAutoDragging = true;
            if (marker == mStartMarker) {
                // The loop repeats every 500 ms and stops once mMarkerAutoDragging is cleared by a
                // move away from the edge or by markerTouchEnd.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (mMarkerAutoDragging) {
                            if (mMarkerMovingDelta < 0) {
                                // Each tick moves the view and the start marker 10 dp in the drag
                                // direction, for example 20 px every 500 ms at density 2.0. Moving
                                // right pushes the end marker along so start ≤ end holds.
                                mOffset = trapOffset(mOffset - mDraggingSpeed);
                                mStartPos = trapPosition(mStartPos - mDraggingSpeed);
                            } else {
                                mOffset = trapOffset(mOffset + mDraggingSpeed);
                                mStartPos = trapPosition(mStartPos + mDraggingSpeed);
                                if (mEndPos < mStartPos) mEndPos = mStartPos;
                            }
                            // A moving start marker also moves the playhead to itself. The end
                            // marker loop leaves mPlayPos where it is.
                            mPlayPos = mStartPos;
                            mPlayStartMsec = mWaveformView.pixelsToMillisecs(mPlayPos);
                            definePlayScope(mPlayPos);
                            mOffsetGoal = mOffset;
                            updateDisplay();
                            mHandler.postDelayed(this, 500);
                        }
                    }
                }, 0);
            } else { // End marker
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (mMarkerAutoDragging) {
                            if (mMarkerMovingDelta < 0) {
                                // Moving left pulls the start marker back with the end marker so
                                // the order of the bounds holds.
                                mOffset = trapOffset(mOffset - mDraggingSpeed);
                                mEndPos = trapPosition(mEndPos - mDraggingSpeed);
                                if (mEndPos < mStartPos) mStartPos = mEndPos;
                            } else {
                                mOffset = trapOffset(mOffset + mDraggingSpeed);
                                mEndPos = trapPosition(mEndPos + mDraggingSpeed);
                            }
                            mPlayStartMsec = mWaveformView.pixelsToMillisecs(mPlayPos);
                            definePlayScope(mPlayPos);
                            mOffsetGoal = mOffset;
                            updateDisplay();
                            mHandler.postDelayed(this, 500);
                        }
                    }
                }, 0);
            }
        } else {
            // A normal drag ends any auto-drag. The marker follows the finger at absolute pixel
            // offset + x, and the other marker is pushed when needed to keep start ≤ end.
            mMarkerAutoDragging = false;
            if (marker == mStartMarker) {
                mStartPos = trapPosition((int) (mOffset + x));
                if (mEndPos < mStartPos)
                    mEndPos = mStartPos;
            } else {
                mEndPos = trapPosition((int) (mOffset + x));
                if (mEndPos < mStartPos)
                    mStartPos = mEndPos;
            }
            // The playhead stays where it is; only its stop point is recomputed for the new
            // bounds.
            mPlayStartMsec = mWaveformView.pixelsToMillisecs(mPlayPos);
            definePlayScope(mPlayPos);
            mOffsetGoal = mOffset;
            updateDisplay();
        }
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        // Clearing the flag ends any auto-drag loop on its next tick.
        mTouchDragging = false;
        mMarkerAutoDragging = false;
    }

    /**
     * Clamps a pixel position to 0..mMaxPos. For example, -5 gives 0 and mMaxPos + 3 gives
     * mMaxPos.
     */
    private int trapPosition(int pos) {
        if (pos < 0)
            return 0;
        else if (pos > mMaxPos)
            return mMaxPos;
        else
            return pos;
    }

    /**
     * Clamps a left-edge offset. With mMaxPos 1000 and mWidth 400 the range is 0..600; when the
     * whole waveform fits in the view it is always 0.
     */
    private int trapOffset(int offset) {
        if (offset < 0 || mMaxPos <= mWidth)
            return 0;
        else {
            if (offset > mMaxPos - mWidth)
                return mMaxPos - mWidth;
            else
                return offset;
        }
    }

    /**
     * Ignored while a finger drags, so a drag is not overridden by a scroll goal.
     */
    private void setOffsetGoal(int offset) {
        if (!mTouchDragging) {
            mOffsetGoal = trapOffset(offset);
        }
    }

    /**
     * Clears the playing flag even when the player has already stopped, so the icon and state stay
     * in step. The redraw is skipped only when back was pressed during the first load.
     */
    private synchronized void handlePause() {
        mIsPlaying = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        togglePlayButton();
        if (!mIsFirstLoading || !mIsBackPressed)
            updateDisplay();
    }

    /**
     * Chooses where playback stops from the start pixel. With a selection of 100..300, starting at
     * 50 stops at 100, at 150 stops at 300 as selection play, and at 350 runs to the end. With no
     * selection (-1..-1) playback always runs to the end.
     */
    private void definePlayScope(int playPosition) {
        if (playPosition < mStartPos) {
            mPlayEndMsec = mWaveformView.pixelsToMillisecs(mStartPos);
            mPlayingSelection = false;
        } else if (playPosition < mEndPos) {
            mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndPos);
            mPlayingSelection = true;
        } else {
            mPlayEndMsec = mWaveformView.pixelsToMillisecs(mMaxPos);
            mPlayingSelection = false;
        }
    }

    /**
     * Toggles playback. If stopped and a player is ready, it sets the play window, may load only
     * the byte range of the window, attaches the completion handler, seeks and starts.
     */
    private synchronized void onPlay(int startPosition) {
        if (mIsPlaying) {
            handlePause();
            return;
        }

        if (mMediaPlayer == null) {
            // Not initialized yet
            return;
        }

        try {
            mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPosition);
            definePlayScope(startPosition);
            mPlayStartOffset = 0;

            // Milliseconds are converted to seconds and then to frame indexes, whose byte offsets
            // the sound file reports.
            final int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
            final int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
            long startByte = mSoundFile.getSeekableFrameOffset(startFrame);
            long endByte = mSoundFile.getSeekableFrameOffset(endFrame);
            // The subset path needs the flag and two non-negative byte offsets. If the subset
            // setup fails, the player falls back to the whole file with offset 0.
            if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    FileInputStream subsetInputStream = new FileInputStream(mWorkFile.getAbsolutePath());
                    mMediaPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
                    mMediaPlayer.prepare();
                    mMediaPlayer.setLooping(false);
                    // With a subset source, player time 0 is mPlayStartMsec in the file, so that
                    // value becomes the offset for updateDisplay.
                    mPlayStartOffset = mPlayStartMsec;
                    subsetInputStream.close();
                } catch (Exception subsetException) {
                    mMediaPlayer.reset();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setDataSource(mWorkFile.getAbsolutePath());
                    mMediaPlayer.prepare();
                    mMediaPlayer.setLooping(false);
                    mPlayStartOffset = 0;
                }
            }

            // On natural completion the playhead rewinds to the selection start or to 0, and
            // playback state is reset through handlePause.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                synchronized public void onCompletion(MediaPlayer completedPlayer) {
                    setOffsetGoal(mOffset);
                    mPlayPos = mPlayingSelection ? mStartPos : 0;
                    mMediaPlayer.seekTo(mWaveformView.pixelsToMillisecs(mPlayPos));
                    handlePause();
                }
            });

            mIsPlaying = true;

            // Only a whole-file source needs a seek to the start point; a subset source already
            // begins there.
            if (mPlayStartOffset == 0) {
                mMediaPlayer.seekTo(mPlayStartMsec);
            }
            mMediaPlayer.start();
            updateDisplay();
            togglePlayButton();
        } catch (Exception e) {
            error(getString(R.string.play_error), e);
        }
    }

    /**
     * Copies the working file over the original on a worker thread and then updates the UI on the
     * main thread. It also stores the new duration, computed from the waveform length, and flags
     * the record list for reload.
     */
    private void onSave() {
        if (!mIsFileModified)
            return;

        if (mIsPlaying)
            handlePause();

        showProgressDialog(getString(R.string.saving), false);
        new Thread() {
            public void run() {
                try {
                    final File originalFile = new File(mOriginalFilename);
                    mSoundFile.copyFile(mWorkFile, originalFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            mSaveButton.setEnabled(false);
                            mResetButton.setEnabled(false);

                            Animation in = AnimationUtils.loadAnimation(EditorActivity.this, android.R.anim.fade_in); // Fade in anim
                            mFileButtons.startAnimation(in);
                            mFileButtons.setVisibility(View.VISIBLE);

                            Toast savedToast = Toast.makeText(EditorActivity.this, R.string.file_saved, Toast.LENGTH_SHORT);
                            savedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (145 * mDensity));
                            savedToast.show();
                        }
                    });

                    // Update duration in the database
                    String fullName = mRecordItem.getFileName() + "." + mRecordItem.getExtension();
                    // Total length from the pixel count. For example, 12.5 s becomes 12500 ms
                    // before formatting.
                    double totalTime = mWaveformView.pixelsToSeconds(mMaxPos);
                    String duration = HelperUtils.formatDurationTime((int) (totalTime * 1000));
                    DatabaseHandler databaseHandler = new DatabaseHandler(EditorActivity.this);
                    databaseHandler.updateDuration(fullName, duration);
                    databaseHandler.close();

                    // Mark the record list as needing a reload
                    RecordAdapter.isReloadNeeded = true;
                } catch (IOException e) {
                    error(getString(R.string.save_error), 0, null);
                }
            }
        }.start();
    }

    /**
     * Writes a filtered copy of the working file to a cache temp file and reloads it in CUT mode,
     * so the processing dialog shown here is the one the loader dismisses.
     */
    private void onFilter(final AudioFilter.PassType passType) {
        if (mIsPlaying)
            handlePause();

        final File outFile;
        try {
            // The temp file keeps the recording's extension, so the reloaded working file has the
            // same type suffix as the original.
            outFile = File.createTempFile("voicerecorder", "." + mRecordItem.getExtension(), mCacheDirectory);
        } catch (IOException e) {
            error(getString(R.string.file_create_error), 0, null);
            return;
        }

        showProgressDialog(getString(R.string.processing), false);
        Thread thread = new Thread() {
            public void run() {
                try {
                    mSoundFile.filter(outFile, passType);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread before the reload, so onLoadFinished sees
                            // the modified flag and enables Save and Reset.
                            mIsFileModified = true;
                            closeSelection(false);
                            loadFromFile(outFile.getAbsolutePath(), MODE_CUT);
                        }
                    });
                } catch (Exception e) {
                    error(getString(R.string.processing_error), 0, e.toString());
                }
            }
        };
        thread.start();
    }

    /**
     * Checks free space for the selection and then asks for a new file name. Empty names and names
     * that already exist in the main folder are refused with a vibration and a toast, and the file
     * stays open.
     */
    private void onExport() {
        if (mIsPlaying)
            handlePause();

        final double startTime = mWaveformView.pixelsToSeconds(mStartPos);
        final double endTime = mWaveformView.pixelsToSeconds(mEndPos);
        final int startFrame = mWaveformView.secondsToFrames(startTime);
        final int endFrame = mWaveformView.secondsToFrames(endTime);

        // Expected size of the selected frames, plus 44 bytes when the recording is a WAV file.
        long fileSize = mSoundFile.getPartSize(startFrame, endFrame);
        if (mRecordItem.getExtension().equalsIgnoreCase("wav"))
            fileSize += 44;

        // Compared with the usable space at the root of external storage.
        if (getAvailableBytes() < fileSize) {
            error(getString(R.string.no_space_error), 0, null);
            return;
        } else {
            // Show a dialog to let the user choose a filename
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove dialog title
            dialog.setContentView(R.layout.file_export_dialog);
            final EditText editText = (EditText) dialog.findViewById(R.id.export_file_input);
            editText.setText(R.string.new_recording);

            // Show keyboard and select all text
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    editText.selectAll();
                }
            }, 150);

            Button confirmButton = (Button) dialog.findViewById(R.id.export_dialog_confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Process input from user
                    String inputString = HelperUtils.processInputString(editText.getText().toString());

                    // Check if filename is empty
                    if (inputString.equals("")) {
                        mVibrator.vibrate(200);
                        Toast.makeText(EditorActivity.this, R.string.file_name_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        // Check if filename already exists
                        final File file = new File(MainActivity.mainFolder + File.separator +
                                inputString + "." + mRecordItem.getExtension());
                        if (file.exists()) {
                            mVibrator.vibrate(200);
                            Toast.makeText(EditorActivity.this, R.string.file_already_exists, Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();

                            // Fade out buttons & start export after animation
                            Animation out = AnimationUtils.loadAnimation(EditorActivity.this, android.R.anim.fade_out); // Fade out anim
                            mSelectButtons.startAnimation(out);
                            mSelectButtons.setVisibility(View.INVISIBLE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    export(file);
                                }
                            }, 250);
                        }
                    }
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.export_dialog_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss(); // Cancel and close dialog
                }
            });

            // Show dialog
            dialog.show();
        }
    }

    /**
     * Writes the selected frames to outputFile on a worker thread, using the selection bounds as
     * they are when the thread runs. It then adds a database row for the new file with the source
     * recording's codec settings and the selection's duration.
     */
    private void export(final File outputFile) {
        showProgressDialog(getString(R.string.creating), false);
        new Thread() {
            public void run() {
                double startTime = mWaveformView.pixelsToSeconds(mStartPos);
                double endTime = mWaveformView.pixelsToSeconds(mEndPos);
                final int startFrame = mWaveformView.secondsToFrames(startTime);
                final int endFrame = mWaveformView.secondsToFrames(endTime);

                try {
                    mSoundFile.export(outputFile, startFrame, endFrame);
                } catch (Exception e) {
                    mProgressDialog.dismiss();
                    // Only this exact exception message gets the out-of-space text; any other
                    // failure reports a write error.
                    if ("No space left on device".equals(e.getMessage())) {
                        error(getString(R.string.no_space_error), 0, null);
                        return;
                    } else {
                        error(getString(R.string.write_error), 0, null);
                        return;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                        // Show select buttons again
                        Animation in = AnimationUtils.loadAnimation(EditorActivity.this, android.R.anim.fade_in); // Fade in anim
                        mSelectButtons.startAnimation(in);
                        mSelectButtons.setVisibility(View.VISIBLE);
                    }
                });

                // Get db recording parameters
                DatabaseHandler databaseHandler = new DatabaseHandler(EditorActivity.this);
                String fullName = mRecordItem.getFileName() + "." + mRecordItem.getExtension();
                Map<String, Object> recording = databaseHandler.getRecording(fullName);
                int audioCodec = (Integer) recording.get("audio_codec");
                int bitRate = (Integer) recording.get("bit_rate");
                int sampleRate = (Integer) recording.get("sample_rate");
                int bitDepth = (Integer) recording.get("bit_depth");
                int catId = (Integer) recording.get("category");

                // Update db
                double totalTime = (endTime - startTime);
                String duration = HelperUtils.formatDurationTime((int) (totalTime * 1000));
                databaseHandler.addRecording(outputFile.getName(), duration, audioCodec, bitRate,
                        sampleRate, bitDepth, System.currentTimeMillis(), catId);
                databaseHandler.close();

                // Mark the record list as needing a reload
                RecordAdapter.isReloadNeeded = true;
            }
        }.start();
    }

    /**
     * Removes the selected frames into a cache temp file and reloads it as the working file. It
     * first checks free space and refuses a cut that would leave fewer than 10 frames.
     */
    private void onDelete() {
        if (mIsPlaying)
            handlePause();

        final double startTime = mWaveformView.pixelsToSeconds(mStartPos);
        final double endTime = mWaveformView.pixelsToSeconds(mEndPos);
        final int startFrame = mWaveformView.secondsToFrames(startTime);
        final int endFrame = mWaveformView.secondsToFrames(endTime);

        // Space needed for the result: the full file size minus the removed part.
        long fileSize = mSoundFile.getFileSizeBytes() - mSoundFile.getPartSize(startFrame, endFrame);
        if (getAvailableBytes() < fileSize) {
            error(getString(R.string.no_space_error), 0, null);
            return;
        }

        final File outFile;
        try {
            outFile = File.createTempFile("voicerecorder", "." + mRecordItem.getExtension(), mCacheDirectory);
        } catch (IOException e) {
            error(getString(R.string.file_create_error), 0, null);
            return;
        }

        // For example, with 1000 frames, deleting 995 would leave 5, so a toast is shown and the
        // selection buttons come back.
        if (mSoundFile.getNumFrames() - (endFrame - startFrame) < 10) {
            Toast.makeText(this, getString(R.string.invalid_selection), Toast.LENGTH_SHORT).show();
            showButtons();
        } else {
            showProgressDialog(getString(R.string.deleting), false);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        mSoundFile.delete(outFile, startFrame, endFrame);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsFileModified = true;
                                closeSelection(false);
                                loadFromFile(outFile.getAbsolutePath(), MODE_CUT);
                            }
                        });
                    } catch (Exception e) {
                        error(getString(R.string.delete_error), 0, e.toString());
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Reuses the record list's "more" dialog. Filters appear only for PCM audio, the category and
     * delete controls are hidden, and share and properties act on item's path and data.
     */
    private void handleMoreClick(final RecordItem item, ImageButton button) {
        // Rotate more button
        Animation rotateMoreAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_more_anim);
        button.startAnimation(rotateMoreAnim);

        // Create dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove dialog title
        dialog.setContentView(R.layout.item_more_dialog);

        // Show audio filter buttons only for WAV
        if (mSoundFile.getCodec() == AudioCodecs.PCM) {
            LinearLayout filtersLayout = (LinearLayout) dialog.findViewById(R.id.filters_layout);
            filtersLayout.setVisibility(View.VISIBLE);
            Button normalizeButton = (Button) dialog.findViewById(R.id.item_more_normalize);
            Button highpassButton = (Button) dialog.findViewById(R.id.item_more_highpass);
            Button lowpassButton = (Button) dialog.findViewById(R.id.item_more_lowpass);
            final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out); // Fade out anim
            out.setDuration(250);

            normalizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mFileButtons.startAnimation(out);
                    mFileButtons.setVisibility(View.INVISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFilter(AudioFilter.PassType.Normalize);
                        }
                    }, 250);
                }
            });

            highpassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mFileButtons.startAnimation(out);
                    mFileButtons.setVisibility(View.INVISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFilter(AudioFilter.PassType.Highpass);
                        }
                    }, 250);
                }
            });

            lowpassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mFileButtons.startAnimation(out);
                    mFileButtons.setVisibility(View.INVISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFilter(AudioFilter.PassType.Lowpass);
                        }
                    }, 250);
                }
            });
        }

        // Hide category buttons
        LinearLayout assignCatLayout = (LinearLayout) dialog.findViewById(R.id.assign_cat_layout);
        assignCatLayout.setVisibility(View.GONE);

        Button shareButton = (Button) dialog.findViewById(R.id.item_more_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordItem.handleShareFile(EditorActivity.this, item.getFilePath());
                dialog.dismiss();
            }
        });

        // Hide delete button
        Button deleteButton = (Button) dialog.findViewById(R.id.item_more_delete);
        deleteButton.setVisibility(View.GONE);
        View itemDeleteDivider = dialog.findViewById(R.id.item_delete_divider);
        itemDeleteDivider.setVisibility(View.GONE);

        Button propsButton = (Button) dialog.findViewById(R.id.item_more_props);
        propsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordItem.handlePropsClick(EditorActivity.this, item);
                dialog.dismiss();
            }
        });

        // Show dialog
        dialog.show();
    }

    /**
     * Creates a new progress dialog each call and stores it in mProgressDialog, which later
     * dismiss and progress calls use.
     */
    private void showProgressDialog(String textMessage, boolean isCentered) {
        mProgressDialog = new ProgressDialog(this);

        // Transparent dialog background
        mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Back can cancel only during the first load, and cancelling then stops both loader
        // threads and closes the editor.
        mProgressDialog.setCancelable(mIsFirstLoading);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface p1) {
                mIsBackPressed = true;
                mLoadingKeepGoing = false;
                if (mIsFirstLoading) {
                    mMediaplayerThread.interrupt();
                    mSoundfileThread.interrupt();
                    finish();
                }
            }
        });
        // The custom layout is set after show() so it replaces the default ProgressDialog content
        // built when the dialog is first shown.
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.progress_dialog);

        if (!isCentered) {
            LinearLayout layout = (LinearLayout) mProgressDialog.findViewById(R.id.progress_layout);
            // A non-centered dialog pushes its content down by 183 dp.
            layout.setPadding(0, (int) (183 * mDensity), 0, 0);
        }

        ImageView progressIcon = (ImageView) mProgressDialog.findViewById(R.id.progress_icon);
        Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_spinner_anim);
        progressIcon.startAnimation(spinAnimation);

        TextView tv = (TextView) mProgressDialog.findViewById(R.id.progress_text);
        tv.setText(textMessage);
    }

    /**
     * Stops the spinner animation and then closes the current progress dialog.
     */
    private void hideProgressDialog() {
        ImageView loadingIcon = (ImageView) mProgressDialog.findViewById(R.id.progress_icon);
        loadingIcon.clearAnimation();
        mProgressDialog.dismiss();
    }

    /**
     * Usable bytes at the root of external storage, used before export and cut.
     */
    private long getAvailableBytes() {
        File path = Environment.getExternalStorageDirectory();
        return path.getUsableSpace();
    }

    private void togglePlayButton() {
        // The icon follows mIsPlaying, so this must be called after every change to it.
        mPlayButton.setImageResource(mIsPlaying ? R.drawable.ic_list_row_pause : R.drawable.ic_list_row_play);
    }

    /**
     * Shown once from onLoadFinished when the trial edit count reaches 1.
     */
    private void showTrialDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove dialog title
        dialog.setContentView(R.layout.trial_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.trial_dialog_title);
        title.setText(R.string.trial_feature);

        TextView text = (TextView) dialog.findViewById(R.id.trial_dialog_text);
        text.setText(R.string.trial_text_editor);

        // Set up close button
        Button closeButton = (Button) dialog.findViewById(R.id.trial_dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * After back has been pressed it finishes quietly. Otherwise it hides both button rows on the
     * UI thread and shows an ErrorDialog, and only one at a time: errors that arrive while one is
     * open are dropped.
     */
    private void error(final String errorText, final int errorType, final String reportMsg) {
        if (mIsBackPressed) { // Do not show error dialog
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFileButtons.setVisibility(View.GONE);
                    mSelectButtons.setVisibility(View.GONE);
                    if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                        mErrorDialog = new ErrorDialog(EditorActivity.this, errorText, errorType, reportMsg);
                        mErrorDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Reports an exception as error type 1, with its stack trace as the report text.
     */
    private void error(String errorText, Exception e) {
        error(errorText, 1, Log.getStackTraceString(e));
    }
}
