/*
 * Shows a member's digital membership card built from Intent extras and from a golfer record
 * fetched through WebRequest. onCreate hides the action bar, copies the style, image, barcode and
 * text-color extras into fields, then calls loadMembership. loadMembership sets the background and
 * club logo, either downloading them with DownloadImageTask or looking them up as drawables, and
 * colors the two text views. It then starts a request whose callback fills the name, member
 * number, avatar and barcode, and rearranges the card's views for the chosen style using margins
 * converted by convertDPtoPX. encodeAsBitmap draws the member number, kept in memberID, as a
 * CODE_39 barcode.
 */
package com.tordeno.android.golfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class DigitalMembershipActivity extends Activity {

	static final String TAG = "DigitalMembership";
	/**
	 * Card layout name, matched case-insensitively in loadMembership; any value other than the
	 * listed style names leaves the views as the layout file placed them.
	 */
	private String cardStyle;
	/**
	 * Either a URL (any value containing "http") or a drawable file name whose part before the
	 * first dot is the resource name; clubLogo follows the same rule.
	 */
	private String backgroundImg;
	private String clubLogo;
	/**
	 * Written only in the golfer response callback from member_number, then encoded into the
	 * barcode; null until that response is parsed.
	 */
	private String memberID;
	/**
	 * A value containing ".png" or ".jp" names a drawable to show as the barcode; any other value
	 * makes the member number be encoded as CODE_39.
	 */
	private String barcodeType;
	/**
	 * Color name mapped to an RGB value in loadMembership; names not in that list fall back to
	 * white.
	 */
	private String textColor;
	/**
	 * Root RelativeLayout; the style branches detach and re-add the avatar and logo on it, so both
	 * must be its direct children.
	 */
	private RelativeLayout contentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findViewById call, here and in loadMembership, or those lookups
		// return null.
		setContentView(R.layout.activity_digitalmembership);

		try {
		    // getActionBar returns null when the window has no action bar; the empty catch lets
		    // the screen carry on in that case.
		    getActionBar().hide();

		    
		} catch (Exception e) {
		}
		
		contentView = (RelativeLayout) findViewById(R.id.activity_digitalmembership_layout);
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getString with a default returns "style1" when the "style" key is absent.
		this.cardStyle = extras.getString("style", "style1");//default to 1
		this.backgroundImg = extras.getString("background");
		Log.d(TAG, backgroundImg);
		this.clubLogo = extras.getString("club_logo");
		Log.d(TAG, clubLogo);
		this.barcodeType = extras.getString("barcode");
		this.textColor = extras.getString ("text_color");
	
		
		// Called last because it reads every field assigned above.
		loadMembership();
	}

	@SuppressLint("NewApi")
	private void loadMembership() {

		// Used to build the request path, e.g. ID 1234 gives "golfers/1234".
		String golferID = Common.getGolferID(this);
		Common.getClientID(this);
		
		// Views are looked up once and held in final locals so the anonymous request callback and
		// the style branches can use them.
		final ImageView backgroundImage = (ImageView) findViewById (R.id.backgroundImage);
		final ImageView clubLogoImage = (ImageView) findViewById (R.id.clubLogoImage);
		final ImageView memberAvatar = (ImageView) findViewById (R.id.memberAvatar);
		final TextView memberNameText = (TextView) findViewById(R.id.memberNameText);
		final TextView memberNumText = (TextView) findViewById(R.id.memberNumText);
		final ImageView barcodeImage = (ImageView) findViewById (R.id.barcodeImage);
		
		String img_loc;
		int resID;
		
		// Any string containing "http", https URLs included, is fetched on a background thread;
		// everything else is treated as a drawable name.
		if (backgroundImg.contains ("http")) {
			new DownloadImageTask(backgroundImage)
            .execute(backgroundImg);
		} else {
			// Only the text before the first dot is kept: "club_bg.png" gives "club_bg", and a
			// name with no dot is used whole; getIdentifier returns 0 when no drawable has that
			// name.
			img_loc = backgroundImg.toString().split("\\.")[0];
			resID = getResources().getIdentifier(img_loc, "drawable", getPackageName());
			backgroundImage.setImageResource(resID);
		}
		
		if (clubLogo.contains ("http")) {
			new DownloadImageTask(clubLogoImage)
			.execute (clubLogo);
		} else {
			img_loc = clubLogo.toString().split("\\.")[0];
			resID = getResources().getIdentifier(img_loc, "drawable", getPackageName());
			clubLogoImage.setImageResource(resID);
		}
		
		// The color is applied to both text views before the request starts, so text set later by
		// the callback already shows in it.
		int txtColor;
		
		//Determine Text Color Based on 'color' string sent by API
		if (textColor.equalsIgnoreCase("white"))
			txtColor = Color.rgb (255, 255, 255);
		else if (textColor.equalsIgnoreCase("black"))
			txtColor = Color.rgb (0, 0, 0);
		else if (textColor.equalsIgnoreCase("darkgray"))
			txtColor = Color.rgb (34, 34, 34);
		else if (textColor.equalsIgnoreCase("cccgray"))
			txtColor = Color.rgb(58, 58, 58);
		else if (textColor.equalsIgnoreCase("pthqred"))
			txtColor = Color.rgb(225, 79, 71);
		else
			txtColor = Color.rgb (255, 255, 255);
		
		memberNameText.setTextColor (txtColor);
		memberNumText.setTextColor (txtColor);
	
		/**
		 * Populate dynamic page information via api call
		 */
		WebRequest request = new WebRequest(this,
				this.getString(R.string.api_base_url)) {
			
			@Override
			public void onPostExecute(String result) {
				
				// Any missing JSON key or unparsable response ends up in the outer catch, which
				// tells the member. Fields after the failing key are then left unset.
				try {
					Log.d (TAG, "Inside name&ID TRY");
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject != null) {
						
						// first_name and last_name are joined with a single space between them.
						memberNameText.setText(String.format("%s %s", jsonObject.getString("first_name"),
								jsonObject.getString("last_name")));
						
						memberNumText.setText(jsonObject.getString("member_number"));
						
						//Grab Member ID for Barcode encoding!!
						DigitalMembershipActivity.this.memberID = jsonObject.getString("member_number");
						
						String avatar_url = jsonObject.getString("avatar_path");
						
						// A JSON null avatar_path shows the bundled profile icon; any other value
						// is downloaded into the avatar view.
						if (!jsonObject.isNull("avatar_path")) {
							new DownloadImageTask (memberAvatar)
							.execute (avatar_url);
						} else {
							memberAvatar.setImageResource (R.drawable.user_profile_icon);
						}
						
						//Populate Barcode here
						
						try {
							
							// This test and the one below are exact opposites, so exactly one
							// branch runs: "code39" is encoded, while "card_bar.jpg" or
							// "card_bar.jpeg" matches ".jp" and is shown as a drawable.
							if (!barcodeType.toString().contains(".png") && !barcodeType.toString().contains(".jp"))
								encodeAsBitmap (DigitalMembershipActivity.this.memberID, barcodeType, barcodeImage);

							//If barcodeType string is actually image name instead...set image resource as such!!
							if (barcodeType.toString().contains(".png") || barcodeType.toString().contains(".jp")) {
								// "card_bar.png" becomes the resource name "card_bar", resolved
								// the same way as the background and logo.
								String img_loc = barcodeType.toString().split("\\.")[0];
								int resID = DigitalMembershipActivity.this.getResources().getIdentifier(img_loc, "drawable",
										DigitalMembershipActivity.this.getPackageName());
								barcodeImage.setImageResource(resID);
							}
							
						} catch (WriterException e) {
							// Only the stack trace is printed; the name and number set above stay
							// on screen and the barcode view keeps its previous image.
							e.printStackTrace();
						}
						
					}
				} catch (Exception ex) {
					Log.e("Name/ID/Ava Exception: ", ex.toString());
					Toast.makeText(DigitalMembershipActivity.this, "Sorry, your membership card could not be loaded", Toast.LENGTH_LONG).show();
				}
			}
		};

		request.progressMessage = "Loading...";
		// The request path is the golfer ID under "golfers/", e.g. "golfers/1234".
		String path = String.format("golfers/%s", golferID);
	
		Log.d (TAG, "Final Path: " + path);
		// Call API
		request.execute(path, "true", "get");
		
		
		//Based on cardStyle string, update layout parameters accordingly...
		
		if (cardStyle.equalsIgnoreCase("style1")) {
			//Default Style	
		} else if (cardStyle.equalsIgnoreCase("style2")) {
			//-Club logo to top left; avatar to top right
	
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			// getLayoutParams returns the view's own params object, so rules and margins are
			// changed in place and then reapplied; ALIGN_PARENT_RIGHT pins the avatar to the right
			// edge.
			avatarMarginParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
			// setMargins takes pixels, so every dp value goes through convertDPtoPX; at density
			// 2.0 the 180 dp bottom margin becomes 360 px.
			avatarMarginParams.setMargins(0, convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			// Removing and re-adding puts the avatar last among contentView's children, so it is
			// drawn above earlier siblings; the removal must come first because addView throws for
			// a view that still has a parent.
			contentView.removeView(memberAvatar);
			contentView.addView(memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			// removeRule needs API level 17. Both END and RIGHT are cleared because either one
			// left in place alongside ALIGN_PARENT_LEFT would stretch the logo between both edges.
			logoMarginParams.removeRule (RelativeLayout.ALIGN_PARENT_END);
			logoMarginParams.removeRule (RelativeLayout.ALIGN_PARENT_RIGHT);
			logoMarginParams.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(40), convertDPtoPX(0), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			// The name sits 30 dp from the left and 180 dp from the top; the number below mirrors
			// it from the right with the same top offset.
			nameMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(30), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			// Only a 30 dp bottom margin is set; the barcode keeps the alignment rules from the
			// layout.
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(30)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
			
			
		} else if (cardStyle.equalsIgnoreCase("style3")) {
			// Unlike style2, this branch adds or removes no alignment rules; it only changes
			// margins and re-adds the avatar and logo.
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			avatarMarginParams.setMargins(0, convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView(memberAvatar);
			contentView.addView(memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(40), convertDPtoPX(0), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(30), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(30)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
			
		} else if (cardStyle.equalsIgnoreCase("style4")) {
		
			//Style 3 with side margins on both avatar and logo
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			// The avatar gets 30 dp on both sides here, where style3 gives it no left margin.
			avatarMarginParams.setMargins(convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView(memberAvatar);
			contentView.addView(memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(40), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(30), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(30)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
			
		} else if (cardStyle.equalsIgnoreCase("style5")) {
			//Wider side margins, barcode hidden
			barcodeImage.setVisibility(View.INVISIBLE);
			// INVISIBLE hides the barcode but keeps its space, so these margins still shape the
			// layout, and the callback still draws into the hidden view.
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			avatarMarginParams.setMargins(convertDPtoPX(55), convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView (memberAvatar);
			contentView.addView (memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(40), convertDPtoPX(55), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(55), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(55), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(30)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
			
		} else if (cardStyle.equalsIgnoreCase("style6")) {
			//Style5 margins with the barcode shown
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			// Same margins as style5, with the barcode left visible.
			avatarMarginParams.setMargins(convertDPtoPX(55), convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView (memberAvatar);
			contentView.addView (memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(40), convertDPtoPX(55), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(55), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(55), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(30)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
		} else if (cardStyle.equalsIgnoreCase("style_ccc")) {
			//Wider margins with an all-caps custom font
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			// In this style the avatar has no right margin and the logo has no left margin.
			avatarMarginParams.setMargins(convertDPtoPX(55), convertDPtoPX(30), 0, convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView (memberAvatar);
			contentView.addView (memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			logoMarginParams.setMargins (0, convertDPtoPX(40), convertDPtoPX(55), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			// Loaded from the app's assets folder; Typeface.createFromAsset throws if that file is
			// missing.
			Typeface typeface = Typeface.createFromAsset(getAssets(),  "fonts/JosefinSans-SemiBold.ttf");	
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(55), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			// setAllCaps changes only how the text is displayed; memberID and the encoded barcode
			// keep the original case.
			memberNameText.setAllCaps (true);
			memberNameText.setTypeface (typeface);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(55), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			memberNumText.setAllCaps(true);
			memberNumText.setTypeface (typeface);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			// The bottom margin is 55 dp here, against 30 dp in the other styles that set one.
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(55)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
		} else if (cardStyle.equalsIgnoreCase("style_mt")) {
			//Style6 with the logo lower and the barcode nearer the bottom
			RelativeLayout.LayoutParams avatarMarginParams = (RelativeLayout.LayoutParams) memberAvatar.getLayoutParams();
			avatarMarginParams.setMargins(convertDPtoPX(55), convertDPtoPX(30), convertDPtoPX(30), convertDPtoPX(180)); //left - top - right - bottom
			memberAvatar.setLayoutParams (avatarMarginParams);
			contentView.removeView (memberAvatar);
			contentView.addView (memberAvatar, avatarMarginParams);
			
			RelativeLayout.LayoutParams logoMarginParams = (RelativeLayout.LayoutParams) clubLogoImage.getLayoutParams();
			// The logo top margin is 45 dp, against 40 dp in the other styles.
			logoMarginParams.setMargins (convertDPtoPX(30), convertDPtoPX(45), convertDPtoPX(55), convertDPtoPX(180)); //left - top - right - bottom
			clubLogoImage.setLayoutParams (logoMarginParams);
			contentView.removeView (clubLogoImage);
			contentView.addView (clubLogoImage, logoMarginParams);
			
			RelativeLayout.LayoutParams nameMarginParams = (RelativeLayout.LayoutParams) memberNameText.getLayoutParams();
			nameMarginParams.setMargins (convertDPtoPX(55), convertDPtoPX(180), 0, 0); //left - top - right - bottom
			memberNameText.setLayoutParams (nameMarginParams);
			
			RelativeLayout.LayoutParams numMarginParams = (RelativeLayout.LayoutParams) memberNumText.getLayoutParams();
			numMarginParams.setMargins (0, convertDPtoPX(180), convertDPtoPX(55), 0); //left - top - right - bottom
			memberNumText.setLayoutParams (numMarginParams);
			
			RelativeLayout.LayoutParams barcodeMarginParams = (RelativeLayout.LayoutParams) barcodeImage.getLayoutParams();
			// A 25 dp bottom margin places the barcode nearer the bottom than the 30 dp used
			// elsewhere.
			barcodeMarginParams.setMargins(0, 0, 0, convertDPtoPX(25)); //left - top - right - bottom
			barcodeImage.setLayoutParams (barcodeMarginParams);
		} 
		

	}
	
	
/**
 * Encode user's memberID in CODE_39 format
 */
	
	Bitmap encodeAsBitmap (String contents, String format, ImageView imageView) throws WriterException {
		// Stays null, and is returned as null, only when encode rejects the contents.
		Bitmap bitmap = null;
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		
		try {
			// The format is always CODE_39 at a requested 360 by 60 pixels. CODE_39 accepts a
			// limited character set, and ZXing reports contents it cannot encode with
			// IllegalArgumentException.
			BitMatrix bitMatrix = multiFormatWriter.encode(contents, BarcodeFormat.CODE_39, 360, 60);
			// The bitmap takes the matrix width and height, so it matches
			// the matrix one pixel per cell.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			// ARGB_8888 takes four bytes per pixel, so a 360 by 60 matrix needs 86,400 bytes.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			// Each set matrix cell becomes a black pixel and each clear cell a white one, with one
			// setPixel call per pixel.
			for (int x = 0; x < width; x++)
				for (int y = 0; y < height; y++)
					bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK:Color.WHITE);	
			
			//Set bitmap into barcode Container
			imageView.setImageBitmap(bitmap);
			
			Log.d (TAG, "Bitmap: " + imageView);
			
		} catch (IllegalArgumentException iae) {
			// The view keeps whatever image it had, and the caller gets null.
			Log.e ("Bitmap Error", iae.getMessage());
			return null;
		}

		return bitmap;
	}
	
	
	
	/**
	 * Loads one image URL on a background thread and puts the decoded bitmap into the ImageView
	 * given to the constructor; an AsyncTask instance can be executed only once, so each image
	 * gets a new task.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    String urldisplay;
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
    		// Only the first argument is read; each call site passes exactly one URL.
    		urldisplay = urls[0];
	        Bitmap bitmap = null;
	        // try-with-resources closes the stream whether decoding returns or throws.
	        try (InputStream in = new URL(urldisplay).openStream()) {
	            // On any failure bitmap stays null, and that null is still passed to the view in
	            // onPostExecute.
	            bitmap = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    /**
	     * AsyncTask runs this on the main thread, where the ImageView may be touched.
	     */
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	        
	    }
	}
	
	/**
	 * Every margin in loadMembership goes through this helper, since setMargins works in pixels.
	 */
	int convertDPtoPX (int desiredDP) {
		// dp times the display density, truncated by the cast. At density 2.0, 30 dp gives 60 px;
		// at 1.33, 55 dp gives 73.15, returned as 73.
		return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, desiredDP, getResources().getDisplayMetrics());
	}
	
}
