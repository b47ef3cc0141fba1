/*
 * Drives the app through Robolectric the way a user would: each test starts home from the launcher
 * intent, follows the intents that taps send, and builds every next screen with open, so screens
 * are joined only through their intents. Helpers read num1 and num2 from the screen, compute the
 * answer with PLUS or MINUS, and tap a right or wrong choice in the answer grid. After each tap
 * they idle the main looper so that posted work has run before anything is checked. The static
 * back_pressed fields and the "sound" and "score" preferences are the state that outlives a single
 * screen.
 */
package com.sollarex.funmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * One test a job of ../shared/JOBS.md, each through the app as it is joined: started from the
 * launcher intent or from the intent that the previous screen sent, then by taps. The rules that
 * the jobs rest on follow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FunMathTest {

    /**
     * Both operators take num1 then num2, so one helper serves both game types; for subtraction,
     * 12 and 5 give 7.
     */
    static final IntBinaryOperator PLUS = (a, b) -> a + b;
    static final IntBinaryOperator MINUS = (a, b) -> a - b;

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric knows no media by itself: this stands for the device that plays the sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // back_pressed is static, so it outlives both activities and tests; resetting it lets each
        // test's first back press count as a first press, which assertLeavesOnSecondPress needs.
        FullscreenActivity.back_pressed = 0;
        ScoreActivity.back_pressed = 0;
    }

    // ---- the jobs ----

    /** Job 1; also the README's start command. */
    @Test
    public void launcherOpensHomeWithSoundOn() throws Exception {
        FullscreenActivity home = home();
        // The resource the ImageView's drawable was created from tells the sound state: speaker
        // means on, speaker_off means off.
        assertEquals(R.drawable.speaker, icon(home));
    }

    @Test
    public void soundToggleSilencesTheNextRoundAndScreen() throws Exception {
        FullscreenActivity home = home();
        home.findViewById(R.id.btnSound).performClick();
        assertEquals(R.drawable.speaker_off, icon(home));
        // The default is true, so this passes only if the tap actually wrote false.
        assertFalse(context.getSharedPreferences("sound", 0).getBoolean("enable", true));

        home.findViewById(R.id.btnAdd).performClick();
        // With sound off, the game button's tap creates no player for the button sound.
        assertNull(home.mp);
        AdditionActivity round = open(shadowOf(home).getNextStartedActivity());
        pick(round, true, PLUS);
        assertFalse(round.sound_true.isPlaying());
        pick(round, false, PLUS);
        ScoreActivity score = open(shadowOf(round).getNextStartedActivity());
        assertFalse(score.sound_wrong.isPlaying());

        home.findViewById(R.id.btnSound).performClick();
        assertEquals(R.drawable.speaker, icon(home));
        // Here the default is false, so the check proves that true was written back.
        assertTrue(context.getSharedPreferences("sound", 0).getBoolean("enable", false));
    }

    @Test
    public void additionRoundCountsRightPicksAndEndsOnAWrongOne() throws Exception {
        FullscreenActivity home = home();
        home.findViewById(R.id.btnAdd).performClick();
        assertTrue(playing(home.mp, R.raw.button_sound));
        AdditionActivity round = open(shadowOf(home).getNextStartedActivity());
        assertTrue(round.findViewById(R.id.adView) instanceof AdView);
        pick(round, true, PLUS);
        assertTrue(playing(round.sound_true, R.raw.right));
        // One right pick is already made, so playRound reads tvTrue as 1 and plays only the second
        // right pick before the wrong one.
        playRound(round, "+", PLUS, 1);
    }

    @Test
    public void subtractionRoundCountsRightPicksAndEndsOnAWrongOne() throws Exception {
        FullscreenActivity home = home();
        home.findViewById(R.id.btnSubs).performClick();
        playRound(open(shadowOf(home).getNextStartedActivity()), "-", MINUS, 2);
    }

    @Test
    public void scoreScreenShowsScoreAndBestOfItsType() throws Exception {
        ScoreActivity score = scoreAfterOneRight(R.id.btnSubs, MINUS);
        assertEquals("1", text(score, R.id.score));
        assertEquals("1", text(score, R.id.bestscore));
        assertEquals("BEST SCORE SUBSTRACTION", text(score, R.id.labelBest));
        assertEquals(1, context.getSharedPreferences("score", 0).getInt("bestscore2", 0));
        assertTrue(playing(score.sound_wrong, R.raw.wrong));
    }

    @Test
    public void replayOpensTheSameGameType() throws Exception {
        ScoreActivity score = scoreAfterOneRight(R.id.btnAdd, PLUS);
        score.findViewById(R.id.btnReload).performClick();
        Intent replay = shadowOf(score).getNextStartedActivity();
        // Replay must read the game type from the intent, since the round was started through its
        // own intent.
        assertEquals(AdditionActivity.class.getName(), replay.getComponent().getClassName());

        score = scoreAfterOneRight(R.id.btnSubs, MINUS);
        score.findViewById(R.id.btnReload).performClick();
        replay = shadowOf(score).getNextStartedActivity();
        assertEquals(SubstractActivity.class.getName(), replay.getComponent().getClassName());
    }

    @Test
    public void homeGoesThroughTheInterstitialOrAtOnceWithoutOne() throws Exception {
        ScoreActivity score = scoreAfterOneRight(R.id.btnAdd, PLUS);
        // The stub interstitial is ready at once and closes as soon as it is shown, so home opens
        // within this tap.
        score.findViewById(R.id.relHome).performClick();
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(score).getNextStartedActivity().getComponent().getClassName());
        assertTrue(score.isFinishing());

        score = scoreAfterOneRight(R.id.btnAdd, PLUS);
        // Without an ad, the same tap must still open home and finish the score screen.
        score.mInterstitialAd = null;
        score.findViewById(R.id.relHome).performClick();
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(score).getNextStartedActivity().getComponent().getClassName());
        assertTrue(score.isFinishing());
    }

    @Test
    public void shareWritesAScreenshotAndOffersIt() throws Exception {
        ScoreActivity score = scoreAfterOneRight(R.id.btnAdd, PLUS);
        score.findViewById(R.id.btnShare).performClick();

        File file = new File(Environment.getExternalStorageDirectory(), "mentalcalculation.png");
        // ImageIO.read gives null for a file it cannot decode, so this checks that a real image
        // was written.
        assertNotNull(ImageIO.read(file));
        Intent chooser = shadowOf(score).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("MY BEST SCORE"));
    }

    @Test
    public void backLeavesEachScreenAsItsRuleSays() throws Exception {
        FullscreenActivity home = home();
        assertLeavesOnSecondPress(home, "Press once again to exit!");

        home = home();
        home.findViewById(R.id.btnAdd).performClick();
        AdditionActivity addition = open(shadowOf(home).getNextStartedActivity());
        pick(addition, true, PLUS);
        assertLeavesOnSecondPress(addition, "If you press back, you cant resume this game session");
        assertNoScoreScreenAfterTheCountdown(addition);

        home.findViewById(R.id.btnSubs).performClick();
        SubstractActivity subtraction = open(shadowOf(home).getNextStartedActivity());
        pick(subtraction, true, MINUS);
        // Subtraction leaves on the first press, unlike the other three screens.
        subtraction.onBackPressed();
        assertTrue(subtraction.isFinishing());
        assertNoScoreScreenAfterTheCountdown(subtraction);

        ScoreActivity score = scoreAfterOneRight(R.id.btnAdd, PLUS);
        assertLeavesOnSecondPress(score, "Press once again to exit!");
    }

    // ---- the rules that the jobs rest on ----

    @Test
    public void bestScoreOnlyRisesAndIsKeptPerGameType() throws Exception {
        // commit writes synchronously, so ScoreActivity reads 5 and 9 when it opens.
        context.getSharedPreferences("score", 0).edit()
                .putInt("bestscore1", 5).putInt("bestscore2", 9).commit();
        // Pairs of score and expected best: 3 keeps 5, an equal 5 keeps 5, and 7 raises it to 7;
        // each pair opens a fresh addition score screen.
        for (int[] scoreAndBest : new int[][] {{3, 5}, {5, 5}, {7, 7}}) {
            ScoreActivity score = open(new Intent(context, ScoreActivity.class)
                    .putExtra("score", scoreAndBest[0]).putExtra("from", 1));
            assertEquals("BEST SCORE ADDITION", text(score, R.id.labelBest));
            assertEquals(String.valueOf(scoreAndBest[1]), text(score, R.id.bestscore));
            assertEquals(scoreAndBest[1],
                    context.getSharedPreferences("score", 0).getInt("bestscore1", 0));
        }
        // Addition scores never touch the subtraction best.
        assertEquals(9, context.getSharedPreferences("score", 0).getInt("bestscore2", 0));
    }

    @Test
    public void numbersAreOneToTwentyAndChoicesFourDistinctWithTheAnswer() throws Exception {
        for (int button : new int[] {R.id.btnAdd, R.id.btnSubs}) {
            IntBinaryOperator op = button == R.id.btnAdd ? PLUS : MINUS;
            Activity round = round(button);
            // Thirty right picks in a row give thirty questions per game type for checking the
            // number range and the four distinct choices.
            for (int question = 0; question < 30; question++) {
                for (int number : new int[] {R.id.num1, R.id.num2}) {
                    int value = Integer.parseInt(text(round, number));
                    assertTrue(value >= 1 && value <= 20);
                }
                List<Integer> choices = choices(round);
                assertEquals(4, new HashSet<>(choices).size());
                assertTrue(choices.contains(answer(round, op)));
                pick(round, true, op);
            }
        }
    }

    @Test
    public void countdownRunningOutShowsStopAndOpensTheScoreScreen() throws Exception {
        for (int button : new int[] {R.id.btnAdd, R.id.btnSubs}) {
            IntBinaryOperator op = button == R.id.btnAdd ? PLUS : MINUS;
            Activity round = round(button);
            pick(round, true, op);
            pick(round, true, op);
            // Six seconds of looper time run the countdown out; the score extra is 2, the count of
            // right picks, and from is 1 for addition and 2 for subtraction.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals("STOP", text(round, R.id.tvTimer));
            Intent score = shadowOf(round).getNextStartedActivity();
            assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
            assertEquals(2, score.getIntExtra("score", -1));
            assertEquals(button == R.id.btnAdd ? 1 : 2, score.getIntExtra("from", -1));
            assertTrue(round.isFinishing());
        }
    }

    // ---- helpers ----

    FullscreenActivity home() throws Exception {
        // The same intent the launcher sends, so home is built as it is on a device.
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    Activity round(int button) throws Exception {
        FullscreenActivity home = home();
        home.findViewById(button).performClick();
        return open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * One right pick and then a wrong one, so the score screen always shows 1.
     */
    ScoreActivity scoreAfterOneRight(int button, IntBinaryOperator op) throws Exception {
        Activity round = round(button);
        pick(round, true, op);
        pick(round, false, op);
        return open(shadowOf(round).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // T is taken from the assignment; if the intent names another class, the caller's
        // assignment throws ClassCastException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the screen is in the state
        // a tap sees.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs whatever the screen posted while starting, before its views are read.
        idle();
        return activity;
    }

    /** Plays right picks up to two and a wrong one, checking the counts and the score screen's intent. */
    static void playRound(Activity round, String sign, IntBinaryOperator op, int from) {
        assertEquals(sign, text(round, R.id.sign));
        // Counts from the right picks shown to 2: a fresh round with tvTrue 0 plays 1 and 2, while
        // tvTrue 1 plays only 2.
        for (int right = Integer.parseInt(text(round, R.id.tvTrue)) + 1; right <= 2; right++) {
            MediaPlayer previous = rightSound(round);
            pick(round, true, op);
            // The previous right sound must be released before the next one plays; before the
            // first pick there is none.
            assertTrue(previous == null
                    || shadowOf(previous).getState() == ShadowMediaPlayer.State.END);
            assertEquals(String.valueOf(right), text(round, R.id.tvTrue));
            // Ten points per right pick, so 2 right picks show 20.
            assertEquals(String.valueOf(right * 10), text(round, R.id.tvScore));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second the timer still shows seconds, so the round is still running when the
        // wrong pick comes.
        assertTrue(text(round, R.id.tvTimer).endsWith(" s"));
        pick(round, false, op);
        Intent score = shadowOf(round).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        // The extra is the right count, 2, not the 20 shown on tvScore.
        assertEquals(2, score.getIntExtra("score", -1));
        assertEquals(from, score.getIntExtra("from", -1));
        assertTrue(round.isFinishing());
        // Once a wrong pick has ended the round, its countdown must not open a second score
        // screen.
        assertNoScoreScreenAfterTheCountdown(round);
    }

    /** Taps a right or a wrong choice of the question on screen. */
    static void pick(Activity round, boolean right, IntBinaryOperator op) {
        List<Integer> choices = choices(round);
        for (int i = 0; i < choices.size(); i++) {
            // The Integer is unboxed against the int answer, so values are compared; with right
            // false, the first wrong choice is tapped.
            if ((choices.get(i) == answer(round, op)) == right) {
                ((GridView) round.findViewById(R.id.gridAnswer)).getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached when the grid has no child that fits, such as no wrong choice or no children
        // yet.
        throw new AssertionError("no " + (right ? "right" : "wrong") + " choice on screen");
    }

    static int answer(Activity round, IntBinaryOperator op) {
        // Always num1 before num2, which matters only for MINUS.
        return op.applyAsInt(Integer.parseInt(text(round, R.id.num1)),
                Integer.parseInt(text(round, R.id.num2)));
    }

    static List<Integer> choices(Activity round) {
        GridView grid = round.findViewById(R.id.gridAnswer);
        List<Integer> choices = new ArrayList<>();
        // Only the grid's current children are read, each holding its number in tvChoice.
        for (int i = 0; i < grid.getChildCount(); i++) {
            choices.add(Integer.parseInt(text(grid.getChildAt(i), R.id.tvChoice)));
        }
        return choices;
    }

    static MediaPlayer rightSound(Activity round) {
        // Any round that is not an AdditionActivity is cast to SubstractActivity, so other screens
        // throw.
        return round instanceof AdditionActivity ? ((AdditionActivity) round).sound_true
                : ((SubstractActivity) round).sound_true;
    }

    static void assertLeavesOnSecondPress(Activity activity, String toast) {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first press must only warn, with this exact toast text.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static void assertNoScoreScreenAfterTheCountdown(Activity round) {
        // Six seconds is enough to run the countdown out, as
        // countdownRunningOutShowsStopAndOpensTheScoreScreen shows; getNextStartedActivity gives
        // null when nothing further was started.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(round).getNextStartedActivity());
    }

    static boolean playing(MediaPlayer player, int sound) {
        // A null player counts as not playing, so screens with sound off give false here, not an
        // exception.
        return player != null && player.isPlaying() && shadowOf(player).getSourceResId() == sound;
    }

    static int icon(FullscreenActivity home) {
        return shadowOf(((ImageView) home.findViewById(R.id.imgSound)).getDrawable())
                .getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        // Searching the decor view finds the id anywhere in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        // An id that is not in the view gives a NullPointerException here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs only the tasks that are due now; timed work such as the countdown waits for
        // idleMainLooper with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
