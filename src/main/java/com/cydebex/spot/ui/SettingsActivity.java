/*
 * Builds the settings screen from a preference resource and keeps the summaries of the server
 * list, the custom-server field and the MAC address field in step with stored values. onCreate
 * fills the MAC summary from the stored value if it passes validateMac; otherwise it uses
 * WifiManager, and falls back to the interface scan in getMacAddr when WifiManager reports
 * "02:00:00:00:00:00". The custom-server entry is added to or removed from the "serversettings"
 * category as "Custom Server" is or isn't selected, both at creation and in
 * onSharedPreferenceChanged. onBackPressed keeps the screen open while the chosen custom server is
 * empty or the MAC summary is non-empty but invalid.
 */
package com.cydebex.spot.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.R;
import com.cydebex.spot.utils.LBSUtil;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as a field because it may be removed from its category, and findPreference on the
     * screen only searches attached preferences, so onSharedPreferenceChanged needs this reference
     * to add it back.
     */
    EditTextPreference customServerPref;
    /**
     * Preference stored under "MAC_Address"; its summary is what onBackPressed validates and what
     * onSharedPreferenceChanged copies into its text.
     */
    EditTextPreference macAddressText;

    /**
     * Scans the network interfaces for the first one named "wlan0", ignoring case, and formats its
     * hardware address as lowercase hex pairs joined by colons, e.g. bytes 0x0A, 0x1B give
     * "0a:1b". Returns "" when that interface has no hardware address, and "02:00:00:00:00:00"
     * when no such interface exists or any exception is thrown.
     */
    public static String getMacAddr(){
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {

                if(!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF maps the signed byte to 0–255 so a negative byte doesn't
                    // print as "ffffff..". A single hex digit gets a leading zero, e.g. 0x05
                    // becomes "05".
                    if (Integer.toHexString(b & 0xFF).length() == 1) {
                        res1.append("0");
                    }
                    res1.append(Integer.toHexString(b & 0xFF)+":");
                }

                // Drops the colon left after the last pair; the guard covers an empty address
                // array, where nothing was appended.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) { }
        return "02:00:00:00:00:00";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.activity_settings);

        // The custom title view is set only when the activity has an action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = LayoutInflater.from(this);
            View viewactionBar = inflater.inflate(R.layout.custom_action_bar, null);
            actionBar.setCustomView(viewactionBar);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
            TextView label = (TextView) viewactionBar.findViewById(R.id.title);
            label.setTypeface(LBSUtil.getRobotoRegularFont(getApplicationContext()));
            label.setText("Settings");
        }
        macAddressText = (EditTextPreference)getPreferenceScreen().findPreference("MAC_Address");

        // With nothing stored, the summary shows the WifiManager address, or the interface scan
        // when WifiManager gives "02:00:00:00:00:00". A null WifiManager address leaves the
        // summary unchanged.
        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("MAC_Address", "").length()==0) {
            String deviceAddr = getDeviceMacAddress();
            if (deviceAddr!=null) {
                if (deviceAddr.equalsIgnoreCase("02:00:00:00:00:00")) {
                    macAddressText.setSummary(getMacAddr());
                } else {
                    macAddressText.setSummary(deviceAddr);
                }
            }
        } else {
            // A stored value that fails validateMac is not shown; the device address is used
            // instead, by the same route as the empty case.
            if (validateMac(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("MAC_Address", ""))){
                macAddressText.setSummary(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("MAC_Address", ""));
            }else{
                String deviceAddr = getDeviceMacAddress();
                if (deviceAddr!=null) {
                    if (deviceAddr.equalsIgnoreCase("02:00:00:00:00:00")) {
                        macAddressText.setSummary(getMacAddr());
                    } else {

                        macAddressText.setSummary(deviceAddr);
                    }
                }
            }

        }


        ListPreference serverPref = (ListPreference)getPreferenceScreen().findPreference("server");
        PreferenceScreen pScn =  getPreferenceScreen();
        PreferenceCategory serverCatagory = (PreferenceCategory) pScn.findPreference("serversettings");
        customServerPref = (EditTextPreference) pScn.findPreference("CustomServer");


        // A null value becomes "US" so the getValue().toString() calls below can't throw.
        if (serverPref.getValue()==null) {
            serverPref.setValue("US");
            serverPref.setSummary("US");
        }
        // The custom-server entry is shown only while "Custom Server" is selected, matched
        // ignoring case.
        if (serverPref.getValue().toString().equalsIgnoreCase("Custom Server")) {
            serverCatagory.addPreference(customServerPref);
            SharedPreferences sharedPre = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            customServerPref.setSummary(sharedPre.getString("CustomServer",""));
        } else {
            serverCatagory.removePreference(customServerPref);
        }
        serverPref.setSummary(serverPref.getValue().toString());

        // Returning false from this listener leaves the preference's default click handling to run
        // as well.
        Preference preference = findPreference("legal");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent =new Intent(SettingsActivity.this, ActivityOpenSource.class);
                startActivity(intent);
                return false;
            }
        });


        Preference preference1 = findPreference("emailcontact");
        preference1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                ListPreference serverPref = (ListPreference)getPreferenceScreen().findPreference("server");

                // The body also carries the server list summary, which was set above, so
                // getSummary() is not null here.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",getResources().getString(R.string.email_format), null));
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, "SPoT Android version:" + getResources().getString(R.string.build_version_number) + " build:" + getResources().getString(R.string.build_version));
                email.putExtra(android.content.Intent.EXTRA_TEXT, "SPoT Android version:" + getResources().getString(R.string.build_version_number) + " build:" + getResources().getString(R.string.build_version) + "\n" + " Cloud:"+serverPref.getSummary().toString());
                startActivity(Intent.createChooser(email, "Send email..."));
                return false;
            }
        });


        Preference prefernce_Rememberme = findPreference("Remember_me");
        prefernce_Rememberme.setDefaultValue(true);
        // The application object is updated before true is returned, and returning true lets the
        // new value be stored.
        prefernce_Rememberme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {

                ((LBSApplication)getApplication()).setRememberMeFlag((Boolean)newValue);
                return true;
            }
        });


    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so onSharedPreferenceChanged only runs while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Runs for every changed key without checking which one, so it recomputes server visibility
     * and the MAC field each time.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
        final ListPreference serverPref = (ListPreference)getPreferenceScreen().findPreference("server");
        PreferenceCategory serverCatagory = (PreferenceCategory) getPreferenceScreen().findPreference("serversettings");

        if (serverPref.getValue()==null) {
            serverPref.setValue("US");
        }
        if (serverPref.getValue().toString().equalsIgnoreCase("Custom Server")){
            // customServerPref stays null if the resource has no "CustomServer" entry; the
            // visibility change is then skipped.
            if (customServerPref!=null){
                serverCatagory.addPreference(customServerPref);
                SharedPreferences sharedPre = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                customServerPref.setSummary(sharedPre.getString("CustomServer",""));
            }
        }else{
            if (customServerPref!=null)
                serverCatagory.removePreference(customServerPref);
        }
        serverPref.setSummary(serverPref.getValue().toString());


        //checking for MAC Address here

        if (PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("MAC_Address", "").length()==0) {
            macAddressText.setSummary("");
        } else {
            macAddressText.setSummary(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("MAC_Address", ""));
        }
        // Copies the summary into the field's text, so the edit dialog opens with the value shown;
        // setText also stores it under "MAC_Address".
        macAddressText.setText(macAddressText.getSummary().toString());

    }

    @Override
    public void onBackPressed()
    {
        // With "Custom Server" selected, leaving needs a non-empty stored custom server and the
        // MAC is not checked. Otherwise leaving is blocked only when the MAC summary is non-empty
        // and fails validateMac: "" passes, "ab:cd" shows a toast and keeps the screen.
        final ListPreference serverPref = (ListPreference)getPreferenceScreen().findPreference("server");

        Boolean backPress = true;
        if (serverPref.getValue().toString().equalsIgnoreCase("Custom Server")){

            SharedPreferences sharedPre = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
            if (sharedPre.getString("CustomServer", "").toString().length()<=0) {
                LBSUtil.displayToast(SettingsActivity.this, "Please enter custom server");
                backPress = false;
            } else {
                backPress = true;
            }

        } else if (!validateMac(macAddressText.getSummary().toString()) || macAddressText.getSummary().toString().length() == 0) {
            if (!validateMac((macAddressText.getSummary().toString())) && macAddressText.getSummary().toString().length() > 0) {
                LBSUtil.displayToast(SettingsActivity.this, "Please enter valid mac address");
                backPress = false;
            }
        }
        if(backPress)
            super.onBackPressed();
    }

    // Method to validate if a valid mac address is entered
    public boolean validateMac(String macAddress) {
        Pattern pattern;
        Matcher matcher;
        // Six hex pairs with one separator, colon or dash, used the same way throughout through
        // the back-reference \1. "0A:1b:2c:3D:4e:5f" and "0a-1b-2c-3d-4e-5f" match,
        // "0a:1b-2c:3d:4e:5f" doesn't. matches() requires the whole string, and the pattern is
        // compiled on each call.
        String MAC_ADDRESS_PATTERN = "[\\da-fA-F]{2}([:-])(?:[\\da-fA-F]{2}\\1){4}[\\da-fA-F]{2}";
        pattern = Pattern.compile(MAC_ADDRESS_PATTERN);
        matcher = pattern.matcher(macAddress);
        return matcher.matches();
    }

    // Get the mac address
    public String getDeviceMacAddress() {

        // Stays null when the Wi-Fi service or its connection info is unavailable; onCreate then
        // leaves the summary as it is.
        String macAddress = null;
        WifiManager wimanager = (WifiManager)SettingsActivity.this.getSystemService(Context.WIFI_SERVICE);
        if (wimanager != null)
        {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null)
                macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }
}
