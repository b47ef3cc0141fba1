/*
 * Shows the start menu: a speaker button toggles the "enable" flag in the "sound" preferences that
 * the game and score screens read, and two buttons open the addition and subtraction games,
 * playing a click sound first when sound is on. The sound field follows the stored flag because
 * setPref writes it and then reloads it through loadPref, which also swaps the speaker icon.
 */
package com.sollarex.funmath;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FullscreenActivity extends AppCompatActivity {

    RelativeLayout btnSound;
    ImageView imgSound;
    SharedPreferences preferences;
    Boolean sound;
    MediaPlayer mp;
    /**
     * Static, so the last Back press time survives while the process lives and is shared by every
     * instance of this menu.
     */
    static long back_pressed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        btnSound = (RelativeLayout) findViewById(R.id.btnSound);
        imgSound = (ImageView) findViewById(R.id.imgSound);

        loadPref();

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the opposite of the current flag; setPref reloads it, so sound holds the
                // new value before the next click.
                if(sound) {
                    setPref(false);
                    imgSound.setImageResource(R.drawable.speaker_off);
                } else {
                    setPref(true);
                    imgSound.setImageResource(R.drawable.speaker);
                }
            }
        });

        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sound) playSound();
                startActivity(new Intent(getApplicationContext(), AdditionActivity.class)
                        .putExtra("sign", "+"));
            }
        });

        findViewById(R.id.btnSubs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sound) playSound();
                startActivity(new Intent(getApplicationContext(), SubstractActivity.class)
                        .putExtra("sign", "-"));
            }
        });
    }

    private void loadPref() {
        preferences = getSharedPreferences("sound", MODE_PRIVATE);
        sound = preferences.getBoolean("enable", true);
        if (sound) imgSound.setImageResource(R.drawable.speaker);
        else imgSound.setImageResource(R.drawable.speaker_off);
    }

    private void setPref(boolean sound) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enable", sound);
        // commit() writes synchronously, so the loadPref call that follows reads the new value.
        editor.commit();
        loadPref();
    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within two seconds; moveTaskToBack sends the whole task to
        // the background.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            moveTaskToBack(true);
            finish();
        }
        else Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    public void playSound() {

        // Releasing the earlier player first keeps rapid taps from piling up MediaPlayer
        // instances.
        if (mp != null) {
            mp.release();
            mp = null;
        }

        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, in which case
            // start() throws and the catch only logs it.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.button_sound);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
