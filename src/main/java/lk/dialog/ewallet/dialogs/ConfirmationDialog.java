/*
 * Shows a title-less confirmation dialog with a title, a message and two text buttons, and reports
 * which button was pressed to an optional ConfirmationListener. The texts and the listener are set
 * through the setters before the view is created, because onCreateView copies the fields into the
 * views only once. Empty OK and cancel texts fall back to string resources, and an empty title
 * leaves the layout's own title text in place. onStart then stretches the window to full width.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import lk.dialog.ewallet.R;

public class ConfirmationDialog extends android.support.v4.app.DialogFragment implements OnClickListener {

    /**
     * Callback for the two buttons; onConfirm follows the OK button and onCancel follows the
     * cancel button, each just before the dialog dismisses itself.
     */
    public interface ConfirmationListener {

        void onConfirm();

        void onCancel();
    }

    /**
     * May stay null; onClick checks it before each call.
     */
    private ConfirmationListener listener;

    /**
     * An empty string means "not set": title keeps the layout default, and okText and cancelText
     * use R.string.proceed and R.string.cancel.
     */
    private String title = "", message = "", okText = "", cancelText = "";

    private TextView titleView, messageView, okButton, cancelButton;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs in onStart, once the dialog window exists, so the width matches the parent and
            // the height wraps the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature only takes effect before the window gets its content, which the dialog
        // sets after onCreateView returns, so it is called first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout supply the visible background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.layout_dialog_confirmation, container, false);

        titleView = (TextView) rootView.findViewById(R.id.textViewTitle);
        messageView = (TextView) rootView.findViewById(R.id.textViewMessage);

        okButton = (TextView) rootView.findViewById(R.id.textViewOK);
        okButton.setOnClickListener(this);

        cancelButton = (TextView) rootView.findViewById(R.id.textViewCancel);
        cancelButton.setOnClickListener(this);

        if (title.length() > 0) {
            titleView.setText(title);
        }

        messageView.setText(message);

        // For example, setOkText("Pay") shows "Pay", while the default "" shows the
        // R.string.proceed text.
        okButton.setText(okText.length() > 0 ? okText : getString(R.string.proceed));
        cancelButton.setText(cancelText.length() > 0 ? cancelText : getString(R.string.cancel));

        return rootView;
    }

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // The listener is optional. Each button notifies it, when set, before calling dismiss().
        if (v == okButton) {

            if(listener!=null){
                listener.onConfirm();
            }

            dismiss();
        }

        if (v == cancelButton) {

            if(listener!=null){
                listener.onCancel();
            }

            dismiss();
        }
    }
}
