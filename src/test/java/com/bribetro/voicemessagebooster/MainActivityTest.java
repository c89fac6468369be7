/*
 * Robolectric tests of the launcher screen, the About screen and the ad-consent prompt. Each test
 * launches MainActivity through the package manager's launcher intent, so the manifest's launcher
 * entry is checked every time. The About test follows the intent that the menu starts, builds
 * About from it and checks where Back leads. The consent test launches twice in one application,
 * so the choice that the first launch stores is what the second launch reads.
 */
package com.bribetro.voicemessagebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fails at once if the manifest's launcher entry names another activity; setup() runs create,
     * start, resume and visible, so the returned activity is on screen.
     */
    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bribetro.voicemessagebooster");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherOpensMainScreenWithActionBarAndAboutMenu() {
        MainActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
    }

    @Test
    public void aboutOpensFromMenuShowsLinksAndBackStartsMain() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.about);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), started.getComponent().getClassName());

        About about = Robolectric.buildActivity(About.class, started).setup().get();
        for (int id : new int[] {R.id.privacy_policy, R.id.terms_and_conditions}) {
            TextView link = about.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            // Throws if the text carries no URL span, so each link must be real HTML and not just
            // text that looks like a URL.
            URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
            assertTrue(spans[0].getURL().startsWith("https://"));
        }

        about.onBackPressed();
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The main screen below comes forward and About closes, so no screens pile up
        int forward = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(forward, back.getFlags() & forward);
        assertTrue(about.isFinishing());
    }

    @Test
    public void consentChoiceIsStoredSoNextLaunchRequestsNonPersonalisedAdsWithoutForm() {
        launch();
        // The stored consent status starts as UNKNOWN, so the first launch shows the consent
        // dialog.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The negative button is "Non-personalized ads", which reports NON_PERSONALIZED to the
        // app's listener.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued click and dismiss work on the main looper before the dialog state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());

        // Clears the recorded dialog and logs so the second launch's checks see only what that
        // launch did.
        ShadowAlertDialog.reset();
        ShadowLog.clear();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Any entry under the tag HO shows that the second launch went on without the form.
        assertFalse(ShadowLog.getLogsForTag("HO").isEmpty());
    }
}
