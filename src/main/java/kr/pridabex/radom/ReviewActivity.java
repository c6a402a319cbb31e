/*
 * Shows a review screen with two lists, one of records and one of warnings, plus an
 * exposure/warning tab toggle, period buttons and navigation arrows. ReviewHelper owns the data
 * and the shared review mode, and nearly all click handling. It reports title, bottom-bar and
 * 12-month text back through a listener that this activity installs. The mode is read from the
 * helper and written back to it, and each change goes through updateViewByChangedTab to restyle
 * the tabs and lists. onCreate must create the helper first and find both RecyclerViews before
 * initReviewDataTab, because that call redraws using them.
 */
package kr.pridabex.radom;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.pridabex.common.SwipeHelper;
import kr.pridabex.data.RadiationReport;
import kr.pridabex.radom.review.ReviewHelper;

public class ReviewActivity extends AppCompatActivity {
    public static final String TAG = "ReviewActivity";


    private RecyclerView mWarnRecyclerView;
    private RecyclerView mRecRecyclerView;

    private TextView mTextViewTitle;

    private ImageButton mImageButtonPrev, mImageButtonNext;

    private ReviewHelper mReviewHelper;

    private TextView mTextViewSum;
    private TextView mTextViewAlarm;
    private TextView mTextViewAlarmAndSum;

    private ImageButton mImageButtonChange;
    private ImageButton mImageButtonSendMail;

    private LinearLayout mLinearLayoutInfo;

    private TextView mTextView12Months;
    private TextView mTextView12MonthsUnit;

    private Button mBtnYear;
    private Button mBtnMonth;
    private Button mBtnDay;
    private Button mBtnHour;

    private Switch mSwitchUnit;

    /**
     * Creates the helper and registers the listener that writes its results into this activity's
     * views. Those views are only looked up later in onCreate, so they must be assigned before the
     * helper invokes any callback.
     */
    private void initReviewDataHelper() {
        mReviewHelper = new ReviewHelper(this);
        mReviewHelper.setOnReviewHelperListener(new ReviewHelper.OnReviewHelperListener() {
            @Override
            public void onUpdateLayoutTitle(String title) {
                mTextViewTitle.setText(title);
            }

            @Override
            public void onUpdateLayoutBottom(int layoutInfoVisibility, int btnYearColor, int btnMonthColor, int btnDayColor, int btnHourColor){

                mLinearLayoutInfo.setVisibility(layoutInfoVisibility);

                if(btnYearColor != -1) {
                    mBtnYear.setBackgroundColor(colorFromRes(btnYearColor));
                }

                if(btnMonthColor != -1) {
                    mBtnMonth.setBackgroundColor(colorFromRes(btnMonthColor));
                }

                if(btnDayColor != -1) {
                    mBtnDay.setBackgroundColor(colorFromRes(btnDayColor));
                }

                if(btnHourColor != -1) {
                    mBtnHour.setBackgroundColor(colorFromRes(btnHourColor));
                }

            }

            public void onUpdateLayout12Months(String sv12Months, String sv12MonthUnit) {
                mTextView12Months.setText(sv12Months);
                mTextView12MonthsUnit.setText(sv12MonthUnit);
            }
        });
    }

    /**
     * Context.getColor exists only from API 23 (M). Older devices fall back to Resources.getColor,
     * which resolves the same resource id without a theme.
     */
    private int colorFromRes(int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getColor(colorResId);
        else
            return getResources().getColor(colorResId);
    }

    // mode 0: exposure tab active, otherwise warning tab active
    private void redrawReviewTab(int mode) {
        // Only mode 0 counts as exposure, so any other value, not just 1, gives the warning
        // styling.
        if(mode == 0) {
            mTextViewSum.setTextColor(Color.BLACK);
            mTextViewSum.setBackgroundColor(colorFromRes(R.color.colorReviewTabActive));

            mTextViewAlarm.setTextColor(Color.WHITE);
            mTextViewAlarm.setBackgroundColor(colorFromRes(R.color.colorReviewTabDeactive));
        }else {
            mTextViewSum.setTextColor(Color.WHITE);
            mTextViewSum.setBackgroundColor(colorFromRes(R.color.colorReviewTabDeactive));

            mTextViewAlarm.setTextColor(Color.BLACK);
            mTextViewAlarm.setBackgroundColor(colorFromRes(R.color.colorReviewTabActive));
        }
    }

    /**
     * Wires the tab labels and the action buttons, then draws the initial state from the helper's
     * stored mode. The last step needs mRecRecyclerView and mWarnRecyclerView to be set already.
     */
    private void initReviewDataTab() {
        mTextViewSum = (TextView)findViewById(R.id.textViewTabSum);
        mTextViewSum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nDataMode = mReviewHelper.getReviewDataMode();
                // Clicking the tab that is already active returns early, so the mode is not
                // rewritten and nothing is redrawn.
                if(nDataMode == 0) {
                    return;
                }

                nDataMode = 0;
                mReviewHelper.setReviewDataMode(nDataMode);
                updateViewByChangedTab(nDataMode);
            }
        });

        mTextViewAlarm = (TextView)findViewById(R.id.textViewTabAlarm);
        mTextViewAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nDataMode = mReviewHelper.getReviewDataMode();
                // Any nonzero mode already counts as the warning tab, so only a switch away from
                // mode 0 goes on.
                if(nDataMode != 0) {
                    return;
                }

                nDataMode = 1;
                mReviewHelper.setReviewDataMode(nDataMode);
                updateViewByChangedTab(nDataMode);
            }
        });

        mImageButtonChange = (ImageButton)findViewById(R.id.imageButtonChange);
        mImageButtonChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the two tab labels, this button always flips the mode: 0 becomes 1 and
                // any other value becomes 0.
                int nDataMode = mReviewHelper.getReviewDataMode();

                if(nDataMode == 0) {
                    nDataMode = 1;
                }else {
                    nDataMode = 0;
                }

                mReviewHelper.setReviewDataMode(nDataMode);
                updateViewByChangedTab(nDataMode);
            }
        });

        mImageButtonSendMail = (ImageButton)findViewById(R.id.imageButtonSendMail);
        mImageButtonSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nDataMode = mReviewHelper.getReviewDataMode();
                // Sending is only offered on the warning tab, so clicks in exposure mode (0) are
                // ignored.
                if(nDataMode == 0) {
                    return;
                }

                // The Handler is created on the click's thread, which is the UI thread. The send
                // therefore runs on it about 10 ms later, after this click callback has returned.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mReviewHelper.sendWarningData(ReviewActivity.this);
                    }
                }, 10);
            }
        });

        mTextViewAlarmAndSum = (TextView)findViewById(R.id.textViewAlarmAndSum);

        int nDataMode = mReviewHelper.getReviewDataMode();
        updateViewByChangedTab(nDataMode);
    }

    /**
     * Besides the tab colors, this sets the header text and shows the warning list only outside
     * mode 0. The record list turns white in exposure mode and light gray while the warning list
     * is shown.
     */
    private void updateViewByChangedTab(int mode) {
        redrawReviewTab(mode);


        if(mode == 0) {
            mTextViewAlarmAndSum.setText(R.string.exposure);
            mWarnRecyclerView.setVisibility(View.GONE);
            mRecRecyclerView.setBackgroundColor(Color.WHITE);

        }else {
            mTextViewAlarmAndSum.setText(R.string.warning);
            mWarnRecyclerView.setVisibility(View.VISIBLE);
            mRecRecyclerView.setBackgroundColor(Color.LTGRAY);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        /* Title Bar 지우기 */
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The helper must exist before anything below, because the unit switch, the adapters and
        // every button listener are taken from it.
        initReviewDataHelper();

        int nUnit = mReviewHelper.getmDisplayUnit();

        mSwitchUnit = (Switch)findViewById(R.id.switchUnit);
        // The stored display unit maps to the switch: 0 leaves it unchecked and any other value
        // checks it. Clicks on it are then handled by the helper.
        mSwitchUnit.setChecked(nUnit!=0);
        mSwitchUnit.setOnClickListener(mReviewHelper.onClickListenerSwitchUnit);





        // Both adapters are built before they are fetched with getRecordAdapter and getWarnAdapter
        // below.
        mReviewHelper.initRecordAdapter();
        mReviewHelper.initWarnAdapter();

        mRecRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewRec);
        RecyclerView.LayoutManager recLinearLayoutManager = new LinearLayoutManager(this);

        mRecRecyclerView.setLayoutManager(recLinearLayoutManager);
        mRecRecyclerView.setAdapter(mReviewHelper.getRecordAdapter());

        DividerItemDecoration recDividerItemDecoration = new DividerItemDecoration(mRecRecyclerView.getContext(),
                ((LinearLayoutManager) recLinearLayoutManager).getOrientation());

        mRecRecyclerView.addItemDecoration(recDividerItemDecoration);

        // Swipe actions are attached to the record list only; the warning list gets dividers but
        // no swipe buttons.
        initRecyclerViewSwipe(mRecRecyclerView);



        mWarnRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewWarn);

        RecyclerView.LayoutManager warnLinearLayoutManager = new LinearLayoutManager(this);

        mWarnRecyclerView.setLayoutManager(warnLinearLayoutManager);
        mWarnRecyclerView.setAdapter(mReviewHelper.getWarnAdapter());


        DividerItemDecoration warnDividerItemDecoration = new DividerItemDecoration(mWarnRecyclerView.getContext(),
                ((LinearLayoutManager) warnLinearLayoutManager).getOrientation());

        mWarnRecyclerView.addItemDecoration(warnDividerItemDecoration);

        mReviewHelper.initFileDB(this);

        mTextViewTitle = (TextView)findViewById(R.id.textViewTitle);


        mImageButtonPrev = (ImageButton)findViewById(R.id.imageButtonPrev);
        mImageButtonPrev.setOnClickListener(mReviewHelper.onClickListenerButtonPrev);

        mImageButtonNext  = (ImageButton)findViewById(R.id.imageButtonNext);
        mImageButtonNext.setOnClickListener(mReviewHelper.onClickListenerButtonNext);

        // Must run after both RecyclerViews are assigned, since its final updateViewByChangedTab
        // call changes their visibility and background.
        initReviewDataTab();


        mLinearLayoutInfo = (LinearLayout) findViewById(R.id.linearLayoutInfo);
        // Starts hidden; later it is shown or hidden through onUpdateLayoutBottom.
        mLinearLayoutInfo.setVisibility(View.GONE);

        mTextView12Months = (TextView)findViewById(R.id.textView12Months);
        mTextView12MonthsUnit = (TextView)findViewById(R.id.textView12MonthsUnit);


        mBtnYear = (Button)findViewById(R.id.buttonYear);
        mBtnYear.setOnClickListener(mReviewHelper.onClickListenerButtonYear);
        mBtnMonth = (Button)findViewById(R.id.buttonMonth);
        mBtnMonth.setOnClickListener(mReviewHelper.onClickListenerButtonMonth);
        mBtnDay = (Button)findViewById(R.id.buttonDay);
        mBtnDay.setOnClickListener(mReviewHelper.onClickListenerButtonDay);
        mBtnHour = (Button)findViewById(R.id.buttonHour);
        mBtnHour.setOnClickListener(mReviewHelper.onClickListenerButtonHour);

    }

    /**
     * Shows the swiped item's position in a long toast and returns true; the same applies to
     * shbtnShare below.
     */
    private SwipeHelper.UnderlayButton shbtnLike = new SwipeHelper.UnderlayButton("Like", 0, new SwipeHelper.UnderlayButtonClickListener() {
        @Override
        public boolean onClick(int pos) {
            Toast.makeText(getApplicationContext(), "You clicked like on item position "+pos, Toast.LENGTH_LONG).show();
            return true;
        }
    });
    private SwipeHelper.UnderlayButton shbtnShare = new SwipeHelper.UnderlayButton("Share", 0, new SwipeHelper.UnderlayButtonClickListener() {
        @Override
        public boolean onClick(int pos) {
            Toast.makeText(getApplicationContext(), "You clicked share on item position "+pos, Toast.LENGTH_LONG).show();
            return true;
        }
    });

    /**
     * Adds a single "SEND" underlay button to each swiped row of the given list. Tapping it sends
     * the review data for that row position through the helper.
     */
    private void initRecyclerViewSwipe(RecyclerView recyclerView) {



        // Created once per call and shared by every row, so all rows use the same button object
        // and click listener.
        final SwipeHelper.UnderlayButton shbtnSend = new SwipeHelper.UnderlayButton("SEND", R.drawable.ic_baseline_send_24, new SwipeHelper.UnderlayButtonClickListener() {
            @Override
            public boolean onClick(int pos) {

                // The report callback is empty, so the receiver, title and result it receives are
                // discarded. Only the immediate boolean from sendReviewData reaches SwipeHelper.
                boolean bRet = mReviewHelper.sendReviewData(ReviewActivity.this, pos, new RadiationReport.OnReportListener() {
                    @Override
                    public void onReport(String receiver, String title, boolean result) {
                    }
                });

                if(bRet == false) {
                    return false;
                }

                return true;
            }
        });

        SwipeHelper swipeHelper = new SwipeHelper(this) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // Re-applies black and the radiation color each time a row's buttons are built.
                // Since the button object is shared, every row gets these colors.
                shbtnSend.setColor(Color.BLACK, ReviewActivity.this.getResources().getColor(R.color.colorRadiation));

                underlayButtons.add(shbtnSend);
            }
        };

        //Attach
        swipeHelper.attachToRecyclerView(recyclerView);
    }

}
