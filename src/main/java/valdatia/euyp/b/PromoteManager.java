/*
 * Keeps a single record per process, fetched over HTTP from the PROMOTE_URL setting that
 * PromoteClient reads from the manifest meta-data. start() runs fetch on a new thread and writes
 * its result, which may be null, into the shared record. Other threads read that record through
 * getRecord and drop it through clearRecord. PromoteClient.init must run before start, because
 * fetch reads its static context.
 */
package valdatia.euyp.b;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the promotion record from the server named by the PROMOTE_URL setting and keeps it
 * until it is cleared.
 */
public class PromoteManager {

    private static final PromoteManager instance = new PromoteManager();
    /**
     * Volatile, because the fetch thread writes it and other threads read it with no lock.
     */
    private volatile PromoteInfo record;

    public static PromoteManager getInstance() {
        return instance;
    }

    /**
     * Fetches on a background thread. A failed fetch or a bad reply leaves no record.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every fetch replaces the previous record, and a failed fetch replaces it with
                // null.
                record = fetch();
            }
        }).start();
    }

    private PromoteInfo fetch() {
        try {
            // A missing setting or a missing context makes this line throw, and the catch below
            // turns that into a null record.
            URL url = new URL(PromoteClient.getSetting(PromoteClient.context, "PROMOTE_URL"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Only a status of 200 is accepted; any other status logs the code and yields no
                // record.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("PromoteManager", "fetch: HTTP " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // A body that is not a JSON object, such as an HTML page, throws here and also
                // ends as null.
                return new PromoteInfo(new JSONObject(body.toString("UTF-8")));
            } finally {
                // The finally block runs on the early return too, so the connection is closed on
                // every path after it opens.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("PromoteManager", "fetch failed", e);
            return null;
        }
    }

    public PromoteInfo getRecord() {
        return record;
    }

    public void clearRecord() {
        record = null;
    }
}
