package com.callavex.spagreen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ru.welsavia.channelone.tv1player.player.ValvoroTVPlayerActivity;

/** The launcher: downloads the EPG file, then opens the player screen. */
public class SplashScreenActivity extends Activity {

    private SharedPreferences settings() {
        return getSharedPreferences("chp", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EpgHelper.saveUrl(this, settings().getString("epg_url", ""));
    }

    /** Called when the EPG download ends, whatever its result. */
    public void check() {
        Intent intent = new Intent(this, ValvoroTVPlayerActivity.class);
        intent.putExtra("arg_remote_config_url", settings().getString("remote_config_url", ""));
        startActivity(intent);
        finish();
    }
}
