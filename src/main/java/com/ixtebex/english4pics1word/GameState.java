/*
 * Keeps the game's progress, coins, score, user identity and tuning values in static fields, and
 * provides the file, image, dialog and unit helpers that the game uses. loadState must run before
 * saveState or any reset of opened images, because it is what allocates the two four-entry
 * opened-image arrays. saveState writes the fields as key=value lines to an internal file, and
 * loadState parses those lines back. The current level and daily level numbers decide whether
 * getImageUri reads images from bundled assets or from pack files that unzipFile extracted into
 * external storage. The pack-start helpers map a level number to the first level of the pack that
 * contains it.
 */
package com.ixtebex.english4pics1word;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameState {

// servers
	
	public static String getInfoUrl = "http://game-server.example/fourpics1word/getinfo.php";
	public static String newUserUrl = "http://game-server.example/fourpics1word/newuser.php";
	public static String editUserUrl = "http://game-server.example/fourpics1word/edituser.php";
	public static String getTimeUrl = "http://game-server.example/fourpics1word/gettime.php";
	public static String submitScoreUrl = "http://game-server.example/fourpics1word/submitscore.php";
	public static String getScoresUrl = "http://game-server.example/fourpics1word/getscores.php";

	public static String zipUrl = "http://game-server.example/fourpics1word/zip/";
	public static String dailyZipUrl = "http://game-server.example/fourpics1word/zip_daily/";
	
// main parameters

public static int dailyScoreReward3 = 8;
public static int bonusCoins1 = 8;
public static int bonusCoins2 = 6;
public static int shortWordLength2 = 4;
public static int levelsPerInterstitial = 4;
public static int bonusCoins4 = 2;
public static int dailyBonusCoins1 = 12;
public static int revealLetterCost = 80;
public static int dailyBonusCoins3 = 8;
public static int dailyBonusCoins2 = 10;
public static int serverLevels = 10;
public static int serverDailyLevels = 10;
public static int scoreReward3 = 6;
public static int bonusCoins3 = 3;
public static int scoreReward4 = 16;
public static int dailyScoreReward1 = 12;
public static int score = 0;
public static int removeLettersCost = 70;
public static int scoreReward1 = 10;
public static int scoreReward2 = 8;
public static int dailyScoreReward2 = 10;
public static long startTime = 0;
/**
 * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds.
 */
public static long oneDayMillis = 24 * 60 * 60 * 1000;
public static long lastVideoAdTime = 0;
/**
 * 180,000 milliseconds is three minutes.
 */
public static int timeLimitMillis = 180000;
public static int hintCostBase = 100;
public static int firstRun = 1;
public static int dailyBonusCoins4 = 5;
public static String word = "";
public static int coins = 0;
public static int dailyPackSize = 10;
public static int userId = 0;
public static int dailyDone = 0;
public static String userName;
public static int level = 1;
public static int dailyLevel = 0;
public static int levelPackSize = 30;
/**
 * Holds four flags, one per picture of the current level. It stays null until loadState allocates
 * it, so the reset methods and saveState need loadState to have run first.
 */
public static int[] openedImages;
public static int[] dailyOpenedImages;
public static int unrelatedCharsRemoved = 0;
/**
 * loadState overwrites this initial value with "-1" through resetCharsRevealed before it reads the
 * file.
 */
public static String charsRevealed = "1,3";
public static String dailyCharsRevealed = "1,3";
public static String charsData;
public static int forceDownload = 0;
public static String instanceFileName = "instance.txt";
public static String screenshotFileName = "scr4p1w.png";
public static String dailyFolder = "daily";
public static String screenshotFolder = "screenshot";
public static int bundledLevels = 200;
/**
 * Starts equal to the bundled count.
 */
public static int availableLevels = bundledLevels;
public static int bundledDailyLevels = 30;
public static int storagePermissionRequest = 100;

public static ArrayList<ImageSet> imageSets;

public static ImageSet currentImageSet;

/**
 * Picks one of 10, 12, 11 or 14, each with a one-in-four chance, because nextInt(4) only yields 0
 * to 3. It creates a new Random on every call.
 */
public static int randomCharCount() {
	Random rand = new Random();
	int n = rand.nextInt(4);
	if (n == 0) return 10;
	if (n == 1) return 12;
	if (n == 2) return 11;
	if (n == 3) return 14;
	return 10;
}

// Returns the first daily level of the downloadable pack that contains n, or 1 for bundled levels
public static int getDailyPackStart(int n) {
	
	// With 30 bundled daily levels and packs of 10, n = 45 fails this test. The loop then finds i
	// = 1, where m = 41 covers 41 to 50, so the result is 41.
	if (n <= bundledDailyLevels) return 1;
	
	// The loop stops after 500 packs, so any n above 30 + 500 * 10 falls through and gets 1.
	for (int i = 0; i < 500; i++) {
		int m = bundledDailyLevels + 1 + dailyPackSize * i;
		if ((n >= m) && (n <= m + dailyPackSize - 1)) return m;
	}
	return 1;
}

/**
 * The context is cast to Activity to read the screen size, so it must be an Activity. No image
 * source is set here; the method only sizes the view and shows the dialog.
 */
public static Dialog showEnlargedImage(Context context, int aResId)
{
	final Dialog localDialog = new Dialog(context, R.style.CustomDialog);
	localDialog.setContentView(R.layout.enlarge_image);
	ImageView localImageView = (ImageView)localDialog.findViewById(R.id.imageLarge);
	localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
	Point size = new Point();
	display.getSize(size);
	int width = size.x;
	// The image view becomes a square whose side is the screen width in pixels.
	localImageView.getLayoutParams().width = width;
	localImageView.getLayoutParams().height = width;
    
	localDialog.show();
	
	return localDialog;
}

/**
 * The height is given in dp and converted with dpToPx. The single button only dismisses the
 * dialog.
 */
public static Dialog showCustomAlert(Context context, String textString, int height)
{
final Dialog localDialog = new Dialog(context, R.style.CustomDialog);
localDialog.setContentView(R.layout.custom_alert);

TextView textView = (TextView)localDialog.findViewById(R.id.message);
textView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Regular.ttf", context));
textView.setText(textString);

TextView textButton = (TextView)localDialog.findViewById(R.id.btnYES);
textButton.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));

RelativeLayout relDialog = (RelativeLayout)localDialog.findViewById(R.id.relDialog);
relDialog.getLayoutParams().height = GameState.dpToPx(context, height);

localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

textButton.setOnClickListener(new View.OnClickListener()
{
  public void onClick(View v)
  {
    localDialog.dismiss();
  }
});

localDialog.show();

return localDialog;

}

/**
 * No click listeners are attached here, so both buttons do nothing unless listeners are set on the
 * views of the returned dialog.
 */
public static Dialog showCustomDialog(Context context, String title, String textString, int height)
{
	final Dialog localDialog = new Dialog(context, R.style.CustomDialog);
	localDialog.setContentView(R.layout.custom_dialog);

	TextView textView = (TextView)localDialog.findViewById(R.id.message);
	textView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Regular.ttf", context));
	textView.setText(textString);

	TextView textButton = (TextView)localDialog.findViewById(R.id.btnYES);
	textButton.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
	
	TextView noButton = (TextView)localDialog.findViewById(R.id.btnNO);
	noButton.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
	
	RelativeLayout relDialog = (RelativeLayout)localDialog.findViewById(R.id.relDialog);
	relDialog.getLayoutParams().height = GameState.dpToPx(context, height);
	
	localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
	localDialog.show();
	
	return localDialog;

	}

// Images of levels beyond the bundled ones come from downloaded files, the rest from assets
public static Uri getImageUri(Context context, String resName, int index, boolean daily) {
	
	Uri uri = null;
	String appendix = "";

	try {
	
	if (!daily)	{
		if (level > bundledLevels) {
			File f = new File(context.getExternalFilesDir(null), resName + "." + index + ".jpeg");
			File f1 = new File(context.getExternalFilesDir(null), resName + "." + index + ".jpg");
			File f2 = new File(context.getExternalFilesDir(null), resName + "." + index + ".png");
			
		    if(f.exists()) { 
		    	return Uri.fromFile(f);
		    }
		    else if(f1.exists()) { 
		    	return Uri.fromFile(f1);
		    }
		    else if(f2.exists()) { 
		    	uri = Uri.fromFile(f2);
		    }
		    
		    // If none of the three files exists, this returns null.
		    return uri;
			
		}
		else {
			
			// If no asset name matches, appendix stays empty and the URI names the asset folder
			// itself.
			List<String> list = Arrays.asList(context.getResources().getAssets().list("ver1"));
			if (list.contains(resName + "." + index + ".jpeg")) appendix = resName + "." + index + ".jpeg";
			else if (list.contains(resName + "." + index + ".jpg")) appendix = resName + "." + index + ".jpg";
			else if (list.contains(resName + "." + index + ".png")) appendix = resName + "." + index + ".png"; 		
			uri = Uri.parse("file:///android_asset/ver1/" + appendix);
			
		}
	}
	else {
		
		if (dailyLevel > bundledDailyLevels) {
			File f = new File(context.getExternalFilesDir(null), dailyFolder + "/" + resName + "." + index + ".jpeg");
			File f1 = new File(context.getExternalFilesDir(null), dailyFolder + "/" + resName + "." + index + ".jpg");
			File f2 = new File(context.getExternalFilesDir(null), dailyFolder + "/" + resName + "." + index + ".png");
			
		    if(f.exists()) { 
		    	return Uri.fromFile(f);
		    }
		    else if(f1.exists()) { 
		    	return Uri.fromFile(f1);
		    }
		    else if(f2.exists()) { 
		    	uri = Uri.fromFile(f2);
		    }
		    
		    return uri;
			
		}
		else {
			
			List<String> list = Arrays.asList(context.getResources().getAssets().list("ver1daily"));
			if (list.contains(resName + "." + index + ".jpeg")) appendix = resName + "." + index + ".jpeg";
			else if (list.contains(resName + "." + index + ".jpg")) appendix = resName + "." + index + ".jpg";
			else if (list.contains(resName + "." + index + ".png")) appendix = resName + "." + index + ".png"; 		
			uri = Uri.parse("file:///android_asset/ver1daily/" + appendix);
		
		}		
	}
	
	} catch (Exception e) {}
	
	return uri;
}

public static int dpToPx(Context context, int dp) {
	float density = context.getResources().getDisplayMetrics().density;
	// Adding 0.5 rounds to the nearest pixel. For example, 110 dp at density 2.0 gives 220.5,
	// which truncates to 220.
	return (int)(dp * density + 0.5f);
}

public static String formatDuration(long milliSeconds) {

// Each unit is found by subtracting the larger units already counted. For example, 3,725,000 ms
// gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so the result is "01:02:05".
String hms = String.format("%02d:%02d:%02d", 
		TimeUnit.MILLISECONDS.toHours(milliSeconds),
		TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - 
        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
        TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - 
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));

return hms;

}


public static void resetDailyCharsRevealed() {
	dailyCharsRevealed = "-1";
}

public static void resetDailyOpenedImages() {
	// Only the first picture is open after a reset.
	dailyOpenedImages[0] = 1;
	dailyOpenedImages[1] = 0;
	dailyOpenedImages[2] = 0;
	dailyOpenedImages[3] = 0;	
}

public static void resetOpenedImages() {
	openedImages[0] = 1;
	openedImages[1] = 0;
	openedImages[2] = 0;
	openedImages[3] = 0;	
}

public static void resetCharsRevealed() {
	charsRevealed = "-1";
}

public static void noOp() {
}

public static void prepareNextLevel() {
	unrelatedCharsRemoved = 0;
}

public static String getFileName(String s) {
	// When the string has no '/', lastIndexOf returns -1, so the whole string is returned.
	return s.substring(s.lastIndexOf('/') + 1, s.length());
}

/**
 * Reads a file from the app's internal files directory. It returns null when the file is missing
 * or unreadable, and an empty list for an empty file.
 */
public static ArrayList<String> readLines(Context context, String fileName) {

	ArrayList<String> lines = null;	
	try (BufferedReader reader = new BufferedReader(
                  new FileReader(new File(context.getFilesDir().getPath() 
                          + File.separator + fileName)))) {
		
	      lines = new ArrayList<String>();
	      String line = reader.readLine();
	      while (line != null) {
	    	  lines.add(line);
	    	  line = reader.readLine();
	      }
	      return lines;
		
	}
	catch (Exception e) {
		return null;
	}	
	
}

public static void writeFile(Context context, String fileName, String text) {
	
	// FileWriter without append replaces the old content. Write errors are dropped silently.
	try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir().getPath() 
                + File.separator + fileName)))) {
		writer.write(text);
	}
	catch (IOException e) {}		
}


/**
 * Coins change only when the balance would not go below zero. For example, with 50 coins, spending
 * 80 returns false and the balance stays 50.
 */
public static boolean spendCoins(int n) {
	if (coins - n >= 0) {
		coins = coins - n;
		return true;
	}
	return false;
}

public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager 
          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
}

/**
 * The archive is read from the external files directory and extracted there, or into its daily
 * subfolder. If any IOException occurs, including one raised by resolveZipEntry, the method stops
 * and returns false, and entries already written stay on disk.
 */
public static boolean unzipFile(Context context, String fileName, boolean daily) {
	
	FileOutputStream fos;
    try (FileInputStream fs = new FileInputStream(new File(context.getExternalFilesDir(null), fileName));
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fs))) {
		ZipEntry ze;
		int size;
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		
		while ((ze = zis.getNextEntry()) != null) {
			
			String entryName = ze.getName();
			// skip macOS resource fork entries
			if (!entryName.contains("__MACOSX/")) {
				if (ze.isDirectory()) {
					File fmd = resolveZipEntry(daily ? new File(context.getExternalFilesDir(null), dailyFolder) : context.getExternalFilesDir(null), entryName);
					fmd.mkdirs();
					continue;
				}

				if (!daily)
					fos = new FileOutputStream(resolveZipEntry(context.getExternalFilesDir(null), entryName));
				else
					fos = new FileOutputStream(resolveZipEntry(new File(context.getExternalFilesDir(null), dailyFolder), entryName));

				try {
					// Each entry is copied in 1024-byte chunks. The finally block closes the
					// output file even if a read or write fails.
					while ((size = zis.read(buffer)) != -1) {
							 fos.write(buffer, 0, size);
					}
				} finally {
					fos.close();
				}
				zis.closeEntry();
			}
		}
	} catch (IOException e) {
		e.printStackTrace();
		return false;
	}     
	return true;
}

/**
 * Both paths are compared in canonical form, so "." and ".." segments are resolved first. For
 * example, an entry named "../x" resolves to the parent of base and triggers the exception. When
 * base is null, the current directory is used as the reference path.
 */
private static File resolveZipEntry(File base, String entryName) throws IOException {
	File target = new File(base, entryName);
	String basePath = (base == null ? new File("") : base).getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
		throw new IOException("Zip entry outside of target directory: " + entryName);
	}
	return target;
}

public static boolean hasPermissions(Context context, String... permissions) {
    // Runtime permission checks apply only from API level 23 (M). Below that level, or when the
    // argument is null or empty, the method returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
    }
    return true;
}

// Returns the first level of the downloadable pack that contains n, or 1 for bundled levels
public static int getLevelPackStart(int n) {
	
	// With 200 bundled levels and packs of 30, n = 231 skips the first pack (201 to 230). At i =
	// 1, m = 231 covers 231 to 260, so the result is 231.
	if (n <= bundledLevels) return 1;
	
	// Beyond 500 packs, that is above level 15,200, the result falls back to 1.
	for (int i = 0; i < 500; i++) {
		int m = bundledLevels + 1 + levelPackSize * i;
		if ((n >= m) && (n <= m + levelPackSize - 1)) return m;
	}
	return 1;
}

public static void saveState(Context context) {
	
String state = "";
state += "level=" + level + "\n";
state += "word=" + word + "\n";
state += "coins=" + coins + "\n";
state += "unrelatedCharsRemoved=" + unrelatedCharsRemoved + "\n";
state += "charsRevealed=" + charsRevealed + "\n";
// The flags are stored comma-separated, which is the form readFlags parses.
state += "openedImages=" + openedImages[0] + "," + openedImages[1] + "," + openedImages[2] + "," + openedImages[3] + "\n";
state += "forceDownload=" + forceDownload + "\n";
state += "user_id=" + userId + "\n";
state += "user_name=" + userName + "\n";
state += "score=" + score + "\n";
state += "daily_level=" + dailyLevel + "\n";
state += "daily_charsRevealed=" + dailyCharsRevealed + "\n";
state += "daily_openedImages=" + dailyOpenedImages[0] + "," + dailyOpenedImages[1] + "," + dailyOpenedImages[2] + "," + dailyOpenedImages[3] + "\n";
state += "start_time=" + startTime + "\n";
state += "daily_done=" + dailyDone + "\n";
state += "first_run=" + firstRun + "\n";
state += "chars_data=" + charsData + "\n";
// The last entry has no trailing newline, and readLines accepts that.
state += "videoad_time=" + lastVideoAdTime;

// Each save replaces the whole file.
GameState.writeFile(context, instanceFileName, state);	
	
}

// Reads back what saveState writes. The per-level values start as their reset methods leave
// them, userName as "" and charsData as "."; with no file the other fields keep their defaults.
public static void loadState(Context context) {

openedImages = new int[4];
dailyOpenedImages = new int[4];
resetOpenedImages();
resetDailyOpenedImages();
resetCharsRevealed();
resetDailyCharsRevealed();
userName = "";
charsData = ".";

ArrayList<String> lines = readLines(context, instanceFileName);
// A missing or unreadable file leaves everything as the lines above and the field initializers set
// it.
if (lines == null) return;

for (String line : lines) {
	// Splitting at the first '=' keeps any later '=' in the value. Lines with no '=' and unknown
	// keys are skipped. A value that is not a number makes the parse call throw out of loadState.
	int eq = line.indexOf('=');
	if (eq < 0) continue;
	String key = line.substring(0, eq);
	String value = line.substring(eq + 1);
	if (key.equals("level")) level = Integer.parseInt(value);
	else if (key.equals("word")) word = value;
	else if (key.equals("coins")) coins = Integer.parseInt(value);
	else if (key.equals("unrelatedCharsRemoved")) unrelatedCharsRemoved = Integer.parseInt(value);
	else if (key.equals("charsRevealed")) charsRevealed = value;
	else if (key.equals("openedImages")) readFlags(value, openedImages);
	else if (key.equals("forceDownload")) forceDownload = Integer.parseInt(value);
	else if (key.equals("user_id")) userId = Integer.parseInt(value);
	else if (key.equals("user_name")) userName = value;
	else if (key.equals("score")) score = Integer.parseInt(value);
	else if (key.equals("daily_level")) dailyLevel = Integer.parseInt(value);
	else if (key.equals("daily_charsRevealed")) dailyCharsRevealed = value;
	else if (key.equals("daily_openedImages")) readFlags(value, dailyOpenedImages);
	else if (key.equals("start_time")) startTime = Long.parseLong(value);
	else if (key.equals("daily_done")) dailyDone = Integer.parseInt(value);
	else if (key.equals("first_run")) firstRun = Integer.parseInt(value);
	else if (key.equals("chars_data")) charsData = value;
	else if (key.equals("videoad_time")) lastVideoAdTime = Long.parseLong(value);
}

}

/**
 * Parts are parsed in order. If there are fewer than four, the remaining flags keep their reset
 * values; extra parts are ignored.
 */
private static void readFlags(String value, int[] flags) {
	String[] parts = value.split(",");
	for (int i = 0; i < flags.length && i < parts.length; i++)
		flags[i] = Integer.parseInt(parts[i]);
}

public static void showMessage(Context context, String message) {
	
    // The title is empty, and the positive button only dismisses the dialog.
    new AlertDialog.Builder(context)
    .setTitle("")
    .setMessage(message)
    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();			
		}
    })
    .show();	
	
}

public static Dialog showUpgradeDialog(Context context) {
	
	final Dialog localDialog = new Dialog(context, R.style.CustomDialog);
	localDialog.setContentView(R.layout.dialog_upgrade);

	TextView textView = (TextView)localDialog.findViewById(R.id.message);
	textView.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Regular.ttf", context));

	TextView textButton = (TextView)localDialog.findViewById(R.id.btnYES);
	textButton.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
	
	TextView noButton = (TextView)localDialog.findViewById(R.id.btnNO);
	noButton.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
	// Only the "no" button is wired, to dismiss the dialog. The "yes" button has no listener here.
	noButton.setOnClickListener(new View.OnClickListener()
	{
	  public void onClick(View v)
	  {
	    localDialog.dismiss();
	  }
	});
	
	RelativeLayout relDialog = (RelativeLayout)localDialog.findViewById(R.id.relDialog);
	// The height is fixed at 110 dp rather than passed in.
	relDialog.getLayoutParams().height = GameState.dpToPx(context, 110);
	
	localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
	localDialog.show();
	
	return localDialog;

	}
}
