/*
 * Stand-in for the club's back-end server, for running and testing the app on this machine: the members' side of
 * it. Sign-in (password and shared-access link), sign-up, profile, password reset, documents, GHIN numbers,
 * notifications and surveys, the member, staff and flex directories, organizations, staff availability and
 * messages, presence reports, and the app's analytics and app-info reports.
 */
package clubserver;

import static clubserver.ClubServer.all;
import static clubserver.ClubServer.ago;
import static clubserver.ClubServer.clientId;
import static clubserver.ClubServer.find;
import static clubserver.ClubServer.list;
import static clubserver.ClubServer.log;
import static clubserver.ClubServer.need;
import static clubserver.ClubServer.nextId;
import static clubserver.ClubServer.now;
import static clubserver.ClubServer.orNull;
import static clubserver.ClubServer.removeIf;
import static clubserver.ClubServer.str;
import static clubserver.ClubServer.token;
import static clubserver.ClubServer.url;

import clubserver.ClubServer.Fail;
import clubserver.ClubServer.Req;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Members {
    private Members() {}

    static void seed() throws JSONException {
        for (JSONObject n : all("notifications")) {
            n.put("created_at", now() - n.optLong("minutes_ago") * 60);
            n.remove("minutes_ago");
        }
    }

    static JSONObject byEmail(String email) throws JSONException {
        if (email == null || email.trim().isEmpty()) return null;
        for (JSONObject g : all("golfers")) {
            if (email.trim().equalsIgnoreCase(g.optString("email"))) return g;
        }
        return null;
    }

    private static String text(JSONObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v;
    }

    /** The groups of a golfer, as the app reads group_list: split on "|", first field dropped. */
    private static Set<String> groups(JSONObject g) {
        Set<String> out = new HashSet<>();
        String[] parts = text(g, "group_list").split("\\|");
        for (int i = 1; i < parts.length; i++) out.add(parts[i].toLowerCase(Locale.ROOT));
        return out;
    }

    // ---------------------------------------------------------------------------------------------- sign-in

    /** POST golfers/login: e-mail and password, or the user_identifier of a shared-access link. */
    static Object login(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject g;
        if (b.has("user_identifier")) {
            String identifier = b.optString("user_identifier");
            g = identifier.isEmpty() ? null : find("golfers", "user_identifier", identifier);
        } else {
            g = byEmail(b.optString("email"));
            String password = g == null ? null : str(g, "password");
            if (password == null || password.isEmpty() || !password.equals(b.optString("password"))) g = null;
        }
        if (g == null) throw new Fail(401);
        String invitation = text(g, "invitationCode");
        return new JSONObject().put("golfer_id", g.getInt("id")).put("client_id", clientId()).put("salt", g.getString("salt"))
                .put("group_list", g.getString("group_list")).put("organization_code", g.getString("organization_code"))
                .put("invitationCode", invitation).put("invitation_code", invitation);
    }

    /** PUT golfers/pwreset: 406 for an unknown e-mail. */
    static Object passwordReset(Req r) throws Exception {
        JSONObject g = byEmail(r.json().optString("email"));
        if (g == null) throw new Fail(406);
        log("password_resets", new JSONObject().put("golfer_id", g.getInt("id")).put("email", g.getString("email")).put("reset_token", token(8)));
        return new JSONObject().put("message", "Password reset instructions were sent to " + g.getString("email"));
    }

    /** The profile fields the app sends on sign-up and on edit. */
    private static void applyProfile(JSONObject g, JSONObject b) throws JSONException {
        for (String key : new String[] {"first_name", "last_name", "email", "postal_code"}) {
            if (b.has(key)) g.put(key, b.optString(key).trim());
        }
        if (!b.optString("password").isEmpty()) g.put("password", b.optString("password"));
        if (b.has("stripe_token")) g.put("stripe_token", b.opt("stripe_token"));
        if (b.has("device_identifier")) g.put("device_token", b.optString("device_identifier"));
        if (b.has("device_type_id")) g.put("device_type_id", b.optInt("device_type_id"));
        if (b.has("handicap")) g.put("handicap", b.optInt("handicap"));
    }

    /** POST golfers: a new golfer (409 when the e-mail is taken), who can sign in at once. */
    static Object signUp(Req r) throws Exception {
        JSONObject b = r.json();
        String email = b.optString("email").trim();
        if (email.isEmpty() || b.optString("last_name").trim().isEmpty()) throw new Fail(400);
        if (byEmail(email) != null) throw new Fail(409);
        JSONObject club = ClubServer.state().getJSONObject("club");
        String org = club.getString("organization_code");
        int id = nextId();
        JSONObject g = new JSONObject().put("id", id).put("password", "").put("stripe_token", JSONObject.NULL).put("phone", "")
                .put("salt", token(12)).put("group_list", "|" + org + "|" + club.getString("signup_group") + "|")
                .put("organization_code", org).put("member_number", "G" + id).put("avatar_path", "/files/avatar.png")
                .put("documents", new JSONArray()).put("created_at", now());
        applyProfile(g, b);
        list("golfers").put(g);
        return new JSONObject().put("id", id).put("salt", g.getString("salt")).put("group_list", g.getString("group_list"))
                .put("organization_code", org);
    }

    private static JSONObject profileOf(JSONObject g) throws JSONException {
        JSONObject p = new JSONObject().put("id", g.getInt("id")).put("golfer_id", g.getInt("id"))
                .put("first_name", text(g, "first_name")).put("last_name", text(g, "last_name")).put("email", text(g, "email"))
                .put("postal_code", text(g, "postal_code")).put("phone", text(g, "phone")).put("member_number", text(g, "member_number"))
                .put("avatar_path", url(g, "avatar_path")).put("group_list", text(g, "group_list"))
                .put("organization_code", text(g, "organization_code")).put("handicap", g.optInt("handicap"))
                .put("stripe_token", orNull(str(g, "stripe_token")));
        if (!text(g, "invitationCode").isEmpty()) p.put("invitationCode", text(g, "invitationCode"));
        return p;
    }

    /** GET golfers/{id}: profile and membership card. */
    static Object profile(Req r) throws Exception {
        return profileOf(r.golfer);
    }

    /** PUT golfers/{id}: profile edit (409 when the new e-mail belongs to someone else). */
    static Object update(Req r) throws Exception {
        JSONObject b = r.json();
        if (b.has("email")) {
            JSONObject other = byEmail(b.optString("email"));
            if (b.optString("email").trim().isEmpty()) throw new Fail(400);
            if (other != null && other != r.golfer) throw new Fail(409);
        }
        applyProfile(r.golfer, b);
        return profileOf(r.golfer);
    }

    /** PUT golfers/{id}/devicetoken: the push registration of this phone. */
    static Object deviceToken(Req r) throws Exception {
        JSONObject b = r.json();
        r.golfer.put("device_token", b.optString("device_token")).put("device_type_id", b.optInt("device_type_id", 2));
        return new JSONObject().put("device_token", b.optString("device_token"));
    }

    /** GET golfers/{id}/ghin: [last name, GHIN number]. */
    static Object ghin(Req r) throws Exception {
        String ghin = str(r.golfer, "ghin");
        if (ghin == null || ghin.isEmpty()) throw new Fail(404);
        return new JSONArray().put(text(r.golfer, "last_name")).put(ghin);
    }

    /** GET golfers/{id}/documents: [{"title", "url"}], title first (the app splits the text). */
    static Object documents(Req r) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray docs = r.golfer.optJSONArray("documents");
        for (int i = 0; docs != null && i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            out.put(new JSONObject().put("title", d.getString("title")).put("url", url(d, "url")));
        }
        return out;
    }

    /** GET golfers/{id}/createsharedaccessuser: a guest account that a link with its user_identifier signs in. */
    static Object shareAccess(Req r) throws Exception {
        JSONObject s = r.golfer;
        int id = nextId();
        String identifier = token(6);
        list("golfers").put(new JSONObject().put("id", id).put("email", "").put("password", "").put("salt", token(12))
                .put("first_name", "").put("last_name", "").put("postal_code", "").put("phone", "").put("member_number", "G" + id)
                .put("avatar_path", "/files/avatar.png").put("group_list", s.getString("group_list"))
                .put("organization_code", s.getString("organization_code")).put("stripe_token", JSONObject.NULL)
                .put("documents", new JSONArray()).put("user_identifier", identifier).put("shared_by", s.getInt("id"))
                .put("created_at", now()));
        return new JSONObject().put("user_identifier", identifier);
    }

    // ---------------------------------------------------------------------------------------------- reports

    /** POST golfers/analytics/secure. */
    static Object analytics(Req r) throws Exception {
        JSONObject b = r.json();
        log("analytics", new JSONObject().put("golfer_id", r.golferId()).put("event_name", b.optString("event_name"))
                .put("params", b.optString("params")).put("client_id", b.optString("client_id")));
        return new JSONObject();
    }

    /** POST golfers/{id}/appinfo: the phone's state, kept as sent. */
    static Object appInfo(Req r) throws Exception {
        log("app_info", r.json().put("golfer_id", r.golferId()));
        return new JSONObject();
    }

    /** POST golfers/{id}/location: arrived in a zone (or a position on the course). */
    static Object arrive(Req r) throws Exception {
        JSONObject b = r.json();
        String code = b.optString("code");
        if (code.isEmpty()) throw new Fail(400);
        r.golfer.put("location", code);
        JSONObject entry = new JSONObject().put("golfer_id", r.golferId()).put("event", "arrive").put("code", code);
        for (String key : new String[] {"latitude", "longitude", "accuracy"}) {
            if (b.has(key)) entry.put(key, b.optDouble(key));
        }
        log("locations", entry);
        return new JSONObject().put("code", code);
    }

    /** PUT golfers/{id}/location: left a zone. */
    static Object leave(Req r) throws Exception {
        String code = r.json().optString("code");
        if (code.isEmpty()) throw new Fail(400);
        if (code.equals(r.golfer.optString("location"))) r.golfer.remove("location");
        log("locations", new JSONObject().put("golfer_id", r.golferId()).put("event", "leave").put("code", code));
        return new JSONObject().put("code", code);
    }

    /** PUT golfers/{id}/received_proximity_push/{notification id}. */
    static Object proximityReceipt(Req r) throws Exception {
        log("proximity_receipts", new JSONObject().put("golfer_id", r.golferId()).put("notification_id", r.p(2)));
        return new JSONObject();
    }

    // ---------------------------------------------------------------------------------------------- notifications

    /** GET golfers/{id}/notifications: newest first; event rows carry the event, survey rows the survey. */
    static Object notifications(Req r) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : all("notifications")) {
            if (n.optInt("golfer_id") == r.golferId()) mine.add(n);
        }
        mine.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("created_at")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject n : mine) {
            JSONObject row = new JSONObject().put("golfer_notification_id", n.getInt("golfer_notification_id"))
                    .put("created_at_relative", ago(n.optLong("created_at"))).put("extra_type", n.getString("extra_type"))
                    .put("extra_id", n.getString("extra_id")).put("header", n.getString("header"));
            if ("socialevent".equals(n.getString("extra_type"))) {
                JSONObject event = find("events", "social_event_id", n.getString("extra_id"));
                if (event != null) {
                    row.put("is_attending", n.has("is_attending") ? n.get("is_attending") : JSONObject.NULL);
                    row.put("json_payload", eventPayload(event));
                }
            } else if ("survey".equals(n.getString("extra_type"))) {
                JSONObject survey = mySurvey(r, n.getString("extra_id"));
                if (survey != null) {
                    row.put("survey_payload", new JSONObject().put("survey_name", survey.getString("survey_name"))
                            .put("survey_text", survey.getString("survey_text")).put("golfer_survey_id", survey.getInt("golfer_survey_id"))
                            .put("is_completed", survey.optInt("is_completed")));
                }
            }
            out.put(row);
        }
        return out;
    }

    private static JSONObject eventPayload(JSONObject event) throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = local.parse(event.getString("event_date"));
        return new JSONObject().put("event_name", text(event, "event_name")).put("event_location", text(event, "event_location"))
                .put("event_date", utc.format(start)).put("event_duration", String.valueOf(event.optLong("duration")))
                .put("event_description", text(event, "event_description"))
                .put("rsvp_required", event.optInt("rsvp_required") == 1 ? "1" : "0");
    }

    private static JSONObject mySurvey(Req r, String id) throws JSONException {
        JSONObject s = find("golfer_surveys", "golfer_survey_id", id);
        return s != null && s.optInt("golfer_id") == r.golferId() ? s : null;
    }

    /** PUT golfers/{id}/notifications/{notification id}/delete/secure. */
    static Object deleteNotification(Req r) throws Exception {
        String id = r.p(2);
        int gone = removeIf("notifications", n -> n.optInt("golfer_id") == r.golferId() && n.optString("golfer_notification_id").equals(id));
        if (gone == 0) throw new Fail(404);
        return new JSONObject();
    }

    /** PUT golfers/{id}/surveys/{golfer survey id}/deletenotification. */
    static Object deleteSurveyNotification(Req r) throws Exception {
        String id = r.p(2);
        int gone = removeIf("notifications", n -> n.optInt("golfer_id") == r.golferId()
                && "survey".equals(n.optString("extra_type")) && n.optString("extra_id").equals(id));
        if (gone == 0) throw new Fail(404);
        return new JSONObject();
    }

    /** PUT golfers/{id}/socialevents/{event id}: the RSVP, shown on that event's notification rows. */
    static Object rsvp(Req r) throws Exception {
        JSONObject event = need(find("events", "social_event_id", r.p(2)));
        JSONObject b = r.json();
        String attending = "1".equals(b.optString("is_attending")) ? "1" : "0";
        for (JSONObject n : all("notifications")) {
            if (n.optInt("golfer_id") == r.golferId() && "socialevent".equals(n.optString("extra_type"))
                    && n.optString("extra_id").equals(r.p(2))) {
                n.put("is_attending", attending);
            }
        }
        log("rsvps", new JSONObject().put("golfer_id", r.golferId()).put("social_event_id", event.getInt("social_event_id"))
                .put("is_attending", attending).put("attendees", b.optString("attendees")).put("has_replied", b.optString("has_replied")));
        return new JSONObject().put("is_attending", attending);
    }

    /** PUT golfers/{id}/surveys/{golfer survey id}: rating and comments; an unknown id is only logged. */
    static Object answerSurvey(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject survey = mySurvey(r, r.p(2));
        if (survey != null) {
            survey.put("is_completed", 1).put("rating", b.optDouble("rating", 0)).put("comments", b.optString("comments"));
        }
        log("survey_responses", new JSONObject().put("golfer_id", r.golferId()).put("golfer_survey_id", Integer.parseInt(r.p(2)))
                .put("rating", b.optDouble("rating", 0)).put("comments", b.optString("comments")));
        return new JSONObject();
    }

    // ---------------------------------------------------------------------------------------------- directories

    /** GET clients/{id}/omembers[/{group}[/{fields}]]: members with the custom fields asked for ("A-B~x~detail"). */
    static Object memberDirectory(Req r) throws Exception {
        String group = r.p(2);
        String fields = r.p(3);
        JSONArray map = ClubServer.state().getJSONObject("club").optJSONArray("custom_field_map");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : all("golfers")) {
            String last = text(g, "last_name");
            if (last.isEmpty() || (group != null && !groups(g).contains(group.toLowerCase(Locale.ROOT)))) continue;
            JSONObject row = new JSONObject().put("id", g.getInt("id"))
                    .put("fn", text(g, "first_name").isEmpty() ? JSONObject.NULL : text(g, "first_name")).put("ln", last)
                    .put("e", text(g, "email")).put("p", text(g, "phone")).put("a", orNull(str(g, "avatar_folder")));
            JSONObject custom = g.optJSONObject("directory_fields");
            for (String field : fields == null || custom == null ? new String[0] : fields.split("-")) {
                String name = field.split("~")[0];
                if (custom.has(name)) row.put(name, custom.get(name));
                for (int i = 0; map != null && i < map.length(); i++) {
                    String code = map.getJSONObject(i).getString("code");
                    if (map.getJSONObject(i).getString("original_code").equalsIgnoreCase(name) && custom.has(code)) row.put(code, custom.get(code));
                }
            }
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JSONObject o) -> (o.optString("ln") + " " + (o.isNull("fn") ? "" : o.optString("fn"))).toLowerCase(Locale.ROOT)));
        JSONObject out = new JSONObject().put("raw", new JSONArray(rows));
        if (map != null) out.put("map", map);
        return out;
    }

    /** GET clients/{id}/staff[/{department}]: sorted by last name (the app does not sort). */
    static Object staffDirectory(Req r) throws Exception {
        String department = r.p(2);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : all("staff")) {
            if (department != null && !department.equalsIgnoreCase(s.optString("department"))) continue;
            rows.add(new JSONObject().put("worker_id", s.getInt("worker_id")).put("title", text(s, "title"))
                    .put("first_name", orNull(str(s, "first_name"))).put("last_name", text(s, "last_name"))
                    .put("email", text(s, "email")).put("phone", text(s, "phone")).put("avatar_path", url(s, "avatar_path")));
        }
        rows.sort(Comparator.comparing((JSONObject o) -> o.optString("last_name").toLowerCase(Locale.ROOT)));
        return new JSONObject().put("raw", new JSONArray(rows));
    }

    /** GET flex/{id}/directory/{code}: entries grouped by section (the app starts a header where it changes). */
    static Object flexDirectory(Req r) throws Exception {
        JSONObject directories = ClubServer.state().optJSONObject("flex_directories");
        JSONArray entries = directories == null ? null : directories.optJSONArray(r.p(2));
        if (entries == null) throw new Fail(404);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = new JSONObject(entries.getJSONObject(i).toString());
            if (e.has("image_path")) e.put("image_path", url(e, "image_path"));
            rows.add(e);
        }
        rows.sort(Comparator.comparing((JSONObject o) -> o.optString("section").toLowerCase(Locale.ROOT))
                .thenComparing(o -> o.optString("entry_title").toLowerCase(Locale.ROOT)));
        return new JSONObject().put("entries", new JSONArray(rows));
    }

    /** GET clients/{id}/organizations: the experiences, each with its config overlay. */
    static Object organizations(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject o : all("organizations")) {
            out.put(new JSONObject().put("experience_name", text(o, "experience_name")).put("experience_image", url(o, "experience_image"))
                    .put("experience_description", text(o, "experience_description")).put("organization_code", text(o, "organization_code"))
                    .put("organization_phone", text(o, "organization_phone")).put("organization_address", text(o, "organization_address"))
                    .put("test_settings_json", o.getJSONObject("test_settings_json")).put("prod_settings_json", o.getJSONObject("prod_settings_json")));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------- staff messaging

    /** How many staff on duty answer for "who" (proshop, valet ...). */
    static int onDuty(String who) throws JSONException {
        int count = 0;
        for (JSONObject s : all("staff")) {
            JSONArray roles = s.optJSONArray("available_for");
            for (int i = 0; s.optBoolean("on_duty") && roles != null && i < roles.length(); i++) {
                if (roles.getString(i).equalsIgnoreCase(who)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** GET clients/{id}/available/{who}: {"count": staff on duty}. */
    static Object available(Req r) throws Exception {
        return new JSONObject().put("count", onDuty(r.p(2)));
    }

    /** POST clients/{id}/communicate or golfers/{id}/rounds/{round}/communicate: JSON, or multipart with a picture. */
    static Object communicate(Req r) throws Exception {
        JSONObject message = new JSONObject().put("golfer_id", r.golferId()).put("round_id", JSONObject.NULL);
        if (r.m.pattern().pattern().startsWith("golfers/")) {
            JSONObject round = need(find("rounds", "id", r.p(2)));
            if (round.optInt("golfer_id") != r.golferId()) throw new Fail(404);
            message.put("round_id", round.getInt("id"));
        }
        JSONObject fields = r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") ? multipart(r) : r.json();
        message.put("format", r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") ? "multipart" : "json")
                .put("subject", fields.optString("subject")).put("message", fields.optString("message")).put("with", fields.optString("with"));
        if (fields.optJSONObject("picture") != null) message.put("picture", fields.getJSONObject("picture"));
        log("messages", message.put("message_id", nextId()));
        return new JSONObject().put("message_id", message.getInt("message_id"));
    }

    /** The parts of a multipart/form-data body: text parts as text (ISO-8859-1, as sent), file parts described. */
    private static JSONObject multipart(Req r) throws JSONException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!boundary.find()) throw new Fail(400);
        JSONObject fields = new JSONObject();
        for (String part : new String(r.raw, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                fields.put(name.group(1), new JSONObject().put("filename", file.group(1)).put("size", content.length())
                        .put("content_type", type.find() ? type.group(1) : ""));
            } else {
                fields.put(name.group(1), content);
            }
        }
        return fields;
    }
}
