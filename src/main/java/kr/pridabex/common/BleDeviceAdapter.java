/*
 * Shows a list of device entries in a RecyclerView, each row an image, display name, address and
 * rssi value, and reports taps to an optional listener. The adapter keeps the caller's list
 * instance rather than a copy, so the caller changes that list and then notifies the adapter. Each
 * view holder looks up its views once and routes clicks through the adapter's current position to
 * the matching item.
 */
package kr.pridabex.common;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.pridabex.radom.R;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.BleDeviceViewHolder> {

    private OnItemClickListener mOnItemClickListener = null;
    private ArrayList<BleDeviceItem> mList;

    public BleDeviceAdapter(ArrayList<BleDeviceItem> list) {
        mList = list;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }

    @Override
    public BleDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ble_device_item, parent, false);
        BleDeviceViewHolder viewHolder = new BleDeviceViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BleDeviceViewHolder holder, int position) {

        // Set text size
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        holder.address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.rssi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Set Text Position
        holder.name.setGravity(Gravity.LEFT);
        holder.address.setGravity(Gravity.LEFT);
        holder.rssi.setGravity(Gravity.CENTER);

        // Set data
        int resId = mList.get(position).getImage();

        // -1 is the item's no-image marker set by its constructor, replaced here by the
        // intro_rade_c drawable.
        resId = resId != -1 ? resId : R.drawable.intro_rade_c;

        holder.image.setImageResource(resId);
        holder.name.setText(mList.get(position).getNameFriendly());
        holder.address.setText(mList.get(position).getAddress());
        // String.valueOf is needed because setText with a bare int would treat it as a string
        // resource id.
        holder.rssi.setText(String.valueOf(mList.get(position).getRssi()));
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return mList != null ? mList.size() : 0;
    }


    public class BleDeviceViewHolder extends RecyclerView.ViewHolder {
        protected ImageView image;
        protected TextView name;
        protected TextView address;
        protected TextView rssi;

        public BleDeviceViewHolder(View itemView) {
            super(itemView);
            // 사용될 뷰 아이디 찾기
            image = (ImageView) itemView.findViewById(R.id.image);
            // Name, address and rssi are bound to the layout ids date, gps and rad respectively.
            name = (TextView) itemView.findViewById(R.id.date);
            address = (TextView) itemView.findViewById(R.id.gps);
            rssi = (TextView) itemView.findViewById(R.id.rad);

            // 리스너 설정
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the row is being removed or
                    // before layout catches up, so such clicks are dropped, as are clicks when no
                    // listener is set.
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, mList.get(pos), pos);
                        }
                    }
                }
            });
        }
    }

    // 리스너 인터페이스
    public interface OnItemClickListener {
        void onItemClick(View v, BleDeviceItem data, int pos);
    }

    /**
     * Mutable row model; image starts at -1 and nameFriendly at null, meaning fall back to the
     * default image and to name.
     */
    public static class BleDeviceItem {
        private int image;
        private String nameFriendly;
        private String name;
        private String address;
        private int rssi;

        public BleDeviceItem(String name, String address, int rssi) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            this.image = -1;
            this.nameFriendly = null;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public int getImage() {
            return image;
        }

        public void setImage(int image) {
            this.image = image;
        }

        public String getNameFriendly() {
            // A set friendly name wins; setting it back to null restores name.
            return nameFriendly == null ? name : nameFriendly;
        }

        public void setNameFriendly(String name) {
            this.nameFriendly = name;
        }
    }
}
