/*
 * Stand-in for the club's back-end server, for running and testing the app on this machine: golf. Course search
 * near a position, tees, rounds with their 18 holes in order of play, saved scores, round updates, the pace of play
 * worked out from the tee and green reports against a target time per par, the course's hourly forecast (held in
 * the data, as no weather service can be had here), the round list and the statistics computed from the holes.
 */
package clubserver;

import static clubserver.ClubServer.ago;
import static clubserver.ClubServer.all;
import static clubserver.ClubServer.find;
import static clubserver.ClubServer.need;
import static clubserver.ClubServer.nextId;
import static clubserver.ClubServer.now;
import static clubserver.ClubServer.str;

import clubserver.ClubServer.Fail;
import clubserver.ClubServer.Req;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Golf {
    private Golf() {}

    /**
     * Lays out each course's 18 holes from its first tee: a green lies toward the north-west, as far as the hole's
     * yards (238 yards = 0.001 degrees north, 0.002 west), and the next tee 100 m north of it.
     */
    static void seed() throws JSONException {
        for (JSONObject course : all("courses")) {
            JSONArray pars = course.getJSONArray("pars");
            JSONArray yards = course.getJSONArray("yards");
            double lat = course.getDouble("latitude");
            double lng = course.getDouble("longitude");
            JSONArray holes = new JSONArray();
            for (int i = 0; i < 18; i++) {
                double greenLat = lat + yards.getInt(i) * 0.001 / 238;
                double greenLng = lng - yards.getInt(i) * 0.002 / 238;
                holes.put(new JSONObject().put("number", i + 1).put("score_par", pars.getInt(i)).put("yards", yards.getInt(i))
                        .put("tee_latitude", round6(lat)).put("tee_longitude", round6(lng))
                        .put("green_latitude", round6(greenLat)).put("green_longitude", round6(greenLng)));
                lat = greenLat + 0.0009;
                lng = greenLng;
            }
            course.put("holes", holes);
            course.remove("pars");
            course.remove("yards");
        }
        for (JSONObject round : all("rounds")) {
            long created = now() - round.optLong("days_ago") * 86400 - 6 * 3600;
            round.put("created_at", created).put("started_at", created + 300).put("finished_at", created + 300 + 15300);
            JSONArray holes = new JSONArray();
            for (int i = 0; i < 18; i++) {
                char fairway = round.optString("fairways", "").length() > i ? round.getString("fairways").charAt(i) : '-';
                holes.put(new JSONObject().put("number", i + 1).put("score", round.getJSONArray("scores").getInt(i))
                        .put("putts", round.getJSONArray("putts").getInt(i)).put("fairway_hit", fairway == '-' ? JSONObject.NULL : String.valueOf(fairway)));
            }
            round.put("holes", holes).put("pace_points", new JSONArray());
            for (String key : new String[] {"days_ago", "scores", "putts", "fairways"}) round.remove(key);
        }
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private static JSONObject course(String id) throws JSONException {
        return need(find("courses", "course_id", id));
    }

    /** A round of the signed-in golfer, else 404. */
    private static JSONObject myRound(Req r, String id) throws JSONException {
        JSONObject round = need(find("rounds", "id", id));
        if (round.optInt("golfer_id") != r.golferId()) throw new Fail(404);
        return round;
    }

    /** Hole numbers in order of play, from the start hole round to the one before it. */
    private static int[] playOrder(JSONObject round) {
        int start = round.optInt("start_hole_number", 1);
        int[] order = new int[18];
        for (int i = 0; i < 18; i++) order[i] = (start - 1 + i) % 18 + 1;
        return order;
    }

    /** GET courses/search?by=name&q=..&lat=..&lng=..: courses whose name holds q, nearest first. */
    static Object search(Req r) throws Exception {
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(r.query.getOrDefault("lat", "0"));
            lng = Double.parseDouble(r.query.getOrDefault("lng", "0"));
        } catch (NumberFormatException e) {
            throw new Fail(400);
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : all("courses")) {
            if (c.optString("course_name").toLowerCase(Locale.ROOT).contains(q)) {
                found.add(new JSONObject().put("course_name", c.getString("course_name")).put("course_id", c.getString("course_id"))
                        .put("short_code", c.isNull("short_code") ? JSONObject.NULL : c.getString("short_code"))
                        .put("distance_miles", Math.round(miles(lat, lng, c.optDouble("latitude"), c.optDouble("longitude")) * 10) / 10.0));
            }
        }
        found.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("distance_miles")));
        return new JSONArray(found.size() > 10 ? found.subList(0, 10) : found);
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** GET courses/{id}/tees. */
    static Object tees(Req r) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray tees = course(r.p(1)).getJSONArray("tees");
        for (int i = 0; i < tees.length(); i++) {
            out.put(new JSONObject().put("tee_name", tees.getJSONObject(i).getString("tee_name"))
                    .put("course_tee_id", tees.getJSONObject(i).getInt("course_tee_id")));
        }
        return out;
    }

    /** POST golfers/{id}/rounds: {course_id, course_tee_id, cart_number, start_hole_number} makes a round; {id}. */
    static Object startRound(Req r) throws Exception {
        JSONObject b = r.json();
        JSONObject course = course(b.optString("course_id"));
        if (tee(course, b.optInt("course_tee_id", -1)) == null) throw new Fail(400);
        int start;
        try {
            start = Integer.parseInt(b.optString("start_hole_number", "1").trim());
        } catch (NumberFormatException e) {
            start = 1;
        }
        if (start < 1 || start > 18) throw new Fail(400);
        JSONArray holes = new JSONArray();
        for (int i = 1; i <= 18; i++) holes.put(new JSONObject().put("number", i).put("score", JSONObject.NULL).put("putts", JSONObject.NULL).put("fairway_hit", JSONObject.NULL));
        int id = nextId();
        ClubServer.list("rounds").put(new JSONObject().put("id", id).put("golfer_id", r.golferId()).put("course_id", course.getString("course_id"))
                .put("course_tee_id", b.optInt("course_tee_id")).put("cart_number", b.optString("cart_number")).put("start_hole_number", start)
                .put("created_at", now()).put("started_at", JSONObject.NULL).put("finished_at", JSONObject.NULL).put("is_active", 1)
                .put("is_visible", 1).put("pace", JSONObject.NULL).put("holes", holes).put("pace_points", new JSONArray()));
        return new JSONObject().put("id", id);
    }

    private static JSONObject tee(JSONObject course, int teeId) throws JSONException {
        JSONArray tees = course.getJSONArray("tees");
        for (int i = 0; i < tees.length(); i++) {
            if (tees.getJSONObject(i).optInt("course_tee_id") == teeId) return tees.getJSONObject(i);
        }
        return null;
    }

    /** One hole as the scorecard reads it: the course's hole with the round's score, putts and fairway. */
    private static JSONObject hole(JSONObject round, int number) throws JSONException {
        JSONObject course = course(round.getString("course_id"));
        JSONObject tee = tee(course, round.optInt("course_tee_id"));
        JSONObject base = course.getJSONArray("holes").getJSONObject(number - 1);
        JSONObject mine = round.getJSONArray("holes").getJSONObject(number - 1);
        JSONObject out = new JSONObject().put("number", number)
                .put("yards", (int) Math.round(base.getInt("yards") * (tee == null ? 1 : tee.optDouble("factor", 1))))
                .put("score_par", base.getInt("score_par")).put("score", mine.isNull("score") ? JSONObject.NULL : mine.getInt("score"));
        if (!mine.isNull("putts")) out.put("putts", mine.getInt("putts"));
        if (!mine.isNull("fairway_hit")) out.put("fairway_hit", mine.getString("fairway_hit"));
        for (String key : new String[] {"tee_latitude", "tee_longitude", "green_latitude", "green_longitude"}) out.put(key, base.getDouble(key));
        return out;
    }

    /** GET golfers/{id}/rounds/{round}/holes: 18 holes in order of play. */
    static Object holes(Req r) throws Exception {
        JSONObject round = myRound(r, r.p(2));
        JSONArray out = new JSONArray();
        for (int number : playOrder(round)) out.put(hole(round, number));
        return out;
    }

    /** PUT golfers/{id}/rounds/{round}/hole/{n}: keeps score, putts and fairway (l, h or r). */
    static Object saveHole(Req r) throws Exception {
        JSONObject round = myRound(r, r.p(2));
        int number = Integer.parseInt(r.p(3));
        if (number < 1 || number > 18) throw new Fail(404);
        JSONObject b = r.json();
        JSONObject mine = round.getJSONArray("holes").getJSONObject(number - 1);
        if (b.has("score")) mine.put("score", b.isNull("score") ? JSONObject.NULL : (Object) b.optInt("score"));
        if (b.has("putts")) mine.put("putts", b.isNull("putts") ? JSONObject.NULL : (Object) b.optInt("putts"));
        if (b.has("fairway_hit")) {
            String fairway = b.optString("fairway_hit");
            mine.put("fairway_hit", fairway.matches("[lhr]") ? fairway : JSONObject.NULL);
        }
        return hole(round, number);
    }

    /** PUT golfers/{id}/rounds/{round}: started_at, or finished_at with is_active 0, or is_visible 0. */
    static Object updateRound(Req r) throws Exception {
        JSONObject round = myRound(r, r.p(2));
        JSONObject b = r.json();
        for (String key : new String[] {"started_at", "finished_at"}) {
            if (b.has(key)) round.put(key, b.isNull(key) ? JSONObject.NULL : (Object) b.optLong(key));
        }
        for (String key : new String[] {"is_active", "is_visible"}) {
            if (b.has(key)) round.put(key, b.optInt(key) == 0 ? 0 : 1);
        }
        return new JSONObject().put("round_id", round.getInt("id")).put("is_active", round.optInt("is_active"))
                .put("is_visible", round.optInt("is_visible")).put("started_at", round.opt("started_at")).put("finished_at", round.opt("finished_at"));
    }

    /** GET golfers/{id}/rounds: the visible rounds, newest first. */
    static Object rounds(Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject round : myRounds(r)) {
            out.put(new JSONObject().put("round_id", round.getInt("id")).put("course_name", course(round.getString("course_id")).getString("course_name"))
                    .put("started_at_relative", ago(round.optLong("created_at"))).put("is_active", round.optInt("is_active")));
        }
        return out;
    }

    private static List<JSONObject> myRounds(Req r) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject round : all("rounds")) {
            if (round.optInt("golfer_id") == r.golferId() && round.optInt("is_visible", 1) == 1) mine.add(round);
        }
        mine.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("created_at")).reversed());
        return mine;
    }

    // ---------------------------------------------------------------------------------------------- weather and pace

    private static String hourKey(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH"));
    }

    private static String clock(long epochSeconds, String pattern) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }

    /** GET courses/{id}/weather: the course's forecast, one entry an hour from the current hour. */
    static Object weather(Req r) throws Exception {
        JSONArray forecast = course(r.p(1)).getJSONArray("weather");
        long hour = Instant.ofEpochSecond(now()).truncatedTo(ChronoUnit.HOURS).getEpochSecond();
        JSONArray out = new JSONArray();
        for (int i = 0; i < forecast.length(); i++) {
            JSONObject f = forecast.getJSONObject(i);
            long at = hour + i * 3600L;
            JSONObject entry = new JSONObject().put("icon", f.getString("icon")).put("temp", f.getInt("temp")).put("time", clock(at, "h a"))
                    .put("wind_speed", f.getInt("wind_speed")).put("wind_direction", f.getString("wind_direction")).put("weather_hour", hourKey(at));
            if (i == 0) entry.put("current_temp_string", String.valueOf(f.getInt("temp")));
            out.put(entry);
        }
        return out;
    }

    /** Target minutes to play a hole of this par (a round of par 72 takes 4 h 12 min). */
    private static int targetMinutes(int par) {
        return par == 3 ? 11 : par == 5 ? 17 : 14;
    }

    /**
     * PUT golfers/{id}/rounds/{round}/pace: a report from a tee or green. The pace is the time since the round started
     * (its started_at, else the first report) less the target time to reach that tee, or its green 3 minutes before the
     * hole's target ends: above 0 is behind.
     * Also when the 1st, 9th and 18th holes of play will be reached, and the forecast hour for each.
     */
    static Object pace(Req r) throws Exception {
        JSONObject round = myRound(r, r.p(2));
        JSONObject b = r.json();
        long at = b.has("created_at") ? b.optLong("created_at") : now();
        int number = b.optInt("number", 0);
        JSONArray points = round.getJSONArray("pace_points");
        JSONObject point = new JSONObject().put("latitude", b.optDouble("latitude", 0)).put("longitude", b.optDouble("longitude", 0))
                .put("created_at", at).put("is_tee", b.optInt("is_tee")).put("is_green", b.optInt("is_green"));
        if (number > 0) point.put("number", number);
        points.put(point);
        // Before the first tee or green the app sends no hole number: nothing to measure yet.
        if (number <= 0 || number > 18) return new JSONObject();

        int[] order = playOrder(round);
        JSONArray holes = course(round.getString("course_id")).getJSONArray("holes");
        long[] teeAt = new long[18];
        int index = 0;
        for (int i = 0; i < 18; i++) {
            if (i > 0) teeAt[i] = teeAt[i - 1] + targetMinutes(holes.getJSONObject(order[i - 1] - 1).getInt("score_par")) * 60L;
            if (order[i] == number) index = i;
        }
        long start = round.isNull("started_at") ? at : round.getLong("started_at");
        for (int i = 0; round.isNull("started_at") && i < points.length(); i++) start = Math.min(start, points.getJSONObject(i).optLong("created_at", at));
        long expected = teeAt[index];
        if (b.optInt("is_green") == 1) expected += (targetMinutes(holes.getJSONObject(number - 1).getInt("score_par")) - 3) * 60L;
        int pace = (int) (at - start - expected);
        round.put("pace", pace);
        point.put("pace", pace);
        JSONObject out = new JSONObject().put("pace", pace);
        int[][] slots = {{0, 1}, {8, 9}, {17, 18}};
        for (int[] slot : slots) {
            long reach = start + teeAt[slot[0]] + pace;
            out.put("hole_" + slot[1] + "_weather_hour", hourKey(reach)).put("hole_" + slot[1] + "_display_time", clock(reach, "h:mm a"));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------- statistics

    /** GET golfers/{id}/stats?type=count|timeframe|round&q=..: totals over the chosen rounds' holes (a hole not scored counts as par, two putts). */
    static Object stats(Req r) throws Exception {
        String type = r.query.getOrDefault("type", "count");
        String q = r.query.getOrDefault("q", "1000");
        List<JSONObject> rounds = myRounds(r);
        String title;
        String subtitle = null;
        if (type.equals("round")) {
            JSONObject round = myRound(r, q);
            rounds = List.of(round);
            title = course(round.getString("course_id")).getString("course_name");
            subtitle = "Round from " + ago(round.optLong("created_at"));
        } else if (type.equals("timeframe")) {
            List<JSONObject> chosen = new ArrayList<>();
            int year = ClubServer.today().getYear();
            for (JSONObject round : rounds) {
                boolean keep = q.equals("currentyear")
                        ? LocalDateTime.ofInstant(Instant.ofEpochSecond(round.optLong("created_at")), ZoneId.systemDefault()).getYear() == year
                        : round.optLong("created_at") >= now() - 86400L * parse(q);
                if (keep) chosen.add(round);
            }
            rounds = chosen;
            title = q.equals("currentyear") ? "This Year" : "Last " + q + " Days";
        } else {
            int count = parse(q);
            rounds = rounds.subList(0, Math.min(count, rounds.size()));
            title = count >= 1000 ? "Lifetime" : "Last " + count + " Rounds";
        }
        if (subtitle == null) subtitle = rounds.size() + (rounds.size() == 1 ? " round" : " rounds");

        int holesPlayed = 0, strokes = 0, putts = 0, greens = 0, fairways = 0, hit = 0, left = 0, right = 0, paces = 0;
        long paceTotal = 0;
        for (JSONObject round : rounds) {
            JSONArray base = course(round.getString("course_id")).getJSONArray("holes");
            JSONArray mine = round.getJSONArray("holes");
            for (int i = 0; i < 18; i++) {
                int par = base.getJSONObject(i).getInt("score_par");
                JSONObject h = mine.getJSONObject(i);
                int score = h.isNull("score") ? par : h.getInt("score");
                int p = h.isNull("putts") ? 2 : h.getInt("putts");
                holesPlayed++;
                strokes += score;
                putts += p;
                if (score - p <= par - 2) greens++;
                String f = str(h, "fairway_hit");
                if (par >= 4 && f != null) {
                    fairways++;
                    if (f.equals("h")) hit++;
                    if (f.equals("l")) left++;
                    if (f.equals("r")) right++;
                }
            }
            if (!round.isNull("pace")) {
                paces++;
                paceTotal += round.getLong("pace");
            }
        }
        int n = rounds.size();
        return new JSONObject().put("stat_title", title).put("stat_subtitle", subtitle)
                .put("score", n == 0 ? "-" : number(strokes / (double) n, 1))
                .put("driving_accuracy", percent(hit, fairways)).put("driving_accuracy_left", percent(left, fairways))
                .put("driving_accuracy_right", percent(right, fairways)).put("greens_in_regulation", percent(greens, holesPlayed))
                .put("putts_per_round", n == 0 ? "-" : number(putts / (double) n, 1))
                .put("putts_per_hole", holesPlayed == 0 ? "-" : number(putts / (double) holesPlayed, 2))
                .put("pace", paces == 0 ? 0 : (int) (paceTotal / paces));
    }

    private static int parse(String q) {
        try {
            return Integer.parseInt(q.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400);
        }
    }

    private static String percent(int part, int whole) {
        return whole == 0 ? "-" : Math.round(100.0 * part / whole) + "%";
    }

    private static String number(double v, int decimals) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%." + decimals + "f", v);
    }
}
