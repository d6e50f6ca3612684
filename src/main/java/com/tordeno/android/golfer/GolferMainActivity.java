/*
 * Builds and refreshes the app's home screen. onCreate runs a location-permission check, then
 * starts location, config loading, event logging and mobile-access setup. configureLayout then
 * draws a configurable moving background (panorama, GIF or embedded video), an optional logo, a
 * stack of coloured home buttons filtered by the golfer's groups, and the sliding menu.
 * configureLayout runs again whenever a RemoteConfigLoaded local broadcast arrives, including the
 * one hideMenu sends, so the views it adds are kept in fields and removed before they are rebuilt.
 * Background views go in at index 0 and the logo is re-added last so it stays in front.
 */
package com.tordeno.android.golfer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.assent.Assent;
import com.afollestad.assent.AssentCallback;
import com.afollestad.assent.PermissionResultSet;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tordeno.android.golfer.resource.models.AppInfo;
import com.tordeno.android.location.ApplicationPS;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.HIDMobileAccess;
import com.tordeno.android.util.MenuBuilder;
import com.tordeno.android.util.SecurePreferences;
import com.tordeno.android.widget.GifImageView;
import com.tordeno.android.widget.ProgressDialogActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GolferMainActivity extends ProgressDialogActivity {
    private final String TAG = "GolferMainActivity";

    private SlidingMenu menu;
    private RelativeLayout contentView;
    /**
     * Buttons added by the last configureLayout run, kept so the next run can remove them before
     * adding a fresh set; null until the first run.
     */
    private List<Button> currentHomeButtons;
    /**
     * Starts as an empty object so the first real background config always differs from it; later
     * runs compare against it to skip rebuilding an unchanged background.
     */
    private JSONObject lastBGDetails = new JSONObject();
    /**
     * The panorama view currently at index 0 of the layout, removed before a new panorama or GIF
     * background is inserted.
     */
    private ImageView currentPanoView;
    private ObjectAnimator anim;
    /**
     * Logo built from the background config, or null when the config has none; it is removed and
     * re-added after each background change so it is drawn above the background.
     */
    ImageView logoImgView;
    private Boolean hasBeenAsked = false;

    /**
     * Fires on the RemoteConfigLoaded local broadcast and rebuilds the whole screen from the fresh
     * config.
     */
    private BroadcastReceiver remoteConfigLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureLayout();
        }
    };
    /**
     * Fires on the HideMenu local broadcast; hideMenu in turn sends RemoteConfigLoaded, so this
     * also leads to a full layout rebuild.
     */
    private BroadcastReceiver hideMenu = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_golfer_main);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        //Location already granted (or runtime permissions not used): launch directly without asking
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ApplicationPS.sharedInstance.initLocation();
            ApplicationPS.getInstance().getLocalConfig();
            ApplicationPS.getInstance().getRemoteConfig();

            // The receivers are registered only after config loading has been started, and are
            // unregistered again in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(remoteConfigLoaded, new IntentFilter("RemoteConfigLoaded"));

            LocalBroadcastManager.getInstance(this).registerReceiver(hideMenu, new IntentFilter("HideMenu"));

            configureLayout();
            ApplicationPS.sharedInstance.logEvent("launches", "");

            ApplicationPS.sharedInstance.initHIDMobileAccess(getApplication().getApplicationContext());

            // A stored needsProfileSave of "true", in any letter case, sends the golfer straight
            // to the profile screen in edit mode; null or any other value leaves them on the home
            // screen.
            final SecurePreferences storage = new SecurePreferences(GolferMainActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
            String needsProfileSave = storage.getString("needsProfileSave");
            if (needsProfileSave != null && needsProfileSave.equalsIgnoreCase("true")) {
                final Intent intent = new Intent(GolferMainActivity.this, GolferProfileActivity.class);
                intent.putExtra("is_edit", true);
                GolferMainActivity.this.startActivity(intent);
            }
        } else {
            final GolferMainActivity activity = this;

            // Asks for five permissions at once with request code 1001, and defers all of the
            // startup work into the callback so the layout is built only after the user answers.
            Assent.requestPermissions(new AssentCallback() {
                @Override
                public void onPermissionResult(PermissionResultSet result) {
                    SharedPreferences sharedpreferences = getSharedPreferences("mypreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    // Records that the question was asked, whatever the answer, so the stored
                    // opt-in flag below is meaningful.
                    editor.putBoolean("passive_asked", true);

                    if (result.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        editor.putBoolean("passive_opt_in", true);
                        // commit writes synchronously, so the opt-in flag is saved before location
                        // and config start; location is only started when fine location was
                        // granted.
                        editor.commit();

                        ApplicationPS.sharedInstance.initLocation();
                    } else {
                        editor.putBoolean("passive_opt_in", false);
                        editor.commit();
                    }

                    ApplicationPS.getInstance().getLocalConfig();
                    ApplicationPS.getInstance().getRemoteConfig();

                    // Unlike the direct path, this path also sends a permission_change report so
                    // the new choice is reported.
                    AppInfo.sendReport(activity, "permission_change");

                    LocalBroadcastManager.getInstance(activity).registerReceiver(remoteConfigLoaded, new IntentFilter("RemoteConfigLoaded"));

                    LocalBroadcastManager.getInstance(activity).registerReceiver(hideMenu, new IntentFilter("HideMenu"));

                    configureLayout();
                    ApplicationPS.sharedInstance.logEvent("launches", "");

                    ApplicationPS.sharedInstance.initHIDMobileAccess(getApplication().getApplicationContext());

                    final SecurePreferences storage = new SecurePreferences(activity, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
                    String needsProfileSave = storage.getString("needsProfileSave");
                    if (needsProfileSave != null && needsProfileSave.equalsIgnoreCase("true")) {
                        final Intent intent = new Intent(activity, GolferProfileActivity.class);
                        intent.putExtra("is_edit", true);
                        GolferMainActivity.this.startActivity(intent);
                    }
                }
            }, 1001, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        // Both receivers are registered in onCreate or in the permission callback, so they are
        // released here to stop broadcasts reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteConfigLoaded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideMenu);
    }

    /**
     * Reads the current config and lays out the screen. The background is rebuilt only when its
     * JSON text has changed, while the buttons, menu button tint, logo visibility and sliding menu
     * are rebuilt on every call.
     */
    private void configureLayout() {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_golfer_main_layout);
        contentView = layout;
        layout.setClipChildren(false);
        layout.setClipToPadding(false);

        // Controls whether the bottom button sits above the powered-by image or against the layout
        // bottom, and whether that image is removed at the end.
        final boolean logo = ApplicationPS.getInstance().getBool("PoweredByPacesetter", R.bool.pacesetter_logo);
        final ImageView poweredByPacesetter = (ImageView) findViewById(R.id.golfer_main_powered_by_pt);

        final JSONObject bgDetails = ApplicationPS.getInstance().getDictionary("PacesetterBackgroundConfig");
        if (bgDetails != null) {
            // Compares the serialised JSON, so a config that is the same reloaded object, or a new
            // one with identical text, does not restart the animation.
            if (!bgDetails.toString().contentEquals(lastBGDetails.toString())) {
                // The config is saved before parsing, so a JSONException below stops this
                // background and the same config is not tried again until its text changes.
                lastBGDetails = bgDetails;

                try {
                    // Only a should_load of 1 replaces the background; any other value keeps
                    // whatever is already shown.
                    if (bgDetails.getInt("should_load") == 1) {

                        // Clears the layout's static background and detaches the old logo before a
                        // new background and logo are chosen.
                        contentView.setBackgroundResource(0);
                        contentView.removeView(logoImgView);
                        // A config without a logo shows none.
                        logoImgView = null;

                        if (bgDetails.optString("logo", null) != null) {
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int height = size.y;

                            // The logo value has four pipe-separated parts: width, height, bottom
                            // margin and image file name. For example "130|65|40|club-logo.png".
                            final String[] logoDetails = bgDetails.getString("logo").split("\\|");

                            logoImgView = new ImageView(GolferMainActivity.this);
                            // The file name is turned into a drawable name by dropping the
                            // extension and swapping dashes for underscores, so "club-logo.png"
                            // becomes club_logo.
                            int idForLogo = getResources().getIdentifier(logoDetails[3].split("\\.")[0].replace("-", "_"), "drawable", getPackageName());
                            logoImgView.setImageResource(idForLogo);
                            logoImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // Width and height scale by screen size. With "130|65|..." on a
                            // 1080x1920 screen this gives 130/650*1080 = 216 px wide and
                            // 65/650*1920 = 192 px high.
                            int lWidth = (int) Math.round((Double.parseDouble(logoDetails[0]) / 650)*width);
                            int lHeight = (int) Math.round((Double.parseDouble(logoDetails[1]) / 650)*height);

                            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(lWidth, lHeight);

                            parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            // The bottom margin uses a divisor of 800. A value of 40 on a 1920 px
                            // tall screen gives 40/800*1920 = 96 px.
                            parms.bottomMargin = (int) Math.round((Double.parseDouble(logoDetails[2]) / 800) * height);
                            logoImgView.setLayoutParams(parms);
                        }
                        // use selects the background: "panoramic", "gif", or any other value for
                        // the embedded video branch.
                        if (bgDetails.getString("use").contentEquals("panoramic")) {
                            // A panoramic value containing "http" is downloaded off the main
                            // thread; anything else is treated as a bundled drawable file name.
                            if (bgDetails.getString("panoramic").contains("http")) {

                                //if string contains http, need to async pull an image
                                final AsyncTask asyncTask = new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        URL url;
                                        try {
                                            //on background, prepare the image
                                            url = new URL(bgDetails.getString("panoramic"));
                                            HttpURLConnection connection = (HttpURLConnection) url
                                                    .openConnection();
                                            connection.setDoInput(true);
                                            connection.connect();
                                            InputStream input = connection.getInputStream();
                                            try {
                                                // Decodes the whole response into one bitmap; the
                                                // finally block closes the stream and connection
                                                // whether or not decoding succeeds.
                                                return BitmapFactory.decodeStream(input);
                                            } finally {
                                                input.close();
                                                connection.disconnect();
                                            }

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Network or JSON failure yields null. animatePano(null,
                                        // 0) then only hides the web view and adds no panorama and
                                        // no logo.
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) { //on the mainthread, update the UI
                                        super.onPostExecute(o);
                                        // Runs on the main thread, so the new views can be added
                                        // to the layout here.
                                        animatePano((Bitmap) o, 0);
                                    }
                                };
                                asyncTask.execute();
                            } else {
                                // For example "course-pano.jpg" becomes the drawable name
                                // course_pano.
                                final String resStr = bgDetails.getString("panoramic").split("\\.")[0].replace("-", "_");
                                int idForPano = getResources().getIdentifier(resStr, "drawable", getPackageName());
                                if (logoImgView != null) logoImgView.setBackgroundResource(android.R.color.transparent);
                                animatePano(null, idForPano);
                            }
                        }
                        else if (bgDetails.getString("use").contentEquals("gif")) {
                            String gifResName = bgDetails.getString("gif");
                            // The gif value is used as the drawable name unchanged, with no
                            // extension or dash handling.
                            int gifID = this.getResources().getIdentifier(gifResName, "drawable", getPackageName());
                            layoutBackgroundViewGif(gifID);
                        } else {
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            // The video frame is 50 px wider and taller than the screen, and it is
                            // also scaled and shifted further down.
                            int width = size.x+50;
                            int height = size.y+50;

                            String iFrameCode = "<html><iframe width=\""+(width)+"\" height=\""+(height)+"\" src=\"https://www.youtube.com/embed/IJn_7aHv8dg?playsinline=1&autoplay=1&controls=0&enablejsapi=0&loop=1&iv_load_policy=3&modestbranding=1&playlist=IJn_7aHv8dg&showinfo=0\" frameborder=\"1\" allowfullscreen></iframe></html>";

                            WebView mWebView= (WebView) findViewById(R.id.mWebView);
                            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width, height);
                            parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            mWebView.setLayoutParams(parms);

                            mWebView.isHardwareAccelerated();
                            mWebView.setWebViewClient(new WebViewClient(){
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the web view from navigating away when
                                    // a link in the frame is followed.
                                    return true; // then it is not handled by default action
                                }
                            });
                            mWebView.setWebChromeClient(new WebChromeClient(){
                                @Override
                                public void onShowCustomView(View view, CustomViewCallback callback) {
                                    super.onShowCustomView(view, callback);
                                }

                                @Override
                                public void onHideCustomView() {
                                    super.onHideCustomView();
                                }
                            });

                            mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                            mWebView.getSettings().setAllowFileAccess(true);

                            // Lets the embedded video start on its own; the frame's autoplay and
                            // loop parameters depend on this.
                            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                            mWebView.getSettings().setJavaScriptEnabled(true);
                            mWebView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25");
                            mWebView.loadData(iFrameCode, "text/html", "utf-8");

                            // Scales the view 2.7x around its centre and shifts it left and up, so
                            // the oversized frame fills the screen.
                            mWebView.setScaleX (2.7f);
                            mWebView.setScaleY (2.7f);

                            mWebView.setTranslationX(-50f);
                            mWebView.setTranslationY(-130f);

                            mWebView.setBackgroundColor(Color.TRANSPARENT);
                            mWebView.setVisibility(View.VISIBLE);

                            // The logo goes in front of the video.
                            if (logoImgView != null) contentView.addView(logoImgView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        String rawHomeButton = ApplicationPS.getInstance().getStringJ("HomeButton", R.string.home_button);
        String[] homeButtons = rawHomeButton.split("\\|");

        Resources res = getResources();

        //Clear out the old buttons
        if (currentHomeButtons != null) {
            // Removes the previous run's buttons so repeated config broadcasts do not stack
            // duplicate buttons.
            for (Button btn : currentHomeButtons) layout.removeView(btn);
        }

        currentHomeButtons = new ArrayList <> ();
        // Each entry has pipe-separated parts: background colour "r,g,b,a" with alpha from 0 to 1,
        // text colour "r,g,b", then the title and the remaining listener parts.
        String[] btns = ApplicationPS.sharedInstance.getStringArray("PacesetterHomeDetails|default", res.getIdentifier("home_details_default", "array", getPackageName()));
        int previousID = 0;
        // Entries are walked from last to first, and each button is placed above the one added
        // before it. The last entry therefore sits at the bottom and the first entry ends up on
        // top.
        for (int i = btns.length - 1; i >= 0; i--) {
            String btnString = btns[i];

            final String[] btnParts = btnString.split("\\|");

            final Button btn = new Button(this);
            String btnTitle = btnParts[2];

            // Buttons the golfer may not see are skipped without touching previousID, so the next
            // visible button stacks directly on the last visible one and no gap is left.
            if (hasViewPermission(this, btnTitle)) {
                btn.setText(stripAttributes(btnTitle));
                final String[] bgColorParts = btnParts[0].split(",");
                final String[] txtColorParts = btnParts[1].split(",");
                // Alpha is scaled to 0-255 and truncated. For example "0,128,0,0.5" gives 127.5,
                // which becomes 127.
                Float alpha = Float.valueOf(bgColorParts[3]) * 255;
                btn.getBackground().setColorFilter(Color.argb(alpha.intValue(), Integer.valueOf(bgColorParts[0]), Integer.valueOf(bgColorParts[1]), Integer.valueOf(bgColorParts[2])), PorterDuff.Mode.MULTIPLY);
                btn.setTextColor(Color.rgb(Integer.valueOf(txtColorParts[0]), Integer.valueOf(txtColorParts[1]), Integer.valueOf(txtColorParts[2])));
                btn.setTextSize(12);

                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                p.leftMargin = 16;
                p.rightMargin = 16;

                // With more than two entries each button gets a fixed height of 7.5% of the screen
                // height with no vertical margins. On a 1920 px screen that is (int)144.0 = 144
                // px.
                if (btns.length > 2) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    int height = size.y;
                    p.height = (int)(0.075 * height);
                    p.topMargin = 0;
                    p.bottomMargin = 0;
                }

                // Only the lowest visible button, the first one added, is anchored to the
                // powered-by image or to the parent bottom; each later one goes above its
                // predecessor.
                if (previousID != 0) p.addRule(RelativeLayout.ABOVE, previousID);
                else {
                    String rawTint = ApplicationPS.sharedInstance.getStringJ("PoweredByPacesetterTint", R.string.pbpTint);
                    if (logo) {
                        p.addRule(RelativeLayout.ABOVE, R.id.golfer_main_powered_by_pt);

                        // A tint of "none" leaves the powered-by image uncoloured; otherwise the
                        // first three comma parts are read as RGB.
                        if (!rawTint.equals("none")) {
                            String[] splitTint = rawTint.split(",");
                            int rTint = Integer.valueOf(splitTint[0]);
                            int gTint = Integer.valueOf(splitTint[1]);
                            int bTint = Integer.valueOf(splitTint[2]);
                            int rgbTint = Color.rgb(rTint, gTint, bTint);
                            poweredByPacesetter.setColorFilter(rgbTint);
                        }

                    } else {
                        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        p.bottomMargin = 10;
                    }

                }

                // A fresh id is needed here because the ABOVE rule of the next button refers to
                // this id.
                previousID = Common.generateViewId();
                btn.setId(previousID);
                layout.addView(btn);

                currentHomeButtons.add(btn);

                btn.setLayoutParams(p);
                btn.setBottom(10);
                // The listener receives the title and everything after it, so the title with any
                // [v:...] tag is part of what the menu builder's listener sees.
                final String[] listenerParts = Arrays.copyOfRange(btnParts, 2, btnParts.length);
                btn.setOnClickListener(new MenuBuilder.ButtonListener(this, listenerParts));
            }
        }

        final ImageButton showMenu = (ImageButton) findViewById(R.id.golfer_main_show_menu);

        String rawHamburger = ApplicationPS.sharedInstance.getStringJ("ShowMenuTint", R.string.showMenuTint);
        Log.d(TAG, "ShowMenuTint: " + rawHamburger);
        // The value holds two colours joined by "|": background and then icon tint, each "r,g,b,a"
        // with alpha from 0 to 1. "none" falls back to the packaged background colour with no
        // tint.
        if (!rawHamburger.equals("none")) {
            String[] splitHamburger = rawHamburger.split("\\|");
            String rawHamBkgd = splitHamburger[0];
            Log.d(TAG, new StringBuilder().append("RawHamburger background: ").append(rawHamBkgd).toString());
            String rawHamTint = splitHamburger[1];
            Log.d(TAG, new StringBuilder().append("RawHamburger tint: ").append(rawHamTint).toString());
            String[] splitHamBkgd = rawHamBkgd.split(",");
            String[] splitHamTint = rawHamTint.split(",");
            Float alphaBkgd = (Float.valueOf(splitHamBkgd[3]) * 255);
            Float alphaTint = (Float.valueOf(splitHamTint[3]) * 255);
            int rgbHamBkgd = Color.argb(alphaBkgd.intValue(), Integer.valueOf(splitHamBkgd[0]), Integer.valueOf(splitHamBkgd[1]), Integer.valueOf(splitHamBkgd[2]));
            int rgbHamTint = Color.argb(alphaTint.intValue(), Integer.valueOf(splitHamTint[0]), Integer.valueOf(splitHamTint[1]), Integer.valueOf(splitHamTint[2]));
            showMenu.setBackgroundColor(rgbHamBkgd);
            showMenu.setColorFilter(rgbHamTint);

        } else {
            showMenu.setBackgroundColor(getResources().getColor(R.color.main_button_background_color));
        }

        // Removing the image after the buttons are laid out is consistent only when logo is false,
        // and in that case no button references it.
        if (!logo) layout.removeView(poweredByPacesetter);

        //Rebuild the menu
        menu = MenuBuilder.makeMenu(this,"main");
        menu.attachToActivity(this,SlidingMenu.SLIDING_CONTENT);
    }

    /**
     * Returns <code>false</code> when view expression indicates that the current golfer doesn't
     * have permission to see the element: <code>[v:Staff+Demo]</code> or <code>[v:Facility Staff]</code>.
     *
     */
    private static boolean hasViewPermission(Context activity, String viewExpression) {
        // Matching is by substring on this single string. An empty string makes every tagged title
        // hidden, and a group such as "Staff" also matches inside a longer name containing it.
        String golferGroups = ApplicationPS.getInstance().currentGolferGroups;
        Pattern regex = Pattern.compile("\\[v:(.*?)\\]");
        Matcher matcher = regex.matcher(viewExpression);
        String groups;

        // Only the first [v:...] tag in the title is checked; a title with no tag is visible to
        // everyone.
        if (matcher.find()) {
            // Any of the items in the group may match (+ or ,):
            groups = matcher.group(1);

            // Commas separate alternatives and plus signs join groups that must all be present.
            // For "[v:Staff+Demo, Facility Staff]" the golfer needs both Staff and Demo, or else
            // Facility Staff.
            String[] viewGroups = groups.split(",");
            for (String viewGroup: viewGroups) {
                if (!viewGroup.contains("+")) {
                    viewGroup = viewGroup.trim();
                    if (!golferGroups.isEmpty() && golferGroups.contains(viewGroup)) {
                        return true;
                    }
                } else {
                    // All of the groups must match:
                    String[] viewAndGroups = viewGroup.split("\\+");
                    int passCount = viewAndGroups.length;
                    int matchCount = 0;
                    for (String viewAndGroup : viewAndGroups) {
                        viewAndGroup = viewAndGroup.trim();
                        if (!golferGroups.isEmpty() && golferGroups.contains(viewAndGroup)) {
                            matchCount += 1;
                        }
                    }
                    // Visible only when every plus-joined part was found. For "Staff+Demo" with
                    // only Staff present, matchCount 1 differs from passCount 2, so this
                    // alternative fails.
                    if (passCount == matchCount) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Remove golfer group view permission labels from string - labels match expression:
     * <code>[v:Facility Staff]</code> or <code>[v:Staff+Demo]</code>
     */
    private static String stripAttributes(String title) {
        // Removes every tag, not just the first. "[v:Staff]Tee Times" becomes "Tee Times".
        return title.replaceAll("\\[v:(.*?)\\]", "");
    }

    /**
     * Replaces the background with a full-screen GIF. The video web view is hidden, the old
     * panorama removed, the GIF inserted at index 0 behind everything, and the logo re-added on
     * top.
     */
    private void layoutBackgroundViewGif(int GifId) {
        findViewById(R.id.mWebView).setVisibility(View.GONE);

        //Remove the last background
        if (currentPanoView != null) contentView.removeView(currentPanoView);

        GifImageView gifImageView = new GifImageView(this);
        gifImageView.setGifImageResource(GifId);
        // The GIF view is drawn in a software layer while the panorama uses a hardware layer.
        gifImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        RelativeLayout.LayoutParams gifLayout = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        gifImageView.setLayoutParams(gifLayout);

        contentView.addView(gifImageView,0);

        contentView.removeView(logoImgView);
        if (logoImgView != null) contentView.addView(logoImgView);
    }

    /**
     * Shows a panorama, from a downloaded bitmap or from a drawable id when resid is non-zero,
     * stretched to the screen height. It pans left and back forever; when neither image nor resid
     * is given, it only hides the web view.
     */
    private void animatePano(Bitmap image, int resid) {
        findViewById(R.id.mWebView).setVisibility(View.GONE);

        if (image != null || resid != 0) {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            // The image is sized against the screen height less 50 px, and the view is measured at
            // the full height below.
            int height = size.y - 50;

            double ratio;

            if (resid != 0) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the drawable's dimensions so the aspect ratio can be computed without
                // decoding pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), resid, options);
                double imageWidth = options.outWidth;
                double imageHeight = options.outHeight;

                ratio = imageHeight / imageWidth;
            } else {
                double imageWidth = image.getWidth();
                double imageHeight = image.getHeight();
                ratio = imageHeight / imageWidth;
            }

            // Width that keeps the aspect ratio at the target height. A 4000x1000 image has ratio
            // 0.25, so a height of 1870 gives a width of 7480.
            final double panoW = ((height) / ratio);

            ImageView panoView = new AppCompatImageView(this){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    //First, let's just describe the drawable panorama's size.
                    setMeasuredDimension((int) panoW, height+50);
                }
            };

            panoView.setDrawingCacheEnabled(true);
            if (image == null) {
                panoView.setImageResource(resid);
            } else {
                panoView.setImageBitmap(image);
            }
            panoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            panoView.setScaleType(ImageView.ScaleType.FIT_XY);

            int maxWidth = 6000;
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams
                    (maxWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            panoView.setLayoutParams(p);

            //Remove the last background
            if (currentPanoView != null) contentView.removeView(currentPanoView);

            contentView.addView(panoView, 0);

            currentPanoView = panoView;

            // Distance to pan so the right edge reaches the screen edge. With width 7480 on a 1080
            // px screen the view moves from 0 to -6400 px.
            int movement = (int) panoW - width;

            anim = ObjectAnimator.ofFloat(panoView, "translationX", 0f, -movement);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE with INFINITE repeats makes the panorama drift left for 52 seconds, then
            // back right for 52 seconds, at constant speed.
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(52000);
            anim.start();

            // Moving the logo to the end of the child list keeps it in front of the panorama just
            // inserted at index 0.
            contentView.removeView(logoImgView);
            if (logoImgView != null) contentView.addView(logoImgView);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Expects a round_id int extra; missing extras or any other failure is swallowed and
        // nothing opens.
        final Bundle extras = intent.getExtras();

        try {
            final JSONObject statDetails = new JSONObject();
            statDetails.put("stat_type", "round");
            // getInt returns 0 when the bundle lacks round_id, so statistics for round 0 are
            // requested in that case.
            statDetails.put("stat_detail", extras.getInt("round_id"));
            final Intent newIntent = new Intent(this, GolferStatisticsDisplayActivity.class);
            newIntent.putExtra("stat_details", statDetails.toString());
            startActivity(newIntent);
        } catch (Exception e) {
            return;
        }
    }

    public void showMenu(View view) {
        menu.showMenu(true);
    }

    /**
     * Closing the menu also broadcasts RemoteConfigLoaded, which makes this activity's own
     * receiver rerun configureLayout.
     */
    public void hideMenu(){
        menu.showContent();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RemoteConfigLoaded"));
    }

    public void updateEndpoint() {
        final SecurePreferences storage = new SecurePreferences(GolferMainActivity.this, "secure-preferences", "SECURE_PREFERENCES_KEY", true);
        String invitationCode = storage.getString("hid_invitation_code");
        // The endpoint is refreshed only when an invitation code was stored; null or empty codes
        // skip it.
        if (invitationCode != null && !invitationCode.isEmpty()) {
            HIDMobileAccess hidMobileAccess = HIDMobileAccess.getInstance(this);
            hidMobileAccess.updateEndpoint();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the first, so the report check and endpoint refresh
        // happen whenever the screen becomes visible.
        AppInfo.sendReportConditionally(this);
        updateEndpoint();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // On return to this activity the remote config is refreshed conditionally, and location
        // config is refreshed only when the slow-locations flag is on; it defaults to false.
        ApplicationPS.sharedInstance.getConditionalRemoteConfig();
        if (ApplicationPS.getInstance().getBool("PacesetterEnableSlowLocations",R.bool.false_value)) {
            ApplicationPS.getInstance().getConditionalLocationConfig();
        }
        updateEndpoint();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed Called");
        // Back first closes an open sliding menu, and only leaves the screen when the menu is
        // already closed.
        if (menu.isMenuShowing()) {
            Log.d(TAG, "menu showing, toggling");
            menu.toggle();
        } else {
            Log.d(TAG, "menu not showing");
            super.finish();
        }
    }

    public void bookMemberTeeTime(View view) {
        // Opens the configured link with whatever app handles it; the packaged string resource id
        // is passed alongside the config key.
        String rawMemberLink = ApplicationPS.getInstance().getStringJ("CourseTeeTimeMemberLink", R.string.course_tee_time_member_link);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawMemberLink));
        startActivity(intent);

    }

    public void bookGuestTeeTime(View view) {
        String rawMemberLink = ApplicationPS.getInstance().getStringJ("CourseTeeTimeGuestLink", R.string.course_tee_time_guest_link);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawMemberLink));
        startActivity(intent);
    }

    /**
     * Starts the round setup screen; the View argument lets the method serve as a click handler.
     */
    public void startRound (View v) {
        Intent intent = new Intent(this, RoundProfileActivity.class);
        startActivity(intent);
    }
}
