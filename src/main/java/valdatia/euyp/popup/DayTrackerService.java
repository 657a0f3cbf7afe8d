/*
 * Runs as a started service that checks every five seconds whether this app is in the foreground
 * and whether to show the promotion prompt. Lifecycle callbacks registered on the application keep
 * a resumed-activity counter and a list of live activities. run() combines that counter with the
 * top task from ActivityManager. The prompt appears only when a pending promotion record names a
 * package that is not installed, and enough days have passed since both the first recorded day and
 * the last prompt. Both days are kept as millisecond timestamps in default shared preferences.
 */
package valdatia.euyp.popup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valdatia.euyp.b.PromoteClient;
import valdatia.euyp.b.PromoteInfo;
import valdatia.euyp.b.PromoteManager;

public class DayTrackerService extends Service implements Runnable {

    protected SharedPreferences prefs;
    public Handler handler = new Handler();
    private ArrayList<Activity> activities;
    /**
     * Resumes minus pauses since onCreate. onCreate seeds it with 1, so an activity that was
     * already resumed before the callbacks were registered still counts, and its later pause
     * brings the count back to 0.
     */
    private int resumedCount = 0;
    private WeakReference<Activity> currentActivity;
    /**
     * Registered in onCreate and unregistered in onDestroy, so these callbacks only update state
     * while the service exists.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The contains check keeps each activity in the list at most once.
            if (!activities.contains(activity))
                activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedCount++;
            isPromptActivity(activity);
            // Held weakly so the service does not keep a finished activity in memory.
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedCount--;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activities.contains(activity))
                activities.remove(activity);
        }
    };

    /**
     * Returns null when the package is not installed; run() treats that null as "not installed".
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static void startTracking(Context context) {
        Intent intent = new Intent(context, DayTrackerService.class);
        // onStart only starts PromoteManager when this extra is non-empty, so a restart without it
        // does not.
        intent.putExtra("pipi_xia", "XXXX");
        context.startService(intent);
    }

    private boolean isPromptActivity(Activity activity) {
        return isPromptClassName(activity.getClass().getName());
    }

    private boolean isPromptClassName(String className) {
        if (PromptActivity.class.getName().equals(className)) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Whole days, truncated by integer division: 47 hours (169200000 ms) gives 1. The result is
     * negative if future is earlier than past.
     */
    protected int daysBetween(long past, long future) {
        long mills = future - past;
        int day = (int) (mills / (24 * 60 * 60 * 1000));
        System.out.println("day " + day);
        return day;
    }

    public void onCreate() {
        super.onCreate();
        PromoteClient.init(getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activities = new ArrayList<>();
        // The first check runs five seconds after creation, and run() reschedules itself each
        // time.
        handler.postDelayed(this, 5000);
        resumedCount = 1;
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(this);
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // onStart runs on every startService call, so PromoteManager.start() can be called more
        // than once.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("pipi_xia"))) {
            PromoteManager.getInstance().start();
        }
    }

    /**
     * Returns the stored first day. On the first call it returns the current time and stores it;
     * recordFirstDay reads the clock again, so the stored value may differ by a few milliseconds.
     */
    protected long getFirstDay() {
        long first_day = 0;
        if (prefs != null) {
            first_day = prefs.getLong("first_day", 0);
        }
        //如果没有获取到，就存储当前时间
        if (first_day == 0) {
            first_day = System.currentTimeMillis();
            recordFirstDay();
        }
        return first_day;
    }

    protected void recordFirstDay() {
        if (prefs != null) {
            prefs.edit().putLong("first_day", System.currentTimeMillis()).apply();
        }
    }

    /**
     * A result of 0 means no prompt has been recorded yet, which run() treats as allowing a
     * prompt.
     */
    protected long getLastDay() {
        if (prefs != null) {
            return prefs.getLong("last_day", 0);
        }
        return 0;
    }


    protected void recordLastDay() {
        if (prefs != null) {
            prefs.edit().putLong("last_day", System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void run() {

        String topActivityClassName = "";
        String topActivityPackageName = "";

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the top task is requested, since only its top activity is compared.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            ComponentName componentName = runningTaskInfo.get(0).topActivity;
            topActivityClassName = componentName.getClassName();
            topActivityPackageName = componentName.getPackageName();
        }

        boolean showPrompt = false;
        // The app counts as in the foreground only if an activity is resumed, the top task belongs
        // to this package, and its top activity is not PromptActivity, so a prompt is never
        // stacked on itself.
        if (resumedCount > 0 && getPackageName().equals(topActivityPackageName) && !isPromptClassName(topActivityClassName)) {//处于前台
            PromoteInfo info = PromoteManager.getInstance().getRecord();
            if (info != null) {
                if (!TextUtils.isEmpty(info.getGamePackageName()) && (getPackageInfo(getApplicationContext(), info.getGamePackageName()) == null)) {//游戏未安装


                    // For example, with a download day count of 3 and a first day 2.5 days ago,
                    // daysBetween gives 2, so no prompt is shown.
                    long first_day = getFirstDay();
                    long currentTime = System.currentTimeMillis();
                    //判断首次打开后的天数是否超过配置，超过则可以弹窗口，没超过不可以
                    if (daysBetween(first_day, currentTime) >= info.getDownloadDayCount()) {
                        long lastDay = getLastDay();
                        //判断上次弹窗的日期是否未进行过，是则可以弹窗，否则判断两次的弹窗日期间隔是否超过配置，必须超过才可以再次弹窗，否则认定不能弹窗
                        if (lastDay == 0 || daysBetween(lastDay, currentTime) >= info.getPopupWindowDisplayCount()) {
                            recordLastDay();
                            showPrompt = true;
                        }
                    }
                    System.out.println("i s d " + showPrompt);

                    if (showPrompt) {
                        PromptActivity.start(this, info);
                        //显示后记录日期，准备下次条件判断用
                        recordLastDay();
                    }
                }
                // Runs whether or not a prompt was shown or the package was installed, so each
                // record is checked only once.
                PromoteManager.getInstance().clearRecord();
            }
        }
        // Reschedules the check; the loop only stops when onDestroy removes the callback.
        handler.postDelayed(this, 5000);

    }
}
