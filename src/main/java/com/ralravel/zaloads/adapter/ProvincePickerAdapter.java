/*
 * Backs a list of provinces in one of two modes chosen at construction. With pickMode true, every
 * row is a type 1 ProvinceViewHolder, and a tap asks the listener to remove that province. With
 * pickMode false, rows are type 0 PickProvinceViewHolders that show a check icon for provinces
 * whose id is in selectedCodes, and only unchecked rows report taps. allProvinces holds the full
 * set from setProvinces; visibleProvinces is what is shown, rebuilt by filterProvinces and edited
 * by addProvince and removeProvince. getSelectedIds and getProvinces read only the visible list.
 */
package com.ralravel.zaloads.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.ProvinceEntity;
import com.ralravel.zaloads.listener.ItemListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.viewholder.DefaultViewHolder;
import com.ralravel.zaloads.viewholder.PickProvinceViewHolder;
import com.ralravel.zaloads.viewholder.ProvinceViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class ProvincePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "t";

    /**
     * The rows currently shown; counting, binding and both export methods use this list.
     */
    private ArrayList<ProvinceEntity> visibleProvinces = null;
    /**
     * The source list for filtering; only setProvinces fills it.
     */
    private ArrayList<ProvinceEntity> allProvinces = null;
    private ItemListener listener = null;

    private boolean pickMode = false;
    /**
     * Keys are province ids, and a key counts as selected only when its value is non-null. The map
     * is created up front only outside pick mode; setSelectedCodes creates it lazily otherwise.
     */
    private HashMap<String, String> selectedCodes = null;

    public ProvincePickerAdapter(boolean pickMode) {
        try {
            // Both fields start null, so this branch always creates both lists.
            if (this.visibleProvinces == null || this.allProvinces == null) {
                this.visibleProvinces = new ArrayList<>();
                this.allProvinces = new ArrayList<>();
            }

            this.pickMode = pickMode;
            if (!this.pickMode) {
                this.selectedCodes = new HashMap<>();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Example: with selectedCodes {"12" -> "x"}, isSelected("12") is true and isSelected("13") is
     * false; a null or empty map means nothing is selected.
     */
    private boolean isSelected(String provinceCode) {
        boolean selected = false;

        try {
            if (selectedCodes != null && selectedCodes.size() != 0) {
                String tmpVal = selectedCodes.get(provinceCode);
                if (tmpVal != null) {
                    selected = true;
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }

        return selected;
    }

    /**
     * Joins the visible provinces' ids with commas and no spaces, in display order. Ids "3", "7"
     * and "9" give "3,7,9"; an empty list gives "".
     */
    public String getSelectedIds() {
        StringBuilder str = new StringBuilder();

        try {
            if (visibleProvinces != null && visibleProvinces.size() != 0) {
                for (int i = 0; i < visibleProvinces.size(); i++) {
                    if (str.length() != 0) {
                        str.append(",");
                    }

                    str.append(visibleProvinces.get(i).provinceId);
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }

        return str.toString();
    }

    /**
     * Positions outside the visible list are ignored. After a removal the listener gets the new
     * visible count, so 4 rows minus one reports 3.
     */
    public void removeProvince(int position) {
        try {
            if (position >= 0 && position < visibleProvinces.size()) {
                if (visibleProvinces == null) {
                    visibleProvinces = new ArrayList<>();
                }

                visibleProvinces.remove(position);
                notifyItemRemoved(position);
                // A full refresh rebinds the remaining rows, so the positions captured in their
                // click handlers match their new indexes.
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onPositionChanged(visibleProvinces.size());
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void addProvince(ProvinceEntity province) {
        if (province != null) {
            try {
                if (visibleProvinces == null) {
                    visibleProvinces = new ArrayList<>();
                }

                // New provinces go to the top of the visible list only. allProvinces is unchanged,
                // so a later filter drops them unless they were already in the full set.
                visibleProvinces.add(0, province);
                // A full refresh is used because every existing row shifts down by one.
                notifyDataSetChanged();
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
    }

    public void setProvinceListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the visible list from allProvinces. A null or blank keyword restores every
     * province; otherwise a province stays when its name contains the keyword, ignoring case.
     * Example: keyword "AN" keeps "Sand" but not "Rock". Nothing happens while allProvinces is
     * empty.
     */
    public void filterProvinces(String keyword) {
        try {
            if (allProvinces != null && allProvinces.size() != 0 && visibleProvinces != null) {
                visibleProvinces.clear();
                // Announces the emptied list first; matching rows are then added back one at a
                // time with notifyItemInserted.
                notifyDataSetChanged();

                if (keyword == null || keyword.trim().length() == 0) {
                    visibleProvinces.addAll(allProvinces);
                    notifyDataSetChanged();
                } else {
                    ProvinceEntity province = null;
                    for (int i = 0; i < allProvinces.size(); i++) {
                        province = allProvinces.get(i);

                        if (province != null && province.provinceName != null
                                && province.provinceName.toLowerCase().contains(keyword.toLowerCase())) {
                            visibleProvinces.add(province);
                            notifyItemInserted(visibleProvinces.size() - 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The same entries go into both lists, so filtering starts from this set; the province objects
     * themselves are shared, not copied.
     */
    public void setProvinces(ArrayList<ProvinceEntity> provinces) {
        if (visibleProvinces == null) {
            visibleProvinces = new ArrayList<>();
        }

        visibleProvinces.clear();
        visibleProvinces.addAll(provinces);

        allProvinces.clear();
        allProvinces.addAll(provinces);
        notifyDataSetChanged();
    }

    /**
     * Merges into any existing codes rather than replacing them, so codes from earlier calls stay
     * selected.
     */
    public void setSelectedCodes(HashMap<String, String> codes) {
        if (selectedCodes == null) {
            selectedCodes = new HashMap<>();
        }

        selectedCodes.putAll(codes);
        notifyDataSetChanged();
    }

    /**
     * Returns new ProvinceEntity objects that carry only the id and name, so callers can change
     * them without touching the rows. Null entries are skipped.
     */
    public ArrayList<ProvinceEntity> getProvinces() {
        ArrayList<ProvinceEntity> items = new ArrayList<>();

        try {
            if (visibleProvinces != null && visibleProvinces.size() != 0) {
                ProvinceEntity province = null;
                for (int i = 0; i < visibleProvinces.size(); i++) {
                    province = visibleProvinces.get(i);

                    if (province != null) {
                        ProvinceEntity tmp = new ProvinceEntity();
                        tmp.provinceId = province.provinceId;
                        tmp.provinceName = province.provinceName;
                        items.add(tmp);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, e.toString());
        }

        return items;
    }

    /**
     * Clears only the visible list; allProvinces keeps its contents, so a later filterProvinces
     * call can bring rows back.
     */
    public void clearProvinces() {
        if (visibleProvinces != null && visibleProvinces.size() != 0) {
            visibleProvinces.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (visibleProvinces != null ? visibleProvinces.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode, never on the row.
        if (pickMode) {
            return 1;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProvinceViewHolder) {
            ProvinceEntity province = (visibleProvinces != null ? visibleProvinces.get(position) : null);
            if (province != null) {
                ((ProvinceViewHolder) holder).nameView.setText(province.provinceName);
                final ProvinceEntity temp = province;
                ((ProvinceViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Only informs the listener; the row stays until removeProvince is
                            // called.
                            listener.onItemRemoved(position, temp);
                        }
                    }
                });
            }
        } else if (holder instanceof PickProvinceViewHolder) {
            final ProvinceEntity province = (visibleProvinces != null ? visibleProvinces.get(position) : null);
            if (province != null) {
                if (isSelected(province.provinceId)) {
                    ((PickProvinceViewHolder) holder).checkIcon.setVisibility(View.VISIBLE);
                } else {
                    ((PickProvinceViewHolder) holder).checkIcon.setVisibility(View.GONE);
                }

                ((PickProvinceViewHolder) holder).titleView.setText(province.provinceName);
                ((PickProvinceViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps on provinces already in selectedCodes are ignored.
                        if (listener != null && !isSelected(province.provinceId)) {
                            listener.onItemUpdated(position, province);
                        }
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0: {   //  PickProvinceViewHolder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__pick_province_item_layout, parent, false);
                holder = new PickProvinceViewHolder(view);
                break;
            }

            case 1: {   //  ProvinceViewHolder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__province_item_layout, parent, false);
                holder = new ProvinceViewHolder(view);
                break;
            }

            // getItemViewType yields only 0 or 1, so this adapter's own types never reach the
            // default layout.
            default: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__default_view_holder_layout, parent, false);
                holder= new DefaultViewHolder(view);
                break;
            }
        }

        return holder;
    }
}
