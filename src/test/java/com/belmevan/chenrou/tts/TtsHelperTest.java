/*
 * Exercises TtsHelper under Robolectric: it picks a text-to-speech engine, waits for that engine's
 * init callback, then speaks, tunes and switches engines. Each test drives the life cycle by hand.
 * It fakes installed engines in the shadow package manager, calls init, setEngine or
 * initOnMainThread, and then fires onInit on the last TextToSpeech instance the shadow created.
 * The helper, context and executor are per-instance fields, so each test starts from a fresh
 * helper. The spoken text, queue mode and parameters are read back from ShadowTextToSpeech.
 */
package com.belmevan.chenrou.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsHelperTest {

    private static final String XIAOMI = "com.xiaomi.mibrain.speech";
    private static final String GOOGLE = "com.google.android.tts";

    /**
     * The Robolectric application context; installEngine registers fake engines in its package
     * manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TtsHelper helper = new TtsHelper();
    /**
     * A single worker thread, used to call the helper off the main thread. This is how tests check
     * the main-looper hand-off and blocking waits.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @After
    public void stopBackground() {
        // shutdownNow interrupts a waitForReady that is still blocked, so a failed test does not
        // leave the worker running.
        background.shutdownNow();
    }

    /**
     * This is always the most recently constructed instance, so after each init or setEngine it is
     * the replacement engine.
     */
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * Simulates the engine finishing its bind. Until this runs, the helper reports not ready.
     */
    private static void deliverInit(int status) {
        shadowOf(engine()).getOnInitListener().onInit(status);
    }

    private static int engineParam(String key) {
        // TextToSpeech keeps the values set by setSpeechRate and setPitch in this private Bundle
        // as the float times 100. So 200 means a speech rate of 2.0. There is no public getter.
        Bundle params = ReflectionHelpers.getField(engine(), "mParams");
        return params.getInt(key);
    }

    /**
     * Installs a package with a fixed label and a service that answers the TTS service intent in
     * the default category, so service queries find it as an engine.
     */
    private void installEngine(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(context.getPackageManager()).installPackage(pi);
        ComponentName service = new ComponentName(pkg, pkg + ".TtsService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, filter);
    }

    private void startReadyEngine() {
        assertTrue(helper.init(context));
        deliverInit(TextToSpeech.SUCCESS);
    }

    // The first installed preferred engine, zh_CN and the saved rate/pitch after onInit.
    @Test
    public void initChoosesPreferredEngineByPriorityAndAppliesSettings() {
        // Google is installed first, yet Xiaomi is chosen below. The helper's own preference order
        // wins over install order.
        installEngine(GOOGLE, "Google");
        installEngine(XIAOMI, "Xiaomi");
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        helper.setRate(75);
        helper.setPitch(25);

        assertTrue(helper.init(context));
        assertEquals(XIAOMI, helper.getCurrentEngine());
        // The engine exists, but it stays not ready until onInit arrives.
        assertFalse(helper.isReady());

        deliverInit(TextToSpeech.SUCCESS);
        assertTrue(helper.isReady());
        assertEquals(Locale.CHINA, shadowOf(engine()).getCurrentLanguage());
        // Rate 75 and pitch 25 reach the engine as 200 and 50, that is a speech rate of 2.0 and a
        // pitch of 0.5.
        assertEquals(200, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));

        // A second init releases the engine that it replaces.
        TextToSpeech first = engine();
        assertTrue(helper.init(context));
        assertTrue(shadowOf(first).isShutdown());
        assertNotSame(first, engine());
    }

    // From a background thread, with no preferred engine installed.
    @Test
    public void initOnMainThreadFromBackgroundThenWaitForReady() throws Exception {
        // This returns true at once, but the engine is only built when the main looper runs. That
        // is why the looper is idled before the engine is checked.
        assertTrue(background.submit(() -> helper.initOnMainThread(context)).get());
        ShadowLooper.idleMainLooper();
        // An empty name means no preferred engine was found, and the default is used.
        assertEquals("", helper.getCurrentEngine());

        // This blocks on the worker until onInit is delivered on the test thread.
        Future<Boolean> waited = background.submit(() -> helper.waitForReady(10_000));
        deliverInit(TextToSpeech.SUCCESS);
        assertTrue(waited.get());
        // The engine has no Chinese voice: it keeps its own locale and is still ready.
        assertNull(shadowOf(engine()).getCurrentLanguage());
    }

    @Test
    public void initFailuresLeaveItNotReady() {
        // A null context fails at once, and waitForReady with no engine returns false instead of
        // blocking.
        assertFalse(helper.init(null));
        assertFalse(helper.initOnMainThread(null));
        assertFalse(helper.waitForReady(10_000));

        assertTrue(helper.init(context));
        deliverInit(TextToSpeech.ERROR);
        assertFalse(helper.isReady());
        long start = System.nanoTime();
        assertFalse(helper.waitForReady(10_000));
        // An ERROR init must release waitForReady early. The 5 s bound is well under the 10 s
        // timeout.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
    }

    // Flush and queue, with the set volume.
    @Test
    public void speakFlushesAndSpeakQueuedAppendsWithVolume() {
        startReadyEngine();
        helper.setVolume(0.5f);

        assertEquals(TextToSpeech.SUCCESS, helper.speak("你好"));
        assertEquals("你好", shadowOf(engine()).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine()).getQueueMode());
        // 0.5 is exact in float, so a zero delta works here.
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        // The int overload takes a percent: 35 becomes 0.35, which is not exact in float, hence
        // the tolerance below.
        helper.setVolume(35);
        assertEquals(TextToSpeech.SUCCESS, helper.speakQueued("再见"));
        assertEquals("再见", shadowOf(engine()).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(engine()).getQueueMode());
        assertEquals(0.35f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 1e-6f);
    }

    @Test
    public void speakRefusesWhenNotReadyEmptyOrMuted() {
        // Calls are refused both before init and between init and onInit.
        assertEquals(TextToSpeech.ERROR, helper.speak("你好"));
        assertEquals(TextToSpeech.ERROR, helper.speakQueued("你好"));
        assertTrue(helper.init(context));
        assertEquals(TextToSpeech.ERROR, helper.speak("你好"));
        assertEquals(TextToSpeech.ERROR, helper.speakQueued("你好"));

        deliverInit(TextToSpeech.SUCCESS);
        assertEquals(TextToSpeech.ERROR, helper.speak(""));
        assertEquals(TextToSpeech.ERROR, helper.speak(null));
        assertEquals(TextToSpeech.ERROR, helper.speakQueued(""));
        assertEquals(TextToSpeech.ERROR, helper.speakQueued(null));
        // Volume 0 counts as muted, so nothing is sent to the engine.
        helper.setVolume(0);
        assertEquals(TextToSpeech.ERROR, helper.speak("你好"));
        assertEquals(TextToSpeech.ERROR, helper.speakQueued("你好"));
        // Null proves that none of the refused calls reached the engine.
        assertNull(shadowOf(engine()).getLastSpokenText());
    }

    // Clamping, and rate/pitch reaching a running engine at once.
    @Test
    public void volumeRateAndPitchAreClamped() {
        // The float volume is clamped to 0..1. The percent overload clamps 150 to 1.
        helper.setVolume(1.5f);
        assertEquals(1f, helper.getVolume(), 0f);
        helper.setVolume(-0.5f);
        assertEquals(0f, helper.getVolume(), 0f);
        helper.setVolume(150);
        assertEquals(1f, helper.getVolume(), 0f);

        startReadyEngine();
        // Rate and pitch take effect on a running engine at once. Out-of-range 150 and -10 end at
        // 400 and 25, that is 4.0 and 0.25.
        helper.setRate(150);
        helper.setPitch(-10);
        assertEquals(400, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(25, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    // Installed TTS services, with and without an engine instance, and their labels.
    @Test
    public void listsEnginesWithLabels() {
        installEngine(XIAOMI, "小米语音");
        String[] expected = {XIAOMI};
        // The static lister and the instance method must agree, whether or not an engine instance
        // exists.
        assertArrayEquals(expected, TtsHelper.listEnginesStatic(context));
        assertArrayEquals(expected, helper.getAvailableEngines(context));
        assertEquals("小米语音", TtsHelper.getEngineLabelStatic(context, XIAOMI));

        startReadyEngine();
        assertArrayEquals(expected, helper.getAvailableEngines(context));
        assertEquals("小米语音", helper.getEngineLabel(context, XIAOMI));
        // An unknown package falls back to its own name as the label, and a null package gives an
        // empty string.
        assertEquals("com.example.none", helper.getEngineLabel(context, "com.example.none"));
        assertEquals("", helper.getEngineLabel(context, null));
        // A null context gives an empty array, not null.
        assertEquals(0, TtsHelper.listEnginesStatic(null).length);
    }

    // Switching on the main thread at once, and from another thread through the main looper.
    @Test
    public void setEngineReplacesTheEngine() throws Exception {
        startReadyEngine();
        TextToSpeech first = engine();

        // On the main thread the switch happens at once. The old engine is shut down and a new one
        // is created.
        assertTrue(helper.setEngine(context, GOOGLE));
        assertTrue(shadowOf(first).isShutdown());
        assertNotSame(first, engine());
        assertEquals(GOOGLE, helper.getCurrentEngine());
        assertFalse(helper.isReady());
        deliverInit(TextToSpeech.SUCCESS);
        assertTrue(helper.isReady());

        TextToSpeech second = engine();
        // From the worker thread the call only posts the switch. The engine name stays GOOGLE
        // until the looper runs.
        assertTrue(background.submit(() -> helper.setEngine(context, null)).get());
        assertEquals(GOOGLE, helper.getCurrentEngine());
        ShadowLooper.idleMainLooper();
        // A null engine name switches to the default engine, shown as an empty name.
        assertEquals("", helper.getCurrentEngine());
        assertTrue(shadowOf(second).isShutdown());
        deliverInit(TextToSpeech.SUCCESS);
        assertTrue(helper.isReady());
        assertFalse(helper.setEngine(null, GOOGLE));
    }

    // Stop and shut down.
    @Test
    public void stopAndShutdown() {
        startReadyEngine();
        TextToSpeech tts = engine();
        assertEquals(TextToSpeech.SUCCESS, helper.speak("你好"));
        // Speaking alone does not mark the engine stopped, so the check after stop is meaningful.
        assertFalse(shadowOf(tts).isStopped());
        helper.stop();
        assertTrue(shadowOf(tts).isStopped());

        helper.shutdown();
        assertTrue(shadowOf(tts).isShutdown());
        // After shutdown the helper is not ready and refuses to speak.
        assertFalse(helper.isReady());
        assertEquals(TextToSpeech.ERROR, helper.speak("你好"));
    }

    @Test
    public void shutdownReleasesWaitForReady() throws Exception {
        assertTrue(helper.init(context));
        Future<Boolean> waited = background.submit(() -> helper.waitForReady(60_000));
        helper.shutdown();
        // Shutdown must wake the 60 s waiter with false. The 5 s get turns a missed wake-up into a
        // timeout failure.
        assertFalse(waited.get(5, TimeUnit.SECONDS));
    }
}
