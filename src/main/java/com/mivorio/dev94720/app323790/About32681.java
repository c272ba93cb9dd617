/*
 * Builds an about screen entirely from string resources. onCreate fills the name, title and HTML
 * description views, then checks five link icons and, for each whose URL string is non-empty,
 * shows the icon and the shared button row and routes its click to openUrl. A view is left as the
 * layout defines it when its string is empty or the layout lacks it. openUrl hands non-web URLs to
 * an external app and web URLs to IntentUtils.tryOpenWebUrl, with a toast on either failure. A
 * content ad load is requested at the end of onCreate and again from onDelayedAdLoad.
 */
package com.mivorio.dev94720.app323790;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * About screen showing a name, title, description and optional links.
 */
public class About32681 extends MivorioActivity {
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the fixed key "material".
     */
    private static MivorioActivity.MivorioActivityHelper parentChecker = new MivorioActivity.MivorioActivityHelper();
    /**
     * Holds -1 until onCreate loads the index from AppConfig, so a value already set is never
     * overwritten there.
     */
    int menuIndex = -1;
    private int index = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.about_us_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.About32681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "About";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeApplier.applyTheme(this);

        // The -1 check makes the AppConfig lookup happen only when no index has been assigned yet.
        if (menuIndex == -1) {
            menuIndex = AppConfig.getMenuIndex(this);
        }

        setToolbarTitle(R.string.About32681_activity_title);

        TextView txtView;
        txtView = (TextView) findViewById(R.id.name);
        if (txtView != null) {
            final String name = this.getString(R.string.About32681_name);
            // An empty resource string means this field has no content, so the view keeps its
            // layout visibility and no text is set.
            if (!name.equals("")) {
                txtView.setText(name);
                txtView.setVisibility(View.VISIBLE);
            }
        }

        txtView = (TextView) findViewById(R.id.title);
        if (txtView != null) {
            final String title = this.getString(R.string.About32681_title);
            if (!title.equals("")) {
                txtView.setText(title);
                txtView.setVisibility(View.VISIBLE);
            }
        }

        txtView = (TextView) findViewById(R.id.description);
        if (txtView != null) {
            final String description = this.getString(R.string.About32681_description);
            if (!description.equals("")) {
                // The description resource is parsed as HTML, so markup in it renders as styled
                // text instead of literal tags.
                txtView.setText(Html.fromHtml(description));
                txtView.setVisibility(View.VISIBLE);
            }
        }

        // All link icons sit inside this row, so if the layout has no buttonLayout none of them is
        // looked up or wired, even if the icons exist.
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);
        if (buttonLayout != null) {
            // The variable is reused for each of the five icons below, which all follow the same
            // empty-string rule.
            ImageView imageView = null;

            imageView = (ImageView) findViewById(R.id.aboutUsFacebook);
            if (imageView != null) {
                final String url = this.getString(R.string.About32681_facebook);
                if (!url.equals("")) {
                    // The row is revealed by whichever icon has a URL first; later icons set the
                    // same state again harmlessly, and with no URLs at all the row keeps its
                    // layout visibility.
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    // The listener captures the final url from this block, so each icon opens its
                    // own resource value.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(R.id.aboutUsTwitter);
            if (imageView != null) {
                final String url = this.getString(R.string.About32681_twitter);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(R.id.aboutUsLinkedIn);
            if (imageView != null) {
                final String url = this.getString(R.string.About32681_linkedin);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(R.id.aboutUsGooglePlus);
            if (imageView != null) {
                final String url = this.getString(R.string.About32681_googleplus);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(R.id.aboutUsWebsite);
            if (imageView != null) {
                final String url = this.getString(R.string.About32681_website);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
        }


        findViewById(R.id.contentAdLayout);
        // The ad is requested once the views are populated; onDelayedAdLoad below makes the same
        // request later.
        ContentAdLoader.loadContentAd();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        ContentAdLoader.loadContentAd();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Non-web URLs, as judged by IntentUtils.isWebUrl, go straight to an external app, and a
     * missing handler gives a short toast. Web URLs go to tryOpenWebUrl, and a false return gives
     * a toast that includes the URL.
     */
    public final void openUrl(String url) {
        if (!IntentUtils.isWebUrl(url)) {
            // Open non-Web Url in external app
            try {
                IntentUtils.startIntentForUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            // Returning here keeps a non-web URL from also reaching the web-URL path below.
            return;
        }

        if (!IntentUtils.tryOpenWebUrl(this, url)) {
            Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
        }
    }

}
