/*
 * Adds the player fragment once to the window's content view, built from the launching intent's
 * extras.
 */
package ru.welsavia.channelone.tv1player.player;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The player screen: shows {@link ValvoroTVPlayerFragment}, its arguments being the intent's extras.
 */
public class ValvoroTVPlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the old fragment, so adding again would
        // stack a second player.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ValvoroTVPlayerFragment.createNewInstance(getIntent().getExtras()))
                    .commit();
        }
    }
}
