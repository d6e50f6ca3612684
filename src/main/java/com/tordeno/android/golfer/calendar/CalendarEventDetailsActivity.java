/*
 * Shows the event held in the static CalendarEvent.currentEvent: its picture, title, location,
 * details and formatted time. The list screen sets that field before starting this activity. When
 * the event allows requests, the button opens CalendarRequestActivity, which reads the same static
 * event.
 */
package com.tordeno.android.golfer.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.calendar.models.CalendarEvent;
import com.tordeno.android.util.CacheManager;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.text.SimpleDateFormat;

public class CalendarEventDetailsActivity extends ProgressDialogActivity {

    CalendarEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_event_details);

        // Read once at creation; later changes to the static field do not affect this screen.
        event = CalendarEvent.currentEvent;

        ImageView imageView = (ImageView)findViewById(R.id.event_image);

        // The literal string "null" counts as no picture, and the image view is then left as the
        // layout defines it.
        if (event.picturePath != null && !event.picturePath.contentEquals("null")) {

            CacheManager manager = CacheManager.getServiceObject(this);
            manager.getImage(event.picturePath, imageView);
        }

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(event.eventName);

        TextView locationTV = (TextView) findViewById(R.id.location_text);
        locationTV.setText(event.eventLocation);

        TextView details = (TextView) findViewById(R.id.details_text);
        details.setText(event.eventDetails);

        TextView time = (TextView) findViewById(R.id.time_text);

        SimpleDateFormat df = new SimpleDateFormat();
        // All-day events include the year, such as "March 5" followed by the year; timed events
        // show "Mar 5 at 2:30 PM" with no year.
        if (event.allDayEvent)
            df.applyPattern("MMMM d, yyyy");
        else
            df.applyPattern("MMM d 'at' h:mm a");

        time.setText(df.format(event.eventDate));

        Button requestBtn = (Button) findViewById(R.id.request_btn);
        if (event.allowRequests)
            requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(CalendarEventDetailsActivity.this, CalendarRequestActivity.class);
                startActivity(i);
            }
        });
        else {
            // GONE also removes the button's space from the layout.
            requestBtn.setVisibility(View.GONE);
        }
    }
}
