/*
 * Feeds a ViewPager with one page per user file. Each page shows the file's image, loaded by
 * Picasso from its URL, with the file name as a caption. Every page view is tagged with the file
 * object it shows, which lets getItemPosition find the page again after setFiles replaces the
 * list. The page view itself is the key object the pager tracks.
 */
package com.ralravel.zaloads.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.UserFileEntity;

import java.util.ArrayList;
import java.util.List;

public class SlideshowAdapter extends PagerAdapter {
    private List<UserFileEntity> files = null;
    private Activity activity = null;

    public SlideshowAdapter(Activity activity, ArrayList<UserFileEntity> files) {
        this.activity = activity;
        setFiles(files);
    }

    /**
     * A null or empty list is ignored and the current pages are kept. If the constructor gets such
     * a list, files stays null and getCount reports 0.
     */
    public void setFiles(List<UserFileEntity> files) {
        if (files != null && files.size() != 0) {
            if (this.files == null) {
                this.files = new ArrayList<>();
            }

            this.files.clear();
            this.files.addAll(files);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (files != null ? files.size() : 0);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.zad__slideshow_item_layout, container, false);;

        // A null entry still gets a page, with the layout's empty image and text.
        if (files.get(position) != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.zad__ss_iv_image);
            TextView titleView = (TextView) view.findViewById(R.id.zad__ss_tv_title);

            String url = files.get(position).fileUrl;
            if (!TextUtils.isEmpty(url)) {
                // Skipped for a null or empty URL, which leaves the image blank.
                Picasso.get().load(url).into(imageView);
            }

            titleView.setText(files.get(position).fileName);
        }

        // This tag is the object reference that getItemPosition compares against.
        view.setTag(files.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Compares by identity, so a page keeps its position only while the same object is still
        // in the list. If setFiles brings in new objects, every old page gets POSITION_NONE and is
        // rebuilt.
        Object file = ((View) object).getTag();
        for (int i = 0; i < getCount(); i++) {
            if (files.get(i) == file) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // True because instantiateItem returns the inflated page view as its key.
        return view == object;
    }
}
