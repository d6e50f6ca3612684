package com.tordeno.android.golfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TimePicker;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.location.ApplicationPS;

import clubserver.ClubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens area D's screens as a tap on the bundled side menu's item (res/raw/config.json) does, and reads the server. */
public final class AreaDScreens {
    private AreaDScreens() {}

    /** The bundled main-menu item with this title, as "Title|Subtext|action|...". */
    static String menuItem(String title) throws JSONException {
        JSONArray sections = ApplicationPS.getInstance().getDictionary("PacesetterMainMenuDetails").getJSONArray("default");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray section = sections.getJSONArray(i);
            for (int j = 1; j < section.length(); j++) {
                if (section.get(j) instanceof String && section.getString(j).startsWith(title + "|")) return section.getString(j);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    public static <T extends Activity> T open(String title, Class<T> screen) throws JSONException {
        return AppTestSupport.openMenuItem(menuItem(title), screen);
    }

    /** Sets a time in the time_picker dialog the button opens, and taps Set. */
    public static void pickTime(Activity screen, int hour, int minute) {
        screen.findViewById(R.id.time_button).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.date_time_set).performClick();
    }

    /** The message of the alert shown last, which is then dismissed. */
    public static String alert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The server's entries under key whose field equals value (value null: all). */
    public static List<JSONObject> server(String key, String field, Object value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        synchronized (ClubServer.state()) {
            JSONArray list = ClubServer.state().optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                if (value == null || String.valueOf(value).equals(o.optString(field))) out.add(new JSONObject(o.toString()));
            }
        }
        return out;
    }
}
