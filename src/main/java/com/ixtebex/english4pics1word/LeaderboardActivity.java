/*
 * Shows a leaderboard screen with the player's coins, score and rank, a list of top scores fetched
 * from a server, and a banner ad. onCreate binds the views, then refreshStats fills the stats from
 * GameState, and loadScores posts the user id and score. When the reply arrives, it is turned into
 * ScoreEntry rows that ScoreAdapter draws. setupAd creates the banner, and the lifecycle methods
 * pause, resume and destroy it. Back navigation restarts HomeActivity in a cleared task.
 */
package com.ixtebex.english4pics1word;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity implements View.OnClickListener {

    private AdView adView;
    private ListView scoreList;
    private TextView coinsText;
    private TextView scoreText;
    private TextView infoText;
    private TextView rankText;
    
    /**
     * List rows with a header row first, rebuilt from scratch on each successful reply; null until
     * the first reply is parsed.
     */
    private ArrayList<ScoreEntry> scores;
    
    /**
     * One list row. score and rank are kept as text so the header row can carry the column titles
     * "Score" and "#".
     */
    private class ScoreEntry{
    	public int userId;
    	public String name;
    	public String score;
    	public String rank;
    	public ScoreEntry(int uid, String n, String s)
    	{
    		userId = uid;
    		name = n;
    		score = s;
    	}
    }

    /**
     * Draws rows in white, yellow for the header (rank "#") and cyan for the current player's row.
     */
    private class ScoreAdapter extends ArrayAdapter<ScoreEntry> {

        /**
         * The same list handed to the superclass; getView reads rows from it by position.
         */
        private ArrayList<ScoreEntry> items;

        public ScoreAdapter(Context context, int textViewResourceId, ArrayList<ScoreEntry> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        /**
         * Reuses a recycled row when one is given and otherwise inflates score_row. Fonts and all
         * three colors are set on every call, so a reused view never keeps the previous row's
         * yellow or cyan.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.score_row, null);
                }
                ScoreEntry item = items.get(position);
                if (item != null) {
                		TextView rankView = (TextView) v.findViewById(R.id.rank);
                		rankView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", LeaderboardActivity.this));
                		rankView.setText(item.rank);
                		TextView nameView = (TextView) v.findViewById(R.id.name);
                		nameView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", LeaderboardActivity.this));
                		nameView.setText(item.name);
                		TextView scoreView = (TextView) v.findViewById(R.id.score);
                		scoreView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", LeaderboardActivity.this));
                		scoreView.setText(item.score);
                		rankView.setTextColor(Color.WHITE);
                		nameView.setTextColor(Color.WHITE);
                		scoreView.setTextColor(Color.WHITE);
                		// Only the header built in loadScores has rank "#"; numbered rows carry
                		// "1", "2" and so on.
                		if (item.rank.equalsIgnoreCase("#"))
                		{
                			rankView.setTextColor(Color.YELLOW);
                    		nameView.setTextColor(Color.YELLOW);
                    		scoreView.setTextColor(Color.YELLOW);
                		}
                		// Tested after the header check, so a row matching the player's id ends up
                		// cyan whatever color was set before.
                		if (item.userId == GameState.userId)
                		{
                			rankView.setTextColor(Color.CYAN);
                    		nameView.setTextColor(Color.CYAN);
                    		scoreView.setTextColor(Color.CYAN);
                		}
                }
                return v;
        }
}
    
    @Override
    public void onBackPressed() {
    	// NEW_TASK with CLEAR_TASK starts HomeActivity as the root of a fresh task, removing this
    	// screen instead of returning to whatever was below it.
    	Intent intent=new Intent(this, HomeActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(intent);
    }
    
    @Override
    public void onClick(View v) {
    	int viewId = v.getId();
    	switch(viewId)
    	{
    	// Same navigation as the back key.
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
        setContentView(R.layout.activity_leaderboard);
        
        coinsText = (TextView) this.findViewById(R.id.coinsCount);
        scoreText = (TextView) this.findViewById(R.id.level);
        infoText = (TextView) this.findViewById(R.id.info);
        rankText = (TextView) this.findViewById(R.id.myrank);
        scoreList = (ListView) this.findViewById(R.id.lstList);
        
        findViewById(R.id.backButton).setOnClickListener(this);
        // Clears the info line before the request starts; the callbacks fill it later.
        infoText.setText("");
        // Stats show at once from GameState, while the scores arrive later through the request
        // callbacks, so the list stays empty until then.
        refreshStats();
        loadScores();
        setupAd();
    }
    
    private void loadScores()
    {
    	try
    	{
    		String url = GameState.getScoresUrl;
    		Response.Listener<String> ql = new Response.Listener<String>() 
	    		{
	    		    @Override
	    		    public void onResponse(String response) {
	    		    	
	    		    	try {
	    		    		// Expected reply shape: [[{"rank":12}],
	    		    		// [{"userid":5,"name":"A","score":300}, ...]]. A missing element or
	    		    		// field throws JSONException, which leaves any earlier list in place
	    		    		// and shows the error text.
	    		    		JSONArray topLevelArray = new JSONArray(response);
	    		    		JSONArray userScoreArray = topLevelArray.getJSONArray(0);
	    		    		JSONArray topScoresArray = topLevelArray.getJSONArray(1);
	    		    		// An empty first array leaves the rank text unchanged.
	    		    		if (userScoreArray.length() > 0)
	    		    		{
	    		    			rankText.setText("Your rank: " + userScoreArray.getJSONObject(0).getInt("rank"));
	    		    		}
	    		    		scores = new ArrayList<ScoreEntry>();
	    		    		// Header row with userId -1 and rank "#", which getView colors yellow.
	    		    		ScoreEntry e = new ScoreEntry(-1, "Name", "Score");
	    		    		e.rank = "#";
	    		    		scores.add(e);
	    		    		for (int i=0; i<topScoresArray.length(); i++)
	    		    		{
	    		    			JSONObject scoreObject = topScoresArray.getJSONObject(i);
	    		    			ScoreEntry ee = new ScoreEntry(scoreObject.getInt("userid"),scoreObject.getString("name"), String.valueOf(scoreObject.getInt("score")));
	    		    			// Rank is the 1-based position in the server's order, so the first
	    		    			// object gets "1" and the fifth gets "5".
	    		    			ee.rank = String.valueOf(i+1);
	    		    			scores.add(ee);
	    		    		}
	    		    		
	    		    		// Set up our adapter.
	    				    	ScoreAdapter adapter = new ScoreAdapter(LeaderboardActivity.this, R.layout.score_row, scores);
	    				    	// A new adapter replaces any earlier one on each reply.
	    				    	scoreList.setAdapter(adapter);
	    				    	
	    				    	infoText.setText("");
	    				    	
	    				    	// userId 0 is the value before UserNameActivity stores a server
	    				    	// id. In that case the rank is blanked and a hint is shown, after
	    				    	// the list has already been filled.
	    				    	if (GameState.userId == 0)
	    				    	{
	    				    		rankText.setText("");
	    				    		infoText.setText("You need to set your name to submit your score");
	    				    	}
	    		    		
	    		    	}
	    		    	catch (JSONException ex) {
	    		    		// Show the error message.
	    		    		infoText.setText("Error. Please check your internet connection." + ex.getMessage());
	    		    	}
	    		    }
	    		};

	    		Response.ErrorListener el = new Response.ErrorListener() 
	    	    {
	    	        @Override
	    	        public void onErrorResponse(VolleyError error) {
	    	        	// Network or server failure; the list is left as it was.
	    	        	infoText.setText("Error. Please check your internet connection.");
	    	        }
	    	    };

	    		// Create the request.
	    		StringRequest scoresRequest = new StringRequest(Request.Method.POST, url, ql, el) 
	    		{
	                @Override
	                protected Map<String, String> getParams() {
	                    Map<String, String> params = new HashMap<String, String>();
	                    params.put("userid", String.valueOf(GameState.userId));
	                    params.put("score", String.valueOf(GameState.score));
	                    return params;
	                }

	            };

	            // Add the request to the RequestQueue.
	            App.getInstance().addToRequestQueue(scoresRequest, "get_scores");
    	}
    	catch (Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Any failure hides the ad view if it was created. adView stays null if the failure came
     * before it was created.
     */
    private void setupAd()
    {
    	try
    	{
    	// Create the AdView, add it to its container and load a request.
        LinearLayout adViewLayout = (LinearLayout) this.findViewById(R.id.adViewContainer);
        // adView is assigned before the calls after it that might fail, so the catch blocks below
        // can hide it.
        adView = new AdView(this);
        adView.setAdSize(AdSize.e);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Hides the banner when a load fails and shows it again when an ad arrives.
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
        // Visible from the start, before any ad has loaded.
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

    /**
     * Called only from onCreate, so coin or score changes made while this screen is open are not
     * shown until it is recreated.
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
    	// The banner is paused before the activity's own pause and resumed before its resume.
    	if (adView != null)
    		adView.pause();
        super.onPause();
    }

    @Override
    /** Called when returning to the activity */
    public void onResume() {
        if (adView != null)
        	adView.resume();
        super.onResume();
    }
}
