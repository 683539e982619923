/*
 * Counts app launches in the private "apprater" preferences and, from the seventh counted launch
 * on, shows a three-button rating dialog on every launch until the user rates or declines.
 * countLaunchAndMaybeRate owns one preferences editor and passes it to showRateDialog. The rate
 * and decline listeners write the "dontshowagain" flag through that same editor. Once the flag is
 * saved, the early return stops both the counting and the dialog for good.
 */
package com.ixtebex.english4pics1word;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppRater {
	public static void countLaunchAndMaybeRate(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// With the flag set, the counter is never touched again and keeps its last value.
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
 
		SharedPreferences.Editor editor = prefs.edit();
 
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		
		editor.putLong("launch_count", launch_count);
 
		// Each launch at or past the seventh opens the dialog again, because the "later" button
		// saves nothing and the count keeps rising.
		if (launch_count >= 7) {
			showRateDialog(context, editor);
		}
 
		// dialog.show returns without waiting for a tap, so this commit saves only the new count;
		// a button's flag is committed later, in its own click handler.
		editor.commit();
	}
	
	/**
	 * A null editor makes the rate and decline buttons only open the store or dismiss, with no
	 * flag saved.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_rate);
        RelativeLayout rel = (RelativeLayout) dialog.findViewById(R.id.relDialog);
        ViewGroup.LayoutParams rp = rel.getLayoutParams();
        // Fixes the dialog's root layout height at 240 dp, converted to pixels for this screen.
        rp.height = GameState.dpToPx(context, 240);
        
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView msgText = (TextView) dialog.findViewById(R.id.message);
		msgText.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Regular.ttf", context));
		
        Button btnYes = (Button) dialog.findViewById(R.id.btnRate);
        btnYes.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
        btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		// The flag is saved before leaving for the store, so the dialog stays gone
            		// even if no store app can be opened.
            		if (editor != null) {
            			editor.putBoolean("dontshowagain", true);
            			editor.commit();
            		}
                    try {
                        // If no activity handles the store link, the exception is swallowed and
                        // the dialog still closes.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.picturewords")));
                    } catch (ActivityNotFoundException e) {
                    }
                    dialog.dismiss();
                }
        });
        
		final Button btnNo = (Button) dialog.findViewById(R.id.btnLater);
		btnNo.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
		btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismiss only, so the next counted launch shows the dialog again.
					dialog.dismiss();
				}
		});
		
		final Button btnNo2 = (Button) dialog.findViewById(R.id.btnNo);
		btnNo2.setTypeface(TypefaceLoader.loadTypeface("fonts/Dosis-Bold.ttf", context));
		btnNo2.setText("No, thanks");
		btnNo2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editor != null) {
	        			editor.putBoolean("dontshowagain", true);
	        			editor.commit();
	        		}
					dialog.dismiss();
				}
		});
        
        dialog.show();
	}
}
