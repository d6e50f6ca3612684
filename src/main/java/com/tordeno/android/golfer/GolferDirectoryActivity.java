/*
 * Fetches a member or staff directory from a web API and shows it as a sorted list with a letter
 * section on each row, a search box and a detail panel that slides in from the right. onCreate
 * builds the sliding panel, with sliding switched off, and passes the intent extras to
 * loadDirectory. loadDirectory picks a request path and runs a WebRequest whose onPostExecute
 * parses the JSON and sorts it by name. It then fills two lists with one entry per sorted row:
 * contactsFormatted holds the display maps and contacts holds a JSONObject for each row at the
 * same index. DirectoryAdapter binds those maps, shows a header on the first row of each letter
 * and answers fast-scroll section queries. onItemClick maps a tapped row, even from a filtered
 * list, back into contacts through its "index" entry, then fills and opens the panel.
 */
package com.tordeno.android.golfer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GolferDirectoryActivity extends ProgressDialogActivity implements android.widget.AdapterView.OnItemClickListener {
	
    /**
     * Log tag for every call in this class and its inner classes.
     */
    private String TAG = "GolferDirectoryActivity";
    /**
     * Lets the anonymous and inner classes below pass the activity as a Context without a
     * qualified this.
     */
    final GolferDirectoryActivity thisActivity = this;
    /**
     * The comma-split customFieldsOrder, rebuilt for every member row in onPostExecute.
     */
    private String[] customFieldsArray; 
    /**
     * Pieces of one "name~...~..." field entry: index 0 is the field name, and "detail" at index 2
     * keeps the value out of the list row.
     */
    private String[] customFieldsComponents; 
    /**
     * customFieldsOrder with commas turned into hyphens; it forms the last segment of the member
     * request path.
     */
    private String customFieldsPath;
    /**
     * Obtained in onCreate; the image-loading code below fetches its own instance through
     * getServiceObject instead of reading this field.
     */
    CacheManager manager;
    /**
     * Right-hand detail panel, opened by onItemClick and closed first by onBackPressed.
     */
    private SlidingMenu menu;
    /**
     * Set to null in onCreate; the adapter attached to the list is a local of the same name in
     * onPostExecute, and onItemClick reads it back from the list view.
     */
    SimpleAdapter menuAdapter;
    /**
     * One JSONObject per sorted row, in the same order as contactsFormatted; member rows are
     * re-keyed to first_name, last_name, email, phone and so on, while staff rows keep the server
     * object.
     */
    private List<JSONObject> contacts;
    /**
     * Row maps for DirectoryAdapter, with the keys contact_name, contact_custom, section,
     * is_header, avatar_path, raw and index (plus contact_details_custom for members).
     */
    private List<Map<String, String>> contactsFormatted;
    /**
     * Stays true until onPostExecute has built and attached the list once; the error path reads it
     * to decide whether to show the "no contacts" toast.
     */
    boolean initialLoad = true;

    
    /**
     * The intent must carry extras; directory_type selects the directory, while group_filter and
     * custom_fields_order may be absent, in which case getString hands null to loadDirectory.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuAdapter = null;
		menu = null;
		contacts = null;
		contactsFormatted = null;
        setContentView(R.layout.directory_list);
        
        // Any exception while hiding the action bar is swallowed, so setup goes on when there is
        // none.
        try {
        	getSupportActionBar().hide();

        } catch (Exception e) {}
        
        //Get intent information
        Bundle extras = getIntent().getExtras();
        
    	//Setup the CacheManager service object
    	manager = CacheManager.getServiceObject(thisActivity);
		
		//Create the menu and set the layout
		menu = new SlidingMenu(this);
        // The detail views that onItemClick later finds through findViewById live in this
        // directory_detail layout, attached to the activity.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.directory_detail);
        
        //Set sliding menu attributes
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.15f);
        // The panel opens from the right, and the offset resource sets how much of the list stays
        // visible beside it.
        menu.setMode(SlidingMenu.RIGHT);
        // Kept off so a swipe cannot open an empty panel before any row has been tapped;
        // onItemClick switches it on.
        menu.setSlidingEnabled(false);
        
        //Load the directory
        loadDirectory(extras.getString("directory_type"),extras.getString("group_filter"),extras.getString("custom_fields_order"));
    }

    /**
     * Wires the list click listener, shows the progress bar, builds the request callback, then
     * chooses the path and starts the request. An unknown directory_type is logged and the method
     * returns without a request, so the progress bar stays visible.
     */
    private void loadDirectory(String directory_type, String groupFilter, String customFieldsOrder) {
    	final ListView directoryListView = (ListView) findViewById(R.id.directory_listview);
    	directoryListView.setOnItemClickListener(this);
        final ProgressBar progressbar = (ProgressBar) findViewById(R.id.directory_progress);
        progressbar.setVisibility(View.VISIBLE);
        
        //Create an anonymous implementation of WebRequest
        WebRequest request = new WebRequest(GolferDirectoryActivity.this, getString(R.string.api_base_url)) {
        	// Both lists are rebuilt from scratch here, so each result replaces the previous rows
        	// instead of adding to them.
        	@Override
        	public void onPostExecute(String result) {
        		Log.i(TAG, "Result: " + result);
        		try {
        			contactsFormatted = new ArrayList<Map<String, String>>();
        			contacts = new ArrayList<JSONObject>();
        			
        			//Parse the results
			        JSONObject json = new JSONObject(result);
			        // "raw" must be a JSON array of contact objects; a missing key or another type
			        // throws, which reaches the catch at the bottom and finishes the activity.
			        JSONArray contactData = (JSONArray) json.get("raw");
			        
			        //Store the array into a new ArrayList in order to sort
			        ArrayList<JSONObject> contactList = new ArrayList<JSONObject>();
			        // Copied into an ArrayList because a JSONArray cannot be sorted with
			        // Collections.sort.
			        for (int i = 0; i < contactData.length(); i++) {
			        	contactList.add((JSONObject)contactData.get(i));
			        }
			        
			        //Add support for custom directories of golfer member fields
			        ArrayList<JSONObject> customFieldsMapList = new ArrayList<JSONObject>();
			        // The optional "map" array holds objects with "code" and "original_code"; it
			        // is used to find a custom field on a contact when the field is not stored
			        // under its requested name.
			        if (json.has("map"))
		        	{
		        		JSONArray customFieldsMapData = (JSONArray) json.get("map");
			        	for (int i = 0; i < customFieldsMapData.length(); i++) {
			        		customFieldsMapList.add((JSONObject)customFieldsMapData.get(i));
					        Log.d(TAG, "CustomFieldsMapData(i): " + customFieldsMapData.get(i).toString());
			        	}
		        	}
			        
		            // Sort key is last name followed by first name, or the last name alone when
		            // the first name reads as "null"; the compare ignores case. Example: Smith/Ann
		            // gives "SmithAnn" and Smith/Bob gives "SmithBob", so Ann sorts first.
		            Collections.sort(contactList, new Comparator<JSONObject>() {
		            	@Override
		            	public int compare(JSONObject data1, JSONObject data2) {
		            		
		                	int retVal=0;
		                	try {
								String name1; 
								String name2;
								// Members carry short name keys (fn, ln), staff the long ones.
								String fn = directory_type.contentEquals("staff") ? "first_name" : "fn";
								String ln = directory_type.contentEquals("staff") ? "last_name" : "ln";
		                    
								//Sort by last name combined with first name
								if(data1.getString(fn).contentEquals("null"))
		                		{
									name1 = data1.getString(ln);
		                		}else
		                		{
		                			name1 = data1.getString(ln) + data1.getString(fn);
		                		}
		                    
		                    	if(data2.getString(fn).contentEquals("null"))
		                    	{
		                    		name2 = data2.getString(ln);
		                    	}else
		                    	{
		                    		name2 = data2.getString(ln) + data2.getString(fn);
		                    	}
		                    
							retVal = name1.compareToIgnoreCase(name2);
		                    
		                	} catch (JSONException e) {
		                		e.printStackTrace();
		                	}
 		                
		                	// Names that compare equal, and any JSONException, give 0.
		                	return retVal;
		                }
		            });
		        
		            Log.d(TAG, "began adding entries.");
		            // Letter of the previous row; starting at "*" makes the first row a header
		            // whatever its letter.
		            String category = "*";
		            
			        for (int i = 0; i < contactList.size(); i++) {
			        	JSONObject contact = contactList.get(i);
			        	Map<String, String> contactItemHash;
			        	contactItemHash = new HashMap<String, String>();
			        	
			        	if(directory_type.contentEquals("member"))
			        	{
			        		try
			        		{
			        			// A missing id is only logged and the row goes on without
			        			// contact_id; the later getString("id") for contactFinal still
			        			// needs it.
			        			contactItemHash.put("contact_id", contact.getString("id"));
			        		}catch(JSONException e)
			        		{
			        			Log.w(TAG, "Missing golfer_id ignored.");
			        		}
			        		
			        		//Handle custom fields if a sort is provided 
			        		if(customFieldsOrder != null)
			        		{
				        		//Split the custom fields into an array
				        		customFieldsArray = customFieldsOrder.split(",");
				        		// Each entry is either a plain field name or a "name~...~..."
				        		// form. Example order "handicap,club~x~detail": handicap goes to
				        		// both list and details, while club goes to details only.
				        		for(int f = 0; f < customFieldsArray.length; f++)
				        		{
				        			//Deal with any tilde (~) directives
				        			String fieldName = customFieldsArray[f];
				        			// showInDetails is never cleared, so every value found goes
				        			// into contact_details_custom.
				        			Boolean showInList = true;
				        			Boolean showInDetails = true;
				        			
				        			if(customFieldsArray[f].contains("~"))
				        			{
				        				customFieldsComponents = customFieldsArray[f].split("~");
				        				fieldName = customFieldsComponents[0];
				        				
				        				// At least three pieces are needed before index 2 is read,
				        				// so "club~x" stays visible in the list.
				        				if(customFieldsComponents.length > 2 && customFieldsComponents[2].equalsIgnoreCase("detail"))
				        					showInList = false;				       
				        				Log.d(TAG, "customFieldsArray[f]: " + customFieldsArray[f]);
				        			}
				        			
				        			Log.d(TAG, String.format("fieldName: %s", fieldName));
				        			
				        			//Loop through customFieldsMapList to find the corresponding code for the original name.
				        			String correspondingCustomCode = "";
				        			// First entry whose original_code matches the field name,
				        			// ignoring case, wins; an entry without "code" or
				        			// "original_code" throws and ends the whole load.
				        			for(int j=0; j < customFieldsMapList.size(); j++)
				        			{
				        				String customCode = customFieldsMapList.get(j).getString("code");
				        				String originalCode = customFieldsMapList.get(j).getString("original_code");
				        				
				        				Log.d(TAG, String.format("customCode: %s", customCode));
				        				Log.d(TAG, String.format("originalCode: %s", originalCode));
				        				
				        				if(originalCode.equalsIgnoreCase(fieldName))
				        				{
				        					correspondingCustomCode = customCode;
				        					break;
				        				}
				        			}
				        			
				        			Log.d(TAG, String.format("correspondingCustomCode: %s", correspondingCustomCode));
				        			
				        			String customFieldValue = "";
				        			
				        			// The value under the requested name takes precedence; the
				        			// mapped code is read only when that name is absent and a
				        			// mapping was found.
				        			if(contact.has(fieldName)) {
				        				customFieldValue = contact.getString(fieldName);
				        			}else if(!correspondingCustomCode.isEmpty() && contact.has(correspondingCustomCode))
				        			{
				        				customFieldValue = contact.getString(correspondingCustomCode);
				        			}
				        			
				        			// Empty values and JSON nulls add nothing to either text.
				        			if(!customFieldValue.isEmpty() && !customFieldValue.equalsIgnoreCase("null"))
				        			{
				        				if(showInList)
				        				{
				        					// Every value is followed by a newline. Example:
				        					// values "12" and "Gold" in the list give
				        					// "12\nGold\n". The empty and non-empty branches below
				        					// build the same result.
				        					String currentValue = "";
				        					if(contactItemHash.containsKey("contact_custom"))
				        						currentValue = contactItemHash.get("contact_custom");
				        					
				        					if(currentValue.isEmpty())
				        						contactItemHash.put("contact_custom", customFieldValue + "\n");
				        					else
				        						contactItemHash.put("contact_custom", contactItemHash.get("contact_custom") + customFieldValue + "\n");
				        				}
				        				
				        				if(showInDetails)
				        				{
				        					String currentValue = "";
				        					if(contactItemHash.containsKey("contact_details_custom"))
				        						currentValue = contactItemHash.get("contact_details_custom");
				        					
				        					if(currentValue.isEmpty())
				        						contactItemHash.put("contact_details_custom", customFieldValue + "\n");
				        					else
				        						contactItemHash.put("contact_details_custom", contactItemHash.get("contact_details_custom") + customFieldValue + "\n");
		
				        				}
				        			}
				        		}
				        		
			        		}
				        	
        					// Member rows always carry both keys, even as empty strings, because
        					// contactFinal copies them and the adapter binds contact_custom.
        					if(!contactItemHash.containsKey("contact_custom"))
        						contactItemHash.put("contact_custom", "");
        					
        					if(!contactItemHash.containsKey("contact_details_custom"))
        						contactItemHash.put("contact_details_custom", "");
			        	}
			        	else if(directory_type.contentEquals("staff"))
			        	{
			        		// Staff rows take their id from worker_id and their subtitle from
			        		// title; a missing key throws and ends the whole load.
			        		contactItemHash.put("contact_id",contact.getString("worker_id"));
			        		contactItemHash.put("contact_custom",contact.getString("title"));
			        	}
			        	
			        	//Handle member and contact name differences
			        	if(directory_type.contentEquals("member"))
			        	{
			        		//Format each item to be added to the ListView
			        		if(!contact.getString("fn").contentEquals("null"))
			        		{
			        			// Shown as "first last", or the last name alone when the first
			        			// name is null.
			        			contactItemHash.put("contact_name", contact.getString("fn") + " " + contact.getString("ln"));
			        		}else
			        		{
			        			contactItemHash.put("contact_name",contact.getString("ln"));
			        		}

				        	//Handle section assignments
			        		String letter = contact.getString("ln").substring(0, 1).toUpperCase();
				        	contactItemHash.put("section", letter);
				        	contact.put("section", letter);
			        		if(letter.equalsIgnoreCase(category))
			        		{
				        		contactItemHash.put("is_header", "false");
					        	contact.put("is_header", "false");
				        	}else
				        	{
				        		contactItemHash.put("is_header", "true");
				        		contact.put("is_header", "true");
				        		category = letter;
				        	}

			        		//Set the avatar path for an S3 path
			        		if(!contact.getString("a").contentEquals("null"))
				        	{
				        		// A non-null "a" value, the client id and the contact id together
				        		// form the picture URL; otherwise the text "null" is stored, which
				        		// getView and onItemClick treat as no picture.
				        		contactItemHash.put("avatar_path", "https://s3.amazonaws.com/example-bucket/" + contact.getString("a") + "/pictures/"  + ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id) + "_g" + contact.getString("id") + ".jpg");
					        }else
				        	{
				        		contactItemHash.put("avatar_path", contact.getString("a"));
				        	}

			        		// Serialised after section and is_header are added (but before type),
			        		// because DirectoryAdapter reads the section back out of this text.
			        		contactItemHash.put("raw", contact.toString());
			        		// Position in the sorted list, which is also the position in contacts;
			        		// it stays with the map through filtering, so a click can find the
			        		// right contact.
			        		contactItemHash.put("index", String.valueOf(i));
			        		
			        		contact.put("type", directory_type);
			        	}
			        	else if(directory_type.contentEquals("staff"))
			        	{
			        		//Format each item to be added to the ListView
			        		if(!contact.getString("first_name").contentEquals("null"))
			        		{
			        			contactItemHash.put("contact_name", contact.getString("first_name") + " " + contact.getString("last_name"));
			        		}else
			        		{
			        			contactItemHash.put("contact_name",contact.getString("last_name"));	
			        		}
				        	
			        		//Handle section assignments		        		
			        		String letter = contact.getString("last_name").substring(0, 1).toUpperCase();
				        	contactItemHash.put("section", letter);
				        	contact.put("section", letter);
				        	if(letter.equalsIgnoreCase(category))
				        	{
				        		contactItemHash.put("is_header", "false");
					        	contact.put("is_header", "false");
				        	}else
				        	{
				        		contactItemHash.put("is_header", "true");
				        		contact.put("is_header", "true");
				        		category = letter;
				        	}

				        	//Set the avatar path
				        	contactItemHash.put("avatar_path",contact.getString("avatar_path"));
				        	
							contactItemHash.put("raw", contact.toString());
			        		contactItemHash.put("index", String.valueOf(i));
			        		
			        		contact.put("type", directory_type);
			        	}
			        	
			        	contactsFormatted.add(contactItemHash);
			        	
			        	if(directory_type.contentEquals("member"))
			        	{
			        		// Member objects are rebuilt under the keys onItemClick reads; the "e"
			        		// and "p" keys must exist or the load fails.
			        		JSONObject contactFinal = new JSONObject();
			        		contactFinal.put("golfer_id",contact.getString("id"));
			        		contactFinal.put("first_name", contact.getString("fn"));
			        		contactFinal.put("last_name", contact.getString("ln"));
			        		contactFinal.put("email", contact.getString("e"));
			        		contactFinal.put("phone", contact.getString("p"));
			        		contactFinal.put("avatar_path",contactItemHash.get("avatar_path"));
			        		contactFinal.put("contact_custom",contactItemHash.get("contact_custom"));
			        		contactFinal.put("contact_details_custom",contactItemHash.get("contact_details_custom"));
			        		contactFinal.put("type",directory_type);
			        		contacts.add(contactFinal);
			        	}
		        		else
		        		{
		        			// Staff objects are kept as-is; onItemClick reads first_name,
		        			// last_name, phone, email, title, avatar_path and type from them.
		        			contacts.add(contact);
		        		}
			        }

			        //Connect the sectioned adapter to the list view
	        		SimpleAdapter menuAdapter = new DirectoryAdapter
	        			(
        					thisActivity,
        					contactsFormatted, 
    						R.layout.directory_list_item,
    						new String[] {"contact_name", "contact_custom", "section" },
    						new int[] { R.id.contact_name, R.id.contact_custom, R.id.directory_list_header }
						);

	        		// The binder returns false for every view, so SimpleAdapter's own binding
	        		// applies.
	        		menuAdapter.setViewBinder(new DirectoryViewBinder());
			        directoryListView.setAdapter(menuAdapter);
			        
			        //Enable fast-scroll
                    directoryListView.setFastScrollEnabled(true);
			        
                    // Keeps the fast-scroll thumb visible on API 19 and up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    	directoryListView.setFastScrollAlwaysVisible(true);
                    }
                    
                    EditText filter_text = (EditText)findViewById(R.id.directory_search);
                    // A new watcher is added each time a result arrives, and it filters the
                    // adapter built for that result.
                    filter_text.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                            // When user changed the Text

                        	// One character is never filtered for: it shows every row.
                        	menuAdapter.getFilter().filter(cs.length() != 1 ? cs : "");   
                        }

                        @Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                int arg3) {
                        }

                        @Override
						public void afterTextChanged(Editable arg0) {
                        }
                    });
                    
                    // Set only after the list is fully built and attached.
                    initialLoad = false;          
        		}catch(Exception e)
        		{
        			Log.e(TAG, e.toString());
        			// contacts is reset at the top of the try, so a size of 0 means the failure
        			// came before any row was built; the activity finishes in both branches, and
        			// only the first load shows the toast.
        			if(initialLoad == true && contacts.size() == 0)
        			{
        				Toast.makeText(thisActivity, "No contacts Found.  New contacts will appear here.", Toast.LENGTH_LONG).show();
        				finish();
        			}
        			else
        			{
        				finish();
        			}
        		}
        		
        		// Hidden after both success and failure; on failure finish has already been
        		// requested.
        		ProgressBar progressBar = (ProgressBar)findViewById(R.id.directory_progress);
        		progressBar.setVisibility(View.GONE);
        	}
        };
        
        //Prepare the customFieldsPath
        if(customFieldsOrder != null)
        {
	    	// Example: "handicap,club" becomes "handicap-club".
	    	customFieldsPath = customFieldsOrder.replace(",", "-");
	    }
        
        //Handle the request
        String path;
        // Examples with client id C: no filter and no fields give "clients/C/omembers"; group G
        // gives "clients/C/omembers/G"; fields give "clients/C/omembers/G/handicap-club", with
        // groupFilter inserted as given.
        if(directory_type.contentEquals("member"))
        {
        	if(groupFilter == null && customFieldsOrder == null)
        	{
        		path = String.format("clients/%s/omembers",ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));
        	}
        	else if (customFieldsOrder == null)
        	{
        		path = String.format("clients/%s/omembers/%s",ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),groupFilter);
        	}else
        	{
        		path = String.format("clients/%s/omembers/%s/%s",ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),groupFilter,customFieldsPath);
        	}
        }
        else if(directory_type.contentEquals("staff"))
        {
        	// Staff paths ignore customFieldsOrder.
        	if(groupFilter == null)
        	{
        		path = String.format("clients/%s/staff",ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id));
        	}
        	else
        	{
        		path = String.format("clients/%s/staff/%s",ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id),groupFilter);
        	}
        }
        else
        {
        	Log.e(TAG, "Incorrect directory_type: " + directory_type);
        	return;
        }
        
        Log.d(TAG, "Final Path: " + path);
        // Runs asynchronously; the parsed rows appear only once onPostExecute runs.
        request.execute(new String[] { path, "true", "get" });
	}

	//No options menu is shown
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false means no options menu is shown.
		return false;
    }
	
    /**
     * Back closes an open detail panel first and leaves the activity only when the panel is
     * already closed.
     */
    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed Called");
		if (menu.isMenuShowing()) {
			Log.d(TAG, "menu showing, toggling");
			menu.toggle();
		} else {
			Log.d(TAG, "menu not showing, finishing activity");
			finish();
		}
    }

    /**
     * position counts the rows currently shown, which a search may have narrowed, so the contact
     * is found through the row's "index". Example: a search leaves only the 18th sorted row;
     * tapping position 0 reads index "17" and shows contacts.get(17).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
    	@SuppressWarnings("unchecked")
		HashMap<String, String> filteredRowdata = (HashMap<String, String>) adapter.getItem(position);
    	
    	//Hide the keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard raised by the search box so it does not cover the panel.
    	imm.hideSoftInputFromWindow(findViewById(R.id.directory_search).getWindowToken(), 0);
    	
    	//Enable the sliding menu if it is disabled
    	if(!menu.isSlidingEnabled()) menu.setSlidingEnabled(true);

    	//Here you get the modified data item from your adapter.
    	JSONObject contact;

    	try {
    		contact = contacts.get(Integer.parseInt(filteredRowdata.get("index")));
    		ImageView detail_image = (ImageView) findViewById(R.id.contact_detail_image);
    		TextView detail_name = (TextView) findViewById(R.id.contact_detail_name);
    		TextView detail_subtext = (TextView) findViewById(R.id.contact_detail_subtext);
    		TextView detail_custom = (TextView) findViewById(R.id.contact_detail_custom);
    		TextView detail_email = (TextView) findViewById(R.id.contact_detail_email);
    		TextView detail_phone = (TextView) findViewById(R.id.contact_detail_phone);
    		TextView detail_phone_call = (TextView) findViewById(R.id.contact_detail_phone_call);
    		TextView detail_phone_text = (TextView) findViewById(R.id.contact_detail_phone_text);
    		TextView detail_addcontact = (TextView) findViewById(R.id.contact_detail_addcontact);
    		
    		// First and last name go on separate lines.
    		detail_name.setText(contact.getString("first_name") + "\n" + contact.getString("last_name"));
    		    		
    		//Handle the phone number (reformat for US numbers assuming phone includes country code)
    		String phone = contact.getString("phone");
    		if(!phone.isEmpty()){
    			
    			Log.d(TAG, "Phone: " + phone);
    			
    			// Only digits are kept. Example: "+1 (555) 010-9999" becomes "15550109999", 11
    			// digits, so case 11 drops the leading 1 and gives "(555) 010-9999".
    			phone = phone.replaceAll("[^0-9]", "");
    			Log.d(TAG, "Parsed phone: " + phone);
    			Log.d(TAG, String.valueOf(phone.length()));
    			if(!phone.isEmpty()) Log.d(TAG, phone.substring(1));
    			
    			// Formatting by digit count: 7 gives "ddd-dddd"; 10, and 11 after the first digit
    			// is dropped, give "(ddd) ddd-dddd"; 12 to 16 get a leading "+"; every other
    			// length hides the field.
    			switch(phone.length())
    			{
    			case 7:
    				detail_phone.setText(phone.substring(0, 3) + "-" + phone.substring(3, 7));
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 8:
    				detail_phone.setVisibility(View.GONE);
    				break;
    			case 9:
    				detail_phone.setVisibility(View.GONE);
    				break;
    			case 10:
    				detail_phone.setText("(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 10));
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 11:
    				phone = phone.substring(1);
    				detail_phone.setText("(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 10));
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 12:
    				detail_phone.setText("+" + phone);
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 13:
    				detail_phone.setText("+" + phone);
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 14:
    				detail_phone.setText("+" + phone);
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 15:
    				detail_phone.setText("+" + phone);
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			case 16:
    				detail_phone.setText("+" + phone);
    				detail_phone.setVisibility(View.VISIBLE);
    				break;
    			default:
    				detail_phone.setVisibility(View.GONE);
    				break;
    			}

    		}
    		else {
    			detail_phone.setVisibility(View.GONE);
    		}

    		detail_email.setText(contact.getString("email"));
    		
    		//Handle custom subtext
    		if(contact.getString("type").contentEquals("member"))
    		{
	    		detail_custom.setText(contact.getString("contact_details_custom"));
	    	}
    		else if(contact.getString("type").contentEquals("staff"))
    		{
    			detail_subtext.setText(contact.getString("title"));
    		}
    		
    		//Change the text view font colors and visibility if fields are missing
    		if(contact.getString("phone").isEmpty())
    		{
    			detail_phone.setVisibility(View.GONE);
    			detail_phone_call.setVisibility(View.GONE);
    			detail_phone_text.setVisibility(View.GONE);
    		}else
    		{
    			detail_phone.setVisibility(View.GONE);
    			detail_phone_call.setTextColor(Color.WHITE);
    			detail_phone_call.setVisibility(View.VISIBLE);
    			detail_phone_text.setTextColor(Color.WHITE);
    			detail_phone_text.setVisibility(View.VISIBLE);
    		}
    		
    		// The address itself stays in the view's tag for the click listener, while the visible
    		// text becomes "E-mail".
    		if(contact.getString("email").isEmpty())
    		{
    			detail_email.setVisibility(View.GONE);
    		}else
    		{
    			detail_email.setText("E-mail");
    			detail_email.setTextColor(Color.WHITE);
    			detail_email.setVisibility(View.VISIBLE);
    		}
    		
    		//Handle staff directory differences
    		if (contact.getString("type").contentEquals("staff"))
    		{
    			detail_phone_text.setVisibility(View.GONE);
    		}

    		//Image view
    		if(contact.getString("avatar_path") != null && !contact.getString("avatar_path").contentEquals("null"))
    		{
    			Log.d(TAG, "Calling CacheManager for detail view...");
    			detail_image.setImageResource(R.drawable.user_profile_icon);
    			CacheManager manager = CacheManager.getServiceObject(thisActivity);
    			manager.getImage(contact.getString("avatar_path"), detail_image);
    		}
    		else {
    			detail_image.setImageResource(R.drawable.user_profile_icon);
    		}
    		
    		//Handle the click listeners
    		//Call
    		detail_phone_call.setTag(phone);
    	    // Each action reads its target from the view's tag, which is reset on every tap, so
    	    // the listeners always use the current contact.
    	    detail_phone_call.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            String phone = (String) v.getTag();
    	            // ACTION_CALL starts the call directly and does not just open the dialer with
    	            // the number filled in.
    	            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)); //launch dialer
    	            v.getContext().startActivity(intent);
    	        }
    	    });
    	    
    	  //Text message
    		detail_phone_text.setTag(phone);
    	    detail_phone_text.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            String phone = (String) v.getTag();
    	            // Opens a messaging app addressed to the stripped number.
    	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
    	            v.getContext().startActivity(intent);
    	        }
    	    });
    	    
    	 //Email	
    		detail_email.setTag(contact.getString("email"));
    	    detail_email.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            String email = (String) v.getTag();
    	            // Starts a send intent with the address pre-filled as the recipient.
    	            Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/plain");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
    	            v.getContext().startActivity(intent);
    	        }
    	    });
    	    
    	  //Add Contact	
    	    HashMap<String, String> contactinfo = new HashMap<String,String>();
    	    // The contact form gets the phone as stored, not the stripped digits used by the call
    	    // and text actions.
    	    contactinfo.put("name", contact.getString("first_name") + " " + contact.getString("last_name"));
    	    contactinfo.put("email", contact.getString("email"));
    	    contactinfo.put("phone", contact.getString("phone"));
    		detail_addcontact.setTag(contactinfo);
    	    detail_addcontact.setOnClickListener(new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            HashMap<String, String> info = (HashMap<String, String>) v.getTag();
    	            Intent intent = new Intent(Intent.ACTION_INSERT);
    	        	intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    	        	intent.putExtra(ContactsContract.Intents.Insert.NAME, info.get("name"));
    	        	intent.putExtra(ContactsContract.Intents.Insert.PHONE, info.get("phone"));
    	        	intent.putExtra(ContactsContract.Intents.Insert.EMAIL, info.get("email"));
    	            // Opens the system form for a new contact with name, phone and email filled
    	            // in.
    	            startActivityForResult(intent, 1337);
    	        }
    	    });
    	    
    	    //Show the menu
    		menu.showMenu(true);
    	}
    	catch (Exception e) {
    		// Any exception in this method is only logged, and the panel is not shown.
    		Log.e(TAG, e.getMessage());
    	}
    }
    
    /**
     * SimpleAdapter over the row maps; it also implements SectionIndexer to give the fast scroller
     * its letters and to move between letters and row positions.
     */
    public class DirectoryAdapter extends SimpleAdapter implements SectionIndexer {
        List<? extends Map<String, String>> adapterContacts;
        HashMap<String, Integer> mapIndex;
        /**
         * This A-to-Z default is replaced in the constructor by the sorted letters that actually
         * occur.
         */
        String[]  sections = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        
        /**
         * Walking from the last row to the first makes each put overwrite with a smaller index, so
         * each letter ends up mapped to its first row. Example: rows A, A, B give B to 2, then A
         * to 1, then A to 0.
         */
        public DirectoryAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to)
        {
        	super(context, data, resource, from, to);
        	Log.d(TAG, "Constructor started.");
        	this.adapterContacts = data;
	        mapIndex = new LinkedHashMap<String, Integer>();
	        Log.d(TAG, "mapIndex created.");
	        
	        //Walk backwards so each section maps to its first position
	        for (int x = adapterContacts.size()-1; x >= 0; x--){
	        	Log.d(TAG, "adapterContacts.get(x).toString() == " + adapterContacts.get(x).toString());
	        	String ch = null;
				try {
					// The letter comes from the row's raw JSON; a failed parse leaves ch null,
					// which is stored as a null key.
					ch = (new JSONObject(adapterContacts.get(x).get("raw")).getString("section"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	Log.d(TAG, "ch: " +ch);
	        	mapIndex.put(ch, x);
	        }
	        
	        Log.d(TAG, "LinkedHashMap built (mapIndex)");
	        
	        // The map's key order follows the reversed walk, so the letters are sorted before
	        // becoming the sections array.
	        Set<String> sectionLetters = mapIndex.keySet();
	        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
	        Log.d("sectionList", sectionList.toString());
	        Collections.sort(sectionList); 
	        sections = new String[sectionList.size()];
	        sectionList.toArray(sections);
        }
        
	    /**
	     * Relies on the row layout: a LinearLayout whose child 0 is the header TextView and child
	     * 1 a GridLayout whose first child is the avatar ImageView; changing that layout breaks
	     * these casts.
	     */
	    @Override
        public View getView(int position, View convertView, ViewGroup parent) {	    	
	    	//Make the header invisible if it shouldn't be on this item
            LinearLayout mainLayout = (LinearLayout) super.getView(position, convertView, parent);
            TextView header = (TextView)mainLayout.getChildAt(0);
            GridLayout grid = (GridLayout)mainLayout.getChildAt(1);
            String avatar_path = ((HashMap<String, String>) super.getItem(position)).get("avatar_path");
            
            if(((HashMap<String, String>) super.getItem(position)).get("is_header").equalsIgnoreCase("true")){
            	header.setVisibility(View.VISIBLE);
            }else{
            	header.setVisibility(View.GONE);
            }
            
            ImageView avatar_imageview = (ImageView) grid.getChildAt(0);
            // Recycled row views may still show another contact's picture, so every row starts
            // from the placeholder before any thumbnail is requested.
            avatar_imageview.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_icon));

            Log.d(TAG, "avatar path: " + avatar_path);
            
            if(avatar_path != null && !avatar_path.contentEquals("null")) {
            	Log.d(TAG, "Calling CacheManager... avatar_path: " + avatar_path);
            	CacheManager manager = CacheManager.getServiceObject(thisActivity);
        		manager.getThumbnail(avatar_path, avatar_imageview);
            }
            return mainLayout;
        }
        
        /**
         * Scans the rows shown now for the first one whose section index is at least the requested
         * one. Example: sections [A, C, M] and shown rows C, C, M give row 0 for A or C and row 2
         * for M; if no row qualifies, the last row is returned, or 0 for an empty list.
         */
        @Override
		public int getPositionForSection(int section)
        {
        		Log.d(TAG, "get position for section " + section + ": " + String.valueOf(mapIndex.get(sections[section])));
        		// Positions are those of the rows shown now, which a search may have narrowed: the
        		// first row of this section, or of the next one that is shown.
        		for(int i = 0; i < getCount(); i++)
        		{
        			if(getSectionForPosition(i) >= section) return i;
        		}
        		return Math.max(getCount() - 1, 0);
        }
        
        /**
         * Example: "C" in sections [A, C, M] gives 1.
         */
        @Override
		public int getSectionForPosition(int position)
        {
        	Log.d(TAG, "get section for position " + position + ": 0");
        	// Reads the rows shown now, which a search may have narrowed, and returns -1 when the
        	// letter is not among the sections.
        	String sectionChar = ((HashMap<String, String>) getItem(position)).get("section");
        	for(int i = 0; i < sections.length; i++)
        	{
        		if(sections[i].contentEquals(sectionChar))
        		{
        			return i;
        		}
        	}
	       return -1;
       }
        
        /**
         * These letters are the labels the fast scroller displays.
         */
        @Override
		public Object[] getSections() {
        	return sections;
        }
    }
	
    /** No-op SimpleAdapter ViewBinder; binding is left to SimpleAdapter. */
    private class DirectoryViewBinder implements SimpleAdapter.ViewBinder {
    	/* Like an Adapter, setViewValue should return true if it binds the data 
    	 * to the view, or false if no binding occurred.
    	 */
        
    	@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
    		return false;
    	}
    }
}
