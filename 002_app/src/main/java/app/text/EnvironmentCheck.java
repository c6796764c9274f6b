package app.text;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads the device parameters of the EMV 3DS device information (C001...) for the device data.
 * {@code info} stays null when the context can't give them.
 */
public class EnvironmentCheck {
    public Map<String, String> info;
    public List<String> lowerCaseNames;
    public AppConfig config;

    public EnvironmentCheck(Context context, AppConfig config, String sessionId, String version) {
        this.config = config;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Map<String, String> found = new LinkedHashMap<>();
            found.put("C001", "Android");
            found.put("C002", Build.MODEL);
            found.put("C003", "Android");
            found.put("C004", Build.VERSION.RELEASE);
            found.put("C005", Locale.getDefault().toString().replace('_', '-'));
            found.put("C006", TimeZone.getDefault().getID());
            found.put("C008", metrics.widthPixels + "x" + metrics.heightPixels);
            found.put("C013", context.getPackageName());
            found.put("C014", sessionId);
            found.put("C015", version);
            info = found;
        } catch (RuntimeException e) {
            info = null;
        }
    }

    // Adds each parameter not on the blacklist as (name, value, 0 = device data, 1).
    public void collect(List items) {
        for (Map.Entry<String, String> parameter : info.entrySet()) {
            if (lowerCaseNames != null && lowerCaseNames.contains(parameter.getKey().toLowerCase())) {
                continue;
            }
            items.add(new CloneableEntry2(new StringOption(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue(), 0, 1)));
        }
    }
}
