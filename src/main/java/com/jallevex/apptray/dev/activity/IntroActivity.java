package com.jallevex.apptray.dev.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.apptap.appfinder.tracfone.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.jallevex.apptray.dev.fragment.IntroFragment;

import java.util.ArrayList;

/**
 * Shows the intro pages.
 */

public class IntroActivity extends AppCompatActivity {
    IntroPagerAdapter adapter;

    ViewPager pager;

    CirclePageIndicator indicator;

    @Override
    public void onCreate(
            final Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        adapter = new IntroPagerAdapter(
                getFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        indicator.setFillColor(getResources().getColor(R.color.intro_circles_fill));
        indicator.setPageColor(getResources().getColor(R.color.intro_page_color));
        indicator.setRadius(getResources().getDimension(R.dimen.intro_circle_radius));

        indicator.setStrokeColor(getResources().getColor(R.color.intro_circle_stroke_color));
        indicator.setStrokeWidth(getResources().getDimension(R.dimen.intro_circle_stroke_width));

        // Must follow setAdapter, because the indicator needs the pager's adapter to count pages.
        indicator.setViewPager(pager);
    }

    final class IntroPagerAdapter extends FragmentPagerAdapter {
        /**
         * The initial 2 is replaced by the image count, 5, in the constructor.
         */
        private int pageCount = 2;

        /**
         * One intro page per drawable, in the order they are added.
         */
        protected ArrayList<Integer> images = new ArrayList<>();

        public IntroPagerAdapter(
                final FragmentManager fragmentManager
        ) {
            super(fragmentManager);
            images.add(R.drawable.lightbox1);
            images.add(R.drawable.lightbox2);
            images.add(R.drawable.lightbox3);
            images.add(R.drawable.lightbox4);
            images.add(R.drawable.lightbox5);
            pageCount = images.size();
        }

        @Override
        public Fragment getItem(
                final int position
        ) {
            // position runs from 0 to 4, matching getCount.
            return IntroFragment.newInstance(images.get(position));
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(
                final int position
        ) {
            // The title is the drawable's resource ID written as decimal text.
            return Integer.toString(images.get(position));
        }
    }
}
