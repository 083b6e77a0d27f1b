package com.branoza.drinktivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.april.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import phone.Cameras;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startFindsBothCamerasAndHandsTheApkPathOn() {
        // Must come before the activity is built, since starting Main logs the cameras it finds.
        Cameras.install();
        Main main = Robolectric.buildActivity(Main.class).create().start().resume().get();

        assertSame(main, NativeInterface.aprilActivity);
        assertEquals(main.getPackageResourcePath(), NativeInterface.archivePath);
        assertTrue(new File(NativeInterface.archivePath).isFile());
        List<String> log = ShadowLog.getLogsForTag("chaocam").stream().map(item -> item.msg).collect(Collectors.toList());
        // The sizes are the preview sizes that Cameras.install gives, so the back camera's 800x600
        // JPEG size does not appear.
        assertEquals(List.of("Back camera: '0' @ 1280x720", "Front camera: '1' @ 640x480"), log);
    }
}
