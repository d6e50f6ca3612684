/*
 * Fetches the client's organizations from the web API and shows each one as a row whose name,
 * image and description come from the response, so the golfer can expand a row and then call, get
 * directions or switch into that entry. onCreate builds the image cache, then getExperiences sets
 * the row click handler and starts a web request. When that request completes, the response is
 * parsed into experienceItemsFormatted and bound through a SimpleAdapter. Row images go through
 * ExperienceItemViewBinder, which serves them from bitmapCache or starts a DownloadImageTask that
 * fills the cache. The call, directions and launch handlers map a tapped button back to its index
 * in experienceItemsFormatted, so that list must be filled before any of them runs.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.util.WebRequest;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperiencePickerActivity extends Activity {

    private List<JSONObject> experienceItems;
    /**
     * One map per response entry, in response order; it is both the adapter's data and the lookup
     * that call, directions and launch index by row position.
     */
    private List<Map<String,String>> experienceItemsFormatted;
    SimpleAdapter experiencesAdapter;
    /**
     * With LruCache's default entry size of one, this cache holds at most ten bitmaps keyed by
     * image URL, evicting the least recently used.
     */
    private LruCache<String, Bitmap>  bitmapCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hiding the action bar is best effort; getActionBar returns null when the theme has none,
        // and the exception is swallowed so the screen still loads.
        try{
            getActionBar().hide();
        } catch (Exception ex) {
        }


        setContentView(R.layout.activity_experience_picker);

        bitmapCache = new LruCache<String, Bitmap>(10);

        getExperiences();
    }

    private void getExperiences(){

        final ListView experiencesListView = (ListView) findViewById(R.id.experience_listview);
        experiencesListView.setFastScrollEnabled(true);
        experiencesListView.setScrollingCacheEnabled(true);

        //Listener for item click to handle expander.
        experiencesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collapses the visible rows first so only the tapped row stays expanded;
                // getChildAt counts only visible children, so indexes past them give null and are
                // skipped.
                for (int i=0; i<experiencesAdapter.getCount(); i++)
                {
                    View row = experiencesListView.getChildAt(i);
                    if (row != null){
                        row.findViewById(R.id.experience_expanded_layout).setVisibility(View.GONE);
                    }
                }

                View expandedLayoutContainer = view.findViewById(R.id.experience_expanded_layout);
                expandedLayoutContainer.setVisibility(View.VISIBLE);

                int listHeight = experiencesListView.getHeight();
                int expandedHeight = expandedLayoutContainer.getHeight();

                // Places the tapped row so its expanded section is centred on the upper quarter of
                // the list, e.g. a list 800 px high with a 200 px section gives an offset of 200 -
                // 100 = 100 px from the top.
                experiencesListView.setSelectionFromTop(position, listHeight/4 - expandedHeight / 2);

            }

        });

        // Kept so the anonymous WebRequest subclass can pass the activity as the adapter's
        // context, since this inside it names the request.
        final ExperiencePickerActivity activity = this;

        WebRequest request = new WebRequest(this, getString(R.string.api_base_url)){


            @Override
            public void onPostExecute(String result){

                Log.i("Result:", result);

                try {

                    // The list is rebuilt on each response; any missing key makes getString throw,
                    // which ends the parse in the catch below before an adapter is set.
                    experienceItemsFormatted = new ArrayList<Map<String, String>>();

                    JSONArray experiences = new JSONArray(result);
                    Map<String, String> experience_formatted = new HashMap<String, String>();

                    for(int i=0; i<experiences.length(); i++){

                        JSONObject experience = experiences.getJSONObject(i);

                        // A fresh map per entry is needed because the list stores references;
                        // reusing one map would make every row show the last entry.
                        experience_formatted = new HashMap<String, String>();

                        experience_formatted.put("experience_name", experience.getString("experience_name"));
                        experience_formatted.put("experience_image", experience.getString("experience_image"));
                        experience_formatted.put("experience_description", experience.getString("experience_description"));

                        // These fields are not shown in the row but are read later by call,
                        // directions and launch.
                        experience_formatted.put("organization_code", experience.getString("organization_code"));
                        experience_formatted.put("organization_phone",experience.getString("organization_phone"));
                        experience_formatted.put("organization_address", experience.getString("organization_address"));
                        experience_formatted.put("organization_code", experience.getString("organization_code"));
                        experience_formatted.put("test_settings_json", experience.getString("test_settings_json"));
                        experience_formatted.put("prod_settings_json", experience.getString("prod_settings_json"));


                       experienceItemsFormatted.add(experience_formatted);
                    }

                    // Only three keys are bound, each mapped to the view ID at the same index in
                    // the second array.
                    experiencesAdapter = new SimpleAdapter(activity,
                            experienceItemsFormatted,
                            R.layout.experience_list_item,
                            new String[] { "experience_name", "experience_image", "experience_description" },
                            new int[] { R.id.experience_name, R.id.experience_image, R.id.experience_description });

                    experiencesAdapter.setViewBinder(new ExperienceItemViewBinder());

                    experiencesListView.setAdapter(experiencesAdapter);

                } catch (Exception ex){
                    Log.e("ExperiencePicker", ex.getMessage());
                    Log.e("ExperiencePicker", "Response: " + this.responseCode);
                }
            }
        };

        // With a client ID of 42 the request path is clients/42/organizations.
        String path = String.format("clients/%s/organizations", ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));
        Log.d("ExperiencePicker", "Final path: " + path);
        request.execute(new String[]{path, "true", "get"});
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        String imageUrl;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Runs off the UI thread; a failure to open or decode the URL is logged and yields null,
         * which onPostExecute treats as no image.
         */
        protected Bitmap doInBackground(String... urls) {
             imageUrl = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(imageUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed download or decode gives null, which LruCache does not take.
            if (result != null) {
                bitmapCache.put(imageUrl, result);
            }
            // A recycled view bound to another image since this download began keeps that one.
            if (imageUrl.equals(imageView.getTag())) {
                imageView.setImageBitmap(result);
            }
        }
    }

    private class ExperienceItemViewBinder implements SimpleAdapter.ViewBinder{

        /**
         * SimpleAdapter calls this for each bound view; returning true marks the view handled,
         * while false lets the adapter apply its default binding, as for the text views here.
         */
        public boolean setViewValue(View view, Object data, String textRepresentation){

            boolean returnValue = false;

            // The old drawable is cleared first, so a recycled row does not show the previous
            // item's image while a download runs. The view is tagged with the URL it now shows.
            if (view.getId() == R.id.experience_image){

                ((ImageView)view).setImageDrawable(null);
                view.setTag(textRepresentation);

                // A cache hit shows the bitmap at once; on a miss the download starts, and the tag
                // set above decides later whether its result still belongs to this view.
                if (bitmapCache.get(textRepresentation) == null){
                    new DownloadImageTask((ImageView) view).execute(textRepresentation);
                } else {
                    ((ImageView)view).setImageBitmap(bitmapCache.get(textRepresentation));
                }
                returnValue = true;


                // The image's grandparent is taken to be the row layout; hiding its expanded
                // section here makes a recycled row come back collapsed, whichever row it showed
                // before.
                LinearLayout parent = (LinearLayout)view.getParent().getParent();

                parent.findViewById(R.id.experience_expanded_layout).setVisibility(View.GONE);
            }

            return  returnValue;
        }
    }

    /**
     * Dials the organization phone of the row holding the tapped button; getPositionForView
     * returns the row index, which matches experienceItemsFormatted because the adapter was built
     * from that list in order.
     */
    public void call(View button){
        ListView experiencesListView = (ListView) findViewById(R.id.experience_listview);
        int itemPosition     = experiencesListView.getPositionForView(button);
        Map<String,String> experienceJSON = experienceItemsFormatted.get(itemPosition);

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + experienceJSON.get("organization_phone")));

        startActivity(callIntent);
    }

    public void directions(View button){
        ListView experiencesListView = (ListView) findViewById(R.id.experience_listview);
        int itemPosition     = experiencesListView.getPositionForView(button);
        Map<String,String>  experienceJSON = experienceItemsFormatted.get(itemPosition);

        // The address is percent-encoded so spaces and symbols survive in the query, e.g. 1 Main
        // St becomes daddr=1%20Main%20St.
        String urlAddress = "http://maps.google.com/maps?daddr=" + Uri.encode(experienceJSON.get("organization_address"));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));

        startActivity(mapIntent);
    }

    /**
     * Switches the app into the tapped row's organization by storing its settings JSON and
     * organization code in ApplicationPS, then closes this screen.
     */
    public void launch(View button){
        ListView experiencesListView = (ListView) findViewById(R.id.experience_listview);
        int itemPosition     = experiencesListView.getPositionForView(button);
        Map<String,String>  experienceJSON = experienceItemsFormatted.get(itemPosition);

        // Any exception skips the remaining steps, yet finish still runs; if the settings JSON
        // fails to parse, the organization code and groups stay as they were.
        try{
            // Debug builds take the row's test settings, others its production settings.
            if(ApplicationPS.getInstance().debugEnabled) {
                ApplicationPS.getInstance().experienceConfig = new JSONObject(experienceJSON.get("test_settings_json"));
            }
            else {
                ApplicationPS.getInstance().experienceConfig = new JSONObject(experienceJSON.get("prod_settings_json"));
            }

            // The "|old|" segment is the organization in use until now (the golfer's own, or an
            // experience launched before), as exitexperience swaps back the current one.
            String previousOrganization = ApplicationPS.getInstance().currentOrganizationCode;
            // Example for the group swap below: groups |A|B| with previous code A and new code C
            // become |C|B|; String.replace changes every match, and a code not wrapped in pipes is
            // left alone.
            ApplicationPS.getInstance().currentOrganizationCode = experienceJSON.get("organization_code");

            SecurePreferences prefs = new SecurePreferences(this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);

            //Golfer group check...
            ApplicationPS.getInstance().currentGolferGroups =  ApplicationPS.getInstance().currentGolferGroups.replace("|" +  previousOrganization + "|", "|" + experienceJSON.get("organization_code") + "|");

            // Sent through the local broadcast manager, so only receivers in this app that
            // registered for HideMenu get it.
            Intent activityIntent = new Intent("HideMenu");
            LocalBroadcastManager.getInstance(this).sendBroadcast(activityIntent);

        } catch (Exception ex){
            //ignore
        }

        finish();
    }
 }
