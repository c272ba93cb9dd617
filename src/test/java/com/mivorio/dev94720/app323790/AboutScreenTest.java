/*
 * Robolectric tests of the About32681 screen. Its texts come from string resources and its HTML
 * description renders as styled text. Link buttons show only for filled links. Opening a link
 * either starts a view activity or, when no activity can handle it, shows a toast.
 */
package com.mivorio.dev94720.app323790;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity, already
     * created, started and resumed by setup().
     */
    private final About32681 activity = Robolectric.buildActivity(About32681.class).setup().get();

    @Test
    public void showsFilledPartsAndOpensLinks() {
        assertEquals(activity.getString(R.string.About32681_name), ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        CharSequence description = ((TextView) activity.findViewById(R.id.description)).getText();
        // HTML shows as formatting, not as tags.
        assertFalse(description.toString().contains("<b>"));
        // Exactly one StyleSpan means the description's markup became a single styled run.
        assertEquals(1, ((Spanned) description).getSpans(0, description.length(), StyleSpan.class).length);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutUsFacebook).getVisibility());
        // The empty twitter link keeps its button hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.aboutUsTwitter).getVisibility());

        activity.findViewById(R.id.aboutUsWebsite).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.About32681_website), intent.getDataString());

        activity.openUrl("mailto:team@example.com");
        assertEquals("mailto:team@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void toastsWhenNoAppCanOpenLink() {
        // Unresolvable intents now throw ActivityNotFoundException, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.openUrl("mailto:team@example.com");
        // Nothing is recorded, because the start threw and openUrl handled it with a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());

        // A web link gets a different toast, with the link filled into the failed_to_open_url
        // text.
        activity.openUrl("https://www.example.com/page");
        assertEquals(activity.getString(R.string.failed_to_open_url, "https://www.example.com/page"),
                ShadowToast.getTextOfLatestToast());
    }
}
