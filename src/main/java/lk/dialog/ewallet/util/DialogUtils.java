/*
 * Static helpers that show modal dialogs for errors, for successes and for a call prompt. Each
 * dialog is built from a custom layout inside an AlertDialog with the light device dialog theme,
 * cannot be cancelled, has no title bar and uses a transparent window. The status-code variants
 * turn a number into text through StatusMessageDb, fall back to a caller message, and pass the
 * result to showMessageDialog. Each builder swallows any exception, so on a failure no dialog
 * appears.
 */
package lk.dialog.ewallet.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import lk.dialog.ewallet.R;

public class DialogUtils {
    /**
     * Uses the unknown_error string as the fallback, so a status with no stored message still
     * shows text; the OK listener only dismisses.
     */
    public static void showCallError(Context context, int status) {

        showErrorForCodeWithListener(context, status, context.getString(R.string.unknown_error), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Shows a dialog with Call and Cancel buttons whose message wraps the stored text for status
     * in the call_to_rest_msg format.
     */
    public static void showCallErrorWithAction(final Context context, int status, final DialogInterface.OnClickListener onClickListener) {
        try {
            // The ContextThemeWrapper applies the light device dialog theme whatever theme the
            // caller's context uses.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_dialog_confirmation, null);
            builder.setView(view);
            // Not cancelable, so Back and outside taps do not close the dialog; only a button
            // does.
            builder.setCancelable(false);
            // The dialog has to exist before the button listeners are built, because they capture
            // it in order to dismiss it.
            final AlertDialog dialog = builder.create();
            // Hides the system title bar so that only the layout's own title view shows; this is
            // done before show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


            TextView titleView = view.findViewById(R.id.textViewTitle);
            titleView.setText(context.getString(R.string.error));
            TextView messageView = view.findViewById(R.id.textViewMessage);
            // This path has no fallback text: if the lookup throws, the outer catch ends the
            // method and no dialog appears.
            String msg = StatusMessageDb.getInstance(context).getMessage(status);
            // The stored message goes into the call_to_rest_msg format, and the result is rendered
            // as HTML.
            String callMessage = String.format(context.getString(R.string.call_to_rest_msg), msg);
            messageView.setText(Html.fromHtml(callMessage));
            TextView callButton = view.findViewById(R.id.textViewOK);
            callButton.setText(context.getString(R.string.call));
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The caller listener runs first, with the dialog and 0, and the dialog is
                    // dismissed after it; with a null listener the dialog just closes.
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, 0);
                    }
                    dialog.dismiss();
                }
            });
            TextView cancelButton = view.findViewById(R.id.textViewCancel);
            // Cancel only dismisses the dialog; the caller listener is not run.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }


    public static void showErrorForCode(Context context, int status, String errMessage) {
        showErrorForCodeWithListener(context, status, errMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Statuses -1 and -2 always show the generic service error. Any other status is looked up, and
     * an empty result or an exception falls back to errMessage. For example, status 12 with no
     * stored text shows errMessage under the Error title.
     */
    public static void showErrorForCodeWithListener(Context context, int status, String errMessage, DialogInterface.OnClickListener onClickListener) {

        String msg;
        if (status == -1 || status == -2) {
            msg = context.getString(R.string.ez_cash_service_error);
        } else {
            try {
                msg = StatusMessageDb.getInstance(context).getMessage(status);
                // If the lookup returns null, length() throws, and the catch handles it like any
                // other failed lookup by using errMessage.
                if (msg.length() <= 0) {
                    msg = errMessage;
                }
            } catch (Exception e) {
                msg = errMessage;
                e.printStackTrace();
            }
        }

        // Passes true, so stored messages are rendered as HTML.
        showMessageDialog(context, true, context.getString(R.string.error), msg, context.getString(R.string.ok), onClickListener);
    }

    /**
     * Status 5 is a success and shows under the successful title; any other status under Error.
     */
    public static void showStatus(Context context, int status, String errMessage) {
        if (status == 5) {
            showSuccessForCode(context, status, errMessage);
        } else {
            showErrorForCode(context, status, errMessage);
        }
    }

    /**
     * Shows message as plain text under the Error title, with an OK button that only dismisses.
     */
    public static void showError(Context context, String message) {
        showMessageDialog(context, false, context.getString(R.string.error), message, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Like showError, but the caller's listener runs after the dialog is dismissed.
     */
    public static void showErrorWithListener(Context context, String message, DialogInterface.OnClickListener yesClickListener) {

        showMessageDialog(context, false, context.getString(R.string.error), message, context.getString(R.string.ok), yesClickListener);
    }

    /**
     * Lets the caller choose the button text; the title is still Error.
     */
    public static void showErrorWithTitle(Context context, String message, String btnTitle, DialogInterface.OnClickListener yesClickListener) {

        showMessageDialog(context, false, context.getString(R.string.error), message, btnTitle, yesClickListener);
    }

    /**
     * Shared builder behind most helpers here: it inflates the message layout, fills in the title,
     * message and button text, and shows the dialog.
     */
    public static void showMessageDialog(Context context, boolean isHtml, String title, String message, String btnTitle, final DialogInterface.OnClickListener onClickListener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
            LayoutInflater inflater = LayoutInflater.from(context);
            View rootView = inflater.inflate(R.layout.layout_dialog_message, null);
            builder.setView(rootView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView messageView = rootView.findViewById(R.id.textViewMessage);
            // Only the status-code helpers pass true here; every other caller in this class passes
            // plain text.
            if (isHtml) {
                messageView.setText(Html.fromHtml(message));
            } else {
                messageView.setText(message);
            }
            TextView titleView = rootView.findViewById(R.id.title);
            titleView.setText(title);

            TextView okButton = rootView.findViewById(R.id.btnOk);
            okButton.setText(btnTitle);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, the reverse of the Call
                    // button order in showCallErrorWithAction; the listener receives the dialog
                    // and 0.
                    dialog.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, 0);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }


    /**
     * Success version of showErrorForCode, with an OK listener that only dismisses.
     */
    public static void showSuccessForCode(Context context, int status, String errMessage) {
        showSuccessForCodeWithListener(context, status, errMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Uses the same -1/-2 handling and errMessage fallback as showErrorForCodeWithListener, but
     * shows the result under the successful title; lookup exceptions are caught without printing a
     * stack trace.
     */
    public static void showSuccessForCodeWithListener(Context context, int status, String errMessage, DialogInterface.OnClickListener onClickListener) {

        String msg;
        if (status == -1 || status == -2) {
            msg = context.getString(R.string.ez_cash_service_error);
        } else {
            try {
                msg = StatusMessageDb.getInstance(context).getMessage(status);
                if (msg.length() <= 0) {
                    msg = errMessage;
                }
            } catch (Exception e) {
                msg = errMessage;
            }
        }

        showMessageDialog(context, true, context.getString(R.string.successful), msg, context.getString(R.string.ok), onClickListener);
    }

    /**
     * Builds its own dialog instead of calling showMessageDialog. The message is plain text, and
     * the OK button keeps the label from the layout, since its text is never set.
     */
    public static void showSuccess(Context context, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog));
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_dialog_message, null);
            builder.setView(view);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView messageView = view.findViewById(R.id.textViewMessage);
            messageView.setText(message);
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(context.getString(R.string.successful));

            TextView okButton = view.findViewById(R.id.btnOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Plain-text success dialog whose OK button dismisses the dialog and then runs the caller's
     * listener.
     */
    public static void showSuccessWithListener(Context context, String message, DialogInterface.OnClickListener yesClickListener) {

        showMessageDialog(context, false, context.getString(R.string.successful), message, context.getString(R.string.ok), yesClickListener);
    }

}
