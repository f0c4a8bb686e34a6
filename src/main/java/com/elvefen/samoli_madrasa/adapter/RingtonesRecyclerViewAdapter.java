/*
 * Binds the shared Ringtone list to item_ringtone rows and routes taps on their controls. Each
 * row's labels and button visibilities come from its Ringtone's flags in onBindViewHolder, so
 * whoever changes a flag must notify the adapter before the row updates. The holder turns a tap
 * into the adapter position. It then either toggles favorite itself or hands the position and
 * tapped view to the ItemClickCallback, which has to be set before rows can be tapped.
 */
package com.elvefen.samoli_madrasa.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvefen.samoli_madrasa.R;
import com.elvefen.samoli_madrasa.model.Ringtone;

import java.util.ArrayList;

public class RingtonesRecyclerViewAdapter extends RecyclerView.Adapter<RingtonesRecyclerViewAdapter.RingtoneHolder> {
    private ArrayList<Ringtone> ringtones;
    private Context context;
    /**
     * onClick calls this without a null check, so it must be set through setItemClickCallback
     * before any non-favorite control is tapped.
     */
    private ItemClickCallback itemClickCallback;

    public interface ItemClickCallback {
        /**
         * p is the adapter position at tap time and v is the tapped control, so the receiver tells
         * controls apart by v.getId().
         */
        void onItemClick(int p, View v);
    }

    /**
     * The adapter shows the list instance it is given, so changes to it show on the next notify.
     */
    public RingtonesRecyclerViewAdapter(ArrayList<Ringtone> ringtones, Context context) {
        this.ringtones = ringtones;
        this.context = context;
    }

    public void setItemClickCallback(ItemClickCallback itemClickCallback) {
        this.itemClickCallback = itemClickCallback;
    }

    @Override
    public RingtoneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // applies the layout's own layout params.
        return new RingtoneHolder(LayoutInflater.from(context).inflate(R.layout.item_ringtone, parent, false));
    }

    /**
     * Download shows while the file is absent and no download is pending, Cancel while one is
     * pending, Delete while the file exists.
     */
    @Override
    public void onBindViewHolder(RingtoneHolder holder, int position) {
        Ringtone ringtone = ringtones.get(position);
        holder.title.setText(ringtone.getTitle());
        holder.play.setText(ringtone.isPlaying() ? R.string.stop : R.string.play);
        holder.favorite.setText(ringtone.isFavorite() ? R.string.unmark_favorite : R.string.mark_favorite);
        // For example, a ringtone not on disk with donwloadId 0 shows Download. Once an id is set,
        // Download hides and Cancel shows. When the file exists, Delete shows, and Cancel also
        // shows if an id is still set.
        holder.download.setVisibility(!ringtone.isExist() && ringtone.getDonwloadId() == 0 ? View.VISIBLE : View.GONE);
        holder.cancel.setVisibility(ringtone.getDonwloadId() != 0 ? View.VISIBLE : View.GONE);
        holder.delete.setVisibility(ringtone.isExist() ? View.VISIBLE : View.GONE);
        // Every visibility is set both ways because holders are reused; setting only VISIBLE would
        // leave a recycled row showing another ringtone's controls.
        holder.options.setVisibility(ringtone.isShowOption() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return ringtones.size();
    }

    class RingtoneHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private Button play, download, cancel, delete, favorite;
        private View options;

        RingtoneHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvRingtoneTitle);
            play = (Button) itemView.findViewById(R.id.ibPlay);
            download = (Button) itemView.findViewById(R.id.ibDownload);
            cancel = (Button) itemView.findViewById(R.id.ibCancel);
            delete = (Button) itemView.findViewById(R.id.ibDelete);
            favorite = (Button) itemView.findViewById(R.id.ibFavorite);
            options = itemView.findViewById(R.id.containerOptions);
            // Each listed id has to exist in item_ringtone, or findViewById returns null and
            // building the holder throws. Favorite is wired here too but handled inside onClick.
            int[] callbackIds = {R.id.ibPlay, R.id.ibDownload, R.id.ibCancel, R.id.ibDelete, R.id.ibSettings,
                    R.id.ibRingtone, R.id.ibNotification, R.id.ibAlarm, R.id.ibShare, R.id.ibDescription, R.id.ibFavorite};
            for (int id : callbackIds) {
                itemView.findViewById(id).setOnClickListener(this);
            }
        }

        /**
         * Favorite is marked here on the shared Ringtone; every other control goes to the callback.
         */
        @Override
        public void onClick(View v) {
            int p = getAdapterPosition();
            // The position is NO_POSITION while the row is being removed or before layout catches
            // up; dropping the tap avoids indexing the list with -1.
            if (p == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.ibFavorite) {
                // The flag flips on the very Ringtone object the caller's list holds, so any other
                // list sharing these objects sees the change too.
                ringtones.get(p).setFavorite(!ringtones.get(p).isFavorite());
                notifyItemChanged(p);
            } else {
                itemClickCallback.onItemClick(p, v);
            }
        }
    }
}
