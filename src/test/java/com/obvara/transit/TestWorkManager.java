package com.obvara.transit;

import android.content.Context;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/**
 * work-testing's WorkManagerTestInitHelper exists only from 2.9.1 (whose
 * work-runtime needs androidx.core 1.9); with work-runtime 2.7.1 do what it
 * does: a fresh WorkManagerImpl per test, in-memory database, synchronous
 * executors. (Robolectric keeps static state between tests, so a plain
 * WorkManager.initialize() throws "already initialized" in the 2nd test, and
 * Robolectric does not run the androidx.startup provider.)
 */
public final class TestWorkManager {
  private TestWorkManager() {}

  @SuppressWarnings("RestrictedApi")
  public static void init(Context context) {
    Configuration cfg = new Configuration.Builder()
        .setExecutor(Runnable::run)
        .setTaskExecutor(Runnable::run)
        .build();
    WorkManagerImpl.setDelegate(new WorkManagerImpl(
        context, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
  }
}
