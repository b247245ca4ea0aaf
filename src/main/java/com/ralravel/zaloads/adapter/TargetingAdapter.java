/*
 * Shows the targeting choices for a campaign as a single-selection list made of a create-new row,
 * phone-list rows and audience rows, and reports each pick to a ValueChangedListener. setData lays
 * out a blank placeholder at index 0, an optional empty audience at index 1, then the given
 * audiences. insertEntity adds new audiences at index 2 and selectById moves the selection.
 * getItemViewType picks the row kind from each audience's type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder marks the row at selectedPosition as checked. The campaign
 * from setData is used to name genders and operating systems in audience rows.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.AdCampaign;
import com.ralravel.zaloads.entity.CustomAudienceEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;
import com.ralravel.zaloads.util.NumberFormatUtils;

import java.util.ArrayList;

public class TargetingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //=========CONST==================================
    private static final String TAG = "d";

    //==========FIELD=================================
    private ArrayList<CustomAudienceEntity> entities = null;
    private ValueChangedListener listener = null;
    /**
     * Used to load the phone-list string template when binding phone rows.
     */
    private Context context = null;
    /**
     * Index of the checked row; it starts at 1, the slot of the empty audience when setData
     * receives one.
     */
    private int selectedPosition = 1;
    /**
     * Last non-null campaign given to setData; it is passed to getGenderName and
     * getMatchingOsNames when audience rows are bound.
     */
    private AdCampaign info = null;

    //============METHOD==============================
    public TargetingAdapter(Context context) {
        try {
            if (entities == null) {
                entities = new ArrayList<>();
            }
            this.context = context;
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    /**
     * Reads the entity at selectedPosition directly, so the list must hold more than
     * selectedPosition items, for example at least two for the default of 1.
     */
    public CustomAudienceEntity getSelectedEntity() {
        return entities != null ? entities.get(selectedPosition) : null;
    }

    public void selectById(long id) {
        if (entities == null) {
            entities = new ArrayList<>();
        }

        // A non-zero id selects the first row with that customAudienceId; if no row matches, the
        // selection stays where it was.
        if (id != 0) {
            for (int i = 0; i < entities.size(); ++i) {
                if (entities.get(i).customAudienceId == id) {
                    selectedPosition = i;
                    break;
                }
            }
        } else {
            // Id 0 selects index 2 when that row also has id 0, and otherwise falls back to index
            // 1. Example: after setData with an empty audience, insertEntity with an unsaved
            // audience of id 0 puts it at index 2, and selectById(0) then checks it.
            if (entities.size() > 2 && entities.get(2).customAudienceId == 0) {
                selectedPosition = 2;
            } else {
                selectedPosition = 1;
            }
        }

        // A full redraw is used because both the old and the new checked row may change.
        this.notifyDataSetChanged();
    }

    public void insertEntity(CustomAudienceEntity entity) {
        try {
            // The two leading rows must already exist so that the new audience lands at index 2,
            // right after them; otherwise the call does nothing.
            if (entities != null && entities.size() >= 2 && entity != null) {
                entities.add(2, entity);
                notifyDataSetChanged();
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
    }

    public void setData(
            CustomAudienceEntity emptyAudience,
            AdCampaign info,
            ArrayList<CustomAudienceEntity> list, boolean isShortCampaign) {
        if (entities == null) {
            entities = new ArrayList<>();
        }
        // Index 0 always holds a fresh CustomAudienceEntity, and its row is always the create-new
        // view; selectedPosition is not changed here.
        entities.clear();
        entities.add(0, new CustomAudienceEntity());
        // Without an empty audience the given list starts at index 1, so the default
        // selectedPosition of 1 then points at its first item.
        if (emptyAudience != null) {
            entities.add(1, emptyAudience);
        }
        // A null info keeps the previously stored campaign.
        if (info != null) {
            this.info = info;
        }
        entities.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Empties the list without notifying the RecyclerView and leaves selectedPosition unchanged.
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
     * Type 0 or 1 gives 2, the audience row, and type 3 gives 1, the phone row; position 0, any
     * other type and any lookup failure give 0, the create-new row.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            // position 0 is always the "create new" item
            if (entities != null && entities.get(position) != null && position != 0) {
                if (entities.get(position).type == 0
                        || entities.get(position).type == 1
                ) {
                    return 2;
                } else if (entities.get(position).type == 3) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int postion) {
        try {
            Logger.debug(TAG, "Pos " + selectedPosition);
            // The entity is read by the holder's current adapter position, while the selection
            // checks and listener calls use the bound postion.
            final CustomAudienceEntity entity =
                    entities != null ? entities.get(holder.getAdapterPosition()) : null;
            if (entity != null) {
                if (holder instanceof CreateNewHolder) {
                    // This branch also serves audiences whose type is not 0, 1 or 3, because they
                    // get view type 0.
                    if (postion == selectedPosition) {
                        ((CreateNewHolder) holder).checkIcon.setSelected(true);
                    } else {
                        ((CreateNewHolder) holder).checkIcon.setSelected(false);
                    }
                    ((CreateNewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here the listener is told before the selection moves; phone rows
                            // move the selection first.
                            if (listener != null) {
                                listener.onValueChanged(postion, entity);
                            }

                            // Redrawing only the old and the new checked rows is enough, since
                            // only their check icons change.
                            notifyItemChanged(selectedPosition);
                            selectedPosition = postion;
                            notifyItemChanged(selectedPosition);
                        }
                    });
                } else if (holder instanceof PhoneHolder) {
                    ((PhoneHolder) holder).groupName.setText(entity.name);
                    if (postion == selectedPosition) {
                        ((PhoneHolder) holder).checkIcon.setSelected(true);
                    } else {
                        ((PhoneHolder) holder).checkIcon.setSelected(false);
                    }
                    // When targeting exists, the count shown is total formatted by formatThousands
                    // inside the localized phone-list template; otherwise the count is blanked and
                    // the file name hidden.
                    if (entity.targeting != null) {
                        ((PhoneHolder) holder).phoneNumber.setText(
                                String.format(context.getString(R.string.zad__audience_phone_list),
                                        NumberFormatUtils.formatThousands(String.valueOf(entity.targeting.total))
                                )
                        );
                        // The file name line is hidden when the name is null or blank.
                        if (entity.targeting.name == null || entity.targeting.name.trim().length() == 0) {
                            ((PhoneHolder) holder).fileName.setVisibility(View.GONE);
                        } else {
                            ((PhoneHolder) holder).fileName.setVisibility(View.VISIBLE);
                            ((PhoneHolder) holder).fileName.setText(entity.targeting.name);
                        }
                    } else {
                        ((PhoneHolder) holder).phoneNumber.setText("");
                        ((PhoneHolder) holder).fileName.setVisibility(View.GONE);
                    }

                    ((PhoneHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyItemChanged(selectedPosition);
                            selectedPosition = postion;
                            notifyItemChanged(selectedPosition);

                            if (listener != null) {
                                listener.onValueChanged(postion, entity);
                            }
                        }
                    });
                } else if (holder instanceof AudienceHolder) {
                    // Row 1 shows the fixed default-audience label instead of entity.name.
                    if (postion == 1) {
                        ((AudienceHolder) holder).groupName.setText(R.string.zad__tv_default_custom_audience);
                    } else {
                        ((AudienceHolder) holder).groupName.setText(entity.name);
                    }
                    if (postion == selectedPosition) {
                        ((AudienceHolder) holder).checkIcon.setSelected(true);
                    } else {
                        ((AudienceHolder) holder).checkIcon.setSelected(false);
                    }
                    ((AudienceHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the other rows, this one redraws every row, because the
                            // previously checked row is not notified on its own; the selection
                            // moves even when no listener is set.
                            selectedPosition = postion;
                            if (listener != null) {
                                if (entity.targeting != null) {
                                    // Only logged. Requires the inner targeting to be set whenever targeting
                                    // is.
                                    Logger.debug(TAG, entity.targeting.targeting.toJson().toString());
                                }
                                listener.onValueChanged(postion, entity);
                            }
                            notifyDataSetChanged();
                        }
                    });
                    // The detail block shows only when both targeting and its location are
                    // present; each line inside it is then hidden when its text is null or blank.
                    if (entity.targeting != null && entity.targeting.targeting.location != null) {
                        ((AudienceHolder) holder).targetUserInfo.setVisibility(View.VISIBLE);
                        String location = entity.targeting.targeting.location.describe();
                        if (location == null || location.trim().length() == 0) {
                            ((AudienceHolder) holder).location.setVisibility(View.GONE);
                        } else {
                            ((AudienceHolder) holder).location.setVisibility(View.VISIBLE);
                            ((AudienceHolder) holder).location.setText(location);
                        }


                        // Gender and OS names are looked up with the campaign stored by setData.
                        String gender = entity.targeting.targeting.getGenderName(info);
                        if (gender == null || gender.trim().length() == 0) {
                            ((AudienceHolder) holder).gender.setVisibility(View.GONE);
                        } else {
                            ((AudienceHolder) holder).gender.setVisibility(View.VISIBLE);
                            ((AudienceHolder) holder).gender.setText(gender);
                        }

                        // The OS and age lines are hidden when their lists are empty.
                        if (entity.targeting.targeting.os != null && entity.targeting.targeting.os.size() != 0) {
                            String os = entity.targeting.targeting.getMatchingOsNames(info);
                            if (os == null || os.trim().length() == 0) {
                                ((AudienceHolder) holder).os.setVisibility(View.GONE);
                            } else {
                                ((AudienceHolder) holder).os.setVisibility(View.VISIBLE);
                                ((AudienceHolder) holder).os.setText(os);
                            }
                        } else {
                            ((AudienceHolder) holder).os.setVisibility(View.GONE);
                        }


                        // The age range text comes from getAgeRangeText, which takes no campaign.
                        if (entity.targeting.targeting.ageRanges != null && entity.targeting.targeting.ageRanges.size() != 0) {
                            String ageRange = entity.targeting.targeting.getAgeRangeText();
                            if (ageRange == null || ageRange.trim().length() == 0) {
                                ((AudienceHolder) holder).ageRange.setVisibility(View.GONE);
                            } else {
                                ((AudienceHolder) holder).ageRange.setVisibility(View.VISIBLE);
                                ((AudienceHolder) holder).ageRange.setText(ageRange);
                            }
                        } else {
                            ((AudienceHolder) holder).ageRange.setVisibility(View.GONE);
                        }
                    } else {
                        ((AudienceHolder) holder).location.setVisibility(View.GONE);
                        ((AudienceHolder) holder).gender.setVisibility(View.GONE);
                        ((AudienceHolder) holder).os.setVisibility(View.GONE);
                        ((AudienceHolder) holder).ageRange.setVisibility(View.GONE);
                        ((AudienceHolder) holder).targetUserInfo.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.log(TAG, ex.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the create-new row, 1 the phone row and 2 the audience row; any
        // other value returns null.
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__create_new_targeting_layout, parent, false);
                return new CreateNewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__phone_targeting_layout, parent, false);
                return new PhoneHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.zad__audience_targeting_layout, parent, false);
                return new AudienceHolder(view);
            }
            default:
                break;
        }
        return null;
    }

    public class CreateNewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView checkIcon;

        public CreateNewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkIcon = (ImageView) itemView.findViewById(R.id.zad__ati_iv_check);
        }
    }


    public class PhoneHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView checkIcon;
        public final TextView groupName;
        public final TextView phoneNumber;
        public final TextView fileName;

        public PhoneHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // All three row layouts use the same check-icon id, so each holder finds its checkmark
            // the same way.
            checkIcon = (ImageView) itemView.findViewById(R.id.zad__ati_iv_check);
            groupName = (TextView) itemView.findViewById(R.id.zad__ci_tv_group_name);
            phoneNumber = (TextView) itemView.findViewById(R.id.zad__ati_tv_contact_number);
            fileName = (TextView) itemView.findViewById(R.id.zad__ati_tv_file_name);
        }
    }

    public class AudienceHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView checkIcon;
        public final TextView groupName;
        public final TextView location;
        public final TextView gender;
        public final TextView os;
        public final TextView ageRange;
        public final TextView targetUserInfo;

        public AudienceHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            checkIcon = (ImageView) itemView.findViewById(R.id.zad__ati_iv_check);
            groupName = (TextView) itemView.findViewById(R.id.zad__ci_tv_group_name);
            location = (TextView) itemView.findViewById(R.id.zad__ati_tv_location);
            gender = (TextView) itemView.findViewById(R.id.zad__ati_tv_gender);
            os = (TextView) itemView.findViewById(R.id.zad__ati_tv_os);
            ageRange = (TextView) itemView.findViewById(R.id.zad__ati_tv_age_range);
            // targetUserInfo is shown or hidden together with the detail lines in
            // onBindViewHolder.
            targetUserInfo = (TextView) itemView.findViewById(R.id.zad__ati_tv_target_user_info);
        }
    }
}
