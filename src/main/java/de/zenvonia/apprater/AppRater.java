/*
 * Counts app launches in a private preferences file and, from the seventh launch on, shows a
 * dialog asking the user to rate the app. Choosing Rate opens the store page for the app's own
 * package. Rate and No thanks both set a flag that stops all counting and prompting. Remind me
 * later leaves the flag unset, so the dialog comes back at the next launch.
 */
package de.zenvonia.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times, and at each
 * launch after that until the user rates it or declines.
 */
public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static final String PREFS_NAME = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";

	public static void app_launched(final Context context) {

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, the method returns before the launch count is read or written.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		// The count is stored before the threshold check, so it keeps growing after the prompt
		// first shows. The first launch reads 0 and stores 1; the seventh stores 7 and falls
		// through to the dialog, as do the eighth and later launches.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).apply();
		if (launchCount < LAUNCHES_UNTIL_PROMPT) {
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Rate this app");
		dialog.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!");
		dialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
			}
		});
		// With a null listener the button only dismisses the dialog, and the flag stays unset.
		dialog.setNeutralButton("Remind me later", null);
		dialog.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
			}
		});
		dialog.show();
	}
}
