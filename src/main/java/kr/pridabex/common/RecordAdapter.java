/*
 * Shows a list of RecordItem in a RecyclerView using one of two row layouts, chosen by the
 * listener's onGetViewType. The full row shows date, GPS, value and unit. The side row shows only
 * the item's text and a selection highlight. The listener supplies the value and unit strings and
 * receives row clicks; without a listener every row uses the full layout. Selection is held in
 * mSelectedPosition, and selectItem rebinds the old and new rows so that only the selected side
 * row is drawn white.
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

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by the listener; onCreateViewHolder treats any value other than
     * VIEWTYPE_SIDE as the full layout.
     */
    public static final int VIEWTYPE_FULL = 0;
    public static final int VIEWTYPE_SIDE = 1;

    private ArrayList<RecordItem> mList;
    private OnRecordAdapterEventListener mRecordAdapterEventListener;
    /**
     * -1 means nothing is selected; side rows compare their adapter position against this when
     * they are bound.
     */
    private int mSelectedPosition = -1;
    private int mLastSelectedPosition = -1;
    /**
     * Settable through SetTextColors, but onBindViewHolder does not read them and draws all text
     * in black.
     */
    public int mColorSafe = Color.GREEN;
    public int mColorWatch = 0xffff9800;
    public int mColorDanger = Color.RED;

    public RecordAdapter(ArrayList<RecordItem> list)
    {
        mList = list;
    }

    public String getItemText(int pos) {
        return mList.get(pos).getText();
    }

    public String getItemDate(int pos) {
        return mList.get(pos).getDate();
    }

    public void SetTextColors(int clrSafe, int clrWatch, int clrDanger) {
        mColorSafe = clrSafe;
        mColorWatch = clrWatch;
        mColorDanger = clrDanger;
    }

    /**
     * Rebinds every row, which asks the listener again for each value and unit string; dispUnit is
     * not read here.
     */
    public void updateItems(int dispUnit) {
        notifyDataSetChanged();
    }

    public void setOnRecordAdapterEventListener(OnRecordAdapterEventListener a_listener) {
        mRecordAdapterEventListener = a_listener;
    }

    /**
     * Keeps the previous selection so both rows can be rebound: selecting 3 after 1 notifies row 3
     * and then row 1, turning 3 white and 1 light grey. Passing -1 only rebinds the previously
     * selected row.
     */
    public void selectItem(int pos) {
        mLastSelectedPosition = mSelectedPosition;
        mSelectedPosition = pos;

        if(pos != -1)
            notifyItemChanged(pos);
        if (mLastSelectedPosition != -1)
            notifyItemChanged(mLastSelectedPosition);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Resets both positions without notifying any row, so a row already drawn white keeps that
     * colour until it is bound again.
     */
    public void clearItemSelected() {
        mLastSelectedPosition = mSelectedPosition = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(mRecordAdapterEventListener != null) {
            if (mRecordAdapterEventListener.onGetViewType() == VIEWTYPE_SIDE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item_left, parent, false);
                RecordSideViewHolder viewHolder = new RecordSideViewHolder(view);
                return viewHolder;
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.record_item, parent, false);

        RecordViewHolder viewHolder = new RecordViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type, so switching layouts needs the listener to return a
        // new value and all rows to be rebound, for example through updateItems.
        int vt = VIEWTYPE_FULL;
        if(mRecordAdapterEventListener != null)
            vt = mRecordAdapterEventListener.onGetViewType();
        return vt;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch depends on which holder class onCreateViewHolder built, not on the position.
        if(holder instanceof RecordViewHolder) {
            RecordViewHolder rvHolder = (RecordViewHolder)holder;

            // Size and gravity are set on every bind because holders are recycled between
            // positions.
            rvHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            rvHolder.gps.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            rvHolder.rad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            rvHolder.unit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            rvHolder.date.setGravity(Gravity.LEFT);
            rvHolder.gps.setGravity(Gravity.LEFT);
            rvHolder.rad.setGravity(Gravity.RIGHT);
            rvHolder.unit.setGravity(Gravity.LEFT);

            rvHolder.date.setText(mList.get(position).getDate());
            rvHolder.date.setTextColor(Color.BLACK);
            rvHolder.gps.setText(mList.get(position).getGps());
            rvHolder.gps.setTextColor(Color.BLACK);

            RecordItem ri = mList.get(position);
            // Without a listener, rad and unit keep whatever text the layout or an earlier bind
            // left in them.
            if(mRecordAdapterEventListener != null) {
                String szValue = mRecordAdapterEventListener.onGetItemValue(ri);
                String szUnit = mRecordAdapterEventListener.onGetItemUnit(ri);
                rvHolder.rad.setText(szValue);
                rvHolder.rad.setTextColor(Color.BLACK);
                rvHolder.unit.setText(szUnit);
                rvHolder.unit.setTextColor(Color.BLACK);
            }
        } else if (holder instanceof RecordSideViewHolder) {
            RecordSideViewHolder rsvHolder = (RecordSideViewHolder)holder;
            rsvHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            rsvHolder.date.setGravity(Gravity.CENTER);
            rsvHolder.date.setText(mList.get(position).getText());
            rsvHolder.date.setTextColor(Color.BLACK);

            // The row that matches the selection is drawn white and every other side row light
            // grey, so stale colours on recycled holders are overwritten.
            if(rsvHolder.getAdapterPosition() == mSelectedPosition)
                rsvHolder.itemView.setBackgroundColor(Color.WHITE);
            else
                rsvHolder.itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    /**
     * Returns null for a null list or an out-of-range position, whereas getItemText and
     * getItemDate index the list directly.
     */
    public RecordItem getItem(int pos) {
        if (mList != null && pos >= 0 && pos < mList.size())
            return mList.get(pos);
        else
            return null;
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        protected TextView date;
        protected TextView gps;
        protected TextView rad;
        protected TextView unit;

        public RecordViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            gps = itemView.findViewById(R.id.gps);
            rad = itemView.findViewById(R.id.rad);
            unit = itemView.findViewById(R.id.unit);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View a_view) {
                    // NO_POSITION is reported while the row is being removed or before layout has
                    // run, and such clicks are dropped.
                    int position = getAdapterPosition();

                    if(position != RecyclerView.NO_POSITION) {
                        if(mRecordAdapterEventListener != null) {
                            mRecordAdapterEventListener.onItemClick(a_view, position);
                        }
                    }
                }
            });
        }
    }

    public class RecordSideViewHolder extends RecyclerView.ViewHolder {
        protected TextView date;

        public RecordSideViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View a_view) {
                    int position = getAdapterPosition();

                    if(position != RecyclerView.NO_POSITION) {
                        // The row is selected before the listener is told, so inside onItemClick
                        // getSelectedPosition already equals position.
                        selectItem(position);

                        if(mRecordAdapterEventListener != null) {
                            mRecordAdapterEventListener.onItemClick(a_view, position);
                        }
                    }
                }
            });
        }
    }

    /**
     * onGetViewType is asked for each row and each new holder, and the two item callbacks are
     * asked on every full-row bind.
     */
    public interface OnRecordAdapterEventListener {
        int onGetViewType();
        String onGetItemUnit(RecordItem a_item);
        String onGetItemValue(RecordItem a_item);
        void onItemClick(View a_view, int a_position);
    }
}
