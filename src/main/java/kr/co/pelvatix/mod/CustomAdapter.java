/*
 * Fills RecyclerView rows from a list of ItemWifi entries, each row showing an icon resource, the
 * SSID and a state text. The holder sets a click listener on every row, and taps go to the
 * MyEventWifi callback with the row's adapter position, so SetCallback must be called before the
 * list can be tapped.
 */
package kr.co.pelvatix.mod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.CustomViewHolder> {
    private Callback.MyEventWifi callback;
    private ArrayList<ItemWifi> mList;

    /**
     * Keeps the caller's list itself, not a copy; later changes to it appear only after a
     * RecyclerView notify call.
     */
    public CustomAdapter(ArrayList<ItemWifi> list)
    {
        this.mList = list;
    }

    public void SetCallback(Callback.MyEventWifi event)
    {
        this.callback = event;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_wifi, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        holder.view.setImageResource(mList.get(position).getImageNum());
        holder.title.setText(mList.get(position).getSSID());
        holder.sub.setText(mList.get(position).getStateText());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return (null != mList ? mList.size() : 0);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ImageView view;
        protected TextView sub;
        protected TextView title;

        public CustomViewHolder(View itemView) {
            super(itemView);
            this.view = itemView.findViewById(R.id.item_img);
            this.title = itemView.findViewById(R.id.item_title_main);
            this.sub = itemView.findViewById(R.id.item_title_sub);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is NO_POSITION while the item is being removed or laid out anew,
                    // and such taps are dropped.
                    int pos = getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        callback.onItemSelected(v, pos);
                    }
                }
            });
        }
    }


}
