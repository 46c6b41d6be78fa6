/*
 * Receives the records parsed from the update check's XML response.
 */
package mobi.pelrilio.appupdate;

import java.util.HashMap;
import java.util.List;

public interface AppUpdateXmlHandlerCallBack {
    void successHandler(List<HashMap<String, String>> sources);
}
