/*
 * Shows a searchable, sectioned list of directory entries fetched from the web API for the
 * directory code passed in the launching intent, and slides in a detail panel for the tapped
 * entry. onCreate builds a right-side SlidingMenu with sliding turned off, then calls
 * loadDirectory. The request callback in loadDirectory parses the JSON into two parallel lists:
 * entriesFormatted feeds the adapter and entries feeds the detail view, linked by an "index" key
 * in each row. DirectoryAdapter binds rows, shows a header where the section changes and supplies
 * the fast-scroll section index, while a text watcher filters it. onItemClick maps the filtered
 * row back through "index", fills the detail panel and opens it, and back closes the panel before
 * leaving the screen.
 */
package com.tordeno.android.golfer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.CacheManager;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlexDirectoryActivity extends ProgressDialogActivity implements AdapterView.OnItemClickListener {
	
	private String TAG = "FlexDirectoryActivity";
	/**
	 * One map per entry in server order, with each value a string and absent JSON fields stored as
	 * ""; this list is the adapter's data source.
	 */
	private List<Map<String, String>> entriesFormatted;
	/**
	 * JSON copies of the same entries at the same positions; onItemClick reaches them by the
	 * stored "index", because adapter positions shift once a search narrows the rows.
	 */
	private List<JSONObject> entries;
	/**
	 * Lets the anonymous request, watcher and adapter code refer to the activity, where a bare
	 * this would mean the inner object.
	 */
	final FlexDirectoryActivity thisActivity = this;
	CacheManager manager;
	private SlidingMenu menu;
	SimpleAdapter menuAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        menuAdapter = null;
        menu = null;
        entries = null;
        entriesFormatted = null;
        
        setContentView(R.layout.flex_directory_list);
        
        try {
        	getSupportActionBar().hide();
        } catch (Exception e) {
        	// Nothing we can do really.
        }
        
        final Bundle extras = getIntent().getExtras();
        
        manager = CacheManager.getServiceObject(thisActivity);
        
        menu = new SlidingMenu(this);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // The detail layout lives in the sliding panel, and onItemClick finds its views through
        // this activity's findViewById.
        menu.setMenu(R.layout.flex_directory_detail);
        // customize the SlidingMenu
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.15f);
        menu.setMode(SlidingMenu.RIGHT);
        // Sliding stays off until the first row tap turns it on, so an empty panel can't be
        // dragged open.
        menu.setSlidingEnabled(false);
                
        // Load the initial Directory.
        loadDirectory(extras.getString("directory_code"));
    }
	
	/**
	 * Stays true until one load parses fully; together with an empty entries list, it makes the
	 * error handler show a toast before closing.
	 */
	boolean initialLoad = true;
	
	/**
	 * Starts an asynchronous fetch and returns at once; all parsing and list setup happen in
	 * onPostExecute once the reply arrives.
	 */
	private void loadDirectory(final String directory_code) {
		final ListView directoryListView = (ListView) findViewById(R.id.flex_directory_list);
		directoryListView.setOnItemClickListener(this);
		
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.directory_progress);
    	progressBar.setVisibility(View.VISIBLE);
		
    	WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
			@Override
			public void onPostExecute(String result) {
				Log.i(TAG, "Result: " + result);
				try {
					// Both lists are replaced, not appended to, so each load starts from zero
					// entries.
					entriesFormatted = new ArrayList<Map<String, String>>();
					entries = new ArrayList<JSONObject>();
					
					JSONObject json = new JSONObject(result);
					// A missing or non-array "entries" value throws here and ends in the catch
					// below, which closes the activity.
					JSONArray directoryData = (JSONArray) json.get("entries");
			    	
					List<JSONObject> entryList = new ArrayList<JSONObject>();
					
					int i;
					
					for (i=0; i<directoryData.length(); i++) {
						entryList.add((JSONObject)directoryData.get(i));
					}
					
					Log.d(TAG, "began adding entries.");
					
					// A sentinel section, so the first entry is a header unless its own section
					// equals "*" ignoring case.
					String previousSection = "*";
					
					for (i=0; i<entryList.size(); i++) {
		    			JSONObject entry = entryList.get(i);
		    			Map<String, String> entryItemHash = new HashMap<String, String>();
		    			JSONObject entryFinal = new JSONObject();
		    			entryItemHash.put("entry_id", entry.getString("entry_id"));
		    			// Position in the full, unfiltered list; onItemClick uses it to reach
		    			// entries after a search has narrowed the rows.
		    			entryItemHash.put("index", String.valueOf(i));
		    			
		    			// Each optional field falls back to "" when it is absent or JSON null, so
		    			// later getString calls on entryFinal and the adapter bindings find a
		    			// value.
		    			if (!entry.isNull("image_path")) {
		    				entryItemHash.put("image_path", entry.getString("image_path"));
		    			} else {
		    				entryItemHash.put("image_path", "");
		    			}
		    			
		    			if (!entry.isNull("entry_title")) {
		    				entryItemHash.put("entry_title", entry.getString("entry_title"));
		    			} else {
		    				entryItemHash.put("entry_title", "");
		    			}
		    			
		    			if (!entry.isNull("entry_sub_1")) {
		    				entryItemHash.put("entry_sub_1", entry.getString("entry_sub_1"));
		    			} else {
		    				entryItemHash.put("entry_sub_1", "");
		    			}
		    			
		    			if (!entry.isNull("entry_sub_2")) {
		    				entryItemHash.put("entry_sub_2", entry.getString("entry_sub_2"));
		    			} else {
		    				entryItemHash.put("entry_sub_2", "");
		    			}
		    			
		    			if (!entry.isNull("entry_sub_3")) {
		    				entryItemHash.put("entry_sub_3", entry.getString("entry_sub_3"));
		    			} else {
		    				entryItemHash.put("entry_sub_3", "");
		    			}
		    			
		    			if (!entry.isNull("detail_title")) {
		    				entryItemHash.put("detail_title", entry.getString("detail_title"));
		    			} else {
		    				entryItemHash.put("detail_title", "");
		    			}
		    			
		    			if (!entry.isNull("detail_sub_1")) {
		    				entryItemHash.put("detail_sub_1", entry.getString("detail_sub_1"));
		    			} else {
		    				entryItemHash.put("detail_sub_1", "");
		    			}
		    			
		    			if (!entry.isNull("detail_sub_2")) {
		    				entryItemHash.put("detail_sub_2", entry.getString("detail_sub_2"));
		    			} else {
		    				entryItemHash.put("detail_sub_2", "");
		    			}
		    			
		    			if (!entry.isNull("detail_sub_3")) {
		    				entryItemHash.put("detail_sub_3", entry.getString("detail_sub_3"));
		    			} else {
		    				entryItemHash.put("detail_sub_3", "");
		    			}
		    			
		    			if (!entry.isNull("detail_full_1")) {
		    				entryItemHash.put("detail_full_1", entry.getString("detail_full_1"));
		    			} else {
		    				entryItemHash.put("detail_full_1", "");
		    			}
		    			
		    			if (!entry.isNull("detail_full_2")) {
		    				entryItemHash.put("detail_full_2", entry.getString("detail_full_2"));
		    			} else {
		    				entryItemHash.put("detail_full_2", "");
		    			}
		    			
		    			if (!entry.isNull("detail_body")) {
		    				entryItemHash.put("detail_body", entry.getString("detail_body"));
		    			} else {
		    				entryItemHash.put("detail_body", "");
		    			}
		    			
		    			// Unlike the fields above, section is required: a missing one throws and
		    			// abandons the whole load.
		    			entryItemHash.put("section", entry.getString("section"));
		    			
		    			// The map and entryFinal are added before is_header is set, but the lists
		    			// hold these same objects, so the flag still reaches both.
		    			entriesFormatted.add(entryItemHash);
		    			entryFinal.put("entry_id", entryItemHash.get("entry_id"));
		    			entryFinal.put("image_path", entryItemHash.get("image_path"));
		    			entryFinal.put("entry_title", entryItemHash.get("entry_title"));
		    			entryFinal.put("entry_sub_1", entryItemHash.get("entry_sub_1"));
		    			entryFinal.put("entry_sub_2", entryItemHash.get("entry_sub_2"));
		    			entryFinal.put("entry_sub_3", entryItemHash.get("entry_sub_3"));
		    			entryFinal.put("detail_title", entryItemHash.get("detail_title"));
		    			entryFinal.put("detail_sub_1", entryItemHash.get("detail_sub_1"));
		    			entryFinal.put("detail_sub_2", entryItemHash.get("detail_sub_2"));
		    			entryFinal.put("detail_sub_3", entryItemHash.get("detail_sub_3"));
		    			entryFinal.put("detail_full_1", entryItemHash.get("detail_full_1"));
		    			entryFinal.put("detail_full_2", entryItemHash.get("detail_full_2"));
		    			entryFinal.put("detail_body", entryItemHash.get("detail_body"));
		    			entryFinal.put("section", entryItemHash.get("section"));
		    			entries.add(entryFinal);
		    			
		    			// A header starts each run of equal sections, compared ignoring case:
		    			// sections A, a, B give true, false, true, because "a" matches the A
		    			// before it.
		    			if (previousSection.equalsIgnoreCase(entry.getString("section"))) {
		    				entryItemHash.put("is_header", "false");
		    				entryFinal.put("is_header", "false");
		    			} else {
		    				entryItemHash.put("is_header", "true");
		    				entryFinal.put("is_header", "true");
		    				previousSection = entry.getString("section");
		    			}
		    		}
					
					// Only the five keys below are bound; "section" fills the header TextView, and
					// getView decides whether that header is visible.
					final SimpleAdapter menuAdapter = new DirectoryAdapter(
						thisActivity,
						entriesFormatted,
						R.layout.flex_directory_list_item,
						new String[] {"entry_title", "entry_sub_1", "entry_sub_2", "entry_sub_3", "section"},
						new int[] {
							R.id.entry_title,
							R.id.entry_sub_1,
							R.id.entry_sub_2,
							R.id.entry_sub_3,
							R.id.directory_list_header
						}
					);
					
					// The binder returns false for every view, so SimpleAdapter's default text
					// binding applies to all of them.
					menuAdapter.setViewBinder(new DirectoryViewBinder());
					directoryListView.setAdapter(menuAdapter);
		    		
		    		// Fast scroll reads its labels and jump positions from DirectoryAdapter's
		    		// SectionIndexer methods.
		    		directoryListView.setFastScrollEnabled(true);
		    		
		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    			directoryListView.setFastScrollAlwaysVisible(true);
		    		}
		    		
		    		EditText filter_text = (EditText) findViewById(R.id.directory_search);
		    		
		    		filter_text.addTextChangedListener(new TextWatcher() {
				        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				        	// One character, like no characters, filters with an empty prefix,
				        	// which shows every row again.
				        	if (cs.length() == 1) {
				        		menuAdapter.getFilter().filter(""); // never filter for just one character because of potential inaccurately displayed section header / overlay.
				        	} else {
				        		menuAdapter.getFilter().filter(cs);
				        	}
				        }
				        
				        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				        	// nothing
				        }
				        
				        public void afterTextChanged(Editable arg0) {
				        	// nothing
				        }

				    });
					
					initialLoad = false;
				} catch( Exception e ) {
					// Any failure while parsing or binding lands here and closes the activity. The
					// toast appears only on the first load when no entry was stored, such as a
					// reply without an "entries" array.
					Log.e(TAG,e.toString());
										
				    if (initialLoad && entries.size() == 0) {
				    	Toast.makeText(thisActivity,"No entries Found. New entries will appear here.",Toast.LENGTH_LONG).show();

				    	finish();
					} else {
						finish();
					}
				}
				
				// Runs after both paths, so the spinner hides even when the activity is finishing.
				ProgressBar progressBar = (ProgressBar)findViewById(R.id.directory_progress);
				progressBar.setVisibility(View.GONE);
			}
		};
		
		// The path has the form flex/<client id>/directory/<code>, with the client id read from
		// ApplicationPS under "PacesetterClientID".
		String path = String.format(
			"flex/%s/directory/%s",
			ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),
			directory_code
		);
    	
		Log.d(TAG, "Final Path: " + path);
		request.execute(new String[] {path, "true", "get"});
	}
	
	/**
	 * Adds fast-scroll section indexing to SimpleAdapter. The section names are fixed at
	 * construction from the full data, but positions are looked up in whatever rows the filter
	 * currently shows.
	 */
	public class DirectoryAdapter extends SimpleAdapter implements SectionIndexer  {

		/**
		 * Maps each section name to its first row in the full list; the key order is only used to
		 * build sections.
		 */
		HashMap<String, Integer> mapIndex;
		String[] sections;
		List<? extends Map<String, String>> adapterEntries;

		public DirectoryAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			Log.d(TAG, "Constructor started.");
			adapterEntries = data;
			mapIndex = new LinkedHashMap<String, Integer>();

			Log.d(TAG, "mapIndex created.");
			
			// Walking from the end leaves each section mapped to its lowest position, the first
			// row of that section. Keys keep the order of their first put, the section at the end
			// of the list first, so the section list is reversed into list order below.
			for (int x = adapterEntries.size()-1; x >=0 ; x--) {
				Log.d(TAG, "adapterEntries.get(x).toString() == " + adapterEntries.get(x).toString());
				String section = null;
				try {
					JSONObject newEntry = new JSONObject(adapterEntries.get(x));
					section = newEntry.getString("section");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, "ch: " + section);
				
				// HashMap will prevent duplicates
				mapIndex.put(section, x);
			}

			Log.d(TAG, "LinkedHashMap built (mapIndex)");

			// Rows with sections A, A, B: walking back puts B→2, A→1, then A→0, the keys stay [B,
			// A], and reversing gives sections [A, B]. A section that returns later, as in A, B,
			// A, is ordered by its last run: [B, A].
			Set<String> sectionHeaders = mapIndex.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(
					sectionHeaders);
			Collections.reverse(sectionList);
			Log.d("sectionList", sectionList.toString());
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Expects the row's first child to be the header TextView and its second a GridLayout
			// whose first child is the avatar ImageView; any other layout fails these casts.
			final LinearLayout mainLayout = (LinearLayout) super.getView(position, convertView, parent);
			TextView header = (TextView) mainLayout.getChildAt(0);
			GridLayout grid = (GridLayout) mainLayout.getChildAt(1);
			
			String image_path = ((HashMap<String,String>)super.getItem(position)).get("image_path");
			
			// is_header only controls visibility; the header's text is the section that
			// SimpleAdapter already bound.
			if (((HashMap<String,String>)super.getItem(position)).get("is_header").equalsIgnoreCase("true")) {
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
			}
			
            final ImageView avatar_imageview = (ImageView) grid.getChildAt(0);
            
            // Reset to the placeholder first, because convertView may be a recycled row still
            // showing another entry's picture.
            avatar_imageview.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_icon));
                        
            Log.d(TAG, "image path: " + image_path);
            
            if (image_path != null && !image_path.contentEquals("null") ) {
                Log.d(TAG, "Calling CacheManager... image_path: " + image_path);
                CacheManager manager = CacheManager.getServiceObject(thisActivity);
            	manager.getThumbnail(image_path, avatar_imageview);
            }			
			return mainLayout;
		}

		/**
		 * Sections [A, B, C] with a search leaving rows A, C: asking for section 1 skips row 0
		 * (section 0) and returns row 1, whose section index is 2.
		 */
		public int getPositionForSection(int section) {
			Log.d(TAG ,"get position for section " + section + ": " + String.valueOf(mapIndex.get(sections[section])));
			// Positions are those of the rows shown now, which a search may have narrowed: the first
			// row of this section, or of the next one that is shown.
			for (int i = 0; i < getCount(); i++) {
				if (getSectionForPosition(i) >= section) {
					return i;
				}
			}
			// No shown row reaches the section, so this returns the last row, or 0 when the list
			// is empty.
			return Math.max(getCount() - 1, 0);
		}

		public int getSectionForPosition(int position) {
			Log.d(TAG, "get section for position " + position + ": 0");
			// Reads the rows shown now, which a search may have narrowed. Matching here is exact,
			// while header rows are decided ignoring case. A section not found in sections gives -1.
			String sectionChar = ((HashMap<String,String>) getItem(position)).get("section");

			for (int i = 0; i < sections.length; i++) {			
				if (sections[i].contentEquals(sectionChar)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Fast scroll shows these strings as its overlay labels, in list order.
		 */
		public Object[] getSections() {
			return sections;
		}
	}
	
	private class DirectoryViewBinder implements SimpleAdapter.ViewBinder {
		  @Override
		  public boolean setViewValue(View view, Object data, String textRepresentation) {
		    return false;
		  }
		}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
	}
	
	@Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed Called");
        // Back first closes an open detail panel, and only a second press leaves the screen.
        if (menu.isMenuShowing()) {
        	Log.d(TAG, "menu showing, toggling");
        	menu.toggle();
        } else {
        	Log.d(TAG, "menu not showing, finishing activity");
        	finish();
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> filteredRowdata = (HashMap<String, String>) ((SimpleAdapter) parent.getAdapter()).getItem(position);

		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard opened by the search box so it doesn't cover the detail panel.
			imm.hideSoftInputFromWindow(findViewById(R.id.directory_search).getWindowToken(), 0);
		
		
		if (!menu.isSlidingEnabled()) {
			menu.setSlidingEnabled(true);
		} 
		
		try {
			// The stored "index" turns the filtered row back into its place in the full list.
			JSONObject entry = entries.get(Integer.parseInt(filteredRowdata.get("index")));
			ImageView detail_image = (ImageView) findViewById(R.id.detail_image);
			TextView detail_title = (TextView) findViewById(R.id.detail_title);
			TextView detail_sub_1 = (TextView) findViewById(R.id.detail_sub_1);
			TextView detail_sub_2 = (TextView) findViewById(R.id.detail_sub_2);
			TextView detail_sub_3 = (TextView) findViewById(R.id.detail_sub_3);
			TextView detail_full_1 = (TextView) findViewById(R.id.detail_full_1);
			TextView detail_full_2 = (TextView) findViewById(R.id.detail_full_2);
			TextView detail_body = (TextView) findViewById(R.id.detail_body);

        	if (entry.getString("image_path") != null && !entry.getString("image_path").contentEquals("null")) {
        		Log.d(TAG, "Calling CacheManager for detail view...");
	    		// The placeholder is shown until CacheManager loads the full image into the same
	    		// view.
	    		detail_image.setImageResource(R.drawable.user_profile_icon);
	      		CacheManager manager = CacheManager.getServiceObject(thisActivity);
	      		manager.getImage(entry.getString("image_path"), detail_image);
	      	} else {
	      		detail_image.setImageResource(R.drawable.user_profile_icon);
	      	}

        	detail_title.setText(entry.getString("detail_title"));
        	detail_sub_1.setText(entry.getString("detail_sub_1"));
        	detail_sub_2.setText(entry.getString("detail_sub_2"));
        	detail_sub_3.setText(entry.getString("detail_sub_3"));
        	detail_full_1.setText(entry.getString("detail_full_1"));
        	detail_full_2.setText(entry.getString("detail_full_2"));
        	detail_body.setText(entry.getString("detail_body"));

        	// Opens the panel with animation only after every field is filled; a JSON failure
        	// above is logged, and this call then skips opening the panel.
        	menu.showMenu(true);
        } catch(Exception e) {
        	Log.e(TAG, e.getMessage());
        }
		
	}

}
