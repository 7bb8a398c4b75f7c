package com.velritix.ehs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app under Robolectric, signs in with -Demail=... and saves the screen it reaches to
 * -Dscreenshot=... (target/screen.png by default). Run on its own: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Activity screen = AppHost.signIn(System.getProperty("email", ""));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        AppHost.screenshot(screen, png);
        System.out.println("Reached " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\""
                + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast())
                + "; screen saved to " + png);
    }
}
