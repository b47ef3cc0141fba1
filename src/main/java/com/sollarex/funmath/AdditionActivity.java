/*
 * Runs the addition round: each question shows two random numbers from 1 to 20 and a grid of four
 * shuffled choices, and a new adapter built for each question checks a click against the stored
 * sum. A correct pick raises the counter, redraws the score at ten points per answer and restarts
 * a five-second countdown through newGenerate. A wrong pick or an expired countdown ends the round
 * by opening ScoreActivity with the count and from=1. The countdown object is created once in
 * onCreate, and timer_isrun, set by its callbacks, tells the click handler and the lifecycle
 * methods whether to cancel or restart it.
 */
package com.sollarex.funmath;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class AdditionActivity extends AppCompatActivity {

    GridView gridView;
    TextView tvNum1, tvNum2, tvCount, tvTimer, tvSign, tvScore;

    int countAnswered = 0, countWrong = 0;
    CountDownTimer timer;
    /**
     * Set true on every tick and false only in onFinish, so it stays true after cancel(); onResume
     * relies on that to restart a paused countdown.
     */
    boolean timer_isrun;
    SharedPreferences pref, preferences;
    MediaPlayer sound_true, sound_wrong;
    Boolean sound;
    /**
     * Time of the last Back press in milliseconds; it starts at 0, so the first press only shows
     * the warning.
     */
    long back_pressed;
    AdView mAdView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_layout);

        gridView = (GridView) findViewById(R.id.gridAnswer);
        tvNum1 = (TextView) findViewById(R.id.num1);
        tvNum2 = (TextView) findViewById(R.id.num2);
        tvCount = (TextView) findViewById(R.id.tvTrue);
        tvTimer = (TextView) findViewById(R.id.tvTimer);
        tvSign = (TextView) findViewById(R.id.sign);
        tvScore = (TextView) findViewById(R.id.tvScore);

        // Reads the flag that FullscreenActivity toggles in the same "sound" preferences file,
        // defaulting to on when it was never written.
        preferences = getSharedPreferences("sound", MODE_PRIVATE);
        sound = preferences.getBoolean("enable", true);

        loadAds();

        int randNum1 = generateNum();
        int randNum2 = generateNum();
        tvSign.setText("+");
        // Only builds the timer; it is first started by newGenerate, so the first question has no
        // time limit.
        countDown();
        int answer = randNum1 + randNum2;

        tvNum1.setText(randNum1 + "");
        tvNum2.setText(randNum2 + "");

        ArrayList<Integer> answers = new ArrayList<Integer>();
        answers.add(answer);
        // The choices are answer, answer+10, answer+1..8 and answer-1, so all four values differ;
        // for 7 and 12 they could be 19, 29, 23 and 18 before shuffling.
        answers.add(answer + 10);
        answers.add(generateNum2() + answer);
        answers.add(answer - 1);

        Collections.shuffle(answers);

        GridAdapter adap = new GridAdapter(this, answers, answer);
        gridView.setAdapter(adap);
    }

    private void loadAds() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Returns 1 to 20 inclusive, since nextInt(20) yields 0..19; sums therefore range from 2 to
     * 40.
     */
    private int generateNum() {
        Random rand = new Random();
        int n = 1, maxrand = 20;

        return n + rand.nextInt(maxrand);
    }

    /**
     * Returns 1 to 8, an offset that never reaches the +10 choice or the correct sum.
     */
    private int generateNum2() {
        Random rand = new Random();
        int n = 1, maxrand = 8;

        return n + rand.nextInt(maxrand);
    }

    public class GridAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<Integer> answers;
        int trueAnswer;

        public GridAdapter(Context c, ArrayList<Integer> answers, int answer) {
            mContext = c;
            this.answers = answers;
            trueAnswer = answer;
        }

        @Override
        public int getCount() {
            return answers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View grid;
            if (convertView == null) {

                grid = inflater.inflate(R.layout.item_grid, null);
                final RelativeLayout btnChoice = (RelativeLayout) grid
                        .findViewById(R.id.btnChoice);
                final TextView textView = (TextView) grid.findViewById(R.id.tvChoice);

                // Fixes each cell at 350 pixels high, filling the column width.
                grid.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 350));

                textView.setText("" + String.valueOf(answers.get(position)));

                btnChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Integer from the list is unboxed against the int field, so this
                        // compares values, not references.
                        if (answers.get(position) == trueAnswer) {
                            newGenerate(true);
                            countAnswered++;
                            updateCount(countAnswered);
                        } else {
                            if (timer_isrun) {
                                timer.cancel();
                            }
                            // Passes the raw count of correct answers, not the ten-times score
                            // shown here; from=1 tells ScoreActivity the round was addition.
                            startActivity(new Intent(getApplicationContext(), ScoreActivity.class)
                            .putExtra("score", countAnswered)
                            .putExtra("from", 1));
                            finish();
                        }
                    }
                });
            } else {
                grid = convertView;
            }

            return grid;
        }
    }

    private void newGenerate(boolean jawab) {

        // cancel() then start() resets the countdown to the full five seconds; when it is not
        // running it is simply started.
        if (timer_isrun) {
            timer.cancel();
            timer.start();
        } else {
            timer.start();
        }

        // Releases the previous player before creating a new one, so each correct answer does not
        // leave another MediaPlayer behind.
        if (sound_true != null) {
            sound_true.release();
        }
        sound_true = MediaPlayer.create(AdditionActivity.this, R.raw.right);

        if (sound) {
            sound_true.start();
        }

        int randNum1 = generateNum();
        int randNum2 = generateNum();

        tvNum1.setText(randNum1 + "");
        tvNum2.setText(randNum2 + "");

        ArrayList<Integer> answers = new ArrayList<Integer>();
        int answer = randNum1 + randNum2;
        answers.add(answer);
        answers.add(answer + 10);
        answers.add(generateNum2() + answer);
        answers.add(answer - 1);

        Collections.shuffle(answers);

        // Replacing the adapter makes the grid rebuild its cells with the new choices and the new
        // correct value.
        GridAdapter adap = new GridAdapter(this, answers, answer);
        gridView.setAdapter(adap);
    }

    private void updateCount(int countAnswered) {
        tvCount.setText("" + countAnswered);
        // The score is ten points per correct answer, e.g. 3 answers show 30.
        updateScore(countAnswered * 10);
    }

    private void updateScore(int score) {
        tvScore.setText(score + "");
    }

    private void countDown() {
        // Five seconds in one-second ticks; onTick receives the milliseconds left, shown as whole
        // seconds by integer division.
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
                tvTimer.setText((l / 1000) + " s");
                timer_isrun = true;
            }

            @Override
            public void onFinish() {
                tvTimer.setText("STOP");
                timer_isrun = false;
                startActivity(new Intent(getApplicationContext(), ScoreActivity.class)
                .putExtra("score", countAnswered)
                .putExtra("from", 1));
                finish();
            }
        };
    }

    @Override
    public void onBackPressed() {
        // A second press within two seconds of the previous one leaves the game and cancels the
        // countdown, so onFinish cannot open ScoreActivity afterwards; the timestamp is updated on
        // every press.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            timer.cancel();
        }
        else Toast.makeText(getBaseContext(), "If you press back, you cant resume this game session", Toast.LENGTH_SHORT).show();
        back_pressed = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        // Stops the countdown while the screen is hidden; because timer_isrun stays true, onResume
        // starts it again from the full five seconds.
        if (timer_isrun) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        if (timer_isrun) {
            timer.start();
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Frees the last correct-answer player after the ad view is destroyed.
        if (sound_true != null) {
            sound_true.release();
        }
        super.onDestroy();
    }
}
