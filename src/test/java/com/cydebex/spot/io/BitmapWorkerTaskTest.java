package com.cydebex.spot.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.cydebex.spot.LBSApplication;
import com.cydebex.spot.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapWorkerTaskTest {

    @Test
    public void thumbnailIsKeptUnderItsUrlAndServedFromTheFileCache() throws Exception {
        StandInServer standIn = StandInServer.start();
        String key = standIn.login();
        String url = LBSApplication.mServerInfo + "/venues/harbour-mall/thumbnail.png";
        String cacheDir = Files.createTempDirectory("thumbs").toString();

        BitmapWorkerTask task = new BitmapWorkerTask(null, key);
        Bitmap downloaded = task.doInBackground(cacheDir, url, 80, 60);
        // the 160x120 thumbnail is decoded at half size for the 80x60 request
        assertEquals(80, downloaded.getWidth());
        assertEquals(url, task.url);

        standIn.stop();
        assertNotNull(new BitmapWorkerTask(null, key).doInBackground(cacheDir, url, 80, 60));
        assertEquals(1, new File(cacheDir).list().length);
    }
}
