/*
 * Shows a summary of a locator test run passed in the launching intent and lets the user email the
 * related CSV report. onCreate reads the result list from the "testdata" extra, shows floor and
 * date from the first entry, and builds five distance buckets. Each bucket gets a percentage from
 * getPercentage, which scans the same shared list. The mail icon first asks for storage permission
 * through MpermissionManager, and onRequestPermissionsResult hands the system's answer back to
 * that manager.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cydebex.spot.R;
import com.cydebex.spot.response.LocatorTestResult;
import com.cydebex.spot.response.LocatorTestResultForList;
import com.cydebex.spot.ui.adapter.TestSummaryAdapter;
import com.cydebex.spot.utils.MpermissionManager;

import java.io.File;
import java.util.ArrayList;

public class TestSummaryActivity extends Activity{

    Context mContext;
    TextView floorName;
    /**
     * Results received from the intent; set once in onCreate and read by getPercentage for every
     * bucket, so it must be assigned before the buckets are built.
     */
    ArrayList<LocatorTestResult> testResultArray;
    TextView dateOfTest;
    ListView summaryDataListView;
    private ImageView mCrossImage;
    private ImageView mail;

    /**
     * Locks portrait only below Android O, and does it before super.onCreate and setContentView so
     * the first layout already uses that orientation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // check the android device os version
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // fix the orientation to portrait for older versions only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_test_summary);

        mContext = this;
        floorName = (TextView)findViewById(R.id.floorvalue);
        dateOfTest = (TextView)findViewById(R.id.dateoftest);
        summaryDataListView = (ListView)findViewById(R.id.testsummarylist);
        mCrossImage = (ImageView)findViewById(R.id.crosscalibration);
        mail = (ImageView) findViewById(R.id.mailImg);

        Bundle extras = getIntent().getExtras();
        // The extras must contain a serialized ArrayList of LocatorTestResult under "testdata"; an
        // absent or empty list leaves the screen without data.
        testResultArray = (ArrayList<LocatorTestResult>)extras.getSerializable("testdata");

        // Everything below, including the close and mail click handlers, is only set up when at
        // least one result exists, so with no data those icons do nothing.
        if(testResultArray!=null && testResultArray.size()>0) {
            LocatorTestResult testResult = testResultArray.get(0);
            floorName.setText(testResult.floorName);
            // Show the date with slashes instead of dashes
            String dateString = testResult.dateTest1.replace("-","/");
            dateOfTest.setText("Date : " + dateString);

            ArrayList<LocatorTestResultForList> listBucketData = new ArrayList<LocatorTestResultForList>();
            // Runs i from 1 to 5, one row per distance bucket; the bucket number is also the
            // quadIndex that getPercentage uses to pick the matching range.
            for (int i = 1; i < 6; i++) {
                LocatorTestResultForList list = new LocatorTestResultForList();
                switch (i) {
                    case 1:
                        list.accuracyValue = "0m-3m";
                        list.percentValue = getPercentage(i);
                        break;
                    case 2:
                        list.accuracyValue = "3m-5m";
                        list.percentValue = getPercentage(i);
                        break;
                    case 3:
                        list.accuracyValue = "5m-8m";
                        list.percentValue = getPercentage(i);
                        break;
                    case 4:
                        list.accuracyValue = "8m-10m";
                        list.percentValue = getPercentage(i);
                        break;
                    case 5:
                        list.accuracyValue = "More than 10m";
                        list.percentValue = getPercentage(i);
                        break;
                    default:
                        break;
                }
                listBucketData.add(list);

            }
            TestSummaryAdapter summaryAdapter = new TestSummaryAdapter(listBucketData, mContext);
            summaryDataListView.setAdapter(summaryAdapter);

            // Closing the summary just finishes this activity, with no result set.
            mCrossImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TestSummaryActivity.this.finish();

                }
            });

            mail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The email intent is built only after storage access is granted; a denial,
                    // including "never ask again", only shows a snackbar message.
                    MpermissionManager.getInstance().checkPermission(TestSummaryActivity.this, new MpermissionManager.PermissionType[]{MpermissionManager.PermissionType.STORAGE}, new MpermissionManager.PermissionCallback() {
                        @Override
                        public void permissionDenied() {
                            MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");

                        }

                        @Override
                        public void permissionDeniedWithNeverAskAgain() {
                            MpermissionManager.getInstance().showSnakBarPermissionAlert("Please enable Storage permission.");

                        }

                        @Override
                        public void permissionAllowed() {
                            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    new String[] { getResources().getString(R.string.email_format) });
                            // FLAG_ACTIVITY_NEW_TASK makes the email app start in its own task.
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "locator test report");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "SPoT Android version:" +  getResources().getString(R.string.build_version_number) +" build:"+ getResources().getString(R.string.build_version));
                            // The attachment is always the fixed file testlocator.csv in the
                            // external storage root; this screen does not write or check that
                            // file.
                            String filePath = Environment.getExternalStorageDirectory() + File.separator + "testlocator" + ".csv";

                            File filelocation = new File(filePath);
                            // FileProvider wraps the file in a content URI under the app's
                            // provider authority, so the receiving app can read it without a raw
                            // file path.
                            Uri path = FileProvider.getUriForFile(TestSummaryActivity.this, "com.cydebex.spot.provider", filelocation);
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            uris.add(path);
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                            // Request code 1 is passed, but no onActivityResult handling for it
                            // appears here.
                            startActivityForResult(Intent.createChooser(emailIntent, "Choose application"), 1);
                        }
                    });

                }
            });
        }

    }

    /**
     * Returns the share of results whose actual field is "E" that fall in the distance range for
     * quadIndex 1 to 5, as text such as "50.0%". For example, distances 1, 2, 4 and 12 give 50.0%
     * for bucket 1 and 25.0% for buckets 2 and 5.
     */
    String getPercentage(int quadIndex) {
        int count = 0;
        int percent = 0;
        for (int i = 0; i < testResultArray.size(); i++) {
            LocatorTestResult result = testResultArray.get(i);
            // The distance must be an integer string, because parseInt throws on anything else,
            // including a decimal value.
            int distance = Integer.parseInt(result.distance);

            // Only results marked "E" (case-insensitive) add to the denominator. A negative
            // distance still adds to count but matches no bucket.
            if (result.actual.equalsIgnoreCase("E")) {
                count++;
                switch (quadIndex) {
                    case 1:
                        if (distance >= 0 && distance < 3) {
                            percent++;
                        }
                        break;
                    case 2:
                        if (distance >= 3 && distance < 5) {
                            percent++;
                        }
                        break;
                    case 3:
                        if (distance >= 5 && distance < 8) {
                            percent++;
                        }
                        break;
                    case 4:
                        if (distance >= 8 && distance < 10) {
                            percent++;
                        }
                        break;
                    case 5:
                        // The last bucket has no upper limit, so it catches every distance of 10
                        // or more.
                        if (distance >= 10) {
                            percent++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        double ratio;
        if (count > 0) {
            // The division runs in double, so 1 of 3 gives 33.33...
            ratio = (percent * 100.0) / count;
        } else {
            ratio = 0.0;
        }

        // Rounded to one decimal: 1 of 3 gives "33.3%".
        return Math.round(ratio * 10) / 10.0 + "%";
    }

    /**
     * Passes the system's permission answer to MpermissionManager so it can call the callback
     * registered in the mail click handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MpermissionManager.getInstance().onRequestPermissionResultCallback(requestCode,permissions,grantResults);
    }
}
