/*
 * Decodes the PNG whose path arrives in the bitmap extra into the preview, then on each tap of
 * Next trims both name fields and refuses empty ones with a toast. A valid tap builds a
 * CreateVenue from the names and bitmap and starts the next activity, passing on the path rather
 * than the decoded bitmap.
 */
package com.cydebex.spot.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cydebex.spot.R;
import com.cydebex.spot.beans.CreateVenue;
import com.cydebex.spot.utils.LBSUtil;

/**
 * Names the venue and the floor of the floor plan marked on CalibratorActivity (the "bitmap"
 * extra, the path of a PNG file), then opens CalibrationMarkActivity on the same image. Nothing is
 * sent to the server.
 */
public class CreateVenueActivity extends Activity {

    private CreateVenue mCreateVenue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_venue);
        final String png = getIntent().getStringExtra("bitmap");
        // decodeFile returns null when the file cannot be decoded, and the preview then stays
        // empty.
        final Bitmap bitmap = BitmapFactory.decodeFile(png);
        ((ImageView) findViewById(R.id.floor_plan)).setImageBitmap(bitmap);
        final EditText venueName = (EditText) findViewById(R.id.venue_name);
        final EditText floorName = (EditText) findViewById(R.id.floor_name);

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed first, so a name made only of spaces counts as empty.
                String venue = venueName.getText().toString().trim();
                String floor = floorName.getText().toString().trim();
                if (venue.isEmpty() || floor.isEmpty()) {
                    LBSUtil.displayToast(CreateVenueActivity.this,
                            getString(R.string.create_venue_empty_name));
                    return;
                }
                // A fresh CreateVenue is built on each valid tap; it stays in this activity and is
                // not put into the intent.
                mCreateVenue = new CreateVenue();
                mCreateVenue.setVenueName(venue);
                mCreateVenue.setFloorName(floor);
                mCreateVenue.setImageBitmap(bitmap);
                Intent intent = new Intent(CreateVenueActivity.this, CalibrationMarkActivity.class);
                // Only the path string goes into the intent, under the same key this activity read
                // it from.
                intent.putExtra("bitmap", png);
                startActivity(intent);
            }
        });
    }
}
