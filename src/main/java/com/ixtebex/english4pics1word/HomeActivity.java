/*
 * Loads the saved game state, turns the current level and daily level into the word lists the play
 * screen uses, and routes the home buttons to the play, daily, leaderboard and name screens.
 * onCreate calls GameState.loadState first because buildImageSets reads the loaded level and daily
 * level. buildImageSets then fills GameState.imageSets, GameState.word and
 * GameState.currentImageSet. openDaily uses currentImageSet being null as its signal to download a
 * daily pack rather than play. readListFile is shared by both list lookups and never throws: a
 * missing or unreadable list simply yields fewer or no words.
 */
package com.ixtebex.english4pics1word;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The launcher screen. It loads the saved state, builds the word lists of the current level and
 * daily puzzle, and opens the play, daily, leaderboard and name screens.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView coinsText;
    private TextView scoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        GameState.loadState(this);
        // saveBitmap and the daily pack write into these folders
        new File(getExternalFilesDir(null), GameState.screenshotFolder).mkdirs();
        new File(getExternalFilesDir(null), GameState.dailyFolder).mkdirs();
        // Runs after loadState and the folder creation, so the downloaded lists it reads are
        // looked up for the loaded levels.
        buildImageSets();

        coinsText = (TextView) findViewById(R.id.coinsCount);
        scoreText = (TextView) findViewById(R.id.level);
        // Both counters show the values just loaded from the saved state.
        coinsText.setText(String.valueOf(GameState.coins));
        scoreText.setText(String.valueOf(GameState.score));

        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.daily).setOnClickListener(this);
        findViewById(R.id.leaderboard).setOnClickListener(this);
        findViewById(R.id.playerName).setOnClickListener(this);

        AppRater.countLaunchAndMaybeRate(this);
    }

    //  Level L is line L-1 of the bundled list, or line L minus the pack start of a downloaded
    //  list. Daily level D is line D of the bundled daily list or line D minus the pack start.
    private void buildImageSets() {

        ArrayList<String> words;
        int first;
        // Example: if level 201 has pack start 201, then 201.lst is read from external storage and
        // first is 0, so the list's first word is the current level.
        if (GameState.level > GameState.bundledLevels)
        {
            int start = GameState.getLevelPackStart(GameState.level);
            words = readListFile(start + ".lst", true);
            first = GameState.level - start;
        }
        else
        {
            words = readListFile("ver1/1.lst", false);
            // Bundled levels count from 1, so level 1 is index 0 and level 5 is index 4.
            first = GameState.level - 1;
        }

        GameState.imageSets = new ArrayList<ImageSet>();
        // imageSets runs from the current level to the end of the list, so index 0 is always the
        // level on screen. If first is past the end, the list stays empty.
        for (int i = first; i < words.size(); i++)
            GameState.imageSets.add(new ImageSet(words.get(i)));
        // With an empty list GameState.word keeps its previous value rather than failing on
        // get(0).
        if (!GameState.imageSets.isEmpty())
            GameState.word = GameState.imageSets.get(0).name;

        int index;
        if (GameState.dailyLevel > GameState.bundledDailyLevels)
        {
            int start = GameState.getDailyPackStart(GameState.dailyLevel);
            // Downloaded daily lists live under the daily folder, not in the external files root
            // like level packs.
            words = readListFile(GameState.dailyFolder + "/" + start + ".lst", true);
            index = GameState.dailyLevel - start;
        }
        else
        {
            words = readListFile("ver1daily/1.lst", false);
            // Unlike normal levels, daily level D is index D with no offset. Daily level 0 is the
            // first line of the bundled daily list.
            index = GameState.dailyLevel;
        }

        // null means the list for this daily level is absent or too short. openDaily then sends
        // the player to DownloadActivity instead of the game.
        GameState.currentImageSet = index < words.size() ? new ImageSet(words.get(index)) : null;
    }

    //  The words of a list in the external files folder (downloaded) or in the assets
    private ArrayList<String> readListFile(String name, boolean downloaded) {

        ArrayList<String> words = new ArrayList<String>();
        try
        {
            // If the file or asset cannot be opened, the exception skips the loop and an empty
            // list is returned.
            InputStream in = downloaded ? new FileInputStream(new File(getExternalFilesDir(null), name)) : getAssets().open(name);
            // Closing the reader also closes the stream opened above.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
            {
                String line;
                // Lines starting with "==" are markers, not words
                while ((line = reader.readLine()) != null)
                    if (!line.startsWith("==") && !line.trim().isEmpty())
                        words.add(line.toUpperCase().trim());
            }
        }
        catch (Exception e) { }

        return words;
    }

    //  Once a day: after a solved daily the time left is shown until a day has passed
    private void openDaily() {

        // passed is measured from GameState.startTime, the moment the current daily period began.
        long passed = System.currentTimeMillis() - GameState.startTime;
        // Example: a solved daily opened one minute after startTime shows about 23:59 left and
        // starts nothing.
        if (GameState.dailyDone == 1 && passed < GameState.oneDayMillis)
        {
            GameState.showCustomAlert(this, "Next daily puzzle in " + GameState.formatDuration(GameState.oneDayMillis - passed), 110);
            return;
        }

        // Once a full day has passed, the daily is unlocked and the clock restarts from now. The
        // reset is saved before leaving, so a restart of the app keeps it.
        if (passed >= GameState.oneDayMillis)
        {
            GameState.dailyDone = 0;
            GameState.startTime = System.currentTimeMillis();
            GameState.saveState(this);
        }

        // A daily level past the bundled ones whose list is not on storage is downloaded first
        Intent i = new Intent(this, GameState.currentImageSet == null ? DownloadActivity.class : MainActivity.class);
        // normalPlaying false tells the next screen that this is the daily puzzle, not the level
        // sequence.
        i.putExtra("normalPlaying", false);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.play:
                // With forceDownload set to 1, play goes to the download screen instead of the
                // game. normalPlaying true marks the level sequence.
                Intent i = new Intent(this, GameState.forceDownload == 1 ? DownloadActivity.class : MainActivity.class);
                i.putExtra("normalPlaying", true);
                startActivity(i);
                break;
            case R.id.daily:
                openDaily();
                break;
            case R.id.leaderboard:
                startActivity(new Intent(this, LeaderboardActivity.class));
                break;
            case R.id.playerName:
                startActivity(new Intent(this, UserNameActivity.class));
                break;
            default:
                break;
        }
    }
}
