/*
 * Plays one video URL at a time in a full-size SurfaceView with a sound toggle, a close button and
 * a thin progress bar over it. setUrl makes a fresh MediaPlayer and prepares it asynchronously,
 * while the surface callbacks attach or detach the display whenever the surface comes or goes, so
 * the two may arrive in either order. onPrepared starts playback and a 250 ms polling task that
 * drives the bar and onProgress until playback stops. release, run on a new URL, on an error or on
 * leaving the window, drops the player and the polling.
 */
package com.zalrelor.youlansdk.views.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrelor.youlansdk.utils.ResourceUtils;
import com.zalrelor.youlansdk.utils.Utils;

/**
 * Plays a URL with MediaPlayer on a SurfaceView, with a sound button, a close button and a
 * progress bar laid over it.
 */
public class VideoPlayer extends RelativeLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlayerListener {
        void onCompletion();

        void onError(int what, String message);

        void onPlayStarted(int milliseconds);

        void onProgress(int percent);
    }

    private static final int PROGRESS_INTERVAL_MS = 250;

    /**
     * Bound to the main looper, so progressTask and its reposts run on the UI thread, where the
     * progress bar may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final ImageView soundButton;
    private final ImageView closeButton;
    private final ProgressBar progressBar;
    /**
     * Null before the first setUrl and after any release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set only between surfaceCreated and surfaceDestroyed; setUrl uses it when the surface came
     * first.
     */
    private SurfaceHolder surfaceHolder;
    private PlayerListener listener;
    /**
     * Outlives each player: applyVolume applies it to every new player that setUrl makes.
     */
    private boolean muted = false;
    /**
     * True only after pause() stopped a playing player; release clears it, so resume never runs on
     * a released player.
     */
    private boolean paused = false;

    private final Runnable progressTask = new Runnable() {

        @Override
        public void run() {
            // The task ends itself once playback stops, so nothing is reposted after pause, stop
            // or completion.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }

            int duration = mediaPlayer.getDuration();
            // Multiplying by 100L keeps the product in a long, as a position of 30,000,000 ms
            // times 100 would overflow an int. At 7,500 of 30,000 ms the bar shows 25; a duration
            // of 0 or less shows 0.
            int percent = duration > 0 ? (int) (mediaPlayer.getCurrentPosition() * 100L / duration) : 0;
            progressBar.setProgress(percent);
            if (listener != null) {
                listener.onProgress(percent);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public VideoPlayer(Context context) {
        super(context);

        surfaceView = new SurfaceView(context);
        // Registered at once, so surfaceCreated may arrive before or after setUrl; both orders are
        // handled.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int buttonSize = Utils.dip2px(context, 30);
        soundButton = new ImageView(context);
        soundButton.setImageResource(ResourceUtils.getResourceId(context, "ylsdk_sound_on"));
        soundButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mute state flips and is applied to the current player; a later player starts
                // in the same state.
                muted = !muted;
                soundButton.setImageResource(ResourceUtils.getResourceId(getContext(), muted ? "ylsdk_sound_off" : "ylsdk_sound_on"));
                applyVolume();
            }
        });
        LayoutParams soundParams = new LayoutParams(buttonSize, buttonSize);
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        soundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(soundButton, soundParams);

        closeButton = new ImageView(context);
        closeButton.setImageResource(ResourceUtils.getResourceId(context, "ylsdk_close_button"));
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing only stops playback and polling; the player stays allocated, and resume
                // does nothing since paused is not set, until release runs on detach or the next
                // setUrl.
                handler.removeCallbacks(progressTask);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            }
        });
        LayoutParams closeParams = new LayoutParams(buttonSize, buttonSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(closeButton, closeParams);

        // The horizontal style gives a determinate bar, and its values run from 0 to the max of
        // 100.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dip2px(context, 3));
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(progressBar, progressParams);
    }

    public void setShowSoundButton(boolean show) {
        soundButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowCloseButton(boolean show) {
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAdMediaPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Prepares the URL at once; the surface is attached whenever it comes.
     */
    public void setUrl(String url) {
        // The old player and any queued progress run are dropped before the new player is built.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Mute is applied before playback, so a muted player never makes a sound.
        applyVolume();
        try {
            mediaPlayer.setDataSource(url);
            // If the surface already exists it is attached now; otherwise surfaceCreated attaches
            // it later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            // Returns at once; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // setDataSource can throw for a bad URL; fail then releases the new player and reports
            // MEDIA_ERROR_IO.
            fail(MediaPlayer.MEDIA_ERROR_IO, "can't open " + url + ": " + e.getMessage());
        }
    }

    public void pause() {
        // Only a playing player is paused, so paused never becomes true for one still preparing or
        // already stopped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            handler.removeCallbacks(progressTask);
        }
    }

    public void resume() {
        // paused being true implies a live player, since release resets it.
        if (paused) {
            paused = false;
            mediaPlayer.start();
            // Polling stopped at pause, so it is restarted here.
            handler.post(progressTask);
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void release() {
        // Removing queued runs keeps a single polling chain; a leftover run could otherwise join
        // the chain that onPrepared starts for the next player and double the update rate.
        handler.removeCallbacks(progressTask);
        paused = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A player taken off the screen, as when its ad is closed, stops for good.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window ends playback for good; showing the view again needs a new setUrl.
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; there is no separate play call.
        mp.start();
        if (listener != null) {
            // The media's length in milliseconds, from getDuration.
            listener.onPlayStarted(mp.getDuration());
        }
        handler.post(progressTask);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        // The last poll may have shown less than 100, since polling stops when playback does.
        progressBar.setProgress(100);
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(what, "media player error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(int what, String message) {
        // The player is released before the listener hears of the error, so the listener may call
        // setUrl again from onError.
        release();
        if (listener != null) {
            listener.onError(what, message);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // The player must not draw to a destroyed surface; playback goes on without a picture
            // until a new surface is attached.
            mediaPlayer.setDisplay(null);
        }
    }
}
