/*
 * Shows one of six screens at a time in the fragment container and swaps them on button clicks.
 * show() tracks the visible screen, so each screen gets onLeave before it is replaced and onEnter
 * after it is put in. Every screen is cast to VervveFragmentInterface, so each one must implement
 * it.
 */
package net.galrorex.vervve.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import net.galrorex.vervve.R;
import net.galrorex.vervve.fragments.DayFragment;
import net.galrorex.vervve.fragments.InfoFragment;
import net.galrorex.vervve.fragments.LiveFragment;
import net.galrorex.vervve.fragments.MoonFragment;
import net.galrorex.vervve.fragments.SettingsFragment;
import net.galrorex.vervve.fragments.VervveFragmentInterface;
import net.galrorex.vervve.fragments.WeatherFragment;

/**
 * Holds the six screens and swaps one in per button. Info comes first, because it loads the
 * channel and preset lists that the other screens use.
 */
public class MainActivity extends Activity {

    /**
     * Paired with buttons by index: the button at position i shows the fragment at position i, so
     * both arrays must keep the same order and length.
     */
    private final Fragment[] fragments = new Fragment[]{
            new InfoFragment(), new DayFragment(), new LiveFragment(),
            new WeatherFragment(), new MoonFragment(), new SettingsFragment()};

    private final int[] buttons = new int[]{
            R.id.btnInfo, R.id.btnDay, R.id.btnLive,
            R.id.btnWeather, R.id.btnMoon, R.id.btnSettings};

    /**
     * Null until the first show(), which is why that call skips onLeave.
     */
    private Fragment current = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int i = 0; i < buttons.length; i++) {
            final Fragment fragment = fragments[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(fragment);
                }
            });
        }
        show(fragments[0]);
    }

    private void show(Fragment next) {
        // Clicking the button of the screen already shown does nothing, so that screen is not left
        // and entered again.
        if (next == current)
            return;
        if (current != null)
            ((VervveFragmentInterface) current).onLeave();

        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, next).commit();
        current = next;
        ((VervveFragmentInterface) next).onEnter();
    }
}
