/*
 * Shows a non-cancelable alert on the given activity unless the device's primary language is
 * Chinese. Callers either call the static method directly or send any message to the handler
 * field, which shows it for the activity stored by the constructor.
 */
package com.evterio.net.myxxdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

//非中文地区弹窗

public class MyDialogClass {

    Activity activity;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, and the
     * message's contents are ignored.
     */
    public Handler handlerSuccess = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            //你的正常步骤执行完毕后，在这里弹窗
            ShowMyDialog(activity);
        }
    };

    public MyDialogClass(Activity activity) {
        this.activity = activity;
    }

    //非中文弹窗
    public static void ShowMyDialog(Activity activity){
        Locale defaultLocal;
        // LocaleList exists only from API 24; older versions fall back to Locale.getDefault().
        if (Build.VERSION.SDK_INT >= 24){
            defaultLocal = LocaleList.getDefault().get(0);
        }else {
            defaultLocal = Locale.getDefault();
        }

        // When the default country is US, the activity's configuration locale decides the language
        // instead.
        if ("US".equals(defaultLocal.getCountry())){
            defaultLocal = activity.getResources().getConfiguration().locale;
        }

        String defaultLanguage = defaultLocal.getLanguage();
        Log.e("ShowMyDialog", "defaultLanguage:::"+ defaultLanguage);

        // The five constants compare only the language code, which is "zh" for each of them. For
        // example, "zh" from zh-TW skips the dialog, while "en" shows it.
        if (!(Locale.CHINA.getLanguage().equals(defaultLanguage)
                || Locale.CHINESE.getLanguage().equals(defaultLanguage)
                || Locale.TAIWAN.getLanguage().equals(defaultLanguage)
                || Locale.TRADITIONAL_CHINESE.getLanguage().equals(defaultLanguage)
                || Locale.SIMPLIFIED_CHINESE.getLanguage().equals(defaultLanguage)
        )) {
            // With setCancelable(false), back presses and outside taps do nothing, so only the
            // button, whose null listener still dismisses, closes it.
            new AlertDialog.Builder(activity)
                    .setTitle("gamevault")
                    .setMessage("more mod games: gamevault.example")
                    .setCancelable(false)
                    .setPositiveButton("close", null)
                    .show();

        }
    }

}
