/*
 * Lets a row of a RecyclerView be swiped left to uncover a set of buttons, and routes a later tap
 * on one of them to its listener. onSwiped records which row is open (mSwipedPos) and asks the
 * subclass for that row's buttons (mButtons). onChildDraw draws those buttons behind the row and
 * stops the row at their edge. A touch listener on the RecyclerView reads taps while a row is open
 * and closes it again through recoverSwipedItem. attachToRecyclerView must be called before any of
 * this works, since it sets mRecyclerView.
 */
package kr.pridabex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swiping a row left reveals the buttons that instantiateUnderlayButton gives for it, right to
 * left; tapping a revealed button calls its onClick with the row's position. A tap anywhere else
 * closes the row again.
 */
public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Width of one button in pixels, from 80 dp at the screen density; at density 2.0 a button is
     * 160 px wide.
     */
    private final float mButtonWidth;
    private RecyclerView mRecyclerView;
    private final List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * Adapter position of the row that is open, or -1 when no row is open.
     */
    private int mSwipedPos = -1;

    public interface UnderlayButtonClickListener {
        boolean onClick(int pos);
    }

    public static class UnderlayButton {
        private final String mText;
        private final UnderlayButtonClickListener mClickListener;
        private int mTextColor = 0xff000000;
        private int mBackgroundColor = 0xffcccccc;

        /**
         * The button is drawn as its text on its background colour.
         */
        public UnderlayButton(String text, int imageResId, UnderlayButtonClickListener clickListener) {
            mText = text;
            mClickListener = clickListener;
        }

        public void setColor(int textColor, int backgroundColor) {
            mTextColor = textColor;
            mBackgroundColor = backgroundColor;
        }

        /**
         * Fills the rect with the background colour, then centres the text in it. The text size is
         * one third of the rect's height, and the baseline is moved down by a third of that size
         * so the glyphs sit near the middle: a 150 px rect gives 50 px text with its baseline 16.7
         * px below centre.
         */
        private void draw(Canvas c, RectF rect) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(mBackgroundColor);
            c.drawRect(rect, p);
            p.setColor(mTextColor);
            p.setTextSize(rect.height() / 3);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(mText, rect.centerX(), rect.centerY() + p.getTextSize() / 3, p);
        }
    }

    public SwipeHelper(Context context) {
        // No drag directions and left as the only swipe direction, so rows can only be swiped
        // leftwards and never reordered.
        super(0, ItemTouchHelper.LEFT);
        mButtonWidth = 80 * context.getResources().getDisplayMetrics().density;
    }

    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setOnTouchListener(mOnTouchListener);
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // With no open row the touch is not consumed, so the RecyclerView scrolls and swipes
            // as usual.
            if (mSwipedPos < 0)
                return false;

            RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
            // A touch outside the open row's vertical band, or an open row that is no longer laid
            // out, closes that row and lets the event through.
            if (vh == null || e.getY() < vh.itemView.getTop() || e.getY() > vh.itemView.getBottom()) {
                recoverSwipedItem();
                return false;
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                // The position is saved first because recoverSwipedItem resets mSwipedPos to -1.
                // Buttons count from the row's right edge: with right = 1080 and width 160, x =
                // 950 gives index 0 (the first button) and x = 900 gives index 1.
                int pos = mSwipedPos;
                int index = (int) ((vh.itemView.getRight() - e.getX()) / mButtonWidth);
                recoverSwipedItem();
                if (e.getX() <= vh.itemView.getRight() && index < mButtons.size())
                    mButtons.get(index).mClickListener.onClick(pos);
            }
            // While a row is open, every touch inside its band is consumed here, including the
            // ones before ACTION_UP.
            return true;
        }
    };

    /**
     * Clears the open position before notifying, so a touch arriving during the redraw sees no
     * open row.
     */
    private void recoverSwipedItem() {
        int pos = mSwipedPos;
        mSwipedPos = -1;
        if (pos >= 0 && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyItemChanged(pos);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Opening a different row first closes the one that was open. The buttons are then rebuilt
        // from the subclass for the newly swiped row.
        int pos = viewHolder.getAdapterPosition();
        if (mSwipedPos != pos)
            recoverSwipedItem();
        mSwipedPos = pos;
        mButtons.clear();
        instantiateUnderlayButton(viewHolder, mButtons);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX = dX;
        // Button i spans from right - (i + 1) * width to right - i * width, and the buttons are
        // rebuilt on every frame. Two 160 px buttons stop the row at -320 even when dX is -900.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buttons = new ArrayList<>();
            instantiateUnderlayButton(viewHolder, buttons);
            // The row stops where its buttons end, so they stay visible.
            translationX = Math.max(dX, -buttons.size() * mButtonWidth);
            View item = viewHolder.itemView;
            for (int i = 0; i < buttons.size(); i++) {
                float right = item.getRight() - i * mButtonWidth;
                buttons.get(i).draw(c, new RectF(right - mButtonWidth, item.getTop(), right, item.getBottom()));
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }
}
