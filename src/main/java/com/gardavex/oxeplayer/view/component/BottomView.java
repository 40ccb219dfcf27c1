/*
 * Player control view that layers extra controls over the base class's bottom bar. It adds
 * small-screen and full-screen layouts, each in an auto-hiding and a fixed form, plus an episode
 * grid, a speed grid, a definition popup, a danmaku settings panel, a VIP overlay and buttons
 * placed from JSON. User actions leave through listener interfaces: most reach the
 * OnActionListener as a JSONObject carrying a numeric code, while episode picks, next, speed and
 * slider changes have their own callbacks. Player callbacks decide what is visible:
 * onPlayerStateChanged swaps the small and full layouts and margins, onVisibilityChanged follows
 * the controller's show and hide, and onPlayStateChanged keeps the small play button's selected
 * state in step with playback. setData supplies the episode list and starting index that the grid,
 * setData itself and the next button share through mCurIndex.
 */
package com.gardavex.oxeplayer.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.adapter.SelectAdapter;
import com.gardavex.oxeplayer.adapter.SpeedAdapter;
import com.gardavex.oxeplayer.bean.SpeedBean;
import com.gardavex.oxeplayer.edit.FloatingInputBoxDialog;
import com.gardavex.oxeplayer.edit.callback.DefaultEditorCallback;
import com.gardavex.oxeplayer.upnp.manager.OxDlnaManager;
import com.gardavex.oxeplayer.util.AnimationUtil;
import com.gardavex.oxeplayer.util.AssetUtil;
import com.gardavex.oxeplayer.util.HttpsTask;
import com.gardavex.oxeplayer.util.UZUtility;
import com.gardavex.oxeplayer.widget.ImageTextButton;
import com.gardavex.oxeplayer.widget.PopupMenuView;
import com.ox.player.exo.player.VideoInfoModel;
import com.ox.widget.SmartImageView;
import com.ox.widget.VodSeekBar;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.player.VideoView;

public class BottomView extends VodControlView {
    public BottomView(Context context) {
        super(context);
        initComponent();

    }

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponent();
    }

    //播放倍数
    private TextView mSpeedBtn;
    private SmartImageView mNext;
    //清晰度
    private TextView mDefinitionBtn;
    private TextView mSelectBtn;
    //选集
    private LinearLayout mSelectLayout;
    //选集列表
    private GridView mSelectGridView;
    //倍数
    private GridView mSpeedGridView;
    //倍数布局
    private RelativeLayout mSpeedLayout;
    /**
     * Last config handed to showDunmaku, possibly null; onVisibilityChanged reads its "full" flag
     * again each time the controls appear in full screen.
     */
    private JSONObject showDunmaku;
    /**
     * Receives the JSON events sent from this view: code 4 for the VIP button, 10 for submitted
     * input text, 18 for the next episode and 27 for a definition pick, plus whatever custom
     * ImageTextButtons send with a "data" object added.
     */
    private OnActionListener listener;
    private OnNextListener mOnNextListener;
    private OnSpeedListener mOnSpeedListener;
    private OnRateSwitchListener mOnRateSwitchListener;
    /**
     * Told the final value of one of the four danmaku sliders once a drag ends, with index 1 to 4
     * naming which slider it was.
     */
    private OnSeekListener onSeekListener;
    private DanmakuListener dunListener;

    //充值会员布局
    private RelativeLayout vip;
    private Button vipLogin;
    private TextView vip_tv;
    //自动隐藏全屏状态布局
    private RelativeLayout autofullLayout = findViewById(R.id.auto_full_style);
    //自动隐藏小屏状态布局
    private RelativeLayout autosmallLayout = findViewById(R.id.auto_small_style);
    //全屏状态布局
    private RelativeLayout fullLayout = findViewById(R.id.full_style);
    //小屏状态布局
    private RelativeLayout smallLayout = findViewById(R.id.small_style);
    private RelativeLayout mControllerLayout = findViewById(R.id.bottom_controller);
    //底部视频布局
    private LinearLayout bottomNormal = findViewById(R.id.bottom_normal);
    //弹幕设置布局
    private RelativeLayout layout_dm_setting = findViewById(R.id.layout_dm_setting);
    //弹幕隐藏布局
    private RelativeLayout layout_dm_hidden = findViewById(R.id.layout_dm_hidden);
    /**
     * The selected state of dm_btn stands for danmaku being on, and the settings icon next to it
     * is shown only while it is selected.
     */
    private SmartImageView dm_btn = findViewById(R.id.iv_dm);
    private SmartImageView dm_setting_btn = findViewById(R.id.iv_dm_setting);
    private Button bt_input;
    private VodSeekBar sb_tmd, sb_tmq;
    private TickSeekBar tsb_tm_font, tsb_tm_speed;
    private TextView tv_tmd, tv_tmq, tv_tm_font, tv_tm_speed;
    private SmartImageView mFullScreen1, mPlayButton1;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called only from the constructors; it looks up the remaining views and attaches every click,
     * grid and slider listener once, so each handler keeps the view references taken here.
     */
    private void initComponent() {
        dm_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSelected still holds the old state here, so the listener hears the state the
                // button is about to take: a button that is off reports true, and the toggle below
                // then turns it on.
                if (dunListener != null) {
                    dunListener.onClick(!dm_btn.isSelected());
                }
                dm_btn.setSelected(!dm_btn.isSelected());
                if (dm_btn.isSelected()) {
                    dm_setting_btn.setVisibility(VISIBLE);
                } else {
                    dm_setting_btn.setVisibility(GONE);
                }
            }
        });

        layout_dm_hidden.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDMView();
            }
        });

        dm_setting_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDMView();
            }
        });
        //清晰度
        mDefinitionBtn = findViewById(R.id.tv_definition);
        //选集
        mSelectBtn = findViewById(R.id.tv_select);
        //倍速
        mSpeedBtn = findViewById(R.id.tv_beishu);
        //下一集
        mNext = findViewById(R.id.iv_next);
        //非全局状态全屏按钮
        mFullScreen1 = findViewById(R.id.fullscreen1);
        mFullScreen1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // forceDeviceOrientation is read when the click happens, so a later
                // setForceDeviceOrientation call changes how this button behaves.
                toggleFullScreen(forceDeviceOrientation);
            }
        });
        mPlayButton1 = findViewById(R.id.iv_play1);
        mPlayButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // vip is assigned a few lines below, but this handler reads it only when clicked.
                // While the VIP overlay is visible the tap is ignored, so the pause from
                // showVipView holds until hideVipView.
                if (vip.getVisibility()==GONE) {
                    mControlWrapper.togglePlay();
                }
            }
        });
        vip = findViewById(R.id.vip);
        vipLogin = findViewById(R.id.vip_login);
        vip_tv = findViewById(R.id.vip_tv);
        vipLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject js = new JSONObject();
                    js.put("text", "vip按钮点击");
                    js.put("code", 4);
                    if (listener != null) {
                        listener.onClick(js);
                    }
                } catch (JSONException e) {

                }
            }
        });

        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is moved first and checked against the list size. With 3 episodes and
                // mCurIndex 2, it becomes 3, fails 3 < 3, and the else branch puts it back to 2.
                mCurIndex++;
                if (mCurIndex < mSelectAdapter.getSourceDatas().size()) {
                    VideoInfoModel videoInfoModel = mSelectAdapter.getSourceDatas().get(mCurIndex);
                    // The cast target is switched before the URL and the listeners, so anything
                    // they trigger already sees the new episode.
                    OxDlnaManager.getInstance().setCurBean(videoInfoModel);// 设置当前投屏 链接地址切换
                    setCurUrl(videoInfoModel.getUrl());
                    //播放状态与全屏状态下下一集按钮回调
                    if (mOnNextListener != null) {
                        mOnNextListener.onNextChange(videoInfoModel, mCurIndex);
                    }
                    try {
                        JSONObject js = new JSONObject();
                        js.put("text", "下一集事件");
                        js.put("code", 18);
                        if (listener != null) {
                            listener.onClick(js);
                        }
                    } catch (JSONException e) {

                    }
                } else {
                    // Undoing the increment keeps mCurIndex on the last valid episode, so later
                    // presses keep landing here and showing the toast.
                    mCurIndex--;
                    Toast.makeText(getContext(), R.string.dkplayer_complete, Toast.LENGTH_SHORT).show();

                }

            }
        });

        mDefinitionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefinitionView();
            }
        });
        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });
        mSelectLayout = findViewById(R.id.layout_select);
        //点击空白区取消显示
        mSelectLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectView();
            }
        });

        mSelectGridView = mSelectLayout.findViewById(R.id.select_gridView);
        mSelectAdapter = new SelectAdapter(getContext());
        mSelectAdapter.setOnSelectListener(new SelectAdapter.onSelectListener() {
            @Override
            public void onClick(VideoInfoModel videoInfoModel, int position) {
                // Picking an episode from the grid goes through the rate-switch listener, not the
                // next listener. mCurIndex moves to the pick, so the Next button counts from it.
                mCurIndex = position;
                setCurUrl(videoInfoModel.getUrl());
                if (mOnRateSwitchListener != null) {
                    mOnRateSwitchListener.onRateChange(videoInfoModel, position);
                }
                hideSelectView();
            }
        });
        mSelectGridView.setAdapter(mSelectAdapter);

        mSpeedLayout = findViewById(R.id.layout_speed);
        //点击空白区取消显示
        mSpeedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpeedView();
            }
        });

        mSpeedGridView = mSpeedLayout.findViewById(R.id.speed_gridView);
        mSpeedAdapter = new SpeedAdapter(getContext());
        mSpeedAdapter.setOnSelectListener(new SpeedAdapter.onSelectListener() {
            @Override
            public void onClick(SpeedBean speedBean, int position) {
                // A speed pick updates the button label, sets the player speed through
                // mControlWrapper, and only then tells the listener, so the listener sees a player
                // already running at that speed.
                mSpeedBtn.setText(speedBean.getName());
                mControlWrapper.setSpeed(speedBean.getSpeed());
                if (mOnSpeedListener != null) {
                    mOnSpeedListener.onSpeedChange(speedBean.getSpeed());
                }
                hideSpeedView();
            }
        });
        mSpeedGridView.setAdapter(mSpeedAdapter);

        mSpeedBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedView();
            }
        });

        bt_input = findViewById(R.id.bt_input);
        bt_input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitted text goes out as code 10 together with the content. With no listener
                // set, the text is dropped, and cancelling does nothing.
                FloatingInputBoxDialog.openDefaultInputBox(getContext(), new DefaultEditorCallback() {
                    @Override
                    public void onSubmit(String content) {
                        if (listener != null) {
                            try {
                                JSONObject js = new JSONObject();
                                js.put("code", 10);
                                js.put("content", content);
                                js.put("text", "输入框内容");
                                listener.onClick(js);
                            } catch (JSONException e) {

                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        sb_tmd = findViewById(R.id.sb_tmd);
        sb_tmq = findViewById(R.id.sb_tmq);
        tsb_tm_font = findViewById(R.id.tsb_tm_font);
        tsb_tm_speed = findViewById(R.id.tsb_tm_speed);
        tv_tmd = findViewById(R.id.tv_tmd);
        tv_tmq = findViewById(R.id.tv_tmq);
        tv_tm_font = findViewById(R.id.tv_tm_font);
        tv_tm_speed = findViewById(R.id.tv_tm_speed);

        sb_tmd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Label updates only follow user drags. The listener is called once when tracking
                // stops, with the final progress, not once for each step of the drag.
                if (!fromUser) {
                    return;
                }
                tv_tmd.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (onSeekListener != null) {
                    // Index 1 belongs to sb_tmd; the following sliders report 2, 3 and 4 in the
                    // order they are wired here.
                    onSeekListener.onChange(1, progress);
                }
            }
        });

        sb_tmq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                tv_tmq.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (onSeekListener != null) {
                    onSeekListener.onChange(2, progress);
                }
            }
        });

        tsb_tm_font.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (!seekParams.fromUser) {
                    return;
                }
                int progress = seekParams.progress;
                // The tick bar is expected to report positions 1 to 5, each mapped to a text
                // label; any other value leaves the previous label on screen.
                if (progress == 1) {
                    tv_tm_font.setText("级小");
                } else if (progress == 2) {
                    tv_tm_font.setText("较小");
                } else if (progress == 3) {
                    tv_tm_font.setText("标准");
                } else if (progress == 4) {
                    tv_tm_font.setText("较大");
                } else if (progress == 5) {
                    tv_tm_font.setText("级大");
                }
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                // The value sent is the tick position itself (1 to 5 on the expected scale), not
                // the label shown.
                int progress = seekBar.getProgress();
                if (onSeekListener != null) {
                    onSeekListener.onChange(3, progress);
                }
            }
        });

        tsb_tm_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if (!seekParams.fromUser) {
                    return;
                }
                int progress = seekParams.progress;
                if (progress == 1) {
                    tv_tm_speed.setText("级慢");
                } else if (progress == 2) {
                    tv_tm_speed.setText("较慢");
                } else if (progress == 3) {
                    tv_tm_speed.setText("正常");
                } else if (progress == 4) {
                    tv_tm_speed.setText("较快");
                } else if (progress == 5) {
                    tv_tm_speed.setText("级快");
                }
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(TickSeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (onSeekListener != null) {
                    onSeekListener.onChange(4, progress);
                }
            }
        });
        // Initial layout when the orientation is not forced: the normal bottom bar shows, and the
        // controller keeps its space but is hidden; onPlayerStateChanged resets this on each
        // player state change.
        if (!forceDeviceOrientation) {
            bottomNormal.setVisibility(VISIBLE);
            mControllerLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Slides the settings panel in from the right. Both this view and the panel are raised so the
     * panel draws above sibling views.
     */
    public void showDMView() {
        layout_dm_setting.setVisibility(VISIBLE);
        layout_dm_setting.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
        bringToFront();
        layout_dm_setting.bringToFront();
    }

    /**
     * Hides the settings panel at once and attaches an exit animation that slides out to the
     * right.
     */
    public void hideDMView() {
        layout_dm_setting.setVisibility(GONE);
        layout_dm_setting.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
    }

    /**
     * The config is stored before the null check, so passing null also clears what
     * onVisibilityChanged reads. A config without a boolean "full" throws JSONException, which is
     * swallowed and leaves the button's visibility as it was.
     */
    public void showDunmaku(JSONObject showDunmaku) {
        this.showDunmaku = showDunmaku;
        if (showDunmaku == null) {
            return;
        }
        try {
            if (showDunmaku.getBoolean("full")) {
                dm_btn.setVisibility(VISIBLE);
            } else {
                dm_btn.setVisibility(GONE);
            }
        } catch (JSONException e) {}
    }

    /**
     * Sets the danmaku state from outside without the toggle. It notifies the listener and marks
     * the button, but unlike a tap it does not show or hide the settings icon.
     */
    public void dunmakuClick(boolean isOpen) {
        if (dunListener != null) {
            dunListener.onClick(isOpen);
        }
        dm_btn.setSelected(isOpen);
    }

    /**
     * Feeds the episode grid and resets mCurIndex, which the grid picks and the next button then
     * move from.
     */
    public void setData(List<VideoInfoModel> infoModels, int currIndex) {
        mSelectAdapter.setSourceDatas(infoModels);
        mSelectAdapter.setCurIndex(currIndex);
        mSelectAdapter.notifyDataSetChanged();
        if (mSelectBtn != null) {
            mCurIndex = currIndex;
        }
        // With one episode or none, the select and next buttons are hidden. Nothing here shows
        // them again when a longer list arrives later.
        if (infoModels.size() <= 1) {
            mSelectBtn.setVisibility(GONE);
            mNext.setVisibility(GONE);
        }
        // currIndex must be a valid index into a non-empty list, or get throws
        // IndexOutOfBoundsException after the adapter has already been updated.
        setCurUrl(infoModels.get(currIndex).getUrl());
    }

    public void showSelectView() {
        mSelectAdapter.notifyDataSetChanged();
        mSelectLayout.setVisibility(VISIBLE);
        bringToFront();
        mSelectLayout.bringToFront();
    }

    public void showSpeedView() {
        // Before showing, the highlighted speed is synced with the player's current speed, so a
        // speed changed elsewhere is marked correctly.
        mSpeedAdapter.setCurSpeed(mControlWrapper.getSpeed());
        mSpeedAdapter.notifyDataSetChanged();
        mSpeedLayout.setVisibility(VISIBLE);
        bringToFront();
        mSpeedLayout.bringToFront();
    }

    /**
     * 设置进度条颜色
     *
     * @param color
     */
    public void setSliderColor(String color) {
        // Expects the progress drawable to be a LayerDrawable with at least three layers and tints
        // only the third. In SRC mode the layer's pixels are replaced by the color. A string
        // Color.parseColor cannot read makes it throw IllegalArgumentException.
        LayerDrawable layerDrawable = (LayerDrawable) mVideoProgress.getProgressDrawable();
        Drawable drawable = layerDrawable.getDrawable(2);
        drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC);
        mVideoProgress.invalidate();
    }

    public void hideSelectView() {
        mSelectLayout.setVisibility(GONE);
    }

    public void hideSpeedView() {
        mSpeedLayout.setVisibility(GONE);
    }

    public void showDefinitionView() {
        // The three labels are fixed and ordered; the position passed to the click handler indexes
        // into this order.
        PopupMenuView pm = new PopupMenuView(getContext(), new String[]{"超清", "高清", "标清"}, new int[]{0, 0, 0});
        // The x offset is 186 dp turned into pixels, while the y offset adds 80 raw pixels to the
        // button's y.
        pm.showAtLocation(mDefinitionBtn, Gravity.BOTTOM, dip2px(186), (int) mDefinitionBtn.getY() + 80);
        pm.setOnMenuItemClickListener(new PopupMenuView.OnMenuItemClickListener() {
            @Override
            public void onClickItem(int position) {
                // title stays empty for a position outside 0 to 2, so the event would carry an
                // empty definition and the button text would stay unchanged.
                String title = "";
                if (position == 0) {
                    title = "超清";
                    mDefinitionBtn.setText(title);
                } else if (position == 1) {
                    title = "高清";
                    mDefinitionBtn.setText(title);
                } else if (position == 2) {
                    title = "标清";
                    mDefinitionBtn.setText(title);
                }

                try {
                    if (listener != null) {
                        JSONObject js = new JSONObject();
                        js.put("definition", title);
                        js.put("code", 27);
                        listener.onClick(js);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 186 dp gives
     * 511.5 + 0.5 = 512 pixels.
     */
    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_bottom_view;
    }

    /**
     * 监听ControlWrapper显示或隐藏的回调
     *
     * @param isVisible 当前ControlWrapper是否显示
     * @param anim      显示或隐藏的动画
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
        // The auto-hiding layouts follow the controller: only the one for the current screen mode
        // can be visible, and only while the controller is shown. Nothing happens before
        // mControlWrapper is attached.
        super.onVisibilityChanged(isVisible, anim);
        if (mControlWrapper != null) {
            if (mControlWrapper.isFullScreen()) {
                autosmallLayout.setVisibility(INVISIBLE);
                if (isVisible) {
                    // The danmaku button is re-evaluated only when a non-empty config has been
                    // stored; otherwise its visibility is left as it was.
                    if (showDunmaku != null && showDunmaku.length() > 0) {
                        try {
                            boolean full = showDunmaku.getBoolean("full");
                            if (mControlWrapper.isFullScreen() && full) {
                                dm_btn.setVisibility(VISIBLE);
                            } else {
                                dm_btn.setVisibility(GONE);
                            }
                        } catch (JSONException e) {}
                    }
                    autofullLayout.setVisibility(VISIBLE);
                } else {
                    autofullLayout.setVisibility(INVISIBLE);
                }
            } else {
                autofullLayout.setVisibility(INVISIBLE);
                if (isVisible) {
                    autosmallLayout.setVisibility(VISIBLE);
                } else {
                    autosmallLayout.setVisibility(INVISIBLE);
                }
            }
        }
    }


    @Override
    public void onPlayStateChanged(int playState) {
        super.onPlayStateChanged(playState);
        switch (playState) {
            case VideoView.STATE_PREPARED:
                // On prepare both auto-hiding layouts are hidden until the controller next reports
                // itself visible.
                autofullLayout.setVisibility(INVISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);
                break;
            case VideoView.STATE_PLAYING:
                mPlayButton1.setSelected(true);
                break;
            case VideoView.STATE_PAUSED:
                mPlayButton1.setSelected(false);
                break;
            case VideoView.STATE_BUFFERED:
                // After buffering the state is read from the player, since buffering can end
                // either playing or paused.
                mPlayButton1.setSelected(mControlWrapper.isPlaying());
                break;
        }
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
        super.onPlayerStateChanged(playerState);
        // 11 为全屏状态
        if (playerState != VideoView.PLAYER_FULL_SCREEN) {
            hideSelectView();
            // Outside full screen both bars get 10 raw pixels of side margin, not dp, and the
            // episode grid is closed.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
            params.leftMargin = 10;
            params.rightMargin = 10;
            bottomNormal.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
            params2.leftMargin = 10;
            params2.rightMargin = 10;
            mControllerLayout.setLayoutParams(params2);

            // Small screen uses the base class's play and fullscreen buttons and hides the extra
            // controller, using GONE so it takes no space.
            mPlayButton.setVisibility(VISIBLE);
            mFullScreen.setVisibility(VISIBLE);
            mFullScreen1.setSelected(false);
            mControllerLayout.setVisibility(GONE);

            autofullLayout.setVisibility(INVISIBLE);
            autosmallLayout.setVisibility(VISIBLE);

            fullLayout.setVisibility(INVISIBLE);
            smallLayout.setVisibility(VISIBLE);
        } else {
            // When orientation is not forced, full screen keeps the normal bar. The controller is
            // made INVISIBLE here rather than GONE, so it still holds its place in the layout.
            if (!forceDeviceOrientation) {
                bottomNormal.setVisibility(VISIBLE);
                mControllerLayout.setVisibility(INVISIBLE);
            } else {
                // With orientation forced, the base buttons are hidden and the controller and
                // full-screen layouts take over.
                mPlayButton.setVisibility(GONE);
                mFullScreen.setVisibility(GONE);
                mFullScreen1.setSelected(true);
                mControllerLayout.setVisibility(VISIBLE);

                // Full screen uses wider raw-pixel margins: 100 on each side of the normal bar and
                // 50 on each side of the controller.
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bottomNormal.getLayoutParams();
                params1.leftMargin = 100;
                params1.rightMargin = 100;
                bottomNormal.setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mControllerLayout.getLayoutParams();
                params2.leftMargin = 50;
                params2.rightMargin = 50;
                mControllerLayout.setLayoutParams(params2);

                autofullLayout.setVisibility(VISIBLE);
                autosmallLayout.setVisibility(INVISIBLE);

                fullLayout.setVisibility(VISIBLE);
                smallLayout.setVisibility(INVISIBLE);
            }
        }


    }

    /**
     * Only stores the flag; the layout follows it on the next onPlayerStateChanged, and the
     * fullscreen button reads it on its next click.
     */
    public void setForceDeviceOrientation(boolean forceDeviceOrientation) {
        this.forceDeviceOrientation = forceDeviceOrientation;
    }

    public void setStyles(JSONArray styles) {
        if (styles != null) {
            try {
                // The whole loop sits in one try, so the first element that is not an object, or
                // that makes addComponent throw JSONException, stops the loop and skips every
                // later entry.
                for (int i = 0; i < styles.length(); i++) {
                    JSONObject component = styles.getJSONObject(i);
                    addComponent(component);
                }
            } catch (JSONException e) {

            }
        }

    }

    @Override
    public void setIsDrag(boolean isDrag) {
        super.setIsDrag(isDrag);
    }

    public void showPan() {
        bt_input.setVisibility(VISIBLE);
    }

    public void hidePan() {
        bt_input.setVisibility(GONE);
    }

    /**
     * Removes any button already holding this code as its tag from the chosen container, then adds
     * a new one unless "hidden" is false-less. Calling it again with the same code therefore
     * replaces the button rather than duplicating it. Only JSONException is declared, but a
     * non-numeric "alpha" or an unreadable color can still throw runtime exceptions.
     */
    public void addComponent(JSONObject component) throws JSONException {
        String type = component.optString("type", "");
        int code = component.optInt("code", 0);
        // Both flags default to true, so a component that omits "hidden" only removes the existing
        // button, and one that omits "autoHidden" goes into an auto-hiding layout.
        Boolean hidden = component.optBoolean("hidden", true);
        int animation = component.optInt("animation", 0);
        Boolean autoHidden = component.optBoolean("autoHidden", true);
        if (autoHidden) {
            // Any type other than "small", including a missing type, selects the full-screen
            // container.
            if (type.equals("small")) {
                // setTag below boxes code into an Integer, and findViewWithTag compares with
                // equals, so the same int finds the button added earlier.
                View view = autosmallLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        // Exit animation codes run 1 to 4. Code 0 or any value outside 1 to 4 just
                        // hides the view without an animation, and every value leads to the
                        // removal below.
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    // The old view is removed even when hidden is false, which clears the slot for
                    // the replacement added further down.
                    autosmallLayout.removeView(view);
                }
            } else {
                View view = autofullLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    autofullLayout.removeView(view);
                }
            }
        } else {
            if (type.equals("small")) {
                View view = smallLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    smallLayout.removeView(view);
                }
            } else {
                View view = fullLayout.findViewWithTag(code);
                if (view != null) {
                    if (hidden) {
                        if (animation == 0) {
                            view.setVisibility(GONE);
                        } else if (animation == 1) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), false));
                        } else if (animation == 2) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtils.makeOutAnimation(getContext(), true));
                        } else if (animation == 3) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewTop());
                        } else if (animation == 4) {
                            view.setVisibility(GONE);
                            view.setAnimation(AnimationUtil.moveToViewBottom());
                        }
                    }
                    fullLayout.removeView(view);
                }
            }
        }
        if (!hidden) {
            // Position, size and corner radius are given in dp and converted to pixels; the border
            // width is passed through as given.
            int x = UZUtility.dipToPix(getContext(), component.optInt("x", 0));
            int y = UZUtility.dipToPix(getContext(), component.optInt("y", 0));
            int w = UZUtility.dipToPix(getContext(), component.optInt("w", 0));
            int h = UZUtility.dipToPix(getContext(), component.optInt("h", 0));
            // alpha is kept as a string and later parsed with Float.parseFloat, so a non-numeric
            // value throws NumberFormatException, which the JSONException handlers in setStyles do
            // not catch.
            String alpha = component.optString("alpha", "1.0");
            int radius = UZUtility.dipToPix(getContext(), component.optInt("radius", 0));
            int border = component.optInt("border", 0);
            String borderColor = component.optString("borderColor", "#01000000");
            String backgroundColor = component.optString("backgroundColor", "#01000000");
            final JSONObject data = component.optJSONObject("data");
            // Colors not starting with "#" fall back to the default. A value that starts with "#"
            // but is malformed still reaches Color.parseColor, which then throws.
            if (!borderColor.startsWith("#")) {
                borderColor = "#01000000";
            }
            if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#01000000";
            }
            JSONArray images = component.optJSONArray("pics");
            JSONArray desces = component.optJSONArray("texts");
            ImageTextButton imageTextButton = new ImageTextButton(getContext());
            imageTextButton.setImageView(images);
            imageTextButton.setTextView(desces);
            imageTextButton.setBackgroundColor(Color.TRANSPARENT);
            imageTextButton.setBackgrundColor(backgroundColor, Float.parseFloat(alpha), code);
            imageTextButton.setRadius(radius);
            imageTextButton.setStrokeWidth(border);
            imageTextButton.setStrokeColor(Color.parseColor(borderColor));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            imageTextButton.setTag(code);

            // The button is added while invisible and made visible only after it sits in its
            // container, so its enter animation starts from there.
            imageTextButton.setVisibility(INVISIBLE);
            imageTextButton.setOnActionListener(new ImageTextButton.OnActionListener() {
                @Override
                public void onClick(JSONObject js) {
                    if (listener != null) {
                        try {
                            // Each click from the button gets the component's "data" object added,
                            // or an empty object when there is none, before it goes to the
                            // listener.
                            js.put("data", data == null ? new JSONObject() : data);
                            listener.onClick(js);
                        } catch (JSONException e) {

                        }
                    }
                }
            });
            // It goes into the same container the removal searched above, so a later call with
            // this code finds and replaces it.
            if (autoHidden) {
                if (type.equals("small")) {
                    autosmallLayout.addView(imageTextButton, layoutParams);
                } else {
                    autofullLayout.addView(imageTextButton, layoutParams);
                }
            } else {
                if (type.equals("small")) {
                    smallLayout.addView(imageTextButton, layoutParams);
                } else {
                    fullLayout.addView(imageTextButton, layoutParams);
                }
            }
            // Enter animation codes mirror the exit codes, with 3 and 4 swapped between
            // moveToViewBottom and moveToViewTop. A value outside 0 to 4 leaves the new button
            // added but invisible.
            if (animation == 0) {
                imageTextButton.setVisibility(VISIBLE);
            } else if (animation == 1) {
                imageTextButton.setVisibility(VISIBLE);
                imageTextButton.setAnimation(AnimationUtils.makeInAnimation(getContext(), false));
            } else if (animation == 2) {
                imageTextButton.setVisibility(VISIBLE);
                imageTextButton.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
            } else if (animation == 3) {
                imageTextButton.setVisibility(VISIBLE);
                imageTextButton.setAnimation(AnimationUtil.moveToViewBottom());
            } else if (animation == 4) {
                imageTextButton.setVisibility(VISIBLE);
                imageTextButton.setAnimation(AnimationUtil.moveToViewTop());
            }
        }
    }


    /**
     * These three switches only hide: passing true leaves the button as it is, so a hidden button
     * stays hidden.
     */
    public void showSelect(boolean isShow) {
        if (!isShow) {
            mSelectBtn.setVisibility(GONE);
        }
    }

    public void showDefinition(boolean isShow) {
        if (!isShow) {
            mDefinitionBtn.setVisibility(GONE);
        }
    }

    public void showSpeed(boolean isShow) {
        if (!isShow) {
            mSpeedBtn.setVisibility(GONE);
        }
    }

    /**
     * 显示充值会员页
     */
    public void showVipView() {
        // Playback is paused before the overlay appears. While it is visible, the small play
        // button ignores taps.
        mControlWrapper.pause();
        vip.setVisibility(VISIBLE);
    }

    /**
     * 充值会员页样式设置
     */
    public void setVipStyle(JSONObject obj) {
        // Missing keys fall back to the built-in labels, and a null object leaves both texts
        // unchanged.
        if (obj != null) {
            String desc = obj.optString("desc", "VIP会员可免费观看");
            String text = obj.optString("text", "登录/开通VIP会员");
            String textColor = obj.optString("textColor", "#FFFFFF");
            vip_tv.setText(desc);
            vipLogin.setText(text);
        }
    }

    /**
     * 隐藏充值会员页
     */
    public void hideVipView() {
        // Restarts playback through mControlWrapper whether or not it was playing before the
        // overlay appeared.
        mControlWrapper.start();
        vip.setVisibility(GONE);
    }

    public void release() {
        if (iv_snapshot != null) {
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setOnRateSwitchListener(OnRateSwitchListener onRateSwitchListener) {
        mOnRateSwitchListener = onRateSwitchListener;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    public void setOnNextListener(OnNextListener onNextListener) {
        mOnNextListener = onNextListener;
    }

    public void setOnSpeedListener(OnSpeedListener onSpeedListener) {
        mOnSpeedListener = onSpeedListener;
    }

    public void setDunListener(DanmakuListener listener) {
        this.dunListener = listener;
    }

    /**
     * Carries the JSON events listed at the listener field; the "code" key tells them apart.
     */
    public interface OnActionListener {
        void onClick(JSONObject js);
    }

    /**
     * Called when an episode is picked from the grid, with the model and its grid position.
     */
    public interface OnRateSwitchListener {
        void onRateChange(VideoInfoModel videoInfoModel, int index);
    }

    /**
     * index 1 and 2 are the two percentage sliders, 3 and 4 the font and speed tick bars.
     */
    public interface OnSeekListener {
        void onChange(int index, int progress);
    }

    /**
     * Called by the next button with the new episode and the index it advanced to.
     */
    public interface OnNextListener {
        void onNextChange(VideoInfoModel videoInfoModel, int index);
    }

    public interface OnSpeedListener {
        void onSpeedChange(float value);
    }

    /**
     * Receives the new on/off state, from a tap on the danmaku button or from dunmakuClick.
     */
    public interface DanmakuListener {
        void onClick(boolean isOpen);
    }

    /**
     * 设置全屏图标样式
     *
     * @param playIcon
     */
    @Override
    public void setFullIcon(String playIcon) {
        // The base class styles its own fullscreen button, and the small-screen copy gets the same
        // icon.
        super.setFullIcon(playIcon);
        if (mFullScreen1 != null) {
            mFullScreen1.setGifImage(playIcon);
        }
    }

    /**
     * 设置播放图标样式
     *
     * @param playIcon
     */
    @Override
    public void setPlayIcon(String playIcon) {
        super.setPlayIcon(playIcon);
        if (mPlayButton1 != null) {
            mPlayButton1.setGifImage(playIcon);
        }
    }

    /**
     * 设置下一集图标样式
     *
     * @param style
     */
    public void setNextIcon(String style) {
        if (mNext != null) {
            mNext.setGifImage(style);
        }
    }

    /**
     * Same as setNextIcon, except a null icon is ignored.
     */
    public void setNextStyle(String nextIcon) {
        if (mNext != null&&nextIcon!=null) {
            mNext.setGifImage(nextIcon);
        }
    }

    /**
     * Both icons must start with "http" to be downloaded together. Otherwise, including a mixed
     * pair or missing keys, both are loaded through AssetUtil. In either case nothing changes
     * unless both bitmaps are obtained.
     */
    public void setPlayStyle(JSONObject object) {
        if (mPlayButton != null && mPlayButton1 != null && object != null) {
            String pauseIcon = object.optString("pauseIcon", "");
            String playIcon = object.optString("playIcon", "");
            if (pauseIcon.startsWith("http") && playIcon.startsWith("http")) {
                HttpsTask httpsTask = new HttpsTask(pauseIcon, playIcon, new HttpsTask.ICallback() {
                    @Override
                    public void getInputStream(InputStream inputStream1, InputStream inputStream2) {
                        if (inputStream1 != null && inputStream2 != null) {
                            Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1);
                            Bitmap bitmap2 = BitmapFactory.decodeStream(inputStream2);
                            // Each button gets its own selector, because a drawable tracks a
                            // single state set, and the two buttons can be selected independently.
                            mPlayButton.setImageDrawable(initSelector(bitmap1, bitmap2));
                            mPlayButton1.setImageDrawable(initSelector(bitmap1, bitmap2));
                        }
                    }
                });
                httpsTask.execute();
            } else {
                Bitmap bitmap1 = AssetUtil.getInstance().getBitmap(pauseIcon);
                Bitmap bitmap2 = AssetUtil.getInstance().getBitmap(playIcon);
                if (bitmap1 != null && bitmap2 != null) {
                    mPlayButton.setImageDrawable(initSelector(bitmap1, bitmap2));
                    mPlayButton1.setImageDrawable(initSelector(bitmap1, bitmap2));
                }
            }
        }
    }

    /**
     * Same flow as setPlayStyle for the two fullscreen buttons: the full icon is the default image
     * and the small icon shows while the button is selected.
     */
    public void setFullStyle(JSONObject object) {
        if (mFullScreen != null && mFullScreen1 != null && object != null) {
            String fullIcon = object.optString("fullIcon", "");
            String smallIcon = object.optString("smallIcon", "");
            if (fullIcon.startsWith("http") && smallIcon.startsWith("http")) {
                HttpsTask httpsTask = new HttpsTask(fullIcon, smallIcon, new HttpsTask.ICallback() {
                    @Override
                    public void getInputStream(InputStream inputStream1, InputStream inputStream2) {
                        if (inputStream1 != null && inputStream2 != null) {
                            Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1);
                            Bitmap bitmap2 = BitmapFactory.decodeStream(inputStream2);
                            mFullScreen.setImageDrawable(initSelector(bitmap1, bitmap2));
                            mFullScreen1.setImageDrawable(initSelector(bitmap1, bitmap2));
                        }
                    }
                });
                httpsTask.execute();
            } else {
                Bitmap bitmap1 = AssetUtil.getInstance().getBitmap(fullIcon);
                Bitmap bitmap2 = AssetUtil.getInstance().getBitmap(smallIcon);
                if (bitmap1 != null && bitmap2 != null) {
                    mFullScreen.setImageDrawable(initSelector(bitmap1, bitmap2));
                    mFullScreen1.setImageDrawable(initSelector(bitmap1, bitmap2));
                }
            }
        }
    }

    /**
     * The first bitmap is the default image and the second shows while the view is selected; for
     * the play buttons that means while playing.
     */
    private StateListDrawable initSelector(Bitmap bitmap1, Bitmap bitmap2) {
        //选中时显示第二张图，默认显示第一张图
        StateListDrawable stateDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // everything, so the selected entry must be added before it.
        stateDrawable.addState(new int[]{
                android.R.attr.state_selected}, new BitmapDrawable(bitmap2));
        stateDrawable.addState(new int[]{}, new BitmapDrawable(bitmap1));
        return stateDrawable;
    }
}
