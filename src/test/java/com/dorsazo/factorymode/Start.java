/*
 * Runs the whole app without assertions, for watching by hand: Host launches the package's launch
 * intent, Host.run keeps it going, and Host.screenshot saves whichever screen is in front at the
 * end.
 */
package com.dorsazo.factorymode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as the TV does: the launcher's intent from the manifest, then the main looper
 * runs for -Dstart.seconds (a factory PC may drive the serial protocol on the other end of
 * -Dserialport.device meanwhile); at the end the screen in front is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Long.getLong reads the start.seconds system property and falls back to 5 when it is
        // unset or not a number.
        long seconds = Long.getLong("start.seconds", 5);
        System.out.println("Started " + Host.launch(launch).getClass().getName() + ", running for "
                + seconds + " s");
        Host.run(seconds * 1000);
        Activity front = Host.top();
        // The screen saved is the one in front at the end, which may not be the one launched.
        File png = Host.screenshot(front, new File("target/start.png"));
        System.out.println("Screen in front: " + front.getClass().getName() + " (" + png + ")");
    }
}
