/*
 * Wraps Android TextToSpeech: it picks an installed engine from a priority list (or the system
 * default), builds the engine on the main thread, and speaks text with a stored volume, rate and
 * pitch. init and setEngine shut down any previous instance, clear the ready flag and create a
 * fresh one-shot latch before constructing a new engine. The asynchronous onInit callback then
 * sets the locale, reapplies rate and pitch, routes audio as alarm, sets ready and counts the
 * latch down, so waitForReady on a background thread can return. setEngine's listener only logs
 * Chinese support and then delegates to the common listener. Engine lists and labels come from the
 * live instance when there is one, otherwise from PackageManager.
 */
package com.belmevan.chenrou.tts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * TTS 辅助类
 * - initOnMainThread / setEngine 通过 Handler 切换到主线程构造 TextToSpeech
 * - volume 0.0~1.0 与 rate/pitch 0~100 保存并传给系统
 * - 默认优先国内中文引擎，未安装时回退系统默认
 * - 回调里全部 try-catch
 */
public class TtsHelper {

    private static final String TAG = "CpApp.TtsHelper";

    // 国内中文引擎优先（按优先级排序）
    private static final String[] CHINESE_ENGINES = {
            "com.iflytek.speechcloud",      // 讯飞
            "com.google.android.keda.tts",
            "com.xiaomi.mibrain.speech",    // 小米
            "com.google.android.tts",       // Google
            "com.samsung.SMT",              // 三星
            "com.baidu.duersdk.opensdk",    // 百度 DuerOS
            "com.huawei.hiai.engineservice",// 华为
            "com.aispeech.tts",
    };

    private static final String XIAOMI_ENGINE = "com.xiaomi.mibrain.speech";

    /**
     * Current engine instance; replaced by init and setEngine and nulled by shutdown, and speak
     * returns ERROR while it is null.
     */
    private TextToSpeech tts;
    /**
     * Volatile because it is written from the init callback and read by other threads such as a
     * caller blocked in waitForReady.
     */
    private volatile boolean ready = false;

    // 音量 0.0~1.0，speak 时传给系统
    private float volume = 1.0f;

    // 语速、音调：0~100
    private int savedRate = 50;
    /**
     * Rate and pitch are kept as 0..100 values so settings made before the engine is ready can be
     * reapplied in onInit.
     */
    private int savedPitch = 50;

    // 记录当前选中的引擎包名
    private String chosenEnginePackage = "";

    // 供外部 waitForReady 用的 latch，避免 busy-wait 卡死
    private CountDownLatch initLatch;
    /**
     * Init outcome: -1 while pending, 0 on success, 1 on failure; set in the common onInit or when
     * construction throws.
     */
    private volatile int initStatus = -1;

    /**
     * Common init callback used by init directly and by setEngine through its own listener.
     */
    private final TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            try {
                Log.d(TAG, "onInit status=" + status);
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    try {
                        // 尝试 CHINA，其次 CHINESE，都不行就退回系统默认
                        int avChina = tts.isLanguageAvailable(java.util.Locale.CHINA);
                        int avChinese = tts.isLanguageAvailable(java.util.Locale.CHINESE);
                        Log.d(TAG, "isLanguageAvailable(CHINA)=" + avChina + ", (CHINESE)=" + avChinese);
                        // CHINA is used if it reports any of the three "available" results;
                        // otherwise the language-only CHINESE locale is tried.
                        if (avChina == TextToSpeech.LANG_AVAILABLE
                                || avChina == TextToSpeech.LANG_COUNTRY_AVAILABLE
                                || avChina == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                            tts.setLanguage(java.util.Locale.CHINA);
                        } else if (avChinese == TextToSpeech.LANG_AVAILABLE
                                || avChinese == TextToSpeech.LANG_COUNTRY_AVAILABLE
                                || avChinese == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                            tts.setLanguage(java.util.Locale.CHINESE);
                        } else {
                            // 不强制指定，使用系统默认 locale
                            Log.w(TAG, "Chinese not available on engine, fallback to default locale");
                        }
                        // 应用保存的 rate/pitch
                        float r = (float) Math.pow(2, (savedRate - 50) / 25.0);
                        // Same mapping as the rate: 2^((n-50)/25). For example 50 gives 1.0, 75
                        // gives 2.0, 100 gives 4.0 and 0 gives 0.25.
                        float p = (float) Math.pow(2, (savedPitch - 50) / 25.0);
                        tts.setSpeechRate(r);
                        tts.setPitch(p);
                        Log.d(TAG, "onInit: restored rate=" + savedRate + "(" + r + "), pitch=" + savedPitch + "(" + p + ")");
                        // 使用 alarm 通道播放语音
                        try {
                            // Has its own try so a failure here is only logged and ready is still
                            // set below.
                            AudioAttributes attrs = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build();
                            tts.setAudioAttributes(attrs);
                            Log.d(TAG, "AudioAttributes set to USAGE_ALARM");
                        } catch (Throwable e) {
                            Log.e(TAG, "setAudioAttributes err: " + e.getMessage());
                        }
                        // Reached only after locale, rate and pitch are applied, so speak is never
                        // allowed before they are in place.
                        ready = true;
                        Log.d(TAG, "TTS ready, engine='" + chosenEnginePackage + "'");
                    } catch (Throwable e) {
                        Log.e(TAG, "onInit handler err: " + e.getMessage());
                        ready = false;
                    }
                } else {
                    ready = false;
                    Log.e(TAG, "onInit FAILED, status=" + status);
                }
            } finally {
                // In finally so the latch is released on every outcome; 0 requires both a SUCCESS
                // status and ready having been set.
                initStatus = (status == TextToSpeech.SUCCESS && ready) ? 0 : 1;
                if (initLatch != null) {
                    initLatch.countDown();
                }
                Log.d(TAG, "onInit countDown, initStatus=" + initStatus + ", ready=" + ready);
            }
        }
    };

    /**
     * 同步初始化（必须在主线程调用）。
     * 返回 true 表示已启动初始化（回调异步），ready 标志稍后变 true。
     */
    public boolean init(Context context) {
        Log.i(TAG, "init begin, thread=" + Thread.currentThread().getName());
        if (context == null) {
            Log.e(TAG, "init: context is null");
            return false;
        }
        // State is reset before the new engine is built so waitForReady waits for this instance's
        // callback, not an earlier one.
        ready = false;
        initLatch = new CountDownLatch(1);
        initStatus = -1;

        // 从国内引擎列表中按优先级找第一个已安装的
        String chosen = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // Entries are tried in array order and the first installed one wins;
                // getPackageInfo throws when the package is absent. If only the fourth and sixth
                // entries are installed, the fourth is chosen.
                for (String enginePkg : CHINESE_ENGINES) {
                    if (enginePkg == null || enginePkg.length() == 0) continue;
                    try {
                        pm.getPackageInfo(enginePkg, 0);
                        chosen = enginePkg;
                        Log.d(TAG, "Chinese TTS engine found by priority: " + chosen);
                        break;
                    } catch (Throwable ignored) {
                        // 未安装，继续找下一个
                    }
                }
                if (chosen.length() == 0) {
                    Log.d(TAG, "No preferred Chinese engine installed, fallback to system default");
                }
            }
        } catch (Throwable e) {
            Log.d(TAG, "probe Chinese engines err: " + e.getMessage());
        }
        // An empty string here means the system default engine is used.
        chosenEnginePackage = chosen;
        Log.d(TAG, "chosenEnginePackage='" + chosenEnginePackage + "'");

        // An instance from an earlier init is shut down first, so that its service binding is
        // released before the field is replaced.
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Throwable ignored) {}
            tts = null;
        }
        try {
            if (chosenEnginePackage.length() == 0) {
                tts = new TextToSpeech(context, mInitListener);
                Log.d(TAG, "TextToSpeech created with default engine");
            } else {
                tts = new TextToSpeech(context, mInitListener, chosenEnginePackage);
                Log.d(TAG, "TextToSpeech created with engine='" + chosenEnginePackage + "'");
            }
            // True only means construction started; readiness arrives later through the callback.
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "TextToSpeech ctor err: " + e.getMessage());
            // Marks failure and releases the latch so waitForReady returns false at once instead
            // of waiting out its timeout.
            initStatus = 1;
            if (initLatch != null) initLatch.countDown();
            return false;
        }
    }

    /** 从后台线程初始化：内部 Handler 切换到主线程执行构造。 */
    public boolean initOnMainThread(final Context ctx) {
        if (ctx == null) return false;
        // Returns true once the task is posted; the result of init is not passed back, so callers
        // use waitForReady to learn the outcome.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                init(ctx);
            }
        });
        return true;
    }

    /** 等待引擎初始化完成。调用线程必须是后台线程（不可卡主线程）。 */
    public boolean waitForReady(long timeoutMs) {
        // No latch means no init has been started on this object.
        if (initLatch == null) return false;
        try {
            // await returns false on timeout; ready is also required because a failed init counts
            // the latch down with ready left false.
            boolean completed = initLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
            Log.d(TAG, "waitForReady: completed=" + completed + ", ready=" + ready + ", initStatus=" + initStatus);
            return completed && ready;
        } catch (InterruptedException e) {
            Log.e(TAG, "waitForReady interrupted: " + e.getMessage());
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public boolean isReady() {
        return ready && tts != null;
    }

    public String getCurrentEngine() {
        return chosenEnginePackage != null ? chosenEnginePackage : "";
    }

    /** volume: 0.0 ~ 1.0，speak 时传给系统 */
    public void setVolume(float v) {
        // Out-of-range values are clamped rather than rejected, e.g. 1.5 becomes 1.0.
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        volume = v;
        Log.d(TAG, "setVolume=" + v);
    }

    /** volume: 0 ~ 100，内部转换为 0.0~1.0 */
    public void setVolume(int percent) {
        if (percent < 0) percent = 0;
        if (percent > 100) percent = 100;
        // Percent is clamped then scaled, so 30 becomes 0.3 and 150 becomes 1.0.
        setVolume(percent / 100f);
    }

    public float getVolume() {
        return volume;
    }

    /** rate/pitch: 0~100 → TTS 倍率=2^((n-50)/25) */
    public void setRate(int v) {
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        savedRate = v;
        // The value is saved even when no engine exists; onInit reapplies it later.
        float actual = (float) Math.pow(2, (v - 50) / 25.0);
        if (tts != null) {
            try {
                tts.setSpeechRate(actual);
                Log.d(TAG, "setRate=" + v + " actual=" + actual);
            } catch (Throwable e) {
                Log.e(TAG, "setRate err: " + e.getMessage());
            }
        }
    }

    public void setPitch(int v) {
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        savedPitch = v;
        // Same clamp and mapping as setRate, e.g. 25 gives 0.5.
        float actual = (float) Math.pow(2, (v - 50) / 25.0);
        if (tts != null) {
            try {
                tts.setPitch(actual);
                Log.d(TAG, "setPitch=" + v + " actual=" + actual);
            } catch (Throwable e) {
                Log.e(TAG, "setPitch err: " + e.getMessage());
            }
        }
    }

    /** 获取可用引擎包名列表（返回 package name，调用 getEngineLabel 转成可读名） */
    public String[] getAvailableEngines(Context context) {
        // 优先使用当前 TTS 实例上的引擎列表
        if (tts != null) {
            try {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                // An empty or failed engine query falls through to the PackageManager scan below.
                if (engines != null && engines.size() > 0) {
                    String[] out = new String[engines.size()];
                    for (int i = 0; i < engines.size(); i++) {
                        TextToSpeech.EngineInfo e = engines.get(i);
                        // Null entries become empty strings so the array keeps one slot per
                        // engine.
                        out[i] = (e != null && e.name != null) ? e.name : "";
                    }
                    return out;
                }
            } catch (Throwable e) {
                Log.e(TAG, "getAvailableEngines via tts err: " + e.getMessage());
            }
        }
        // tts 不可用时，静态扫描（可无 TTS 实例）
        return listEnginesStatic(context);
    }

    /** 静态查询可用 TTS 引擎列表，不依赖已创建的 TTS 实例 */
    public static String[] listEnginesStatic(Context context) {
        if (context == null) return new String[0];
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            // Lists every service that handles the TTS service intent action, whether or not an
            // engine instance exists.
            List<ResolveInfo> resInfos = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
            if (resInfos == null || resInfos.isEmpty()) return new String[0];
            List<String> list = new ArrayList<>();
            for (ResolveInfo ri : resInfos) {
                if (ri.serviceInfo != null && ri.serviceInfo.packageName != null) {
                    list.add(ri.serviceInfo.packageName);
                }
            }
            return list.toArray(new String[list.size()]);
        } catch (Throwable e) {
            Log.e(TAG, "listEnginesStatic err: " + e.getMessage());
            return new String[0];
        }
    }

    /**
     * 根据引擎包名查可读名称。
     * 在当前 TTS 实例的引擎列表中找到 engine.name==包名的条目，返回 engine.label；
     * 找不到时回退 PackageManager 查询。
     */
    public String getEngineLabel(Context context, String enginePackage) {
        if (enginePackage == null) return "";
        // 优先从当前 TTS 实例上拿 label
        if (tts != null) {
            try {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                if (engines != null) {
                    for (TextToSpeech.EngineInfo e : engines) {
                        // Matches on the engine's package name; a missing label falls back to the
                        // package name itself.
                        if (e != null && enginePackage.equals(e.name)) {
                            return e.label != null ? e.label : enginePackage;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "getEngineLabel via tts err: " + e.getMessage());
            }
        }
        // 回退：直接用 PackageManager 查
        return getEngineLabelStatic(context, enginePackage);
    }

    /** 静态查询引擎 label，不依赖 TTS 实例 */
    public static String getEngineLabelStatic(Context context, String enginePackage) {
        if (enginePackage == null) return "";
        try {
            // Without a context the package name itself is used as the label.
            if (context == null) return enginePackage;
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws for an uninstalled package, which the catch turns into
            // returning the package name.
            ApplicationInfo ai = pm.getApplicationInfo(enginePackage, 0);
            CharSequence label = pm.getApplicationLabel(ai);
            if (label != null) return label.toString();
            return enginePackage;
        } catch (Throwable e) {
            Log.d(TAG, "getEngineLabelStatic via PM fallback: " + e.getMessage());
            return enginePackage;
        }
    }

    /**
     * 切换 TTS 引擎（必须在主线程执行构造）。
     * 内部用 Handler 确保在主线程操作，不卡调用线程。
     */
    public boolean setEngine(final Context ctx, final String pkg) {
        if (ctx == null) return false;
        // Null is treated like empty, which selects the system default engine.
        final String enginePkg = pkg == null ? "" : pkg;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    if (tts != null) {
                        try {
                            tts.shutdown();
                        } catch (Throwable ignored) {}
                        tts = null;
                    }
                    ready = false;
                    // Fresh latch and status so waitForReady tracks the new engine, as in init.
                    initLatch = new CountDownLatch(1);
                    initStatus = -1;
                    // Unlike init, the requested package is used as given, with no probing of the
                    // priority list.
                    chosenEnginePackage = enginePkg;
                    if (enginePkg.length() == 0) {
                        // 空包名走系统默认
                        tts = new TextToSpeech(ctx, mSetEngineInitListener);
                        Log.d(TAG, "setEngine: created with default engine");
                    } else {
                        tts = new TextToSpeech(ctx, mSetEngineInitListener, enginePkg);
                        Log.d(TAG, "setEngine: created with engine='" + enginePkg + "'");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setEngine err: " + e.getMessage());
                    // Releases the latch on failure so waiters return false promptly.
                    initStatus = 1;
                    if (initLatch != null) initLatch.countDown();
                }
            }
        };

        // 如果当前不是主线程，切到主线程执行；若已在主线程则直接执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
        return true;
    }

    /**
     * Wrapper listener for engines chosen through setEngine; the Chinese check only logs and never
     * blocks the engine.
     */
    private final TextToSpeech.OnInitListener mSetEngineInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            Log.d(TAG, "setEngine onInit status=" + status + ", engine='" + chosenEnginePackage + "'");
            // 如果指定引擎不支持中文，只记录警告，允许用户选择的引擎使用
            if (status == TextToSpeech.SUCCESS && tts != null) {
                try {
                    int avChina = tts.isLanguageAvailable(java.util.Locale.CHINA);
                    int avChinese = tts.isLanguageAvailable(java.util.Locale.CHINESE);
                    boolean hasChinese = (avChina == TextToSpeech.LANG_AVAILABLE
                            || avChina == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || avChina == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                            || avChinese == TextToSpeech.LANG_AVAILABLE
                            || avChinese == TextToSpeech.LANG_COUNTRY_AVAILABLE
                            || avChinese == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);
                    // Either locale reporting any "available" result counts as Chinese support.
                    if (!hasChinese) {
                        Log.w(TAG, "setEngine: user-selected engine '" + chosenEnginePackage
                                + "' does NOT support Chinese (CHINA=" + avChina + ", CHINESE=" + avChinese + "), allow anyway");
                    } else {
                        Log.d(TAG, "setEngine: Chinese supported (CHINA=" + avChina + ", CHINESE=" + avChinese + ")");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setEngine Chinese check err: " + e.getMessage());
                }
            }
            // 交给通用初始化回调设置 locale、rate/pitch 与 ready 标志
            mInitListener.onInit(status);
        }
    };

    /**
     * 朗读文本。返回 speak result：SUCCESS=0，-1=引擎未就绪
     * volume<=0 时跳过。
     */
    public int speak(String text) {
        // Checks run in order: no engine, not ready, muted, empty text; each returns ERROR (-1)
        // without calling the engine.
        if (tts == null) {
            Log.d(TAG, "speak: tts is null");
            return TextToSpeech.ERROR;
        }
        if (!ready) {
            Log.d(TAG, "speak: not ready yet");
            return TextToSpeech.ERROR;
        }
        // volume<=0 直接跳过
        if (volume <= 0f) {
            Log.d(TAG, "speak: volume=0 skip");
            return TextToSpeech.ERROR;
        }
        if (text == null || text.length() == 0) return TextToSpeech.ERROR;
        try {
            android.os.Bundle params = new android.os.Bundle();
            // A per-utterance volume from 0.0 to 1.0.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            // QUEUE_FLUSH drops anything playing or queued before this text; no utterance id is
            // passed.
            int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, null);
            Log.d(TAG, "speak result=" + r + ", volume=" + volume);
            return r;
        } catch (Throwable e) {
            Log.e(TAG, "speak err: " + e.getMessage());
            return TextToSpeech.ERROR;
        }
    }

    /** QUEUE_ADD，volume<=0 时跳过 */
    public int speakQueued(String text) {
        // Same gates as speak, but QUEUE_ADD appends after speech already queued.
        if (tts == null || !ready) return TextToSpeech.ERROR;
        if (volume <= 0f) return TextToSpeech.ERROR;
        if (text == null || text.isEmpty()) return TextToSpeech.ERROR;
        android.os.Bundle params = new android.os.Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        int r = tts.speak(text, TextToSpeech.QUEUE_ADD, params, null);
        Log.d(TAG, "speakQueued: " + text + " result=" + r);
        return r;
    }

    public void stop() {
        if (tts != null) {
            try {
                // Interrupts current speech and clears the queue, but keeps the engine for later
                // use.
                tts.stop();
            } catch (Throwable e) {
                Log.e(TAG, "stop err: " + e.getMessage());
            }
        }
    }

    public void shutdown() {
        // Cleared first so speak calls made during teardown return ERROR.
        ready = false;
        if (tts != null) {
            try {
                tts.shutdown();
                Log.d(TAG, "shutdown ok");
            } catch (Throwable e) {
                Log.e(TAG, "shutdown err: " + e.getMessage());
            }
            tts = null;
        }
        // Releases any thread in waitForReady; it then sees ready false and returns false.
        if (initLatch != null) {
            try {
                initLatch.countDown();
            } catch (Throwable ignored) {}
        }
    }
}
