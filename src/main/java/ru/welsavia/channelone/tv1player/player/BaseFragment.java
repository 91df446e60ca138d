package ru.welsavia.channelone.tv1player.player;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A fragment that shows its dialogs in its own fragment manager (so they may target it), one per
 * tag: a new dialog replaces the one shown under the same tag.
 */
public class BaseFragment extends Fragment {

    /** Shows the dialog only while added and before the state is saved; otherwise drops it. */
    protected void showDialogSafely(DialogFragment dialog, String tag) {
        if (isAdded() && !isStateSaved()) {
            dismissDialogIfExist(tag);
            dialog.show(getParentFragmentManager(), tag);
        }
    }

    protected void dismissDialogIfExist(String tag) {
        if (isAdded()) {
            Fragment shown = getParentFragmentManager().findFragmentByTag(tag);
            if (shown instanceof DialogFragment) {
                ((DialogFragment) shown).dismissAllowingStateLoss();
            }
        }
    }
}
