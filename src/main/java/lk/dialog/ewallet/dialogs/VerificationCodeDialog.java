/*
 * Asks the user for a verification code in a full-width dialog with no title. OK checks that the
 * code is not empty, passes it to the hosting LoginActivity's verifyCode and closes the dialog;
 * Cancel only closes it.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.activities.LoginActivity;
import lk.dialog.ewallet.util.DialogUtils;

public class VerificationCodeDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private TextView cancelButton, okButton;
    private EditText codeInput;

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window is created and attached by then; the width
            // fills the screen and the height wraps the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This must come before the content is set on the window, which happens after onCreateView
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialogfragment_verification_code, container, false);

        codeInput = view.findViewById(R.id.editTextCode);
        okButton = view.findViewById(R.id.btnViewOK);
        okButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.btnViewCancel);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // An empty code shows a message and returns early, so dismiss() is not reached.
            if (codeInput.getText().length() == 0) {
                DialogUtils.showError(getActivity(), getString(R.string.please_enter_verification_code_to_continue));
                return;
            }
            // With any other host activity the typed code is dropped, but dismiss() still runs.
            if (getActivity() instanceof LoginActivity) {
                ((LoginActivity) getActivity()).verifyCode(codeInput.getText().toString());
            }
            dismiss();
        }
        // Cancel closes the dialog without passing anything to the activity.
        if (v == cancelButton) {
            dismiss();
        }
    }


}
