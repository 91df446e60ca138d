/*
 * build hands the Builder's Bundle to the fragment as its arguments, and onCreateDialog reads the
 * title, message, both button texts and the outside-touch flag back from it into an AlertDialog.
 * Each report looks up the listener afresh at the moment of the click or cancel.
 */
package ru.welsavia.channelone.tv1player.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A title, a message and up to two buttons. The buttons and a cancel are reported to the target
 * fragment when it is a {@link DialogActionsListener}. The texts live in the arguments, so the
 * dialog survives a recreate.
 */
public class SimpleDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";

    public interface DialogActionsListener {
        void onPositive(SimpleDialogFragment dialog);

        void onNeutral(SimpleDialogFragment dialog);

        void onNegative(SimpleDialogFragment dialog);

        void onCancel(SimpleDialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was made without build, so the Builder is the
        // way to create it.
        Bundle args = requireArguments();
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(CONTENT))
                .setPositiveButton(args.getString(POSITIVE), (d, which) -> {
                    // The listener is fetched once for the check and again for the call; both read
                    // the same target.
                    if (listener() != null) listener().onPositive(this);
                })
                .setNegativeButton(args.getString(NEGATIVE), (d, which) -> {
                    if (listener() != null) listener().onNegative(this);
                })
                .create();
        // Without the Builder's flag this is false, so outside touches leave the dialog open.
        dialog.setCanceledOnTouchOutside(args.getBoolean(CANCELED_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back, or an outside touch when allowed, arrives here; the buttons dismiss rather than
        // cancel, so they never do.
        if (listener() != null) listener().onCancel(this);
    }

    private DialogActionsListener listener() {
        // Null when no target fragment is set or it does not implement this class's listener; each
        // caller then reports nothing.
        return getTargetFragment() instanceof DialogActionsListener
                ? (DialogActionsListener) getTargetFragment() : null;
    }

    public static class Builder {

        /**
         * Each setter adds one key; keys never set read back as null texts.
         */
        private final Bundle args = new Bundle();

        public Builder title(String title) {
            args.putString(TITLE, title);
            return this;
        }

        public Builder content(String content) {
            args.putString(CONTENT, content);
            return this;
        }

        public Builder negativeText(String negativeText) {
            args.putString(NEGATIVE, negativeText);
            return this;
        }

        public Builder positiveText(String positiveText) {
            args.putString(POSITIVE, positiveText);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            args.putBoolean(CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
            return this;
        }

        public SimpleDialogFragment build() {
            SimpleDialogFragment dialog = new SimpleDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
