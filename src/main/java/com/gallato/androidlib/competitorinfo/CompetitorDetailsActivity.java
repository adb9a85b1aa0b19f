/*
 * Shows one competitor's details: the header views are filled from the competitor found by the
 * intent's id, and two tabs below hold list fragments for this race and for other races. onCreate
 * binds the views, creates both fragments from the "EVENT_DATABASE" and "COMPETITOR_ID" extras,
 * and wires the tabs to a ViewPager through the inner adapter, which returns those fragment
 * fields. It then builds an SVG-capable Glide request, and only after that calls
 * fillCompetitorInfo, which uses that request for flags and writes into the views looked up above.
 */
package com.gallato.androidlib.competitorinfo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;
import com.google.android.material.tabs.TabLayout;
import com.gallato.androidlib.AbstractTracActivity;
import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.androidlib.svgdecoder.SvgDecoder;
import com.gallato.androidlib.svgdecoder.SvgDrawableTransCoder;
import com.gallato.androidlib.svgdecoder.SvgSoftwareLayerSetter;
import com.gallato.androidlib.utils.OnRowClickListener;
import com.gallato.model.lib.api.event.ICompetitor;

import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

public class CompetitorDetailsActivity extends AbstractTracActivity implements OnRowClickListener {

    /**
     * Glide pipeline that fetches a Uri as a stream, decodes it with SvgDecoder and transcodes the
     * SVG to a PictureDrawable; it is built in onCreate and used by fillCompetitorInfo for
     * nationality flags.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;
    /**
     * Fragment for tab position 0; it stays null if the intent carries no extras.
     */
    private CompetitorDetailsFragment currentRace;
    /**
     * Fragment for tab position 1, listing the competitor's other races.
     */
    private CompetitorDetailsFragment otherRaces;
    /**
     * Kept so the inner adapter can look up tab title strings.
     */
    private Context context;
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView imageCrop;
    ImageView image;
    TextView longName;
    TextView shortName;
    TextView description;
    TextView team;
    TextView competitorClass;
    TextView nationality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated by
        // setContentView.
        setTheme(R.style.GallaToAppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.competitor_details_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        context = this;
        setSupportActionBar(toolbar);
        // The default up arrow is replaced by a close icon tinted in the accent colour; this is
        // skipped when no action bar is attached.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable drawable = ContextCompat.getDrawable(this,R.drawable.ic_close_back_16);
            drawable.setColorFilter(ContextCompat.getColor(this,R.color.accent),PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(drawable);
        }


        // An optional asset path for a typeface; when it is given, the typeface is applied only to
        // the short-name view inside the toolbar.
        if(getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT") != null) {
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), getIntent().getStringExtra("GALLATO_TITLE_BAR_FONT"));
            TextView shortNameText = (TextView) toolbar.findViewById(R.id.competitor_details_name_short);
            shortNameText.setTypeface(myTypeface);
        }
        // Both fragments get the same competitor id and database name and differ only in their
        // list type.
        if(getIntent()!=null && getIntent().getExtras()!=null){
            String db = getIntent().getExtras().getString("EVENT_DATABASE");
            UUID id = (UUID) getIntent().getExtras().getSerializable("COMPETITOR_ID");
            currentRace = CompetitorDetailsFragment.newInstance(CompetitorDetailsFragment.ListType.CURRENT,id,db);
            otherRaces = CompetitorDetailsFragment.newInstance(CompetitorDetailsFragment.ListType.OTHER,id,db);
        }
        // setupWithViewPager below rebuilds the tab list from the adapter's getPageTitle values,
        // so the titles come from there.
        TabLayout.Tab first = tabLayout.newTab();
        TabLayout.Tab second = tabLayout.newTab();
        tabLayout.addTab(first,0);
        tabLayout.addTab(second,1);
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.accent));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.accent));
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Every callback is empty, so page changes trigger nothing here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        nationality = (TextView) findViewById(R.id.competitor_details_nationality);
        competitorClass = (TextView) findViewById(R.id.competitor_details_class);
        team = (TextView) findViewById(R.id.competitor_details_team);
        description = (TextView) findViewById(R.id.competitor_details_description);
        shortName = (TextView) findViewById(R.id.competitor_details_name_short);
        image = (ImageView) findViewById(R.id.competitor_details_image);
        imageCrop = (ImageView) findViewById(R.id.competitor_details_image_crop);
        longName= (TextView) findViewById(R.id.competitor_details_name_long);
        // Tints whatever drawable the layout gives the crop overlay with the primary colour; the
        // layout must set one, since getDrawable is used directly.
        imageCrop.getDrawable().setColorFilter(ContextCompat.getColor(App.getInstance(),R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // The StreamEncoder writes the fetched SVG source to the disk cache, and
        // FileToStreamDecoder wrapping SvgDecoder reads it back on a cache hit; each loaded image
        // fades in.
        requestBuilder = Glide.with(this)
                .using(Glide.buildStreamModelLoader(Uri.class, App.getInstance()), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgDrawableTransCoder(), PictureDrawable.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<SVG>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .animate(android.R.anim.fade_in)
                .listener(new SvgSoftwareLayerSetter<Uri>());
        // Runs last because it needs requestBuilder and every text and image view looked up above.
        fillCompetitorInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's navigation icon arrives as android.R.id.home and behaves like the back
        // button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Looks up the competitor through ApiHelper and fills the header. If the app's image map has a
     * URL under the competitor id string, it is loaded as a centre-cropped photo. Otherwise, when
     * a nationality is set, an SVG flag is loaded whose file name is the upper-cased nationality,
     * e.g. "nzl" gives "NZL.svg". With neither, the image view keeps what the layout gave it.
     */
    private void fillCompetitorInfo(){
        ICompetitor competitor = ApiHelper.getCompetitor(getCompetitorId());
        String key = competitor.getId().toString();
        if(App.getImageMap()!=null && App.getImageMap().get(key)!=null){
            Uri serverUri = Uri.parse(App.getImageMap().get(key));
            Glide.with(this).load(serverUri)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(R.drawable.ic_avtr)
                    .crossFade()
                    .centerCrop()
                    .into(image);
        }else{
            if (competitor.getNationality() != null) {
                // Locale.ROOT keeps the upper-casing the same whatever the device language is.
                String flagUrl = "https://cdn.maker.example/viewer/images/flags-svg-1x1/" + competitor.getNationality().toUpperCase(Locale.ROOT) + ".svg";
                Uri uri = Uri.parse(flagUrl);
                // SOURCE caching keeps the raw SVG on disk, which the cacheDecoder set in onCreate
                // turns back into an SVG.
                requestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .load(uri)
                        .placeholder(R.drawable.ic_avtr)
                        .into(image);
            }
        }
        // Team and class names are only set when those objects exist; otherwise the view stays as
        // the layout defines it.
        setTextOrHide(description, competitor.getDescription());
        if (competitor.getTeam() != null) {
            setTextOrHide(team, competitor.getTeam().getName());
        }
        setTextOrHide(description, competitor.getDescription());
        if (competitor.getCompetitorClass() != null) {
            setTextOrHide(competitorClass, competitor.getCompetitorClass().getName());
        }
        setTextOrHide(nationality, competitor.getNationality());
        setTextOrHide(shortName, competitor.getShortName());
        setTextOrHide(longName, competitor.getName());
    }

    /**
     * Null or empty text hides the view with GONE so it takes no layout space; otherwise only the
     * text is set.
     */
    private void setTextOrHide(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    /**
     * Reads the same extra as onCreate; the cast expects a UUID stored as a Serializable.
     */
    private UUID getCompetitorId(){
        return (UUID) getIntent().getExtras().getSerializable("COMPETITOR_ID");
    }

    /**
     * Row clicks are accepted and ignored.
     */
    @Override
    public void onRowClick(Object item, Object view) {
    }

    @Override
    public void onRowClick(Object item) {
    }

    /**
     * Fixed two-page adapter: position 1 returns the other-races fragment and any other position
     * returns the current-race fragment.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 1){
                return otherRaces;
            }else{
                return currentRace;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles follow the same position mapping as getItem.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 1){
                return context.getResources().getString(R.string.section_other_races);
            }else{
                return context.getResources().getString(R.string.section_this_race);
            }
        }
    }
}
