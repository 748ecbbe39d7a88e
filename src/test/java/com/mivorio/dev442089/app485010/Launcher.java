/*
 * Runs the app under Robolectric as a single test and prints a text rendering of the launched
 * screen. start() picks the launcher activity or the class given by the screen property, and binds
 * AudioService and AudioCacheService before the activity is built. It then builds the activity,
 * drains any services it started and walks the decor view tree. bindable() fills the bound map and
 * bindIntents, and runStartedServices() relies on both to route started intents.
 */
package com.mivorio.dev442089.app485010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command. Robolectric stands for Android: it launches the app (or the screen named by
 * -Dscreen=AudioNNNNN) and prints what the screen shows.
 *     mvn -q test -Dtest=Launcher [-Dscreen=Audio67296]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The empty default selects the launcher intent; otherwise the value is joined to this
        // class's package, so Audio67296 names com.mivorio.dev442089.app485010.Audio67296.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
            ? RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
            : new Intent().setClassName(RuntimeEnvironment.getApplication(), Launcher.class.getPackage().getName() + "." + screen);
        // The host binds the app's local services for the screens.
        Map<String, Service> bound = new HashMap<>();
        // The START action is part of this bind intent, so runStartedServices skips only started
        // intents that filterEquals it, action included.
        bindable(new Intent("com.mivorio.dev442089.app485010.audio.action.START", null,
            RuntimeEnvironment.getApplication(), AudioService.class), AudioService.class, bound);
        bindable(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class), AudioCacheService.class, bound);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Flushes work posted during the lifecycle, such as service starts, before those starts
        // are drained.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(bound);

        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Static, so entries persist for the life of the JVM; runStartedServices compares started
     * intents with them through filterEquals.
     */
    private static final List<Intent> bindIntents = new ArrayList<>();

    /** The host's part: runs the services that the app started (a playlist manager, say), as Android would. */
    private static void runStartedServices(Map<String, Service> bound) {
        Intent intent;
        // Each call consumes one recorded start, and idling after each may record more, so starts
        // made by earlier services are drained as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = bound.get(intent.getComponent().getClassName());
            if (service != null && bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists a bound service among the started ones too
            } else if (service != null) {
                // A start aimed at a bound service goes to the instance already bound, so binding
                // and starting share one object's state.
                service.onStartCommand(intent, 0, 1);
            } else {
                // Other services are built fresh; an IntentService does its work on its own
                // looper, which is idled so onHandleIntent finishes before the next start.
                Service started = Robolectric.buildService(classOf(intent), intent).create().startCommand(0, 1).get();
                if (started instanceof IntentService)
                    shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // A missing class becomes an unchecked IllegalStateException, so the loop needs no
            // checked handling.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bindable(Intent intent, Class<? extends Service> type, Map<String, Service> bound) {
        Service service = Robolectric.buildService(type).create().get();
        bound.put(type.getName(), service);
        bindIntents.add(intent);
        // Registers the instance's onBind binder, so a bindService call with an equal intent
        // connects to this same object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of 0 or less, View.NO_ID among them, have no resource entry name and print as empty.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                System.out.println(indent + "[menu " + item.getTitle() + state(item.isEnabled(), item.isChecked()) + "]");
            }
        }
        // Adapter views print their row count and each item's toString, and their child views are
        // not visited.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + "list " + id + ": " + list.getCount() + " rows");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "  " + i + ". " + list.getItemAtPosition(i));
            }
            return;
        }
        if (view instanceof CompoundButton || view instanceof Button || view instanceof ImageButton) {
            // An ImageButton is not a TextView, so its resource id name serves as its label.
            String label = view instanceof TextView ? ((TextView) view).getText().toString() : id;
            boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            System.out.println(indent + "[" + label + state(view.isEnabled(), checked) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so only list rows get the extra two-space inset.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String state(boolean enabled, boolean checked) {
        // Enabled and checked gives ", checked"; disabled and unchecked gives ", disabled";
        // enabled and unchecked gives "".
        return (enabled ? "" : ", disabled") + (checked ? ", checked" : "");
    }
}
