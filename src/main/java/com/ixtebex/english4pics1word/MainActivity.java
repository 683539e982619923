/*
 * Runs one four-picture word puzzle in either normal or daily mode, chosen by the "normalPlaying"
 * intent extra. The screen has four images that start closed and open on tap, a row of answer
 * slots sized to the word, and two rows of six letter tiles. Tapping a tile moves its letter into
 * the first free slot, and tapping a filled slot sends it back. Two coin-paid tools either reveal
 * one correct letter or strip letters that are not in the word. Progress (opened images, tile
 * letters, revealed slots, coins, score, level) lives in static GameState fields and is saved
 * after each change, so the setup routines rebuild the screen from it. A matching word locks the
 * answer and starts an overlay bonus count; the next button then runs a coin animation that
 * credits coins and score, and the overlay fade loads the next level, shows an ad, opens the
 * download screen, or returns home in daily mode.
 */
package com.ixtebex.english4pics1word;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the click listener for the images, back, tool, next and share views and
 * dispatches them in onClick; letter tiles and answer slots get their own listeners when they are
 * built.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout answerContainer;
    /**
     * Set when the word is solved; placeLetter, answer_click and onImageClicked return at once
     * while it is true, and each puzzle setup clears it again.
     */
    private boolean answerLocked;
    private ImageButton backButton;
    private LinearLayout bonusContainer;
    private TextView bonusLabel;
    private Handler bonusHandler;
    private Timer bonusTimer;
    /**
     * bonusTicks is advanced on the Timer thread by startBonusTimer and read by bonusHandler to
     * show "+n". bonusTotal is the bonus from getBonusCoins; it is both the last value the label
     * shows and the coin animation's repeat count.
     */
    private int bonusTicks;
    private int bonusTotal;
    private ImageView coin1Image;
    private ImageView coinImage;
    private ImageButton coinButton;
    private TextView coinsLabel;
    private TextView correctLabel;
    /**
     * Level whose name the typed answer is compared with; both setup methods set it from
     * levelIndex or GameState.currentImageSet, depending on mode.
     */
    private ImageSet currentLevel;
    /**
     * Physical screen diagonal in inches from getScreenDiagonal; 4.7 is the cutoff for font sizes
     * and tile margins.
     */
    private double screenDiagonal;
    /**
     * Blocks a second start of animateCoinFly until onOverlayDone clears it.
     */
    private boolean animating;
    private InterstitialAd interstitialAd;
    /**
     * Height-to-width cutoff for resizeImages, set to 1.7777 in onCreate.
     */
    private float aspectThreshold;
    /**
     * Counts solved normal levels since the last interstitial attempt.
     */
    private int adCounter;
    /**
     * True for normal levels and false for the daily puzzle; it picks which GameState arrays,
     * strings and reward values are used.
     */
    private boolean normalMode;
    private RelativeLayout overlayLayout;
    /**
     * Index into GameState.imageSets of the normal level on screen; onCreate sets it to 0 and only
     * nextLevel advances it.
     */
    private int levelIndex;
    private ImageView image1View;
    private ImageView image2View;
    private ImageView image3View;
    private ImageView image4View;
    private TextView scoreLabel;
    private TextView levelLabel;
    /**
     * Number of opened images; it selects the bonus and score tier and the CORRECT or AMAZING
     * label.
     */
    private int revealedCount;
    private int cornerRadius;
    private MediaPlayer mediaPlayer;
    private ImageButton nextButton;
    private LinearLayout charsRow1;
    private LinearLayout charsRow2;
    /**
     * Side in pixels of each letter tile, width/8 - 10; the tool icons use it minus 8.
     */
    private int tileSize;
    private int letterSize;
    //  Per-button tags (slot id, display text, correct answer letter)
    private class ButtonTag {
        /**
         * For answer slots, 0 is empty, a positive value is the id of the tile whose letter it
         * holds, and -1 is a slot filled by the reveal tool. For letter tiles, 0 is available and
         * -2 is emptied or removed.
         */
        public int slot;
        /**
         * For a tile this is its letter. For an answer slot it is the letter copied in by
         * placeLetter, which answer_click gives back to the tile.
         */
        public String text;
        /**
         * Correct letter for an answer slot, taken from the word at the same index; tiles leave it
         * null.
         */
        public String letter;

        public ButtonTag(int s, String t) { slot = s; text = t; }
        public ButtonTag(int s, String t, String l) { slot = s; text = t; letter = l; }
    }
    /**
     * Pool for the random filler tiles in setupLetters.
     */
    private String[] alphabet = { "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z" };
    /**
     * Twelve tile letters: indexes 0-5 go to charsRow1 and 6-11 to charsRow2. An empty string
     * marks a tile with no letter.
     */
    private String[] answerLetters = { "","","","","","","","","","","","" };
    /**
     * Timer period in ms for the bonus count-up; onCreate sets 100.
     */
    private int bonusIntervalMs;
    private ImageView starImage;
    private ImageView tool1Image;
    private ImageView tool2Image;
    //  Per-image tags (index, opened flag) - inner class
    private class ImageTag {
        /**
         * Image position 1-4, which is also the 1-based index into the opened-image arrays.
         */
        public int number;
        /**
         * Whether the real picture is shown instead of the closed placeholder.
         */
        public boolean opened;

        public ImageTag(int n, boolean o) { number = n; opened = o; }
        //  Uri of this image for the given word
        public Uri getUri(String name, boolean daily) {
            // Lowercases the word before asking GameState for the image location.
            return GameState.getImageUri(MainActivity.this, name.toLowerCase(), number, daily);
        }
    }

    //  Fill the letter tiles from saved charsData, or from random letters plus the word's letters
    private void setupLetters() {

        // If chars data is saved, use it (just updates text, does not change IDs)
        if (!GameState.charsData.equalsIgnoreCase(".") && normalMode)
        {
            // The saved string holds one character per tile in row order, and "?" marks a removed
            // tile, which becomes an empty tile here. Daily mode always takes the random branch,
            // since rebuildCharsText saves letters only in normal mode.
            for (int i = 0; i < GameState.charsData.length(); i++)
                answerLetters[i] = String.valueOf(GameState.charsData.charAt(i)).equalsIgnoreCase("?") ? "" : String.valueOf(GameState.charsData.charAt(i));
        }
        else
        {
            //  Random letters
            for (int i = 1; i <= 12; i++)
            {
                // Filler letters may repeat and may duplicate letters of the word.
                int idx = new Random().nextInt(alphabet.length);
                answerLetters[i - 1] = alphabet[idx];
            }

            //  Place correct name chars in random positions
            List<Integer> positions = new ArrayList<Integer>();
            // Shuffling the 12 positions and taking the first name.length() of them gives each
            // word letter its own tile, so the word must have at most 12 letters. For example, CAT
            // might land on shuffled positions 7, 2 and 10, overwriting the filler there.
            for (int i = 0; i <= 11; i++) positions.add(i);
            Collections.shuffle(positions);
            for (int i = 0; i < currentLevel.name.length(); i++)
                answerLetters[positions.get(i)] = String.valueOf(currentLevel.name.charAt(i)).toUpperCase();
        }

        // pos walks answerLetters across both rows, so row 1 takes entries 0-5 and row 2 entries
        // 6-11; the tile ids set in populateRow stay as they are.
        int pos = 0;
        for (int i = 0; i < charsRow1.getChildCount(); i++)
        {
            if (charsRow1.getChildAt(i) instanceof Button)
            {
                Button btn = (Button) charsRow1.getChildAt(i);
                btn.setText(answerLetters[pos]);
                ButtonTag tag = new ButtonTag(0, answerLetters[pos]);
                // An empty tile is tagged -2 so that rebuildCharsText writes "?" for it again.
                if (answerLetters[pos].equalsIgnoreCase("")) tag.slot = -2;
                btn.setTag(tag);
                pos++;
            }
        }
        for (int i = 0; i < charsRow2.getChildCount(); i++)
        {
            if (charsRow2.getChildAt(i) instanceof Button)
            {
                Button btn = (Button) charsRow2.getChildAt(i);
                btn.setText(answerLetters[pos]);
                ButtonTag tag = new ButtonTag(0, answerLetters[pos]);
                if (answerLetters[pos].equalsIgnoreCase("")) tag.slot = -2;
                btn.setTag(tag);
                pos++;
            }
        }

        //  Store the letters and save state
        rebuildCharsText();
        // Saving right after generation keeps the random tiles, so a restart in normal mode
        // restores the same letters.
        GameState.saveState(this);
    }

    //  Bonus coins for solving, by how many images were opened
    private int getBonusCoins() {

        // Maps 1-4 opened images to the matching GameState bonus for the mode; any other count,
        // including 0, gets the four-image value.
        if (normalMode)
        {
            if (revealedCount == 1) return GameState.bonusCoins1;
            if (revealedCount == 2) return GameState.bonusCoins2;
            if (revealedCount == 3) return GameState.bonusCoins3;
            if (revealedCount == 4) return GameState.bonusCoins4;
            return GameState.bonusCoins4;
        }

        if (revealedCount == 1) return GameState.dailyBonusCoins1;
        if (revealedCount == 2) return GameState.dailyBonusCoins2;
        if (revealedCount == 3) return GameState.dailyBonusCoins3;
        if (revealedCount == 4) return GameState.dailyBonusCoins4;
        return GameState.dailyBonusCoins4;
    }

    private void initSizes() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // On a 1080 px wide screen this gives 1080/8 - 10 = 125 px tiles.
        this.tileSize = (width / 8) - 10;

        // Letter text size in sp: 30 on screens of 4.7 inches or less, 40 on larger ones.
        if (this.screenDiagonal <= 4.7f)
            this.letterSize = 30;
        else
            this.letterSize = 40;

    }

    //  Score reward based on number of opened images
    private int getScoreReward() {

        // Same kind of lookup for the score reward; in normal mode, counts outside 1-4 fall back
        // to scoreReward1.
        if (normalMode)
        {
            if (revealedCount == 1) return GameState.scoreReward1;
            if (revealedCount == 2) return GameState.scoreReward2;
            if (revealedCount == 3) return GameState.scoreReward3;
            if (revealedCount == 4) return GameState.scoreReward4;
            return GameState.scoreReward1;
        }

        if (revealedCount == 1) return GameState.dailyScoreReward1;
        if (revealedCount == 2) return GameState.dailyScoreReward2;
        if (revealedCount == 3) return GameState.dailyScoreReward3;
        if (revealedCount == 4) return GameState.bundledLevels;
        return GameState.bundledLevels;    
    }

    private double getScreenDiagonal() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Pixels divided by physical dots per inch give inches per side. For example, 1080 x 1920
        // px at 420 dpi is 2.57 by 4.57 inches, a diagonal of about 5.24.
        double wi = (double) width / dm.xdpi;
        double hi = (double) height / dm.ydpi;
        return Math.sqrt(Math.pow(wi, 2.0d) + Math.pow(hi, 2.0d));

    }

    //  Collects all typed letters into a string. Returns "" if not all slots filled.
    private String getTypedAnswer() {
        String answer = "";
        // Any exception shows its message and returns "", which checkAnswer treats as an
        // incomplete answer.
        try {
            int expectedLen = currentLevel.name.length();

            String typed = "";
            // Empty slots add nothing, so any blank makes the text shorter than the word. For CAT
            // with slots C, blank, T the text is "CT", length 2, and the method returns "".
            for (int i = 0; i < answerContainer.getChildCount(); i++)
                if (answerContainer.getChildAt(i).getTag() != null)
                    typed += ((Button) answerContainer.getChildAt(i)).getText().toString();

            if (typed.length() == expectedLen) answer = typed;
                return answer;

        } catch (Exception e) { GameState.showMessage(this, e.getMessage());
            return ""; }
    }

    private void setAnswerCorrectBackground() {
        // Paints every slot green, revealed slots included.
        for (int j = 0; j < answerContainer.getChildCount(); j++)
            ((Button) answerContainer.getChildAt(j)).setBackgroundResource(R.drawable.greenbutton);
    }

    //  Build the two rows of six letter tiles
    private void populateCharRows() {
        // Offsets 0 and 6 give the rows tile ids 99900-99905 and 99906-99911, matching the
        // answerLetters indexes.
        populateRow(charsRow1, 0);
        populateRow(charsRow2, 6);
    }

    //  Preload interstitial ad 
    private void loadAds()
    {
        try
        {
            // A new interstitial is created on each activity start. If the ad classes are missing
            // at runtime, the NoClassDefFoundError is caught, interstitialAd stays null and
            // onOverlayDone skips ads.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest.Builder adRequest = new AdRequest.Builder();

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing an ad queues the next ad and advances the level, because
                    // onOverlayDone returned without calling nextLevel when it showed the ad.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                    nextLevel();
                }

                @Override
                public void onAdLoaded() {
                }
            });

            interstitialAd.loadAd(adRequest.build());
        }
        catch (NoClassDefFoundError ex) 
        { 
        }
        catch (Exception ex)
        {
        }
    }

    //  Move the coin to the coin button, counting bonus coins on each repeat
    private void animateCoinFly() {

        // Repeated taps on the next button are ignored until onOverlayDone resets the flag.
        if (animating) return;
        animating = true;

        final int[] locFrom = new int[2];
        coinImage.getLocationOnScreen(locFrom);

        int[] locTo = new int[2];
        coin1Image.getLocationOnScreen(locTo);

        // These are offsets from coin1Image to coinImage on screen. The zero-length animation
        // below jumps coin1Image by this offset at once, and fillAfter keeps it there.
        float fromX = locFrom[0] - locTo[0];
        float toX = 0;
        float fromY = locFrom[1] - locTo[1];

        TranslateAnimation trans = new TranslateAnimation(toX, fromX, 0, fromY);
        trans.setRepeatCount(0);
        trans.setDuration(0);
        trans.setFillAfter(true);
        trans.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Reloads the coin picture into coin1Image once it has jumped.
                Glide.with(MainActivity.this)
                        .load(Uri.parse("file:///android_asset/images/coin.png"))
                        .into(coin1Image);

                //  After flying in: count coins fast
                final int[] locTo = new int[2];
                coinButton.getLocationOnScreen(locTo);

                final int[] locFrom = new int[2];
                coinImage.getLocationOnScreen(locFrom);

                // Vector from coinImage to the coin button, so each run of trans2 slides the coin
                // onto the toolbar counter.
                float fromX = locTo[0] - locFrom[0];
                float toX = 0;
                float fromY = locTo[1] - locFrom[1];

                TranslateAnimation trans2 = new TranslateAnimation(toX, fromX, 0, fromY);
                // A repeat count of N runs the slide N + 1 times and calls onAnimationRepeat N
                // times, one coin per bonus point. For example, bonusTotal 3 plays four 60 ms
                // slides (240 ms) and adds 3 coins.
                trans2.setRepeatCount(bonusTotal);
                trans2.setDuration(60);

                trans2.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Score is added only after all bonus coins are counted, and it is posted
                        // to the server only for a positive score and a known user id.
                        GameState.score += getScoreReward();
                        if (GameState.score > 0 && GameState.userId > 0)
                            submitScore();

                        // The overlay fade ends in onOverlayDone, which moves on to what follows
                        // the solve.
                        fadeOutOverlay();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        playSound(R.raw.coinplus2);
                        // Coins are credited one per repeat, so the counter label climbs with the
                        // animation.
                        GameState.coins++;
                        updateCounters();
                    }
                });

                coinImage.startAnimation(trans2);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        coin1Image.startAnimation(trans);

    }
    //  Load next level into current screen
    private void nextLevel() {

        // At the last entry of imageSets this does nothing; onOverlayDone checks level
        // availability before calling it.
        if (levelIndex < (GameState.imageSets.size() - 1))
        {
            levelIndex++;
            revealedCount = 1;
            // The "." marker tells setupLetters to generate fresh tiles instead of reading saved
            // ones.
            GameState.charsData = ".";
            GameState.level++;

            // Per-level progress is reset and the next level is prepared before the new word is
            // saved, so the saved state already belongs to the new level.
            GameState.resetOpenedImages();
            GameState.resetCharsRevealed();
            GameState.prepareNextLevel();

            ImageSet levelSet = GameState.imageSets.get(levelIndex);
            GameState.word = levelSet.name;
            GameState.forceDownload = 0;
            GameState.saveState(this);

            updateCounters();
            // Tiles must be rebuilt before setupNormalPuzzle, because setupLetters only fills
            // buttons that already exist in the rows.
            populateCharRows();
            setupNormalPuzzle(levelSet);

            // Undoes the half alpha that dimCharRows applied when the previous word was solved.
            resetCharsAlpha();

        }

    }

    private void onOverlayDone()
    {
        // Hides the overlay and clears animating so that the next solve can run the coin animation
        // again.
        overlayLayout.setVisibility(View.INVISIBLE);

        animating = false;

        if (normalMode)
        {
            // If the level after this one is beyond the available count and its pack file is not
            // on storage, the forced-download flag is saved and the download screen replaces this
            // one.
            if ((GameState.level + 1) > GameState.availableLevels && !hasNextLevelFile())
            {
                GameState.forceDownload = 1;
                GameState.saveState(this);
                openDownloadScreen();
            }
            else
            {
                adCounter++;
                // An interstitial is tried once every levelsPerInterstitial solved levels while the
                // ad was created, and the counter goes back to 0 whether or not one is shown.
                if (adCounter >= GameState.levelsPerInterstitial && interstitialAd != null)
                {
                    adCounter = 0;
                    //  The next level is loaded when the ad is closed
                    if (interstitialAd.isLoaded())
                    {
                        interstitialAd.show();
                        return;
                    }
                    // No ad is ready, so another is requested for later and play goes straight to
                    // the next level.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }

                nextLevel();
            }
        }
        else
        {
            // Daily mode has one puzzle per visit: it advances the daily counter, resets daily
            // progress, marks the day done, saves, and returns home with the task cleared.
            GameState.dailyLevel++;
            GameState.resetDailyCharsRevealed();
            GameState.resetDailyOpenedImages();
            GameState.dailyDone = 1;
            GameState.saveState(this);

            Intent i = new Intent(MainActivity.this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    private void fadeOutOverlay() {

        // The 1.8 s fade of the overlay is the last step of the solve sequence; its end listener
        // hands over to onOverlayDone.
        YoYo.AnimationComposer anim = YoYo.with(Techniques.FadeOut)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(1800)
                .repeat(0)
                .withListener(new Animator.AnimatorListener()
                {
                    @Override public void onAnimationStart(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                    @Override public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        onOverlayDone();
                    }
                });

        anim.playOn(overlayLayout);
    }


    //  Answer is wrong paint slots with content red
    private void setAnswerWrongBackground() {
        for (int i = 0; i < answerContainer.getChildCount(); i++)
        {
            Button btn = (Button) answerContainer.getChildAt(i);
            ButtonTag tag = (ButtonTag) btn.getTag();

            // Revealed slots (-1) keep their tool background; setAnswerNormalBackground removes
            // the red the same way when a letter is taken back.
            if (tag.slot != -1)
                btn.setBackgroundResource(R.drawable.redbutton);
        }
    }

    //  Remove wrong letters from word
    private void removeWrongLetters() {

        String word = currentLevel.name;

        for (int i = 0; i < answerContainer.getChildCount(); i++)
        {
            Button btn = (Button) answerContainer.getChildAt(i);
            // Empty slots have text "", which every word contains, so only filled slots holding a
            // letter outside the word are cleared.
            if (!word.contains(btn.getText()))
            {
                ButtonTag tag = (ButtonTag) btn.getTag();

                // The letter is not given back: its source tile is marked -2 and stays empty, so
                // the removed letter leaves play.
                Button sourceBtn = (Button) findViewById(tag.slot);
                if (sourceBtn != null)
                {
                    ((ButtonTag) sourceBtn.getTag()).slot = -2;
                }

                // The slot becomes free for placeLetter again.
                tag.slot = 0;
                btn.setText("");
            }
        }
    }

    //  Return true if next level file exists in storage
    private boolean hasNextLevelFile() {

        int levelPackStart = GameState.getLevelPackStart(GameState.level + 1);
        // The next level counts as present when the file named "<level pack start>.lst" is in the
        // app's external files folder.
        File listFile = new File(getExternalFilesDir(null), levelPackStart + ".lst");
        return listFile.exists();

    }

    //  Fix label fonts, colors and load coin/star images
    private void setupTextsAndImages() {

        correctLabel.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
        correctLabel.setIncludeFontPadding(false);
        correctLabel.setTextColor(Color.WHITE);
        correctLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);

        bonusLabel.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
        bonusLabel.setIncludeFontPadding(false);
        bonusLabel.setTextColor(Color.YELLOW);
        bonusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
        // The bonus label starts empty; bonusHandler fills it with "+n" during the count-up.
        bonusLabel.setText("");

        Glide.with(this).load(Uri.parse("file:///android_asset/images/coin.png")).into(coinImage);
        Glide.with(this).load(Uri.parse("file:///android_asset/images/star1.png")).into(starImage);

    }

    //  Resize image views based on screen aspect ratio
    private void resizeImages() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;

        float ratio = (float) height / (float) width;
        int imgSize;

        // Screens with a ratio below the cutoff get smaller images. For example, 1080 x 1800
        // (ratio 1.67) gives 540 - 100 = 440 px, and 1080 x 1920 (ratio 1.7778) gives 540 - 60 =
        // 480 px.
        if (ratio < aspectThreshold)
            imgSize = (width / 2) - 100;
        else
            imgSize = (width / 2) - 60;

        image1View.getLayoutParams().width = imgSize;
        image1View.getLayoutParams().height = imgSize;

        image2View.getLayoutParams().width = imgSize;
        image2View.getLayoutParams().height = imgSize;

        image3View.getLayoutParams().width = imgSize;
        image3View.getLayoutParams().height = imgSize;

        image4View.getLayoutParams().width = imgSize;
        image4View.getLayoutParams().height = imgSize;

    }

    //  Tool 1: reveal the correct letter in a random slot
    private void useRevealTool() {

        // Coins are taken before any slot is chosen; if spendCoins returns false, the alert is
        // shown and nothing else changes.
        if (!GameState.spendCoins(GameState.revealLetterCost))
        {
            GameState.showCustomAlert(this, "You have not enough coins!", 110);
            return;
        }

        // foundIdx stays 0 unless there are at least two candidates, so a single candidate is
        // taken directly and with none the reveal loop does nothing.
        int foundIdx = 0;
        String foundLetter = "";

        //  Make list of slots not yet revealed and not already holding their letter
        ArrayList<Button> placedBtnList = new ArrayList<Button>();
        // A candidate is any slot not locked by an earlier reveal whose shown text differs from
        // its correct letter, so both empty slots and wrongly filled slots qualify.
        for (int i = 0; i < answerContainer.getChildCount(); i++)
        {
            ButtonTag tag = (ButtonTag) answerContainer.getChildAt(i).getTag();
            if (tag.slot != -1 && !((Button) answerContainer.getChildAt(i)).getText().toString().equals(tag.letter))
                placedBtnList.add((Button) answerContainer.getChildAt(i));
        }

        //  Pick a random slot
        if (placedBtnList.size() > 1)
            foundIdx = (new Random()).nextInt(placedBtnList.size());

        //  Reveal that tile
        for (int i = 0; i < placedBtnList.size(); i++)
        {
            if (i == foundIdx)
            {
                Button btn = placedBtnList.get(i);
                ButtonTag tag = (ButtonTag)btn.getTag();

                //  A letter placed there goes back to its tile
                if (tag.slot > 0)
                    ((Button) findViewById(tag.slot)).setText(tag.text);

                // The slot gets the tool background and is tagged -1, which locks it against
                // placeLetter, answer_click and later reveals.
                btn.setBackgroundResource(R.drawable.usetool1button);
                btn.setText(tag.letter);

                foundLetter = tag.letter;
                tag.slot = -1;
                break;
            }
        }

        //  Remove tile from top row
        int i = 0;
        boolean found = false;
        // The tile carrying the revealed letter is emptied and marked -2 so it cannot be placed
        // again. Only the first case-insensitive match is cleared, in row 1 first and otherwise in
        // row 2.
        for (i = 0; i < charsRow1.getChildCount(); i++)
        {
            Button btn = (Button) charsRow1.getChildAt(i);
            ButtonTag tag = (ButtonTag) btn.getTag();
            if (btn.getText().toString().equalsIgnoreCase(foundLetter))
            {
                btn.setText("");
                tag.slot = -2;

                found = true;
                break;
            }
        }
        //  Else on bottom row
        if (!found)
        {
            for (i = 0; i < charsRow2.getChildCount(); i++)
            {
                Button btn1 = (Button) charsRow2.getChildAt(i);
                ButtonTag tag1 = (ButtonTag) btn1.getTag();
                if (btn1.getText().toString().equalsIgnoreCase(foundLetter))
                {
                    btn1.setText("");
                    tag1.slot = -2;
                    break;
                }
            }
        }

        // The revealed set is rebuilt from all -1 slots: each slot index is appended after a comma
        // to the reset value, so slots 0 and 3 add ",0,3".
        if (normalMode)
        {
            GameState.resetCharsRevealed();
            for (int s = 0; s < answerContainer.getChildCount(); s++)
                if (((ButtonTag) answerContainer.getChildAt(s).getTag()).slot == -1)
                    GameState.charsRevealed += "," + s;
        }
        else
        {
            GameState.resetDailyCharsRevealed();
            for (int s = 0; s < answerContainer.getChildCount(); s++)
                if (((ButtonTag) answerContainer.getChildAt(s).getTag()).slot == -1)
                    GameState.dailyCharsRevealed += "," + s;
        }

        // State is saved before checkAnswer, because revealing the last missing letter can
        // complete and lock the word.
        rebuildCharsText();
        GameState.saveState(this);
        checkAnswer();
        updateCounters();
    }

    //  Re-paint revealed letters from GameState after restore
    private void restoreRevealedLetters() {

        if (normalMode)
        {
            // Each comma-separated part is parsed as an int and matched against slot indexes, so
            // the string must hold only integers; parts matching no slot are ignored. Both setup
            // methods build the answer slots before calling this.
            String[] parts = GameState.charsRevealed.split("\\,");
            for (int s = 0; s < answerContainer.getChildCount(); s++)
                for (int i = 0; i < parts.length; i++)
                {
                    if (s == Integer.parseInt(parts[i]))
                    {
                        Button btn = (Button) answerContainer.getChildAt(s);
                        ButtonTag tag = (ButtonTag) btn.getTag();
                        tag.slot = -1;
                        btn.setText(tag.letter);
                        btn.setBackgroundResource(R.drawable.usetool1button);
                        break;
                    }
                }
        }
        else
        {
            // Daily reveals use their own string, so a daily puzzle never replays reveals from a
            // normal level.
            String[] parts = GameState.dailyCharsRevealed.split("\\,");
            for (int s = 0; s < answerContainer.getChildCount(); s++)
                for (int i = 0; i < parts.length; i++)
                {
                    if (s == Integer.parseInt(parts[i]))
                    {
                        Button btn = (Button) answerContainer.getChildAt(s);
                        ButtonTag tag = (ButtonTag) btn.getTag();
                        tag.slot = -1;
                        btn.setText(tag.letter);
                        btn.setBackgroundResource(R.drawable.usetool1button);
                        break;
                    }
                }
        }

    }

    //  Score badge text and animate bonus label, next button and star
    private void showCorrectAnimation() {

        // AMAZING is shown when the word was solved with at most one image opened, CORRECT
        // otherwise.
        correctLabel.setText(revealedCount > 1 ? "CORRECT" : "AMAZING");

        //  Score reward word
        YoYo.with(Techniques.BounceIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .duration(1000)
                .repeat(0)
                .playOn(correctLabel);

        //  Bonus shows after 1 second
        YoYo.with(Techniques.Tada)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(1000)
                .duration(600)
                .repeat(0)
                .withListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        // Restarting the animator from its own end listener makes the Tada repeat
                        // for as long as the label is shown.
                        animation.start();
                    }
                })
                .playOn(bonusLabel);


        // The next button bounces from 2 s on, after the result word at 0 s and the bonus label at
        // 1 s.
        YoYo.with(Techniques.Bounce)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .delay(2000)
                .duration(400)
                .repeat(0)
                .withListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        animation.start();
                    }
                })
                .playOn(nextButton);

        //  Star spins
        starImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        
        // Moves the bonus container to the top of its parent's drawing order.
        bonusContainer.bringToFront();
        // The count-up runs alongside these animations; startBonusTimer hides the next button
        // until the count ends.
        startBonusTimerNow();
    }

    //  Save bitmap as PNG in package folder for screenshot sharing
    private void saveBitmap(Bitmap bitmap, String name) {

        // Writes into GameState.screenshotFolder inside the app's external files directory, the
        // same path the share case reads back. Any failure is swallowed, and shareFile then offers
        // whatever is at that path.
        File sdPath = new File(getExternalFilesDir(null), GameState.screenshotFolder + "/" + name);
        try
        {
            FileOutputStream out = new FileOutputStream(sdPath);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        }
        catch (Exception e) { }

    }

    //  Place tapped char button into first empty answer slot
    private void placeLetter(View clickedbutton) {

        try
        {

            // Taps are ignored once the word is solved, and for empty tiles, whose text is ""
            // after their letter was placed or removed.
            if (answerLocked) return;
            Button btn = (Button) clickedbutton;

            String text = btn.getText().toString();
            if (text.equals("")) return;

            //  Find first empty slot
            Button objectContainer = null;
            // Takes the first slot whose tag is 0, skipping slots that hold a letter (positive id)
            // or were revealed (-1). If no slot is free the tap changes nothing, but the answer is
            // still checked.
            for (int i = 0; i < answerContainer.getChildCount(); i++)
                if (((ButtonTag) answerContainer.getChildAt(i).getTag()).slot == 0)
                {
                    objectContainer = (Button) answerContainer.getChildAt(i);
                    break;
                }

            if (objectContainer != null)
            {
                // write the letter on the button of the answer Container
                ButtonTag ctr = (ButtonTag) objectContainer.getTag();
                // Recording the tile id lets answer_click send the letter back to the same tile;
                // the tile keeps its tag, and only its text is cleared.
                ctr.slot = clickedbutton.getId();
                ctr.text = btn.getText().toString();
                btn.setText("");
                objectContainer.setText(ctr.text);
                YoYo.with(Techniques.Bounce)
                        .duration(600)
                        .repeat(0)
                        .playOn(objectContainer);
            }

            // Every placement is checked at once, but an answer only counts when every slot holds
            // a letter.
            checkAnswer();
            GameState.saveState(this);


        }
        catch (Exception e)
        {
            GameState.showMessage(this, e.getMessage());
        }

    }

    //  Handle image tap (closed/open, normal/daily)
    private void onImageClicked(final ImageView iv) {
        if (answerLocked) return;

        final ImageTag tag = (ImageTag) iv.getTag();

        if (normalMode)
        {
            ImageSet s = GameState.imageSets.get(levelIndex);

            //  Closed reveal it
            if (!tag.opened)
            {
                tag.opened = true;
                // Marks the image open in the saved array (numbers 1-4 map to indexes 0-3) and
                // raises revealedCount, which sets the reward tier at solve time.
                GameState.openedImages[tag.number - 1] = 1;
                revealedCount++;
                Glide.with(this).load(s.getImageUri(this, tag.number, false)).into(iv);
                YoYo.with(Techniques.ZoomIn).duration(200).repeat(0).playOn(iv);
                GameState.saveState(this);
            }
            //  Already open, show enlarged view
            else
            {
                // A tap on an open image shows it enlarged in a dialog with rounded corners;
                // tapping the enlarged image dismisses it.
                final Dialog d = GameState.showEnlargedImage(this, 0);
                ImageView img = (ImageView) d.findViewById(R.id.imageLarge);
                Glide.with(this).load(tag.getUri(s.name, false)).centerCrop().apply(new RequestOptions().transform(new CenterCrop()).transform(new RoundedCorners(cornerRadius))).into(img);
                img.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        d.dismiss();
                    }
                });
            }

        }
        else
        {
            // Daily mode reads the single current set and the daily opened-image array; otherwise
            // it mirrors the normal branch.
            ImageSet s = GameState.currentImageSet;

            //  Closed reveal it
            if (!tag.opened)
            {
                tag.opened = true;
                GameState.dailyOpenedImages[tag.number - 1] = 1;
                revealedCount++;
                Glide.with(this).load(s.getImageUri(this, tag.number, true)).into(iv);
                YoYo.with(Techniques.ZoomIn).duration(200).repeat(0).playOn(iv);
                GameState.saveState(this);
            }
            //  Already open -- show enlarged view
            else
            {
                final Dialog d = GameState.showEnlargedImage(this, 0);
                ImageView img = (ImageView) d.findViewById(R.id.imageLarge);
                Glide.with(this).load(tag.getUri(s.name, true)).centerCrop().apply(new RequestOptions().transform(new CenterCrop()).transform(new RoundedCorners(cornerRadius))).into(img);
                img.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        d.dismiss();
                    }
                });
            }
        }

    }

    //  Remove characters not present in the word from a row
    private void removeWrongChars (LinearLayout layout) {

        String word = currentLevel.name;

        for (int i = 0; i < layout.getChildCount(); i++)
        {
            Button btn = (Button) layout.getChildAt(i);
            ButtonTag tag = (ButtonTag) btn.getTag();

            // Empty tiles (text "") always pass the contains test and are left alone. Removed
            // tiles get -2 so that rebuildCharsText saves them as "?". The test is case-sensitive
            // on the word's characters.
            if (!word.contains(btn.getText()))
            {
                btn.setText("");
                tag.slot = -2;
            }
        }

    }

    //  Fill a row with 6 blank letter tiles, ids starting at 99900 + charOffset
    private void populateRow(LinearLayout row, int charOffset) {

        // Old tiles are removed; the new ones reuse ids 99900 + i, and their tags stay null until
        // setupLetters fills them.
        row.removeAllViews();

        for (int i = charOffset; i < (charOffset + 6); i++)
        {
            Button btn = new Button(this);
            btn.setBackgroundResource(R.drawable.blankbuttonwhite);
            btn.setGravity(Gravity.CENTER);
            btn.setTextColor(Color.rgb(62, 74, 86));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (tileSize, tileSize);

            // Margins are 18 px on screens over 4.7 inches and 9 px otherwise; the tile side comes
            // from initSizes.
            if (this.screenDiagonal > 4.7f)
                params.leftMargin = 18;
            else
                params.leftMargin = 9;

            params.gravity = Gravity.CENTER;

            btn.setLayoutParams(params);
            btn.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
            btn.setIncludeFontPadding(false);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, letterSize);

            btn.setTag(null);
            btn.setId(99900 + i);

            btn.setPadding(2, 2, 2, 2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSound(R.raw.touch);
                    placeLetter(view);
                }
            });

            row.addView(btn);

            YoYo.with(Techniques.Wobble).duration(500).repeat(1).playOn(btn);
        }

    }

    //  Set up answer slots from daily level when restoring
    private void setupDailyPuzzle(ImageSet levelData) {

        // Both setup methods pick currentLevel by mode, not from their parameter; the parameter
        // only supplies the word length for the answer row.
        currentLevel = normalMode ? GameState.imageSets.get(levelIndex) : GameState.currentImageSet;

        answerLocked = false;
        revealedCount = 0;

        // revealedCount is recomputed from the saved flags, which are set to 1 when an image
        // opens, so a resumed puzzle keeps its reward tier.
        for (int i = 0; i < 4; i++)
            revealedCount += GameState.dailyOpenedImages[i];

        // Tags are set before loadImage, which reads them to choose between placeholder and
        // picture.
        image1View.setTag(new ImageTag(1, GameState.dailyOpenedImages[0] == 1));
        image2View.setTag(new ImageTag(2, GameState.dailyOpenedImages[1] == 1));
        image3View.setTag(new ImageTag(3, GameState.dailyOpenedImages[2] == 1));
        image4View.setTag(new ImageTag(4, GameState.dailyOpenedImages[3] == 1));

        loadImage(image1View);
        loadImage(image2View);
        loadImage(image3View);
        loadImage(image4View);

        // Answer slots are built before reveals are replayed, since restoreRevealedLetters indexes
        // them. A string of exactly "-1" skips the replay.
        buildAnswerButtons(levelData.name.length());
        setupLetters();

        if (!GameState.dailyCharsRevealed.equalsIgnoreCase("-1"))
            restoreRevealedLetters();
    }

    //  Share screenshot via implicit intent
    private void shareFile (File file) {

        Uri myUri = Uri.fromFile(file);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "4 Pics 1 Word [English]");
        share.putExtra(Intent.EXTRA_TEXT, "Help me solve this word");
        share.putExtra(Intent.EXTRA_STREAM, myUri);

        try
        {
            startActivity(Intent.createChooser(share, "Share Screenshot"));
        }
        catch(ActivityNotFoundException ex1)
        {
            Toast.makeText(this,"No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    //  Count bonus coins up on the label, then show the next button
    private void startBonusTimer() {

        // A fresh Timer is made for each solve, and its task cancels the timer once the count
        // passes bonusTotal.
        bonusTimer = new Timer();

        nextButton.setVisibility(View.INVISIBLE);

        TimerTask bonusTimerTask = new TimerTask()
        {

            @Override
            public void run()
            {
                // Runs on the timer thread every bonusIntervalMs, starting at once; ticks 1 to
                // bonusTotal each post message 1 to bonusHandler. For example, bonusTotal 3 shows
                // +1, +2 and +3 at 0, 100 and 200 ms, and at 300 ms the fourth tick reveals the
                // next button.
                bonusTicks++;

                if (bonusTicks > bonusTotal)
                {
                    // bonusTicks is reset so the next solve counts from 1 again.
                    bonusTicks = 0;

                    // View changes go through runOnUiThread because TimerTask.run executes on the
                    // timer's background thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    });

                    bonusTimer.cancel();

                }
                else bonusHandler.obtainMessage(1).sendToTarget();

            }
        };

        bonusTimer.scheduleAtFixedRate(bonusTimerTask, 0, bonusIntervalMs);

    }

    //  Capture screen as bitmap
    private Bitmap captureScreen(View v) {

        View v1 = v.getRootView();
        // The drawing cache is enabled only for the copy, and the bitmap is created from it before
        // the cache is disabled again.
        v1.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        return bmp;
        
    }

    //  Load the closed placeholder or the opened image
    private void loadImage(ImageView iv) {

        // Closed images show the bundled placeholder from the app assets, cropped and rounded by
        // cornerRadius; opened ones load the level's picture, from the daily location in daily
        // mode.
        RequestBuilder<Drawable> model = null;
        ImageTag tag = (ImageTag) iv.getTag();

        if (normalMode)
        {
            ImageSet s = GameState.imageSets.get(levelIndex);

            if (!tag.opened)
                model = Glide.with(this).load(Uri.parse("file:///android_asset/images/closedimage.png")).centerCrop().apply(new RequestOptions().transform(new RoundedCorners(cornerRadius)));
            else
                model = Glide.with(this).load(s.getImageUri(this, tag.number, false));
        }
        else
        {
            ImageSet s = GameState.currentImageSet;
            if (!tag.opened)
                model = Glide.with(this).load(Uri.parse("file:///android_asset/images/closedimage.png")).centerCrop().apply(new RequestOptions().transform(new RoundedCorners(cornerRadius)));
            else
                model = Glide.with(this).load(s.getImageUri(this, tag.number, true));
        }

        model.into(iv);

    }

    //  Set up answer slots from normal level when restoring
    private void setupNormalPuzzle(ImageSet levelSet) {

        // Same sequence as setupDailyPuzzle but over openedImages and charsRevealed; nextLevel
        // calls it after rebuilding the tile rows.
        currentLevel = normalMode ? GameState.imageSets.get(levelIndex) : GameState.currentImageSet;

        answerLocked = false;
        revealedCount = 0;

        for (int i = 0; i < 4; i++)
            revealedCount += GameState.openedImages[i];

        image1View.setTag(new ImageTag(1, GameState.openedImages[0] == 1));
        image2View.setTag(new ImageTag(2, GameState.openedImages[1] == 1));
        image3View.setTag(new ImageTag(3, GameState.openedImages[2] == 1));
        image4View.setTag(new ImageTag(4, GameState.openedImages[3] == 1));

        loadImage(image1View);
        loadImage(image2View);
        loadImage(image3View);
        loadImage(image4View);

        buildAnswerButtons(levelSet.name.length());
        setupLetters();

        if (!GameState.charsRevealed.equalsIgnoreCase("-1"))
            restoreRevealedLetters();

    }

    //  Send score to the server
    private void submitScore() {

        try
        {
            // Volley POST with the form fields userid and score; replies and errors are both
            // ignored, so a failed submit is not sent again.
            StringRequest postRequest = new StringRequest(Request.Method.POST, GameState.submitScoreUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Ignore server response
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Fail silently
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map1 = new HashMap<String, String>();
                    map1.put("userid", String.valueOf(GameState.userId));
                    map1.put("score", String.valueOf(GameState.score));
                    return map1;
                }
            };

            // Queued through the App singleton under the tag "submit_score".
            App.getInstance().addToRequestQueue(postRequest, "submit_score");
        }
        catch (Exception ex)
        {
        }
    }

    //  Restore full alpha on both letter rows
    private void resetCharsAlpha() {

        // A zero-length AlphaAnimation from 1 to 1 with fillAfter replaces the 0.5 alpha left by
        // dimCharRows; the animation carries the value, not the view's alpha property.
        AlphaAnimation visibility = new AlphaAnimation(1F, 1F);
        visibility.setDuration(0);
        visibility.setFillAfter(true);

        charsRow1.startAnimation(visibility);
        charsRow2.startAnimation(visibility);
    }

    //  Rebuild charsData from the letter rows ("?" for removed tiles)
    private void rebuildCharsText() {

        // Only normal mode saves tile letters; daily tiles are generated again by setupLetters.
        // Each tile's own letter is recorded even while it sits in an answer slot, and only -2
        // tiles become "?", so tiles A, removed, C give "A?C".
        if (normalMode) 
        {
            GameState.charsData = "";
            for (int i = 0; i < charsRow1.getChildCount(); i++)
            {
                String letter = ((ButtonTag) charsRow1.getChildAt(i).getTag()).text;
                int pos = ((ButtonTag) charsRow1.getChildAt(i).getTag()).slot;
                GameState.charsData += (pos == -2) ? "?" : letter;
            }

            for (int i = 0; i < charsRow2.getChildCount(); i++)
            {
                String letter = ((ButtonTag) charsRow2.getChildAt(i).getTag()).text;
                int pos = ((ButtonTag) charsRow2.getChildAt(i).getTag()).slot;
                GameState.charsData += (pos == -2) ? "?" : letter;
            }
        }
    }

    //  Build answer slot buttons for the word
    private void buildAnswerButtons(int count) {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int size_x = size.x;

        // Slots are the screen width divided by the word length minus 10 px, then capped. For
        // example, 1080 px and a 5-letter word give 206 px, capped at 1080/8 = 135.
        int btnSize = (size_x / count) - 10;
        int btnSizeLimit = size_x / 8;

        int fontSize = 20;

        if (count < 8)
        {
            if (this.screenDiagonal <= 4.7f)
                fontSize = 28;
            else
                fontSize = 38;
        }
        else
        {
            // Words of 8 to 11 letters tighten the cap to width/(count + 1) - 10; for 9 letters on
            // 1080 px, 110 px is capped to 98. Longer words keep the width/8 cap.
            if (count == 8)
            {
                btnSizeLimit = (size_x / 9) - 10;

            }
            else if (count == 9)
            {
                btnSizeLimit = (size_x / 10) - 10;

            }
            else if (count == 10)
            {
                btnSizeLimit = (size_x / 11) - 10;

            }
            else if (count == 11)
            {
                btnSizeLimit = (size_x / 12) - 10;

            }

            // Words under 8 letters use size 28 or 38 by screen size. From 8 letters, small
            // screens use 20 or 16, and larger ones 35, 30 or 20.
            if (this.screenDiagonal <= 4.7f)
            {
                if (count >= 11)
                    fontSize = 16;
                else
                    fontSize = 20;

            }
            else
            {
                if (count == 8)
                    fontSize = 35;
                else if (count < 11)
                    fontSize = 30;
                else
                    fontSize = 20;
            }
        }

        if (btnSize >= btnSizeLimit)
            btnSize = btnSizeLimit;

        answerContainer.removeAllViews();

        ImageSet s;
        if (normalMode)
            s = GameState.imageSets.get(levelIndex);
        else
            s = GameState.currentImageSet;

        // Each slot's correct letter comes from the word at its index, so count must not exceed
        // the word's length.
        String word = s.name;

        for (int i = 0; i < count; i++)
        {

            Button btn = new Button(this);
            btn.setBackgroundResource(R.drawable.blankbutton);
            btn.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
            btn.setIncludeFontPadding(false);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            btn.setGravity(Gravity.CENTER);
            btn.setTextColor(Color.WHITE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (btnSize, btnSize);
            // Only slots after the first get a left margin.
            if (i > 0)
            {
                if (this.screenDiagonal > 4.7f)
                    params.leftMargin = 18;
                else
                    params.leftMargin = 9;

            }
            params.gravity = Gravity.CENTER;

            btn.setLayoutParams(params);
            btn.setGravity(Gravity.CENTER);
            btn.setTag(new ButtonTag(0, "", String.valueOf(word.charAt(i))));
            btn.setPadding(2, 2, 2, 2);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    playSound(R.raw.touch);
                    answer_click(view);
                }
            });

            answerContainer.addView(btn);
        }
    }

    //  Sync coin and score counters to toolbar labels
    private void updateCounters() {

        // Reads all three values straight from GameState, so it must run after any change to
        // coins, score or level to keep the labels current.
        coinsLabel.setText(String.valueOf(GameState.coins));
        scoreLabel.setText(String.valueOf(GameState.score));
        levelLabel.setText(String.valueOf(GameState.level));

    }

    //  Load and play a sound from res/raw
    private void playSound(int resId) {

        // Each call creates a new player and the field points to the latest one; every player
        // releases itself when its sound ends.
        mediaPlayer = MediaPlayer.create(this, resId);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Release the MediaPlayer resource when playback finishes
                        mp.release();
                    }
                });
    }

    //  Lock answer if correct, highlight red if wrong
    private void checkAnswer() {

        String answer = getTypedAnswer();
        // getTypedAnswer returns "" until every slot holds a letter, so an incomplete word is
        // neither judged nor painted red.
        if (answer.equalsIgnoreCase("")) return;
        if (answer.length() != currentLevel.name.length()) return;

        // Case is ignored on both sides, so typed "CAT" matches a word stored as "Cat".
        if (answer.equalsIgnoreCase(currentLevel.name.toLowerCase()))
        {
            answerLocked = true;
            playSound(R.raw.worddone);

            // bonusTotal is fixed here from the opened-image count and drives both the count-up
            // and the coin animation.
            bonusTotal = getBonusCoins();
            updateCounters();
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.setAlpha(1.0F);

            // Moves the answer row to the top of its parent's drawing order while the overlay is
            // shown.
            answerContainer.bringToFront();

            showCorrectAnimation();
            setAnswerCorrectBackground();
            dimCharRows();

        }
        else
        {
            setAnswerWrongBackground();
        }

    }

    //  Start the bonus timer
    private void startBonusTimerNow() { startBonusTimer(); }

    //  Dim both chars rows to alpha 0.5 (signal answer is locked)
    private void dimCharRows() {

        AlphaAnimation visibility = new AlphaAnimation(0.5F, 0.5F);
        visibility.setDuration(0);
        visibility.setFillAfter(true);

        charsRow1.startAnimation(visibility);
        charsRow2.startAnimation(visibility);
    }

    //  Go to DownloadActivity when the next level is not available
    private void openDownloadScreen() {

        Intent i = new Intent(MainActivity.this, DownloadActivity.class);
        i.putExtra("normalPlaying", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    //  Clear a placed letter back to its source slot
    public void answer_click(View clickedbutton) {
        if (answerLocked) return;
        Button objectContainer = ((Button) clickedbutton);

        ButtonTag desttag = (ButtonTag) objectContainer.getTag();
        int slot = desttag.slot;

        // Only slots holding a placed letter (a positive tile id) can be cleared; empty (0) and
        // revealed (-1) slots stay as they are, though state is still saved.
        if (slot > 0)
        {
            ((Button) findViewById(slot)).setText(desttag.text);
            desttag.slot = 0;
            objectContainer.setText("");
            // Clearing any letter removes the red wrong-answer colour from the remaining
            // non-revealed slots.
            setAnswerNormalBackground();
        }

        // save the the progress
        GameState.saveState(this);
    }

    //  Back goes to HomeActivity
    @Override
    public void onBackPressed() {
        // Starts HomeActivity in a new task with the old one cleared, the same as the back button
        // case in onClick.
        Intent i = new Intent(MainActivity.this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
    
    //  Click dispatcher
    @Override
    public void onClick(View v) {

        final Dialog d;

        switch (v.getId())
        {
            case R.id.image1:
            case R.id.image2:
            case R.id.image3:
            case R.id.image4:
                onImageClicked((ImageView) v);
                break;
            case R.id.backButton:
                Intent i = new Intent(MainActivity.this, HomeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;
            // The next button is visible only after the bonus count-up, and it starts the coin
            // animation that finishes the solve.
            case R.id.nextWord:
                animateCoinFly();
                break;
            case R.id.tool1:
                // The dialog only asks; coins are checked and spent inside useRevealTool after Yes
                // is tapped.
                d = GameState.showCustomDialog(this, "4Pics1Word", "Do you want to use " + GameState.revealLetterCost + " coins to reveal a character?", 130);
                Button btnYes = (Button)d.findViewById(R.id.btnYES);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        useRevealTool();
                        d.dismiss();
                    }
                });

                Button btnNo = (Button)d.findViewById(R.id.btnNO);
                btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });

                break;
            case R.id.tool2:

                // Coins are spent and letters removed only on Yes. Tile rows are cleared before
                // the answer slots, then the tiles are recorded again and saved; the dialog closes
                // in both outcomes.
                d = GameState.showCustomDialog(this, "4Pics1Word", "Do you want to use " + GameState.removeLettersCost + " coins to remove all UNRELATED characters?", 150);
                Button btnYes1 = (Button)d.findViewById(R.id.btnYES);

                btnYes1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //  Pay coins
                        if (!GameState.spendCoins(GameState.removeLettersCost)) {
                            GameState.showCustomAlert(MainActivity.this, "You have not enough coins!", 110);
                        }
                        else {
                            //  Update coins counter
                            updateCounters();

                            //  Remove wrong chars
                            removeWrongChars(charsRow1);

                            //  Remove wrong chars
                            removeWrongChars(charsRow2);

                            //  Remove wrong chars from current word
                            removeWrongLetters();

                            //  Rebuild text
                            rebuildCharsText();

                            //  Save state
                            GameState.saveState(MainActivity.this);
                        }


                        d.dismiss();
                    }
                });

                Button btnNo1 = (Button)d.findViewById(R.id.btnNO);

                btnNo1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });

                break;
            case R.id.share:

                try
                {
                    // capture the whole screen
                    Bitmap screenshot = captureScreen(getWindow().getDecorView().getRootView());
                    // The screenshot is written and read back at the path built from
                    // GameState.screenshotFolder and screenshotFileName; any exception shows its
                    // message in a toast.
                    saveBitmap(screenshot, GameState.screenshotFileName);
                    File f = new File(getExternalFilesDir(null), GameState.screenshotFolder + "/" + GameState.screenshotFileName);
                    shareFile(f);

                } catch (Exception e)
                {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                break;
        }
    }

    //  Activity start: init coins, animations, labels
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Bundle args = getIntent().getExtras();
        // The mode comes from the "normalPlaying" extra, so the starting intent must carry extras.
        normalMode = args.getBoolean("normalPlaying");
        // The diagonal is measured before initSizes, which uses it to choose the letter size.
        this.screenDiagonal = getScreenDiagonal();

        this.initSizes();

        this.cornerRadius = 15;
        this.aspectThreshold = 1.7777f;
        this.adCounter = 0;
        this.animating = false;
        this.bonusIntervalMs = 100;
        this.bonusTicks = 0;
        this.bonusTotal = 0;
        // Normal play always opens entry 0 of GameState.imageSets.
        this.levelIndex = 0;

        //  UI refs
        image1View = (ImageView) findViewById(R.id.image1);
        image2View = (ImageView) findViewById(R.id.image2);
        image3View = (ImageView) findViewById(R.id.image3);
        image4View = (ImageView) findViewById(R.id.image4);
        backButton = (ImageButton) findViewById(R.id.backButton);
        coinsLabel = (TextView) findViewById(R.id.coinsCount);
        scoreLabel = (TextView) findViewById(R.id.level);
        levelLabel = (TextView) findViewById(R.id.orderlevel);
        tool1Image = (ImageView) findViewById(R.id.tool1);
        tool2Image = (ImageView) findViewById(R.id.tool2);
        overlayLayout = (RelativeLayout) findViewById(R.id.relOverlay);
        correctLabel = (TextView) findViewById(R.id.correctText);
        bonusLabel = (TextView) findViewById(R.id.bonusText);
        coinImage = (ImageView) findViewById(R.id.coin);
        coin1Image = (ImageView) findViewById(R.id.coin1);
        starImage = (ImageView) findViewById(R.id.star1);
        bonusContainer = (LinearLayout) findViewById(R.id.coinbonusContainer);
        nextButton = (ImageButton) findViewById(R.id.nextWord);
        coinButton = (ImageButton) findViewById(R.id.coinButton);
        // The coin button gets an empty listener; its pulse below first plays 7 s after start and
        // then loops.
        coinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No action on tap
            }
        });
        
        //  Click handlers
        image1View.setOnClickListener(this);
        image2View.setOnClickListener(this);
        image3View.setOnClickListener(this);
        image4View.setOnClickListener(this);
        backButton.setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        Glide.with(this).load(Uri.parse("file:///android_asset/images/coin.png")).into(coinButton);

        //  Pulse the coin button
        YoYo.with(Techniques.Pulse)
                .delay(7000)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .duration(500)
                .withListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        // Restarting from the end listener makes the pulse loop.
                        animation.start();
                    }
                })

                .playOn(coinButton);


        coinsLabel.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));
        scoreLabel.setTypeface(TypefaceLoader.loadTypeface("fonts/Asap-Bold.ttf", this));

        setupTextsAndImages();
        // Tool icons are square and 8 px smaller than a letter tile, which needs tileSize from
        // initSizes.
        tool1Image.getLayoutParams().width = tool1Image.getLayoutParams().height = tileSize - 8;
        tool2Image.getLayoutParams().width = tool2Image.getLayoutParams().height = tileSize - 8;
        
        //  View refs
        answerContainer = (LinearLayout) findViewById(R.id.answerContainer);
        charsRow1 = (LinearLayout) findViewById(R.id.charsContainer1);
        charsRow2 = (LinearLayout) findViewById(R.id.charsContainer2);

        //  Start with overlay hidden
        overlayLayout.setVisibility(View.INVISIBLE);

        //  Handlers
        tool1Image.setOnClickListener(this);
        tool2Image.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        resizeImages();

        // The rows must exist before the puzzle setup, because setupLetters only writes into tiles
        // that already exist.
        populateCharRows();

        //  Set up the current puzzle
        if (normalMode)
            setupNormalPuzzle(GameState.imageSets.get(levelIndex));
        else
            setupDailyPuzzle(GameState.currentImageSet);

        Glide.with(this).load(Uri.parse("file:///android_asset/images/tool1.png")).apply(new RequestOptions().transform(new RoundedCorners(20))).into(tool1Image);
        Glide.with(this).load(Uri.parse("file:///android_asset/images/tool2.png")).apply(new RequestOptions().transform(new RoundedCorners(20))).into(tool2Image);

        //  Shake animations on tool icons
        YoYo.with(Techniques.Shake)
                .duration(300)
                .repeat(2)
                .delay(5000)
                .withListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        // Each end restarts the shake, so both tool icons keep shaking.
                        animation.start();
                    }
                })
                .playOn(tool1Image);

        YoYo.with(Techniques.Shake)
                .duration(300)
                .delay(3000)
                .repeat(2)
                .withListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        animation.start();
                    }
                })
                .playOn(tool2Image);

        //  Handler for bonus coin increment (fast visual update)
        bonusHandler = new Handler()
        {
            // Created in onCreate on the main thread, so messages the timer thread posts are
            // handled here on the main thread; the label shows the current bonusTicks.
            public void handleMessage(Message msg)
            {

                YoYo.with(Techniques.Bounce)
                .duration(100)
                .repeat(0)
                .playOn(coinImage);

                bonusLabel.setText("+" + String.valueOf(bonusTicks));
            }
        };

        updateCounters();
        // The bonus handler is created before this check, because a solved state would start the
        // bonus timer that posts to it. Answer slots are empty after setup, so the word can only
        // be complete here when reveals fill every slot.
        checkAnswer();
        // Ads load last, and the screen stays usable if they fail.
        loadAds();

    }

    private void setAnswerNormalBackground()
    {
        for (int i = 0; i < this.answerContainer.getChildCount(); i++)
        {
            Button btn = (Button) this.answerContainer.getChildAt(i);
            ButtonTag tag = (ButtonTag) btn.getTag();

            // Revealed slots keep their tool background; all others go back to the blank slot
            // look.
            if (tag.slot != -1)
            {
                btn.setBackgroundResource(R.drawable.blankbutton);
            }
        }
    }
}
