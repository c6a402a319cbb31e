/*
 * Feeds a RecyclerView with one row per RadiationItem, showing date, coordinates, address and a
 * dose rate in that item's own colour. The adapter stores the caller's list reference rather than
 * a copy, so the caller edits that list and then notifies the adapter. Each view holder forwards
 * row clicks, with the row's current adapter position, to the optional OnItemClickEventListener
 * set through setOnItemClickListener.
 */
package kr.pridabex.common;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.pridabex.radom.R;

public class RadiationAdapter extends RecyclerView.Adapter<RadiationAdapter.RadiationViewHolder> {
    private ArrayList<RadiationItem> mList;
	private OnItemClickEventListener mItemClickListener;

    public int mColorSafe = Color.GREEN;
    /**
     * ARGB value with full alpha.
     */
    public int mColorWatch = 0xFFFF9800;  // orange
    public int mColorDanger = Color.RED;

    // 1. 리스너 인터페이스 만들기
    public interface OnItemClickEventListener {
        void onItemClick(View a_view, int a_position);
    }

    // 2. 만든 리스너 인터페이스를 통해 전달할 객체 생성.
    public void setOnItemClickListener(OnItemClickEventListener a_listener) {
        this.mItemClickListener = a_listener;
    }

    // step 1 : initialization..
    public RadiationAdapter(ArrayList<RadiationItem> list) {
        this.mList = list;
    }


    public class RadiationViewHolder extends RecyclerView.ViewHolder {
        protected TextView date, gps, addr, rad;

        public RadiationViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            gps = (TextView) itemView.findViewById(R.id.gps);
            addr = (TextView) itemView.findViewById(R.id.addr);
            rad = (TextView) itemView.findViewById(R.id.rad);

			// 3. 생성한 리스너 객체를 View.OnClickListener() 의 onClick() 안에서 호출.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View a_view) {
                    // The position is NO_POSITION while the row is being removed or the data
                    // changed before the next layout; such clicks are dropped.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(a_view, pos);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only stores the three colours; binding below takes the rate colour from each item instead.
     */
    public void SetTextColors(int clrSafe, int clrWatch, int clrDanger) {
        mColorSafe = clrSafe;
        mColorWatch = clrWatch;
        mColorDanger = clrDanger;
    }


    @NonNull
    @Override
    public RadiationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.radiation_item, parent, false);
        RadiationViewHolder viewHolder = new RadiationViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RadiationViewHolder holder, int position) {
        // Sizes, gravity and colours are set on every bind because recycled holders may carry
        // values from another row.
        holder.date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.gps.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        holder.addr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        holder.rad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        holder.date.setGravity(Gravity.LEFT);
        holder.gps.setGravity(Gravity.LEFT);
        holder.addr.setGravity(Gravity.LEFT);
        holder.rad.setGravity(Gravity.RIGHT);

        holder.date.setText(mList.get(position).getDate());
        holder.date.setTextColor(Color.BLACK);

        holder.gps.setText(mList.get(position).getGps());
        holder.gps.setTextColor(Color.BLACK);

        holder.addr.setText(mList.get(position).getAddr());
        holder.addr.setTextColor(Color.BLACK);

        // Example: 0.125f gives "0.13 μSv/h"; format uses the default locale, so some locales show
        // a comma as the decimal mark.
        holder.rad.setText(String.format("%.2f", mList.get(position).getRadiation()) + " \u03bcSv/h");
        // The colour is the ARGB int stored in the item, chosen by whoever built the item.
        holder.rad.setTextColor(mList.get(position).getColor());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so binding never reads it.
        return mList != null ? mList.size() : 0;
    }


    /**
     * Static, so items can be built without an adapter instance.
     */
    public static class RadiationItem {
        private String date;	//  date time
        private String gps;		//  coordinates
        private String addr;    //  address
        private float radiation;
        private int textColor;

		public RadiationItem(String date, String gps, String addr, float rad, int radColor) {
            this.date = date;
            this.gps = gps;
            this.addr = addr;
			this.radiation = rad;
			this.textColor = radColor;
        }

        // getters and setters...
        public String getDate() {
            return date;
        }
        public void setDate(String date) {
            this.date = date;
        }

        public String getGps() {
            return this.gps;
        }
        public void setGps(String gps) {
            this.gps = gps;
        }

        public String getAddr() {
            return this.addr;
        }
        public void setAddr(String addr) {
            this.addr = addr;
        }

        public float getRadiation() {
            return this.radiation;
        }
        public void setRadiation(float rad) {
            this.radiation = rad;
        }

        public int getColor() {
            return this.textColor;
        }
        public void setColor(int color) {
            this.textColor = color;
        }
    }
}
