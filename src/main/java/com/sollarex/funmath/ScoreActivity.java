/*
 * Ends a round: plays the wrong-answer sound if enabled, and shows the score passed in the intent
 * next to the best score for that game mode, storing a new best in the "score" preferences. From
 * here the player can return to FullscreenActivity through an interstitial ad, replay the mode
 * chosen by the "from" extra, or share a screenshot. The screenshot is captured from the drawing
 * cache, written as a PNG to external storage and sent through a share chooser. The imagePath
 * field carries the saved file from saveBitmap to shareIt, so shareIt runs only after a successful
 * save.
 */
package com.sollarex.funmath;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScoreActivity extends AppCompatActivity {

    TextView tvBest, tvScore, labelBest;
    /**
     * from is 1 for addition; any other value is treated as subtraction in both the label and the
     * replay button.
     */
    int score, bestScore, from;
    boolean sound;
    SharedPreferences pref, preferences;
    MediaPlayer sound_wrong;
    static long back_pressed;
    File imagePath;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.score_layout);

        loadAds();

        preferences = getSharedPreferences("sound", MODE_PRIVATE);
        sound = preferences.getBoolean("enable", true);

        // Created whether or not sound is on; it is started only when the flag allows and is
        // released in onDestroy.
        sound_wrong = MediaPlayer.create(ScoreActivity.this, R.raw.wrong);

        if (sound) {
            sound_wrong.start();
        }

        tvBest = (TextView) findViewById(R.id.bestscore);
        tvScore = (TextView) findViewById(R.id.score);
        labelBest = (TextView) findViewById(R.id.labelBest);

        Bundle extras = getIntent().getExtras();
        // A missing key reads as 0, which shows a score of 0 and selects the subtraction label.
        score = extras.getInt("score");
        from = extras.getInt("from");
        if (from == 1) {
            labelBest.setText("BEST SCORE ADDITION");
        } else {
            labelBest.setText("BEST SCORE SUBSTRACTION");
        }

        loadPref();

        findViewById(R.id.relHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the ad when one is ready; otherwise showAds opens the menu
                // directly.
                showAds();
            }
        });

        findViewById(R.id.btnReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new round of the same mode; this screen is not finished, so it stays
                // beneath the new game.
                if (from == 1) {
                    startActivity(new Intent(getApplicationContext(), AdditionActivity.class)
                    .putExtra("sign", "+"));
                } else {
                    startActivity(new Intent(getApplicationContext(), SubstractActivity.class)
                    .putExtra("sign", "-"));
                }
            }
        });

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmapScreen = takeScreenshot();
                if (saveBitmap(bitmapScreen)) {
                    shareIt();
                }
            }
        });
    }

    /**
     * Initialize InterstitialAd
     * Add event Listener
     */
    private void loadAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next ad before leaving, then opens the menu and closes this screen,
                // so navigation continues only after the ad is dismissed.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                startActivity(new Intent(getApplicationContext(), FullscreenActivity.class));
                finish();
            }
        });
    }

    /**
     * Show Interstitial ads, and check if loaded or not
     * start new intent after Ads finished
     */
    private void showAds() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
            startActivity(new Intent(getApplicationContext(), FullscreenActivity.class));
            finish();
        }
    }

    /**
     * Load score preference
     */
    private void loadPref() {
        pref = getSharedPreferences("score", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The key is per mode, e.g. "bestscore1" for addition; a mode never played reads 0, so any
        // positive score becomes its first best.
        bestScore = pref.getInt("bestscore" + from, 0);
        // An equal score does not rewrite the stored best.
        if (score > bestScore) {
            editor.putInt("bestscore" + from, score);
            editor.commit();
            bestScore = score;
            tvBest.setText(score + "");
        } else {
            tvBest.setText(bestScore + "");
        }
        tvScore.setText(score + "");
    }

    /**
     * Generate Bitmap from screenshot
     */
    private Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        // Enabling the drawing cache lets getDrawingCache return a bitmap of the whole window,
        // including the decor view.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    /**
     * Save image to SDcard
     */
    private boolean saveBitmap(Bitmap bitmap) {
        imagePath = new File(Environment.getExternalStorageDirectory() + "/mentalcalculation.png");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
        // Reached only when opening or writing the file throws; the caller then skips sharing.
        Toast.makeText(getBaseContext(), "Could not save the screenshot", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Share screenshot and text
     */
    private void shareIt() {

        // Builds a file Uri to the PNG saved by saveBitmap, which the receiving app reads from
        // external storage.
        Uri uri = Uri.fromFile(imagePath);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        String shareBody = "MY BEST SCORE MENTAL CALCULATION GAME. I challange your mental!!! available on Play Store";
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Mental Calcualtion Score");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    @Override
    public void onBackPressed() {
        // Same two-press exit as the menu; back_pressed is static here too but is a separate field
        // from the menu's.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            moveTaskToBack(true);
            finish();
        }
        else Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        if (sound_wrong != null) {
            // Frees the player created in onCreate.
            sound_wrong.release();
        }
        super.onDestroy();
    }
}
