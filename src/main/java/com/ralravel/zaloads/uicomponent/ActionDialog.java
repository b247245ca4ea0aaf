package com.ralravel.zaloads.uicomponent;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.adapter.OptionAdapter;
import com.ralravel.zaloads.entity.IndexedText;
import com.ralravel.zaloads.listener.EntityCallback;

import java.util.ArrayList;

/**
 * Dialog showing a list of actions with an optional search view.
 * Each action displays on an item included in the RecyclerView.
 *
 */
public class ActionDialog {
    /**
     * The activity.
     */
    private Activity activity = null;

    /**
     * List of items (RecyclerView)
     */
    private RecyclerView actionList = null;

    /**
     * The adapter of recycler view to drive its layout
     */
    private OptionAdapter adapter = null;

    /**
     * Search input
     */
    private CustomSearchView searchView = null;

    /**
     * The action dialog.
     */
    private MaterialDialog dialog = null;

    /**
     * ActionDialog Constructor.
     *
     * @param activity The current activity.
     */
    public ActionDialog(Activity activity) {
        // Only stored here; the dialog and its views are created later by build().
        this.activity = activity;
    }

    /**
     * Function to initialize UI components.
     */
    private void initViews() {
        // Reads views from the dialog's custom view, so this can run only after build() has
        // created the dialog.
        View customView = dialog.getCustomView();

        searchView = (CustomSearchView)customView.findViewById(R.id.zad__csv_search_view);
        actionList = (RecyclerView)customView.findViewById(R.id.zad__csv_rv_action_list);
        actionList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new OptionAdapter(activity);

        actionList.setAdapter(adapter);
    }

    /**
     * Function to build dialog.
     *
     * @return This action dialog.
     */
    public ActionDialog build() {
        // Each call creates a new dialog, views and adapter. Items or a listener given before
        // build() stay on the replaced adapter, so set them afterwards.
        dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.zad__custom_action_dialog_layout, false)
                .build();

        initViews();

        return this;
    }

    /**
     * Function to set the listener called when an item is selected.
     *
     * @param listener The listener.
     */
    public void setSortOption(EntityCallback listener) {
        // adapter exists only after build() or setItems(); before both, this throws a
        // NullPointerException.
        adapter.setClickListener(listener);
    }

    /**
     * Function to set data for the list.
     *
     * @param items A collection of the items.
     */
    public void setItems(ArrayList<IndexedText> items) {
        if(adapter == null) {
            adapter = new OptionAdapter(activity);
        }
        adapter.setItems(items);
    }

    /**
     * Shows or hides the search view.
     *
     * @param show is visible control search view.
     */
    public void setSearchVisible(boolean show) {
        // searchView is assigned in build(), so before that this call does nothing.
        if(searchView != null) {
            searchView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Function to show dialog.
     */
    public void show() {
        // dialog is created only by build(). The isShowing check keeps a second call from showing
        // it again.
        if(!dialog.isShowing()) dialog.show();;
    }

    /**
     * Function to dismiss dialog.
     */
    public void dismiss() {
        if(dialog.isShowing()) dialog.dismiss();
    }
}
