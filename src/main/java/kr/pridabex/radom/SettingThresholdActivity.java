/*
 * Screen that only inflates the threshold setting layout and attaches no behavior of its own in
 * code.
 */
package kr.pridabex.radom;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SettingThresholdActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_threshold);
    }
}
