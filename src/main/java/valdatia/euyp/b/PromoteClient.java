package valdatia.euyp.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Holds the application context and reads the promotion settings, which are meta-data of the
 * manifest's application element.
 */
public class PromoteClient {

    /**
     * Set by init and read by PromoteManager.fetch, so init has to run before
     * PromoteManager.start.
     */
    static Context context;

    public static void init(Context context) {
        PromoteClient.context = context;
    }

    /**
     * Gives the channel tag, or an empty string when none is set.
     */
    public static String getChannelTag(Context context) {
        String tag = getSetting(context, "PROMOTE_CHANNEL");
        return tag == null ? "" : tag;
    }

    static String getSetting(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data. Values that are not
            // strings, such as numbers, come back through toString.
            Object value = ai.metaData == null ? null : ai.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
