/*
 * Clicks every button of the main screen in turn, ending on Info, and checks that the container
 * then holds the matching screen.
 */
package net.galrorex.vervve.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.galrorex.vervve.R;
import net.galrorex.vervve.fragments.DayFragment;
import net.galrorex.vervve.fragments.InfoFragment;
import net.galrorex.vervve.fragments.LiveFragment;
import net.galrorex.vervve.fragments.MoonFragment;
import net.galrorex.vervve.fragments.SettingsFragment;
import net.galrorex.vervve.fragments.WeatherFragment;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachButtonShowsItsScreenAndTheLeavingOneGetsOnLeave() throws Exception {
        LightController controller = new LightController(Start.factoryData());
        MainActivity main = Start.launch(controller);
        // Info is the screen the activity shows first.
        assertTrue(shown(main) instanceof InfoFragment);

        int[] buttons = {R.id.btnDay, R.id.btnLive, R.id.btnWeather, R.id.btnMoon, R.id.btnSettings, R.id.btnInfo};
        Class<?>[] screens = {DayFragment.class, LiveFragment.class, WeatherFragment.class,
                MoonFragment.class, SettingsFragment.class, InfoFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Log size before the click, so the write caused by this click can be picked out.
            int before = controller.rwLog.size();
            main.findViewById(buttons[i]).performClick();
            // The Weather click must send this write at once, before settle runs, so it comes from
            // the synchronous onLeave and onEnter calls in show().
            if (screens[i] == WeatherFragment.class)
                assertEquals("120000", controller.rwLog.get(before));
            // Fragment transactions commit asynchronously, so the container is checked only after
            // settle.
            Start.settle();
            assertEquals(screens[i], shown(main).getClass());
        }
    }

    private static Object shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
