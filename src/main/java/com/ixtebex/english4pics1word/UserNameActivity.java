/*
 * Lets the player choose a leaderboard name of 3 to 20 characters after trimming, and sends it
 * with their score to a server. The first successful submit creates a user and stores the returned
 * id in GameState; later submits go to the edit URL with that id. The submitting flag blocks a
 * second request while one is in flight. The accept button shows a processing image until a
 * callback restores it. Coins, score and a banner ad are shown, and back navigation restarts
 * HomeActivity in a cleared task.
 */
package com.ixtebex.english4pics1word;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNameActivity extends AppCompatActivity implements View.OnClickListener {

    private AdView adView;
    private EditText nameInput;
    private TextView coinsText;
    private TextView scoreText;
    private TextView infoText;
    private ImageButton backButton;
    private ImageButton acceptButton;
    /**
     * True from the start of a submit until a response or error callback resets it, or until
     * building the request throws.
     */
    private boolean submitting = false;
    
    @Override
    public void onBackPressed() {
    	Intent intent=new Intent(this, HomeActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(intent);
    }
    
    @Override
    public void onClick(View v) {
    	int viewId = v.getId();
    	switch(viewId)
    	{
    	case R.id.accept:
    		// The length is checked after trimming, which matches the text submitName sends; for
    		// example "  ab  " trims to 2 characters and is rejected.
    		if ((nameInput.getText().toString().trim().length() < 3) || (nameInput.getText().toString().trim().length() > 20))
    			infoText.setText("Length of name must be between 3 and 20.");
    		else
    			submitName();
    		break;
    	// Same cleared-task navigation as the back key.
    	case R.id.backButton:
    		Intent intent=new Intent(this, HomeActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	startActivity(intent);
    		break;
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_username);
        
        coinsText = (TextView) this.findViewById(R.id.coinsCount);
        scoreText = (TextView) this.findViewById(R.id.level);
        infoText = (TextView) this.findViewById(R.id.info);
        nameInput = (EditText) this.findViewById(R.id.username);
        acceptButton = (ImageButton) this.findViewById(R.id.accept);
        backButton = (ImageButton) this.findViewById(R.id.backButton);
        
        acceptButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        submitting = false;
        
        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Any edit replaces the info line with the length hint, overwriting a success or error
            // message.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	infoText.setText("Length between 3 and 20.");
            }
        });
        
        coinsText.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
        scoreText.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
        // A stored name shorter than 3 characters is not shown, so the field starts empty. Setting
        // the text also fires the watcher above, so the hint appears at start.
        if (GameState.userName.length() >= 3)
        	nameInput.setText(GameState.userName);
        refreshStats();
        setupAd();
    }
    
    /**
     * Same banner setup as the leaderboard screen: the ad is hidden when a load fails, or on any
     * error thrown after adView was created.
     */
    private void setupAd()
    {
    	try
    	{
    	// Create the AdView, add it to its container and load a request.
        LinearLayout adViewLayout = (LinearLayout) this.findViewById(R.id.adViewContainer);
        adView = new AdView(this);
        adView.setAdSize(AdSize.e);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdListener(new AdListener() {
        	@Override
        	public void onAdFailedToLoad(int errorCode)
        	{
        		adView.setVisibility(View.GONE);
        	}
        	@Override
        	public void onAdLoaded()
        	{
        		adView.setVisibility(View.VISIBLE);
        	}
        });                                    
        adView.setVisibility(View.VISIBLE);
        adViewLayout.addView(adView);               
        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    	}
    	catch (NoClassDefFoundError nfe)
    	{
    		if (adView != null)
    			adView.setVisibility(View.GONE);
    	}
    	catch (Exception ex)
    	{
    		if (adView != null)
    			adView.setVisibility(View.GONE);
    	}
    }
    
    private void submitName()
    {
    	try
    	{
    		// Ignores repeated taps while a request is in flight.
    		if (submitting)
    			return;
    		submitting = true;
    		acceptButton.setBackgroundResource(R.drawable.processing);
    		String url = GameState.newUserUrl;
    		// The name as checked and sent; later edits of the field belong to the next submit
    		final String name = nameInput.getText().toString().trim();
    		// Example: with userId 0 the post goes to newUserUrl with no userid; with userId 42 it
    		// goes to editUserUrl carrying userid 42.
    		if (GameState.userId > 0)
    		{
    			url = GameState.editUserUrl;
    		}
    		
    		Response.Listener<String> ql = new Response.Listener<String>() 
	    		{
	    		    @Override
	    		    public void onResponse(String response) {
	    		    	
	    		    	try {
	    		    		JSONArray array = new JSONArray(response);
	    		    		JSONObject userObject = array.getJSONObject(0);
	    		    		// The reply's id is stored only on first registration; an edit keeps
	    		    		// the existing id.
	    		    		if (GameState.userId == 0)
	    		    			GameState.userId = userObject.getInt("userid");
	    		    		// The name sent is stored after userId is set, and then both are saved.
	    		    		GameState.userName = name;
	    		    		GameState.saveState(UserNameActivity.this);
	    		    		
	    		    		infoText.setText("Successfully. You can change your name.");
	    		    		submitting = false;
	    		    	}
	    		    	catch (JSONException ex) {
	    		    		// Show the error message.
	    		    		infoText.setText("Error. Please check your internet connection.");
	    		    		submitting = false;
	    		    	} 
	    		    	finally {
	    		    		// Runs after either branch, so the button image and the flag are
	    		    		// restored whether the reply parsed or not.
	    		    		acceptButton.setBackgroundResource(R.drawable.acceptbutton);
	    		    		submitting = false;
	    		    	}
	    		    }
	    		};

	    		Response.ErrorListener el = new Response.ErrorListener() 
	    	    {
	    	        @Override
	    	        public void onErrorResponse(VolleyError error) {
	    	        	// On a network or server error the name is not stored and accept works
	    	        	// again.
	    	        	infoText.setText("Error. " + error.getMessage());
	    	        	submitting = false;
	    	        	acceptButton.setBackgroundResource(R.drawable.acceptbutton);
	    	        }
	    	    };

	    		// Create the request.
	    		StringRequest nameRequest = new StringRequest(Request.Method.POST, url, ql, el) 
	    		{
	                @Override
	                protected Map<String, String> getParams() {
	                    Map<String, String> params = new HashMap<String, String>();
	                    // userid is sent only when editing, while username and score are sent on
	                    // both paths.
	                    if (GameState.userId > 0)
	                    	params.put("userid", String.valueOf(GameState.userId));
	                    params.put("username", name);
	                    params.put("score", String.valueOf(GameState.score));
	                    return params;
	                }

	            };

	            // Add the request to the RequestQueue.
	            App.getInstance().addToRequestQueue(nameRequest, "new_user");
    	}
    	catch (Exception ex)
    	{
    		// A failure while building or queueing the request clears the flag so accept can be
    		// tried again.
    		submitting = false;
    	}
    }

    /**
     * Shows coins and score from GameState once, when the screen is created.
     */
    private void refreshStats() {
    	coinsText.setText(String.valueOf(GameState.coins));
    	scoreText.setText(String.valueOf(GameState.score));
    }
    
    @Override
    /** Called before the activity is destroyed. */
    public void onDestroy() {
        // Destroy the AdView.
    	if (adView != null)
    		adView.destroy();
        super.onDestroy();
    }

    @Override
    /** Called when leaving the activity */
    public void onPause() {
    	if (adView != null)
    		adView.pause();
        super.onPause();
    }

    @Override
    /** Called when returning to the activity */
    public void onResume() {
        // adView stays null if setupAd failed before creating it, so each lifecycle method checks
        // it before use.
        if (adView != null)
        	adView.resume();
        super.onResume();
    }
}
