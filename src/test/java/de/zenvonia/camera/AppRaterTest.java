/*
 * Robolectric tests that drive AppRater by launching the activity repeatedly. Preferences persist
 * across launches within a test, so launchUntilPrompt checks that the first six launches show no
 * dialog and the seventh shows one. The tests then click a dialog button and launch again. Whether
 * a new dialog appeared is judged by comparing the identity of the latest dialog with the answered
 * one.
 */
package de.zenvonia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** AppRater.app_launched, as DoodleCameraActivity calls it at each start. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * Has to match AppRater's launch threshold of 7.
     */
    private static final int PROMPT_LAUNCH = 7;

    private DoodleCameraActivity launch() {
        return Robolectric.buildActivity(DoodleCameraActivity.class, DoodleCameraActivityTest.LAUNCHER)
                .setup().get();
    }

    /** Launches until the prompt shows, and returns the activity that shows it. */
    private DoodleCameraActivity launchUntilPrompt() {
        for (int i = 1; i < PROMPT_LAUNCH; i++) {
            launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        DoodleCameraActivity activity = launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return activity;
    }

    private static AlertDialog answer(int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(button).performClick();
        // Runs whatever the click posted to the main looper before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void rateOpensTheStorePageAndEndsThePrompt() {
        DoodleCameraActivity activity = launchUntilPrompt();
        AlertDialog prompt = answer(DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the package name of the app under test.
        assertEquals("market://details?id=de.zenvonia.camera", store.getDataString());
        launch();
        // The same dialog instance still being the latest means the next launch showed none.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterAsksAgainAndNoThanksEndsThePrompt() {
        launchUntilPrompt();
        AlertDialog prompt = answer(DialogInterface.BUTTON_NEUTRAL);
        launch();
        // After Remind me later the count reaches 8, which is still at or past the threshold, so a
        // new dialog appears.
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        prompt = answer(DialogInterface.BUTTON_NEGATIVE);
        launch();
        // After No thanks the flag is set, so the next launch creates no dialog.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
