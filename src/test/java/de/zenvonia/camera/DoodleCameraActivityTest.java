/*
 * Robolectric tests for DoodleCameraActivity. They check that the launcher intent resolves to it,
 * that it opens full screen without a title, that its layout holds the camera view and controls,
 * and how the quality and effect buttons cycle their values and icons. Each test starts from a
 * fresh activity. Its static quality and effect are reset first, because statics carry over
 * between tests in the same JVM.
 */
package de.zenvonia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoodleCameraActivityTest {

    /**
     * Package-private so that the other test classes launch the activity with the same intent.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("de.zenvonia.camera");

    private DoodleCameraActivity activity;

    @Before
    public void launch() {
        // Quality 0 corresponds to the icon R.drawable.one, as launcherStartsFullScreenCamera
        // checks.
        DoodleCameraActivity.quality = 0;
        DoodleCameraActivity.currentEffect = DoodleCameraActivity.FINELINER;
        activity = Robolectric.buildActivity(DoodleCameraActivity.class, LAUNCHER).setup().get();
    }

    private int icon(int id) {
        // Robolectric records the resource a drawable was created from, so backgrounds are
        // compared by R.drawable id.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void launcherStartsFullScreenCamera() {
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(LAUNCHER, 0);
        // The first activity resolved for the launcher intent has to be this one.
        assertEquals(DoodleCameraActivity.class.getName(), launchers.get(0).activityInfo.name);

        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        DoodleCameraView cameraView = (DoodleCameraView) activity.findViewById(R.id.cameraView);
        assertSame(cameraView, activity.dCameraView);
        // The view is its own touch listener, as the base class constructors register.
        assertSame(cameraView, shadowOf(cameraView).getOnTouchListener());
        for (int id : new int[] { R.id.cameraButton, R.id.quality, R.id.effectButton, R.id.effectText }) {
            assertTrue(activity.findViewById(id) instanceof TextView);
        }
        assertEquals(R.drawable.one, icon(R.id.quality));
        assertEquals(R.drawable.fineliner, icon(R.id.effectText));
    }

    @Test
    public void qualityButtonCyclesWithItsIcon() {
        View quality = activity.findViewById(R.id.quality);
        // The expected icon after each click. Quality goes 1, 2, 3 and then wraps to 0, whose icon
        // is one.
        int[] icons = { R.drawable.two, R.drawable.three, R.drawable.four, R.drawable.one };
        for (int i = 0; i < icons.length; i++) {
            quality.performClick();
            // On the fourth click i is 3, and (3 + 1) % 4 = 0.
            assertEquals((i + 1) % 4, DoodleCameraActivity.quality);
            assertEquals(icons[i], icon(R.id.quality));
        }
    }

    @Test
    public void effectButtonCyclesEffectsAndResetsQuality() {
        // The order that follows FINELINER. The seventh click comes back to FINELINER.
        int[] effects = { DoodleCameraActivity.PENCIL, DoodleCameraActivity.CHALK,
                DoodleCameraActivity.REDCLAY, DoodleCameraActivity.BLUESCREEN, DoodleCameraActivity.DIA,
                DoodleCameraActivity.GRAVURE, DoodleCameraActivity.FINELINER };
        int[] labels = { R.drawable.pencil, R.drawable.chalk, R.drawable.redclay, R.drawable.bluescreen,
                R.drawable.dia, R.drawable.gravure, R.drawable.fineliner };
        for (int i = 0; i < effects.length; i++) {
            // Raises quality above 0 first, so the following assertions show that the effect
            // button resets it.
            activity.findViewById(R.id.quality).performClick();
            activity.findViewById(R.id.effectButton).performClick();
            assertEquals(effects[i], DoodleCameraActivity.currentEffect);
            assertEquals(labels[i], icon(R.id.effectText));
            assertEquals(0, DoodleCameraActivity.quality);
            assertEquals(R.drawable.one, icon(R.id.quality));
        }
    }
}
