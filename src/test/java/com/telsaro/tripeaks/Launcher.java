package com.telsaro.tripeaks;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric (standing for the phone) and plays the page's part: each line
 * of the calls file, "Plugin.method" optionally followed by a JSON object of options, goes to the
 * AndroidNative bridge, and every script the app then evaluates in the page is printed. The lines
 * "pause" and "resume" pause and resume the activity instead. Not a test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // JUnit builds the test instance itself, so the calls file path reaches it as a system
        // property.
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 0 only if the run succeeded; failures are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The phone's decoder: any asset plays, for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Page page = new Page();
        System.out.println("loaded " + org.robolectric.Shadows.shadowOf(page.webView).getLastLoadedUrl());
        // Scripts sent while the page starts are printed before the first call.
        page.scripts().forEach(script -> System.out.println("< " + script));

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines beginning with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);

            // Splits at the first space only: for AudioPlugin.sendBatch {"batch":[]} the path is
            // AudioPlugin.sendBatch and the options are {"batch":[]}; with no space there are no
            // options.
            int space = line.indexOf(' ');
            if (line.equals("pause")) {
                page.controller.pause();
            } else if (line.equals("resume")) {
                page.controller.resume();
            } else {
                page.bridge().callNative(space < 0 ? line : line.substring(0, space), Page.options(space < 0 ? null : line.substring(space + 1)));
            }
            page.scripts().forEach(script -> System.out.println("< " + script));
        }
    }
}
