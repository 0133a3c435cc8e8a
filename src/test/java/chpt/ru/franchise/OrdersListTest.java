/*
 * Robolectric tests of the main screen's order list, run against the local FranchiseServer that
 * Host.server() resets before each test. A test authorizes a client, which makes MainActivity load
 * the references and the working day's orders. It then drives the screen by clicks, taps, dialogs
 * and direct callback calls, and checks the activity's fields, the local PTI_BASE tables or the
 * server's own replies. The app's requests run on real threads, so every assertion that follows a
 * request waits through Host.waitFor. The expected counts and sums come from the server's data
 * file plus any order the test books first with Host.order.
 */
package chpt.ru.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import chpt.ru.franchise.utility.HttpService;
import chpt.ru.franchise.utility.PTI_BASE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {

    /**
     * Closes the cursor after reading its size, so a fresh query can be passed straight in without
     * leaking; the cursor can't be used afterwards.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * Host.row scrolls the list to the position and runs the looper first, so the view holder
     * exists before its caption is read.
     */
    private static String caption(MainActivity activity, int position) {
        return ((TextView) Host.row(activity.rvListOrders, position).findViewById(R.id.tvCaption)).getText().toString();
    }

    @Test
    public void referencesFillTheLocalBaseAndTheHeader() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        PTI_BASE base = new PTI_BASE(activity);
        base.open();
        // These counts and names are what the server's data file yields for these keys after one
        // reference load; a change to that file changes them.
        assertEquals(5, count(base.getLinksConsignee("G001")));
        assertEquals(2, count(base.getConsignees("K001")));
        assertEquals("пачка 0,8 кг", base.getMSMTovarbyID("P002", "M03"));
        assertEquals("ИП Петров Алексей Иванович", activity.nameContragent.getText().toString());
        assertEquals("Магазин «Пельмешка», ул. Ленина, 5", activity.adresContragent.getText().toString());

        // Emptying the links table first means the later count of 5 can only come from a new
        // reference load started by the drawer's update_ref item. The count is polled because that
        // load runs on a request thread.
        base.deleteAllLinks();
        activity.navView.getMenu().performIdentifierAction(R.id.update_ref, 0);
        Host.waitFor(() -> count(base.getLinksConsignee("G001")) == 5);
        base.close();
    }

    /**
     * Feeds a real GET_REF reply, with the goods array removed and the contragent name changed,
     * straight into the response callback. The assertions show that such a reply is rejected as a
     * whole: the error toast appears, the goods and links keep their counts, and even the name
     * that was present is not saved.
     */
    @Test
    public void referencesReplyMissingAnArrayKeepsTheOldData() throws Exception {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        JSONObject reply = Host.call("GET_REF", Host.PHONE);
        reply.remove("goods");
        reply.put("contragent_name", "Другой контрагент");
        activity.onCompleteHttpResponse(reply.toString(), "", HttpService.GET_REFERENCES);

        assertEquals(Host.string(R.string.error_ref), ShadowToast.getTextOfLatestToast());
        PTI_BASE base = new PTI_BASE(activity);
        base.open();
        assertEquals(6, count(base.getAllTovars("")));
        assertEquals(5, count(base.getLinksConsignee("G001")));
        base.close();
        assertEquals("ИП Петров Алексей Иванович", activity.sp.getString("contragent_name", ""));
    }

    @Test
    public void referencesNeedAuthorization() {
        Host.server();
        // Only launched, never registered, so the activity is not authorized; the menu handler is
        // called directly rather than through the drawer.
        MainActivity activity = Host.launch();
        activity.onNavigationItemSelected(activity.navView.getMenu().findItem(R.id.update_ref));
        assertEquals(Host.string(R.string.error_not_authorized), ShadowToast.getTextOfLatestToast());
    }

    /** Resumes the app with the last load so many app-days back; true when that asks for references. */
    private static boolean resumeLoadsReferences(MainActivity activity, int daysBack, boolean checkedToday, boolean loaded) {
        // The app's check string is built as day.month.year without padding and with the
        // zero-based month plus one, so the fifth day of month index 2 reads 5.3 followed by the
        // year. Any other string, such as the fixed one below, counts as not checked today.
        java.util.Calendar now = java.util.Calendar.getInstance();
        String today = now.get(java.util.Calendar.DAY_OF_MONTH) + "." + (now.get(java.util.Calendar.MONTH) + 1) + "." + now.get(java.util.Calendar.YEAR);
        // The stored day is today's day of month minus daysBack, kept with this month and year;
        // the month is stored zero-based, as Calendar gives it.
        activity.sp.edit().putInt("savedLastRefDay", now.get(java.util.Calendar.DAY_OF_MONTH) - daysBack)
                .putInt("savedLastRefMonth", now.get(java.util.Calendar.MONTH)).putInt("savedLastRefYear", now.get(java.util.Calendar.YEAR))
                .putString("savedLastRefCheck", checkedToday ? today : "01.01.2000").putBoolean("references_loaded", loaded).commit();
        // Pausing and resuming the last launch runs the app's resume-time reference check against
        // the values just saved.
        Host.launched.pause().resume();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // Only a showing dialog that is not an AlertDialog counts as the reference load's
        // progress, so a confirmation or message dialog on top is not taken for a load.
        boolean asked = progress.isShowing() && !(progress instanceof AlertDialog);
        // Waiting for the progress to close keeps the next call from starting while a load is
        // still running.
        Host.waitFor(() -> !progress.isShowing());
        return asked;
    }

    @Test
    public void referencesReloadAfterMoreThanThreeDaysOnceADayOrUntilALoadFinished() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        // Traced cases: four days back and not checked today reloads; the same but already checked
        // today does not; three days back does not, so more than three days are needed; zero days
        // back with references_loaded false reloads, because no load has finished.
        assertTrue(resumeLoadsReferences(activity, 4, false, true));
        assertFalse(resumeLoadsReferences(activity, 4, true, true));
        assertFalse(resumeLoadsReferences(activity, 3, false, true));
        assertTrue(resumeLoadsReferences(activity, 0, true, false));
    }

    @Test
    public void ordersOfTheWorkingDayFollowTheDateButtons() {
        Host.server();
        // The order booked for three days ahead is not on the first working day shown; that day
        // shows the data file's order 100003.
        Host.order(Host.PHONE, "G001", Host.day(3), "P003:M02:1");
        MainActivity activity = Host.authorized(Host.PHONE);
        assertTrue(caption(activity, 0).startsWith("Заявка №100003 на " + Host.day(1)));

        // The next day has no orders, so the list hides and the empty text shows in its place.
        activity.findViewById(R.id.NextDate).performClick();
        Host.waitFor(() -> activity.tvHideList.isShown());
        assertEquals(Host.string(R.string.error_no_order), activity.tvHideList.getText().toString());

        activity.findViewById(R.id.Calendar).performClick();
        Host.pickDate(3);
        // The wait also checks the order's date, because orders still holds the previous day's
        // entries until the new reply lands. The 950.00 is the server's sum for one P003 in pack
        // M02.
        Host.waitFor(() -> activity.rvListOrders.isShown() && activity.orders.size() == 1
                && Host.day(3).equals(activity.orders.get(0).DATA));
        assertEquals("950.00", activity.orders.get(0).SUMMA);
        assertEquals(Host.day(3), activity.current_date_str);
    }

    @Test
    public void addressFilterShowsTheChosenConsigneesOrders() {
        Host.server();
        // Tomorrow then has two orders, the data file's one and this one for G002, so the filter
        // has something to cut.
        Host.order(Host.PHONE, "G002", Host.day(1), "P006:M08:1");
        MainActivity activity = Host.authorized(Host.PHONE);
        assertEquals(2, activity.orders.size());

        Host.tapEndIcon(activity.adresContragent);
        // The chooser is shown through the fragment manager, so pending transactions are run to
        // create its dialog before ShadowDialog reads it; item 1 is the G002 consignee.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.idle();
        Host.waitFor(() -> activity.orders.size() == 1);
        assertEquals("Киоск «Пельмешка», пр. Мира, 12", activity.orders.get(0).CONSIGNEE);
        assertEquals("Киоск «Пельмешка», пр. Мира, 12", activity.adresContragent.getText().toString());
        assertEquals("G002", activity.currentConsigneeID);

        activity.findViewById(R.id.NextDate).performClick(); // tomorrow closes at 16:00
        // The new-order button is pressed on the day after tomorrow, and the started intent shows
        // that the chosen consignee is passed along.
        Host.waitFor(() -> Host.day(2).equals(activity.current_date_str));
        activity.fab.performClick();
        assertEquals("G002", shadowOf(activity).getNextStartedActivity().getStringExtra("consignee_id"));
    }

    @Test
    public void addressFilterNeedsTheRight() {
        Host.server();
        // The client without rights gets the refusal toast at once, and no chooser opens.
        MainActivity activity = Host.authorized(Host.PHONE_NO_RIGHTS);
        Host.tapEndIcon(activity.adresContragent);
        assertEquals(Host.string(R.string.changeaddr_notallowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrowExpandsTheLinesCollapsesAndReusesTheKeptCopy() throws InterruptedException {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        // The arrow is the row's tvSklad text view; taps just inside its left padding land on its
        // drawable.
        TextView arrow = Host.row(activity.rvListOrders, 0).findViewById(R.id.tvSklad);
        // Two quick taps on the arrow's inner side, through the window, before the lines come back.
        Host.tapInWindow(arrow, arrow.getTotalPaddingLeft() - 2);
        Host.tapInWindow(arrow, arrow.getTotalPaddingLeft() - 2);
        // Both taps are sent before any reply arrives. After the wait, the sleep and the extra
        // looper run give a second reply time to land, and the size still being 2 shows that a
        // duplicate tap adds no second lines row.
        Host.waitFor(() -> activity.itemTypes.size() == 2);
        Thread.sleep(500);
        Host.idle();
        assertEquals(2, activity.itemTypes.size());
        ListView lines = Host.row(activity.rvListOrders, 1).findViewById(R.id.lvOrderItems);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals(View.VISIBLE, lines.getChildAt(0).findViewById(R.id.imageEdit).getVisibility());

        // Collapsing keeps the loaded lines as one kept copy; the next expansion reuses and clears
        // it instead of asking the server again.
        Host.tap(arrow, 1);
        assertEquals(1, activity.itemTypes.size());
        assertEquals(1, activity.copyLoaded.size());

        Host.tap(arrow, 1);
        assertEquals(2, activity.itemTypes.size());
        assertTrue(activity.copyLoaded.isEmpty());
        // The expanded lines row sits in orders as a null at the position after its order.
        assertEquals(null, activity.orders.get(1));

        Host.tap(arrow, 1);
        String summa = activity.orders.get(0).SUMMA;
        // Calls the add-position result directly, as if the product screen had returned P003 in
        // pack M01 with amount 1, for the first order; after the dialog is confirmed the order's
        // sum changes on the server.
        activity.onActivityResult(activity.ADD_POSITION, Activity.RESULT_OK, new Intent().putExtra("GDS_ID", "P003")
                .putExtra("PACK_ID", "M01").putExtra("Amount", "1.0").putExtra("CODDOC", activity.orders.get(0).CODDOC));
        Host.confirm();
        Host.waitFor(() -> !summa.equals(activity.orders.get(0).SUMMA));
        // The row is looked up again because the list was rebuilt after the sum changed. Three
        // lines after expanding show that the added line appears, so the kept copy does not hide
        // it.
        Host.tap(Host.row(activity.rvListOrders, 0).findViewById(R.id.tvSklad), 1);
        Host.waitFor(() -> activity.itemTypes.size() == 2);
        assertEquals(3, ((ListView) Host.row(activity.rvListOrders, 1).findViewById(R.id.lvOrderItems)).getAdapter().getCount());
    }

    @Test
    public void deleteIconRemovesTheOrderFromServerAndList() throws Exception {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        String coddoc = activity.orders.get(0).CODDOC;
        // Deleting the only order of the day empties the list, and the server then answers
        // GET_ORDER for that coddoc with success 0.
        Host.row(activity.rvListOrders, 0).findViewById(R.id.imageDelete).performClick();
        Host.confirm();

        Host.waitForToast(Host.string(R.string.order_deleted));
        Host.waitFor(() -> activity.tvHideList.isShown());
        assertEquals(0, Host.call("GET_ORDER", Host.PHONE, "coddoc", coddoc).getInt("success"));
    }

    @Test
    public void deleteNeedsTheRight() {
        Host.server();
        // The order is booked for the client without rights, so there is a row whose delete icon
        // can be pressed.
        Host.order(Host.PHONE_NO_RIGHTS, "G002", Host.day(1), "P001:M01:3");
        MainActivity activity = Host.authorized(Host.PHONE_NO_RIGHTS);
        Host.row(activity.rvListOrders, 0).findViewById(R.id.imageDelete).performClick();
        // The toast is read at once, with no wait and no dialog, so no request is sent.
        assertEquals(Host.string(R.string.delete_disallowed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editIconChangesTheLinesAmountOnTheServer() throws Exception {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        Host.tap(Host.row(activity.rvListOrders, 0).findViewById(R.id.tvSklad), 1);
        Host.waitFor(() -> activity.itemTypes.size() == 2);
        ListView lines = Host.row(activity.rvListOrders, 1).findViewById(R.id.lvOrderItems);
        lines.getChildAt(0).findViewById(R.id.imageEdit).performClick();

        Product_Edit edit = Host.startedForResult(activity, Product_Edit.class);
        // The line's amount is 6. Entering 6.0 is refused as unchanged, so amounts are compared as
        // numbers and not as text, and the screen stays open.
        assertEquals("6", edit.Amount.getText().toString());
        edit.Amount.setText("6.0");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        assertEquals("Новое количество должно отличаться от старого!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit.Amount.setText("8");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        // The result is passed back through Host.deliverResult; the server then stores amount 8
        // and sum 2200.00, which is 275.00 per unit.
        Host.deliverResult(activity, edit);
        Host.waitForToast("Редактирование успешно!");
        JSONArray items = Host.call("GET_ORDER", Host.PHONE, "coddoc", activity.orders.get(0).CODDOC).getJSONArray("orderitems");
        assertEquals("8", items.getJSONObject(0).getString("AMOUNT"));
        assertEquals("2200.00", items.getJSONObject(0).getString("SUMMA"));
    }

    @Test
    public void debtShowsBothFiguresWhenAllowed() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        assertTrue(activity.showDebt.isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_debt);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Normal and overdue debt both come from the server's data for this client and are joined
        // with a blank line between them.
        assertEquals(Host.string(R.string.debt_state_normal) + " - 7500.00\n\n" + Host.string(R.string.debt_state_prosr) + " - 3160.00",
                message.getText().toString());

        // A second authorized launch in the same test, as the client without rights, hides the
        // debt menu item.
        assertFalse(Host.authorized(Host.PHONE_NO_RIGHTS).showDebt.isVisible());
    }

    @Test
    public void withoutNetworkRequestsToastAndTheListSaysSo() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network, both actions fail at once: the list's text is checked without
        // any wait, and the debt item gives a toast instead of a dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.findViewById(R.id.NextDate).performClick();
        assertEquals(Host.string(R.string.error_no_internet), activity.tvHideList.getText().toString());
        assertTrue(activity.tvHideList.isShown());
        shadowOf(activity).clickMenuItem(R.id.action_debt);
        assertEquals(Host.string(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
