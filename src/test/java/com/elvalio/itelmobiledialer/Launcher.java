/*
 * Drives the app under Robolectric as a phone does when its icon is tapped. launch() brings up an
 * in-process switch, web services and top-up server, and writes the settings that point the app at
 * them. It then walks a queue of activity intents breadth-first. For each screen it alternates
 * creating the services that were asked for with idling the main looper, then prints and
 * screenshots the screen and queues every activity it started. The services map is shared by all
 * screens of the run, so a service created for one screen is reused by later ones and only gets
 * new start commands.
 */
package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.switchboard.Calls;
import stubs.switchboard.Messaging;
import stubs.switchboard.Presence;
import stubs.switchboard.SmsSignupRates;
import stubs.switchboard.Switchboard;
import stubs.topup.TopUpServer;
import stubs.web.WebServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does a phone launcher's part under Robolectric. It starts the manifest's launcher
 * activity, runs the main looper, follows each activity that gets started, prints each one's class
 * and visible texts and saves a screenshot of each under target/screens. Services the screens
 * start are created as the system would. The stand-in switch, web services and top-up server run
 * in-process; the switch's configuration turns top-up on and gives the server's port. Kept out of
 * the default test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Service controllers keyed by class name. An entry is added the first time a service is asked
     * for and is kept for the rest of the run, so later starts go to the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set by startSwitchboard and read by startWeb, so startSwitchboard must run first or startWeb
     * sees nulls.
     */
    private static Presence presence;
    private static SmsSignupRates rates;

    @Test
    public void launch() throws Exception {
        // The switch starts first because the web services take its operators and the top-up
        // server takes its accounts.
        Switchboard switchboard = startSwitchboard(org.robolectric.RuntimeEnvironment.getApplication());
        WebServices web = startWeb(switchboard);
        TopUpServer topUpServer = new TopUpServer(0, switchboard.accounts).start();
        // Uses the same default as startSwitchboard, so both look up the same operator. If they
        // differed, get would return null and the put below would throw.
        Map<String, String> config = switchboard.operators.get(System.getProperty("opcode", "1234"));
        config.put("TOPUP", "true");
        config.put("mobileTopUpServerPort", String.valueOf(topUpServer.getPort()));
        // An installed app is signed (the invite screen logs its key hash).
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("0102")};
        // Resolves the launcher activity as a home screen does: MAIN plus LAUNCHER, limited to
        // this package. The first match is taken, and an empty result throws at get(0).
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        // An explicit component is needed because the loop below loads the activity class from
        // getComponent().
        main.setClassName(org.robolectric.RuntimeEnvironment.getApplication(), name);

        // Breadth-first queue of screens to show. The counter stops the run at 20 screens, so
        // screens that keep starting each other cannot loop forever.
        List<Intent> pending = new ArrayList<>();
        pending.add(main);
        int shown = 0;
        while (!pending.isEmpty() && shown < 20) {
            Intent intent = pending.remove(0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the screen is fully
            // up before the wait below.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // 50 rounds of roughly 120 ms give background work a few seconds. Each round first
            // creates the services the screen requested, then sleeps so worker threads can post
            // results, then runs what was posted to the main looper.
            for (int i = 0; i < 50; i++) {
                startServices(activity.getApplication());
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            // The pre-increment makes screenshot numbering start at 1.
            show(activity, ++shown);
            Intent next;
            // Drains every activity this screen started. Intents without a component are dropped,
            // because the class to build is read from the component.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) {
                    pending.add(next);
                }
            }
        }
        web.close();
        switchboard.close();
        topUpServer.close();
    }

    /**
     * Starts the stand-in switch and points the setting config_server at it. The operator code
     * (-Dopcode, else 1234) and an account (-Daccount, -Dpassword; the switch holds -Dbalance,
     * -Dcurrency for it) are preset as a user who has signed up has them.
     */
    private static Switchboard startSwitchboard(Application app) throws Exception {
        // Presence, Messaging and Calls are built on the switch right after it starts. Presence is
        // kept for startWeb; the other two instances are not kept.
        Switchboard switchboard = new Switchboard(0).start();
        presence = new Presence(switchboard);
        new Messaging(switchboard);
        new Calls(switchboard);
        String opcode = System.getProperty("opcode", "1234");
        String account = System.getProperty("account", "");
        String password = System.getProperty("password", "");
        switchboard.addOperator(opcode, "Switchboard");
        rates = new SmsSignupRates(switchboard);
        // Mode 0 is MODE_PRIVATE. The server address is the loopback address plus the port the
        // switch reported, so the app connects in-process.
        SharedPreferences.Editor prefs = app.getSharedPreferences("MobileDialer", 0).edit()
                .putString("config_server", "127.0.0.1:" + switchboard.getPort()).putString("op_code", opcode);
        // Without -Daccount the app starts with no credentials, as before sign-up. With it, the
        // account is added on the switch and in the settings together, so both agree.
        if (account.length() > 0) {
            switchboard.addAccount(account, password, System.getProperty("balance", "10.00"), System.getProperty("currency", "USD"));
            prefs.putString("username", account).putString("password", password);
        }
        // commit() writes synchronously, so the settings exist before the launcher activity reads
        // them.
        prefs.commit();
        return switchboard;
    }

    /**
     * Starts the stand-in web services on the switch's accounts, points the operators' billingUrl
     * and profilePictureBaseUrl at them, has presence tell of new pictures, shares the switch's
     * rates, and gives them a rate, two in-app amounts and two packages to offer.
     */
    private static WebServices startWeb(Switchboard switchboard) throws Exception {
        WebServices web = new WebServices(switchboard).start();
        // presence comes from startSwitchboard; calling this first would leave it null.
        web.presence = presence;
        web.rates = rates.rates;
        // Configures every operator known at this point, which includes the one startSwitchboard
        // added.
        for (Map<String, String> config : switchboard.operators.values()) web.configure(config);
        // web.rates is the map taken from rates just above, so this rate is added to that shared
        // map.
        web.rates.put("1", "0.02");
        web.amounts.put("credit_5", "5");
        web.amounts.put("credit_10", "10");
        web.plans.add(new WebServices.Plan(1, "USA", 100, "0.01", "2.00", 30));
        web.plans.add(new WebServices.Plan(2, "UK", 200, "0.02", "4.00", 30));
        return web;
    }

    /**
     * Creates each service a screen started or bound to (or hands it the new start), lets screens
     * bind to it, and connects the screens that bound before it was created, as the system does.
     */
    @SuppressWarnings("unchecked")
    private void startServices(Application app) throws Exception {
        Intent intent;
        // Handles, in order, every service start recorded on the application since the previous
        // round.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A service seen before is not created again; only its start command is repeated.
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                // onBind runs once, at creation. Its binder is registered for the component, so
                // later bindService calls from screens receive it directly.
                IBinder binder = service.get().onBind(intent);
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
                // The screens bind to one service only, the one with a binder: each connection so far waits on it.
                if (binder != null) for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                    connection.onServiceConnected(intent.getComponent(), binder);
                }
            }
            // flags 0 is an ordinary start. The startId is the number of services created so far,
            // so it grows with each new service but repeats when an existing one is started again.
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /**
     * Prints the screen's class and visible texts, then draws its decor view into a bitmap and
     * writes it as target/screens/<index>-<SimpleName>.png.
     */
    private static void show(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        // A view not yet laid out has size 0, and createBitmap rejects a zero width or height, so
        // each side is at least 1.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty text with a three-space indent. A
     * view that is not VISIBLE is skipped with all its children, so hidden sections print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
