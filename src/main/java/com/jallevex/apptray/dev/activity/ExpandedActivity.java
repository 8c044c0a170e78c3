package com.jallevex.apptray.dev.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.apptap.appfinder.tracfone.R;
import com.jallevex.apptray.dev.MyApplication;
import com.jallevex.apptray.dev.events.NavigationEvent;
import com.jallevex.apptray.dev.events.PageLoadEvent;
import com.jallevex.apptray.dev.events.RefreshEvent;
import com.jallevex.apptray.dev.events.ResultEvent;
import com.jallevex.apptray.dev.events.TabEvent;
import com.jallevex.apptray.dev.fragment.SettingsFragment;
import com.jallevex.apptray.dev.fragment.WebContentFragment;
import com.jallevex.apptray.dev.model.app_configuration.Config;
import com.jallevex.apptray.dev.model.app_configuration.FullApp;
import com.jallevex.apptray.dev.model.app_configuration.NavMenuItem;
import com.jallevex.apptray.dev.model.app_configuration.SubMenuItem;
import com.jallevex.apptray.dev.view.ExpandedViewPager;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Main window: one page per entry of the config's menu. A web entry is a WebContentFragment on the
 * url template; a native entry is the settings page, or opens the intro when selected.
 */
public class ExpandedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = "ExpandedActivity";

    /**
     * Menu entry id to show, optionally followed by "&" and parameters for that page, for example
     * "home&finder=deal".
     */
    public static final String ARG_LAND_PAGE = "ARG_LAND_PAGE";

    private static int lastNavPosition = 0;

    private ExpandedViewPager pager;
    private PagesAdapter pages;
    /**
     * Set when the terms are accepted from the page; the pages are rebuilt from the config that
     * acceptance fetches.
     */
    private boolean reloadOnResult = false;
    private String selectedAppID;
    private String selectedAppUrl;
    private String selectedAppPlacement;

    public static int getLastNavPosition() {
        return lastNavPosition;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expanded);
        pager = (ExpandedViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);

        EventBus.getDefault().register(this, "onEvent");

        handleIntent(getIntent());
    }

    /**
     * singleTask: a later launch arrives here. Only a launch naming a landing page rebuilds the
     * pages.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        String appID = intent.getStringExtra("APPLICATION_SELECTED");
        if (appID != null) {
            selectedAppID = appID;
            selectedAppUrl = intent.getStringExtra("APPLICATION_SELECTED_URL");
            selectedAppPlacement = intent.getStringExtra("PROMOTION_PLACEMENT");
            if (MyApplication.from(this).isTosAccepted()) {
                openSelectedApp();
            } else {
                // The terms page asks for it through getTOSAcceptClickThroughAppID.
                MyApplication.from(this).tosClickThroughAppId = appID;
            }
        }

        Config config = MyApplication.from(this).configManager.getConfig();
        if (config != null && (pages == null || intent.hasExtra(ARG_LAND_PAGE))) {
            buildPages(config, intent.getStringExtra(ARG_LAND_PAGE));
        }
    }

    private void buildPages(Config config, String landPage) {
        FullApp fullApp = config.getFullApp();
        List<NavMenuItem> menu = fullApp.getMenu();
        String landMenuId = StringUtils.substringBefore(landPage, "&");
        String landParams = StringUtils.substringAfter(landPage, "&");

        String[] urls = new String[menu.size()];
        String[] subMenuIds = new String[menu.size()];
        int landPosition = -1;
        int defaultPosition = -1;
        for (int i = 0; i < menu.size(); i++) {
            NavMenuItem item = menu.get(i);
            if (item.getSubMenu() != null) {
                for (SubMenuItem subMenuItem : item.getSubMenu()) {
                    if (subMenuIds[i] == null && Boolean.TRUE.equals(subMenuItem.isDefault())) {
                        subMenuIds[i] = subMenuItem.getId();
                    }
                }
            }
            // Placeholders without a value stay in place, as WebContentFragment.refresh leaves them.
            urls[i] = fullApp.getUrlTemplate().replace("{MENU_ID}", item.getId());
            if (subMenuIds[i] != null) {
                urls[i] = urls[i].replace("{SUB_MENU_ID}", subMenuIds[i]);
            }
            if (defaultPosition < 0 && Boolean.TRUE.equals(item.isDefault())) {
                defaultPosition = i;
            }
            if (landPosition < 0 && item.getId().equals(landMenuId)) {
                landPosition = i;
                // The parameters after "&" go with the landing page as query parameters.
                if (StringUtils.isNotEmpty(landParams)) {
                    urls[i] = urls[i] + (urls[i].contains("?") ? "&" : "?") + landParams;
                }
            }
        }

        // An unknown or missing landing page shows the menu's default entry, else the first.
        lastNavPosition = (landPosition >= 0) ? landPosition : Math.max(defaultPosition, 0);
        pages = new PagesAdapter(getSupportFragmentManager(), menu, urls, subMenuIds);
        // All pages stay alive, so cross-tab messages and tab events reach every page.
        pager.setOffscreenPageLimit(menu.size());
        pager.setAdapter(pages);
        pager.setCurrentItem(lastNavPosition);
    }

    private int positionOf(String menuId) {
        for (int i = 0; pages != null && i < pages.menu.size(); i++) {
            if (pages.menu.get(i).getId().equals(menuId)) {
                return i;
            }
        }
        return -1;
    }

    private WebContentFragment findWebPage(int position) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebContentFragment && fragment.getArguments().getInt("position") == position) {
                return (WebContentFragment) fragment;
            }
        }
        return null;
    }

    private void openSelectedApp() {
        if (selectedAppID == null) {
            return;
        }
        Intent intent = new Intent(this, AppDetailActivity.class);
        intent.putExtra("APPLICATION_SELECTED", selectedAppID);
        intent.putExtra("APPLICATION_SELECTED_URL", selectedAppUrl);
        intent.putExtra("PROMOTION_PLACEMENT", selectedAppPlacement);
        selectedAppID = null;
        startActivity(intent);
    }

    /**
     * Acceptance goes through MyApplication's own path: stored acceptance, user id cleared and the
     * config fetched again. The ResultEvent of that fetch rebuilds the pages.
     */
    private void acceptTos() {
        reloadOnResult = true;
        EventBus.getDefault().post(new TosState(TosState.TosAction.ACCEPT_TOS_NO_RELOAD));
    }

    /**
     * Called by WebContentFragment, on the thread that posted the event, when a page reports a
     * successful load.
     */
    public void onPageLoaded(PageLoadEvent pageLoadEvent) {
        Log.d(LOG_TAG, "Page loaded: page = " + pageLoadEvent.page + ", subPage = " + pageLoadEvent.subPage);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ResultEvent result) {
        try {
            Config config = MyApplication.from(this).configManager.getConfig();
            if (config != null && (pages == null || reloadOnResult)) {
                String landPage = (pages == null) ? getIntent().getStringExtra(ARG_LAND_PAGE)
                        : pages.menu.get(pager.getCurrentItem()).getId();
                reloadOnResult = false;
                buildPages(config, landPage);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to build the pages from the config", ex);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TabEvent tabEvent) {
        int position = positionOf(tabEvent.getTabName());
        if (position >= 0) {
            pager.setCurrentItem(position);
            // A named sub-page starts loading through the config's script; a page that can't run
            // it, or doesn't report back in time, is reloaded on its url.
            WebContentFragment page = findWebPage(position);
            String jsTemplate = MyApplication.from(this).configManager.getConfig().getFullApp().getJsTemplate();
            if (page != null && tabEvent.getSubPageName() != null && jsTemplate != null) {
                page.startPageLoad(jsTemplate.replace("{MENU_ID}", tabEvent.getTabName())
                        .replace("{SUB_MENU_ID}", tabEvent.getSubPageName()), tabEvent.getTabName(), tabEvent.getSubPageName());
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NavigationEvent navigationEvent) {
        if (navigationEvent.title != null) {
            getSupportActionBar().setTitle(navigationEvent.title);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RefreshEvent refreshEvent) {
        WebContentFragment page = findWebPage(pager.getCurrentItem());
        if (page != null) {
            page.refresh();
        }
    }

    /**
     * ACCEPT_TOS_NO_RELOAD is MyApplication's.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TosState tosState) {
        switch (tosState.state) {
            case RELOAD_AFTER_TOS_ACCEPT:
                acceptTos();
                break;
            case RELOAD_AFTER_TOS_ACCEPT_GOTO_APPSTORE:
                acceptTos();
                openSelectedApp();
                break;
            case CLOSE_APP_TOS_DENY:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        WebContentFragment page = findWebPage(pager.getCurrentItem());
        if (page != null && page.goBackIfPossible()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onPageSelected(int position) {
        // The tutorial entry opens the intro and the pager returns to the page shown before, once
        // this selection has finished (so the pager's tab events end on that page).
        if ("tutorial".equals(pages.menu.get(position).getNativePageID())) {
            startActivity(new Intent(this, IntroActivity.class));
            final int back = lastNavPosition;
            pager.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(back);
                }
            });
            return;
        }
        lastNavPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    final class PagesAdapter extends FragmentStatePagerAdapter {
        final List<NavMenuItem> menu;
        private final String[] urls;
        private final String[] subMenuIds;

        PagesAdapter(FragmentManager fragmentManager, List<NavMenuItem> menu, String[] urls, String[] subMenuIds) {
            super(fragmentManager);
            this.menu = menu;
            this.urls = urls;
            this.subMenuIds = subMenuIds;
        }

        @Override
        public Fragment getItem(int position) {
            NavMenuItem item = menu.get(position);
            if (item.getNativePageID() == null) {
                return WebContentFragment.newInstance(urls[position], position, item.getId(), subMenuIds[position]);
            }
            if ("settings".equals(item.getNativePageID())) {
                return new SettingsFragment();
            }
            // Other native pages (the tutorial) have no content of their own.
            return new Fragment();
        }

        /**
         * Also reached for pages restored by the fragment manager. WebContentFragment reloads from
         * its menuId and subMenuId fields.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof WebContentFragment) {
                ((WebContentFragment) page).menuId = menu.get(position).getId();
                ((WebContentFragment) page).subMenuId = subMenuIds[position];
            }
            return page;
        }

        @Override
        public int getCount() {
            return menu.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return menu.get(position).getTitle();
        }
    }
}
