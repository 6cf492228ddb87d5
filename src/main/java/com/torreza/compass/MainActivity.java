/*
 * Drives a compass screen with a flashlight. Orientation sensor events rotate the compass image
 * and feed setText, which passes a heading label through handler to the text view. A pager of
 * images picks a flash mode, and the press button switches the light; both reach setLightRun,
 * which stores the mode in the shared MainRunnable and runs it on a one-thread executor.
 * MainRunnable calls back into setLight from that thread, and setLight posts every hardware light
 * change to the UI thread. onResume switches the light on in steady mode when the flash is usable,
 * and onPause switches it off; pressing back may show a rating dialog that exits the process.
 */
package com.torreza.compass;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torreza.compass.utils.FlashLightManager;
import com.torreza.compass.utils.FlashLightUtils;
import com.torreza.compass.utils.LogUtil;
import com.torreza.compass.utils.MarketUtil;
import com.torreza.compass.utils.SPUtil;
import com.torreza.compass.utils.SongsUtil;
import com.torreza.compass.utils.TimeUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private AdView adView;

    private SensorManager mSensorManager;
    private ImageView iv_background_top_id, iv_compass, iv_button, iv_angle;
    /**
     * Set on the UI thread once setLight has actually switched the light on or off; MainRunnable
     * reads it from its worker thread to decide when steady mode may stop.
     */
    public boolean isLight = false;


    /**
     * True while the light is wanted on: the press button toggles it, onResume sets it and onPause
     * clears it. setLight re-checks it inside the posted UI task, so a switch-off made in between
     * wins over a pending switch-on.
     */
    private boolean buttonState = false;
    /**
     * Cleared in onResume when the device reports no flash or the flash cannot be opened; while
     * false, setLightRun and setLight only show an error toast.
     */
    private boolean lightEnable = true;
    /**
     * Cleared when switching the light on throws; after that, setSoSLight stores page changes but
     * no longer applies them right away.
     */
    private boolean isPermission = true;
    /**
     * Rating preferences read in onCreate and used by onBackPressed: count is the stored launch
     * count, show allows the periodic prompt, and first_show allows the first-time prompt.
     */
    private boolean show = true;
    private boolean first_show = false;
    private int count = 1;
    /**
     * Angle the compass image was last rotated to, which is the negated heading; setText negates
     * it back.
     */
    private float currentDegree = 0f;
    /**
     * Angle the iv_angle ring was last rotated to; the next drag animation starts from it.
     */
    private float currentDegree_angle = 0f;
    private float down_x = 0, down_y = 0;
    private int width = 0, height = 0;
    /**
     * Flash mode chosen by the pager, from 0 to 10 (see setSoSLight); it becomes
     * MainRunnable.count when the light is switched on.
     */
    private int lightIndex = 0;
    private TextView tv_ENWS;
    private ViewPager viewPager;
    /**
     * A single worker thread, so a submitted MainRunnable waits until the run before it has
     * returned.
     */
    private ExecutorService executorService;

    private MainRunnable mainRunnable;
    /**
     * 闪光灯，用于7.0以上控制实现闪光
     */
    private FlashLightManager flashLightManager;


    /**
     * Sets the heading label on the UI thread from the ENWS string that setText puts in the
     * message bundle; a message without that string clears the label.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            if (b != null)
                if (b.getString("ENWS") != null)
                    tv_ENWS.setText(b.getString("ENWS"));
                else {

                    tv_ENWS.setText("");
                }
        }
    };

    /**
     * 22 drawables; initImageView repeats them ten times, and setSoSLight relies on page numbers
     * repeating every 22.
     */
    int[] resIds = new int[]{R.drawable.original_1, R.drawable.original_2, R.drawable.original_3, R.drawable.original_4,
            R.drawable.original_5,R.drawable.original_6,R.drawable.original_7,R.drawable.original_8,R.drawable.original_9,
            R.drawable.original_10, R.drawable.original_11,R.drawable.original_12,R.drawable.original_13,R.drawable.original_14,
            R.drawable.original_15,R.drawable.original_16,R.drawable.original_17,R.drawable.original_18,R.drawable.original_19,
            R.drawable.original_20,R.drawable.original_21,R.drawable.original_22};
    List<ImageView> listImgs;

    /**
     * Only orientation events are handled; they arrive while the listener is registered, between
     * onResume and onPause.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            switch (sensorType) {
                case Sensor.TYPE_ORIENTATION:
                    float degree = event.values[0];
                    // The heading is negated so the rose turns against the device and north stays
                    // fixed. Each animation starts at the last applied angle, taken within half a
                    // turn of the new one, so crossing north turns the short way.
                    float from = currentDegree + 360 * Math.round((-degree - currentDegree) / 360);
                    // For example, with currentDegree at -350 (heading 350) and a new heading of
                    // 10, round(340 / 360) is 1, so the animation runs from 10 to -10 instead of
                    // from -350.
                    RotateAnimation ra = new RotateAnimation(from, -degree, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(100);//旋转速度
                    iv_compass.startAnimation(ra);
                    // Stored before setText, which reads it to build the label.
                    currentDegree = -degree;
                    setText();
                    break;
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // loginCount++
        SPUtil.put(this, "loginCount", (int) SPUtil.get(this, "loginCount", 0) + 1);
        adView = findViewById(R.id.listener_av_main);

        iv_background_top_id = findViewById(R.id.iv_background_top_id);
        iv_compass = findViewById(R.id.iv_compass);
        iv_button = findViewById(R.id.iv_button);
        // 角度对应的圆形图片
        iv_angle = findViewById(R.id.iv_angle);
        tv_ENWS = findViewById(R.id.tv_ENWS);
        viewPager = findViewById(R.id.viewPager);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Screen size in pixels, used to scale the drag distance into the ring angle.
        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();

        songsUtil = new SongsUtil(this);
        initImageView();
        // Created here, and re-created in onResume only if null, so both live for the whole
        // activity; onDestroy shuts the executor down.
        executorService = Executors.newFixedThreadPool(1);
        mainRunnable = new MainRunnable(this);


        iv_angle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // down_x 和 down_y 记录按下手指的位置(View左上角为原点)
                        down_x = event.getX();
                        down_y = event.getY();


                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 根据按下的位置和宽度决定滑动的度数 公式: 滑动度数 = (手指当前位置x - down_x) / 宽度 * 400 - (手指当前位置y - down_y)/高度 * 400
                        float degree = (event.getX() - down_x) / width * 400 - (event.getY() - down_y) / height * 400;// 角度
                        RotateAnimation ra2 = new RotateAnimation(currentDegree_angle, -degree, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        ra2.setDuration(100);//旋转速度
                        // Keeps the ring at the end angle once the animation finishes, instead of
                        // returning to its layout angle.
                        ra2.setFillAfter(true);
                        iv_angle.startAnimation(ra2);
                        currentDegree_angle = -degree;

                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                }
                return false;
            }
        });

        iv_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_button.setImageResource(R.drawable.button_down_960);
                        songsUtil.show(2);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        iv_button.setImageResource(R.drawable.button_down_960);
                        break;
                    case MotionEvent.ACTION_UP:
                        iv_button.setImageResource(R.drawable.button_up_960);
                        // Each release flips buttonState and switches the light to match;
                        // setLightRun reads the new value, so the flip has to come first.
                        if (buttonState) {
                            buttonState = false;
                            setLightRun(false);
                        } else {
                            buttonState = true;
                            setLightRun(true);
                        }
                        break;
                }
                // Returning true for the down event is what makes the move and release of the same
                // gesture arrive here.
                return true;
            }
        });

        viewPager.setClipChildren(false);
        viewPager.setAdapter(new MyPagerAdapter());//viewpager的适配器
        viewPager.addOnPageChangeListener(new MyListener());//viewpager监听
        // Page 124 of 220, the middle plus 14, which setSoSLight maps to mode 0, leaving room to
        // scroll both ways.
        viewPager.setCurrentItem(listImgs.size() / 2+14);//设置初始显示位置
        /*初始化用户数据*/
        count = (int) SPUtil.get(App.context, "loginCount", 1);
        show = (boolean) SPUtil.get(App.context, "comment", true);
        first_show = (boolean) SPUtil.get(App.context, "first", true);
        boolean show_ad = (boolean) SPUtil.get(App.context, "ad", true);
        // A stored ad value of false, written by showRateDialog, keeps the banner from loading.
        if (show_ad) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Builds 220 separate ImageViews, ten copies of each drawable in order, so page p shows
     * resIds[p % 22]; the pager adds and removes these exact instances.
     */
    private void initImageView() {
        listImgs = new ArrayList<>();
        for (int j = 0; j < 10; j++) {
            for (int resId : resIds) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageResource(resId);//显示图片资源
                listImgs.add(iv);
            }
        }
    }


    /**
     * Stores the mode for MainRunnable, then sets the light directly. Switching on while
     * buttonState is set puts lightIndex into count and submits a run; anything else sets count to
     * 11, which sends a running loop into its idle wait so it can return. Example: after onResume,
     * lightIndex is 0, so the run keeps the light on.
     */
    private void setLightRun(boolean open) {
        if (!lightEnable) {
            showShortToast(R.string.toast_camera_error);
        } else {
            if (open && buttonState) {
                mainRunnable.count = lightIndex;
                executorService.execute(mainRunnable);
            } else {
                mainRunnable.count = 11;
            }
            setLight(open);
        }
    }

    /**
     * Public because MainRunnable calls it from its worker thread, so every hardware switch is
     * posted to the UI thread. From 7.0 up it uses FlashLightManager, which onResume creates
     * before the first call; below that it uses FlashLightUtils.
     */
    public void setLight(final boolean open) {
        if (!lightEnable) {
            mainRunnable.count = 11;
            showShortToast(R.string.toast_camera_error);
        } else {
            if (open && buttonState) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked because the task runs later than the call; if the button was
                        // turned off meanwhile, the light stays off.
                        if (buttonState) {
                            try {
                                // 7.0以上系统通过FlashLightManager开启闪光灯
                                if (isN()) {
                                    flashLightManager.turnOn(isLight);
                                } else {
                                    FlashLightUtils.openFlash(MainActivity.this);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                isPermission = false;
                                showShortToast(R.string.toast_noperm);
                                mainRunnable.count = 11;
                                return;
                            }
                            isLight = true;
                            iv_background_top_id.setPressed(true);
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLight = false;
                        iv_background_top_id.setPressed(false);
                        if (isN()) {
                            flashLightManager.turnOff();
                        } else {
                            FlashLightUtils.closeFlash();
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps a page to a flash mode. The caller passes page - 14; values of 0 or below get 22 added,
     * then (position % 22) / 2 gives 0 to 10. Examples: page 124 gives 110, mode 0 (steady); page
     * 126 gives 112, mode 1; page 145 gives 131, and 131 % 22 = 21, so mode 10, the fixed pattern;
     * page 13 gives -1, then 21, so also mode 10. The mode is always stored but only applied at
     * once while the light is on and usable.
     */
    private void setSoSLight(int position) {
        if (position <= 0) position = position + 22;
        lightIndex = (position % 22) / 2;
        if ((buttonState) && lightEnable && isPermission) {
            mainRunnable.count = (position % 22) / 2;
            setLightRun(true);
        }
    }

    /**
     * 评价对话框：立即评价时跳转到应用市场，之后退出应用
     */
    private void showRateDialog() {
        // When TimeUtil.getUSATimeZone() is true, the process exits at once without showing the
        // dialog.
        if (TimeUtil.getUSATimeZone()) {
            LogUtil.e("USA timeZone return");
            shutdown();
            return;
        }
        // Resets the launch count, so the prompt conditions in onBackPressed start counting again.
        SPUtil.put(this, "loginCount", 0);
        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.dialog_never);
        cb.setTextColor(Color.WHITE);
        // Ticking the box stores ad as true and comment as false, which turns off the periodic
        // prompt; unticking reverses both.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPUtil.put(MainActivity.this, "ad", isChecked);
                SPUtil.put(MainActivity.this, "comment", !isChecked);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        builder.setTitle(R.string.dialog_title);
        builder.setView(cb, 50, 0, 0, 0);
        builder.setMessage(R.string.dialog_message);
        // Not cancelable, so the dialog ends only through one of its buttons, and both buttons
        // exit the process.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.dialog_later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SPUtil.put(MainActivity.this, "ad", true);
                        shutdown();
                    }
                }
        );
        builder.setPositiveButton(R.string.dialog_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MarketUtil.gotoRate(MainActivity.this);
                        SPUtil.put(MainActivity.this, "comment", false);
                        SPUtil.put(MainActivity.this, "ad", false);
                        shutdown();
                    }
                }
        );

        builder.show();
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(sensorEventListener);
        super.onPause();
        // buttonState is cleared before setLight, so setLight takes the off branch and any
        // switch-on task still pending skips its switch.
        buttonState = false;
        isLight = false;
        lightIndex = 0;
        setLight(false);
        FlashLightUtils.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME gives frequent updates, and each one starts a 100 ms rotation
        // animation.
        mSensorManager.registerListener(sensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);

        // Each resume returns the pager to page 124 and mode 0 and sets buttonState, so the light
        // comes back on in steady mode.
        viewPager.setCurrentItem(listImgs.size() / 2+14);//设置初始显示位置
        buttonState = true;
        lightIndex = 0;


        if (mainRunnable != null) {
            // Count 0 selects steady mode in MainRunnable.
            mainRunnable.count = 0;
        } else {
            mainRunnable = new MainRunnable(this);
        }
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
        if (!FlashLightUtils.hasFlash(this)) {
            lightEnable = false;
        }
        // A false return from opening the flash disables the light; an exception only prints its
        // trace and leaves lightEnable as it was.
        try {
            if (!FlashLightUtils.openFlash(this)) {
                lightEnable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must exist before setLightRun below, because setLight uses it on 7.0 and above.
        if (isN() && flashLightManager == null) {
            flashLightManager = new FlashLightManager(this);
            flashLightManager.init();
        }
        setLightRun(true);
    }

    private boolean isN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Count 11 sends the worker into its idle wait, which returns once count drops to 10 or
        // below.
        mainRunnable.count = 11;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the worker, so MainRunnable's sleep throws and its run ends.
        executorService.shutdownNow();

    }

    @Override
    public void onBackPressed() {
        // random is 2 or 3.
        int random = (int) (Math.random() * 2 + 2);
        // First-time prompt: shown when TimeUtil.isSpecialState() is true, or else on an even
        // launch count; both branches store first as false so it happens once.
        if (first_show && TimeUtil.isSpecialState()) {
            SPUtil.put(this, "loginCount", 0);
            SPUtil.put(this, "first", false);
            LogUtil.e("limit timeZone show");
            showRateDialog();
        } else if (first_show && count % 2 == 0) {
            SPUtil.put(this, "loginCount", 0);
            SPUtil.put(this, "first", false);
            showRateDialog();
        } else if (count % 3 == 0 | count == random && show) {
            SPUtil.put(this, "loginCount", 0);
            showRateDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes and releases the flash, then ends the whole process 100 ms later through handler
     * instead of only finishing the activity.
     */
    private void shutdown() {
        if (FlashLightUtils.isOpen()) {
            FlashLightUtils.closeFlash();
        }
        FlashLightUtils.release();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 100);
    }

    // 更新方向度数文字
    private void setText() {
        // currentDegree holds the negated heading, so this gives the heading back, normally 0 to
        // 360.
        float degree = -1 * currentDegree;
        // Math.round returns an int here, so the division by 100 is integer division and the text
        // shows whole degrees: 45.678 becomes 4568 / 100 = 45.
        String degreeText = (Math.round(degree * 100) / 100) + "";
        Message msg = new Message();
        Bundle b = new Bundle();// 存放数据
        // Eight 45-degree sectors centred on the directions; anything above 337.5 or at most 22.5
        // falls to the final N branch.
        if (degree > 22.5f && degree <= 67.5f) {
            b.putString("ENWS", degreeText + "° EN");
        } else if (degree > 67.5f && degree <= 112.5f) {
            b.putString("ENWS", degreeText + "° E");
        } else if (degree > 112.5f && degree <= 157.5f) {
            b.putString("ENWS", degreeText + "° ES");
        } else if (degree > 157.5f && degree <= 202.5f) {
            b.putString("ENWS", degreeText + "° S");
        } else if (degree > 202.5f && degree <= 247.5f) {
            b.putString("ENWS", degreeText + "° WS");
        } else if (degree > 247.5f && degree <= 292.5f) {
            b.putString("ENWS", degreeText + "° W");
        } else if (degree > 292.5f && degree <= 337.5f) {
            b.putString("ENWS", degreeText + "° WN");
        } else {
            b.putString("ENWS", degreeText + "° N");
        }
        msg.setData(b);
        // Sent through handler so the label is set on the main thread.
        handler.sendMessage(msg);
    }

    private void showShortToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }


    /**
     * 实现ViewPager的监听，当ViewPager中页面改变的时候调用
     */
    private class MyListener implements ViewPager.OnPageChangeListener {

        //滑动状态改变
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        //页面滑动中
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        //某一页面被选中,可以定位当前选中的页面
        @Override
        public void onPageSelected(int position) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    songsUtil.show(1);
                }
            });
            // Pages are offset by 14 so that the start page 124 maps to mode 0; see setSoSLight.
            setSoSLight(position - 14);
        }
    }

    private SongsUtil songsUtil;

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {
            // Each page takes 0.067 of the pager width, so about fifteen images show at once as a
            // strip.
            return 0.067f;
        }

        //确定ViewPager中所有的图片
        @Override
        public int getCount() {
            // 220 pages with no wrap-around, so the strip ends at pages 0 and 219.
            return listImgs.size();
        }

        //用来判断页面是否是由对象生成的，用来判断view和object直接的关系
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        //创建ViewPage中的Item
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //把需要显示的View添加到ViewGroup当中
            container.addView(listImgs.get(position));//将图片添加到ViewPage中
            // The view itself is the key object, which isViewFromObject compares by identity.
            return listImgs.get(position);
        }


        //remove掉需要销毁的页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the stored view, so instantiateItem can add the same instance again.
            container.removeView(listImgs.get(position));
        }
    }

}
