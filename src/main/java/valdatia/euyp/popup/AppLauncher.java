/*
 * Initializes the promotion client with the application context, then starts the tracking service.
 */
package valdatia.euyp.popup;

import android.content.Context;

import valdatia.euyp.b.PromoteClient;

public class AppLauncher {

    public static void init(Context context){
        PromoteClient.init(context.getApplicationContext());
        DayTrackerService.startTracking(context);
    }

}
