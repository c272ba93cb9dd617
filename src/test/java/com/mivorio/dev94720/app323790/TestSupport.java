/*
 * Robolectric helpers the screen tests share: running the main looper, capturing and resetting
 * local broadcasts, building row menu items, reading a row's status text, and binding a service to
 * get its instance. idle is what makes posted work and queued broadcasts happen, so boundService
 * calls it before reading its result, and callers call it after anything that posts.
 */
package com.mivorio.dev94720.app323790;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/** Helper code the tests share. */
final class TestSupport {
    private TestSupport() {
    }

    static void idle() {
        // Runs every task queued on the main looper, including the deliveries
        // LocalBroadcastManager posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds each local broadcast of the prefixed actions to the list. */
    static void recordBroadcasts(Context context, String prefix, String[] actions, final List<Intent> into) {
        IntentFilter filter = new IntentFilter();
        // Every action gets the same prefix; the default category lets intents that carry
        // CATEGORY_DEFAULT still match the filter.
        for (String action : actions)
            filter.addAction(prefix + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** Drops the process-wide LocalBroadcastManager with every receiver registered on it. */
    static void resetLocalBroadcasts() throws ReflectiveOperationException {
        // Clearing the private static field through reflection makes the next getInstance build a
        // new manager, so receivers registered on the old one get no new broadcasts; it depends on
        // the field being named mInstance.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A row menu item of the episode list: the group picks the action, the id is the row. */
    static RoboMenuItem rowItem(int group, int index) {
        // The constructor's id stands for the row index, and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    static String rowStatus(Podcast7606 activity, int index) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Same layout step as the list helper in PlaylistScreenTest, needed before rows exist as
        // child views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return ((TextView) recycler.getChildAt(index).findViewById(R.id.item_status)).getText().toString();
    }

    /** Binds the service and returns the instance its LocalBinder holds. */
    @SuppressWarnings("unchecked")
    static <T> T boundService(Context context, Class<?> service) {
        final Object[] bound = new Object[1];
        // BIND_AUTO_CREATE creates the service if needed; the connection callback runs on the main
        // looper, so without idle bound[0] would still be null on return.
        context.bindService(new Intent(context, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return (T) bound[0];
    }
}
