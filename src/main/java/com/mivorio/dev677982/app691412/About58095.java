/*
 * Builds an "about" screen from string resources: a name, a title, an HTML description, and up to
 * five link icons. Each item is shown only when its view exists and its string is not empty. The
 * five icons share buttonLayout, which becomes visible as soon as any icon receives a link. A tap
 * on an icon passes its stored string to openLink, which chooses between
 * ShareIntents.openSpecialUrl and ShareIntents.openUrl and shows a toast when opening fails. A
 * content ad is requested both in loadAds and at the end of onCreate, and most of the remaining
 * lifecycle overrides only call the superclass.
 */
package com.mivorio.dev677982.app691412;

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

public class About58095 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one ActivitySettings object.
     */
    private static ActivitySettings settings = new ActivitySettings();
    int selectedIndex = -1;
    private int savedIndex = -1;

    @Override
    protected final boolean isActivityEnabled() {
        // The enabled check uses the fixed key "none" rather than the activity name.
        return settings.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource, so it can change without code edits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityName() {
        return "About";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.About58095_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.about_us_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Runs after the superclass has loaded its ads; if contentAdLayout is not in this layout,
        // findViewById returns null and that null is passed to showContentAd.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.apply(this);
        setActivityTitle(R.string.About58095_activity_title);
        // Every text field here is optional. A missing view or an empty resource string leaves the
        // view at the visibility its layout sets, so the layout can hide these views by default
        // and only filled ones appear.
        TextView name = findViewById(R.id.name);
        if (name != null) {
            String nameStr = getString(R.string.About58095_name);
            if (!nameStr.equals("")) {
                name.setText(nameStr);
                name.setVisibility(View.VISIBLE);
            }
        }
        TextView title = findViewById(R.id.title);
        if (title != null) {
            String titleStr = getString(R.string.About58095_title);
            if (!titleStr.equals("")) {
                title.setText(titleStr);
                title.setVisibility(View.VISIBLE);
            }
        }
        TextView description = findViewById(R.id.description);
        if (description != null) {
            String descriptionStr = getString(R.string.About58095_description);
            if (!descriptionStr.equals("")) {
                // Only the description is parsed as HTML, so tags in that resource render as
                // formatting, while the name and title are set as plain text.
                description.setText(Html.fromHtml(descriptionStr));
                description.setVisibility(View.VISIBLE);
            }
        }
        // All icon lookups sit inside this check, so without buttonLayout no link icon is shown.
        // The container is made visible only when at least one icon below gets a non-empty string;
        // if all five are empty, it keeps its layout visibility.
        RelativeLayout layout = findViewById(R.id.buttonLayout);
        if (layout != null) {
            ImageView facebook = findViewById(R.id.aboutUsFacebook);
            if (facebook != null) {
                // Declared final so the click listener can still read it after onCreate has
                // returned; the same pattern repeats for each icon below.
                final String facebookStr = getString(R.string.About58095_facebook);
                if (!facebookStr.equals("")) {
                    layout.setVisibility(View.VISIBLE);
                    facebook.setVisibility(View.VISIBLE);
                    facebook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            About58095.this.openLink(facebookStr);
                        }
                    });
                }
            }
            ImageView twitter = findViewById(R.id.aboutUsTwitter);
            if (twitter != null) {
                final String twitterStr = getString(R.string.About58095_twitter);
                if (!twitterStr.equals("")) {
                    layout.setVisibility(View.VISIBLE);
                    twitter.setVisibility(View.VISIBLE);
                    twitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            About58095.this.openLink(twitterStr);
                        }
                    });
                }
            }
            ImageView linkedin = findViewById(R.id.aboutUsLinkedIn);
            if (linkedin != null) {
                final String linkedinStr = getString(R.string.About58095_linkedin);
                if (!linkedinStr.equals("")) {
                    layout.setVisibility(View.VISIBLE);
                    linkedin.setVisibility(View.VISIBLE);
                    linkedin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            About58095.this.openLink(linkedinStr);
                        }
                    });
                }
            }
            ImageView googleplus = findViewById(R.id.aboutUsGooglePlus);
            if (googleplus != null) {
                final String googleplusStr = getString(R.string.About58095_googleplus);
                if (!googleplusStr.equals("")) {
                    layout.setVisibility(View.VISIBLE);
                    googleplus.setVisibility(View.VISIBLE);
                    googleplus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            About58095.this.openLink(googleplusStr);
                        }
                    });
                }
            }
            ImageView website = findViewById(R.id.aboutUsWebsite);
            if (website != null) {
                final String websiteStr = getString(R.string.About58095_website);
                if (!websiteStr.equals("")) {
                    layout.setVisibility(View.VISIBLE);
                    website.setVisibility(View.VISIBLE);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            About58095.this.openLink(websiteStr);
                        }
                    });
                }
            }
        }
        // This repeats the request made in loadAds, so the same contentAdLayout view is handed to
        // showContentAd from both places.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * For example, a URL that isSpecialUrl accepts goes to openSpecialUrl, and a false result
     * shows failed_to_open_url with the URL filled in. Any other URL goes to openUrl, where only
     * ActivityNotFoundException is caught and reported as no_app_found_to_open_url.
     */
    public final void openLink(String url) {
        if (!ShareIntents.isSpecialUrl(url)) {
            try {
                ShareIntents.openUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        } else if (!ShareIntents.openSpecialUrl(this, url)) {
            Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This override and the lifecycle overrides below only delegate to MivorioActivity and add no
     * behaviour of their own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
