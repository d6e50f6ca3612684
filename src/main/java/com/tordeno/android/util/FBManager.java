/*
 * Fetches the service settings for one or two food and beverage menus and opens the matching
 * screen. getFB reads the menu names, codes and round id from the caller's extras and builds a
 * request path from the client id and menu codes. It then runs an anonymous WebRequest whose
 * onPostExecute parses the returned JSON and picks one of three outcomes: a dialog asking for a
 * credit card, a single FBMenuActivity for one menu, or FBMainActivity carrying both menus'
 * settings. The extras are copied into final locals first because the callback reads them only
 * after the request returns.
 */
package com.tordeno.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tordeno.android.golfer.FBMainActivity;
import com.tordeno.android.golfer.FBMenuActivity;
import com.tordeno.android.golfer.GolferProfileActivity;
import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;

import org.json.JSONObject;

public class FBManager {
    /**
     * Starts the appropriate Activity for a Food and Beverage menu.
     * @param extras Extras from the starting Activity's intent.
     * @param context Context of the calling Activity.
     */
    public static void getFB(Bundle extras, final Context context) {
        // clientID is used only in the request path built further down, after the callback has
        // been defined.
        String clientID = ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id);
        // menu_1_name and menu_1_code have no default, so they are null when the key is absent.
        // extras itself must be non-null or this line throws.
        final String menuName1 = extras.getString("menu_1_name");
        final String menuCode1 = extras.getString("menu_1_code");
        // A null menu_2_code selects the one-menu case twice: once for the shorter request path,
        // and again in the callback, where it leads to a direct menu screen instead of
        // FBMainActivity.
        final String menuName2 = extras.getString("menu_2_name", null);
        final String menuCode2 = extras.getString("menu_2_code", null);
        // This message is only used as a toast in the one-menu case, when menu_1_worker is zero or
        // missing.
        final String unavailableMessage = extras.getString("unavailable_message",
                "Sorry, this location is currently unavailable.");
        // Any other value makes both launch paths cast context to Activity and call
        // startActivityForResult with request code 0, so a caller inside a round must pass an
        // Activity context. The value is also forwarded as the round_id extra.
        final int roundID = extras.getInt("round_id", -1);  // '-1' == not from a round

        // The request goes to the api_base_url resource, and everything that opens a screen runs
        // in onPostExecute with the result string.
        WebRequest wr = new WebRequest(context, context.getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                try {
                    // Any exception from here on (malformed JSON, a missing required key, or a
                    // failed cast of context) lands in the catch at the end. That catch only logs,
                    // so the user sees no screen and no message.
                    JSONObject service = new JSONObject(result);

                    // tax_percentage is required: getDouble throws if it is missing or not
                    // numeric, which aborts the whole launch. Every other numeric setting falls
                    // back to 0.00 when absent.
                    Double tax = service.getDouble("tax_percentage");

                    Double discount = service.optDouble("discount_percentage", 0.00);

                    // Each menu has up to two service charges, each with an amount, name and type.
                    // Absent names and types become empty strings through optString.
                    Double serviceChargeMenu1 = service.optDouble("menu_1_service_charge",0.00);
                    String serviceChargeMenu1Name = service.optString("menu_1_service_charge_name");
                    String serviceChargeMenu1Type = service.optString("menu_1_service_charge_type");

                    Double serviceChargeMenu1_2 = service.optDouble("menu_1_service_charge_2",0.00);
                    String serviceChargeMenu1Name_2 = service.optString("menu_1_service_charge_name_2");
                    String serviceChargeMenu1Type_2 = service.optString("menu_1_service_charge_type_2");

                    String orderOptions_1 = service.optString("menu_1_order_options");
                    String orderOptionsLabel_1 = service.optString("menu_1_order_options_label");
                    // String flags count as true only for exactly "1". For example, "1" gives
                    // true, while "0", "true" or a missing key (optString yields "") gives false.
                    boolean orderOptionsRequired_1 = service.optString("menu_1_order_options_required").contentEquals("1");

                    // Hide-prices flags are read as ints instead: 1 gives true, while 0, 2 or a
                    // missing key gives false.
                    Boolean menu1HidePrices = service.optInt("menu_1_hide_prices", 0) == 1;

                    Double serviceChargeMenu2 = service.optDouble("menu_2_service_charge",0.00);
                    String serviceChargeMenu2Name = service.optString("menu_2_service_charge_name");
                    String serviceChargeMenu2Type = service.optString("menu_2_service_charge_type");

                    Double serviceChargeMenu2_2 = service.optDouble("menu_2_service_charge_2",0.00);
                    String serviceChargeMenu2Name_2 = service.optString("menu_2_service_charge_name_2");
                    String serviceChargeMenu2Type_2 = service.optString("menu_2_service_charge_type_2");

                    String orderOptions_2 = service.optString("menu_2_order_options");
                    String orderOptionsLabel_2 = service.optString("menu_2_order_options_label");
                    boolean orderOptionsRequired_2 = service.optString("menu_2_order_options_required").contentEquals("1");

                    Boolean menu2HidePrices = service.optInt("menu_2_hide_prices", 0) == 1;

                    boolean tippingEnabled1 = service.optString("menu_1_is_tipping_enabled").contentEquals("1");
                    boolean tippingEnabled2 = service.optString("menu_2_is_tipping_enabled").contentEquals("1");
                    // A missing stripe_token becomes an empty string so the contentEquals call
                    // below cannot hit null. An empty token is exactly what the credit-card check
                    // tests for.
                    String stripeToken = service.optString("stripe_token", null);
                    if (stripeToken == null) {
                        stripeToken = "";
                    }

                    // FBIntent gets round, discount and tax up front but is only started in the
                    // two-menu branch; the one-menu branch builds its own intent.
                    Intent FBIntent = new Intent(context, FBMainActivity.class);
                    FBIntent.putExtra("round_id", roundID);
                    FBIntent.putExtra("discount", discount);
                    FBIntent.putExtra("tax", tax);

                    Log.d("WebRequest", "stripe token null? " + (stripeToken == null));
                    // This check runs before any menu logic, so it blocks both branches when there
                    // is no token and the settings' payment_types equal "credit". Other payment
                    // types reach the menus even with an empty token.
                    boolean paymentCreditCardNotEnteredYet =
                            stripeToken.contentEquals("") && Common.getSettings(context).getString("payment_types").contentEquals("credit");
                    if (paymentCreditCardNotEnteredYet) {
                        // The dialog is not cancelable, so the user must pick a button. OK opens
                        // GolferProfileActivity with is_edit set to true; Cancel does nothing.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry");
                        alertDialog.setMessage("Please enter a credit card to order.");
                        alertDialog.setCancelable(false);
                        // Setting OK Button
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(context, GolferProfileActivity.class);
                                intent.putExtra("is_edit", true);
                                context.startActivity(intent);
                            } });
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            } });
                        // Showing Alert Message
                        alertDialog.show();
                    } else if (menuCode2 == null){
                        // One Menu
                        Log.d("WebRequest", "Forwarding intent to menu");
                        // A menu_1_worker of 0, or a missing key, shows only the unavailable
                        // toast. Any non-zero value opens the menu directly without going through
                        // FBMainActivity.
                        if (service.optInt("menu_1_worker", 0) != 0) {
                            Log.d("WebRequest", "First menu available, sending intent.");
                            // Menu enabled
                            Intent MenuIntent = new Intent(context, FBMenuActivity.class);
                            MenuIntent.putExtra("round_id", roundID);
                            MenuIntent.putExtra("discount", discount);
                            MenuIntent.putExtra("tax", tax);
                            MenuIntent.putExtra("menu_code", menuCode1);
                            MenuIntent.putExtra("service_charge",serviceChargeMenu1);
                            MenuIntent.putExtra("service_charge_name",serviceChargeMenu1Name);
                            MenuIntent.putExtra("service_charge_type",serviceChargeMenu1Type);
                            MenuIntent.putExtra("order_options",orderOptions_1);
                            MenuIntent.putExtra("order_options_label",orderOptionsLabel_1);
                            MenuIntent.putExtra("order_options_required", orderOptionsRequired_1);
                            MenuIntent.putExtra("service_charge_2",serviceChargeMenu1_2);
                            MenuIntent.putExtra("service_charge_name_2",serviceChargeMenu1Name_2);
                            MenuIntent.putExtra("service_charge_type_2",serviceChargeMenu1Type_2);
                            MenuIntent.putExtra("order_options_2",orderOptions_2);
                            MenuIntent.putExtra("hide_prices", menu1HidePrices);
                            MenuIntent.putExtra("tipping_enabled", tippingEnabled1);
                            Log.d("WebRequest", "roundID: "+roundID+", menuCode:"+menuCode1+", discount:"+discount+", tax:"+tax+", tippingEnabled:"+tippingEnabled1);

                            // If we started the activity from within a round, use
                            // startActivityForResult.
                            if (roundID != -1)
                                ((Activity) context).startActivityForResult(MenuIntent,0);
                            else
                                context.startActivity(MenuIntent);
                        } else {
                            Toast.makeText(context, unavailableMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Both names are always passed, but each menu's settings are added only
                        // when its worker value is non-zero. A closed menu therefore reaches
                        // FBMainActivity as a missing menu_N_enabled extra, not as false.
                        FBIntent.putExtra("menu_1_name",menuName1);
                        FBIntent.putExtra("menu_2_name",menuName2);

                        if (service.optInt("menu_1_worker", 0) != 0) {
                            // Menu enabled
                            FBIntent.putExtra("menu_1_enabled", true);
                            // The worker value itself is forwarded as well, read again from the
                            // JSON with the same 0 default.
                            FBIntent.putExtra("menu_1_worker", service.optInt("menu_1_worker", 0));
                            FBIntent.putExtra("menu_1_code", menuCode1);
                            FBIntent.putExtra("service_charge_1",serviceChargeMenu1);
                            FBIntent.putExtra("service_charge_name",serviceChargeMenu1Name);
                            FBIntent.putExtra("service_charge_type",serviceChargeMenu1Type);
                            FBIntent.putExtra("service_charge_2",serviceChargeMenu1_2);
                            FBIntent.putExtra("service_charge_name_2",serviceChargeMenu1Name_2);
                            FBIntent.putExtra("service_charge_type_2",serviceChargeMenu1Type_2);
                            FBIntent.putExtra("tipping_enabled_1", tippingEnabled1);
                            FBIntent.putExtra("order_options_1", orderOptions_1);
                            FBIntent.putExtra("order_options_label_1", orderOptionsLabel_1);
                            FBIntent.putExtra("order_options_required_1", orderOptionsRequired_1);
                            FBIntent.putExtra("menu_1_hide_prices", menu1HidePrices);
                        }

                        // Unlike most keys, menu_1_avatar_url is read with getString, so in the
                        // two-menu case the response must contain it or the throw aborts the
                        // launch. An empty value just leaves the menu_1_avatar extra out.
                        if (!service.getString("menu_1_avatar_url").contentEquals("")) {
                            FBIntent.putExtra("menu_1_avatar", service.getString("menu_1_avatar_url"));
                        }

                        if (service.optInt("menu_2_worker", 0) != 0) {
                            // Menu enabled
                            FBIntent.putExtra("menu_2_enabled", true);
                            FBIntent.putExtra("menu_2_worker", service.optInt("menu_2_worker", 0));
                            FBIntent.putExtra("menu_2_code", menuCode2);
                            // Menu 2's charges use keys prefixed service_charge_menu_2, because
                            // the unprefixed service_charge keys in this same intent already hold
                            // menu 1's values.
                            FBIntent.putExtra("service_charge_menu_2", serviceChargeMenu2);
                            FBIntent.putExtra("service_charge_menu_2_name", serviceChargeMenu2Name);
                            FBIntent.putExtra("service_charge_menu_2_type", serviceChargeMenu2Type);
                            FBIntent.putExtra("service_charge_menu_2_2", serviceChargeMenu2_2);
                            FBIntent.putExtra("service_charge_menu_2_name_2", serviceChargeMenu2Name_2);
                            FBIntent.putExtra("service_charge_menu_2_type_2", serviceChargeMenu2Type_2);
                            FBIntent.putExtra("tipping_enabled_2", tippingEnabled2);
                            FBIntent.putExtra("order_options_2", orderOptions_2);
                            FBIntent.putExtra("order_options_label_2", orderOptionsLabel_2);
                            FBIntent.putExtra("order_options_required_2", orderOptionsRequired_2);
                            FBIntent.putExtra("menu_2_hide_prices", menu2HidePrices);
                        }

                        // Menu 2's avatar follows the same rule: the key must be present, and an
                        // empty value adds no extra.
                        if (!service.getString("menu_2_avatar_url").contentEquals("")) {
                            FBIntent.putExtra("menu_2_avatar", service.getString("menu_2_avatar_url"));
                        }

                        // If we started the activity from within a round, use
                        // startActivityForResult.
                        if (roundID != -1)
                            ((Activity) context).startActivityForResult(FBIntent,0);
                        else
                            context.startActivity(FBIntent);
                    }
                } catch(Exception e) {
                    Log.e("WebRequest", "Exception caught.");
                    Log.e("WebRequest", e.toString());
                    e.printStackTrace();
                    // getMessage can return null, so it is logged only when present.
                    if (e.getMessage() != null) {
                        Log.e("WebRequest", e.getMessage());
                    }
                }

            }
        };
        wr.progressMessage = "Loading...";

        String path;
        // Example: client id 7 with menu codes A and null gives clients/7/service/A. With menu 2
        // code B it gives clients/7/service/A/B, and that one response must then supply both
        // menus' keys.
        if (menuCode2 == null) {
            path = String.format("clients/%s/service/%s", clientID, menuCode1);
        } else {
            path = String.format("clients/%s/service/%s/%s", clientID, menuCode1, menuCode2);
        }

        Log.d("FBManager","Final path: "+path);
        wr.execute(path, "true", "get");
    }
}
