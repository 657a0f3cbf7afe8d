/*
 * Holds one promotion record read from a JSON object. The optString and optInt calls give an empty
 * string or 0 for keys that are missing or of the wrong type, so a reply with absent fields still
 * builds a record instead of failing. PromoteManager builds it from the server reply, and the
 * record is Serializable so that it can travel as an intent extra.
 */
package valdatia.euyp.b;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One promotion record, as the promotion server sends it.
 */
public class PromoteInfo implements Serializable {

    private final String gamePackageName;
    private final int downloadDayCount;
    private final int popupWindowDisplayCount;
    private final String popUpCopywriter;
    private final String webUrl;

    /**
     * A reply with no keys at all, such as {}, yields five empty or zero fields rather than an
     * exception.
     */
    PromoteInfo(JSONObject json) {
        gamePackageName = json.optString("gamePackageName");
        downloadDayCount = json.optInt("downloadDayCount");
        popupWindowDisplayCount = json.optInt("popupWindowDisplayCount");
        popUpCopywriter = json.optString("popUpCopywriter");
        webUrl = json.optString("webUrl");
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public int getDownloadDayCount() {
        return downloadDayCount;
    }

    public int getPopupWindowDisplayCount() {
        return popupWindowDisplayCount;
    }

    public String getPopUpCopywriter() {
        return popUpCopywriter;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
