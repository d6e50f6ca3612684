/*
 * Shows one calendar's events as dots on a month grid and as a list below it, using the
 * "calendar_id" and "title" extras of the launching intent. onCreate looks up the views in
 * setupCalendar, then getEvents fetches the events for the id. The fetch callback stores them in
 * allEvents, redraws the dots and lists the current month. Day clicks, month scrolls and the Today
 * button filter allEvents through getEventsForDate and refill the adapter from currentEvents.
 * Tapping a row or its request button puts the event in the static CalendarEvent.currentEvent
 * before starting the next screen, which reads it from there.
 */
package com.tordeno.android.golfer.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.CalendarDayEvent;
import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.calendar.models.CalendarEvent;
import com.tordeno.android.util.CacheManager;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarActivity extends ProgressDialogActivity {

    private static final String TAG = "Calendar Activity";
    CompactCalendarView calendarView;
    ListView eventListView;
    CalEventAdapter eventAdapter;
    TextView monthTv;
    TextView noEventsView;
    TextView eventsLoadingView;
    /**
     * Last event tapped in the list; it is also copied into CalendarEvent.currentEvent for the
     * details screen.
     */
    CalendarEvent eventRegistering;
    ProgressBar progressBar;
    /**
     * Events now listed. getView and the item click both index into this list, so it must hold the
     * same entries, in the same order, as the adapter.
     */
    ArrayList<CalendarEvent> currentEvents = new ArrayList<CalendarEvent>();
    /**
     * Every event fetched for calendarId. The day and month filters and the grid dots all read from
     * this list.
     */
    ArrayList<CalendarEvent> allEvents = new ArrayList<CalendarEvent>();

    String calendarId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // getExtras() returns null when the intent has no extras, so the launcher must supply
        // "calendar_id" and "title".
        calendarId = getIntent().getExtras().getString("calendar_id");
        // setupCalendar must run before getEvents, because the fetch callback uses the adapter,
        // grid and labels that setupCalendar looks up.
        setupCalendar();
        getEvents();

        TextView title = (TextView)findViewById(R.id.titleText);
        title.setText(getIntent().getExtras().getString("title"));

        progressBar = (ProgressBar)findViewById(R.id.scroll_progress);
        progressBar.setVisibility(View.INVISIBLE);

        Button todayBtn = (Button)findViewById(R.id.todayBtn);
        // Moves the grid to today, updates the month label and lists only today's events.
        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.setCurrentDate(new Date());
                try {
                    monthTv.setText(getMonth(new Date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                loadEventsForDate(Calendar.getInstance().getTime(), "day");
            }
        });
    }

    private ArrayList<Date> getSevenDaysAfterDate(Date date){
        Calendar calDate = Calendar.getInstance();
        ArrayList<Date> dates = new ArrayList<Date>();

        for (int i = 0; i < 7; i++){
            dates.add(calDate.getTime());
            calDate.add(Calendar.DATE, 1);
        }

        return dates;
    }

    private ArrayList<Date> getMonthAfterDate(Date date){
        Calendar calDate = Calendar.getInstance();
        ArrayList<Date> dates = new ArrayList<Date>();

        for (int i = 0; i < 30; i++){
            dates.add(calDate.getTime());
            calDate.add(Calendar.DATE, 1);
        }

        return dates;
    }

    private void setupCalendar(){
        calendarView = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        noEventsView = (TextView) findViewById(R.id.noEvents_view);

        eventsLoadingView = (TextView) findViewById(R.id.eventsLoading_view);
        eventsLoadingView.setVisibility(View.VISIBLE);

        noEventsView.setVisibility(View.INVISIBLE);

        calendarView.drawSmallIndicatorForEvents(true);
        calendarView.setListener(calListener);
        calendarView.setShouldShowMondayAsFirstDay(false);
        calendarView.setUseThreeLetterAbbreviation(true);

        monthTv = (TextView) findViewById(R.id.monthText);

        try {
            monthTv.setText(getMonth(Calendar.getInstance().getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        eventListView = (ListView) findViewById(R.id.list);
        // The adapter is built on the initial empty list, and later loads clear and refill it
        // rather than replacing it.
        eventAdapter = new CalEventAdapter(this, currentEvents);
        eventListView.setAdapter(eventAdapter);
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                eventRegistering = currentEvents.get(i);
                // The details screen reads the event from this static field in its onCreate, so it
                // is set before startActivity.
                CalendarEvent.currentEvent = eventRegistering;
                Intent intent = new Intent(CalendarActivity.this, CalendarEventDetailsActivity.class);
                startActivity(intent);
            }
        });

        // allEvents is still empty here, so the grid has no dots until the fetch callback calls
        // reloadCalendar again.
        reloadCalendar();
    }

    /**
     * currentEvents is reassigned before the adapter is refilled, so getView and the item click
     * index the new matches. The no-events label shows only when nothing matches.
     */
    private void loadEventsForDate(Date dateClicked, String matchOnDatePart){
        eventsLoadingView.setVisibility(View.VISIBLE);

        currentEvents = getEventsForDate(dateClicked, matchOnDatePart);
        eventAdapter.clear();
        eventAdapter.addAll(currentEvents);

        if (currentEvents.size() == 0){
            eventsLoadingView.setVisibility(View.INVISIBLE);
            noEventsView.setVisibility(View.VISIBLE);
        }else {
            eventsLoadingView.setVisibility(View.INVISIBLE);
            noEventsView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadEventsForDate(Date dateClicked, String matchOnDatePart, ArrayList<CalendarEvent> currentEvents){

        eventAdapter.clear();
        eventAdapter.addAll(currentEvents);
        eventAdapter.notifyDataSetChanged();

        if (currentEvents.size() == 0){
            noEventsView.setVisibility(View.VISIBLE);
        }else
            noEventsView.setVisibility(View.INVISIBLE);
    }


    /**
     * Keeps each event whose date formats to the same string as searchDate under the chosen
     * pattern. For "month", an event on the 2nd and a search on the 20th of the same month give
     * the same year-month string, so the event matches. Any unknown part falls back to matching on
     * the day. Both dates are formatted in the default time zone.
     */
    private ArrayList<CalendarEvent> getEventsForDate(Date searchDate, String matchOnDatePart){
        ArrayList<CalendarEvent> eventsForDate = new ArrayList<CalendarEvent>();

        for (CalendarEvent event : allEvents){

            SimpleDateFormat fmt = new SimpleDateFormat();
            switch (matchOnDatePart){
                case "month":
                    fmt.applyPattern("yyyyMM");
                    break;
                case "year":
                    fmt.applyPattern("yyyy");
                    break;
                case "day":
                default:
                    fmt.applyPattern("yyyyMMdd");
                    break;

            }

            if (fmt.format(event.eventDate).equals(fmt.format(searchDate))){
                eventsForDate.add(event);
            }
        }

        return eventsForDate;
    }

    /**
     * Returns the full month name in the default locale, such as "March" for any day in March.
     */
    private static String getMonth(Date date) throws ParseException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new SimpleDateFormat("MMMM").format(cal.getTime());
    }

    public class CalEventAdapter extends ArrayAdapter<CalendarEvent> {
        public CalEventAdapter(Context context, ArrayList<CalendarEvent> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reads currentEvents by position. loadEventsForDate keeps it in step with the
            // adapter, and onMonthScroll empties the adapter, so no rows are bound while the two
            // differ.
            final CalendarEvent event = currentEvents.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(CalendarActivity.this).inflate(R.layout.listview_item_calendar, parent, false);
            }


            TextView tvName = (TextView) convertView.findViewById(R.id.nameTV);
            TextView tvDate = (TextView) convertView.findViewById(R.id.dateTV);

            tvName.setText(event.eventName);

            SimpleDateFormat df = new SimpleDateFormat();
            // All-day events show month and day, such as "March 5"; timed events add the time,
            // such as "Mar 5 at 2:30 PM".
            if (event.allDayEvent)
                df.applyPattern("MMMM d");
            else
                df.applyPattern("MMM d 'at' h:mm a");

            tvDate.setText(df.format(event.eventDate));

            ImageView eventImageView = (ImageView) convertView.findViewById(R.id.event_image);
            // Resets the icon first, so a recycled row does not keep the previous event's picture
            // while a thumbnail loads or when this event has none.
            eventImageView.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_icon));

            Log.d(TAG, "picture path: " + event.picturePath);

            // The literal string "null" is treated the same as a missing path.
            if (event.picturePath != null && !event.picturePath.contentEquals("null")) {

                CacheManager manager = CacheManager.getServiceObject(CalendarActivity.this);
                manager.getThumbnail(event.picturePath, eventImageView);
            }

            Button requestReservation = (Button)convertView.findViewById(R.id.request_btn);
            // INVISIBLE keeps the button's space in the row. The listener is set again on each
            // bind so that it captures this row's event.
            if (!event.allowRequests){
                requestReservation.setVisibility(View.INVISIBLE);
            }
            else{
                requestReservation.setVisibility(View.VISIBLE);
                requestReservation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CalendarEvent.currentEvent = event;
                        Intent i = new Intent(CalendarActivity.this, CalendarRequestActivity.class);
                        startActivity(i);
                    }
                });
            }

            return convertView;
        }
    }

    CompactCalendarView.CompactCalendarViewListener calListener = new CompactCalendarView.CompactCalendarViewListener() {
        @Override
        public void onDayClick(Date dateClicked) {

            loadEventsForDate(dateClicked, "day");
            // Highlights the clicked day; onMonthScroll clears the highlight again.
            calendarView.setCurrentSelectedDayBackgroundColor(Color.parseColor("#CEE9F2"));
        }

        @Override
        public void onMonthScroll(final Date firstDayOfNewMonth) {

            noEventsView.setVisibility(View.INVISIBLE);
            calendarView.setCurrentSelectedDayBackgroundColor(calendarView.getDrawingCacheBackgroundColor());

            SimpleDateFormat df = new SimpleDateFormat("MMMM");
            try {
                monthTv.setText(df.format(firstDayOfNewMonth));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Empties the list at once, so the old month's rows are gone while the loading label
            // shows.
            eventAdapter.clear();
            eventAdapter.notifyDataSetChanged();
            eventsLoadingView.setVisibility(View.VISIBLE);

            // Load the new month's events after a short delay so the loading label is shown
            CalendarActivity.this.calendarView.postDelayed(new Runnable() {
                // postDelayed runs this on the view's UI thread after 300 ms, so it can update
                // views directly.
                @Override
                public void run() {
                    loadEventsForDate(firstDayOfNewMonth, "month");
                    eventsLoadingView.setVisibility(View.INVISIBLE);

                }
            }, 300);
        }
    };

    /**
     * Redraws the grid dots from allEvents. Old dots are removed first so events from an earlier
     * fetch do not stay. One entry is then added per event, so a day with three events gets three
     * entries.
     */
    private void reloadCalendar(){

        calendarView.removeAllEvents();

        ArrayList<CalendarDayEvent> calendarDayEvents = new ArrayList<>();

        for (CalendarEvent event : allEvents){

            CalendarDayEvent dayEvent = new CalendarDayEvent(event.eventDate.getTime(), Color.parseColor("#4172AA"));
            calendarDayEvents.add(dayEvent);
        }

        calendarView.addEvents(calendarDayEvents);
    }

    private void getEvents(){

        // The list and the dots change only inside this callback, once the events for calendarId
        // arrive.
        CalendarEvent.getEventsForId(calendarId, this, new CalendarEvent.GetEventsCallback() {
            @Override
            public void callback(ArrayList<CalendarEvent> events) {
                allEvents = events;
                currentEvents = events;

                reloadCalendar();

                // After a fetch, the list shows the whole current month, not only today.
                loadEventsForDate(new Date(), "month");
            }
        });
    }

}
