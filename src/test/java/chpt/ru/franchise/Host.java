package chpt.ru.franchise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import franchise.FranchiseServer;

/**
 * The host's part in the tests: the stand-in server (started once, fresh data for each test, the
 * app pointed at it by the franchise.server setting), the device's ANDROID_ID, the launch, and
 * waiting for the app's requests to come back.
 */
final class Host {

    static final String PHONE = "79001112233";          // client with all four rights
    static final String PHONE_NO_RIGHTS = "79004445566"; // client with none
    static final String DEVICE = "a1b2c3d4e5f60708";

    private static FranchiseServer server;

    private Host() {
    }

    /** The stand-in with the data file's state only; the device gets its ANDROID_ID. */
    static FranchiseServer server() {
        try {
            if (server == null) {
                server = new FranchiseServer(Paths.get("stubs/franchise-data.txt"));
                System.setProperty("franchise.server", "http://127.0.0.1:" + server.start(0));
            } else {
                server.reset();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        return server;
    }

    /** Posts one command to the stand-in as this device, as the app would. */
    static JSONObject call(String command, String phone, String... fields) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("command", command);
        form.put("phone", phone);
        form.put("device", DEVICE);
        for (int i = 0; i < fields.length; i += 2)
            form.put(fields[i], fields[i + 1]);
        try {
            return new JSONObject(server.handle(form));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This device registered with the server under the phone, and the app knowing it. */
    static void registered(String phone) {
        call("REGISTER", phone, "name", "Пельмешка", "address", "ул. Ленина, 5");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isRegistred", true).putString("PhoneNumber", phone).commit();
    }

    /** Starts the launcher as Android does and lets its start run. */
    static MainActivity launch() {
        launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return launched.get();
    }

    /** The last launch, for pausing and resuming it. */
    static ActivityController<MainActivity> launched;

    /** Registered under the phone, launched, authorized, references and the day's orders loaded. */
    static MainActivity authorized(String phone) {
        registered(phone);
        MainActivity activity = launch();
        waitFor(() -> activity.isAuthorized && !activity.current_date_str.isEmpty()
                && (activity.rvListOrders.getAdapter().getItemCount() > 0 || activity.tvHideList.isShown()));
        waitFor(() -> activity.sp.getBoolean("references_loaded", false));
        return activity;
    }

    /** A date so many days from today, as the app writes it. */
    static String day(int fromToday) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(date.getTime());
    }

    /** Books an order from this device as the new-order screen sends it; "P001:M01:2" is a line. */
    static String order(String phone, String consignee, String date, String... lines) {
        call("REGISTER", phone, "name", "Пельмешка", "address", "ул. Ленина, 5");
        StringBuilder xml = new StringBuilder("<doc_order><doc_date val=\"" + date + "\"/><order_contract val=\"D001\"/>"
                + "<order_consignee val=\"" + consignee + "\"/><tovars>");
        for (String line : lines) {
            String[] f = line.split(":");
            xml.append("<tov id=\"").append(f[0]).append("\" msm=\"").append(f[1]).append("\" cnt=\"").append(f[2]).append("\"/>");
        }
        String coddoc = call("ORDER_CREATE", phone, "order", xml.append("</tovars></doc_order>").toString()).optString("coddoc");
        call("ORDER_COMMIT", phone, "id", coddoc);
        return coddoc;
    }

    /** Presses the positive button of the dialog on top. */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the date picker on top to so many days from today and presses its OK button. */
    static void pickDate(int fromToday) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, fromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger put down and lifted at x (from the view's left edge). */
    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /** A tap at x from the view's left edge, delivered through its window as a finger's is; the looper isn't run. */
    static void tapInWindow(View view, float x) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + x, y, 0));
    }

    /** A tap on the row of a RecyclerView at this position. */
    static void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the icon at the end of a text field. */
    static void tapEndIcon(View field) {
        tap(field, field.getWidth() - 2);
    }

    /** The row of a RecyclerView at this position, laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Starts the activity that the caller started for a result, lets it run and hands back what it gave. */
    static <T extends Activity> T startedForResult(Activity caller, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        pending.put(activity, started);
        return activity;
    }

    /** Delivers what the activity started by startedForResult set as its result to the caller. */
    static void deliverResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult started = pending.remove(finished);
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static final Map<Activity, ShadowActivity.IntentForResult> pending = new HashMap<>();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /** Waits for a toast with this text. */
    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
