/*
 * Shows a searchable list of custom audiences in a RecyclerView, using a phone row or a location
 * row for each item according to its type, and reports remove, edit and select taps to an
 * AudienceListener. setEntities fills a master list and a displayed list. filter rebuilds the
 * displayed list from the master list by a case-insensitive name match. getItemCount,
 * getItemViewType and onBindViewHolder read only the displayed list. Every row button shares one
 * timestamp, so taps that come close together on any rows are dropped.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.holder.AudienceLocationHolder;
import com.ralravel.zaloads.holder.AudiencePhoneHolder;
import com.ralravel.zaloads.listener.AudienceListener;
import com.ralravel.zaloads.util.DateUtils;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class AudienceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //===Const==================================================================
    private static final String TAG = "c";

    /**
     * Rows currently shown; filter rebuilds this list and every adapter callback reads it.
     */
    private ArrayList<CustomAudienceEntity> entities = null;
    /**
     * Master copy of the last setEntities list, kept in its own ArrayList so that filtering the
     * shown rows never loses items.
     */
    private ArrayList<CustomAudienceEntity> allEntities = null;
    private AudienceListener listener = null;
    private Context context = null;
    /**
     * Time in milliseconds of the last accepted button tap, shared by every row and every button
     * of this adapter.
     */
    private long lastClickTime = 0;

    public AudienceListAdapter(Context context) {
        try {
            if (entities == null || allEntities == null) {
                entities = new ArrayList<>();
                allEntities = new ArrayList<>();
            }
            this.context = context;
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Returns the displayed, possibly filtered list itself rather than a copy.
     */
    public ArrayList<CustomAudienceEntity> getEntities() {
        return entities;
    }

    public void setListener(AudienceListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps only the master items whose name contains keyword, ignoring case; a null or blank
     * keyword restores every item. With an empty master list it returns without touching the shown
     * rows. Example: with names "Hanoi" and "Saigon", keyword "HA" keeps only "Hanoi", because
     * both sides are lowercased before contains.
     */
    public void filter(String keyword) {
        try {
            if (allEntities == null || allEntities.size() == 0 || entities == null) {
                return;
            }
            entities.clear();
            // The empty state is notified first so that the insertions below are counted from
            // position zero.
            notifyDataSetChanged();
            if (keyword == null || keyword.trim().length() == 0) {
                entities.addAll(allEntities);
                notifyDataSetChanged();
            } else {
                for (int i = 0; i < allEntities.size(); ++i) {
                    CustomAudienceEntity entity = allEntities.get(i);
                    // Null entities and entities with a null name never match a non-blank keyword.
                    if (entity != null && entity.name != null) {
                        if (entity.name.toLowerCase().contains(keyword.toLowerCase())) {
                            entities.add(entity);
                            // Each match is appended and announced at its new last index, so the
                            // third match is announced as position 2.
                            notifyItemInserted(entities.size() - 1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Copies the list into both the displayed and the master list and redraws, so any active
     * filter is dropped.
     */
    public void setEntities(ArrayList<CustomAudienceEntity> list) {
        if (entities == null || allEntities == null) {
            entities = new ArrayList<>();
            allEntities = new ArrayList<>();
        }

        entities.clear();
        entities.addAll(list);
        allEntities.clear();
        allEntities.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Only the displayed list is emptied and no change is notified; the master list keeps its
     * items, so a later filter call can refill the rows.
     */
    public void clearEntities() {
        if (entities != null && entities.size() != 0) {
            entities.clear();
        }
    }

    @Override
    public int getItemCount() {
        return entities != null ? entities.size() : 0;
    }

    /**
     * Returns 1 for the phone layout and 2 for the location layout, and returns 0 only when the
     * displayed list is empty.
     */
    @Override
    public int getItemViewType(int position) {
        if (entities != null && entities.size() != 0) {
            // audience type 3 uses the phone layout, every other type the location layout
            if (entities.get(position).type == 0
                    || entities.get(position).type == 1
            ) {
                return 2;
            } else if (entities.get(position).type == 3) {
                return 1;
            } else {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        try {
            // The row is read by the holder's current adapter position, not by pos.
            final CustomAudienceEntity entity =
                    entities != null ? entities.get(holder.getAdapterPosition()) : null;
            if (entity != null) {
                if (holder instanceof AudiencePhoneHolder) {
                    ((AudiencePhoneHolder) holder).idText.setText(
                            String.valueOf(entity.customAudienceId));
                    ((AudiencePhoneHolder) holder).nameText.setText(entity.name);

                    ((AudiencePhoneHolder) holder).createdText.setText(
                            DateUtils.formatDateTime(entity.created));

                    ((AudiencePhoneHolder) holder).removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }

                            // ignore repeated taps
                            long currentTimeMillis = System.currentTimeMillis();
                            // A tap counts only if more than 1000 ms have passed since the last
                            // accepted tap on any button. Example: a remove accepted at 10,000 ms
                            // blocks an edit at 10,800 ms, because 800 is not greater than 1000.
                            if (currentTimeMillis - lastClickTime > 1000L) {
                                lastClickTime = currentTimeMillis;
                                listener.onAudienceRemoved(entity);
                            }
                        }
                    });

                    ((AudiencePhoneHolder) holder).editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - lastClickTime > 1000L) {
                                lastClickTime = currentTimeMillis;
                                // The position is read at tap time, so it reflects moves made
                                // since binding, while entity is the item captured at bind time.
                                listener.onAudienceChanged(holder.getAdapterPosition(), entity);
                            }

                        }
                    });
                } else if (holder instanceof AudienceLocationHolder) {
                    ((AudienceLocationHolder) holder).idText.setText(
                            String.valueOf(entity.customAudienceId));
                    ((AudienceLocationHolder) holder).nameText.setText(entity.name);

                    ((AudienceLocationHolder) holder).createdText.setText(
                            DateUtils.formatDateTime(entity.created));

                    ((AudienceLocationHolder) holder).selectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }

                            long currentTimeMillis = System.currentTimeMillis();
                            // Select uses a 2000 ms window, longer than the other buttons, but it
                            // checks and updates the same shared timestamp.
                            if (currentTimeMillis - lastClickTime > 2000L) {
                                lastClickTime = currentTimeMillis;
                                Logger.log(TAG, "Click " + lastClickTime);
                                listener.onAudienceSelected(entity);
                            }
                        }
                    });

                    ((AudienceLocationHolder) holder).editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) {
                                return;
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - lastClickTime > 1000L) {
                                lastClickTime = currentTimeMillis;
                                listener.onAudienceChanged(holder.getAdapterPosition(), entity);
                            }

                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any failure while binding is logged as text and not rethrown.
            Logger.log(TAG, ex.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the phone layout and 2 the location layout; any other value returns
        // null.
        switch (viewType) {
            case 1: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__audience_phone_targeting_layout, parent, false);
                return new AudiencePhoneHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__audience_location_targeting_layout, parent, false);
                return new AudienceLocationHolder(view);
            }
            default:
                break;
        }
        return null;
    }
}
