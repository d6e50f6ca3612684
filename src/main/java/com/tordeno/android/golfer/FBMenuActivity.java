/*
 * Shows a priced menu loaded from the web API as a scrolling list and builds a cart of ordered
 * items that it hands to FBShoppingCartActivity. onCreate copies pricing and ordering settings
 * from the launching intent and calls loadMenu, whose request callback flattens the sections into
 * two parallel lists, display maps for the SimpleAdapter and raw JSON items, both indexed by list
 * position. Tapping a row collapses the other visible rows and opens that row's option spinners
 * and comment box, and addItem, the row's button handler, prices the choices and appends a JSON
 * object to cartItems. The action bar opens the cart screen with the settings and serialized cart,
 * and its result either closes this screen as well or replaces the cart.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.WebRequest;
import com.tordeno.android.widget.ListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBMenuActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	final String TAG = "FBMenuActivity";
	/**
	 * Read in onCreate through ApplicationPS.getStringJ with R.string.client_id; loadMenu makes
	 * the same call again when it builds the request path.
	 */
	private String clientID;
	/**
	 * Round id from the intent, or -1 when the extra is absent; it is passed on unchanged to the
	 * cart screen.
	 */
	private int roundID;
	/**
	 * Menu code from the intent; it is the last segment of the menu request path and is also sent
	 * to the cart screen.
	 */
	private String menuCode;
	/**
	 * Percentage discount: loadMenu rewrites every item price with it when it is above 0, so 0
	 * leaves prices as the server sent them.
	 */
	private double discount;
	/**
	 * Tax and both service charges are only read from the intent, logged and forwarded to the cart
	 * screen; nothing in this activity applies them.
	 */
	private double tax;
	private double serviceCharge;
	private String serviceChargeName;
	private String serviceChargeType;
	private double serviceCharge2;
	private String serviceCharge2Name;
	private String serviceCharge2Type;

	/**
	 * Both flags come from the intent and are forwarded to the cart screen; hidePrices also
	 * chooses which SimpleAdapter binding loadMenu uses.
	 */
	private boolean tippingEnabled;
	private boolean hidePrices;

	/**
	 * The order option settings are carried from the intent to the cart screen untouched.
	 */
	private String orderOptions;
	private String orderOptionsLabel;
	private boolean orderOptionsRequired;

	private String courseID;
	/**
	 * Display maps built by loadMenu, one per list row, with keys section_name, name, description,
	 * price and menu_item_id; addItem reads the base price from here.
	 */
	private List<Map<String,String>> menuItemsFormatted;
	/**
	 * Raw JSON items in the same order as menuItemsFormatted, so one list position indexes both;
	 * onItemClick reads each item's options from here.
	 */
	private List<JSONObject> menuItems;
	
	/**
	 * Cart as a JSON array of objects with menu_item_id, name, price and description. It starts
	 * empty, grows in addItem, is replaced in onActivityResult and is sent as a string to the cart
	 * screen.
	 */
	private JSONArray cartItems;
	
	/**
	 * Set by loadMenu's callback; until the request returns, the list has no adapter.
	 */
	SimpleAdapter menuAdapter;
	
	/**
	 * The position of the clicked menu item
	 */
	private int currentDropdown = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fbmenu);
		
	    getSupportActionBar().show();
	    // Missing extras read as 0.0, false or null, so an absent key means no discount, no
	    // charges, tipping off and prices shown.
	    Bundle extras = getIntent().getExtras();
	    roundID = extras.getInt("round_id",-1);
	    clientID = ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id);
	    menuCode = extras.getString("menu_code");
	    discount = extras.getDouble("discount");
	    tax = extras.getDouble("tax");
	    serviceCharge = extras.getDouble("service_charge");
	    serviceChargeName = extras.getString("service_charge_name");
	    serviceChargeType = extras.getString("service_charge_type");
	    orderOptions = extras.getString("order_options");
	    orderOptionsLabel = extras.getString("order_options_label");
	    orderOptionsRequired = extras.getBoolean("order_options_required");
	    serviceCharge2 = extras.getDouble("service_charge_2");
	    serviceCharge2Name = extras.getString("service_charge_name_2");
	    serviceCharge2Type = extras.getString("service_charge_type_2");
	    
	    tippingEnabled = extras.getBoolean("tipping_enabled");
	    hidePrices = extras.getBoolean("hide_prices");
	    Log.d(TAG,"tax="+tax);
	    // The cart starts empty before loadMenu starts the request; the menu itself arrives later
	    // in the request callback.
	    this.cartItems = new JSONArray();
	    loadMenu();
	}

	/**
	 * Handler for Add Item button
	 * @param view The clicked button
	 */
	public void addItem(View view) {
		// The list position is taken from the clicked button's view and indexes menuItemsFormatted
		// as built in loadMenu.
		ListView menuListView = (ListView) findViewById(R.id.fbmenu_listview);
	    int pos = menuListView.getPositionForView(view);
	    Map<String,String> menuItemHash = menuItemsFormatted.get(pos);
	    
	    // The row layout is two levels above the clicked button
	    LinearLayout current = (LinearLayout)view.getParent().getParent();
	    
	    TextView menu_item_id = (TextView)current.findViewById(R.id.fbmenu_menu_item_id);
	    TextView item_name = (TextView)current.findViewById(R.id.fbmenu_item_name);
	    EditText item_comments = (EditText)current.findViewById(R.id.fbmenu_item_comments);
	    
	    Spinner option1 = (Spinner)current.findViewById(R.id.fbmenu_option_1);
	    Spinner option2 = (Spinner)current.findViewById(R.id.fbmenu_option_2);
	    Spinner option3 = (Spinner)current.findViewById(R.id.fbmenu_option_3);
	    Spinner option4 = (Spinner)current.findViewById(R.id.fbmenu_option_4);
	    View item_description_add_container = current.findViewById(R.id.fbmenu_item_description_add_container);
	    
	    // The id is parsed from the row's TextView bound to menu_item_id, while the base price
	    // comes from the map, not the view, so it is present and already discounted even when
	    // hidePrices leaves the price unbound.
	    int menu_item_id_int = Integer.valueOf(menu_item_id.getText().toString());
	    String item_name_string = item_name.getText().toString();
	    double item_price_dbl = Double.valueOf(menuItemHash.get("price"));
	    
	    StringBuilder item_description = new StringBuilder();

	    // Each visible spinner adds "name: choice" to the description and its surcharge to the
	    // price. Positions line up with FBSpinnerAdapter's arrays, 0 being the "Pick ..." prompt
	    // and 1..n the values. For example, a base of 9.00 with Size at position 2, "Large (+
	    // $1.50)", gives 10.50 and "Size: Large (+ $1.50)".
	    if (option1.getVisibility() == View.VISIBLE) {
	    	int option_index = option1.getSelectedItemPosition();
	    	if (option_index == 0) {
	    		// User didn't pick anything
	    		option_index = 1;
	    	}
	    	item_description.append(((FBSpinnerAdapter)option1.getAdapter()).name);
	    	item_description.append(": ");
	    	item_description.append(option1.getItemAtPosition(option_index).toString());
	    	item_price_dbl += ((FBSpinnerAdapter)option1.getAdapter()).getPrice(option_index);
	    }
	    // Options two to four repeat the same steps, each led by a comma separator.
	    if (option2.getVisibility() == View.VISIBLE) {
	    	int option_index = option2.getSelectedItemPosition();
	    	if (option_index == 0) {
	    		option_index = 1;
	    	}
	    	item_description.append(", ");
	    	item_description.append(((FBSpinnerAdapter)option2.getAdapter()).name);
	    	item_description.append(": ");
	    	item_description.append(option2.getItemAtPosition(option_index).toString());
	    	item_price_dbl += ((FBSpinnerAdapter)option2.getAdapter()).getPrice(option_index);
	    }
	    if (option3.getVisibility() == View.VISIBLE) {
	    	int option_index = option3.getSelectedItemPosition();
	    	if (option_index == 0) {
	    		option_index = 1;
	    	}
	    	item_description.append(", ");
	    	item_description.append(((FBSpinnerAdapter)option3.getAdapter()).name);
	    	item_description.append(": ");
	    	item_description.append(option3.getItemAtPosition(option_index).toString());
	    	item_price_dbl += ((FBSpinnerAdapter)option3.getAdapter()).getPrice(option_index);
	    }
	    if (option4.getVisibility() == View.VISIBLE) {
	    	int option_index = option4.getSelectedItemPosition();
	    	if (option_index == 0) {
	    		option_index = 1;
	    	}
	    	item_description.append(", ");
	    	item_description.append(((FBSpinnerAdapter)option4.getAdapter()).name);
	    	item_description.append(": ");
	    	item_description.append(option4.getItemAtPosition(option_index).toString());
	    	item_price_dbl += ((FBSpinnerAdapter)option4.getAdapter()).getPrice(option_index);
	    }
	    
	    // Comments come after the options, with a comma only when some text precedes them.
	    if (item_comments.getText().length() > 0) {
	    	if (item_description.length() > 0) {
		    	item_description.append(", ");
	    	}
	    	item_description.append("Comments: "+item_comments.getText());
	    }
	    Log.d(TAG,"Description: "+item_description);
	    
	    // The JSON puts can throw, so building and appending sit inside the try; on failure the
	    // item is only logged and the cart is unchanged.
	    try {
	    	JSONObject cartItem = new JSONObject();
	    	cartItem.put("menu_item_id", menu_item_id_int);
	    	cartItem.put("name", item_name_string);
	    	cartItem.put("price", item_price_dbl);
	    	cartItem.put("description", item_description.toString());

	    	// Appended at the end with no duplicate check: adding the same choice twice gives two
	    	// cart entries.
	    	this.cartItems.put(cartItem);
	    	
	    	// The row closes after a successful add; the comment text is left in its box.
	    	option1.setVisibility(View.GONE);
	    	option2.setVisibility(View.GONE);
	    	option3.setVisibility(View.GONE);
	    	option4.setVisibility(View.GONE);
	    	item_description_add_container.setVisibility(View.GONE);
	    	
	    } catch (Exception e) {
	    	Log.e(TAG,e.getMessage());
	    }
	}
	
	/**
	 * Load the menu for the selected course
	 */
	private void loadMenu() {
		final FBMenuActivity activity = this;
		final ListView menuListView = (ListView)findViewById(R.id.fbmenu_listview);
		menuListView.setOnItemClickListener(this);
		// Any scroll state change, including the start of a drag, hides the soft keyboard opened
		// for a comment box.
		menuListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			
		});
		// The callback receives the response body and rebuilds both item lists from scratch, so a
		// later load would replace them rather than extend them.
		WebRequest loadMenu = new WebRequest(this, this.getString(R.string.api_base_url)) {
			@Override
			public void onPostExecute(String result) {
			    Log.i("Result:", result); 
			    try {
			    	menuItemsFormatted = new ArrayList<Map<String,String>>();
				    menuItems = new ArrayList<JSONObject>();
					// The response must be a JSON array of sections, each with category_name and
					// an items array; a missing key throws into the catch, and the list then gets
					// no adapter.
					JSONArray sections = new JSONArray(result);
					for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
						JSONObject section = sections.getJSONObject(sectionIndex);
						JSONArray items = section.getJSONArray("items");
						for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
							JSONObject item = items.getJSONObject(itemIndex);
							// The discount is a percentage, and it replaces the item's price with
							// a two-decimal string with a decimal point whatever the device's locale,
							// which addItem parses back. For example, 12.00 with a discount of 25
							// becomes 12*(1-0.25) = "9.00". Prices added to the cart are therefore
							// already discounted.
							if (discount > 0) {
								item.put("item_price", String.format(Locale.US, "%.2f", (item.getDouble("item_price")*(1-(discount/100)))));
							}
							Map<String,String> menuItemHash = new HashMap<String, String>();
							// Only the first item of each section carries the category name; the
							// rest get "hidden", which MenuItemViewBinder turns into a gone
							// header, so each section shows one header above its first row.
							menuItemHash.put("section_name", itemIndex != 0 ? "hidden" : section.getString("category_name"));
							menuItemHash.put("name",item.getString("item_name"));
							menuItemHash.put("description", item.getString("item_description"));
							menuItemHash.put("price", item.getString("item_price"));
							menuItemHash.put("menu_item_id", item.getString("client_menu_item_id"));
							menuItemsFormatted.add(menuItemHash);
							// Both lists gain one entry per item in the same order, keeping the
							// position match that addItem and onItemClick rely on.
							menuItems.add(item);
						}
					}
					// With hidePrices the price key is left out of the binding, so the price view
					// is never filled; the price stays in the map for addItem.
					if (hidePrices) {
						menuAdapter = new SimpleAdapter(activity,menuItemsFormatted, R.layout.fbmenu_item, 
							new String[] { "section_name", "name", "description", "menu_item_id" },
							new int[] { R.id.fbmenu_item_section_header, R.id.fbmenu_item_name, R.id.fbmenu_item_description, R.id.fbmenu_menu_item_id } );
					} else {
						menuAdapter = new SimpleAdapter(activity,menuItemsFormatted, R.layout.fbmenu_item, 
								new String[] { "section_name", "name", "description", "price", "menu_item_id" },
								new int[] { R.id.fbmenu_item_section_header, R.id.fbmenu_item_name, R.id.fbmenu_item_description, R.id.fbmenu_item_price, R.id.fbmenu_menu_item_id } );
					}
					// The binder handles only the section header and resets the row's option views
					// there; other views keep SimpleAdapter's default binding.
					menuAdapter.setViewBinder(new MenuItemViewBinder());
					menuListView.setAdapter(menuAdapter);
				} catch (Exception e) {
					Log.e(TAG,e.getMessage());
					Log.e(TAG, "Response: "+this.responseCode);
				}
			}
		};
		// For example, client id 42 and menu code X give the path clients/42/menu/X.
		String path = String.format("clients/%s/menu/%s", ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id), menuCode);
		Log.d(TAG,"Final path: "+path);
		loadMenu.execute(path, "true", "get");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from the cart screen passes RESULT_OK on to this activity's caller and
		// finishes this screen too.
		if (resultCode == Activity.RESULT_OK) {
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_OK,returnIntent);     
			finish();
		}
		// The cart is then replaced in every case: by the returned cart_items string, or by an
		// empty array when there is no data or the string does not parse as a JSON array.
		if (data == null) {
			this.cartItems = new JSONArray();
		} else {
			try {
				this.cartItems = new JSONArray(data.getStringExtra("cart_items"));
			} catch (Exception e) {
				this.cartItems = new JSONArray();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long id) {
		// Any exception while building the options is logged and the tap ends there; rows already
		// collapsed stay collapsed.
		try {
			final ListView list = (ListView)adapterView;
			ListAdapter listAdapter = list.getAdapter();
			
			this.currentDropdown = position;

			// Save screen position
			int index = list.getFirstVisiblePosition();
			View v = list.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			
			Log.d(TAG,"View.class" + view.getClass().toString());
			Log.d(TAG,"id: " + String.valueOf(id));
			
			JSONArray options = null;
			
			// isNull is true for a missing or null options key, which gives an empty array and no
			// spinners.
			if (this.menuItems.get(position).isNull("options")) {
				options = new JSONArray();
			} else {
				options = this.menuItems.get(position).getJSONArray("options");
			}
			
			// Hide all of the other drop-downs
			for (int rowIndex = 0; rowIndex < listAdapter.getCount(); rowIndex++) {
				View current = list.getChildAt(rowIndex);
				if (current == null) {
					continue;
				}
				View current_add_container = current.findViewById(R.id.fbmenu_item_description_add_container);
				Spinner current_option1 = (Spinner)current.findViewById(R.id.fbmenu_option_1);
				Spinner current_option2 = (Spinner)current.findViewById(R.id.fbmenu_option_2);
				Spinner current_option3 = (Spinner)current.findViewById(R.id.fbmenu_option_3);
				Spinner current_option4 = (Spinner)current.findViewById(R.id.fbmenu_option_4);
				current_add_container.setVisibility(View.GONE);
				current_option1.setVisibility(View.GONE);
				current_option2.setVisibility(View.GONE);
				current_option3.setVisibility(View.GONE);
				current_option4.setVisibility(View.GONE);
				
				EditText current_comments = (EditText)current.findViewById(R.id.fbmenu_item_comments);
				// Other rows' comment boxes are made non-editable and emptied, so only the opened
				// row takes typing.
				current_comments.setInputType(InputType.TYPE_NULL);
				TextKeyListener.clear(current_comments.getText());
			}
			
			// The tapped row opens; up to four options fill spinners 1 to 4 in order, since
			// optJSONObject returns null past the end, and options beyond the fourth are not
			// shown.
			view.findViewById(R.id.fbmenu_item_description_add_container).setVisibility(View.VISIBLE);
			final Spinner option1 = (Spinner)view.findViewById(R.id.fbmenu_option_1);
			final Spinner option2 = (Spinner)view.findViewById(R.id.fbmenu_option_2);
			final Spinner option3 = (Spinner)view.findViewById(R.id.fbmenu_option_3);
			final Spinner option4 = (Spinner)view.findViewById(R.id.fbmenu_option_4);
			
			ArrayAdapter<ListItem> adapter;
			JSONObject option = options.optJSONObject(0);
			JSONArray values;
			String name;
			// Values are strings of the form "value" or "value|surcharge". names[0] and prices[0]
			// hold the option name and 0 for the prompt, and values fill indexes 1..n to match
			// spinner positions. For example ["Small", "Large|1.50"] under Size gives entries Pick
			// Size, Small, Large (+ $1.50) and prices 0, 0, 1.5.
			if (option != null) {
				values = option.getJSONArray("values");
				name = option.getString("name") ;
				Collection<ListItem> finalValues = new ArrayList<ListItem>();
				finalValues.add(new ListItem("Pick " + option.getString("name"),0));
				String[] names = new String[16];
				double[] prices = new double[16];
				String[] valuesArray;
				names[0] = option.getString("name");
				prices[0] = 0.0;
				for (int valueIndex = 1; valueIndex <= values.length(); valueIndex++) {
					// split takes a regular expression, so the pipe is escaped.
					valuesArray = values.getString(valueIndex-1).split("\\|");
					names[valueIndex] = valuesArray[0];
					if (valuesArray.length > 1) {
						names[valueIndex] += String.format(" (+ $%.2f)", Float.valueOf(valuesArray[1]));
						prices[valueIndex] = Double.valueOf(valuesArray[1]);
					} else {
						prices[valueIndex] = 0.0;
					}
					finalValues.add(new ListItem(names[valueIndex],0));
				}
				// The adapter keeps the name and both arrays for addItem, while the entries it
				// displays come from finalValues.
				adapter = new FBSpinnerAdapter(this, android.R.layout.simple_spinner_item, name, names, prices);
				adapter.addAll(finalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				option1.setAdapter(adapter);
				option1.setVisibility(View.VISIBLE);
			}
			// The second to fourth options repeat the same build for their own spinner.
			option = options.optJSONObject(1);
			if (option != null) {
				values = option.getJSONArray("values");
				name = option.getString("name");
				Collection<ListItem> finalValues = new ArrayList<ListItem>();
				finalValues.add(new ListItem("Pick " + option.getString("name"),0));
				String[] names = new String[16];
				double[] prices = new double[16];
				String[] valuesArray;
				names[0] = option.getString("name");
				prices[0] = 0.0;
				for (int valueIndex = 1; valueIndex <= values.length(); valueIndex++) {
					valuesArray = values.getString(valueIndex-1).split("\\|");
					names[valueIndex] = valuesArray[0];
					if (valuesArray.length > 1) {
						names[valueIndex] += String.format(" (+ $%.2f)", Float.valueOf(valuesArray[1]));
						prices[valueIndex] = Double.valueOf(valuesArray[1]);
					} else {
						prices[valueIndex] = 0.0;
					}
					finalValues.add(new ListItem(names[valueIndex],0));
				}
				adapter = new FBSpinnerAdapter(this, android.R.layout.simple_spinner_item, name, names, prices);
				adapter.addAll(finalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				option2.setAdapter(adapter);
				option2.setVisibility(View.VISIBLE);
			}
			option = options.optJSONObject(2);
			if (option != null) {
				values = option.getJSONArray("values");
				name = option.getString("name");
				Collection<ListItem> finalValues = new ArrayList<ListItem>();
				finalValues.add(new ListItem("Pick " + option.getString("name"),0));
				String[] names = new String[16];
				double[] prices = new double[16];
				String[] valuesArray;
				names[0] = option.getString("name");
				prices[0] = 0.0;
				for (int valueIndex = 1; valueIndex <= values.length(); valueIndex++) {
					valuesArray = values.getString(valueIndex-1).split("\\|");
					names[valueIndex] = valuesArray[0];
					if (valuesArray.length > 1) {
						names[valueIndex] += String.format(" (+ $%.2f)", Float.valueOf(valuesArray[1]));
						prices[valueIndex] = Double.valueOf(valuesArray[1]);
					} else {
						prices[valueIndex] = 0.0;
					}
					finalValues.add(new ListItem(names[valueIndex],0));
				}
				adapter = new FBSpinnerAdapter(this, android.R.layout.simple_spinner_item, name, names, prices);
				adapter.addAll(finalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				option3.setAdapter(adapter); 
				option3.setVisibility(View.VISIBLE);
			}
			option = options.optJSONObject(3);
			if (option != null) {
				values = option.getJSONArray("values");
				name = option.getString("name");
				Collection<ListItem> finalValues = new ArrayList<ListItem>();
				finalValues.add(new ListItem("Pick " + option.getString("name"),0));
				String[] names = new String[16];
				double[] prices = new double[16];
				String[] valuesArray;
				names[0] = option.getString("name");
				prices[0] = 0.0;
				for (int valueIndex = 1; valueIndex <= values.length(); valueIndex++) {
					valuesArray = values.getString(valueIndex-1).split("\\|");
					names[valueIndex] = valuesArray[0];
					if (valuesArray.length > 1) {
						names[valueIndex] += String.format(" (+ $%.2f)", Float.valueOf(valuesArray[1]));
						prices[valueIndex] = Double.valueOf(valuesArray[1]);
					} else {
						prices[valueIndex] = 0.0;
					}
					finalValues.add(new ListItem(names[valueIndex],0));
				}
				adapter = new FBSpinnerAdapter(this, android.R.layout.simple_spinner_item, name, names, prices);
				adapter.addAll(finalValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				option4.setAdapter(adapter);
				option4.setVisibility(View.VISIBLE);
			}
			
			final EditText comments = (EditText)view.findViewById(R.id.fbmenu_item_comments);
			// Only the opened row's box is made editable again after the loop set every visible
			// box to TYPE_NULL.
			comments.setInputType(InputType.TYPE_CLASS_TEXT);
			final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			Log.d(TAG,"imm null? " + String.valueOf(imm == null));
			if (imm != null) {
				// Focus is requested first because showSoftInput acts on the focused view; it
				// returns false when it did not show the keyboard.
				comments.requestFocus();
				comments.requestFocusFromTouch();

				boolean status = imm.showSoftInput(comments, 0);
				Log.d(TAG,"Attempting to showSoftInput - " + status);
				
				if (!status) {
					// Retry showing the keyboard shortly after
					comments.postDelayed( new Runnable() {
						@Override
						public void run() {
							try {
								// A single retry, whose result and exceptions are ignored.
								imm.showSoftInput(comments, 0);
							} catch (Exception e) {
								// ignore
							}
							Log.d(TAG,"toggling instead");
						}
					}, 200);
				}
			}
			
			// On SDK versions below 21 the keyboard is hidden when the box loses focus; on 21 and
			// above this listener does nothing.
			comments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// hide virtual keyboard
					if (!hasFocus && Build.VERSION.SDK_INT < 21) {
						imm.hideSoftInputFromWindow(view.getWindowToken() , 0);
					}
				}
			});
			
	        // Restore position
			list.setSelectionFromTop(index, top);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
			return;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every action-bar item, whatever its id, opens the cart screen with all settings and the
	    // cart as a JSON string; the answer comes back to onActivityResult under request code 0.
	    Intent orderScreen = new Intent(this, FBShoppingCartActivity.class);
	    orderScreen.putExtra("round_id", roundID);
	    orderScreen.putExtra("menu_code", menuCode);
	    orderScreen.putExtra("discount", discount);
	    orderScreen.putExtra("tax", tax);
	    orderScreen.putExtra("service_charge", serviceCharge);
	    orderScreen.putExtra("service_charge_name", serviceChargeName);
	    orderScreen.putExtra("service_charge_type", serviceChargeType);
	    orderScreen.putExtra("service_charge_2", serviceCharge2);
	    orderScreen.putExtra("service_charge_name_2", serviceCharge2Name);
	    orderScreen.putExtra("service_charge_type_2", serviceCharge2Type);
	    orderScreen.putExtra("tipping_enabled", tippingEnabled);
	    orderScreen.putExtra("cart_items", this.cartItems.toString());
	    orderScreen.putExtra("order_options", this.orderOptions);
	    orderScreen.putExtra("order_options_label", this.orderOptionsLabel);
	    orderScreen.putExtra("order_options_required", this.orderOptionsRequired);
	    orderScreen.putExtra("hide_prices", this.hidePrices);
	    Log.d(TAG,"roundID: " + roundID + ", menuCode:" + menuCode + ", discount:" + discount + ", tax:" + tax + ", tippingEnabled:" + tippingEnabled );
	    Log.d(TAG,"Cart items: " + this.cartItems.toString());
    	startActivityForResult(orderScreen,0);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fbmenu, menu);
		return true;
	}
	
	/**
	 * Back returns RESULT_CANCELED with an empty intent and finishes, so the cart built here is
	 * not passed back.
	 */
	@Override
	public void onBackPressed() {
		// Return to returning Activity
		setResult(Activity.RESULT_CANCELED,new Intent());
		finish();
		return;
	}

	/**
	 * Spinner adapter that also carries the option name and arrays indexed by spinner position,
	 * position 0 being the prompt.
	 */
	private class FBSpinnerAdapter extends ArrayAdapter<ListItem> {
		
		String[] descriptions;
		double[] prices;
		String name;
		
		/**
		 * The short constructor sets 16-entry arrays and an empty name; the full constructor
		 * replaces them with the caller's arrays and name.
		 */
		FBSpinnerAdapter(Context context, int resource) {
			super(context, resource);
			this.descriptions = new String[16];
			this.prices = new double[16];
			this.name = "";
		}

		FBSpinnerAdapter(Context context, int resource, String name, String[] descriptions, double[] prices) {
			this(context, resource);
			this.descriptions = descriptions;
			this.prices = prices;
			this.name = name;
		}
		
		/**
		 * Position 0, the prompt, is priced as position 1, the first value, which matches
		 * addItem's fallback.
		 */
		public double getPrice(int index) {
			if (index == 0) {
				index = 1;
			}
			return this.prices[index];
		}
		
		/**
		 * The prompt maps to the first value here too; descriptions[1..n] hold the value labels
		 * with any surcharge text.
		 */
		public String getDescription(int index) {
			if (index == 0) {
				index = 1;
			}
			return this.descriptions[index];
		}
	}

	/**
	 * 
	 * Custom View Binder to support hidden section headers (without code changing)
	 * If the string starts with "hidden" - this section header view gets hidden
	 *
	 */
	private class MenuItemViewBinder implements SimpleAdapter.ViewBinder {
		/**
		 * Called for each bound view of a row; returning true only for the header leaves the other
		 * views to SimpleAdapter.
		 */
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean change = false;
			if (view.getId() == R.id.fbmenu_item_section_header) {
				// Every row binds its header, so a row the list reuses for another item is closed
				// here; it would otherwise keep the options of the item it showed before.
				View row = (View)view.getParent();
				row.findViewById(R.id.fbmenu_item_description_add_container).setVisibility(View.GONE);
				row.findViewById(R.id.fbmenu_option_1).setVisibility(View.GONE);
				row.findViewById(R.id.fbmenu_option_2).setVisibility(View.GONE);
				row.findViewById(R.id.fbmenu_option_3).setVisibility(View.GONE);
				row.findViewById(R.id.fbmenu_option_4).setVisibility(View.GONE);
				TextView tv = (TextView)view;
				// The else branch sets VISIBLE again because a reused row may carry a header that
				// was hidden for an earlier item.
				if (textRepresentation.startsWith("hidden")) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(textRepresentation);
					tv.setVisibility(View.VISIBLE);
				}
				change = true;
			}
			return change;
		}
	}	
	
}
