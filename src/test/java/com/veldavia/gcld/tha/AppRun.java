/*
 * Builds the game activity, runs the main looper until a first toast shows, then prints the
 * activity's class, the labels of the four panel buttons and that toast. It asserts nothing.
 * Because it does not extend SdkTestBase, the game uses whatever server URL the manifest names.
 */
package com.veldavia.gcld.tha;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.drararex.cot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the game under Robolectric against the server of the manifest's settings
 * and prints what it shows. Start the server first (README), then: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        gcld game = Robolectric.buildActivity(gcld.class).setup().get();
        // Ends at the first toast of any text, or after 200 rounds of 50 ms, about 10 seconds.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Screen: " + game.getClass().getName() + ", over the game view:");
        for (int id : new int[] {R.id.login_view_btn, R.id.login_btn, R.id.get_user_info_btn,
                R.id.pay_btn}) {
            System.out.println("  [" + ((Button) game.findViewById(id)).getText() + "]");
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
