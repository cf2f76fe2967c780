/*
 * Counts app launches in the "app_rater" preferences and shows a dialog asking the user to rate
 * the app once the launch count reaches three and three days have passed since the first recorded
 * launch. The static appLaunched is the entry point and decides whether to show the dialog.
 * onCreateDialog builds the dialog's three buttons, which share one preferences editor through the
 * editor field. Rate and No set dont_show_again, and from then on every appLaunched call returns
 * at once. Remind only closes the dialog, so the dialog comes back on the next launch. rateApp
 * opens the same store page from outside the dialog.
 */
package com.velrarel.ludomania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appbrain.AppBrain;

public class AppRater extends DialogFragment {
    private final static String appPackage = "com.example.ludomania";
    private final static String appTitle = "Ludo Mania";
    private final static int daysUntilPrompt = 3; //Min number of days before prompting
    private final static int launchesUntilPrompt = 3; //Min number of launches before prompting
    /**
     * Created in onCreateDialog and used by the Rate and No listeners to write the opt-out flag;
     * it stays null until the dialog has been built.
     */
    private SharedPreferences.Editor editor;

    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("app_rater", 0);

        // Once the user has opted out, launches are no longer counted or dated.
        if (prefs.getBoolean("dont_show_again", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A missing count reads as 0, so the first launch stores 1.
        long launch_count = prefs.getLong("launch_count", 0L) + 1L;
        editor.putLong("launch_count", launch_count);

        long date_firstLaunch = prefs.getLong("date_first_launch", 0L);
        // 0 means no date has been stored yet, so the first launch time is written only once and
        // later launches measure from it.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", date_firstLaunch);
        }

        // Three days is 3*24*60*60 = 259200 in int arithmetic; multiplying by 1000L gives
        // 259,200,000 ms as a long. For example, a third launch one day after the first fails the
        // time test. Any launch three or more days later shows the dialog, and so does every later
        // launch until the flag is set. The context must be a GameMenuActivity, or the cast
        // throws.
        if (launch_count >= AppRater.launchesUntilPrompt && (System.currentTimeMillis() >= date_firstLaunch + (AppRater.daysUntilPrompt * 24 * 60 * 60 * 1000L))) {
            DialogFragment dialogWin = new AppRater();
            dialogWin.show(((GameMenuActivity) mContext).getFragmentManager().beginTransaction(), "AppRater");
        }
        // Commits the count and the date whether or not the dialog was shown.
        editor.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        SharedPreferences prefs = getActivity().getSharedPreferences("app_rater", 0);
        this.editor = prefs.edit();
        final View appRaterDialogView = inflater.inflate(R.layout.dialog_app_rater, null);
        builder.setView(appRaterDialogView);
        builder.setTitle("Rate " + appTitle);
        // Reports a conversion event each time the dialog is built.
        AppBrain.getAdvertiserService().sendConversionEvent("appRaterDialog", 1);

        TextView tv = (TextView) appRaterDialogView.findViewById(R.id.app_rater_text);

        tv.setPadding(10, 0, 5, 0);
        tv.setText(Html.fromHtml("<b>If you enjoyed playing "+ appTitle + ", please take a moment to rate it. Thanks for your support!</b>"));


        Button rateButton = (Button) appRaterDialogView.findViewById(R.id.btn_rate);
        rateButton.setText("Rate " + appTitle);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppRater.this.editor != null) {
                    AppRater.this.editor.putBoolean("dont_show_again", true);
                    AppRater.this.editor.commit();
                }
                // The flag is committed before the store page opens, so the prompt stays off even
                // if the user never returns to the dialog.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                dismiss();
            }
        });
        Button remindButton = (Button) appRaterDialogView.findViewById(R.id.btn_remind);
        remindButton.setText("Remind me later");
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button noButton = (Button) appRaterDialogView.findViewById(R.id.btn_no);
        noButton.setText("No, thanks");
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppRater.this.editor != null) {
                    AppRater.this.editor.putBoolean("dont_show_again", true);
                    AppRater.this.editor.commit();
                }
                dismiss();
            }
        });
        return (builder.create());
    }

    public static void rateApp(Context mContext, SharedPreferences.Editor editor) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Sizes the window to the screen minus 100 px in each direction, so 1080x1920 becomes
            // 980x1820. This is done in onStart because the dialog window exists by then.
            int width = getActivity().getResources().getDisplayMetrics().widthPixels - 100;
            int height = getActivity().getResources().getDisplayMetrics().heightPixels - 100;
            getDialog().getWindow().setLayout(width, height);

        }
    }


}
