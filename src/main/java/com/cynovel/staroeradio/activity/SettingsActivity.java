/*
 * Settings screen for the version label, banner-removal purchase entry, stream bitrate on a
 * three-step seek bar, playback volume and auto-shutdown. Bitrate and volume are written to Prefs,
 * and SRPlayerService is told by broadcast when the user releases the bar. The activity itself
 * listens to the volume and auto-shutdown bars. The auto-shutdown bar counts minutes, and while a
 * shutdown is pending a CountDownTimer refreshes label and bar each minute. The timer is started
 * from onResume and stopped in onPause, in onDestroy and while the user drags. For non-pro users
 * an IAB listener is added in onCreate and removed in onDestroy.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.misc.CommonDefs;
import com.cynovel.staroeradio.misc.OnBitrateValueListener;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.AutoshutdownManager;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManager;
import com.cynovel.util.IABManagerListener;

public class SettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private String LOG_TAG = "SR_SETTINGS_ACTIVITY";
    private IABManagerListener m_iabManagerListener;
    /**
     * Seek bar positions for the three bitrates; toogleButtons maps the stored values 32, 64 and
     * 128 onto them.
     */
    private static final int BIT32 = 0;
    private static final int BIT64 = 1;
    private static final int BIT128 = 2;

    SeekBar.OnSeekBarChangeListener emptySeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Looked up on every call instead of being cached in a field.
     */
    private Button getRemoveBannerButton() {
        return (Button) findViewById(R.id.removeBannerButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_activity);

        View buttonSendLog = findViewById(R.id.buttonSendLog);
        buttonSendLog.setVisibility(CommonDefs.ALPHA ? View.VISIBLE : View.GONE);

        View copyright = findViewById(R.id.copyrightTextView);
        copyright.setVisibility(CommonDefs.ALPHA ? View.GONE : View.VISIBLE);

        buttonSendLog.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With full session logging on, stored reports are processed; otherwise session
                // logs are sent. The toast appears whatever the outcome.
                if (CommonDefs.READ_LOGCAT) {
                    SRApplication.getErrorReporter().sendSessionLogcats();
                }
                if (CommonDefs.WRITE_FULL_SESSION_LOG) {
                    SRApplication.getErrorReporter().processReports(5);
                } else {
                    SRApplication.getErrorReporter().sendSessionLogs();
                }
                try {
                    Toast.makeText(SettingsActivity.this, getString(R.string.label_send_session_logs_success),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        updateVersionTextView();

        // Hidden by default and shown only to non-pro users when IABManager says products can be
        // bought. Clicking it opens DonatActivity and closes settings.
        getRemoveBannerButton().setVisibility(View.GONE);
        if (!Prefs.getInstance(this).getIsProVersion()) {
            // Remove Ads Button Hidden while can't buy
            if (IABManager.sharedInstance().canBuyProducts()) {
                getRemoveBannerButton().setVisibility(View.VISIBLE);
                getRemoveBannerButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(LOG_TAG, "Try purchase PRO-version");
                        startActivity(new Intent(SettingsActivity.this, DonatActivity.class));
                        finish();
                    }
                });
            }

            // Reacts only to the base pro id or null. Success hides the button and failure shows
            // an error dialog, while other states are ignored; nothing is written to Prefs here.
            m_iabManagerListener = new IABManagerListener() {
                @Override
                public void onPurchaseFinished(String productID, PurchaseState state) {
                    if (productID == null || productID.equals("com.cynovel.staroeradio.pro")) {
                        if (state == IABManagerListener.PurchaseState.PURCHASE_ALREADY_DONE
                                || state == IABManagerListener.PurchaseState.PURCHASE_SUCCEDED) {
                            Log.i(LOG_TAG, "Purchase PRO-version succeded");
                            getRemoveBannerButton().setVisibility(View.GONE);
                        } else if (state == PurchaseState.PURCHASE_FAILED) {
                            Log.i(LOG_TAG, "Purchase PRO-version failed");
                            showPurchaseErrorMessage();
                        }
                    }
                }

                @Override
                public void onInitializeFinished(boolean success) {
                }
            };

            IABManager.sharedInstance().addIABManagerListener(m_iabManagerListener);
        }

        // Each progress change during a drag writes Prefs at once, but the player is told only on
        // release.
        getBitrateView().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == BIT32) {
                    onQuality32Clicked();
                } else if (progress == BIT64) {
                    onQuality64Clicked();
                } else if (progress == BIT128) {
                    onQuality128Clicked();
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The player service restarts the stream at the bitrate the user let go at.
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendBroadcast(new Intent(SRPlayerService.ACTION_PLAYBACK_BITRATE_CHANGED));
            }

        });

        // The bitrate listener is already attached, so setProgress here can call
        // onProgressChanged, which writes the same stored bitrate back.
        toogleButtons();
        m_volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekBar);
        m_volumeSeekBar.setOnSeekBarChangeListener(this);
        // Volume is stored as a fraction and shown as a percent, so 0.75 becomes 75.
        int progress = (int) (Prefs.getInstance(this).getCurrentVolume() * 100);
        m_volumeSeekBar.setProgress(progress);

        // Progress on this bar is minutes. Its starting value is set later by initValues in
        // onResume.
        m_autoShutdownSeekBar = (SeekBar) findViewById(R.id.autoshutdownSeekBar);
        m_autoShutdownSeekBar.setOnSeekBarChangeListener(this);

        m_autoShutdownStatusLabel = (TextView) findViewById(R.id.autoshutdown_label);
    }

    @Override
    public void onBackPressed() {
        // While a purchase flow is running, back is ignored so the activity stays alive to receive
        // the result in onActivityResult.
        if (IABManager.sharedInstance().purchasingLaunched()) {
            Log.i(LOG_TAG, "Prevent close activity, after launch purchasing!");
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        initValues();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoshutdownFollowTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopAutoshutdownFollowTimer();
        if (m_iabManagerListener != null) {
            IABManager.sharedInstance().removeIABManagerListener(m_iabManagerListener);
            m_iabManagerListener = null;
        }

        Log.i(LOG_TAG, "Destroy activity.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IABManager sees every result first; results it consumes stop here.
        if (IABManager.sharedInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void purchaseRemoveBanner() {
        IABManager.sharedInstance().purchaseProduct(this, "com.cynovel.staroeradio.pro");
    }

    private OnBitrateValueListener m_bitrateValueListener;

    public int preferedBitrate() {
        return Prefs.getInstance(this).getCurrentBitrate();
    }

    private SeekBar getBitrateView() {
        // Null when the layout has no bitrate bar.
        return findViewById(R.id.bitSeekBar) != null ? (SeekBar) findViewById(R.id.bitSeekBar) : null;
    }

    private void toogleButtons() {

        // Only 32, 64 and 128 move the bar; any other stored value leaves it where it is.
        final int bitrate = preferedBitrate();

        if (bitrate == 32) {
            getBitrateView().setProgress(BIT32);
        } else if (bitrate == 64) {
            getBitrateView().setProgress(BIT64);
        } else if (bitrate == 128) {
            getBitrateView().setProgress(BIT128);
        }
    }

    /**
     * Persists the value, then notifies the optional listener set through
     * setOnBitrateValueListener.
     */
    private void setPlayerPreferedBitrate(int value) {
        Prefs.getInstance(this).setCurrentBitrate(value);

        if (m_bitrateValueListener != null)
            m_bitrateValueListener.onBitrateChanged(value);
    }

    private void onQuality32Clicked() {
        setPlayerPreferedBitrate(32);
        toogleButtons();
    }

    private void onQuality64Clicked() {
        setPlayerPreferedBitrate(64);
        toogleButtons();
    }

    private void onQuality128Clicked() {
        setPlayerPreferedBitrate(128);
        toogleButtons();
    }

    public void setOnBitrateValueListener(OnBitrateValueListener listener) {
        m_bitrateValueListener = listener;
    }

    private TextView getVersionTextView() {
        return (TextView) findViewById(R.id.versionTextView);
    }

    private void updateVersionTextView() {
        TextView versionTextView = getVersionTextView();

        if (versionTextView != null) {
            // If the lookup throws, versionName stays null, which StringBuilder appends as "null",
            // and versionCode stays 0.
            String versionName = null;
            int versionCode = 0;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            StringBuilder builder = new StringBuilder(getString(R.string.version));
            builder.append(" ").append(versionName);
            // ALPHA builds add the code in parentheses, so name 1.4 with code 27 ends in
            // "1.4(27)".
            if (CommonDefs.ALPHA)
                builder.append("(").append(versionCode).append(")");
            versionTextView.setText(builder.toString());
        }
    }

    private void showPurchaseErrorMessage() {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name)).setNegativeButton(
                getResources().getString(R.string.purchase_error_message_close), null).setMessage(
                        getString(R.string.purchase_error_message_text)).show();
    }

    // =========== Autoshutdown
    private SeekBar m_volumeSeekBar;
    private SeekBar m_autoShutdownSeekBar;
    private TextView m_autoShutdownStatusLabel;
    private CountDownTimer m_autoshutdownFollowTimer = null;

    /**
     * Called from onResume. With a shutdown pending it restarts the follow timer and sets the bar
     * to whole minutes left, so 150000 ms gives 2. With none pending only the label is reset.
     */
    private void initValues() {

        long autoshutdownTime = AutoshutdownManager.getTimeBeforeAutoshutdown();
        updateAutoshutdownStatusLabelWithMilliseconds(autoshutdownTime);
        if (autoshutdownTime > 0) {
            startAutoshutdownFollowTimer();

            int minutes = (int) autoshutdownTime / 60 / 1000;
            m_autoShutdownSeekBar.setProgress(minutes);
        }
    }

    /**
     * Takes minutes from the bar. Zero gives the plain label, and a positive value is formatted
     * into label_settings_autoshutdown_2.
     */
    private void updateAutoshutdownStatusLabel(int autoshutdownTime) {
        String statusLabelText = getString(R.string.label_settings_autoshutdown);
        if (autoshutdownTime > 0) {
            statusLabelText = String.format(getString(R.string.label_settings_autoshutdown_2), autoshutdownTime);
        }
        // The time label is shown only when the status text is non-empty.
        setVisibleTimeLabel(!TextUtils.isEmpty(statusLabelText));
        m_autoShutdownStatusLabel.setText(statusLabelText);
    }

    private View getTimeLabel() {
        return findViewById(R.id.autoshutdown_label_time);
    }

    private void setVisibleTimeLabel(Boolean visible) {
        View label = getTimeLabel();
        if (label == null)
            return;
        label.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Millisecond variant used for the app's own updates. Under 60 s it uses
     * label_settings_autoshutdown_1; otherwise it truncates to minutes, so 150000 ms becomes 150 s
     * and then 2. It leaves the time label's visibility alone.
     */
    private void updateAutoshutdownStatusLabelWithMilliseconds(long autoshutdownTime) {
        String statusLabelText = getString(R.string.label_settings_autoshutdown);
        if (autoshutdownTime > 0) {
            long autoshutdownTimeSec = autoshutdownTime / 1000;
            if ((autoshutdownTimeSec) < 60) {
                statusLabelText = getString(R.string.label_settings_autoshutdown_1);
            } else {
                long autoshutdownTimeMin = autoshutdownTimeSec / 60;
                statusLabelText = String.format(getString(R.string.label_settings_autoshutdown_2),
                        autoshutdownTimeMin);
            }
        }
        m_autoShutdownStatusLabel.setText(statusLabelText);
    }

    /**
     * Positive bar minutes schedule a shutdown through AutoshutdownManager, and zero cancels any
     * pending one.
     */
    private void settingAutoshutdownComplete(int autoshutdownTime) {
        if (autoshutdownTime > 0) {
            AutoshutdownManager.launchAutoshutdownAfter(autoshutdownTime);
        } else {
            AutoshutdownManager.cancelAutoshutdown();
        }
    }

    /**
     * One minute between refreshes matches the minute granularity of the label and bar.
     */
    private final long AUTOSHUTDOWN_FOLLOW_TIMER_UPDATE_INTERVAL = 60 * 1000;

    private void updateAutoshutdownStatusFromFollowTimer() {
        long autoshutdownTimeMillis = AutoshutdownManager.getTimeBeforeAutoshutdown();
        updateAutoshutdownStatusLabelWithMilliseconds(autoshutdownTimeMillis);

        // Truncates like initValues, so 59999 ms puts the bar at 0 while the label shows the
        // under-a-minute text.
        int minutes = (int) autoshutdownTimeMillis / 60 / 1000;
        m_autoShutdownSeekBar.setProgress(minutes);
    }

    private void startAutoshutdownFollowTimer() {
        // Stops any existing timer first so only one runs at a time.
        stopAutoshutdownFollowTimer();

        long autoshutdownTimeMillis = AutoshutdownManager.getTimeBeforeAutoshutdown();

        // The timer lasts for the remaining shutdown time and ticks each minute; with nothing
        // pending no timer is created.
        if (autoshutdownTimeMillis > 0) {
            m_autoshutdownFollowTimer = new CountDownTimer(autoshutdownTimeMillis,
                                    AUTOSHUTDOWN_FOLLOW_TIMER_UPDATE_INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // update label with autoshutdown value
                    updateAutoshutdownStatusFromFollowTimer();
                }

                @Override
                public void onFinish() {
                }
            };
            m_autoshutdownFollowTimer.start();
        }
    }

    /**
     * Clearing the field after cancel makes repeated calls do nothing.
     */
    private void stopAutoshutdownFollowTimer() {
        if (m_autoshutdownFollowTimer != null) {
            m_autoshutdownFollowTimer.cancel();
            m_autoshutdownFollowTimer = null;
        }
    }

    // Listeners
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's moves set the label from the bar; the app's own updates set it from the
        // remaining milliseconds.
        if (m_autoShutdownSeekBar == seekBar && fromUser) {
            updateAutoshutdownStatusLabel(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping the timer while the user drags keeps ticks from moving the bar under the
        // finger.
        if (m_autoShutdownSeekBar == seekBar) {
            stopAutoshutdownFollowTimer();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Bars are matched by view id; a bar that is neither volume nor auto-shutdown falls
        // through untouched.
        if (m_volumeSeekBar.getId() == seekBar.getId()) {
            // Converts percent back to a fraction, so 75 becomes 0.75.
            float currentVolume = (float) (seekBar.getProgress() / 100.0);
            Prefs.getInstance(this).setCurrentVolume(currentVolume);
            sendBroadcast(new Intent(SRPlayerService.ACTION_PLAYBACK_VOLUME_CHANGED));
        } else if (m_autoShutdownSeekBar.getId() == seekBar.getId()) {
            // On release this sets the label and then schedules or cancels the shutdown. The timer
            // restarts only for a positive value, so releasing at 0 leaves none running.
            updateAutoshutdownStatusLabel(seekBar.getProgress());
            settingAutoshutdownComplete(seekBar.getProgress());

            if (seekBar.getProgress() > 0) {
                startAutoshutdownFollowTimer();
            }
        }
    }
}
