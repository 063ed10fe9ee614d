package unnamed;

import android.app.Activity;

import com.dorsalor.client.Functions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen info stored with the configuration and sent to the server as "e": the real display
 * size in pixels ("w", "h", also read to scale images) and its densities.
 */
public final class DeviceUtils {

    public static JSONObject getDeviceInfo(Activity activity) throws JSONException {
        // "WxHxDPIxXDPIxYDPI"
        String[] parts = Functions.getResolucao(activity).split("x");
        JSONObject info = new JSONObject();
        info.put("w", Integer.parseInt(parts[0]));
        info.put("h", Integer.parseInt(parts[1]));
        info.put("dpi", Double.parseDouble(parts[2]));
        info.put("xdpi", Double.parseDouble(parts[3]));
        info.put("ydpi", Double.parseDouble(parts[4]));
        return info;
    }
}
