/*
 * Playback depends on two inputs: setVideoPath and the surface becoming available. Both call
 * openVideo, which goes ahead only when both are present, so they can arrive in either order. Each
 * open releases the earlier player and prepares a new one asynchronously. The prepared flag gates
 * every player call, and queries return defaults until it is set. startPending records a start
 * requested too early, and onPrepared replays it; pause, stopPlayback and a new path clear it.
 * When the surface is destroyed, the player is released, and a new surface reopens the same path.
 */
package com.ralravel.zaloads.uicomponent.scalablevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ralravel.zaloads.util.Logger;

/**
 * Plays one local video file with a MediaPlayer on a TextureView, with the VideoView calls the
 * screens use. The player is prepared once both the path and the surface are there; a start
 * requested before that runs when the player is prepared.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = TextureVideoView.class.getSimpleName();

    private MediaPlayer mediaPlayer = null;
    private Surface surface = null;
    private String videoPath = null;
    /**
     * Set only in onPrepared and cleared on release or error, so no player call runs on a player
     * that is not prepared.
     */
    private boolean prepared = false;
    private boolean startPending = false;
    private int displayWidth = 0;
    private int displayHeight = 0;

    private MediaPlayer.OnPreparedListener onPreparedListener = null;
    private MediaPlayer.OnCompletionListener onCompletionListener = null;
    private MediaPlayer.OnErrorListener onErrorListener = null;

    public TextureVideoView(Context context) {
        super(context);
        this.setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
        // A new path drops a start requested for the previous one, so call start after
        // setVideoPath to begin playback.
        this.startPending = false;
        this.openVideo();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    /**
     * Sizes the view to the given box in pixels; 0 keeps the size the layout gives.
     */
    public void setDisplaySize(int width, int height) {
        this.displayWidth = width;
        this.displayHeight = height;
        // Requests a new layout so that onMeasure applies the new box.
        this.requestLayout();
    }

    public void start() {
        if (this.mediaPlayer != null && this.prepared) {
            this.mediaPlayer.start();
            this.startPending = false;
        } else {
            // For example, if start is called before the surface exists, the flag is set; once the
            // surface arrives, openVideo prepares the player and onPrepared calls start.
            this.startPending = true;
        }
    }

    public void pause() {
        // Clearing the flag keeps a later onPrepared from starting a video that was paused.
        this.startPending = false;
        if (this.mediaPlayer != null && this.prepared && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (this.mediaPlayer != null && this.prepared) {
            this.mediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return this.mediaPlayer != null && this.prepared && this.mediaPlayer.isPlaying();
    }

    /**
     * In milliseconds; -1 until the player is prepared.
     */
    public int getDuration() {
        if (this.mediaPlayer != null && this.prepared) {
            return this.mediaPlayer.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (this.mediaPlayer != null && this.prepared) {
            return this.mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Stops and releases the player; a later setVideoPath opens a new one.
     */
    public void stopPlayback() {
        this.startPending = false;
        this.releasePlayer();
    }

    private void openVideo() {
        // Returns until both a non-blank path and a surface exist, so whichever arrives second
        // does the open.
        if (this.videoPath == null || this.videoPath.trim().length() == 0 || this.surface == null) {
            return;
        }
        // Releasing first keeps only one player alive at a time.
        this.releasePlayer();
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // The caller's listener runs before the pending start, so it can seek or read
                    // the duration before playback begins.
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(mp);
                    }
                    if (startPending) {
                        start();
                    }
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mp);
                    }
                }
            });
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // After an error the gates treat the player as unprepared; returning false
                    // makes MediaPlayer also call the completion listener.
                    prepared = false;
                    if (onErrorListener != null) {
                        return onErrorListener.onError(mp, what, extra);
                    }
                    return false;
                }
            });
            this.mediaPlayer.setDataSource(this.videoPath);
            this.mediaPlayer.setSurface(this.surface);
            // prepareAsync returns at once, and prepared is set later in the onPrepared callback.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "openVideo", e);
            this.releasePlayer();
            // A setup failure is reported through the same error listener with a null player and
            // MEDIA_ERROR_UNKNOWN, so listeners must accept a null player.
            if (this.onErrorListener != null) {
                this.onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void releasePlayer() {
        this.prepared = false;
        if (this.mediaPlayer != null) {
            try {
                // Failures in reset or release are only logged, so the field is still cleared and
                // a later open starts fresh.
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
            } catch (Exception e) {
                Logger.error(TAG, "releasePlayer", e);
            }
            this.mediaPlayer = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes must be positive; otherwise the layout's own measurement is used.
        if (this.displayWidth > 0 && this.displayHeight > 0) {
            this.setMeasuredDimension(this.displayWidth, this.displayHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Each new surface reopens the current path, so after the surface is recreated the video
        // is prepared again from the start.
        this.surface = new Surface(surfaceTexture);
        this.openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the surface it draws to; returning true lets the
        // TextureView release the SurfaceTexture itself.
        this.releasePlayer();
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
