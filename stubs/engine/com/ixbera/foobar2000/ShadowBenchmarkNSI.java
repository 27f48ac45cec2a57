/*
 * Keeps each speed-test configuration as an Engine.BenchConfig behind a handle made by initConfigN
 * and registered in Engine.benchConfigs until deleteConfigN removes and releases it. Getters fall
 * back to defaults (one pass, one thread, 16 bits, switches off) for an unknown handle, and
 * setters then do nothing; passes and threads are clamped to at least one.
 */
package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the speed test's settings (Engine.BenchConfig) and its run.
 */
@Implements(value = BenchmarkNSI.class, isInAndroidSdk = false)
public class ShadowBenchmarkNSI {
    @RealObject BenchmarkNSI real;

    private static Engine.BenchConfig cfg(long h) { return Engine.get(h, Engine.BenchConfig.class); }
    private Engine.BenchConfig cfg() { return cfg(real.getNativeObj()); }

    @Implementation protected long initConfigN() {
        final Engine.BenchConfig c = new Engine.BenchConfig();
        c.page = real;
        Engine.benchConfigs.add(c);
        return Engine.newHandle(c);
    }
    @Implementation protected void deleteConfigN(long cfg) {
        final Engine.BenchConfig c = cfg(cfg);
        if (c != null) Engine.benchConfigs.remove(c);
        Engine.release(cfg);
    }
    @Implementation protected void startBenchmarkN(long cfg, long tracks, Fb2kMenuContext ctx) {
        final Engine.BenchConfig c = cfg(cfg);
        if (c != null) Engine.benchmark(c, Engine.tracksOf(Engine.get(tracks)), ctx);
    }
    @Implementation protected void configureDSPN(Fb2kMenuContext ctx, long cfg) {
        final Engine.BenchConfig c = cfg(cfg);
        if (c == null) return;
        final long h = Engine.newHandle(c.chain);
        PrefsDSP.start(ctx, h);
        Engine.release(h);
    }
    @Implementation protected String getDSPSummaryN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c == null ? "" : c.dspSummary(); }
    @Implementation protected int getPassesN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c == null ? 1 : c.passes; }
    @Implementation protected void setPassesN(long cfg, int val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.passes = Math.max(1, val); }
    @Implementation protected int getThreadsN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c == null ? 1 : c.threads; }
    @Implementation protected void setThreadsN(long cfg, int val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.threads = Math.max(1, val); }
    @Implementation protected boolean getPostProcN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c != null && c.postProc; }
    @Implementation protected void setPostProcN(long cfg, boolean val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.postProc = val; }
    @Implementation protected boolean getFullBufferN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c != null && c.fullBuffer; }
    @Implementation protected void setFullBufferN(long cfg, boolean val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.fullBuffer = val; }
    @Implementation protected boolean getToIntN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c != null && c.toInt; }
    @Implementation protected void setToIntN(long cfg, boolean val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.toInt = val; }
    @Implementation protected int getBitsN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c == null ? 16 : c.bits; }
    @Implementation protected void setBitsN(long cfg, int val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.bits = val; }
    @Implementation protected boolean getDitherN(long cfg) { final Engine.BenchConfig c = cfg(cfg); return c != null && c.dither; }
    @Implementation protected void setDitherN(long cfg, boolean val) { final Engine.BenchConfig c = cfg(cfg); if (c != null) c.dither = val; }
    @Implementation protected String getPassesText() { return "Passes: " + getPassesN(real.getNativeObj()); }
    @Implementation protected String getThreadsText() { return "Threads: " + getThreadsN(real.getNativeObj()); }
    @Implementation protected String getCoresText() {
        final int n = Runtime.getRuntime().availableProcessors();
        return n + (n == 1 ? " core" : " cores");
    }
    /** Post-processing applies the test's DSPs, so it needs one switched on. */
    @Implementation protected boolean canPostProc() {
        final Engine.BenchConfig c = cfg();
        return c != null && !c.dspSummary().equals("DSP: none");
    }
}
