/*
 * Lists a user's files for picking, with a synthetic first row whose fileId is -1 and whose name
 * is the upload-file string. setItems puts that row at position 0 of items, which drives the
 * display, but keeps only the real files in filteredItems. So a file shown at position n sits at
 * index n - 1 of filteredItems. selectedFile tracks the current choice: setItems resets it to the
 * placeholder, addFile sets it to the new file, findFileById to a match and a tap to the tapped
 * row.
 */
package com.ralravel.zaloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralravel.zaloads.R;
import com.ralravel.zaloads.entity.UserFileEntity;
import com.ralravel.zaloads.listener.ValueChangedListener;
import com.ralravel.zaloads.util.Logger;

import java.util.ArrayList;

public class UserFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = "ac";

    /**
     * The displayed rows, with the placeholder first once setItems has run; filteredItems holds
     * only the real files.
     */
    private ArrayList<UserFileEntity> items = null;
    private ArrayList<UserFileEntity> filteredItems = null;
    private ValueChangedListener clickListener = null;
    private Context context = null;

    /**
     * Null until setItems, addFile, a matching findFileById or a tap sets it.
     */
    private UserFileEntity selectedFile = null;

    public UserFileAdapter(Context context)
    {
        try
        {
            if (items == null || filteredItems == null)
            {
                items = new ArrayList<>();
                filteredItems = new ArrayList<>();
            }
            this.context = context;
        }
        catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }
    }

    public UserFileEntity getSelectedFile()
    {
        return selectedFile;
    }

    /**
     * Searches only filteredItems, so the placeholder is never returned. A null, blank or "-1" id
     * returns null, and a non-numeric id makes Long.valueOf throw, which is logged and also
     * returns null. A match also becomes selectedFile, while no match leaves it unchanged.
     */
    public UserFileEntity findFileById(String id)
    {
        UserFileEntity foundFile = null;
        if (id != null)
        {
            try
            {
                if (id.trim().length() != 0 && !id.equals("-1") && (filteredItems != null && filteredItems.size() != 0))
                {
                    for (UserFileEntity item : filteredItems)
                    {
                        if (item.fileId == Long.valueOf(id))
                        {
                            foundFile = item;
                            selectedFile = foundFile;
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Logger.error(TAG, ex);
            }
        }
        return foundFile;
    }

    /**
     * Appends to both lists and notifies a single insert at the new last position; without an
     * earlier setItems there is no placeholder row.
     */
    public void addFile(UserFileEntity fileEntity)
    {
        if (items == null || filteredItems == null)
        {
            items = new ArrayList<>();
            filteredItems = new ArrayList<>();
        }
        selectedFile = fileEntity;
        this.items.add(fileEntity);
        this.filteredItems.add(fileEntity);
        this.notifyItemInserted(items.size() - 1);
    }

    public void setClickListener(ValueChangedListener clickListener)
    {
        this.clickListener = clickListener;
    }

    /**
     * Example: three files give four rows, with the placeholder at 0 and the files at 1 to 3,
     * while filteredItems holds the three files at 0 to 2.
     */
    public void setItems(ArrayList<UserFileEntity> items)
    {
        if (this.items == null || this.filteredItems == null)
        {
            this.items = new ArrayList<>();
            this.filteredItems = new ArrayList<>();
        }
        this.items.clear();

        UserFileEntity nonItem = new UserFileEntity();
        nonItem.fileId = -1L;
        // Needs a non-null context, as the placeholder's name comes from a string resource.
        nonItem.fileName = context.getString(R.string.zad__tv_upload_file);
        selectedFile = nonItem;
        this.items.add(0, nonItem);

        this.items.addAll(items);
        this.filteredItems.clear();
        this.filteredItems.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        if (items != null)
        {
            return items.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // There is no range check here; the placeholder is a UserFileEntity too, so every non-null
        // row is type 1.
        if (items != null && items.get(position) instanceof UserFileEntity)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof UserFileViewHolder)
        {
            UserFileEntity item = null;
            if (items != null)
            {
                item = items.get(position);
            }

            if (item != null)
            {
                // Position 0 is the placeholder and gets no thumbnail. A row with a blank
                // fileUrl gets no thumbnail either.
                if (position > 0)
                {
                    if (item.fileUrl != null && item.fileUrl.trim().length() != 0)
                    {
                        ((UserFileViewHolder) holder).thumbnailView.setVisibility(View.VISIBLE);
                        Picasso.get().load(item.fileUrl).into(((UserFileViewHolder) holder).thumbnailView);
                    }
                    else
                    {
                        ((UserFileViewHolder) holder).thumbnailView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    ((UserFileViewHolder) holder).thumbnailView.setVisibility(View.GONE);
                }
                ((UserFileViewHolder) holder).titleView.setText(item.fileName);
                final UserFileEntity finalItem = item;
                final int pos = position;
                ((UserFileViewHolder) holder).root.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // There is no null check, so setClickListener must run before any tap.
                        // selectedFile is updated after the callback, so getSelectedFile inside
                        // the callback still returns the previous choice.
                        clickListener.onValueChanged(pos, finalItem);
                        selectedFile = finalItem;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType)
        {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.zad__opi_item_2, parent, false);
                viewHolder = new UserFileViewHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Caches the row root and the thumbnail and title views, found once in the inflated layout.
     */
    public class UserFileViewHolder extends RecyclerView.ViewHolder
    {
        public final View root;
        public final ImageView thumbnailView;
        public final TextView titleView;

        public UserFileViewHolder(View view)
        {
            super(view);
            root = view;
            thumbnailView = (ImageView) root.findViewById(R.id.zad__oi_avatar);
            titleView = (TextView) root.findViewById(R.id.zad__oi_title);
        }
    }
}
