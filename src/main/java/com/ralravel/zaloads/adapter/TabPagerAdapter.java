/*
 * Supplies fragments to a ViewPager and builds the matching custom tab views. addFragment appends
 * to the parallel fragments and titles lists, and addIcons appends to the two icon lists, so one
 * tab position indexes all four lists. The icon lists must be at least as long as the fragment
 * list. createTabView inflates the tab at a position and updateTabView restyles an existing one. A
 * selected tab shows the selected icon, the 700 shade title colour and a visible indicator; an
 * unselected tab shows the other icon, the 500 shade and a hidden indicator.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Kept in step by addFragment, so one index gives a page and its title.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private Context context = null;

    /**
     * Drawable resource ids that Picasso loads into the icon, indexed by tab position.
     */
    private ArrayList<Integer> unselectedIconIds = new ArrayList<>();
    private ArrayList<Integer> selectedIconIds = new ArrayList<>();

    public TabPagerAdapter(Context context, FragmentManager fragmentManager)
    {
        super(fragmentManager);
        this.context = context;
    }

    public View createTabView(int pos, boolean selected)
    {
        try
        {
            // Inflated with a null parent, so the tab view is not attached here and the caller
            // places it.
            RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.zad__custom_tab_layout, null);
            ImageView iconView = (ImageView) tabView.findViewById(R.id.zad__ct_iv_icon);
            TextView titleView = (TextView) tabView.findViewById(R.id.zad__ct_tv_title);
            View indicator = tabView.findViewById(R.id.zad__ct_v_indicator);
            if (selected)
            {
                Picasso.get().load(this.selectedIconIds.get(pos)).into(iconView);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.zad__light_black_700));
                indicator.setVisibility(View.VISIBLE);
            }
            else
            {
                Picasso.get().load(this.unselectedIconIds.get(pos)).into(iconView);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.zad__light_black_500));
                indicator.setVisibility(View.INVISIBLE);
            }
            titleView.setText(titles.get(pos));
            return tabView;
        }
        catch (Exception ex)
        {
            // Any failure, such as a position past the end of the icon or title lists, is logged
            // and the method returns null.
            Logger.error("", ex.toString());
        }
        return null;
    }

    public void updateTabView(TabLayout.Tab tab, int pos, boolean selected)
    {
        try
        {
            // The tab must already carry a custom view, such as one from createTabView; a null
            // view throws inside the try and is only logged.
            View view = tab.getCustomView();
            ImageView iconView = (ImageView) view.findViewById(R.id.zad__ct_iv_icon);
            TextView titleView = (TextView) view.findViewById(R.id.zad__ct_tv_title);
            View indicator = view.findViewById(R.id.zad__ct_v_indicator);
            if (selected)
            {
                Picasso.get().load(this.selectedIconIds.get(pos)).into(iconView);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.zad__light_black_700));
                indicator.setVisibility(View.VISIBLE);
            }
            else
            {
                Picasso.get().load(this.unselectedIconIds.get(pos)).into(iconView);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.zad__light_black_500));
                indicator.setVisibility(View.INVISIBLE);
            }
            titleView.setText(titles.get(pos));
            tab.setCustomView(view);
        }
        catch (Exception ex)
        {
            Logger.error("", ex.toString());
        }
    }

    public void addFragment(Fragment fragment, String title)
    {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Appends rather than replaces, so a second call adds positions after the first set.
     */
    public void addIcons(ArrayList<Integer> unselectedIcons, ArrayList<Integer> selectedIcons)
    {
        this.unselectedIconIds.addAll(unselectedIcons);
        this.selectedIconIds.addAll(selectedIcons);
    }

    @Override
    public int getCount()
    {
        if (this.fragments != null)
        {
            return this.fragments.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }
}
