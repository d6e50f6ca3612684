/*
 * Drives the food and beverage screens end to end under Robolectric against the in-process club
 * server. Each test starts the server and signs in as golfer 1002 with a card token set. It then
 * either opens the main screen and taps a side-menu entry, or builds the cart screen straight from
 * an intent. Static helpers find the tapped entry by walking the view tree, start whatever screen
 * the app last asked for, open and add menu rows, and copy server lists under the server state's
 * lock so assertions read a snapshot. AreaEPagesFormsTest imports home, tap, next and log, so
 * their signatures are shared.
 */
package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

import com.tordeno.android.AppTestSupport;

import clubserver.ClubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Food and beverage ordering (J11), from the side menu's fandb entries through the cart to the server. */
@RunWith(RobolectricTestRunner.class)
public class AreaEFoodBeverageTest {

    @Before
    public void setUp() throws Exception {
        // golfer writes into the server's state, so it runs after the server starts. The card
        // token it sets lets the ordering entries pass the card gate;
        // creditPaymentWithoutCardGoesToTheProfile clears it again to reach that gate.
        AppTestSupport.startServer();
        AppTestSupport.signIn("second@club.test", "secret2");
        golfer(1002, "stripe_token", "tok_visa_4242");
    }

    /** The signed-in main screen, with the permissions its menu entries ask for already granted. */
    static GolferMainActivity home() {
        // Permissions are granted before the activity is built, so tapped entries do not stop at a
        // permission request.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs the activity through create, start and resume. settle then lets the
        // requests the main screen makes finish before any entry is tapped.
        GolferMainActivity home = Robolectric.buildActivity(GolferMainActivity.class).setup().get();
        AppTestSupport.settle();
        return home;
    }

    /** Taps the side-menu entry with this title and lets the app's requests finish. */
    static void tap(Activity activity, String title) {
        // The search starts at the decor view, so entries in the side menu are found as well as
        // those in the content.
        View entry = find(activity.getWindow().getDecorView(), title);
        assertNotNull("menu entry " + title, entry);
        entry.performClick();
        AppTestSupport.settle();
    }

    /**
     * Depth-first search in child order; the first match wins. A view matches only if it is a
     * TextView with a click listener whose trimmed text equals the title exactly. It returns null
     * when nothing matches, which tap turns into an assertion failure.
     */
    private static View find(View view, String title) {
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().trim().equals(title)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts the screen the app asked for, as the app asked for it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next started screen. Null means the app started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        return AppTestSupport.start(intent, screen);
    }

    /**
     * The list is copied by serialising and reparsing it under the lock, so later server writes
     * cannot change what the test holds. A missing key gives an empty array rather than null.
     */
    static JSONArray log(String key) throws Exception {
        synchronized (ClubServer.state()) {
            return new JSONArray(ClubServer.state().optJSONArray(key) == null ? "[]" : ClubServer.state().getJSONArray(key).toString());
        }
    }

    /** Opens row `position` of the menu list (its options and Add button show). */
    private static View open(FBMenuActivity menu, int position) {
        // getChildAt indexes only the laid-out children, so the adapter position is shifted by the
        // first visible one. For example, position 2 with first visible 0 gives child 2. A row
        // that is not on screen gives null.
        ListView list = (ListView) menu.findViewById(R.id.fbmenu_listview);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        return row;
    }

    private static void add(View row) {
        // The Add button is taken to be the container's last child.
        ViewGroup container = (ViewGroup) row.findViewById(R.id.fbmenu_item_description_add_container);
        container.getChildAt(container.getChildCount() - 1).performClick();
    }

    /**
     * Sets the key on every golfer whose id matches; no match changes nothing. With a null value,
     * org.json's put removes the key, which is how the card token is cleared.
     */
    static void golfer(int id, String key, Object value) throws Exception {
        synchronized (ClubServer.state()) {
            JSONArray golfers = ClubServer.state().getJSONArray("golfers");
            for (int i = 0; i < golfers.length(); i++) {
                if (golfers.getJSONObject(i).getInt("id") == id) golfers.getJSONObject(i).put(key, value);
            }
        }
    }

    private static FBShoppingCartActivity openCart(FBMenuActivity menu) {
        // The cart opens as a new activity, which next then starts from the queued intent.
        shadowOf(menu).clickMenuItem(R.id.fbmenu_cart);
        return next(menu, FBShoppingCartActivity.class);
    }

    private static void send(FBShoppingCartActivity cart) {
        // settle lets the order request reach the server before the tests read the orders log.
        shadowOf(cart).clickMenuItem(R.id.fbshopping_cart_send);
        AppTestSupport.settle();
    }

    private static String footer(FBShoppingCartActivity cart, int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    @Test
    public void oneOutletOrderIsHeldAsSent() throws Exception {
        GolferMainActivity home = home();
        tap(home, "Order Food");
        FBMenuActivity menu = next(home, FBMenuActivity.class);
        View sandwich = open(menu, 0);
        ((Spinner) sandwich.findViewById(R.id.fbmenu_option_1)).setSelection(2);
        add(sandwich);
        add(open(menu, 2));

        FBShoppingCartActivity cart = openCart(menu);
        // The subtotal covers both added rows, including the option chosen on the sandwich.
        assertEquals("Subtotal: $17.00", footer(cart, R.id.fbshopping_cart_footer_subtotal));
        cart.findViewById(R.id.options_choice).performClick();
        // Picks the first order option, which the server later records as "Deliver to my table".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The total is captured as displayed, so the last assertion can check that the server's
        // total rounds to the same two-decimal text.
        String shown = footer(cart, R.id.fbshopping_cart_footer_total);
        send(cart);

        // A sent order finishes the cart with RESULT_OK.
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        JSONArray orders = log("orders");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals(1002, order.getInt("golfer_id"));
        assertEquals("grill", order.getString("destination"));
        assertEquals("Deliver to my table", order.getString("order_options"));
        JSONObject club = order.getJSONArray("items").getJSONObject(0);
        assertEquals(301, club.getInt("client_menu_item_id"));
        assertEquals(14.0, club.getDouble("item_price"), 1e-9);
        assertEquals("Side: Salad (+ $1.50)", club.getString("item_description"));
        assertEquals(303, order.getJSONArray("items").getJSONObject(1).getInt("client_menu_item_id"));
        // 18% service on 17.00, tax 8.25% on subtotal and both charges (the 1.50 fixed one too)
        assertEquals(3.06, order.getDouble("service"), 1e-9);
        // Worked: 17 + 3.06 + 1.5 = 21.56, and 21.56 × 0.0825 = 1.7787. The 1e-9 delta means the
        // stored tax is this unrounded value, while the shown total is compared only at two
        // decimals.
        assertEquals((17 + 3.06 + 1.5) * 0.0825, order.getDouble("tax"), 1e-9);
        assertEquals(0.0, order.getDouble("gratuity"), 1e-9);
        assertEquals(shown, String.format("Total: $%.2f", order.getDouble("total")));
    }

    @Test
    public void twoOutletPathKeepsDiscountAndRequiredOption() throws Exception {
        // The discount is set before the main screen is built, so the menu loads it with the
        // golfer's data.
        golfer(1002, "discount_percentage", 10);
        GolferMainActivity home = home();
        tap(home, "Dining");
        FBMainActivity outlets = next(home, FBMainActivity.class);
        assertEquals("Grill", ((TextView) outlets.findViewById(R.id.fbmain_service1_label)).getText().toString());
        assertEquals("Bar", ((TextView) outlets.findViewById(R.id.fbmain_service2_label)).getText().toString());
        outlets.findViewById(R.id.fbmain_service1_image).performClick();

        // a device whose numbers take a decimal comma
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, so asserting "11.25" checks that the
        // price text keeps a dot. The finally block restores the JVM-wide default so later tests
        // are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            FBMenuActivity menu = next(outlets, FBMenuActivity.class);
            ListView list = (ListView) menu.findViewById(R.id.fbmenu_listview);
            assertEquals("11.25", ((TextView) list.getChildAt(0).findViewById(R.id.fbmenu_item_price)).getText().toString());
            // Only row 2 is added and no Delivery choice is made, so the required option blocks
            // the send. The cart stays open and the server stores no order.
            add(open(menu, 2));
            FBShoppingCartActivity cart = openCart(menu);
            send(cart);

            assertEquals("You must select an option from 'Delivery' before submitting your order.", ShadowToast.getTextOfLatestToast());
            assertFalse(cart.isFinishing());
            assertEquals(0, log("orders").length());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRowTheListReusesForAnotherItemShowsItClosed() throws Exception {
        GolferMainActivity home = home();
        tap(home, "Order Food");
        FBMenuActivity menu = next(home, FBMenuActivity.class);
        ListView list = (ListView) menu.findViewById(R.id.fbmenu_listview);
        // the sandwich's open row, scrolled away and handed back for the iced tea
        View row = list.getAdapter().getView(2, open(menu, 0), list);
        assertEquals("Iced Tea", ((TextView) row.findViewById(R.id.fbmenu_item_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.fbmenu_option_1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.fbmenu_item_description_add_container).getVisibility());
    }

    @Test
    public void typedGratuityRetotalsWithBothChargesAndRoundOrderPath() throws Exception {
        // Round index 1 is given to the signed-in golfer; the intent below orders against round
        // 502.
        synchronized (ClubServer.state()) {
            ClubServer.state().getJSONArray("rounds").getJSONObject(1).put("golfer_id", 1002);
        }
        // Built directly so the charge settings are fixed by extras instead of server data, with
        // two items priced 25 and 15.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FBShoppingCartActivity.class)
                .putExtra("round_id", 502).putExtra("menu_code", "grill").putExtra("discount", 0.0).putExtra("tax", 8.0)
                .putExtra("service_charge", 10.0).putExtra("service_charge_name", "Service").putExtra("service_charge_type", "percentage")
                .putExtra("service_charge_2", 2.0).putExtra("service_charge_name_2", "Delivery").putExtra("service_charge_type_2", "fixed")
                .putExtra("tipping_enabled", true).putExtra("order_options", "").putExtra("order_options_label", "")
                .putExtra("order_options_required", false).putExtra("hide_prices", false)
                .putExtra("cart_items", "[{\"menu_item_id\":301,\"name\":\"Club Sandwich\",\"price\":25,\"description\":\"\"},"
                        + "{\"menu_item_id\":302,\"name\":\"Burger\",\"price\":15,\"description\":\"\"}]");
        FBShoppingCartActivity cart = Robolectric.buildActivity(FBShoppingCartActivity.class, intent).setup().get();
        // Worked: subtotal 40; 10% percentage service = 4.00; fixed Delivery = 2.00; 8% tax on 40
        // + 4 + 2 = 46 gives 3.68; total 40 + 4 + 2 + 3.68 = 49.68.
        assertEquals("Service: $4.00", footer(cart, R.id.fbshopping_cart_service_charge));
        assertEquals("Delivery: $2.00", footer(cart, R.id.fbshopping_cart_service_charge_2));
        assertEquals("Tax: $3.68", footer(cart, R.id.fbshopping_cart_footer_tax));
        assertEquals("Total: $49.68", footer(cart, R.id.fbshopping_cart_footer_total));

        ((EditText) cart.findViewById(R.id.fbshopping_cart_footer_gratuity)).setText("5");
        // Typing alone retotals, with no button pressed. The gratuity is added after tax and not
        // taxed: 49.68 + 5 = 54.68.
        assertEquals("Total: $54.68", footer(cart, R.id.fbshopping_cart_footer_total));
        send(cart);

        JSONObject order = log("orders").getJSONObject(0);
        assertEquals(502, order.getInt("round_id"));
        assertEquals(5.0, order.getDouble("gratuity"), 1e-9);
        assertEquals(4.0, order.getDouble("service"), 1e-9);
        assertEquals(3.68, order.getDouble("tax"), 1e-9);
        assertEquals(2.0, order.getDouble("service_2"), 1e-9);
    }

    @Test
    public void closedOutletIsShownClosed() throws Exception {
        // With the first staff entry off duty, the grill entry shows a toast and starts no screen.
        synchronized (ClubServer.state()) {
            ClubServer.state().getJSONArray("staff").getJSONObject(0).put("on_duty", false);
        }
        GolferMainActivity home = home();
        tap(home, "Order Food");
        assertEquals("The grill is closed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void creditPaymentWithoutCardGoesToTheProfile() throws Exception {
        // Removing the card token makes the ordering entry show a card gate instead of the menu.
        golfer(1002, "stripe_token", null);
        GolferMainActivity home = home();
        tap(home, "Order Food");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter a credit card to order.", shadowOf(gate).getMessage().toString());
        // The positive button opens the profile in edit mode; settle lets that start before the
        // queue is read.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(GolferProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("is_edit", false));
    }
}
