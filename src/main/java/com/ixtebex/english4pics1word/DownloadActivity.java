/*
 * Fetches the next level's zip, or the current daily one, through the system DownloadManager, then
 * unpacks it and advances the saved game state. A tap on the download button first posts an info
 * request whose reply gives the server's level counts. Only when levelNumber is within those
 * counts does startDownload enqueue the file, after any storage permission prompt. A background
 * thread polls the download to drive the progress bar. DownloadCompleteReceiver hands the finished
 * row to handleDownloadStatus, which unzips it and, in normal play, moves GameState to the next
 * level. The shared downloading and downloadComplete flags block repeat starts and turn the button
 * into one that returns home.
 */
package com.ixtebex.english4pics1word;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * downloading blocks a second start while one is in progress and is cleared once the
     * completion is handled. downloadComplete makes the next button tap go home instead of
     * downloading again.
     */
    private boolean downloading = false, downloadComplete = false;
    /**
     * Read from the intent in onCreate: true for the regular level sequence, false for the daily
     * level. It selects file names, folders, URLs and the server limit used throughout.
     */
    private boolean normalPlaying = false;
    /**
     * Id returned by enqueue; the receiver and the polling thread both look up the download by it.
     */
    private long downloadId;
    /**
     * downloadProgress carries the percentage from the polling thread to the runnable it posts to
     * the UI thread.
     */
    private int levelNumber, downloadProgress;
    private String downloadUrl;
    private AdView adView;
    private DownloadManager downloadManager;
    private DownloadCompleteReceiver downloadReceiver;
    private TextView scoreText, infoText, coinsText, messageText;
    private ProgressBar progressBar;
    private ImageButton downloadButton;

    /**
     * Receives every download-complete broadcast while registered, but queries only the row with
     * downloadId, so the completion of another download finds no row and nothing happens.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    handleDownloadStatus(c);
                }
                c.close();
            }
        }
    }

    /**
     * For example, levelNumber 8 gives "8.zip" in normal play and "8.daily.zip" for the daily
     * level. The same name is used for the URL, the destination, the duplicate check and deletion.
     */
    private String getZipFileName() {
        return normalPlaying ? levelNumber + ".zip" : levelNumber + ".daily.zip";
    }

    /**
     * Builds the banner in code and adds it to the container. The listener shows it once it loads
     * and hides it on failure.
     */
    private void loadAd() {
        try {
            LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdSize(AdSize.e);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adView.setVisibility(View.GONE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ignored) {
            if (null == adView) return;
            adView.setVisibility(View.GONE);
        } catch (Exception ignored) {
            if (null == adView) return;
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the upper-cased, trimmed first non-marker line of the list file for this level's
     * pack. It returns "" when the file has no such line or cannot be read; an unreadable file
     * also shows a dialog with the exception message.
     */
    private String readListFile() {
        try {
            List<String> fileData = new ArrayList<>();
            String listName = GameState.getLevelPackStart(levelNumber) + ".lst";
            File fileDir = new File(getExternalFilesDir(null), listName);
            try (BufferedReader in = new BufferedReader(new FileReader(fileDir))) {
                String line;
                // The first line that is not a "==" marker holds the word
                while ((line = in.readLine()) != null) {
                    if (!line.startsWith("==")) {
                        return line.toUpperCase().trim();
                    }
                }
            }
        } catch (Exception fnf) {
            GameState.showCustomDialog(this, "", fnf.getMessage(), 200);
        }

        return "";
    }

    /**
     * Daily zips live in the dailyFolder subdirectory, matching the destination given to
     * DownloadManager. A missing file is left alone.
     */
    private void deleteOldFile() {
        File fdelete;
        if (normalPlaying) {
            fdelete = new File(getExternalFilesDir(null), getZipFileName());
            if (!fdelete.exists()) return;
        } else {
            fdelete = new File(getExternalFilesDir(null), GameState.dailyFolder + "/" + getZipFileName());
            if (!fdelete.exists()) return;
        }

        fdelete.delete();
    }

    private void updateCounters() {
        coinsText.setText(String.valueOf(GameState.coins));
        scoreText.setText(String.valueOf(GameState.score));
    }

    /**
     * Called from the receiver with the cursor on the download's row. Only STATUS_SUCCESSFUL
     * yields the text checked below, so paused, pending and running end in the error branch just
     * as a failure does.
     */
    private void handleDownloadStatus(Cursor c) {
        String statusText = "";
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                // Every failure reason maps to the same text.
                switch (reason) {
                    default:
                        statusText = "FAILED";
                        break;
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Download Complete.";
                break;
        }

        if (!statusText.equalsIgnoreCase("download complete.")) {
            downloading = false;
            downloadComplete = false;

            // Resetting both flags and the button image lets the next tap retry from the start.
            infoText.setText("Error. Please check your internet connection and try again.");
            downloadButton.setBackgroundResource(R.drawable.downloadbutton);
        } else {
            try {
                boolean success;
                // The third argument is true only for the daily zip, which sits in dailyFolder.
                if (normalPlaying)
                    success = GameState.unzipFile(this, getZipFileName(), false);
                else
                    success = GameState.unzipFile(this, GameState.dailyFolder + "/" + getZipFileName(), true);

                if (!success) {
                    GameState.showMessage(this, "Error when generating audio files on your device. Please check device's storage and try to download again.");
                } else {
                    // The zip is removed only after a successful unpack. After a failed unpack it
                    // stays on disk until the next startDownload deletes it.
                    deleteOldFile();

                    // Only normal play advances and saves the level. levelNumber was level + 1, so
                    // after the increment GameState.level equals the level just downloaded, and
                    // its word is read before the state is saved.
                    if (normalPlaying) {
                        GameState.level++;
                        GameState.word = readListFile();
                        GameState.resetOpenedImages();
                        GameState.prepareNextLevel();
                        GameState.resetCharsRevealed();
                        GameState.forceDownload = 0;
                        GameState.charsData = ".";

                        GameState.saveState(this);
                    }

                    downloadComplete = true;
                    downloadButton.setBackgroundResource(R.drawable.continuebutton);
                    infoText.setText("Completed.");
                }
            } catch (Exception e) {
            } finally {
                // Runs whether or not unpacking throws, so a later tap is not blocked by the guard
                // in startDownload.
                downloading = false;
            }
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult, which calls startDownload again if the
     * permission is granted.
     */
    private void requestStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!GameState.hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, GameState.storagePermissionRequest);
    }

    /**
     * Stops before enqueueing anything if a download is active, the network is down or storage
     * permission is missing, checked in that order.
     */
    private void startDownload() {
        if (downloading) return;
        if (!GameState.isNetworkAvailable(this)) {
            GameState.showCustomDialog(this, "", "Network unavailable!", 200);
            return;
        }

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!GameState.hasPermissions(this, permissions)) {
            requestStoragePermission();
            return;
        }

        // Set before enqueueing so that repeated taps return at the first check.
        downloading = true;
        downloadButton.setBackgroundResource(R.drawable.downloading);
        // Clears a leftover zip at the destination before the new file is written there.
        deleteOldFile();

        DownloadManager.Query q = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any download that is paused,
        // pending or running.
        q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        Cursor c = downloadManager.query(q);

        // Check whether the same file is already queued or in progress
        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
        boolean alreadyDownloading = false;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // Compares this level's zip name with GameState.getFileName of each queued URI,
            // ignoring case. Once one row matches, the flag stays true.
            if (alreadyDownloading || getZipFileName().equalsIgnoreCase(GameState.getFileName(c.getString(uriIndex)))) {
                alreadyDownloading = true;
            }
        }
        c.close();

        if (!alreadyDownloading) {
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Wi-Fi or mobile data is allowed, but not while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle("4 Pics 1 Word [English]");
            request.setDescription("Downloading data");
            if (normalPlaying)
                request.setDestinationInExternalFilesDir(this, null, getZipFileName());
            else
                request.setDestinationInExternalFilesDir(this, null, GameState.dailyFolder + "/" + getZipFileName());

            downloadId = downloadManager.enqueue(request);

            // Poll the download and update the progress bar until it succeeds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This local shadows the activity field, so ending this loop leaves the field
                    // unchanged. The loop ends on a successful or failed status, or when the
                    // download is gone.
                    boolean downloading = true;
                    while (downloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(q);
                        // A removed download has no row, so the loop stops instead of spinning.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        int bytes_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }
                        // The 100L forces long arithmetic so large byte counts do not overflow
                        // int. For example, 512000 of 2048000 bytes gives 25. An unknown total
                        // (0 or -1) gives 0.
                        final int progress = bytes_total > 0 ? (int) (bytes_so_far * 100L / bytes_total) : 0;
                        downloadProgress = progress;
                        // Views may only be touched on the UI thread. The runnable reads the field
                        // when it runs, so it shows the percentage stored last.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(downloadProgress);
                            }
                        });

                        cursor.close();
                    }
                }
            }).start();
        } else {
            // Reached only when a download with this zip name is already paused, pending or
            // running, so no second copy is enqueued.
            GameState.showMessage(this, "The data is being downloaded.");
        }
    }

    /**
     * Posts to GameState.getInfoUrl without form parameters. The JSON reply gives the number of
     * normal and daily levels on the server, and only then can startDownload run.
     */
    private void requestDownloadInfo() {
        try {
            StringRequest downloadInfoReq = new StringRequest(Request.Method.POST, GameState.getInfoUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONArray jArray = new JSONArray(response);
                        // Only the first object of the array is read, and its info field must be
                        // present.
                        JSONObject jObj = jArray.getJSONObject(0);

                        String s = jObj.getString("info");
                        // Entries are split on ";". Entries 1 and 2 must be key=value pairs whose
                        // values are integers. For example, "a;x=40;y=15" sets serverLevels to 40
                        // and serverDailyLevels to 15.
                        String info[] = s.split("\\;");

                        String limit[] = info[1].split("\\=");
                        String limit_daily[] = info[2].split("\\=");

                        GameState.serverLevels = Integer.parseInt(limit[1]);
                        GameState.serverDailyLevels = Integer.parseInt(limit_daily[1]);

                        if (normalPlaying) {
                            // For example, with serverLevels 40, level 41 shows the finished
                            // message and hides the button and progress bar, while level 40 starts
                            // downloading.
                            if (levelNumber > GameState.serverLevels) {
                                downloadButton.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                messageText.setText("YOU'RE AWESOME!");
                                infoText.setText("  We are going to update more words for you soon.");
                            } else {
                                startDownload();
                            }
                        } else {
                            if (levelNumber > GameState.serverDailyLevels) {
                                downloadButton.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                messageText.setText("YOU'RE AWESOME!");
                                infoText.setText("We are going to update more words for you soon.");
                            } else {
                                startDownload();
                            }
                        }
                    } catch (JSONException e) {
                        GameState.showCustomDialog(DownloadActivity.this, "", e.getMessage(), 400);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors only show their message in a toast.
                            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return null;
                }
            };
            // The button shows the downloading image as soon as the request is queued, before any
            // reply arrives.
            downloadButton.setBackgroundResource(R.drawable.downloading);
            App.getInstance().addToRequestQueue(downloadInfoReq, "get_info");
        } catch (Exception e) {
        }
    }

    /**
     * Does not call super. Clearing the task leaves HomeActivity as the only activity, so Back
     * never returns to this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.download) {
            // Until a download completes, a tap checks the server limits and may start the
            // download. After that, a tap goes home the same way Back does.
            if (!downloadComplete) {
                infoText.setText("Downloading...");
                requestDownloadInfo();
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // The caller must put the normalPlaying extra in the intent.
        normalPlaying = getIntent().getExtras().getBoolean("normalPlaying");
        // Normal play fetches the level after the current one, so level 7 fetches "8.zip". Daily
        // play fetches GameState.dailyLevel itself.
        levelNumber = normalPlaying ? GameState.level + 1 : GameState.dailyLevel;

        coinsText = findViewById(R.id.coinsCount);
        scoreText = findViewById(R.id.level);
        infoText = findViewById(R.id.info);
        messageText = findViewById(R.id.message);
        downloadButton = findViewById(R.id.download);
        progressBar = findViewById(R.id.progressBar);

        infoText.setText("");
        progressBar.setMax(100);
        downloadButton.setOnClickListener(this);
        updateCounters();

        if (normalPlaying) {
            // getZipFileName can be used here because normalPlaying and levelNumber are set above.
            // For example, the result is zipUrl followed by "8.zip".
            downloadUrl = GameState.zipUrl + getZipFileName();
        } else {
            downloadUrl = GameState.dailyZipUrl + getZipFileName();
        }

        // The receiver registered here is unregistered in onDestroy, so completions are handled
        // only while this activity exists.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, filter);

        loadAd();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GameState.storagePermissionRequest) {
            // Only one permission is requested, so grantResults[0] is its result. A denial leaves
            // the download unstarted until the next tap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
