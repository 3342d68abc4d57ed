/*
 * Asks for a promo code in a title-less dialog and passes it to an optional PromoCodeListener. OK
 * with an empty field shows an error through DialogUtils and keeps the dialog open. Otherwise the
 * typed text goes to onSubmit and the dialog is dismissed. Cancel calls the listener's onCancel
 * and dismisses. Closing by other means goes through onCancel(DialogInterface), which only calls
 * super, so the listener hears nothing then.
 */
package lk.dialog.ewallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;

public class PromoCodeDialog extends android.support.v4.app.DialogFragment implements OnClickListener {

    public interface PromoCodeListener {
        void onSubmit(String code);

        void onCancel();
    }

    /**
     * Free text field; its content is read only when OK is pressed.
     */
    private EditText codeInput;

    private TextView okButton, cancelButton;

    /**
     * May stay null; each callback is guarded by a null check.
     */
    private PromoCodeListener listener;

    @Override
    public void onStart() {
        // Makes the window match the parent's width and wrap its content's height. This is skipped
        // when getDialog() yields null.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Called before the window gets its content, which the dialog sets after onCreateView
        // returns, so the window shows no title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.dialogfragment_freezone_code, container, false);

        codeInput = (EditText) rootView.findViewById(R.id.editTextCode);
        okButton = (TextView) rootView.findViewById(R.id.btnViewOK);
        okButton.setOnClickListener(this);
        cancelButton = (TextView) rootView.findViewById(R.id.btnViewCancel);
        cancelButton.setOnClickListener(this);
        return rootView;
    }

    public void setListener(PromoCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {

            // An empty field shows the error and returns, so neither dismiss() nor the listener
            // runs and the user can type again.
            if(codeInput.getText().length()==0){
                DialogUtils.showError(getActivity(),getString(R.string.please_enter_promo_code_to_continue));
                return;
            }

            // The code is read into a String before dismiss() runs, and that String is what the
            // listener receives.
            String code = codeInput.getText().toString();

            dismiss();

            if(listener!=null){
                listener.onSubmit(code);
            }

            dismiss();
        }

        if (v == cancelButton) {

            // The listener is told first, then the dialog is dismissed.
            if(listener!=null){
                listener.onCancel();
            }

            dismiss();
        }
    }
}
