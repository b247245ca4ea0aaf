/*
 * Full-screen pager that shows a single file passed in the launching intent, with a close button
 * in the toolbar that ends the activity. onCreate sets the layout, and then onRetry reads the
 * extra, sets up the toolbar and attaches the adapter.
 */
package com.ralravel.zaloads.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.SlideshowAdapter;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.ui.baseui.BaseActivity;

import java.util.ArrayList;

public class SlideShowScreen extends BaseActivity {
    private ViewPager pager = null;
    private SlideshowAdapter adapter = null;

    /**
     * The list holds at most one entity, taken from the SLIDE_SHOW_DATA parcelable. With no extras
     * or a null parcelable, the pager gets no adapter and shows nothing.
     */
    private void onRetry() {
        ArrayList<UserFileEntity> files = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            UserFileEntity entity = bundle.getParcelable("SLIDE_SHOW_DATA");

            if (entity != null) {
                files.add(entity);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.zad__ss_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced by a close icon, and its click arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.zad__ic_close_white);

        pager = (ViewPager) findViewById(R.id.zad__ss_vp_pager);
        if (files.size() != 0) {
            adapter = new SlideshowAdapter(this, files);
            pager.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zad__activity_slide_show);

        onRetry();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
