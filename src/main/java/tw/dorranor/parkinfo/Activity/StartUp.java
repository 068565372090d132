/*
 * Splash page. It resets the per-launch download flags and copies the guided-tour and evaluation
 * flags into their in-app forms. When the stored version differs, it saves the new version and
 * turns the in-app guided-tour flag off. After one second it moves on to ParkInfo.
 */
package tw.dorranor.parkinfo.Activity;

import android.os.Bundle;
import android.os.CountDownTimer;

import tw.dorranor.parkinfo.R;

public class StartUp extends MainModule {
    /**
     * Fires once after one second and moves on to ParkInfo, unless the page ends before.
     */
    private final CountDownTimer mCountDownTimer = new CountDownTimer(1000, 1000) {
        public void onFinish() {
            switchPage(ParkInfo.class, true);
        }

        public void onTick(long millisUntilFinished) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity_content);
        sendLog("N_/EnterApp");
        mCountDownTimer.start();
        mSharedPreferences.putBoolean("isPaymentInquiryDownload", false);
        // Setting these flags to false makes the payment-inquiry and related-links pages download
        // again once in each launch.
        mSharedPreferences.putBoolean("isLinkDownload", false);
        mSharedPreferences.putString("pageStatus", "parking_info");
        mSharedPreferences.putBoolean("isGuidedTourShowInApp", mSharedPreferences.getBooleanFalse("isGuidedTourShow"));
        mSharedPreferences.putBoolean("isEvaluationShowInApp", mSharedPreferences.getBooleanFalse("isEvaluationShow"));
        // This runs after the copy above, so on the first start after a version change the
        // guided-tour flag ends up false whatever was stored.
        if (!mSharedPreferences.getStringZero("Version").equals("2.6.22")) {
            mSharedPreferences.putString("Version", "2.6.22");
            mSharedPreferences.putBoolean("isGuidedTourShowInApp", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
    }
}
