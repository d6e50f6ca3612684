/*
 * Shows two menu service tiles built from intent extras and hands the tapped tile's settings to
 * FBMenuActivity. onCreate copies the extras into fields, then loadServiceDetails labels each tile
 * and either loads its avatar in the background or dims it when that menu is disabled. launchMenu
 * repackages the tapped tile's fields under one shared set of extra keys, so the menu screen reads
 * the same names for either menu. onActivityResult then decides from the returned code whether
 * this screen closes too, passing that code on to its own caller.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.io.IOException;
import java.net.URL;

public class FBMainActivity extends ProgressDialogActivity {

    private static final String TAG = "FBMainActivity";
    private String menuName1;
    private String menuCode1;
    private boolean menuEnabled1;
    private boolean menuEnabled2;
    private String menuName2;
    private String menuCode2;
    private int roundID;
    private double discount;
    private double tax;
    private String stripeToken;

    /**
     * Menu 1 carries two service charges; the _2 fields hold its second charge, not menu 2's.
     */
    private double serviceChargeMenu1;
    private String serviceChargeMenu1Name;
    private String serviceChargeMenu1Type;
    private double serviceChargeMenu1_2;
    private String serviceChargeMenu1Name_2;
    private String serviceChargeMenu1Type_2;

    private String orderOptions_1;
    private String orderOptionsLabel_1;
    private boolean orderOptionsRequired_1;

    private String orderOptions_2;
    private String orderOptionsLabel_2;
    private boolean orderOptionsRequired_2;

    /**
     * Menu 2 counterparts, read under their own extra keys but forwarded under the same keys as
     * menu 1.
     */
    private double serviceChargeMenu2;
    private String serviceChargeMenu2Name;
    private String serviceChargeMenu2Type;
    private double serviceChargeMenu2_2;
    private String serviceChargeMenu2Name_2;
    private String serviceChargeMenu2Type_2;

    private boolean hidePrices1;
    private boolean hidePrices2;

    /**
     * Unlike the other flags, tipping defaults to true when its extra is missing.
     */
    private boolean tippingEnabled1;

    private boolean tippingEnabled2;

    /**
     * A null avatar URL means no download is started and the tile keeps its layout image.
     */
    private String avatar1 = null;
    private String avatar2 = null;

    private String clientID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each setting is read once here; a missing key falls back to the given default, or to
        // null for strings and false for booleans read without one.
        Bundle extras = getIntent().getExtras();

        menuName1 = extras.getString("menu_1_name", null);
        menuCode1 = extras.getString("menu_1_code", null);
        menuName2 = extras.getString("menu_2_name", null);
        menuCode2 = extras.getString("menu_2_code", null);
        // Without a round ID the value is -1, which launchMenu forwards unchanged.
        roundID = extras.getInt("round_id", -1);
        // The float default widens to a double 0.0.
        tax = extras.getDouble("tax", 0.0f);
        discount = extras.getDouble("discount", 0.0);
        menuEnabled1 = extras.getBoolean("menu_1_enabled", false);
        menuEnabled2 = extras.getBoolean("menu_2_enabled", false);


        // Menu 1's charges come from service_charge_1 and service_charge_2 with unsuffixed name
        // and type keys, while menu 2 uses the service_charge_menu_2 family.
        serviceChargeMenu1 = extras.getDouble("service_charge_1", 0.0f);
        serviceChargeMenu1Name = extras.getString("service_charge_name");
        serviceChargeMenu1Type = extras.getString("service_charge_type");
        serviceChargeMenu1_2 = extras.getDouble("service_charge_2", 0.0f);
        serviceChargeMenu1Name_2 = extras.getString("service_charge_name_2");
        serviceChargeMenu1Type_2 = extras.getString("service_charge_type_2");

        orderOptions_1 = extras.getString("order_options_1");
        orderOptionsLabel_1 = extras.getString("order_options_label_1");
        orderOptionsRequired_1 = extras.getBoolean("order_options_required_1");

        hidePrices1 = extras.getBoolean("menu_1_hide_prices");

        serviceChargeMenu2 = extras.getDouble("service_charge_menu_2", 0.0f);
        serviceChargeMenu2Name = extras.getString("service_charge_menu_2_name");
        serviceChargeMenu2Type = extras.getString("service_charge_menu_2_type");
        serviceChargeMenu2_2 = extras.getDouble("service_charge_menu_2_2", 0.0f);
        serviceChargeMenu2Name_2 = extras.getString("service_charge_menu_2_name_2");
        serviceChargeMenu2Type_2 = extras.getString("service_charge_menu_2_type_2");

        orderOptions_2 = extras.getString("order_options_2");
        orderOptionsLabel_2 = extras.getString("order_options_label_2");
        orderOptionsRequired_2 = extras.getBoolean("order_options_required_2");

        hidePrices2 = extras.getBoolean("menu_2_hide_prices");

        tippingEnabled1 = extras.getBoolean("tipping_enabled_1", true);
        tippingEnabled2 = extras.getBoolean("tipping_enabled_2", true);
        Log.d(TAG, "tipping_enabled_1:" + tippingEnabled1 + ", tipping_enabled_2:" + tippingEnabled2);

        avatar1 = extras.getString("menu_1_avatar");
        avatar2 = extras.getString("menu_2_avatar");

        clientID = ApplicationPS.getInstance().getStringJ("PacesetterClientID", R.string.client_id);



        // The layout must be set before loadServiceDetails, whose findViewById calls need these
        // views to exist.
        setContentView(R.layout.activity_fbmain);


        // Best effort like the hide in onCreate elsewhere; an absent action bar is ignored.
        try{
            getSupportActionBar().hide();
        } catch (Exception ex){
            //ignore
        }

        loadServiceDetails();
    }

    private void loadServiceDetails(){
        final ImageView serviceImage1 = ((ImageView) findViewById(R.id.fbmain_service1_image));
        final ImageView serviceImage2 = ((ImageView) findViewById(R.id.fbmain_service2_image));
        final TextView serviceLabel1 = ((TextView) findViewById(R.id.fbmain_service1_label));
        final TextView serviceLabel2 = ((TextView) findViewById(R.id.fbmain_service2_label));
        final RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.fbmain_main_layout);

        // An enabled menu shows its plain name and, when it has an avatar URL, downloads that
        // image in a background task.
        if( menuEnabled1 == true ) {
            serviceLabel1.setText(menuName1);

            if (avatar1 != null) {
                AsyncTask asyncTask = new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        Bitmap image = null;
                        // An IOException is swallowed and decodeStream gives null for undecodable
                        // data; either way no bitmap is set and the tile keeps its layout image.
                        try {
                            URL newurl = new URL(avatar1);
                            image = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                        } catch (IOException e) {      }

                        return image;
                    }

                    @Override
                    protected void onPostExecute(Object bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null)
                            serviceImage1.setImageBitmap((Bitmap) bitmap);
                    }
                };

                asyncTask.execute();
            }
        } else {
            // A disabled menu gets an Unavailable suffix, e.g. Grill - Unavailable, or null -
            // Unavailable when no name was passed, and its tile stops taking clicks.
            serviceLabel1.setText(menuName1 + " - Unavailable");
            serviceImage1.setClickable(false);

            // setImageAlpha exists from Jelly Bean on; older versions use setAlpha(int), so both
            // dim the tile image to the same alpha of 160.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                serviceImage1.setImageAlpha(160);
            } else {
                serviceImage1.setAlpha(160);
            }
        }

        // Mirrors the menu 1 branch for the second tile.
        if( menuEnabled2 == true ) {
            serviceLabel2.setText(menuName2);

            if (avatar2 != null) {
                AsyncTask asyncTask = new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        Bitmap image = null;
                        try {
                            URL newurl = new URL(avatar2);
                            image = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                        } catch (IOException e) {      }

                        return image;
                    }

                    @Override
                    protected void onPostExecute(Object bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null)
                            serviceImage2.setImageBitmap((Bitmap) bitmap);
                    }
                };

                asyncTask.execute();
            }

        } else {
            serviceLabel2.setText(menuName2 + " - Unavailable");
            serviceImage2.setClickable(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                serviceImage2.setImageAlpha(160);
            } else {
                serviceImage2.setAlpha(160);
            }
        }

    }

    /**
     * Starts FBMenuActivity for the tapped tile; round, discount and tax are shared by both menus,
     * the rest comes from that tile's fields.
     */
    public void launchMenu(View view){
        Intent intent = new Intent(this, FBMenuActivity.class);
        intent.putExtra("round_id", roundID);
        intent.putExtra("discount", discount);
        intent.putExtra("tax", tax);

        // Any view other than the first tile's image selects menu 2.
        if (view.getId() == R.id.fbmain_service1_image){
            intent.putExtra("menu_code", menuCode1);
            intent.putExtra("menu_name", menuName1);
            intent.putExtra("service_charge", serviceChargeMenu1);
            intent.putExtra("service_charge_name", serviceChargeMenu1Name);
            intent.putExtra("service_charge_type", serviceChargeMenu1Type);
            intent.putExtra("order_options", orderOptions_1);
            intent.putExtra("order_options_label", orderOptionsLabel_1);
            intent.putExtra("order_options_required", orderOptionsRequired_1);
            intent.putExtra("service_charge_2", serviceChargeMenu1_2);
            intent.putExtra("service_charge_name_2", serviceChargeMenu1Name_2);
            intent.putExtra("service_charge_type_2", serviceChargeMenu1Type_2);
            intent.putExtra("hide_prices", hidePrices1);
            intent.putExtra("tipping_enabled", tippingEnabled1);
            Log.d(TAG, "roundID: " + roundID + ", menuCode:" + menuCode1 + ", discount:" + discount + ", tax:" + tax + ", tippingEnabled:" + tippingEnabled1);
        } else {
            intent.putExtra("menu_code", menuCode2);
            intent.putExtra("menu_name", menuName2);
            intent.putExtra("service_charge", serviceChargeMenu2);
            intent.putExtra("service_charge_name", serviceChargeMenu2Name);
            intent.putExtra("service_charge_type", serviceChargeMenu2Type);
            intent.putExtra("order_options", orderOptions_2);
            intent.putExtra("order_options_label", orderOptionsLabel_2);
            intent.putExtra("order_options_required", orderOptionsRequired_2);
            intent.putExtra("service_charge_2", serviceChargeMenu2_2);
            intent.putExtra("service_charge_name_2", serviceChargeMenu2Name_2);
            intent.putExtra("service_charge_type_2", serviceChargeMenu2Type_2);
            intent.putExtra("tipping_enabled", tippingEnabled2);
            intent.putExtra("hide_prices", hidePrices2);
            Log.d(TAG, "roundID: " + roundID + ", menuCode:" + menuCode2 + ", discount:" + discount + ", tax:" + tax + ", tippingEnabled:" + tippingEnabled2);
        }

        // Request code 0 is not checked in onActivityResult, which reacts to every result.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // && binds tighter than ||, so this closes on RESULT_OK, or on RESULT_CANCELED only when
         // there is no second menu code; e.g. a cancel with two menus keeps this screen open for
         // another choice.
         if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED &&  menuCode2 == null){
            Intent returnIntent = new Intent();
            // Only the result code is passed on; the returned data intent is replaced by an empty
            // one.
            setResult(resultCode, returnIntent);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

}
