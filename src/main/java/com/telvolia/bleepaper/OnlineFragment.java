/*
 * Shows the online template pages as three tabs (new, update, delete) over a swipeable pager, and
 * sends the user to the server settings page when no usable server setup is stored. onCreate keeps
 * the hosting activity as the context and turns on the options menu. onCreateView sets the action
 * bar title, builds the pager from the layout's tab count, and links tab taps and page swipes both
 * ways. Each onResume reads the server config from shared preferences as JSON and either shows the
 * first page or replaces this fragment with OnlineSettingFragment on the back stack. The settings
 * menu item opens that same page.
 */
package com.telvolia.bleepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.telvolia.bleepaper.config.ServerConfig;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

public class OnlineFragment extends Fragment {

    private static final String TAG = "OnlineFragment";

    private Context     context;
    private ViewPager   viewPager;
    private SharedPreferences mPrefs;
    private ServerConfig      serverConfig = null;

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context, and onCreateView casts it to AppCompatActivity to
        // reach the action bar, so the host must be one. Without setHasOptionsMenu(true),
        // onCreateOptionsMenu would not be called for this fragment.
        context = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity)context).getSupportActionBar().setTitle(R.string.title_online_template);
        ((AppCompatActivity)context).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        View view = inflater.inflate(R.layout.fragment_online, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabBar);
        TabItem   tabNew    = view.findViewById(R.id.tabNew);
        TabItem   tabUpdate = view.findViewById(R.id.tabUpdate);
        TabItem   tabDelete = view.findViewById(R.id.tabDelete);

        viewPager = view.findViewById(R.id.viewPager);

        // create an adapter that knows which fragment should be shown on each page
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // A swiped page selects its tab too, so tabs and pages stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // A tapped tab moves the pager to the same position. Unselect and reselect need no action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected (TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected (TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected (TabLayout.Tab tab) {
            }
        });

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        // The config is read again on every resume, so a change saved on the settings page takes
        // effect when the user comes back.
        mPrefs  = this.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // If nothing is stored, the empty default string gives Gson no JSON to parse and the
        // config comes back null, which the check below treats as not registered.
        serverConfig = gson.fromJson(mPrefs.getString("server_config", ""), ServerConfig.class);

        // All four conditions must hold to stay on this page: a config object, a URL that is
        // neither null nor empty, and a RabbitMQ flag that has been set.
        if (serverConfig != null && serverConfig.getUrl() != null
                && !"".equals(serverConfig.getUrl())
                && serverConfig.getRabbitMQConnect() != null) {
            viewPager.setCurrentItem(0);
        }
        else {
            Toast.makeText(context, R.string.you_should_register, Toast.LENGTH_SHORT).show();
            Fragment fragment    = new OnlineSettingFragment();
            Bundle arguments     = new Bundle();
            // The settings page is given this page's title as "preTitle".
            arguments.putString("preTitle", getResources().getString(R.string.title_online_template));
            fragment.setArguments(arguments);
            FragmentTransaction ft  = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            // The transaction is added to the back stack, so Back returns to this page, and its
            // onResume runs the config check again.
            ft.addToBackStack("OnlineFragment");
            ft.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected (@NonNull MenuItem item) {
        // Only nav_connect is handled here and returns true. Every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.nav_connect:
                Fragment fragment    = new OnlineSettingFragment();
                Bundle arguments     = new Bundle();
                arguments.putString("preTitle", getResources().getString(R.string.title_online_template));
                fragment.setArguments(arguments);
                FragmentTransaction ft  = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, fragment);
                ft.addToBackStack("OnlineFragment");
                ft.commit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The pager adapter reports the tab count taken from the layout and creates the page fragments
     * in the child fragment manager.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private int  numOfTabs;

        public PagerAdapter (FragmentManager fm, int numOfTabs) {
            super(fm);
            this.numOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem (int position) {
            // Positions map in tab order: 0 new, 1 update, 2 delete. The layout's tabs must stay
            // in that order to match.
            switch (position) {
                case 0:
                    return new OnlineNewFragment();
                case 1:
                    return new OnlineUpdateFragment();
                case 2:
                    return new OnlineDeleteFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return numOfTabs;
        }
    }
}
