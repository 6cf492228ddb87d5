/*
 * Runs the flash modes on the activity's worker thread, driven by count, which the activity writes
 * from the UI thread (hence volatile): 0 keeps the light on, 1 to 9 blink evenly, 10 plays a fixed
 * pattern and values above 10 idle. The four loops run in the order 0, 10, 1 to 9, above 10, and
 * each is left when count moves out of its value, so a run only moves forward through them. Every
 * light change goes through activity.setLight, which posts it to the UI thread.
 */
package com.torreza.compass;

public class MainRunnable implements Runnable {
    public volatile int count = 0;
    private MainActivity activity;

    public MainRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            //慢亮
            while (count == 0) {
                // Returns once count has changed and the light is on; if the light is off, the
                // loop still switches it on before the while condition ends it.
                if (count != 0 && activity.isLight) {
                    return;
                }
                // Re-applies the light every 200 ms.
                Thread.sleep(getSleepTime(9));
                if (count != 0 && activity.isLight) {
                    return;
                }
                activity.setLight(true);
            }
            //无限报警闪屏
            while (count == 10) {
                // One pass: three 200 ms flashes, three 1100 ms flashes and three 200 ms flashes,
                // then 5 s dark. count is checked before every step, so a mode change ends the
                // pattern at the next check.
                if (count != 10) return;
                activity.setLight(true);

                if (count != 10) break;
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);

                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);

                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(false);
                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(false);
                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(5));
                if (count != 10) break;
                activity.setLight(false);

                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(true);

                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(true);
                Thread.sleep(getSleepTime(9));
                if (count != 10) break;
                activity.setLight(false);


                Thread.sleep(5000);
            }
            //以下不考虑count=11的事件
            //循环时间灯
            while (count < 10) {
                // Also entered with count 0, which returns at once. Values 1 to 9 blink with equal
                // on and off times from getSleepTime(count); for example, count 3 gives 1300 ms
                // each. A change to another value from 1 to 9 takes effect at the next sleep.
                if (count == 0 || count == 10 || count > 10) {
                    return;
                }
                activity.setLight(true);
                Thread.sleep(getSleepTime(count));
                if (count == 0 || count == 10 || count > 10) {
                    return;
                }
                activity.setLight(false);
                Thread.sleep(getSleepTime(count));
            }
            //等待计数变化
            while (count > 10) {
                if (count > 10) {
                    Thread.sleep(getSleepTime(9));
                } else {
                    break;
                }

            }
        } catch (InterruptedException e) {
            // Reached when onDestroy's shutdownNow interrupts a sleep; the run then ends.
            e.printStackTrace();
        }
    }


    /**
     * Maps speed 1 (slowest, 1500 ms) through 9 (fastest, 200 ms); any other value returns 0.
     */
    public long getSleepTime(int speedLevel) {
        long time = 0;
        switch (speedLevel) {
            case 1:
                time = 1500;
                break;
            case 2:
                time = 1400;
                break;
            case 3:
                time = 1300;
                break;
            case 4:
                time = 1200;
                break;
            case 5:
                time = 1100;
                break;
            case 6:
                time = 900;
                break;
            case 7:
                time = 600;
                break;
            case 8:
                time = 400;
                break;
            case 9:
                time = 200;
                break;
        }
        return time;
    }
}
