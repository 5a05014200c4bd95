/*
 * Contract for activities that track whether they may still touch the UI, with Helper holding that
 * state and a nested BaseActivity that forwards Activity lifecycle calls to it. Helper counts as
 * active only between onResume and onPause or onSaveInstanceState, and never once the activity is
 * finishing or destroyed. showDialog uses that check and a count of open dialogs to decide whether
 * to show. Implementing activities forward their lifecycle overrides to a Helper, as BaseActivity
 * and CollectionPlaylistsActivity both do.
 */
package com.cynovel.staroeradio.collection.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.cynovel.util.BugReporter.Log;

public interface IBaseActivity {
    void onPause();

    void onResume();

    void showDialog(Dialog dialog);

    void onDialogShowed();
    void onDialogHidden();

    void onSaveInstanceState(Bundle outState);

    boolean isActive();
    boolean isInactive();

    /**
     * Activities meet this through Activity.isFinishing.
     */
    public boolean isFinishing();
    public class BaseActivity extends Activity implements IBaseActivity {
        /**
         * Built with this activity, so isActive checks this activity's finishing and destroyed
         * state.
         */
        IBaseActivity.Helper mHelper = new IBaseActivity.Helper(this);

        @Override
        public void onPause() {
            super.onPause();
            mHelper.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            mHelper.onResume();
        }

        @Override
        public void onDialogShowed() {
            mHelper.onDialogShowed();
        }

        @Override
        public void onDialogHidden() {
            mHelper.onDialogHidden();
        }

        @Override
        public void showDialog(Dialog dialog) {
            mHelper.showDialog(dialog);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            mHelper.onSaveInstanceState(outState);
        }

        @Override
        public boolean isActive() {
            return mHelper.isActive();
        }

        @Override
        public boolean isInactive() {
            return mHelper.isInactive();
        }
    }

    /**
     * One helper per activity; its flags change only through the lifecycle and dialog calls
     * forwarded to it.
     */
    public class Helper {
        private static final String TAG = "BaseActivity";
        private Activity mActivity;

        /**
         * Starts true, so isActive is false until the first onResume.
         */
        private boolean mIsPaused = true;
        /**
         * Set by onSaveInstanceState and cleared by onResume; while set, isActive is false, which
         * blocks UI work such as dialogs after the state is saved.
         */
        private boolean mStateSaved = false;
        /**
         * Raised by showDialog and lowered by the dismiss listener it installs; outside calls to
         * onDialogShowed or onDialogHidden also move it.
         */
        private int mDialogsCount = 0;

        public Helper(Activity activity) {
            mActivity = activity;
        }

        public void onPause() { mIsPaused = true; }

        public void onResume() {
            mIsPaused = false;
            mStateSaved = false;
        }

        public void onDialogShowed() {
            mDialogsCount++;
        }

        public void onDialogHidden() {
            mDialogsCount--;
        }

        public void onSaveInstanceState(Bundle outState) {
            mStateSaved = true;
        }

        public boolean isPaused() {
            return mIsPaused;
        }

        public void showDialog(Dialog dialog) {
            // Dialogs asked for while inactive are dropped silently, and the count is left
            // unchanged.
            if (isInactive()) {
                return;
            }
            // Counts of 0, 1 or 2 let a dialog through, so up to three can be open together; a
            // fourth is refused and logged.
            if (mDialogsCount > 2) {
                Log.e(TAG, "isActive>>> Cannot show a dialog. Maybe one or two are already showed?");
                return;
            }
            // A Dialog keeps a single dismiss listener, so this replaces any the caller set, and
            // dismissing lowers the count.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDialogHidden();
                }
            });
            onDialogShowed();
            dialog.show();
        }

        public boolean isActive() {
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older devices skip this check
            // and rely on the finishing, paused and saved-state checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed()) {
                Log.i(TAG, "isActive>>> I am destroyed ! Paused ? " + mIsPaused);
                return false;
            }
            if (mActivity.isFinishing()) {
                Log.i(TAG, "isActive>>> I am finishing ! Paused ? " + mIsPaused);
                return false;
            }
            if (isPaused()) {
                Log.i(TAG, "isActive>>> I am finishing ! Paused ? " + mIsPaused);
                return false;
            }
            // Even when resumed, a saved state counts as inactive until the next onResume clears
            // it.
            if (mStateSaved) {
                Log.i(TAG, "isActive>>> IThe state has been already saved ! Preventing from actions. Paused ? " + mIsPaused);
                return false;
            }
            Log.d(TAG, "isActive>>> I am all right ! Do whatever you want !");
            return true;
        }

        public boolean isInactive() {
            return !isActive();
        }
    }
}
