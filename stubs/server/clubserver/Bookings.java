/*
 * Stand-in for the club's back-end server, for running and testing the app on this machine: what members book
 * and order. Seat-grid reservations (days, grid with the cells taken that day, booking with its 404 "taken" and
 * 429 "limit reached" answers, my reservations, cancelling), the events calendar and event requests, bookable
 * resources with their weekly hours, and food and beverage outlets, menus and orders.
 */
package clubserver;

import static clubserver.ClubServer.all;
import static clubserver.ClubServer.find;
import static clubserver.ClubServer.log;
import static clubserver.ClubServer.need;
import static clubserver.ClubServer.nextId;
import static clubserver.ClubServer.removeIf;
import static clubserver.ClubServer.str;
import static clubserver.ClubServer.today;
import static clubserver.ClubServer.url;

import clubserver.ClubServer.Fail;
import clubserver.ClubServer.Req;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers members' booking and ordering requests against the shared state lists reached through
 * ClubServer: seat-grid reservations, the events calendar with its requests, bookable resources,
 * and outlet menus with orders. Each handler reads path parts through Req.p and the body through
 * Req.json. It returns a JSONObject or JSONArray, or throws Fail carrying an HTTP status. seed has
 * to run over the stored data before serving. It turns relative day offsets into absolute
 * date-times, which the calendar, grid and activity checks then compare as strings.
 */
final class Bookings {
    /**
     * Fixed-width and zero-padded, so comparing formatted strings orders them by time; active and
     * both sorts depend on this.
     */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Bookings() {}

    /**
     * An event with day 2 and time 18:30 becomes event_date of today plus two days at 18:30:00,
     * and a missing time means midnight. A second run finds no day or time keys left, so it moves
     * every event and reservation to today.
     */
    static void seed() throws JSONException {
        for (JSONObject e : all("events")) {
            LocalDateTime start = today().plusDays(e.optInt("day")).atTime(LocalTime.parse(e.optString("time", "00:00")));
            e.put("event_date", start.format(DATE_TIME));
            e.remove("day");
            e.remove("time");
        }
        for (JSONObject res : all("reservations")) {
            // Stored reservations take their times from the resource with their resource_code.
            JSONObject resource = find("reservation_resources", "code", res.getString("resource_code"));
            setTimes(res, resource, today().plusDays(res.optInt("day")).toString(), res.optInt("row_index"));
            res.remove("day");
        }
    }

    /**
     * Like str, but an absent value becomes "" so the JSON answers never carry null for these
     * fields.
     */
    private static String text(JSONObject o, String key) {
        String v = str(o, key);
        return v == null ? "" : v;
    }

    // ---------------------------------------------------------------------------------------------- seat grids

    /** The days a grid can be booked: from tomorrow, days_ahead of them. */
    private static List<LocalDate> bookableDays(JSONObject resource) {
        List<LocalDate> days = new ArrayList<>();
        // With days_ahead 3 this gives tomorrow and the two days after; without the key it gives
        // seven days, and zero or less gives none.
        for (int i = 1; i <= resource.optInt("days_ahead", 7); i++) days.add(today().plusDays(i));
        return days;
    }

    /** Start and end of a booking: the row's time (row_times) or the resource's start_time, for duration_minutes. */
    private static void setTimes(JSONObject reservation, JSONObject resource, String date, int row) throws JSONException {
        JSONArray times = resource.optJSONArray("row_times");
        // A row past the end of row_times, or no row_times at all, falls back to start_time, or
        // 08:00. For example, row 1 with row_times ["07:00","07:10"] and duration_minutes 40 gives
        // 07:10:00 to 07:50:00.
        String time = times != null && row < times.length() ? times.getString(row) : resource.optString("start_time", "08:00");
        LocalDateTime start = LocalDate.parse(date).atTime(LocalTime.parse(time));
        // The end is the start plus duration_minutes, 60 when absent; requested_date keeps the ISO
        // date that the grid and reserve match on.
        reservation.put("requested_date", date).put("reservation_start", start.format(DATE_TIME))
                .put("reservation_end", start.plusMinutes(resource.optInt("duration_minutes", 60)).format(DATE_TIME));
    }

    private static JSONObject gridResource(String code) throws JSONException {
        return need(find("reservation_resources", "code", code));
    }

    /** GET clients/{id}/reservationresourcedays/{code}: the bookable days, the first one the default. */
    static Object days(Req r) throws Exception {
        JSONObject resource = gridResource(r.p(2));
        JSONArray out = new JSONArray();
        DateTimeFormatter display = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US);
        for (LocalDate day : bookableDays(resource)) {
            // epoch is local midnight in the server's default zone, and gmt shows that same
            // instant in UTC. local is the wall-clock midnight, display gives weekday, month and
            // day in US English, and api gives the ISO date.
            LocalDateTime midnight = day.atStartOfDay();
            long epoch = midnight.atZone(ZoneId.systemDefault()).toEpochSecond();
            out.put(new JSONObject().put("epoch", String.valueOf(epoch))
                    .put("gmt", LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC).format(DATE_TIME))
                    .put("local", midnight.format(DATE_TIME)).put("display", day.format(display)).put("api", day.toString()));
        }
        return out;
    }

    /** GET clients/{id}/reservationresourcedetails/{code}/{date}: the grid, its ranges and the cells taken that day. */
    static Object grid(Req r) throws Exception {
        JSONObject resource = gridResource(r.p(2));
        String date;
        try {
            // Parsing and printing again normalises the date for the string match below; a date
            // the ISO parser rejects is answered like an unknown grid, with 404.
            date = LocalDate.parse(r.p(3)).toString();
        } catch (DateTimeParseException e) {
            throw new Fail(404);
        }
        JSONObject head = new JSONObject();
        // Every header field goes through text, so absent ones are sent as "".
        for (String key : new String[] {"client_reservation_resource_id", "resource_name", "timezone", "available_color",
                "reserved_color", "layout", "row_labels", "row_heights", "column_labels", "column_heights"}) {
            head.put(key, text(resource, key));
        }
        JSONArray taken = new JSONArray();
        for (JSONObject res : all("reservations")) {
            // Cells taken are all reservations stored for this grid code on exactly this date,
            // whoever made them.
            if (res.optString("resource_code").equals(r.p(2)) && res.optString("requested_date").equals(date)) {
                taken.put(new JSONObject().put("row_index", res.getInt("row_index")).put("col_index", res.getInt("col_index"))
                        .put("cell_identifier", text(res, "cell_identifier")));
            }
        }
        return new JSONObject().put("resource", head).put("excluded_ranges", ClubFiles.copy(resource.getJSONArray("excluded_ranges")))
                .put("reservable_ranges", ClubFiles.copy(resource.getJSONArray("reservable_ranges"))).put("unavailable", taken);
    }

    /** Whether "col:row" lies in a range_start..range_end rectangle (column first, inclusive). */
    private static boolean inRange(JSONObject range, int col, int row) {
        // Bounds are "col:row" strings, and min and max let either corner come first. For example,
        // start "3:1" and end "1:2" cover columns 1 to 3 and rows 1 to 2, so cell (2,2) is inside.
        String[] a = range.optString("range_start").split(":");
        String[] b = range.optString("range_end").split(":");
        try {
            int c0 = Integer.parseInt(a[0].trim()), r0 = Integer.parseInt(a[1].trim());
            int c1 = Integer.parseInt(b[0].trim()), r1 = Integer.parseInt(b[1].trim());
            return col >= Math.min(c0, c1) && col <= Math.max(c0, c1) && row >= Math.min(r0, r1) && row <= Math.max(r0, r1);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A member may book a cell that a shown reservable range covers and no excluded range does. */
    private static boolean bookable(JSONObject resource, int col, int row) throws JSONException {
        // Exclusions are checked first, so they win over any reservable range that overlaps them.
        JSONArray excluded = resource.getJSONArray("excluded_ranges");
        for (int i = 0; i < excluded.length(); i++) {
            if (inRange(excluded.getJSONObject(i), col, row)) return false;
        }
        JSONArray reservable = resource.getJSONArray("reservable_ranges");
        for (int i = 0; i < reservable.length(); i++) {
            JSONObject range = reservable.getJSONObject(i);
            // A reservable range counts unless show_to_member reads "0"; a missing flag gives ""
            // and leaves it bookable.
            if (inRange(range, col, row) && !"0".equals(range.optString("show_to_member"))) return true;
        }
        return false;
    }

    private static boolean active(JSONObject reservation) {
        // A reservation stays active until its end has passed. One with no reservation_end gives
        // "", which sorts before any time, so it is never active.
        return reservation.optString("reservation_end").compareTo(LocalDateTime.now().format(DATE_TIME)) >= 0;
    }

    /** POST clients/{id}/reservationresource/{code}: 404 when the cell can't be had that day, 429 over the limit. */
    static Object reserve(Req r) throws Exception {
        JSONObject resource = gridResource(r.p(2));
        JSONObject b = r.json();
        String date = b.optString("requested_date");
        // Missing indices default to -1, which matches no range with non-negative bounds, so such
        // a request ends in 404.
        int row = b.optInt("row_index", -1);
        int col = b.optInt("col_index", -1);
        boolean day = false;
        // The date must equal one of the bookable days as an ISO string, so today or a day past
        // days_ahead gives 404.
        for (LocalDate d : bookableDays(resource)) day |= d.toString().equals(date);
        if (!day || !bookable(resource, col, row)) throw new Fail(404);
        int mine = 0;
        // One pass over this grid's reservations does two things. It rejects a cell already taken
        // that day with 404, the same answer as an unbookable cell. It also counts the caller's
        // active bookings on this grid only.
        for (JSONObject res : all("reservations")) {
            if (!res.optString("resource_code").equals(r.p(2))) continue;
            if (res.optString("requested_date").equals(date) && res.optInt("row_index") == row && res.optInt("col_index") == col) {
                throw new Fail(404);
            }
            if (res.optInt("golfer_id") == r.golferId() && active(res)) mine++;
        }
        // With max_active_per_golfer 2 and two active bookings here, a third gives 429; without
        // the key there is no limit.
        if (mine >= resource.optInt("max_active_per_golfer", Integer.MAX_VALUE)) throw new Fail(429);
        String cell = b.optString("cell_identifier");
        // With no cell_identifier from the client, the name is built from the labels. For example,
        // row_labels "A,B" and column_labels "1,2,3" with row 1 and column 2 give "B-3".
        if (cell.isEmpty()) cell = resource.getString("row_labels").split(",")[row] + "-" + resource.getString("column_labels").split(",")[col];
        JSONObject reservation = new JSONObject().put("client_reservation_id", nextId()).put("resource_code", r.p(2))
                .put("golfer_id", r.golferId()).put("row_index", row).put("col_index", col).put("cell_identifier", cell)
                .put("reservation_notes", b.optString("reservation_notes")).put("extra_text", b.optString("extra_text"));
        setTimes(reservation, resource, date, row);
        ClubServer.list("reservations").put(reservation);
        // The reply is a separate JSONObject parsed from the stored one's text, so changing the
        // reply leaves the stored reservation as it is.
        return new JSONObject(reservation.toString());
    }

    /** GET golfers/{id}/reservationsactive: the golfer's reservations not yet over. */
    static Object activeReservations(Req r) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject res : all("reservations")) {
            if (res.optInt("golfer_id") == r.golferId() && active(res)) mine.add(res);
        }
        // Sorted by start string, which under DATE_TIME means soonest first.
        mine.sort(Comparator.comparing((JSONObject o) -> o.optString("reservation_start")));
        JSONArray out = new JSONArray();
        for (JSONObject res : mine) {
            JSONObject resource = find("reservation_resources", "code", res.optString("resource_code"));
            out.put(new JSONObject().put("client_reservation_id", res.getInt("client_reservation_id"))
                    .put("row_index", res.getInt("row_index")).put("col_index", res.getInt("col_index"))
                    .put("cell_identifier", text(res, "cell_identifier")).put("reservation_start", res.getString("reservation_start"))
                    .put("reservation_end", res.getString("reservation_end"))
                    .put("resource_name", resource == null ? "" : text(resource, "resource_name")));
        }
        return out;
    }

    /** PUT golfers/{id}/reservation/{reservation id}/delete. */
    static Object deleteReservation(Req r) throws Exception {
        String id = r.p(2);
        // Only the caller's own reservation matches, with ids compared as strings. Another
        // member's id therefore gives the same 404 as an unknown one.
        if (removeIf("reservations", res -> res.optInt("golfer_id") == r.golferId() && res.optString("client_reservation_id").equals(id)) == 0) {
            throw new Fail(404);
        }
        return new JSONObject();
    }

    // ---------------------------------------------------------------------------------------------- calendar and resources

    /** GET clients/{id}/calendar/{calendar id}: {"events": [...]} in date order. */
    static Object calendar(Req r) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject e : all("events")) {
            // Events are matched on calendar_id as text against the path part.
            if (e.optString("calendar_id").equals(r.p(2))) events.add(e);
        }
        events.sort(Comparator.comparing((JSONObject o) -> o.optString("event_date")));
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            // duration and the three flags default to 0 when absent, and picture_path goes through
            // url.
            out.put(new JSONObject().put("social_event_id", e.getInt("social_event_id")).put("event_name", text(e, "event_name"))
                    .put("event_date", e.getString("event_date")).put("duration", e.optLong("duration"))
                    .put("event_location", text(e, "event_location")).put("event_description", text(e, "event_description"))
                    .put("picture_path", url(e, "picture_path")).put("allow_requests", e.optInt("allow_requests"))
                    .put("allow_time_choice", e.optInt("allow_time_choice")).put("all_day_event", e.optInt("all_day_event")));
        }
        return new JSONObject().put("events", out);
    }

    /** POST golfers/{id}/eventrequest/{event id}: 409 for an event that takes no requests. */
    static Object eventRequest(Req r) throws Exception {
        JSONObject event = need(find("events", "social_event_id", r.p(2)));
        // Only allow_requests equal to 1 accepts requests; a missing flag or any other value gives
        // 409.
        if (event.optInt("allow_requests") != 1) throw new Fail(409);
        JSONObject b = r.json();
        // Body fields are stored as strings, absent ones as "", and the reply carries only the new
        // request_id.
        JSONObject request = log("event_requests", new JSONObject().put("request_id", nextId()).put("golfer_id", r.golferId())
                .put("social_event_id", event.getInt("social_event_id")).put("size", b.optString("size")).put("notes", b.optString("notes"))
                .put("confirmation", b.optString("confirmation")).put("time_date", b.optString("time_date")));
        return new JSONObject().put("request_id", request.getInt("request_id"));
    }

    private static JSONObject bookableResource(String id) throws JSONException {
        return need(find("resources", "client_resource_id", id));
    }

    /** GET clients/{id}/resource/{resource id}: {"resource": {...}} with its weekly hours. */
    static Object resource(Req r) throws Exception {
        // Works on a copy parsed from the stored resource's text, so replacing picture_path here
        // leaves the stored value unchanged.
        JSONObject resource = new JSONObject(bookableResource(r.p(2)).toString());
        Object picture = url(resource, "picture_path");
        // A picture that url turns into JSONObject.NULL is sent as "".
        return new JSONObject().put("resource", resource.put("picture_path", picture == JSONObject.NULL ? "" : picture));
    }

    /**
     * POST golfers/{id}/resourcerequest/{resource id}: time_date "MMM dd, yyyy, hh:mm a" must be min_lead_days out, on
     * an open day, within its hours (start included, stop not); 409 otherwise, 400 when it can't be read.
     */
    static Object resourceRequest(Req r) throws Exception {
        JSONObject resource = bookableResource(r.p(2));
        JSONObject b = r.json();
        LocalDateTime when = null;
        // The text is tried in the server's default locale and then in US English, so month and
        // AM/PM names in either are read; the first that parses wins.
        for (Locale locale : new Locale[] {Locale.getDefault(), Locale.US}) {
            try {
                Date d = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", locale).parse(b.optString("time_date"));
                when = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
                break;
            } catch (ParseException e) {
                // try the next locale
            }
        }
        if (when == null) throw new Fail(400);
        // Lead time counts whole calendar days from today. With min_lead_days 2, the day after
        // tomorrow passes and tomorrow gives 409. A past day is negative and fails whenever
        // min_lead_days is 0 or more.
        if (ChronoUnit.DAYS.between(today(), when.toLocalDate()) < resource.optInt("min_lead_days")) throw new Fail(409);
        JSONArray schedule = resource.getJSONArray("schedule_details");
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject day = schedule.getJSONObject(i);
            // Schedule rows are matched on the full English weekday name, ignoring case, and a
            // weekday with no row puts no limit on the time.
            if (!day.optString("day_of_week").equalsIgnoreCase(when.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US))) continue;
            // A start_time of "inactive" closes the whole day.
            if (day.optString("start_time").equalsIgnoreCase("inactive")) throw new Fail(409);
            // Seconds are dropped. With hours 08:00 to 18:00, both 08:00 and 17:59 are accepted,
            // while 18:00 gives 409.
            LocalTime time = when.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
            if (time.isBefore(LocalTime.parse(day.getString("start_time"))) || !time.isBefore(LocalTime.parse(day.getString("stop_time")))) {
                throw new Fail(409);
            }
        }
        JSONObject request = log("resource_requests", new JSONObject().put("request_id", nextId()).put("golfer_id", r.golferId())
                .put("client_resource_id", resource.getString("client_resource_id")).put("size", b.optString("size"))
                .put("notes", b.optString("notes")).put("confirmation", b.optString("confirmation")).put("time_date", b.optString("time_date"))
                .put("type", b.optString("type")).put("caddie", b.optString("caddie")));
        return new JSONObject().put("request_id", request.getInt("request_id"));
    }

    // ---------------------------------------------------------------------------------------------- food and beverage

    private static JSONObject outlet(String code) throws JSONException {
        return need(find("outlets", "menu_code", code));
    }

    /** The worker serving an outlet: the first staff member on duty for its menu code, else 0 (closed). */
    private static int worker(JSONObject outlet) throws JSONException {
        // Staff are scanned in stored order, and the first match wins.
        for (JSONObject s : all("staff")) {
            JSONArray roles = s.optJSONArray("available_for");
            // The loop condition skips anyone off duty or with no available_for list.
            for (int i = 0; s.optBoolean("on_duty") && roles != null && i < roles.length(); i++) {
                // Menu codes are compared ignoring case.
                if (roles.getString(i).equalsIgnoreCase(outlet.getString("menu_code"))) return s.getInt("worker_id");
            }
        }
        return 0;
    }

    private static void describe(JSONObject out, int n, JSONObject o) throws JSONException {
        // Keys get the prefix menu_1_ or menu_2_, e.g. menu_2_service_charge. Absent charges are 0
        // with type "none", other absent text is "", and worker is 0 when nobody is serving.
        String p = "menu_" + n + "_";
        out.put(p + "service_charge", o.optDouble("service_charge", 0)).put(p + "service_charge_name", text(o, "service_charge_name"))
                .put(p + "service_charge_type", o.optString("service_charge_type", "none"))
                .put(p + "service_charge_2", o.optDouble("service_charge_2", 0)).put(p + "service_charge_name_2", text(o, "service_charge_name_2"))
                .put(p + "service_charge_type_2", o.optString("service_charge_type_2", "none"))
                .put(p + "order_options", text(o, "order_options")).put(p + "order_options_label", text(o, "order_options_label"))
                .put(p + "order_options_required", text(o, "order_options_required")).put(p + "hide_prices", o.optInt("hide_prices"))
                .put(p + "is_tipping_enabled", text(o, "is_tipping_enabled")).put(p + "worker", worker(o));
        Object avatar = url(o, "avatar_url");
        out.put(p + "avatar_url", avatar == JSONObject.NULL ? "" : avatar);
    }

    /** GET clients/{id}/service/{menu}[/{menu 2}]: tax, charges, options and who is serving, for one or two outlets. */
    static Object service(Req r) throws Exception {
        JSONObject first = outlet(r.p(2));
        // When p(3) is null only the first outlet is described, and no menu_2_ keys are sent.
        JSONObject second = r.p(3) == null ? null : outlet(r.p(3));
        JSONObject out = new JSONObject().put("tax_percentage", ClubServer.state().getJSONObject("club").optDouble("tax_percentage", 0));
        // The discount comes from the calling golfer's record and defaults to 0.
        out.put("discount_percentage", r.golfer.optDouble("discount_percentage", 0));
        describe(out, 1, first);
        if (second != null) describe(out, 2, second);
        String card = str(r.golfer, "stripe_token");
        // stripe_token is sent only when the golfer has a non-empty one; otherwise the key is left
        // out.
        if (card != null && !card.isEmpty()) out.put("stripe_token", card);
        return out;
    }

    /** GET clients/{id}/menu/{menu}: categories with their items and options. */
    static Object menu(Req r) throws Exception {
        return ClubFiles.copy(outlet(r.p(2)).getJSONArray("menu"));
    }

    private static boolean onMenu(JSONObject outlet, int itemId) throws JSONException {
        JSONArray categories = outlet.getJSONArray("menu");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                // An item sent without an id is looked up as -1, so it is found only if a menu
                // item is stored with that id.
                if (items.getJSONObject(j).optInt("client_menu_item_id") == itemId) return true;
            }
        }
        return false;
    }

    /** POST golfers/{id}/order or golfers/{id}/rounds/{round}/order: 409 when the outlet is closed, 400 for items not on its menu. */
    static Object order(Req r) throws Exception {
        JSONObject b = r.json();
        Object roundId = JSONObject.NULL;
        // A pattern with more than one group is the rounds form. The round must belong to the
        // caller, and an order without a round stores JSON null as round_id.
        if (r.m.groupCount() > 1) {
            JSONObject round = need(find("rounds", "id", r.p(2)));
            if (round.optInt("golfer_id") != r.golferId()) throw new Fail(404);
            roundId = round.getInt("id");
        }
        JSONObject outlet = outlet(b.optString("destination"));
        // An outlet that nobody is serving refuses with 409 before the items are checked.
        if (worker(outlet) == 0) throw new Fail(409);
        JSONArray items = b.optJSONArray("items");
        if (items == null || items.length() == 0) throw new Fail(400);
        double subtotal = 0;
        // Every item must be on this outlet's menu, or the whole order gets 400. The subtotal adds
        // each item_price as the client sent it.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!onMenu(outlet, item.optInt("client_menu_item_id", -1))) throw new Fail(400);
            subtotal += item.optDouble("item_price", 0);
        }
        double service2 = b.optDouble("service_2", 0);
        // No amount is recomputed: the total is the subtotal plus the client's tax, gratuity and
        // both service amounts. For example, items of 12.50 and 7.50 with tax 1.60 and gratuity 3
        // give 24.60.
        double total = subtotal + b.optDouble("tax", 0) + b.optDouble("gratuity", 0) + b.optDouble("service", 0) + service2;
        // worker_id is looked up again for the record, and every new order starts with status
        // "received".
        JSONObject order = log("orders", new JSONObject().put("order_id", nextId()).put("golfer_id", r.golferId()).put("round_id", roundId)
                .put("destination", outlet.getString("menu_code")).put("worker_id", worker(outlet)).put("items", items)
                .put("order_options", b.optString("order_options")).put("tax", b.optDouble("tax", 0)).put("gratuity", b.optDouble("gratuity", 0))
                .put("service", b.optDouble("service", 0)).put("service_2", service2).put("subtotal", subtotal).put("total", total).put("status", "received"));
        return new JSONObject().put("order_id", order.getInt("order_id")).put("status", "received").put("total", total);
    }
}
