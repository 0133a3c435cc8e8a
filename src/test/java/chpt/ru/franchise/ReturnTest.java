/*
 * Robolectric tests of the return screen, which finds a delivered invoice by its date and number,
 * lets the user set the amount and pack to take back for each line, and sends the return. Each
 * test authorizes a client, steps the working date forward and opens ReturnOrderActivity from the
 * drawer with the intent the main screen started. Results are checked on the screen's products and
 * toolbar, in the toasts, and through the server's REQUEST_DEBT answer, which falls only when a
 * return is accepted.
 */
package chpt.ru.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import chpt.ru.franchise.models.ProductReturn;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReturnTest {

    /** Authorized, the working date stepped forward (tomorrow closes at 16:00), the return screen open from the drawer. */
    private static ReturnOrderActivity openReturn(MainActivity main) {
        // The return screen is opened on the day after tomorrow, and its toolbar subtitle shows
        // that date.
        main.findViewById(R.id.NextDate).performClick();
        Host.waitFor(() -> Host.day(2).equals(main.current_date_str));
        main.navView.getMenu().performIdentifierAction(R.id.return_order, 0);
        // The activity is built from the intent the drawer item started, so it receives the same
        // extras that the app gives it.
        ReturnOrderActivity screen = Robolectric.buildActivity(ReturnOrderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        return screen;
    }

    /** Sets the invoice date and number and searches. */
    private static void search(ReturnOrderActivity screen, int dayFromToday, String number) {
        // A zero offset leaves the invoice date as it was, unset on a new screen or the last one
        // picked, so the date and number checks can be tested one at a time.
        if (dayFromToday != 0) {
            screen.findViewById(R.id.Calendar).performClick();
            Host.pickDate(dayFromToday);
        }
        screen.etNumNakl.setText(number);
        shadowOf(screen).clickMenuItem(R.id.action_search);
    }

    @Test
    public void returnOfAnInvoicesGoodsIsSentAndLowersTheDebt() {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        ReturnOrderActivity screen = openReturn(main);
        assertEquals(Host.day(2), screen.toolbar.getSubtitle().toString());
        // The data file's invoice 100001, dated ten days back, has two products; the first is
        // delivered as two of the pack named in parentheses.
        search(screen, -10, "100001");
        Host.waitFor(() -> screen.products.size() == 2);
        assertEquals("Пельмени «Домашние»", screen.products.get(0).name);
        assertEquals("2 (коробка 5 кг)", ((TextView) Host.row(screen.rvList, 0).findViewById(R.id.etAmount)).getText().toString());
        assertTrue(screen.done.isVisible());

        Host.tapRow(screen.rvList, 0);
        Product_Edit edit = Host.startedForResult(screen, Product_Edit.class);
        // The end icon of the pack field opens a chooser through the fragment manager, so pending
        // transactions are run before item 0 is picked.
        Host.tapEndIcon(edit.MSM_Name);
        edit.getFragmentManager().executePendingTransactions();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.idle();
        edit.Amount.setText("3");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        Host.deliverResult(screen, edit);
        // The returned line shows the chosen amount and pack; the 3.0 shows that the amount comes
        // back written as a decimal.
        assertEquals("3.0 (кг)", ((TextView) Host.row(screen.rvList, 0).findViewById(R.id.etAmountBack)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_doc);
        Host.confirm();
        Host.waitForToast("Документ успешно передан на сервер!");
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The debt falls from 7500.00 to 6780.00, so the accepted return is worth 720.00, and
        // after the send the screen goes back to MainActivity.
        assertEquals("6780.00", Host.call("REQUEST_DEBT", Host.PHONE).optString("dolg"));
    }

    @Test
    public void searchNeedsDateAndNumberAndTellsManyFromNone() {
        Host.server();
        // The extra order dated ten days back gives the server a second document for that date, so
        // a short number matches more than one.
        Host.order(Host.PHONE, "G001", Host.day(-10), "P002:M01:1");
        ReturnOrderActivity screen = openReturn(Host.authorized(Host.PHONE));
        // A new screen has no invoice date yet, so the date check refuses first.
        search(screen, 0, "100001");
        assertEquals("Введите дату накладной!", ShadowToast.getTextOfLatestToast());
        search(screen, -10, "");
        assertEquals("Введите номер накладной!", ShadowToast.getTextOfLatestToast());

        // The date picked in the previous search stays set, and number 1000 matches several
        // documents, which brings the ambiguity message.
        search(screen, 0, "1000");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("В выборке более одного документа, укажите номер документа точнее.", message.getText().toString());
        Host.confirm();
        search(screen, 0, "999");
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Нет соответствующего документа.", message.getText().toString());
        // When no document matches, the product list stays empty.
        assertTrue(screen.products.isEmpty());
    }

    @Test
    public void returnKeepsOnlyChosenLinesAndTheServerRefusesMoreThanDelivered() {
        Host.server();
        ReturnOrderActivity screen = openReturn(Host.authorized(Host.PHONE));
        search(screen, -10, "100001");
        Host.waitFor(() -> screen.products.size() == 2);
        // Sending with no line given a return amount is refused locally with a toast, and no
        // request is made.
        shadowOf(screen).clickMenuItem(R.id.action_doc);
        Host.confirm();
        assertEquals(Host.string(R.string.error_no_order_items), ShadowToast.getTextOfLatestToast());

        ProductReturn dumplings = screen.products.get(0);
        dumplings.xAmount = "11.0";
        dumplings.xPackID = "M01";
        // getBox keeps only the lines that have a return amount, here the one set by hand.
        assertEquals(1, screen.getBox().size());
        shadowOf(screen).clickMenuItem(R.id.action_doc);
        Host.confirm();
        // The server refuses the return for P001 with an error toast, and the debt stays at
        // 7500.00, so nothing was booked.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка - Возврат товара P001"));
        assertEquals("7500.00", Host.call("REQUEST_DEBT", Host.PHONE).optString("dolg"));
    }

    @Test
    public void changeDateSetsTheReturnsDate() {
        Host.server();
        ReturnOrderActivity screen = openReturn(Host.authorized(Host.PHONE));
        // The change-date menu item sets both the screen's _data field and the toolbar subtitle
        // from the picked date.
        shadowOf(screen).clickMenuItem(R.id.action_changedate);
        Host.pickDate(5);
        assertEquals(Host.day(5), screen._data);
        assertEquals(Host.day(5), screen.toolbar.getSubtitle().toString());
    }
}
