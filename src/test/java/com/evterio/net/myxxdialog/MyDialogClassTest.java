/*
 * Checks under Robolectric that MyDialogClass shows its notice dialog, titled "gamevault", outside
 * Chinese locales and shows nothing in Chinese ones. Each test builds an activity, sets the
 * default locale, sends a message to the class's success handler and then runs the main looper so
 * that the handler acts. The last test shows that the activity's configured language, and not only
 * Locale.getDefault, decides the outcome.
 */
package com.evterio.net.myxxdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyDialogClassTest {

    /**
     * Captured when each test instance is created, because the tests change the default locale for
     * the whole JVM and later tests must not inherit it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private AlertDialog noticeIn(Locale locale) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Locale.setDefault(locale);
        new MyDialogClass(activity).handlerSuccess.sendEmptyMessage(0);
        // Runs the message that is queued on the main looper; without this no dialog would exist
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no dialog was shown, which the negative tests assert.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheNoticeOutsideChineseLocales() {
        AlertDialog dialog = noticeIn(Locale.FRANCE);
        assertEquals("gamevault", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void showsNoNoticeInAChineseLocale() {
        assertNull(noticeIn(Locale.TAIWAN));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aUsDefaultLocaleDefersToTheActivityLanguage() {
        // The default locale is US here, but the resource qualifier is zh-rCN, and no notice
        // appears.
        assertNull(noticeIn(Locale.US));
    }
}
