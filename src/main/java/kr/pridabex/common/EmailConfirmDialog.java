/*
 * Shows a modal dialog with an email subject and recipient and a field for a code, then reports
 * the OK or Cancel press to a registered listener and closes itself. The address and subject
 * setters only take effect if called before the dialog is first shown, because onCreate reads them
 * once to build the message. Back-key and outside-touch cancelling are turned off, so the user
 * leaves through the two buttons.
 */
package kr.pridabex.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import kr.pridabex.radom.R;

public class EmailConfirmDialog extends Dialog implements View.OnClickListener {

    public interface EmailConfirmDialogListener {
        void onPositiveClicked(String authCode);

        void onNegativeClicked();
    }

    private String szEmailAddress = "";
    private String szEmailSubject = "[RADOM] Report";

    private TextView tvMsg;
    private EditText editTextAuthCode;
    private Button btnOK;
    private Button btnCancel;

    private EmailConfirmDialogListener mEmailConfirmDialogListener;

    public EmailConfirmDialog(@NonNull Context context) {
        super(context);
    }

    public EmailConfirmDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setDialogListener(EmailConfirmDialogListener listener) {
        mEmailConfirmDialogListener = listener;
    }

    public void setEmailAddress(String address) {
        szEmailAddress = address;
    }

    public void setEmailSubject(String subject) {
        // An empty subject keeps the default; a null subject throws at length().
        if (subject.length() > 0) {
            szEmailSubject = subject;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_email_confirm);
        setCancelable(false);

        // descriptions...
        tvMsg = (TextView) findViewById(R.id.textViewMsg);
        // Built once here, so later setter calls do not change the shown message.
        tvMsg.setText("Subject:" + szEmailSubject + "\nTO:" + szEmailAddress);
        editTextAuthCode = (EditText) findViewById(R.id.editTextAuthCode);

        // buttons...
        btnOK = (Button) findViewById(R.id.buttonOK);
        btnCancel = (Button) findViewById(R.id.buttonCancel);

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        if (vid == R.id.buttonOK) {
            // Passed exactly as typed, possibly empty, with no checking here.
            String etCode = editTextAuthCode.getText().toString();
            if (mEmailConfirmDialogListener != null) {
                mEmailConfirmDialogListener.onPositiveClicked(etCode);
            }
            // Dismisses even when no listener is set, so a press with no listener is simply lost.
            dismiss();

        } else if (vid == R.id.buttonCancel) {
            if (mEmailConfirmDialogListener != null) {
                mEmailConfirmDialogListener.onNegativeClicked();
            }
            dismiss();
        }
    }
}
