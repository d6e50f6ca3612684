/*
 * Shows a shopping cart received as a JSON string extra, works out subtotal, service charges, tax,
 * gratuity and total, and posts the order to the server. onCreate copies the extras into fields,
 * sets a cancelled result that carries the cart, then calls loadCart, which rebuilds the list, its
 * totals footer and the optional order-option header from cartItems. removeItem drops one item and
 * runs loadCart again. The gratuity TextWatcher recomputes only the total, using the tax and
 * service charges loadCart left in the fields. onOptionsItemSelected checks the cart and the
 * chosen option, sends the order, and finishes with RESULT_OK once the request returns.
 */
package com.tordeno.android.golfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBShoppingCartActivity extends ActionBarActivity {

	private final static String TAG = "FBShoppingCartActivity";
	/**
	 * Computed money values for the current cart; loadCart resets and fills them, and the gratuity
	 * watcher later overwrites cartGratuity and cartTotal.
	 */
	private double cartSubtotal = 0.0;
	private double cartTax = 0.0;
	private double cartGratuity = 0.0;
	private double cartTotal = 0.0;
	
	/**
	 * Percentage rate, so 8.0 means 8% of subtotal plus both service charges.
	 */
	private double tax;
	private double discount;
	/**
	 * Configured amount, read as dollars or as a percent depending on serviceChargeType;
	 * serviceChargeFinal holds the resulting dollar amount that is shown and submitted.
	 */
	private double serviceCharge;
	private double serviceChargeFinal;
	private String serviceChargeType;
	private String serviceChargeName;
	private double serviceCharge2;
	private double serviceChargeFinal2;
	private String serviceCharge2Type;
	private String serviceCharge2Name;

	/**
	 * Set only from the options dialog; it stays null until the user picks an entry, which the
	 * required-option check relies on.
	 */
	private String chosenOrderOption;
	private String orderOptions;
	private String orderOptionsLabel;
	private boolean orderOptionsRequired;
	/**
	 * Newline-separated lines of orderOptions, used both as the dialog entries and to map the
	 * clicked position back to its text.
	 */
	private String[] orderOptionsArray;

	private String menuCode;
	private JSONArray cartItems;
	private boolean tippingEnabled;
	private boolean hidePrices;
	private int roundID;

	private View footerView;
	private View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fbshopping_cart);

		// Show the action bar.
		try {
		    getSupportActionBar().show();
		} catch(Exception e) { }
		
		Bundle extras = getIntent().getExtras();

		// -1 is the marker that onOptionsItemSelected uses to choose the order path without a
		// round.
		roundID = extras.getInt("round_id", -1);
		menuCode = extras.getString("menu_code");
		discount = extras.getDouble("discount");
		tax = extras.getDouble("tax");
		
		serviceCharge = extras.getDouble("service_charge", 0.0);
		serviceChargeType = extras.getString("service_charge_type");
		serviceChargeName = extras.getString("service_charge_name");
		serviceCharge2 = extras.getDouble("service_charge_2", 0.0);
		serviceCharge2Type = extras.getString("service_charge_type_2");
		serviceCharge2Name = extras.getString("service_charge_name_2");
		
		orderOptions = extras.getString("order_options");
		orderOptionsLabel = extras.getString("order_options_label");
		orderOptionsRequired = extras.getBoolean("order_options_required");
		tippingEnabled = extras.getBoolean("tipping_enabled");
		hidePrices = extras.getBoolean("hide_prices");
		Log.d(TAG, "roundID: " + roundID + ", menuCode:" + menuCode + ", discount:" + discount + ", tax:" + tax + ", tippingEnabled:" + tippingEnabled + ", Service Charge:" + serviceCharge + ", Service Charge Type:" + serviceChargeType);
		
		try {
			cartItems = new JSONArray(extras.getString("cart_items"));
		} catch(Exception e) {
			cartItems = new JSONArray();
		}

		// The result starts as cancelled but still returns the unchanged cart string, so the
		// caller gets the cart back if the user leaves without ordering.
		Intent i = new Intent();
		i.putExtra("cart_items", extras.getString("cart_items"));
		setResult(RESULT_CANCELED, i);

		// Must run before the lines below, because loadCart inflates footerView and they look up
		// views inside it.
		loadCart();

		EditText gratuityView = (EditText)footerView.findViewById(R.id.fbshopping_cart_footer_gratuity);
		TextView gratuityLabel = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_gratuity_label);
		gratuityView.addTextChangedListener(getGratuityFormatter()  );
		if(!tippingEnabled) {
			gratuityView.setVisibility(View.GONE);
			gratuityLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns a TextWatcher that reads the gratuity field of the footer whenever it changes
	 * and recomputes the total shown in the footer.
	 */
	private TextWatcher getGratuityFormatter(){

		// Views are looked up once, in whichever footerView exists when the watcher is built, so
		// each watcher updates its own footer.
		final EditText gratuityView = (EditText)footerView.findViewById(R.id.fbshopping_cart_footer_gratuity);
		final TextView totalView = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_total);

		return new TextWatcher(){
			public void afterTextChanged(Editable s){
        	}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
        	}
			// Each edit replaces the gratuity with the typed number; an empty or non-numeric field
			// parses as 0.0, not as the 20% default. Tax is not recomputed here because gratuity
			// is not taxed.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				try {
					cartGratuity = Double.valueOf(gratuityView.getText().toString());
				} catch (Exception e) {
					cartGratuity = 0.0;
				}

				// Recompute total with the service charges loadCart() worked out
				cartTotal = cartSubtotal + cartTax + cartGratuity + serviceChargeFinal + serviceChargeFinal2;
					
				totalView.setText(String.format("Total: $%.2f", cartTotal));

			}
    	};
	}

	/**
	 * Recomputes every total from cartItems and rebuilds the list, its header and its footer, so
	 * it can run again after removeItem changes the cart. Any exception, such as a null service
	 * charge type or order options string, stops the rest of the rebuild silently.
	 */
	private void loadCart() {
		ListView cartListView = (ListView)findViewById(R.id.fbshopping_cart_listview);

		ArrayList<Map<String,String>> cartItemsFormatted =
				new ArrayList<Map<String,String>>();

		try {
			// Totals are zeroed first so a second call does not add onto the previous cart's sums.
			cartSubtotal = 0;
			cartTax = 0;
			cartGratuity = 0;
			cartTotal = 0;
			serviceChargeFinal = 0;
			serviceChargeFinal2 = 0;

			for(int j=0; j<cartItems.length(); j++) {
				JSONObject item = cartItems.getJSONObject(j);
				Map<String,String> cartItemHash = new HashMap<String,String>();
				// The row position is stored as text so the view binder can tag the remove button
				// with it for removeItem.
				cartItemHash.put("index", String.valueOf(j));
				cartItemHash.put("name", item.getString("name"));
				cartItemHash.put("description", item.getString("description"));
				cartItemHash.put("price", String.format("%.2f", item.getDouble("price")));
				cartItemHash.put("menu_item_id", item.getString("menu_item_id"));
				cartItemsFormatted.add(cartItemHash);
				cartSubtotal += item.getDouble("price");
			}

			// Clear listview
			cartListView.removeFooterView(footerView);
			cartListView.removeHeaderView(headerView);

			// Set Service Charge
			if(serviceChargeType.contentEquals("fixed")) {
				serviceChargeFinal = serviceCharge;
			} else if(serviceChargeType.contentEquals("percentage")) {
				serviceChargeFinal = cartSubtotal * serviceCharge / 100;
			} else if(serviceChargeType.contentEquals("none")) {
                serviceChargeFinal = 0.0;
			} else {
				serviceChargeFinal = cartSubtotal * serviceCharge / 100;
				Log.w("FBShoppingCartActivity", "Service charge 1 type not found, defaulting to percentage for backwards compatibility");
			}

			// The second charge has no fallback: "none" and any unknown type both give 0.0.
			if(serviceCharge2Type.contentEquals("fixed")) {
				serviceChargeFinal2 = serviceCharge2;
			} else if(serviceCharge2Type.contentEquals("percentage")) {
				serviceChargeFinal2 = cartSubtotal * serviceCharge2 / 100;
			} else {
				serviceChargeFinal2 = 0.0;
				Log.w("FBShoppingCartActivity", "Service charge type not found");
			}

			// The 20% default tip applies only when tipping is on and the first service charge is
			// effectively zero, meaning within one cent. Example: subtotal 20.00 with 8% tax gives
			// tax 1.60, gratuity 4.00 and total 25.60.
			if(tippingEnabled && Math.abs(serviceChargeFinal) <= 0.01) {
				cartGratuity = cartSubtotal * 0.2;
			} else {
				cartGratuity = 0.0;
			}
			// Tax covers the subtotal and both service charges but not the gratuity; for example
			// (20.00 + 2.00) at 8% gives 1.76.
			cartTax = (cartSubtotal + serviceChargeFinal + serviceChargeFinal2) * (tax/100);

			cartTotal = cartSubtotal + cartTax + cartGratuity + serviceChargeFinal + serviceChargeFinal2;

			// Footer
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh footer is inflated on every call, which is why the old one is removed from
			// the list above before this one is added.
			footerView = inflater.inflate(R.layout.fbshopping_cart_footer, null, false);
			TextView subtotalView = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_subtotal);
			TextView taxView = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_tax);
			EditText gratuityView = (EditText)footerView.findViewById(R.id.fbshopping_cart_footer_gratuity);
			TextView gratuityLabel = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_gratuity_label);
			TextView totalView = (TextView)footerView.findViewById(R.id.fbshopping_cart_footer_total);
			TextView serviceChargeView = (TextView)footerView.findViewById(R.id.fbshopping_cart_service_charge);
			TextView serviceChargeView2 = (TextView)footerView.findViewById(R.id.fbshopping_cart_service_charge_2);

			// Header
			headerView = inflater.inflate(R.layout.fbshopping_cart_header, null, false);

			// With prices hidden, the subtotal view is reused for an instruction text and every
			// money field is hidden, although the totals are still computed and later submitted.
			if(hidePrices){
			    subtotalView.setText("Once you have confirmed your selections, touch Send Order in the top right corner.");
                taxView.setVisibility(View.GONE);
                totalView.setVisibility(View.GONE);
                gratuityLabel.setVisibility(View.GONE);
                gratuityView.setVisibility(View.GONE);
                serviceChargeView.setVisibility(View.GONE);
                serviceChargeView2.setVisibility(View.GONE);
            }
            else {
                // Prevent editing of gratuity if tipping not enabled
                if (!tippingEnabled) {
                    gratuityView.setVisibility(View.GONE);
                    gratuityLabel.setVisibility(View.GONE);
                }

                // Optionally show the service charge fields if there is a service charge
                if (Math.abs(serviceChargeFinal) > 0.01) {
                    serviceChargeView.setText(serviceChargeName + String.format(": $%.2f", serviceChargeFinal));
                    serviceChargeView.setVisibility(View.VISIBLE);
                } else {
                    serviceChargeView.setVisibility(View.GONE);
                }

                // Optionally show the service charge fields if there is a service charge
                if (Math.abs(serviceChargeFinal2) > 0.01) {
                    serviceChargeView2.setText(serviceCharge2Name + String.format(": $%.2f", serviceChargeFinal2));
                    serviceChargeView2.setVisibility(View.VISIBLE);
                } else {
                    serviceChargeView2.setVisibility(View.GONE);
                }

                // Populate footer
                subtotalView.setText(String.format("Subtotal: $%.2f", cartSubtotal));
                taxView.setText(String.format("Tax: $%.2f", cartTax));
                if (Math.abs(serviceChargeFinal) <= 0.01) {
                    // The hint shows the default gratuity only when the default was actually
                    // applied; otherwise the field starts empty and counts as no gratuity.
                    gratuityView.setHint(String.format("Defaults to 20%% - %.2f", cartGratuity));
                } else {
                    gratuityView.setHint("Optional Gratuity");
                }
                totalView.setText(String.format("Total: $%.2f", cartTotal));

                gratuityView.addTextChangedListener(getGratuityFormatter());
            }

			cartListView.addFooterView(footerView);

			// Show order options and prompt if there are any
			if(orderOptions.length()>0 && !orderOptions.equals("null")) {
				cartListView.addHeaderView(headerView);
				final Button optionsBtn = (Button)headerView.findViewById(R.id.options_choice);
				final TextView optionsLbl = (TextView)headerView.findViewById(R.id.options_label);
				// Splitting accepts both \n and \r\n line endings, so no entry keeps a trailing
				// carriage return.
				orderOptionsArray = orderOptions.split("\\r?\\n");
				optionsLbl.setText(orderOptionsLabel);
				optionsBtn.setText("Select an option");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(orderOptionsLabel);
				builder.setItems(orderOptionsArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The button label and chosenOrderOption are updated together, so the
						// visible choice always matches what will be submitted.
						optionsBtn.setText(orderOptionsArray[which]);
						chosenOrderOption = orderOptionsArray[which];
					}
				});
				optionsBtn.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						builder.show();
					}
				});

			}

			// Setup item listview adapter
			SimpleAdapter cartAdapter;

			// When prices are hidden the price key is left out of the mapping, so the price view
			// in each row is not filled.
			if(hidePrices) {
			    cartAdapter = new SimpleAdapter(
	                    this,
	                    cartItemsFormatted,
	                    R.layout.fbshopping_cart_item,
	                    new String[] { "name", "description", "menu_item_id", "index" },
	                    new int[] { R.id.fbshopping_cart_item_name, R.id.fbshopping_cart_item_description, R.id.fbshopping_cart_menu_item_id, R.id.fbshopping_cart_item_remove_button }
	            );
			} else {
			    cartAdapter = new SimpleAdapter(
			            this,
			            cartItemsFormatted,
			            R.layout.fbshopping_cart_item,
			            new String[] { "name", "description", "price", "menu_item_id", "index" },
			            new int[] { R.id.fbshopping_cart_item_name, R.id.fbshopping_cart_item_description,  R.id.fbshopping_cart_item_price, R.id.fbshopping_cart_menu_item_id, R.id.fbshopping_cart_item_remove_button }
			        );
			}

			// Allow remove button to be passed the index
			cartAdapter.setViewBinder(new CartItemViewBinder());

			cartListView.setAdapter(cartAdapter);
		} catch(Exception e) {

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fbshopping_cart, menu);
		return true;
	}

	/**
	 * Reads the row index that CartItemViewBinder stored in the button's tag and rebuilds
	 * cartItems without that entry.
	 */
	public void removeItem(View v) {
		int index = Integer.valueOf(v.getTag().toString());
		try {
			JSONArray newCartItems = new JSONArray();
			for(int i=0; i<cartItems.length(); i++) {
				if(i != index)
					newCartItems.put(cartItems.get(i));
			}
			cartItems = newCartItems;
			// Removing the last item ends the screen with a cancelled result and no data.
			// Otherwise the result is updated to carry the remaining items, so the caller's cart
			// stays in step with this screen.
			if(cartItems.length() == 0) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				Intent i = new Intent();
				i.putExtra("cart_items", cartItems.toString());
				setResult(RESULT_CANCELED, i);
				loadCart();
			}
		} catch(Exception e) {

		}
	}

	/**
	 * Every menu item selection is handled as a submit attempt, and it returns true whatever the
	 * outcome.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if(cartItems.length() == 0) {
				Toast msg = Toast.makeText(this,
					"You must add items to your cart before submitting an order.",
					Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				msg.show();
			} else if(orderOptionsRequired && (chosenOrderOption==null || chosenOrderOption.length()==0)) {
				Toast msg = Toast.makeText(this,
						"You must select an option from '" + orderOptionsLabel + "' before submitting your order.",
						Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				msg.show();
			} else {
				// Put together JSON array of cart items for posting
				JSONArray newCartItems = new JSONArray();
				for(int i=0; i<cartItems.length(); i++) {
					JSONObject cartItem = cartItems.getJSONObject(i);
					JSONObject newCartItem = new JSONObject();
					// Item fields are renamed to the keys the order request uses, and the values
					// are copied as they are.
					newCartItem.put("client_menu_item_id", cartItem.get("menu_item_id"));
					newCartItem.put("item_name", cartItem.get("name"));
					newCartItem.put("item_price", cartItem.get("price"));
					newCartItem.put("item_description", cartItem.get("description"));
					newCartItems.put(newCartItem);
				}

				// Put together order with items
				JSONObject order = new JSONObject();
				// The amounts sent are the ones computed by loadCart, and cartGratuity is the
				// typed value if the user edited the field.
				order.put("tax", cartTax);
				order.put("gratuity", cartGratuity);
				order.put("service", serviceChargeFinal);
				order.put("service_2", serviceChargeFinal2);
				order.put("destination", menuCode);
				order.put("items", newCartItems);

				if(chosenOrderOption!=null && chosenOrderOption.length()>0)
					order.put("order_options", chosenOrderOption);

				Log.d(TAG, "Submitted order: " + newCartItems);
				Log.d(TAG, "Tax:" + cartTax + " Grat:" + cartGratuity + " Service Charge:" + serviceChargeFinal + " Dest:" + menuCode);

				final FBShoppingCartActivity activity = this;
				// Any result passed to onPostExecute is treated as success: it shows a
				// confirmation, sets RESULT_OK and closes the screen.
				WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
					@Override
					public void onPostExecute(String result) {
						Log.i("Result:", result);

				        Toast.makeText(activity, "Your order has been submitted.", Toast.LENGTH_LONG).show();
					    Intent returnIntent = new Intent();
					    setResult(RESULT_OK, returnIntent);
					    finish();

					}
				};
				request.progressMessage = "Sending...";

		        String path;
		        // Orders made outside a round (roundID -1) go to the golfer's order path, and the
		        // others are posted under that round.
		        if(roundID == -1){
		        	path = String.format("golfers/%s/order", Common.getGolferID(this));
		        }
		        else {
		        	path = String.format("golfers/%s/rounds/%s/order", Common.getGolferID(this), roundID);
		        }
		        // The path, the strings "true" and "post", and the order JSON are passed to
		        // WebRequest.execute.
		        request.execute(path, "true", "post", order.toString());
			}
		} catch(Exception e) {

		}
		return true;
	}

	// Used to bind the index to the tag of the remove button
	private class CartItemViewBinder implements SimpleAdapter.ViewBinder {

		/**
		 * Only the remove button is handled here, by putting the row index text in its tag.
		 * Returning false for every other view lets SimpleAdapter bind those views itself.
		 */
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean handled = false;
			if(view.getId() == R.id.fbshopping_cart_item_remove_button) {
				view.setTag(textRepresentation);
				handled = true;
			}
			return handled;
		}

	}

}
