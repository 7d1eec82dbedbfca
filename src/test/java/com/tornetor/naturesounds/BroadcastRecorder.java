package com.tornetor.naturesounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts of some actions, and waits for work on other threads by idling the
 * main looper, where local broadcasts and AsyncTask results arrive.
 */
final class BroadcastRecorder extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    /**
     * LocalBroadcastManager is a singleton that would keep the receivers of earlier tests, so a
     * new one is made first.
     */
    static BroadcastRecorder register(Context context, String... actions) {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastRecorder recorder = new BroadcastRecorder();
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> all(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    Intent await(String action) {
        return await(action, 1);
    }

    /**
     * The nth broadcast of action, counted from 1.
     */
    Intent await(String action, int nth) {
        waitUntil(() -> all(action).size() >= nth);
        return all(action).get(nth - 1);
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
