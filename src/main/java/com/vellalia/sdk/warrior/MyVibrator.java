/*
 * Wraps the system Vibrator in a process-wide single instance that plays a fixed 50 ms buzz at
 * default strength and drops calls that come within 50 ms of the last buzz started.
 */
package com.vellalia.sdk.warrior;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Date;

public class MyVibrator {

    private static volatile MyVibrator myVibrator = null;
    private Vibrator vibrator;
    private Date lastVibrateTime;

    /**
     * Double-checked locking on the volatile field builds the instance once; the Context from the
     * first call is the one used, and the contexts of later calls are ignored.
     */
    public static MyVibrator getInstance(Context context){
        if(myVibrator == null){
            synchronized (MyVibrator.class){  //为了线程安全  这里还有个双重锁校验
                if(myVibrator == null){  //懒汉式单例  在用的时候再创建对象
                    myVibrator = new MyVibrator(context);
                }
            }
        }
        return myVibrator;
    }

    public MyVibrator(Context context){
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    public void vibrate(){
        // Example: a buzz at t=0 plays, a call at t=30 ms is dropped and a call at t=60 ms plays;
        // a gap of exactly 50 ms is still dropped because the test is strict. The time is recorded
        // only when a vibrator is present.
        if(lastVibrateTime == null || (new Date().getTime() - lastVibrateTime.getTime())>50){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator.hasVibrator()) {
                    lastVibrateTime = new Date();
                    // The system default strength is used for 50 ms.
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            } else {
                if (vibrator.hasVibrator()) {
                    lastVibrateTime = new Date();
                    // Before API 26 the millisecond overload gives the same 50 ms buzz at default
                    // strength.
                    vibrator.vibrate(50); // 震动，参数为震动时间
                }
            }
        }
    }

}
