/*
 * A timed subtraction quiz: each round shows two random numbers from 1 to 20 and a grid of four
 * shuffled candidate answers. onCreate builds the first round and a 5-second CountDownTimer. A tap
 * on the right cell calls newGenerate to restart the timer, play a sound and build a new round,
 * then raises the count and score. A wrong tap or the timer running out opens ScoreActivity with
 * the count and "from" 2 and finishes this activity. The timer callbacks, the click handler and
 * the lifecycle methods share timer_isrun to decide whether to cancel or restart the timer.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class SubstractActivity extends AppCompatActivity {
    GridView gridView;
    TextView tvNum1;
    TextView tvNum2;
    TextView tvSign;
    TextView tvCount;
    TextView tvTimer;
    TextView tvScore;
    CountDownTimer timer;
    /**
     * Set true on every tick and false only in onFinish; cancel() does not reset it, so after a
     * cancel it still reads true.
     */
    boolean timer_isrun;
    MediaPlayer sound_true;
    MediaPlayer sound_wrong;
    /**
     * Correct answers so far; passed as the "score" extra to ScoreActivity.
     */
    int countAnswered = 0;
    int countWrong = 0;
    SharedPreferences preferences;
    SharedPreferences pref;
    AdView mAdView;
    /**
     * Read from the "sound" preferences key "enable", defaulting to true; it only gates playback,
     * not creation, of the right-answer sound.
     */
    boolean sound;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_layout);
        gridView = (GridView)findViewById(R.id.gridAnswer);
        tvNum1 = (TextView)findViewById(R.id.num1);
        tvNum2 = (TextView)findViewById(R.id.num2);
        tvCount = (TextView)findViewById(R.id.tvTrue);
        tvTimer = (TextView)findViewById(R.id.tvTimer);
        tvSign = (TextView)findViewById(R.id.sign);
        tvScore = (TextView)findViewById(R.id.tvScore);
        preferences = getSharedPreferences("sound",Context.MODE_PRIVATE);
        sound = preferences.getBoolean("enable",true);
        loadAds();
        int num1 = generateNum();
        int num2 = generateNum();
        tvSign.setText("-");
        // countDown only builds the timer without starting it, and timer_isrun is still false in
        // onResume, so the first question has no countdown until the first correct answer calls
        // newGenerate.
        countDown();
        // The answer may be negative, e.g. 3 - 15 = -12. For 12 - 5 = 7 the choices are 7, -3, 7
        // minus 1..8 (so -1 to 6) and 8; since the offsets 10, 1..8 and +1 never coincide, the
        // four values are always distinct and exactly one matches.
        int answer = num1 - num2;
        tvNum1.setText(num1 + "");
        tvNum2.setText(num2 + "");
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.add(answer);
        arrayList.add(answer-10);
        arrayList.add(answer - generateNum2());
        arrayList.add(answer + 1);
        Collections.shuffle(arrayList);
        GridAdapter adap = new GridAdapter(this,arrayList,answer);
        gridView.setAdapter(adap);
    }

    private void loadAds() {
        mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private int generateNum(){
        Random rdm = new Random();
        int n = 1;
        int b = 20;
        // nextInt(20) gives 0..19, so the result is 1..20 inclusive.
        return rdm.nextInt((b-n)+1) + n;
    }

    private int generateNum2(){
        Random rdm = new Random();
        int n = 1;
        int b = 8;
        // Same formula with b = 8, giving 1..8 inclusive.
        return rdm.nextInt((b-n)+1) + n;
    }

    private void newGenerate(boolean jawab){
        // Either way the countdown restarts from the full 5 seconds for the new round.
        if(timer_isrun){
            timer.cancel();
            timer.start();
        }else {
            timer.start();
        }

        // The previous player is released before a new one is created, so at most one right-answer
        // player is held at a time.
        if(sound_true != null){
            sound_true.release();
        }
        sound_true = MediaPlayer.create(this,R.raw.right);
        if(sound){
            sound_true.start();
        }
        int num1 = generateNum();
        int num2 = generateNum();
        tvNum1.setText(num1 + "");
        tvNum2.setText(num2 + "");
        ArrayList<Integer> arrayList = new ArrayList<>();
        int answer = num1 - num2;
        arrayList.add(answer);
        arrayList.add(answer-10);
        arrayList.add(answer - generateNum2());
        arrayList.add(answer + 1);
        Collections.shuffle(arrayList);

        // A new adapter per round replaces every cell, so each cell is inflated again with a
        // listener bound to this round's answers.
        GridAdapter adap = new GridAdapter(this,arrayList,answer);
        gridView.setAdapter(adap);
    }

    private void updateCount(int count){
        tvCount.setText(count + "");
        // Score is ten points per correct answer, e.g. 7 correct shows 70.
        updateScore(count*10);
    }

    private void updateScore(int score){
        tvScore.setText(score + "");
    }

    private void countDown(){
        timer = new CountDownTimer(5000 , 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, e.g. 3998 ms left shows "3 s".
                tvTimer.setText((millisUntilFinished/1000) + " s");
                timer_isrun = true;
            }

            @Override
            public void onFinish() {
                tvTimer.setText("STOP");
                timer_isrun = false;
                // Timing out ends the game exactly like a wrong answer, with the same extras.
                startActivity(new Intent(getApplicationContext(),ScoreActivity.class)
                        .putExtra("score",countAnswered)
                        .putExtra("from",2));
                finish();
            }
        };
    }

    public class GridAdapter extends BaseAdapter{
        private Context mContext;
        private ArrayList<Integer> answers;
        int trueAnswer;
        public GridAdapter(Context c, ArrayList<Integer> arrayList,int jawaban){
            mContext = c;
            answers = arrayList;
            trueAnswer = jawaban;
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
            View grid;
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The click listener is attached only when a view is inflated; a recycled convertView
            // is returned unchanged, keeping the text and listener it was created with.
            if(convertView == null){
                grid = inflater.inflate(R.layout.item_grid,null);
                RelativeLayout btnChoice = (RelativeLayout)grid.findViewById(R.id.btnChoice);
                TextView textView = (TextView)grid.findViewById(R.id.tvChoice);
                grid.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,350));
                textView.setText(""+String.valueOf(answers.get(position)));

                btnChoice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Integer from the list is unboxed, so the comparison is by value.
                        if(answers.get(position) == trueAnswer )
                        {
                            // The next round is built before the count is raised; countAnswered is
                            // read by ScoreActivity only on a later game over.
                            newGenerate(true);
                            countAnswered++;
                            updateCount(countAnswered);
                        }else{
                            // Cancelling stops onFinish from launching a second ScoreActivity
                            // after this one.
                            if(timer_isrun){
                                timer.cancel();
                            }

                            startActivity(new Intent(getApplicationContext(),ScoreActivity.class)
                                    .putExtra("score",countAnswered)
                                    .putExtra("from",2));
                            finish();
                        }
                    }
                });
            }else{
                grid = convertView;
            }
            return grid;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // timer is created in onCreate, so it is non-null here.
        timer.cancel();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        // Cancelling here pairs with onResume, which restarts the countdown from the full 5
        // seconds if the flag is still true.
        if (timer_isrun) {
            timer.cancel();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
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

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (sound_true != null) {
            sound_true.release();
        }
        super.onDestroy();
    }
}
