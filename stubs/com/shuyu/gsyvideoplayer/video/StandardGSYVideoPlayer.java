// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (a renderer): a plain player view that
// decodes with android.media.MediaPlayer onto a TextureView, with a cover, a back button and a
// title on top, a start button in the middle and a fullscreen button at the bottom. Window
// fullscreen moves this same view into the activity's content and back.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

/**
 * Plays one source through a state field. startPlayLogic releases any old MediaPlayer, registers
 * this view with GSYVideoManager.setCurrent and prepares asynchronously; onPrepared starts
 * playback, the start button then toggles pause and resume, completion and errors set their own
 * states, and a later tap restarts from the beginning. setStateAndUi keeps the button text, the
 * cover and the 500 ms progress ticks in step with the state, while position and duration give 0
 * and seeks do nothing outside playing, paused or completed. onMeasure sizes the TextureView for
 * GSYVideoType's show type: with the default type, a 1920x1080 video in a 1080x1080 view fits by
 * width at 1080x607. setSpeedPlaying ignores its soundTouch argument here, and speed is applied
 * only from API 23.
 */
public class StandardGSYVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final int CURRENT_STATE_NORMAL = 0;
    private static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    private static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    private static final int CURRENT_STATE_ERROR = 7;
    /** Interval of the progress ticks, ms. */
    private static final int PROGRESS_INTERVAL = 500;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    private String mOriginUrl;
    private String mTitle;
    private float mSpeed = 1f;
    private boolean mIfCurrentIsFullscreen;
    private boolean mRotateWithSystem = true;
    private VideoAllCallBack mVideoAllCallBack;
    private GSYVideoProgressListener mGSYVideoProgressListener;

    private TextureView mTextureView;
    private FrameLayout mThumbImageViewLayout;
    private TextView mBackButton;
    private TextView mTitleTextView;
    private TextView mStartButton;
    private ImageView mFullscreenButton;

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private int mBufferPercent;
    private int mVideoWidth, mVideoHeight;
    private int mEnlargeImageRes, mShrinkImageRes;
    private Activity mFullActivity;
    private ViewGroup mSmallParent;
    private int mSmallIndex;
    private ViewGroup.LayoutParams mSmallParams;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState != CURRENT_STATE_PLAYING) {
                return;
            }
            long position = getCurrentPositionWhenPlaying();
            long duration = getDuration();
            if (mGSYVideoProgressListener != null) {
                mGSYVideoProgressListener.onProgress(duration > 0 ? position * 100 / duration : 0,
                        mBufferPercent, position, duration);
            }
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    /** Layout of the subclass's own controls, inflated over the standard ones; 0 for none. */
    protected int getLayoutId() {
        return 0;
    }

    protected void init(Context context) {
        setBackgroundColor(Color.BLACK);
        int dp = (int) getResources().getDisplayMetrics().density;
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mThumbImageViewLayout = new FrameLayout(context);
        addView(mThumbImageViewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mBackButton = label(context, "Back", 8 * dp);
        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        mTitleTextView = label(context, "", 8 * dp);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        titleParams.leftMargin = 56 * dp;
        addView(mTitleTextView, titleParams);
        mStartButton = label(context, "Play", 16 * dp);
        mStartButton.setOnClickListener(v -> clickStartIcon());
        addView(mStartButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The fullscreen copy of the real library leaves fullscreen from this button whatever
        // listener the small player got; this one view plays both parts.
        mFullscreenButton = new ImageView(context) {
            @Override
            public boolean performClick() {
                if (mIfCurrentIsFullscreen) {
                    onBackFullscreen();
                    return true;
                }
                return super.performClick();
            }
        };
        mFullscreenButton.setPadding(8 * dp, 8 * dp, 8 * dp, 8 * dp);
        mFullscreenButton.setOnClickListener(v -> startWindowFullscreen(getContext(), true, true));
        addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        if (getLayoutId() != 0) {
            inflate(context, getLayoutId(), this);
        }
    }

    private static TextView label(Context context, String text, int padding) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x80000000);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        return view;
    }

    public void setThumbImageView(View view) {
        mThumbImageViewLayout.removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mThumbImageViewLayout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setRotateWithSystem(boolean rotateWithSystem) {
        mRotateWithSystem = rotateWithSystem;
    }

    public boolean isRotateWithSystem() {
        return mRotateWithSystem;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    /** A new source: whatever played before is released and the player waits to start. */
    public void setUp(String url, String title) {
        releasePlayer();
        mOriginUrl = url;
        mTitle = title;
        mTitleTextView.setText(title);
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public View getBackButton() {
        return mBackButton;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public void setEnlargeImageRes(int res) {
        mEnlargeImageRes = res;
        updateFullscreenButton();
    }

    public void setShrinkImageRes(int res) {
        mShrinkImageRes = res;
        updateFullscreenButton();
    }

    private void updateFullscreenButton() {
        mFullscreenButton.setImageResource(mIfCurrentIsFullscreen ? mShrinkImageRes : mEnlargeImageRes);
    }

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        mStartButton.setText(state == CURRENT_STATE_PLAYING ? "Pause" : "Play");
        mThumbImageViewLayout.setVisibility(state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE ? GONE : VISIBLE);
        removeCallbacks(mProgressTask);
        if (state == CURRENT_STATE_PLAYING) {
            post(mProgressTask);
        }
    }

    /** The start button: start (or restart after an error or the end), pause or resume. */
    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mOriginUrl)) {
            return;
        }
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        } else if (mCurrentState != CURRENT_STATE_PREPAREING) {
            if (mVideoAllCallBack != null) {
                if (mCurrentState == CURRENT_STATE_NORMAL) {
                    mVideoAllCallBack.onClickStartIcon(mOriginUrl, mTitle, this);
                } else {
                    mVideoAllCallBack.onClickStartError(mOriginUrl, mTitle, this);
                }
            }
            startPlayLogic();
        }
    }

    /** Prepares the source from the start; it plays once prepared. */
    public void startPlayLogic() {
        releasePlayer();
        GSYVideoManager.setCurrent(this);
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> onAutoCompletion());
        player.setOnErrorListener((mp, what, extra) -> {
            onError();
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> mBufferPercent = percent);
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            changeTextureViewShowType();
        });
        setStateAndUi(CURRENT_STATE_PREPAREING);
        try {
            player.setDataSource(mOriginUrl);
            if (mSurface != null) {
                player.setSurface(mSurface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            onError();
        }
    }

    protected void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) {
            return;
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPrepared(mOriginUrl, mTitle, this);
        }
        mMediaPlayer.start();
        applySpeed();
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    private void onAutoCompletion() {
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onAutoComplete(mOriginUrl, mTitle, this);
        }
    }

    private void onError() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_ERROR);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onPlayError(mOriginUrl, mTitle, this);
        }
    }

    /** The shared manager let this player go: it stops and reports the end. */
    public void onCompletion() {
        release();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onComplete(mOriginUrl, mTitle, this);
        }
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            mMediaPlayer.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            mMediaPlayer.start();
            applySpeed();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && (mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PAUSE || mCurrentState == CURRENT_STATE_AUTO_COMPLETE);
    }

    public void seekTo(long position) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo((int) position);
        }
    }

    public long getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : 0;
    }

    public long getCurrentPositionWhenPlaying() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /** Sets the playback speed, at once when playing, else from the next start. */
    public void setSpeedPlaying(float speed, boolean soundTouch) {
        mSpeed = speed;
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            applySpeed();
        }
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= 23) {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        }
    }

    /** Lays the video out again for GSYVideoType's current show type. */
    protected void changeTextureViewShowType() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int type = GSYVideoType.getShowType();
        float ratio = type == GSYVideoType.SCREEN_TYPE_16_9 ? 16f / 9 : type == GSYVideoType.SCREEN_TYPE_4_3 ? 4f / 3
                : mVideoHeight > 0 ? (float) mVideoWidth / mVideoHeight : 0;
        if (ratio == 0 || h == 0 || type == GSYVideoType.SCREEN_MATCH_FULL) {
            return;
        }
        // Fit inside, or fill and crop for SCREEN_TYPE_FULL.
        boolean byHeight = (type == GSYVideoType.SCREEN_TYPE_FULL) == ((float) w / h < ratio);
        mTextureView.measure(MeasureSpec.makeMeasureSpec(byHeight ? (int) (h * ratio) : w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(byHeight ? h : (int) (w / ratio), MeasureSpec.EXACTLY));
    }

    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    /**
     * Moves this player over the activity's whole content; statusBar also hides the status bar.
     * When already in fullscreen nothing changes.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (mIfCurrentIsFullscreen) {
            return this;
        }
        mFullActivity = (Activity) context;
        mSmallParent = (ViewGroup) getParent();
        if (mSmallParent != null) {
            mSmallIndex = mSmallParent.indexOfChild(this);
            mSmallParams = getLayoutParams();
            mSmallParent.removeView(this);
        }
        ViewGroup content = mFullActivity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (statusBar) {
            mFullActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mIfCurrentIsFullscreen = true;
        updateFullscreenButton();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mOriginUrl, mTitle, this);
        }
        return this;
    }

    /** Leaves window fullscreen: the player goes back where it was. */
    public void onBackFullscreen() {
        if (!mIfCurrentIsFullscreen) {
            return;
        }
        mIfCurrentIsFullscreen = false;
        ((ViewGroup) getParent()).removeView(this);
        if (mSmallParent != null) {
            mSmallParent.addView(this, mSmallIndex, mSmallParams);
        }
        mFullActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        updateFullscreenButton();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onQuitFullscreen(mOriginUrl, mTitle, this);
        }
    }

    /** Stops and frees the media player; the player waits to start again. */
    public void release() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
