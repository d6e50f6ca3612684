/*
 * Shows a survey question with a star rating and a comment box, in a window pinned to the top of
 * the screen that does not dim what lies behind it. The question text and survey id arrive as
 * intent extras, and the star listener stores the rating in a one-element array that the send
 * button reads. Send requires at least one star; it then starts the PUT in sendSurveyResults and
 * shows a thank-you dialog whose OK closes the screen. When the PUT replies, a delayed task opens
 * the main screen unless the survey is already closing.
 */
package com.tordeno.android.golfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tordeno.android.util.Common;
import com.tordeno.android.util.WebRequest;

import org.json.JSONObject;

public class SurveyDialogActivity extends Activity {

    Boolean hasCustomPlaceholders=false;
    String TAG = "Survey Dialog Activity";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_layout);


        Window window = this.getWindow();
        // Changes to these attributes take effect only when they are passed back through
        // setAttributes.
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP;
        // Clearing FLAG_DIM_BEHIND keeps the screen behind this window at full brightness.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);


        // getExtras returns null when the intent carries no extras, which would throw on the next
        // line; getInt returns 0 when survey_id is absent.
        final Bundle extras = getIntent().getExtras();
        String surveyAsk = extras.getString("survey_Q");
        Log.d(TAG,"surveyAsk: " + surveyAsk);
        final int surveyID = extras.getInt("survey_id");
        Log.d(TAG,"surveyID: " + surveyID);

        final TextView surveyQ = (TextView)findViewById(R.id.surveyText);
        final EditText commentT = (EditText)findViewById(R.id.commentText);
        surveyQ.setImeOptions(EditorInfo.IME_ACTION_DONE);

       surveyQ.setText(surveyAsk);



        RatingBar starB = (RatingBar)findViewById(R.id.starBar);
        // A one-element array, because the anonymous listener can only capture final locals yet
        // must change the stored rating.
        final float[] starRating = new float[1];

        starB.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar starB, float rating, boolean fromUser) {
                starRating[0] = rating;

                Log.d(TAG,"Stars: "+rating);
            }
        });

        // The cast and the indexes below assume the bar's progress drawable is a LayerDrawable
        // with at least three layers.
        LayerDrawable stars = (LayerDrawable) starB.getProgressDrawable();
         stars.getDrawable(2).setColorFilter(Color.rgb(255,165, 0), PorterDuff.Mode.SRC_ATOP); // for filled stars
         stars.getDrawable(0).setColorFilter(Color.rgb(0,0,0), PorterDuff.Mode.SRC_ATOP); // for not rated stars
         stars.getDrawable(1).setColorFilter(Color.rgb(255,165,0), PorterDuff.Mode.SRC_ATOP); // for partialy rated stars


        Button dialogButton = (Button) findViewById(R.id.cancel_btn);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmTitle = "Thank You";
                String confirmMsg = "We appreciate your time.";
                String comment = commentT.getText().toString();


                // A rating of 0 means no star was chosen, so the user is asked to pick one instead
                // of sending.
                if(starRating[0] > 0){

                    try {
                        // The request is started before the thank-you dialog appears. Its reply is
                        // handled separately, so OK can close the screen before the reply arrives.
                        sendSurveyResults(comment,starRating[0],surveyID);

                        new AlertDialog.Builder(SurveyDialogActivity.this)
                                .setTitle(confirmTitle)
                                .setMessage(confirmMsg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();

                                    }
                                })

                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{

                    new AlertDialog.Builder(SurveyDialogActivity.this)
                            .setTitle("Please Rate")
                            .setMessage("Please select 1 to 5 stars")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                }


            }
        });


    }


    /**
     * Sends the rating and comment with a PUT. After the response, it returns to the main screen 5
     * seconds later, unless the survey has been closed by then. If the body cannot be built, it
     * returns to the main screen at once.
     */
    public void sendSurveyResults(String comment, float rating, int surveyID){

        try {
            JSONObject surveyResults = new JSONObject();

            // Builds the PUT body with the survey id, golfer id, star rating and comment.
            surveyResults.put("golfer_survey_id",surveyID);
            surveyResults.put("golfer_id", Common.getGolferID(this));
            // JSONObject.put rejects NaN and infinite numbers with a JSONException, which would
            // take the catch path below.
            surveyResults.put("rating",rating);
            surveyResults.put("comments",comment);

            final Activity activity = this;

            WebRequest request = new WebRequest(this, getString(R.string.api_base_url)) {
                @Override
                public void onPostExecute(String result) {
                    Log.i("Result:", result);

                    // Go back to the main screen after a short delay
                    final Handler handler = new Handler();
                    // The Handler runs the task on the looper of the thread that created it, 5000
                    // ms after the reply.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The user already closed the survey with OK or Cancel.
                            if (activity.isFinishing()) return;
                            Intent i = new Intent(activity, com.tordeno.android.golfer.GolferMainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing main
                            // screen in the task, so the main screen comes back to the top.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);                    }
                    }, 5000);
                }
            };


            String path = String.format("golfers/%s/surveys/%s",Common.getGolferID(this),surveyID);
            // The path carries the same golfer id as the body, and the fourth array element is the
            // JSON body.
            request.execute(new String[]{path, "true", "put", surveyResults.toString()});

        }
        catch(Exception e){

            // Catches failures in building the body or in starting the request, and opens the main
            // screen with the same CLEAR_TOP flag as the delayed task.
            Intent i = new Intent(this, com.tordeno.android.golfer.GolferMainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }





    }

}
