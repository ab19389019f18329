/*
 * Ties Google Analytics activity reporting, event hits and LanviZa startup to one boolean opt-in
 * stored under kKeyAnalytics in the sharedPrefs preferences file. showPrivacyAlert asks for
 * consent once, on first launch, in a dialog whose accept and decline buttons write that flag.
 * onStart, onStop and onClick do nothing unless the flag is true. The static sharedPreferences
 * field is assigned only by onStart, onStop and showPrivacyAlert, so onClick and isLanviZaEnabled
 * depend on one of these having run first.
 */
package com.cydebex.spot.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cydebex.spot.R;
import com.lanviza.LanviZa;

/**
 * Static helpers that gate Google Analytics and LanviZa on a stored opt-in flag.
 */
public class RWAnalytics {

    static SharedPreferences sharedPreferences;
    /**
     * Only showPrivacyAlert reads this, right after setting it; the dialog buttons change it
     * later, but nothing here reads those values.
     */
    static boolean showPrivacyAlert;

    /**
     * Both arguments are ignored; all behaviour is in the static methods.
     */
    public RWAnalytics(String str, Context context) {

    }

    /**
     * The cast to Activity happens only when the user has opted in, so a non-Activity context
     * fails here only in that case.
     */
    public static void onStart(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPrefs),0);
        if (sharedPreferences.getBoolean(context.getString(R.string.kKeyAnalytics), false)) {
            GoogleAnalytics.getInstance(context).reportActivityStart((Activity) context);
        }
    }

    public static void onStop(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPrefs),0);
        if (sharedPreferences.getBoolean(context.getString(R.string.kKeyAnalytics), false)) {
            GoogleAnalytics.getInstance(context).reportActivityStop((Activity) context);

        }
    }
    public static void showPrivacyAlert(final Context context){
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.sharedPrefs),0);
        // A missing firstLaunch key counts as true. It is set to false before the dialog appears,
        // so the prompt shows at most once, even if the user never answers.
        if(sharedPreferences.getBoolean(context.getString(R.string.firstLaunch), true)){
            showPrivacyAlert = true;
            sharedPreferences.edit().putBoolean(context.getString(R.string.firstLaunch),false).commit();
        }else {
            showPrivacyAlert = false;
        }
        if(showPrivacyAlert){
            privacyAlert(context);
        }
    }
    public static void privacyAlert(final Context context) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The context must be an Activity, both for this root lookup and for the link button's
        // startActivity.
        View dialog = inflater.inflate(R.layout.custom_alert_dialog, (ViewGroup) ((Activity) context).findViewById(R.id.dialog_layout_root));
        TextView textView = (TextView) dialog.findViewById(R.id.msg);
        textView.setText("By clicking 'I Accept' you agree to the terms of our Privacy Policy.");
        final Button button = (Button) dialog.findViewById(R.id.accept);
        Button link = (Button) dialog.findViewById(R.id.link);
        Button no = (Button) dialog.findViewById(R.id.no);
        alertDialogBuilder.setView(dialog);
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();
        // Not cancelable, so back or an outside tap cannot close it; only accept or decline
        // dismiss it.
        alert.setCancelable(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                showPrivacyAlert = false;
                // Opt-in is stored first; LanviZa then starts right away for this session.
                sharedPreferences.edit().putBoolean(context.getString(R.string.kKeyAnalytics),true).commit();
                LanviZa.begin(context, context.getString(R.string.test_fairy_key));
            }
        });
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the policy page but leaves the dialog open, so the user still has to
                // accept or decline on return.
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy"));
                ((Activity) context).startActivity(launchIntent);
                showPrivacyAlert = true;
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                showPrivacyAlert = false;
                sharedPreferences.edit().putBoolean(context.getString(R.string.kKeyAnalytics),false).commit();
            }
        });
    }


    public static void onClick(final Context context, String category, String action, String label, Long value) {
        if (sharedPreferences.getBoolean(context.getString(R.string.kKeyAnalytics), false)) {
            LanviZa.addEvent(action);
            // A new tracker is built on every call, with the kKeyAnalytics string passed as its
            // tracking id.
            Tracker t = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.kKeyAnalytics));
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(category);
            builder.setAction(action);
            builder.setLabel(label);
            // The value is optional; null leaves the event without one.
            if(value != null){
                builder.setValue(value);
            }
            t.send(builder.build());
        }
    }

    public static boolean isLanviZaEnabled(Context context){
        try{
            // If no method has set sharedPreferences yet, this throws, and the catch turns that
            // into false.
            return sharedPreferences.getBoolean(context.getString(R.string.kKeyAnalytics), false);
        }catch (Exception e){
            Log.e("isLanviZaEnabled","isLanviZaEnabled e "+ e);
        }

        return false;
    }
    /**
     * Does not check the opt-in flag, so LanviZa starts whenever this is called; a failure is only
     * logged.
     */
    public static void beginLanviZa(final Context context){
        try{
            com.lanviza.LanviZa.begin(context, context.getString(R.string.test_fairy_key));
        }catch (Exception e){
            Log.e("beginLanviZa","Exception e "+ e);
        }
    }
}
