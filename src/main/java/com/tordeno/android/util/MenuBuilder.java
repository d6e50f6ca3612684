/*
 * Builds the app's left-hand sliding menu from menu configuration and carries out the action bound
 * to each menu row when it is tapped. makeMenu asks getMenuData for a list of sections. Each
 * section is a String[] whose first element is the header text; the rest are either pipe-delimited
 * item strings or JSON arrays that describe a submenu. Each row gets a ButtonListener, and every
 * tap ends in handleButton, which switches on the action keyword in field 2 of the item. Menus
 * read through the permission path are filtered by "[v:...]" group tags in their labels, which are
 * checked against the golfer groups held on ApplicationPS.
 */
package com.tordeno.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.assent.Assent;
import com.afollestad.assent.AssentCallback;
import com.afollestad.assent.PermissionResultSet;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordeno.android.golfer.DigitalMembershipActivity;
import com.tordeno.android.golfer.ExperiencePickerActivity;
import com.tordeno.android.golfer.FeedbackDialogActivity;
import com.tordeno.android.golfer.FlexDirectoryActivity;
import com.tordeno.android.golfer.GHINPostWebView;
import com.tordeno.android.golfer.GolferDirectoryActivity;
import com.tordeno.android.golfer.GolferMainActivity;
import com.tordeno.android.golfer.GolferNotificationsActivity;
import com.tordeno.android.golfer.GolferProfileActivity;
import com.tordeno.android.golfer.GolferStatisticsActivity;
import com.tordeno.android.golfer.GolferWebView;
import com.tordeno.android.golfer.PTFormsActivity;
import com.tordeno.android.golfer.R;
import com.tordeno.android.golfer.ReservationActivity;
import com.tordeno.android.golfer.ReservationListActivity;
import com.tordeno.android.golfer.RoundExperienceActivity;
import com.tordeno.android.golfer.RoundProfileActivity;
import com.tordeno.android.golfer.SurveyDialogActivity;
import com.tordeno.android.golfer.VRPanoActivity;
import com.tordeno.android.golfer.WelcomeActivity;
import com.tordeno.android.golfer.calendar.CalendarActivity;
import com.tordeno.android.golfer.resource.ResourceRequestActivity;
import com.tordeno.android.location.ApplicationPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuBuilder {

    /**
     * Log tag used by most of the diagnostics below; a few branches log under "MenuBuilder",
     * "WebRequest" or "permissions" instead.
     */
    final static String TAG = "MenuBuilder";

    /**
     * Share-dialog indices: these match the positions of "Text", "E-mail" and "Cancel" in the
     * options array that launchShareThisClub shows, so the dialog's "which" value can be switched
     * on directly.
     */
    static final int SHARE_VIA_TEXT = 0;
    static final int SHARE_VIA_EMAIL = 1;
    static final int SHARE_CANCEL = 2;

    private static HashMap<String[], OnClickListener> listeners;

    /**
     * Builds a menu with course 0, which makes getMenuData skip the course-specific lookups and
     * use either the group/default menus or the JSON permission menu.
     */
    public static SlidingMenu makeMenu (Context context, String type) {
        return makeMenu(context, type, 0);
    }

    /**
     * The NewApi suppression covers setBackground, which is only reached behind the JELLY_BEAN
     * version check further down.
     */
    @SuppressLint("NewApi")
    public static SlidingMenu makeMenu (Context context, String type, int course) {

        // Menu data is fetched before any view is created, so an exception thrown from getMenuData
        // (for example, from its final default lookup) reaches this method's caller, because it is
        // outside the per-section try below.
        ArrayList<String[]> menuData = getMenuData(context, type, course);


        Log.d(TAG,  "Started building menu");

        SlidingMenu menu;

        // Root of the menu panel: a full-size grey LinearLayout that holds the layered background
        // and, inside it, the scrolling list of rows.
        final LinearLayout baselayer = new LinearLayout(context);
        baselayer.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        baselayer.setBackgroundColor( context.getResources().getColor(R.color.grey));


        // Add menu background image
        LayerDrawable background = (LayerDrawable) context.getResources().getDrawable(R.drawable.centered_image);


        // The alpha comes as a string from remote config, with a string resource as the fallback,
        // and is parsed as an int; a non-numeric value throws NumberFormatException out of
        // makeMenu. Drawable.setAlpha expects 0–255.
        Integer alpha = Integer.parseInt(ApplicationPS.getInstance().getStringJ("MenuBGAlpha", R.string.menu_bg_alpha));
        // Only layer 1 of the layer-list is faded, so the image fades over the layer beneath it
        // while that base layer stays fully visible.
        background.getDrawable(1).setAlpha(alpha);

        // View.setBackground exists only from API 16; older devices go through the deprecated
        // setBackgroundDrawable, which takes the same drawable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            baselayer.setBackground(background);
        } else {
            baselayer.setBackgroundDrawable(background);
        }


        // The ScrollView wraps its content's height, so a long menu scrolls inside the full-height
        // base layer instead of being cut off.
        ScrollView scrollview = new ScrollView(context);
        scrollview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout menuList = new LinearLayout(context);
        menuList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuList.setOrientation(LinearLayout.VERTICAL);

        Log.d(TAG,  "Created layouts");

        // One pass per section. The try wraps the whole section, so a malformed item (too few
        // fields, bad JSON) logs the error and drops that item and every later item in the same
        // section. Rows already added stay, and later sections are still built.
        for (int x = 0; x < menuData.size(); x++) {
            try {
                String[] items = menuData.get(x);
                // Section header row: element 0 of the section, indented with spaces and drawn
                // large, bold and grey on the category colour. Header rows get no click listener.
                final TextView h = new TextView(context);
                h.setBackgroundColor(context.getResources().getColor(R.color.menu_category));
                h.setText("   "+ items[0]);
                h.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                h.setTextAppearance(context, android.R.style.TextAppearance_Large);
                h.setTypeface(null, Typeface.BOLD);
                h.setTextColor(Color.GRAY);

                menuList.addView(h);
                Log.d(TAG, "added header " + h.getText());

                // Items start at index 1 because index 0 is the header.
                for (int y = 1; y < items.length; y++) {
                    final TextView b;
                    TextView b2;
                    final String[] item;
                    OnClickListener listener;

                    // String array
                    if (items[y].toLowerCase().indexOf("[") == -1) {
                        // Pipe-split fields: [0] title, [1] subtitle (empty for none), [2] action
                        // keyword, [3..] action arguments. For example,
                        // "Directory||golferdirectory|g1" gives a title with no subtitle that
                        // opens the golfer directory filtered by g1. String.split drops trailing
                        // empty fields, so an item with fewer than two fields throws at item[1]
                        // below.
                        item = items[y].split("\\|");

                        b = new TextView(context);
                        b2 = null;

                        listener = new ButtonListener(context, item);

                        // JSON Array
                    } else {
                        // Any "[" in the item sends it down the JSON path, which treats the whole
                        // string as a JSON array: element 0 is the row title and the remaining
                        // elements are pipe-delimited option strings shown in a dialog when
                        // tapped.
                        JSONArray ar;
                        ar = new JSONArray(items[y]);
                        Log.d(TAG, ar.toString());
                        // Submenu rows always get an empty subtitle, so they never produce a
                        // second text row.
                        item = new String[] {ar.getString(0), ""};
                        b = new TextView(context);
                        b2 = null;

                        // The listener keeps the whole JSONArray rather than the split fields,
                        // which makes ButtonListener open the option dialog instead of acting
                        // directly.
                        listener = new ButtonListener(context, ar);

                    }

                    Log.d(TAG, "Inputting: " + items[y].toString());
                    Log.d(TAG, "Split into x pieces: " + item.length);

                    b.setText("    "+ item[0]);
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    b.setLayoutParams(params);
                    b.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    b.setTextColor(Color.WHITE);

                    // 10 dp converted to pixels; on a density-2.0 screen this is 20 px, and the
                    // bottom padding used above a subtitle is 20/4 = 5 px.
                    int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
                    // When a subtitle exists, the title row keeps only a quarter of its bottom
                    // padding so the two rows read as one entry; the subtitle is indented by
                    // double padding and carries the full bottom padding.
                    if (!item[1].contentEquals("")) {
                        b.setPadding(padding, padding, padding, padding/4);

                        b2 = new TextView(context);
                        b2.setText("      " + item[1]);
                        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        b2.setLayoutParams(params2);
                        b2.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        b2.setTextColor(Color.WHITE);
                        b2.setPadding(padding*2, 0, padding, padding);
                    } else {
                        b.setPadding(padding, padding, padding, padding);
                    }
                    b.setOnClickListener(listener);
                    menuList.addView(b);
                    Log.d(TAG, "added item " + item[0].toString());


                    // The subtitle row copies the title row's tag and shares the same listener, so
                    // tapping either line runs the same action.
                    if (b2 != null) {
                        b2.setTag(b.getTag());
                        b2.setOnClickListener(listener);
                        menuList.addView(b2);
                        Log.d(TAG, "added subtext");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }

        // The rows are attached only after the loop, so the view hierarchy is complete before it
        // is handed to the SlidingMenu.
        scrollview.addView(menuList);
        baselayer.addView(scrollview);

        // Left-side menu that can be dragged open from anywhere on the screen above it. The behind
        // offset leaves part of the content visible, and the content fades by 0.35 while the menu
        // opens.
        menu = new SlidingMenu(context);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setMenu(baselayer);
        return menu;
    }

    /**
     * Overload that uses course 0, so the lookup goes through the group/default or JSON path.
     */
    private static ArrayList<String[]> getMenuData (Context context, String type) {
        return getMenuData(context, type, 0);
    }

    /**
     * Chooses which configured menu to show and returns its sections as String arrays. Each
     * candidate is looked up through ApplicationPS.getStringArray with a remote key and a resource
     * id. The length of the returned array is the section count, and a count of 0 or an exception
     * moves on to the next candidate. Each section is then fetched under the key
     * "<prefix>|<index>" and the resource "<name>_section_<index>". With a non-zero course the
     * permission setting is never read.
     */
    private static ArrayList<String[]> getMenuData (Context context, String type, int course) {

        Resources res = context.getResources();

        ArrayList<String[]> menuData = new ArrayList<String[]>();

        // The golfer's filtered groups, in the order returned; the group loops below stop at the
        // first group with a non-empty menu, so earlier groups take priority.
        String[] filteredGroups = Common.getFilteredGroups(context);
        Log.d(TAG, "filteredGroups.size: " + filteredGroups.length);
        String menuName = null;
        String jMenuName = null;
        int numMenuItems = -1;

        // grab menu array identifier
        boolean foundMenu = false;
        // Course lookup order, for example with type "main", course 12 and groups ["A","B"]:
        // main_menu_12_A, main_menu_12_B, main_menu_12, main_menu_A, main_menu_B, then
        // main_menu_default. The remote keys follow the same order, such as
        // "PacesetterMainMenuDetails|12_A".
        if (course != 0) {

            // begin building menu
            for (int i = 0; i < filteredGroups.length; i++) {

                if ( foundMenu ) break;

                try {
                    // Search for course menu
                    menuName = type + "_menu_" + String.valueOf(course) + "_" + filteredGroups[i];
                    Log.d(TAG, "trying:" + type + "_menu_" + String.valueOf(course) + "_" + filteredGroups[i]);

                    // When the type test passes, the remote keys use the
                    // PacesetterRoundMenuDetails prefix; otherwise they use
                    // PacesetterMainMenuDetails. The same choice is repeated at every lookup
                    // stage.
                    if (type == "round") {
                        jMenuName = "PacesetterRoundMenuDetails|" + String.valueOf(course) + "_" + filteredGroups[i];
                    } else {
                        jMenuName = "PacesetterMainMenuDetails|"  + String.valueOf(course) + "_" + filteredGroups[i];
                    }

                    // The array's length is treated as the number of sections in that menu, not as
                    // the number of items.
                    numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                            res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;

                    if (numMenuItems != 0) {
                        foundMenu = true;
                        break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }

            // Second stage: a course menu shared by all groups, used only when no group-specific
            // course menu had sections.
            if (!foundMenu) {
                try {
                    // Search for generic course menu for this user
                    menuName = type + "_menu_" + String.valueOf(course);

                    Log.d(TAG, "Trying: " +  type + "_menu_" + String.valueOf(course));

                    if (type == "round") {
                        jMenuName = "PacesetterRoundMenuDetails|" + String.valueOf(course);
                    } else {
                        jMenuName = "PacesetterMainMenuDetails|"  + String.valueOf(course);
                    }

                    numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                            res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;

                    if (numMenuItems != 0) foundMenu = true;
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

            }
            // Third stage: the group menus without a course, tried in the same group order.
            if (!foundMenu) {
                // begin building menu for round-specific default menu
                for (int i = 0; i < filteredGroups.length; i++) {

                    try {
                        // Search for round default menu
                        menuName = type + "_menu_" + filteredGroups[i];
                        Log.d(TAG, "Trying: " + type + "_menu_" + filteredGroups[i]);

                        if (type == "round") {
                            jMenuName = "PacesetterRoundMenuDetails|" + filteredGroups[i];
                        } else {
                            jMenuName = "PacesetterMainMenuDetails|"  + filteredGroups[i];
                        }

                        numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                                res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;

                        if (numMenuItems != 0) {
                            foundMenu = true;
                            break;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }

            }
            // Last resort, with no try: if even the default menu lookup throws, the exception
            // leaves getMenuData.
            if (!foundMenu) {
                menuName = type + "_menu_default";
                if (type == "round") {
                    jMenuName = "PacesetterRoundMenuDetails|default";
                } else {
                    jMenuName = "PacesetterMainMenuDetails|default";
                }

                numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                        res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;
            }
            Log.d(TAG, "Menu name: " + menuName + "... foundMenu? " + foundMenu);
            Log.d(TAG, type + " menu sections: " + numMenuItems);
            // Sections are numbered from 0 up to the count found above, and each one is read under
            // the same remote key prefix and resource name that won the lookup.
            for (int x = 0; x < numMenuItems; x ++) {
                Log.d(TAG, "fetching " + menuName + "_section_" + x);
                String[] items = ApplicationPS.getInstance().getStringArray(jMenuName + "|" + x , res.getIdentifier(menuName + "_section_" + x, "array", context.getPackageName()));
                menuData.add(items);
            }
            return menuData;
        }

        // get default menu
        boolean enableMenuPermissions = ApplicationPS.getInstance().getBool("PacesetterEnableMenuPermissions", R.bool.false_value);
        // With menu permissions off, the lookup is the group list and then the default, the same
        // as the course path's last two stages.
        if (!enableMenuPermissions) {

            // begin building menu
            for (int i = 0; i < filteredGroups.length; i++) {

                try {
                    menuName = type + "_menu_" + filteredGroups[i];
                    Log.d(TAG, "Trying: " + type + "_menu_" + filteredGroups[i]);

                    if (type == "round") {
                        jMenuName = "PacesetterRoundMenuDetails|" + filteredGroups[i];
                    } else {
                        jMenuName = "PacesetterMainMenuDetails|"  + filteredGroups[i];
                    }

                    numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                            res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;

                    if (numMenuItems != 0) {
                        foundMenu = true;
                        break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }

            // Fallback when no group has a menu; like the course path, this lookup is not wrapped
            // in a try.
            if (!foundMenu) {
                menuName = type + "_menu_default";
                if (type == "round") {
                    jMenuName = "PacesetterRoundMenuDetails|default";
                } else {
                    jMenuName = "PacesetterMainMenuDetails|default";
                }

                numMenuItems = ApplicationPS.getInstance().getStringArray(jMenuName,
                        res.getIdentifier(menuName + "_sections", "integer", context.getPackageName())).length;
            }
            Log.d(TAG, "Menu name: " + menuName + "... foundMenu? " + foundMenu);
            Log.d(TAG, type + " menu sections: " + numMenuItems);
            for (int x = 0; x < numMenuItems; x ++) {
                Log.d(TAG, "fetching " + menuName + "_section_" + x);
                String[] items = ApplicationPS.getInstance().getStringArray(jMenuName + "|" + x , res.getIdentifier(menuName + "_section_" + x, "array", context.getPackageName()));
                menuData.add(items);
            }
            return menuData;
        }

        // build menu using JSON
        JSONObject mainMenus = ApplicationPS.getInstance().getDictionary("PacesetterMainMenuDetails");
        SecurePreferences preferences = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String golferOrganization = preferences.getString("organization_code");
        String currentOrganizationCode = ApplicationPS.getInstance().currentOrganizationCode;
        JSONArray menuOptions = null;
        String menuKey = "";

        // The "primary" menu is used when the golfer's stored organization matches the current
        // one, or when either code is missing. The "alternate" menu is used when the app is
        // showing a different organization from the golfer's own, for example inside an
        // experience.
        if (golferOrganization == null || currentOrganizationCode == null || currentOrganizationCode.equals(golferOrganization)) {
            menuKey = "primary";
        } else {
            menuKey = "alternate";
        }

        // A missing or non-array key returns the still-empty list, so the menu shows no sections.
        try {
            menuOptions = mainMenus.getJSONArray(menuKey);
        }
        catch (Exception e) {
            return menuData;
        }
        // Each element of the chosen array is one section: a JSON array whose element 0 is the
        // header and whose remaining elements are item strings.
        for (int i=0; i<menuOptions.length(); i++) {
            try {
                /* Menu Options */
                JSONArray menuSection = menuOptions.getJSONArray(i);

                /* Menu Section Header */
                String sectionTitle = menuSection.getString(0);

                // A hidden header drops the whole section, items included.
                if (!hasViewPermission(context,sectionTitle)) { continue; }
                /* Menu as String Array */
                ArrayList<String> wipSection = new ArrayList<String>();
                // Tags are removed before display, so "[v:g1]Tee Times" is shown as "Tee Times".
                wipSection.add(stripAttributes(sectionTitle));

                for (int j=1; j<menuSection.length(); j++) {
                    /* Menu Item */
                    if ( menuSection.optString(j) != null) {
                        String menuItem = menuSection.getString(j);
                        String[] menuItemParts = menuItem.split("\\|");
                        String menuItemTitle = menuItemParts[0];

                        // Only the title field (text before the first "|") carries the view tag
                        // that is checked; items that fail are left out of the section.
                        if (!hasViewPermission(context,menuItemTitle)) { continue; }
                        menuItemParts[0] = stripAttributes(menuItemTitle);

                        /* Menu Button */
                        wipSection.add(stripAttributes(menuItem));
                    } else {
                        /* Sub Menu Button */
                        JSONArray submenuItems = menuSection.getJSONArray(j);
                        String menuItem = submenuItems.getString(0);
                        String[] menuItemParts = menuItem.split("|");
                        String menuItemTitle = menuItemParts[0];

                        if (!hasViewPermission(context,menuItemTitle)) { continue; }
                        menuItemParts[0] = stripAttributes(menuItemTitle);
                    }
                }

                /* Add section to menu */
                String [] wipSectionOptions = new String[wipSection.size()];
                wipSectionOptions = wipSection.toArray(wipSectionOptions);
                menuData.add(wipSectionOptions);
            }
            catch (Exception e) {
                // Any failure inside a section returns the sections built so far; that section and
                // all later ones are dropped.
                return menuData;
            }
        }

        return menuData;
    }

    private static boolean fake_hasViewPermission(Context context, String viewExpression) {
        return true;
    }

    /**
     * Decides whether a label's "[v:...]" tag lets the current golfer see it. Without a tag the
     * answer is true. Comma-separated entries are alternatives, and the first entry that matches
     * grants access; an entry joined with "+" matches only when every part is found. Example:
     * "[v:g1,g2+g3]Tee Times" with groups "|g2|g3|": g1 fails, then g2 and g3 both match (2 of 2),
     * so the result is true.
     */
    private static boolean hasViewPermission(Context context, String viewExpression) {
        boolean canView = true;
        // Group membership is a plain substring test against this single string, and an empty
        // string fails every listed group.
        String golferGroups = ApplicationPS.getInstance().currentGolferGroups;

        /*
        Example View Expressions:
            Example 1: Explicit List of groups allowed to view: [v:g1,g2,g3]The rest of the label
            Example 2: Explicit List of groups allowed to view, with minimums: [v:g1,g2,g3+g4]The rest of the label
            Example 3: All groups allowed to view: The rest of the label
        */

        Pattern regex = Pattern.compile("\\[v:(.*?)\\]");
        Matcher matcher = regex.matcher(viewExpression);
        // Only the first tag in the label is examined; the lazy ".*?" stops the group list at the
        // first "]".
        if (matcher.find()) {
            String groups = matcher.group(1);
            String[] viewGroups = groups.split(",");

            // For each grouping in viewGroups
            for (String viewGroup : viewGroups) {
                // A single-group entry: a match ends the search with true, and a miss sets false
                // for now, so the result is false only if no later entry matches.
                if (!viewGroup.contains("+")) {
                    viewGroup = viewGroup.trim();
                    if (!golferGroups.isEmpty() && golferGroups.contains(viewGroup)) {
                        canView = true;
                        break;
                    } else {
                        canView = false;
                    }
                } else {
                    // Check that each group is a subset of golferGroups
                    String[] viewAndGroups = viewGroup.split("\\+");
                    // All parts of the "+" entry must be found: with "g2+g3" the pass count is 2,
                    // and the entry matches only when both parts increment the match count.
                    int passCount = viewAndGroups.length;
                    int matchCount = 0;
                    for (String viewAndGroup : viewAndGroups) {
                        viewAndGroup = viewAndGroup.trim();
                        // Match each union group against golfer's list
                        if (!golferGroups.isEmpty() && golferGroups.contains(viewAndGroup)) {
                            matchCount++;  // This group is in the Golfers list, increment match count
                        }
                    }
                    // If the subset count matches the distinct group count, golfer has permission to see this menu option
                    if (passCount == matchCount) {
                        canView = true;
                        break;
                    } else {
                        canView = false;  // Non-matching union group found, do not show button
                    }
                }
            }
        }
        return canView;

    }

    /**
     * Removes every "[v:...]" block anywhere in the string, not just a leading one, which leaves
     * the label text and any pipe fields intact.
     */
    private static String stripAttributes(String title) {
        return title.replaceAll("\\[v:(.*?)\\]", "");
    }

    /*
     * When adding a new button, we can specify a listener to 
     * 	perform a specific action, using a link, call number, etc.
     */

    public static class ButtonListener implements OnClickListener {

        /**
         * Click handler for a menu row. It is built either from split item fields (config) or from
         * a JSON submenu array; exactly one of the two is set, and onClick uses whether array is
         * null to decide which it holds.
         */
        Context context;
        JSONArray array;
        String[] config;

        public ButtonListener (Context context, String[] config) {
            this.context = context;
            this.config = config;
        }

        public ButtonListener (Context context, JSONArray array) {
            this.context = context;
            this.array = array;
        }

        /**
         * Submenu rows open a dialog listing each option's title (text before the first "|") under
         * the submenu's own title; choosing one runs handleButton with that option's fields. Plain
         * rows go straight to handleButton.
         */
        @Override
        public void onClick(final View v) {

            if (array != null) {
                Log.d(TAG, "json array clicked");

                // Option titles come from array elements 1 onward, so dialog index 0 corresponds
                // to array element 1.
                ArrayList<String> optionsList = new ArrayList<String>(array.length()-1);
                for (int i = 1; i<array.length(); i++) {
                    try {
                        optionsList.add(array.getString(i).split("\\|")[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                CharSequence[] options = optionsList.toArray(new CharSequence[array.length()-1]);
                String sectionTitle;
                try {
                    sectionTitle = array.getString(0);
                } catch (JSONException e) {
                    // A missing title element leaves the dialog untitled instead of aborting the
                    // click.
                    sectionTitle = "";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(sectionTitle);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The "which + 1" converts the dialog position back to the array
                            // index, skipping the title in element 0. For example, picking the
                            // second option reads element 2.
                            String[] option = array.getString(which+1).split("\\|");
                            handleButton(context, option, v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });

                builder.setCancelable(true);
                builder.show();

            } else {
                handleButton(context, config, v);
            }
        }

    }

    /**
     * Runs the action named in config[2] with the arguments in config[3] onward. The first five
     * keywords are tested as separate ifs, and the rest form one else-if chain that begins at
     * "url", so each call runs at most one matching action. The keyword tests are exact, except
     * the generic directory branch, which catches any keyword containing "directory".
     */
    private static void handleButton(final Context context, final String[] config, final View v) {

        // An empty action field makes the row a label only: no analytics event and no action.
        if (config[2].contentEquals("")) return;
        // Each tap that reaches an action is logged as "<title> Impressions".
        ApplicationPS.sharedInstance.logEvent(config[0] + " Impressions", "");

        if (config[2].contentEquals("unlockdoor")) {

            HIDMobileAccess.getInstance(context).attemptUnlock();

        }

        // "resource" passes the resource id and the row title to the request screen.
        if (config[2].contentEquals("resource")) {

            String resourceId = config[3];
            String title = config[0];
            Intent intent = new Intent(context, ResourceRequestActivity.class);
            intent.putExtra("resource_id", resourceId);
            intent.putExtra("title", title);
            context.startActivity(intent);
        }

        // "reservation" passes the resource code, plus picker settings only when the item has
        // exactly six fields; with any other count both picker extras are put as null.
        if (config[2].contentEquals("reservation")) {

            String resourceCode = config[3];
            Intent intent = new Intent(context, ReservationActivity.class);
            intent.putExtra("resource_code", resourceCode);
            String pickerLabel = null;
            String pickerOptions = null;

            //Checks the length of the menu configuration and adds appropriate extras to the intent
            if (config.length == 6 ) {
                pickerLabel = config[4];
                pickerOptions = config[5];
            }
            intent.putExtra("picker_label", pickerLabel);
            intent.putExtra("picker_options", pickerOptions);
            context.startActivity(intent);
        }

        // "reservations" opens the list screen; it does not match the singular branch above
        // because contentEquals compares the whole string.
        if (config[2].contentEquals("reservations")) {

            Intent intent = new Intent(context, ReservationListActivity.class);
            context.startActivity(intent);

        }

        if (config[2].contentEquals("calendar")) {

            String calendarId = config[3];
            String title = config[0];
            Intent intent = new Intent(context, CalendarActivity.class);
            intent.putExtra("calendar_id", calendarId);
            intent.putExtra("title", title);
            context.startActivity(intent);
        }

        if (config[2].contentEquals("url")){
            String url = config[3];
            Intent intent = new Intent(context, GolferWebView.class);
            intent.putExtra("url", url);
            context.startActivity(intent);

            //Loads GHIN Post Web View
        } else if (config[2].contentEquals("ghinpost")){
            Log.i("MenuBuilder", "enter ghinpost");

            // Requests the GHIN and lastName for this golfer
            WebRequest request = new WebRequest(context, context.getResources().getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    Activity act = (Activity) context;
                    ProgressBar progress = (ProgressBar) act.findViewById(R.id.menu_progress);
                    progress.setVisibility(View.GONE);
                    try {
                        // Populates the json array with the properly formatted "get request" results from the server
                        JSONArray json = new JSONArray(result);
                        String lastName = json.getString(0);
                        String ghin = json.getString(1);

                        // Creates an intent for the GHINPostWebView passing with the dynamic GHIN and LastName
                        Intent intent = new Intent(context, GHINPostWebView.class);
                        intent.putExtra("ghin", ghin);
                        intent.putExtra("lastName", lastName);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("WebRequest", e.toString());
                    }
                }
            };

            //This is the path that is formatted for the unique ghin request above
            String golferID = Common.getGolferID(context);
            // This path starts with a slash, while the documents and shared-access paths below do
            // not.
            String path = String.format("/golfers/%s/ghin", golferID);
            Log.i("MenuBuilder", String.format("ghinfo path:%s", path));
            request.execute(new String[]{path, "true", "get"});
        } else if (config[2].contentEquals("signedurl")) {

            String secretKey = "SIGNATURE_KEY_PLACEHOLDER";

            String url = config[3];
            String golferID = Common.getGolferID(context);
            String timestamp = String.valueOf(System.currentTimeMillis());

            String data = golferID + "\n" + timestamp;
            String sign = null;
            try {
                sign = computeSignature(data, secretKey);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            } catch (InvalidKeyException e1) {
                e1.printStackTrace();
            }

            // Replace plus signs to match URL encoding
            sign = sign.replace("+", "%2b");

            url = url + "&golfer_id=" + golferID + "&timestamp=" + timestamp + "&signature=" + sign;

            // Launch golfer web view activity to load the signed URL
                Intent intent = new Intent(context, GolferWebView.class);
                intent.putExtra("url", url);
            context.startActivity(intent);
        } else if (config[2].contentEquals("call")) {
            // On Android M and later the CALL_PHONE runtime permission is requested first, and the
            // call goes ahead only if it is granted. Older versions, or a permission already
            // granted, dial straight away. Both paths report a SecurityException with the same
            // toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Assent.isPermissionGranted(Assent.CALL_PHONE)) {
                Assent.requestPermissions(new AssentCallback() {
                    @Override public void onPermissionResult(PermissionResultSet result) {
                        if (result.allPermissionsGranted()) {

                            try {
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + config[3]));
                                context.startActivity(callIntent);
                            } catch (SecurityException se) {
                                Log.i("permissions", "Security exception when trying to make a phone call.", se);
                                Toast.makeText(context, "You must enable the Phone permission for this app in settings to use this feature.", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(context, "You must enable the Phone permission for this app in settings to use this feature.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1003, Assent.CALL_PHONE);
            } else {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + config[3]));
                    context.startActivity(callIntent);
                } catch (SecurityException se) {
                    Log.i("permissions", "Security exception when trying to make a phone call.", se);
                    Toast.makeText(context, "You must enable the Phone permission for this app in settings to use this feature.", Toast.LENGTH_LONG).show();
                }
            }

        }

        else if (config[2].contentEquals("map")) {
            // "map" builds a directions URL from the latitude and longitude in config[3] and
            // config[4], without encoding them, and hands it to whatever app handles ACTION_VIEW.
            String url = "http://maps.google.com/maps?daddr=" + config[3] + "," + config[4];
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            context.startActivity(intent);

        }
        else if (config[2].contentEquals("mapaddress")) {
            try {
                // "mapaddress" URL-encodes the free-text address first, so spaces become "+" and
                // commas become "%2C" before the URL is parsed.
                String url = "http://maps.google.com/maps?daddr=" + URLEncoder.encode(config[3], "UTF-8");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception err) {
                Log.e(TAG, "Error encoding address part? "+err.getMessage());
            }

        }
        else if (config[2].contentEquals("flexdirectory")) {
            // "flexdirectory" must come before the generic directory branch further down, because
            // that branch catches any keyword containing "directory".
            Log.d(TAG, "Starting intent - " + config[2]);
            Intent intent = new Intent(v.getContext(), FlexDirectoryActivity.class);
            intent.putExtra("directory_code", config[3]);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("vr")) {
            Log.d(TAG, "Starting intent - " + config[2]);
            Intent intent = new Intent(v.getContext(), VRPanoActivity.class);
            intent.putExtra("vr_url", config[3]);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("experiences")) {

            Log.d(TAG, "Starting intent - " + config[2]);
            Intent intent = new Intent(v.getContext(), ExperiencePickerActivity.class);
            v.getContext().startActivity(intent);

        } else if (config[2].contentEquals("exitexperience")) {

            // Leaving an experience returns to the golfer's own organization. The group string's
            // "|current|" token is replaced with "|golferOrg|" before currentOrganizationCode is
            // overwritten, because the replacement needs the old code.
            ApplicationPS.getInstance().experienceConfig = null;
            SecurePreferences preferences = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
            String golferOrganization = preferences.getString("organization_code");
            ApplicationPS.getInstance().currentGolferGroups = ApplicationPS.getInstance().currentGolferGroups.replace("|" + ApplicationPS.getInstance().currentOrganizationCode + "|", "|" + golferOrganization + "|");
            ApplicationPS.getInstance().currentOrganizationCode = preferences.getString("organization_code");

            // Tell any listeners, defaults have been loaded.
            Intent broadcastIntent = new Intent("RemoteConfigLoaded");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(broadcastIntent);

        } else if (config[2].contentEquals("shareclub")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Assent.isPermissionGranted(Assent.READ_EXTERNAL_STORAGE)
                    || !Assent.isPermissionGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
                Assent.requestPermissions(new AssentCallback() {
                    @Override public void onPermissionResult(PermissionResultSet result) {
                        if (result.allPermissionsGranted()) {
                            launchShareThisClub(context, config);
                        } else {
                            Toast.makeText(context, "You must enable the Storage permission for this app in settings to use this feature.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1003, Assent.READ_EXTERNAL_STORAGE, Assent.WRITE_EXTERNAL_STORAGE);
            } else {
                launchShareThisClub(context, config);
            }

        } else if (config[2].contentEquals("fandb")) {

            // Inside a round, the fields are passed to the round activity as a list. Anywhere else
            // they go into a Bundle for FBManager: one menu named by the row title when there are
            // at most five fields, or two named menus from config[3..7] when there are more.
            Class<RoundExperienceActivity> c = RoundExperienceActivity.class;
            Activity act = (Activity) context;
            if (c.isInstance(act)) {
                ArrayList<String> data = new ArrayList<String>();
                data.add(0, config[3]);
                data.add(1, config[4]);
                data.add(2, config[5]);
                Log.d(TAG, "data[2]: " + data.get(2));
                if (config.length > 6) {
                    data.add(2, config[5]);
                    data.add(3, config[6]);
                    data.add(4, config[7]);
                }
                Log.d(TAG, "data[0]:" + data.get(0) + ".. data[1]:" + data.get(1));
                RoundExperienceActivity roundActivity = (RoundExperienceActivity) context;
                roundActivity.launchFoodAndBeverage(data);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("menu_1_name", config[0]);
                bundle.putString("menu_1_code", config[3]);
                bundle.putString("unavailable_message", config[4]);
                if (config.length > 5) {
                    bundle.putString("menu_1_name", config[3]);
                    bundle.putString("menu_1_code", config[4]);
                    bundle.putString("menu_2_name", config[5]);
                    bundle.putString("menu_2_code", config[6]);
                    bundle.putString("unavailable_message", config[7]);
                } else {
                    bundle.putString("menu_2_name", null);
                    bundle.putString("menu_2_code", null);
                }
                FBManager.getFB(bundle, context);
            }

        } else if (config[2].contentEquals("message")) {

            // The valet request asks for a time first. Options 0–3 change the message text and
            // option 4 is Cancel, which sends nothing.
            if (config[7].equals("Valet Car Request")) {

                final CharSequence[] options = {"ASAP", "5 Minutes", "10 Minutes", "15 Minutes", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("When Would You Like Your Car?");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The message is edited in a copy because the dialog listener keeps the
                        // original config array; writing into it would add " in 5 Minutes" again
                        // on every later tap.
                        String[] confCopy = config.clone();

                        if (which == 4) {
                            return;
                        } else {
                            // With config[8] "Please bring my car", picking "10 Minutes" sends
                            // "Please bring my car in 10 Minutes", while "ASAP" sends "Please
                            // bring my car ASAP" with no "in".
                            String msg = confCopy[8] + " in " + String.valueOf(options[which]);
                            if (which == 0) {
                                msg = confCopy[8] + " " + String.valueOf(options[which]);
                            }
                            confCopy[8] = msg;

                            // The round ID is passed only when this class check on the view's
                            // context passes; otherwise the message is sent without one.
                            if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                                Log.d(TAG, "Starting in-round Communicate - " + config);
                                Communicate.sendMessage(confCopy, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                            } else {
                                Log.d(TAG, "Starting out-of-round Communicate - " + config);
                                Communicate.sendMessage(confCopy, context);
                            }
                        }

                    }
                });

                builder.show();
            } else {
                if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                    Log.d(TAG, "Starting in-round Communicate - " + config);
                    Communicate.sendMessage(config, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                } else {
                    Log.d(TAG, "Starting out-of-round Communicate - " + config);
                    Communicate.sendMessage(config, context);
                }
            }

        } else if (config[2].contentEquals("configurablemessage")) {

            //Parse a new list of values based on config items
            String[] configuredOptions = config[3].split("\\*");
            final CharSequence[] options = new CharSequence[configuredOptions.length + 1];
            for (int i = 0; i < configuredOptions.length; i++) {
                options[i] = configuredOptions[i];
            }
            //Append cancel option
            options[configuredOptions.length] = "Cancel";

            final Integer cancelIndex = configuredOptions.length;
            String prompt = config[5];
            final String subject = config[7];
            final String message = config[8];

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(prompt);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String[] confCopy = config.clone();

                    // The chosen option is appended to the base message with a space, for example
                    // "Please bring Towels". Cancel sends nothing.
                    if (which != cancelIndex) {
                        String msg = message + " " + String.valueOf(options[which]);
                        confCopy[8] = msg;
                        if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                            Log.d(TAG, "Starting in-round Communicate - " + subject);
                            Communicate.sendMessage(confCopy, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                        } else {
                            Log.d(TAG, "Starting out-of-round Communicate - " + subject + " " + msg);
                            Communicate.sendMessage(confCopy, context);
                        }
                    }
                }
            });

            builder.show();

        } else if (config[2].contentEquals("timedmessage")) {

            // Timed messages prompt for a time only when the subject is exactly "Request a Server"
            // or "Request My Clubs"; any other subject is sent straight away, unchanged.
            if (config[7].equals("Request a Server")){
                final CharSequence[] options = {"ASAP", "5 Minutes", "10 Minutes", "15 Minutes", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("When Would You Like Your Server?");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String[] confCopy = config.clone();

                        //Chooses between one of five times to request a server
                        if (which == 4) {
                            return;
                        } else {
                            String msg = confCopy[8] + " in " + String.valueOf(options[which]);
                            if (which == 0) {
                                msg = confCopy[8] + " " + String.valueOf(options[which]);
                            }
                            confCopy[8] = msg;
                            if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                                Log.d(TAG, "Starting in-round Communicate - " + config[7]);
                                Communicate.sendMessage(confCopy, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                            } else {
                                Log.d(TAG, "Starting out-of-round Communicate - " + config[7] + " " + confCopy[8]);
                                Communicate.sendMessage(confCopy, context);
                            }
                        }


                    }
                });

                builder.show();

            } else if (config[7].equals("Request My Clubs")) {
                //Chooses between one of five times to request to have clubs
                final CharSequence[] options = {"ASAP", "5 Minutes", "10 Minutes", "15 Minutes", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("When Would You Like Your Clubs?");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String[] confCopy = config.clone();

                        if (which == 4) {
                            return;
                        } else {
                            String msg = confCopy[8] + " in " + String.valueOf(options[which]);
                            if (which == 0) {
                                msg = confCopy[8] + " " + String.valueOf(options[which]);
                            }
                            confCopy[8] = msg;
                            if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                                Log.d(TAG, "Starting in-round Communicate - " + config[7]);
                                Communicate.sendMessage(confCopy, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                            } else{
                                Log.d(TAG, "Starting out-of-round Communicate - " + config[7] + " " + confCopy[8]);
                                Communicate.sendMessage(confCopy, context);
                            }
                        }


                    }
                });

                builder.show();

            } else {
                if (v.getContext().getClass().isInstance(new RoundExperienceActivity())) {
                    Log.d(TAG, "Starting in-round Communicate - " + config);
                    Communicate.sendMessage(config, context, ((RoundExperienceActivity) v.getContext()).getRoundID());
                } else {
                    Log.d(TAG, "Starting out-of-round Communicate - " + config);
                    Communicate.sendMessage(config, context);
                }
            }

        }
        else if (config[2].contains("directory")) {

            Log.d(TAG, "Starting intent - " + config[2]);

            Intent intent = new Intent(v.getContext(), GolferDirectoryActivity.class);
            intent.putExtra("directory_type", config[2].replace("directory",""));
            if (config.length > 4) { intent.putExtra("custom_fields_order", config[4]); }
            if (config.length > 3) { intent.putExtra("group_filter", config[3]); }

            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("signout")) {
            // Forces the application to sign out the user.
            SecurePreferences preferences = new SecurePreferences(context, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
            preferences.clear();
            Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
            ApplicationPS.sharedInstance.config = null;  // Kick off the sign-out process
            ApplicationPS.sharedInstance.isRemoteConfig = false;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            v.getContext().startActivity(intent);
            ((Activity)context).finish();
        }
        else if (config[2].contentEquals("feedback")) {

            // Feedback also requests storage permission first and opens the feedback screen only
            // once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Assent.isPermissionGranted(Assent.READ_EXTERNAL_STORAGE)
                    || !Assent.isPermissionGranted(Assent.WRITE_EXTERNAL_STORAGE)) {
                Assent.requestPermissions(new AssentCallback() {
                    @Override public void onPermissionResult(PermissionResultSet result) {
                        if (result.allPermissionsGranted()) {
                            launchFeedback(config, v);
                        } else {
                            Toast.makeText(context, "You must enable the Storage permission for this app in settings to use this feature.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, 1003, Assent.READ_EXTERNAL_STORAGE, Assent.WRITE_EXTERNAL_STORAGE);
            } else {
                launchFeedback(config, v);
            }

        }
        else if (config[2].contentEquals("ptform")) {
            Log.d(TAG, "Starting intent - " + config[2]);
            Intent intent = new Intent(v.getContext(), PTFormsActivity.class);
            // Form fields start at config[6]. Each is split on "~" with limit -1 so empty trailing
            // parts survive, and each is stored under "formField" plus its config index. With nine
            // fields the extras are formField6 to formField8 and fieldCount is 3.
            Integer configCount = config.length;
            intent.putExtra("who", config[3]);
            intent.putExtra("subject", config[4]);
            intent.putExtra("confirmMsg", config[5]);
            Integer fieldCount = 0;
            for (int x = 6; x < configCount; x++){
                // Note: ~ is the delimiter used
                String[] formField = config[x].split("~", -1);
                intent.putExtra("formField" + x, formField);
                Log.d(TAG,"Added formField" + x + " to intent");
                fieldCount++;
            }
            intent.putExtra("fieldCount",fieldCount);
            v.getContext().startActivity(intent);
        }
        else if(config[2].contentEquals("memberdocs")){
            Log.d(TAG, "Starting: " + config[2]);

            final ArrayList<String> docTitleList = new ArrayList<String>();
            final ArrayList<String> docLinkList = new ArrayList<String>();

            // Requests the documents for this golfer, returned as a list of title and link entries
            WebRequest request = new WebRequest(context, context.getResources().getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    try {
                        // Populates the json array with the properly formatted "get request" results from the server
                        JSONArray docList = new JSONArray(result);

                        // Pulls the title and link out of each document entry
                        for (int i = 0; i < docList.length(); i++) {
                            JSONObject doc = docList.getJSONObject(i);
                            String docTitle = doc.getString("title");
                            String docLink = doc.getString("url");
                            docTitleList.add(docTitle);
                            docLinkList.add(docLink);
                            Log.d("WebRequest", "docTitleList[" + i + "] = " + docTitleList.get(i));
                            Log.d("WebRequest", "docLinkList[" + i + "] = " + docLinkList.get(i));
                        }

                        Log.d("WebRequest", "DocTitleList size = " + docTitleList.size());
                        if (docTitleList.size() > 0) {
                            // Add the title options to docs
                            final CharSequence[] docs = new CharSequence[docTitleList.size() + 1];
                            for (int i = 0; i < docTitleList.size(); i++) {
                                docs[i] = docTitleList.get(i);
                            }
                            docs[docTitleList.size()] = "Cancel";
                            // Cancel is appended after the last title, so its index equals the
                            // number of documents; any other choice opens that document's URL in
                            // the in-app web view.
                            final Integer cancelIndex = docTitleList.size();

                            String prompt = config[0];

                                // Creates the dialog box for the user to choose a document
                                AlertDialog.Builder docMenuBuilder = new AlertDialog.Builder(context);
                                docMenuBuilder.setTitle(prompt);
                                docMenuBuilder.setItems(docs, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (which != cancelIndex) {
                                            String url = docLinkList.get(which);
                                            Intent intent = new Intent(context, GolferWebView.class);
                                            intent.putExtra("url", url);
                                            context.startActivity(intent);
                                        } else {
                                            return;
                                        }
                                    }
                                });

                                docMenuBuilder.show();
                        }
                        else {
                            // An empty list and a failed request or parse both end with the same
                            // "No documents available" toast.
                            Toast.makeText(context, "No documents available", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("WebRequest", e.toString());
                        Toast.makeText(context, "No documents available", Toast.LENGTH_LONG).show();
                    }
                }
            };

            //This is the path that is formatted for the unique document request above
            String golferID = Common.getGolferID(context);
            String path = String.format("golfers/%s/documents", golferID);
            Log.d("MenuBuilder","Final Path: " + path);
            request.execute(new String[]{path, "true", "get"});
        } else if (config[2].contentEquals("digitalmembership")) {
            Log.d(TAG, "Starting: " + config[2]);
            Intent intent = new Intent(v.getContext(), DigitalMembershipActivity.class);
            // The membership card takes style, background, club logo and barcode from
            // config[3..6], and uses "white" text unless an eighth field gives a colour.
            intent.putExtra("style", config[3]);
            intent.putExtra("background", config[4]);
            intent.putExtra("club_logo", config[5]);
            intent.putExtra("barcode", config[6]);
            if (config.length > 7) {
                intent.putExtra("text_color",config[7]);
            } else {
                intent.putExtra("text_color","white");
            }
            v.getContext().startActivity(intent);
        }

        else if (config[2].contentEquals("survey")) {
            // The survey screen is always opened with the same fixed survey id and question text;
            // the item's own fields are not used.
            Intent intent = new Intent(v.getContext(), SurveyDialogActivity.class);
            intent.putExtra("survey_id",33);
            intent.putExtra("survey_Q","Please rate the performance of the new survey feature.");
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("statistics")) {
            Intent intent = new Intent(v.getContext(), GolferStatisticsActivity.class);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("profile")) {
            Intent intent = new Intent(v.getContext(), GolferProfileActivity.class);
            intent.putExtra("is_edit", true);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("notifications")) {
            Intent intent = new Intent(v.getContext(), GolferNotificationsActivity.class);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("startround")) {
            Intent intent = new Intent(v.getContext(), RoundProfileActivity.class);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("endround")) {
            // Need to stay within Round instance, therefore can't execute code that starts another activity.
            RoundExperienceActivity act = (RoundExperienceActivity) context;
            act.endRoundPrompt(v);
        }
        else if (config[2].contentEquals("home")) {
            Intent intent = new Intent(v.getContext(), GolferMainActivity.class);
            v.getContext().startActivity(intent);
        }
        else if (config[2].contentEquals("login")) {
            // "login" likewise casts to WelcomeActivity and calls its sign-in handler with a new,
            // detached View.
            WelcomeActivity act = (WelcomeActivity) context;
            act.signIn(new View(context));
        }
        else if (config[2].contentEquals("create_account")) {
            Intent intent = new Intent(v.getContext(), GolferProfileActivity.class);
            intent.putExtra("is_edit", false);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Asks the server for a shared-access identifier, lets the golfer pick text or e-mail,
     * downloads the banner image, and then starts a share intent that carries the login link and
     * the image. Optional fields: config[3] is the prompt, [4] the contact named in the e-mail,
     * [5] the CC address and [6] the image URL. Missing fields fall back to the defaults below, so
     * a four-field item uses contact "me", no CC and no image URL.
     */
    private static void launchShareThisClub(final Context context, final String[] config) {
        final Activity activity = (Activity) context;

        final int configCount = config.length;
        final String sharePrompt;
        if (configCount > 3) {
            sharePrompt = config[3];
        } else {
            sharePrompt = "Share access to this club?";
        }
        final String contactInfo;
        if (configCount > 4) {
            contactInfo = config[4];
        } else {
            contactInfo = "me";
        }
        final String ccEmail;
        if (configCount > 5) {
            ccEmail = config[5];
        } else {
            ccEmail = "";
        }
        final String imagePath;
        if (configCount > 6) {
            imagePath = config[6];
        } else {
            imagePath = "";
        }
        // The short base URL and client short code together form the download link, and the
        // "/l/<identifier>" suffix forms the login link sent to the recipient.
        final String apiShortName = context.getResources().getString(R.string.api_short_base_url);
        final String clientName = context.getString(R.string.client_name);
        final String clubName = ApplicationPS.getInstance().getStringJ("PacesetterClubName", R.string.client_name);
        final String clientShortCode = ApplicationPS.getInstance().getStringJ("PacesetterClientShortCode", R.string.client_name);

        // Creates a unique user identifier for this golfer to share with others.
        WebRequest request = new WebRequest(context, context.getResources().getString(R.string.api_base_url)) {
            @Override
            public void onPostExecute(String result) {
                // As with the GHIN request, the context must be an Activity whose layout contains
                // the menu progress bar.
                Activity act = (Activity) context;
                ProgressBar progress = (ProgressBar) act.findViewById(R.id.menu_progress);
                progress.setVisibility(View.GONE);
                try {
                    // Reads the shared user identifier from the server response
                    JSONObject json = new JSONObject(result);
                    final String userIdentifier = json.getString("user_identifier");

                    // An empty identifier is shown as a request error, and no share dialog is
                    // offered.
                    if (!userIdentifier.isEmpty()) {

                        final CharSequence[] options = new CharSequence[]{"Text", "E-mail", "Cancel"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(sharePrompt);
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int shareOption) {
                                Log.d("WebRequest", "Starting share club  - " + shareOption + " button selected");

                                // Only Text and E-mail have cases; Cancel (index 2) falls through
                                // the switch and does nothing.
                                switch (shareOption) {
                                    case SHARE_VIA_TEXT:
                                        DownloadFileFromURL textDownload = new DownloadFileFromURL() {
                                            @Override
                                            protected void onPostExecute(String filePath) {

                                                // The text share uses ACTION_SEND with an image MIME
                                                // type, so the message text and the banner go to
                                                // apps that accept an image with text.
                                                Intent textIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("sms:"));
                                                textIntent.setType("image/*");

                                                textIntent.putExtra(Intent.EXTRA_TEXT,
                                                        String.format("Download the app @ %s%s\n\nLogin via %s%s/l/%s",
                                                                apiShortName, clientShortCode, apiShortName, clientShortCode, userIdentifier));

                                                // prepare the file as an uri
                                                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.tordeno.android.golfer.provider", new File(filePath));
                                                // Add the URI to the Intent
                                                textIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                                context.startActivity(textIntent);
                                            }
                                        };

                                        // The image URL and the local file name are passed to the
                                        // downloader, whose onPostExecute receives the saved file
                                        // path and only then builds the intent.
                                        textDownload.execute(new String[]{imagePath, "stc_banner.png"});
                                        break;
                                    case SHARE_VIA_EMAIL:
                                        DownloadFileFromURL emailDownload = new DownloadFileFromURL() {
                                            @Override
                                            protected void onPostExecute(String filePath) {
                                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                emailIntent.setType("text/plain");

                                                // No recipient is preset, so the golfer chooses who
                                                // to send to; the configured address is only copied
                                                // in as CC.
                                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
                                                emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{ccEmail});
                                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                                        String.format("%s member experience", clientName));
                                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                                        String.format("I have shared access to the %s lifestyle with you! Please complete these two steps from your mobile device:\n\nStep 1: Download the app @ %s%s\n\nStep 2: Login via %s%s/l/%s\n\nIf you have any questions, please contact %s.",
                                                                clubName, apiShortName, clientShortCode, apiShortName, clientShortCode, userIdentifier, contactInfo));

                                                // prepare the file as an uri
                                                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.tordeno.android.golfer.provider", new File(filePath));
                                                // Add the URI to the Intent
                                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                                context.startActivity(emailIntent);
                                            }
                                        };

                                        emailDownload.execute(new String[]{imagePath, "stc_banner.png"});
                                        break;
                                }
                            }
                        });

                        builder.show();

                    } else {
                        Toast.makeText(context, "Sorry, there was an error in your request.", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    Log.e("WebRequest", e.toString());
                }
            }
        };

        //This is the path for the shared access user request
        String golferID = Common.getGolferID(context);
        String path = String.format("golfers/%s/createsharedaccessuser", golferID);
        Log.d("MenuBuilder","Final Path: " + path);
        request.execute(new String[]{path, "true", "get"});

    }

    /**
     * Opens the feedback screen for the recipient in config[4], titled with the row title.
     * Optional fields configure it: config[5] and config[6] are "placeholder" or
     * "placeholder~required" for two text inputs, config[7] sets the photo options and config[8] a
     * custom confirmation. Each optional field is read only when all earlier ones exist.
     */
    private static void launchFeedback(String[] config, View v) {

        Intent intent = new Intent(v.getContext(), FeedbackDialogActivity.class);
        intent.putExtra("who", config[4]);
        intent.putExtra("title", config[0]);

        // Optional field placeholders, required flags and photo settings
        Integer configCount = config.length;
        if (configCount > 5) {
            Boolean aRequire = false;
            String[] confParts = new String[2];
            // For example, "Your name~required" gives the placeholder "Your name" with aRequire
            // true; a plain "Your name" leaves aRequire false.
            if (config[5].contains("~")) {
                confParts = config[5].split("~");
                if (confParts[1].equals("required")) {
                    aRequire = true;
                }
            } else {
                confParts[0] = config[5];
            }
            intent.putExtra("aPlaceholder", confParts[0]);
            intent.putExtra("aRequire", aRequire);

            // The first input is hidden when its placeholder part is "none", so "none~required"
            // still hides it.
            if (confParts[0].equals("none")) {
                intent.putExtra("aHide", true);
                Log.d(TAG,"aHide: true");
            } else {
                intent.putExtra("aHide", false);
                Log.d(TAG,"aHide: false");
            }

            if (configCount > 6) {
                Boolean bRequire = false;
                if (config[6].contains("~")) {
                    confParts = config[6].split("~");
                    if (confParts[1].equals("required")) {
                        bRequire = true;
                    }
                } else {
                    confParts[0] = config[6];
                }
                intent.putExtra("bPlaceholder", confParts[0]);
                intent.putExtra("bRequire", bRequire);

                // The second input's hide test compares the whole config[6] string, so
                // "none~required" leaves it visible.
                if (config[6].equals("none")) {
                    intent.putExtra("bHide", true);
                    Log.d(TAG, "bHide: true");
                } else {
                    intent.putExtra("bHide", false);
                    Log.d(TAG, "bHide: false");
                }

                if (configCount > 7) {
                    Boolean photoRequire = false;

                    // The photo is required when the part after "~" is "required", and hidden only
                    // when the whole field is "true", case ignored.
                    if (config[7].contains("~")) {
                        if (config[7].split("~")[1].equals("required")) {
                            photoRequire = true;
                        }

                    } else {
                        confParts[0] = config[7];
                    }
                    intent.putExtra("photoRequire", photoRequire);

                    if (config[7].equalsIgnoreCase("true")) {
                        intent.putExtra("hidePhoto", true);
                    } else {
                        intent.putExtra("hidePhoto", false);
                    }

                    if (configCount > 8) {
                        intent.putExtra("customConfirm", config[8]);
                    }
                }
            }
        }

        v.getContext().startActivity(intent);
    }

    private void selectImage(Context context) {
    }

    /**
     * HMAC-SHA1 over the UTF-8 bytes of the base string, keyed with the UTF-8 bytes of keyString.
     * The 20-byte MAC encodes to 28 Base64 characters ending in one "=", with no line break (a URL
     * can't hold one).
     */
    protected static String computeSignature(String baseString, String keyString) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {

        byte[] keyBytes = keyString.getBytes("UTF-8");
        SecretKeySpec secret = new SecretKeySpec(keyBytes, "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");

        mac.init(secret);

        byte[] baseStringBytes = baseString.getBytes("UTF-8");
        byte[] text = mac.doFinal(baseStringBytes);
        return Base64.encodeToString(text, Base64.NO_WRAP);

    }


    /**
     * Background task that saves the file at a URL into the app's external cache directory. The
     * file is named after the URL's last path segment plus ".png", so a URL ending in "/banner" is
     * saved as "banner.png".
     */
    private static class DownloadImageFile extends AsyncTask<String, Void, File> {
        String urldisplay;
        File imageFile;
        Context context;

        public DownloadImageFile(Context context, File imageFile) {
            this.imageFile = imageFile;
            this.context = context;
        }


        protected File doInBackground(String... urls) {
            this.urldisplay = urls[0];


            Uri uri = Uri.parse(urldisplay);
            String filename = uri.getLastPathSegment();

            // The target file is chosen before the download starts, so it is returned even if the
            // connection or copy fails; callers may get a missing or partial file.
            File imgFile = new File(context.getExternalCacheDir(), filename + ".png");
            OutputStream fileOut = null;


            try {
                InputStream in = new URL(urldisplay).openStream();

                int bytesRead;
                fileOut = new FileOutputStream(imgFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];

                while ((bytesRead = in.read(buffer)) > 0) {
                    fileOut.write(buffer, 0, bytesRead);
                }

            } catch (Exception e) {
                Log.e("Error", "From dl Image: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The output stream is closed whether the copy finished or failed, so the file
                // handle is released on every path.
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return imgFile;

        }

        /**
         * Runs on the main thread after the download and stores the returned file in the task's
         * own field.
         */
        protected void onPostExecute(File result) {
            imageFile = result;
        }
    }
}
