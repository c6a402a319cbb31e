/*
 * Shows a list of RecordItem in a RecyclerView with a single row layout holding date, GPS, value
 * and unit. It works like the full-row path of RecordAdapter, but has no view types and no
 * selection. The listener supplies the value and unit text for each item and receives the adapter
 * position of a clicked row.
 */
package kr.pridabex.common;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.pridabex.radom.R;

public class RecordAlarmAdapter extends RecyclerView.Adapter<RecordAlarmAdapter.RecordAlarmViewHolder> {

    private ArrayList<RecordItem> mList;
    private OnRecordAlarmAdapterEventListener mRecordAlarmAdapterEventListener;

    public void setOnRecordAlarmAdapterEventListener(OnRecordAlarmAdapterEventListener a_listener) {
        mRecordAlarmAdapterEventListener = a_listener;
    }

    /**
     * Rebinds every row so the listener's value and unit strings are fetched again; dispUnit is
     * not read here.
     */
    public void updateItems(int dispUnit) {
        notifyDataSetChanged();
    }

    public RecordAlarmAdapter(ArrayList<RecordItem> list)
    {
        mList = list;
    }

    public String getItemDate(int pos) {
        return mList.get(pos).getDate();
    }

    @Override
    public RecordAlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // One layout serves every row, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_alarm_item, parent, false);

        RecordAlarmViewHolder viewHolder = new RecordAlarmViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecordAlarmViewHolder holder, int position) {
        // Reapplied on every bind because recycled holders carry the settings of their previous
        // position.
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.gps.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        holder.rad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        holder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        holder.date.setGravity(Gravity.LEFT);
        holder.gps.setGravity(Gravity.LEFT);
        holder.rad.setGravity(Gravity.RIGHT);
        holder.unit.setGravity(Gravity.LEFT);

        // Date and GPS come straight from the item and do not depend on the listener.
        holder.date.setText(mList.get(position).getDate());
        holder.date.setTextColor(Color.BLACK);
        holder.gps.setText(mList.get(position).getGps());
        holder.gps.setTextColor(Color.BLACK);

        RecordItem ri = mList.get(position);
        // Without a listener, rad and unit keep the text from the layout or from whichever
        // position the holder showed before.
        if(mRecordAlarmAdapterEventListener != null) {
            String szValue = mRecordAlarmAdapterEventListener.onGetItemValue(ri);
            String szUnit = mRecordAlarmAdapterEventListener.onGetItemUnit(ri);
            holder.rad.setText(szValue);
            holder.rad.setTextColor(Color.BLACK);
            holder.unit.setText(szUnit);
            holder.unit.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return mList != null ? mList.size() : 0;
    }

    /**
     * Bounds-checked and returns null when out of range, whereas getItemDate indexes the list
     * directly and throws for a bad position.
     */
    public RecordItem getItem(int pos) {
        if (mList != null && pos >= 0 && pos < mList.size())
            return mList.get(pos);
        else
            return null;
    }

    public class RecordAlarmViewHolder extends RecyclerView.ViewHolder {
        protected TextView date;
        protected TextView gps;
        protected TextView rad;
        protected TextView unit;

        public RecordAlarmViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            gps = itemView.findViewById(R.id.gps);
            rad = itemView.findViewById(R.id.rad);
            unit = itemView.findViewById(R.id.unit);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View a_view) {
                    // Clicks that arrive while the row has no adapter position, such as during
                    // removal, are ignored.
                    int position = getAdapterPosition();

                    if(position != RecyclerView.NO_POSITION) {
                        if(mRecordAlarmAdapterEventListener != null) {
                            mRecordAlarmAdapterEventListener.onItemClick(a_view, position);
                        }
                    }
                }
            });
        }
    }

    /**
     * Value and unit are asked for separately on each bind, so both should be cheap to compute.
     */
    public interface OnRecordAlarmAdapterEventListener {
        String onGetItemUnit(RecordItem a_item);
        String onGetItemValue(RecordItem a_item);
        void onItemClick(View a_view, int a_position);
    }
}
