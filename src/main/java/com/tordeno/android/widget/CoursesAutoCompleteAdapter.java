/*
 * Backs a course-name autocomplete field with two parallel lists: display names in resultList and
 * the matching JSON objects in rawResults, aligned by position. Its Filter searches the server by
 * name near myLocation when the typed text is not exactly a home course. Otherwise it rebuilds the
 * list from the homeCourses table. The filter's worker builds new lists, and publishResults swaps
 * both fields in together and then notifies the view. The nested CoursesAutoCompleteTextView
 * filters even on empty text and opens the dropdown on focus and on click.
 */
package com.tordeno.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tordeno.android.golfer.R;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private static final String TAG = "RoundProfileActivity";
	
	private ArrayList<String> resultList;
	private ArrayList<JSONObject> rawResults;
	private Context context;
    private Location myLocation;
    /**
     * Field initializers run after the ArrayAdapter constructor, so getContext() already returns
     * the given context; each row holds the name at [0] and the ID at [1].
     */
    private String[][] homeCourses = Common.getCourses(getContext());
	
    public static class CoursesAutoCompleteTextView extends AutoCompleteTextView implements View.OnClickListener {
		public CoursesAutoCompleteTextView(Context context) {
			super(context);
		}
		
		public CoursesAutoCompleteTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public CoursesAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		@Override
		public boolean enoughToFilter() {
			return true;
		}

		/**
		 * The first focus change, gained or lost, filters but always closes the dropdown; later
		 * gains of focus open it.
		 */
		boolean initialLoad = true;
		@Override
		protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			Log.d(TAG, "focused? " + focused);
			// Starts the adapter's filter with the current text; its results arrive later through
			// publishResults.
			if (focused) performFiltering(getText(), 0);
			else dismissDropDown();
			if (initialLoad) {
				dismissDropDown();
				initialLoad = false;
			} else {
				if (focused) showDropDown();
			}
		}

		@Override
		public void onClick(View view) {
			Log.d(TAG, "onClick: view==" + view.toString());
			// Class names are compared as strings, so only views of exactly this class, not
			// subclasses, get the keyboard and dropdown.
			if (view.getClass().toString().contentEquals(CoursesAutoCompleteTextView.class.toString())) {
				Log.d(TAG, "Showing dropdown and input.");
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, 0);
				performFiltering(getText(), 0);
				showDropDown();
			}
		}
	}
	
	public CoursesAutoCompleteAdapter(Context context, int textViewResourceID, Location myLocation) {
		super(context, textViewResourceID);
		this.context = context;
		this.myLocation = myLocation;
		
		resultList = new ArrayList<String>();
		rawResults = new ArrayList<JSONObject>();
		
		// Seeds both lists so rows exist before any filtering; a course whose name or ID fails to
		// store is skipped in both lists, keeping them aligned.
		for (int i = 0; i < homeCourses.length; i++) {
        	String[] course = homeCourses[i];
			
        	JSONObject homeCourse = new JSONObject();
        	try {
				homeCourse.put("course_name", course[0]);
				homeCourse.put("course_id", course[1]);
				// Home-course objects carry short_code "yes"; server results keep only the fields
				// the response has.
				homeCourse.put("short_code", "yes");
				
				resultList.add(homeCourse.getString("course_name"));
				rawResults.add(homeCourse);
			} catch (Exception e) {
				Log.e(TAG, "Issue with setting initial home courses");
			}
		}
        
        Log.d(TAG, "resultList size: " + resultList.size() + " rawResults size: " + rawResults.size());
	}

	@Override
	public int getCount() {
		// Counts resultList rather than ArrayAdapter's own items, so the superclass list plays no
		// part in what is shown.
		return resultList.size();
	}

	@Override
	public String getItem(int position) {
		return resultList.get(position);
	}
	
	/**
	 * Same position as getItem; this object also holds the course_id for the picked name.
	 */
	public JSONObject getRawItem(int position) {
		return rawResults.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			public void allResults() {
				// Runs the null-query branch on the calling thread and publishes it, giving the
				// home-course list.
				publishResults(null, performFiltering(null));
			}

			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults filterResults = new FilterResults();
				// New lists, not the shown ones: publishResults swaps them in on the UI thread.
				ArrayList<String> resultList;
				ArrayList<JSONObject> rawResults = new ArrayList<JSONObject>();
				
				boolean userPickedHomeCourse = false;
				// An exact, case-sensitive match with a home-course name sends the text to the
				// home-course branch instead of a search.
				for (int i = 0; i < homeCourses.length; i++) {
					if (charSequence != null && homeCourses[i][0].contentEquals(charSequence)) {
						userPickedHomeCourse = true;
					}
				}
				if (charSequence != null && charSequence.length() > 0 && !userPickedHomeCourse) {
					// autocomplete fills the local rawResults in step with the names it returns;
					// "Pine" with a location set queries the server, but with myLocation null it
					// gives the home courses.
					resultList = autocomplete(charSequence.toString(), rawResults);
					filterResults.values = new Object[] {resultList, rawResults};
					filterResults.count = resultList.size();
				} else {
					resultList = new ArrayList<String>();
					rawResults = new ArrayList<JSONObject>();
					
					for(int i = 0; i < homeCourses.length; i++) {
			        	String[] course = homeCourses[i];
						
			        	JSONObject homeCourse = new JSONObject();
			        	try {
							homeCourse.put("course_name", course[0]);
							homeCourse.put("course_id", course[1]);
							homeCourse.put("short_code", "yes");
							
							resultList.add(homeCourse.getString("course_name"));
							rawResults.add(homeCourse);
						} catch (JSONException e) {
							Log.e(TAG, "Something that should never happen... just happened.");
							e.printStackTrace();
						}
					}
					
					filterResults.values = new Object[] {resultList, rawResults};
					filterResults.count = resultList.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// values is [names, objects]; both fields are replaced together so getItem and
				// getRawItem keep matching positions.
				if (filterResults != null && filterResults.values != null) {
					resultList = (ArrayList<String>) ((Object[]) filterResults.values)[0];
					rawResults = (ArrayList<JSONObject>) ((Object[]) filterResults.values)[1];
				}
				// A count of 0, or no results at all, invalidates the data set instead of
				// reporting a change.
				if (filterResults != null && filterResults.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return initView(position, convertView);
	}

	private View initView(int position, View convertView) {
		// Reuses a recycled row when given one; otherwise it inflates a single-line row with no
		// parent.
		if (convertView == null)
			convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);

		TextView tvText1 = (TextView) convertView.findViewById(android.R.id.text1);
		Log.d(TAG, "Rawresults size: " + rawResults.size());
		Log.d(TAG, "convertView: " + convertView.toString());
        Log.d(TAG, "tvText1: " + tvText1.toString());
		// An empty rawResults is refilled with the home courses by setDefaults before the position
		// is looked up.
		if (rawResults.size() == 0) setDefaults();
		
		try {
			String courseName = getRawItem(position).getString("course_name");
			tvText1.setText(courseName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
	
	public void showDropDown() {
		if (resultList == null || resultList.size() < 1) {
			Log.d(TAG, "No results to show.");
		}
		// The row is freshly inflated for position 0.
		View convertView = getDropDownView(0, null, null);
		convertView.setVisibility(View.VISIBLE);
	}
	
	public void hideDropDown() {
		// Works like showDropDown but sets GONE, on its own freshly inflated row.
		View convertView = getDropDownView(0, null, null);
		convertView.setVisibility(View.GONE);
	}
	
	public Location getLocation() {
		return myLocation;
	}
	
	public void setLocation(Location myLocation) {
		// Only later filter runs use the new location; rows already shown are kept.
		this.myLocation = myLocation;
	}
	
	public void setDefaults() {
    	// clear() empties ArrayAdapter's own list, which getCount and getItem don't read; the home
    	// courses are appended to resultList and rawResults as they stand.
    	this.clear();
		for (int i = 0; i < homeCourses.length; i++) {
        	String[] course = homeCourses[i];
			
        	JSONObject homeCourse = new JSONObject();
        	try {
				homeCourse.put("course_name", course[0]);
				homeCourse.put("course_id", course[1]);
				homeCourse.put("short_code", "yes");
				
				resultList.add(homeCourse.getString("course_name"));
				rawResults.add(homeCourse);
			} catch (JSONException e) {
				Log.e(TAG, "Something that should never happen... just happened.");
				e.printStackTrace();
			}
		}
	}

	private ArrayList<String> autocomplete(String input, ArrayList<JSONObject> rawResults) {
		// Without a location, or with empty input, the result falls back to the home courses. The
		// local resultList below and the rawResults parameter, filled with the matching objects,
		// shadow the fields.
		if (myLocation != null && input.length() != 0) {
			WebRequest webRequest = new WebRequest(context, context.getString(R.string.api_base_url));
			// Input "Oak Hill" at 40.5, -74.2 gives
			// courses/search?by=name&q=Oak%20Hill&lat=40.5&lng=-74.2, since %s formats a double
			// with Double.toString.
			String requestString = String.format("courses/search?by=name&q=%s&lat=%s&lng=%s", Uri.encode(input), myLocation.getLatitude(), myLocation.getLongitude());
			Log.d(TAG, requestString);
			// Runs the signed GET inline on the filter's worker thread; an error code leaves "",
			// which fails to parse below, giving no rows.
			String courses = webRequest.executeSynchronous(requestString, "true", "get");
			Log.d(TAG, "Response: " + courses);
			rawResults.ensureCapacity(courses.length());
			
			ArrayList<String> results = new ArrayList<String>();
			try {
				JSONArray jsonResults = new JSONArray(courses);
				for (int i = 0; i < jsonResults.length(); i++) {
					JSONObject aResult = jsonResults.getJSONObject(i);
					results.add(aResult.getString("course_name"));
					// Each name is read before either list grows, so an element without
					// course_name stops parsing with both lists still aligned.
					rawResults.add(aResult);
				}
			} catch (JSONException e) {
				// not a JSON array; keep what was parsed
			}

			return results;
		}
		
		ArrayList<String> resultList = new ArrayList<String>();
		// In the home-course fallback, the caller's list is emptied first so the names and objects
		// start aligned.
		rawResults.clear();
		
		for(int i = 0; i < homeCourses.length; i++) {
        	String[] course = homeCourses[i];
			
        	JSONObject homeCourse = new JSONObject();
        	try {
				homeCourse.put("course_name", course[0]);
				homeCourse.put("course_id", course[1]);
				homeCourse.put("short_code", "yes");
				
				resultList.add(homeCourse.getString("course_name"));
				rawResults.add(homeCourse);
			} catch (JSONException e) {
				Log.e(TAG, "Something that should never happen... just happened.");
				e.printStackTrace();
			}
		}
		
		return resultList;
	}
}
