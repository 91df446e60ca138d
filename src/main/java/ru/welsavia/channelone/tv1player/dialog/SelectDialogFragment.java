/*
 * The Builder writes the title, items, default, button texts and outside-touch flag into a Bundle,
 * which build attaches as arguments; onCreateDialog rebuilds the list from them each time. The
 * checked row lives only in selected, which row taps update and the positive button reads, so a
 * recreated dialog starts again from the default.
 */
package ru.welsavia.channelone.tv1player.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import ru.welsavia.channelone.tv1player.entities.Quality;

/**
 * A single-choice list of qualities with the default one preselected. The choice (on the positive
 * button), the negative button and a cancel are reported to the target fragment when it is a
 * {@link DialogActionsListener}.
 */
public class SelectDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    private static final String DEFAULT_VALUE = "default_value";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String CANCELED_ON_TOUCH_OUTSIDE = "canceled_on_touch_outside";

    /**
     * Index into the items of the checked row; -1 when the default is not among them.
     */
    private int selected;

    public interface DialogActionsListener {
        void onPositive(Quality item, SelectDialogFragment dialog);

        void onCancel(SelectDialogFragment dialog);

        void onNegative(SelectDialogFragment dialog);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The content must be set through the Builder; a null list fails here.
        ArrayList<Quality> items = (ArrayList<Quality>) args.getSerializable(CONTENT);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            // Labels come from Quality.toString, e.g. "720p", or "1500 kbps" for a height of 0 and
            // a bitrate of 1500000.
            labels[i] = items.get(i).toString();
        }
        // indexOf uses Quality.equals, so the default matches an item with equal bitrate, width
        // and height even when it is a different object.
        selected = items.indexOf(args.getSerializable(DEFAULT_VALUE));
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(TITLE))
                .setSingleChoiceItems(labels, selected, (d, which) -> selected = which)
                .setPositiveButton(args.getString(POSITIVE), (d, which) -> {
                    // With no row checked (selected -1) the button only closes the dialog and
                    // reports nothing.
                    if (listener() != null && selected >= 0) {
                        listener().onPositive(items.get(selected), this);
                    }
                })
                .setNegativeButton(args.getString(NEGATIVE), (d, which) -> {
                    if (listener() != null) listener().onNegative(this);
                })
                .create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(CANCELED_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back, or an outside touch when allowed, lands here; the buttons dismiss without
        // cancelling, so they do not.
        if (listener() != null) listener().onCancel(this);
    }

    private DialogActionsListener listener() {
        // The target is read at each action, not kept in a field; a missing or non-listener target
        // yields null.
        return getTargetFragment() instanceof DialogActionsListener
                ? (DialogActionsListener) getTargetFragment() : null;
    }

    public static class Builder {

        /**
         * Unset texts read back as null, and an unset flag as false, in onCreateDialog.
         */
        private final Bundle args = new Bundle();

        public Builder title(String title) {
            args.putString(TITLE, title);
            return this;
        }

        public Builder content(ArrayList<Quality> content) {
            args.putSerializable(CONTENT, content);
            return this;
        }

        public Builder defaultValue(Quality defaultValue) {
            args.putSerializable(DEFAULT_VALUE, defaultValue);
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

        public SelectDialogFragment build() {
            SelectDialogFragment dialog = new SelectDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
