/*
 * Robolectric tests of ordering: adding a product to an existing order from the main list,
 * building a new order on Make_Order_Table, the checks before sending it, and the server's
 * refusals. Screens started for a result are built with Host.startedForResult and answered with
 * Host.deliverResult, so each helper closes screens in the reverse order they opened. Names,
 * prices and amounts asserted here come from the server's data file, which Host.server() loads
 * fresh for each test.
 */
package chpt.ru.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import chpt.ru.franchise.models.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /** Picks a pack in the pack field's list of Product_Edit. */
    private static void pickPack(Product_Edit edit, int index) {
        Host.tapEndIcon(edit.MSM_Name);
        // The pack list is shown as a fragment dialog; running pending transactions makes it exist
        // before getLatestDialog looks it up.
        edit.getFragmentManager().executePendingTransactions();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.idle();
    }

    /** Authorized, the working date stepped to the day after tomorrow (tomorrow closes at 16:00), the order screen open. */
    private static Make_Order_Table newOrder(MainActivity main) {
        main.findViewById(R.id.NextDate).performClick();
        // Wait until the main screen shows the new date and its empty list, so the order screen
        // opens for that date.
        Host.waitFor(() -> Host.day(2).equals(main.current_date_str) && main.tvHideList.isShown());
        main.fab.performClick();
        Make_Order_Table table = Robolectric.buildActivity(Make_Order_Table.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
        return table;
    }

    /** The amount and pack of a row of the order screen, set through Product_Edit. */
    private static void setRow(Make_Order_Table table, int position, int pack, String amount) {
        Host.tapRow(table.lvMain, position);
        Product_Edit edit = Host.startedForResult(table, Product_Edit.class);
        // A negative pack index keeps the pack the row already has.
        if (pack >= 0) pickPack(edit, pack);
        edit.Amount.setText(amount);
        // The check item ends Product_Edit with its result, which deliverResult hands to the order
        // screen.
        shadowOf(edit).clickMenuItem(R.id.action_check);
        Host.deliverResult(table, edit);
    }

    /** A new order of 15 kg of dumplings after its first check press: the next press sends it. */
    private static Make_Order_Table checkedOrder() {
        Host.server();
        Make_Order_Table table = newOrder(Host.authorized(Host.PHONE));
        // Row 4 is the potato vareniki line; with 15 in its default pack, the first check press
        // only narrows the list, as in newOrderIsBuiltCheckedAndSentThenShowsInTheList.
        setRow(table, 4, -1, "15");
        shadowOf(table).clickMenuItem(R.id.action_check);
        return table;
    }

    @Test
    public void addIconAddsAPickedProductInAPackToTheOrder() throws Exception {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        String coddoc = main.orders.get(0).CODDOC;
        // The add icon on the first order's row opens Product_Edit for that order.
        Host.row(main.rvListOrders, 0).findViewById(R.id.imageAdd).performClick();
        Product_Edit edit = Host.startedForResult(main, Product_Edit.class);

        Host.tapEndIcon(edit.Tov_Name);
        AllProducts all = Host.startedForResult(edit, AllProducts.class);
        ((EditText) all.findViewById(R.id.Search)).setText("варен");
        Host.idle();
        ListView list = all.getListView();
        // The search text narrows the catalogue to a single product.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.deliverResult(edit, all);
        assertEquals("Вареники с картофелем", edit.Tov_Name.getText().toString());
        // The pack label shows the pack name with its price in brackets; picking pack 1 then gives
        // the 5 kg box at 950.0.
        assertEquals("кг (190.0)", edit.MSM_Name.getText().toString());

        pickPack(edit, 1);
        assertEquals("коробка 5 кг (950.0)", edit.MSM_Name.getText().toString());
        edit.Amount.setText("2");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        Host.deliverResult(main, edit);
        // Adding to an existing order asks for confirmation before anything is sent.
        Host.confirm();

        Host.waitForToast("Товар добавлен успешно!");
        JSONArray items = Host.call("GET_ORDER", Host.PHONE, "coddoc", coddoc).getJSONArray("orderitems");
        // The added product becomes the order's third line, after the two lines it already had.
        JSONObject added = items.getJSONObject(2);
        assertEquals("Вареники с картофелем", added.getString("GDSNAME"));
        assertEquals("коробка 5 кг", added.getString("MSMNAME"));
        // The line's sum is 2 boxes × 950.0 = 1900.00.
        assertEquals("1900.00", added.getString("SUMMA"));
    }

    @Test
    public void addRefusedForTheWrongWarehouseOrAClosedOrderAndWithoutAProduct() throws Exception {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        // A past order, fetched straight from the server, whose editing time has already passed.
        String past = Host.call("GET_ORDERS", Host.PHONE, "data", Host.day(-3)).getJSONArray("orders").getJSONObject(0).getString("CODDOC");
        // Built by hand as Product_Edit would return it; the same intent is reused, and each later
        // putExtra of CODDOC replaces the order it targets.
        Intent drink = new Intent().putExtra("GDS_ID", "P005").putExtra("PACK_ID", "M05").putExtra("Amount", "1.0");

        // Calling onActivityResult directly skips the product screen and goes straight to the add
        // request and its confirmation.
        main.onActivityResult(main.ADD_POSITION, Activity.RESULT_OK, drink.putExtra("CODDOC", main.orders.get(0).CODDOC));
        Host.confirm();
        Host.waitForToast("Добавление не удалось: неверный тип товара (не подходит склад для заявки)!");
        main.onActivityResult(main.ADD_POSITION, Activity.RESULT_OK, drink.putExtra("CODDOC", past));
        Host.confirm();
        Host.waitForToast("Добавление не удалось: время редактирования прошло!");

        Host.row(main.rvListOrders, 0).findViewById(R.id.imageAdd).performClick();
        Product_Edit edit = Host.startedForResult(main, Product_Edit.class);
        shadowOf(edit).clickMenuItem(R.id.action_check);
        assertEquals("Не выбрана номенклатура!", ShadowToast.getTextOfLatestToast());
        // With no product chosen, the check item only warns and the screen stays open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void newOrderIsBuiltCheckedAndSentThenShowsInTheList() {
        Host.server();
        MainActivity main = Host.authorized(Host.PHONE);
        Make_Order_Table table = newOrder(main);
        assertEquals(Host.day(2), table.toolbar.getSubtitle().toString());
        // The rows mix numbered group headers, such as "1. Пельмени", with products, in catalogue
        // order.
        String[] rows = {"1. Пельмени", "Пельмени «Домашние»", "Пельмени «Сибирские»", "2. Вареники", "Вареники с картофелем",
                "6.1. Полуфабрикаты", "Котлеты куриные", "7. Напитки", "Морс клюквенный 1 л"};
        assertEquals(rows.length, table.products.size());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], table.products.get(i).name);

        setRow(table, 1, 1, "3");
        Product chosen = table.products.get(1);
        assertEquals("3.0", chosen.Amount);
        assertEquals("коробка 5 кг", chosen.pack);
        // Row 1 in pack 1 is the 5 kg box at 1200.0. Three boxes give a sum of 3600.0 and 15.0 kg
        // towards the VKI weight.
        assertEquals("1200.0", chosen.price);
        assertEquals("Наименований: 1, на сумму: 3600.0\nЗаказ по ВКИ: 15.0 кг", table.tvSummary.getText().toString());

        shadowOf(table).clickMenuItem(R.id.action_check);
        // The first press drops headers and unchosen rows, leaving the one chosen product, and
        // asks the user to check the order; the second press sends it.
        assertEquals(1, table.products.size());
        assertEquals(Host.string(R.string.order_check_items), ShadowToast.getTextOfLatestToast());
        shadowOf(table).clickMenuItem(R.id.action_check);
        Host.waitForToast("Документ успешно передан на сервер!");
        Intent back = shadowOf(table).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // After sending, the app returns to MainActivity with CLEAR_TOP, which closes the screens
        // above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Pausing and resuming the main screen makes it reload its orders, and the new order then
        // shows for the chosen date.
        Host.launched.pause().resume();
        Host.waitFor(() -> main.orders.size() == 1);
        assertEquals("3600.00", main.orders.get(0).SUMMA);
        assertEquals(Host.day(2), main.orders.get(0).DATA);
    }

    @Test
    public void newOrderWithNothingChosenIsNotSent() {
        Host.server();
        Make_Order_Table table = newOrder(Host.authorized(Host.PHONE));
        shadowOf(table).clickMenuItem(R.id.action_check);
        assertEquals(Host.string(R.string.error_no_order_items), ShadowToast.getTextOfLatestToast());
        // When nothing is chosen, the order is neither trimmed nor sent: all 9 rows stay.
        assertEquals(9, table.products.size());
    }

    @Test
    public void newOrderGatesNeedAuthorizationAndTheRight() {
        Host.server();
        MainActivity stranger = Host.launch();
        stranger.fab.performClick();
        // Before authorization, the add button only shows a toast.
        assertEquals(Host.string(R.string.error_not_authorized), ShadowToast.getTextOfLatestToast());

        MainActivity main = Host.authorized(Host.PHONE_NO_RIGHTS);
        main.fab.performLongClick();
        // A long press hides the button and shows the add-order menu item instead; for a client
        // without the right, that item is refused too.
        assertEquals(View.GONE, main.fab.getVisibility());
        assertTrue(main.addorder.isVisible());
        shadowOf(main).clickMenuItem(R.id.action_addorder);
        assertEquals(Host.string(R.string.error_restricted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vkiWeightCountsOnlyItsGroupsAndWarnsOnceUnder15Kg() {
        Host.server();
        Make_Order_Table table = newOrder(Host.authorized(Host.PHONE));
        setRow(table, 8, -1, "20");
        setRow(table, 6, 1, "2");
        // The 20 drinks add nothing, while 2 of the cutlets in pack 1 count for 2.0.
        assertEquals("2.0", table.boxAdapter.getVKI_Weight());

        shadowOf(table).clickMenuItem(R.id.action_check);
        // Under 15 kg, the first press shows a warning dialog and leaves all 9 rows in place.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(9, table.products.size());
        shadowOf(table).clickMenuItem(R.id.action_check);
        // The second press skips the warning and trims the list to the 2 chosen rows.
        assertEquals(2, table.products.size());
    }

    @Test
    public void catalogDateAndConsigneeChangeTheNewOrder() {
        Host.server();
        Make_Order_Table table = newOrder(Host.authorized(Host.PHONE));
        shadowOf(table).clickMenuItem(R.id.action_addproduct);
        Product_Edit edit = Host.startedForResult(table, Product_Edit.class);
        Host.tapEndIcon(edit.Tov_Name);
        AllProducts all = Host.startedForResult(edit, AllProducts.class);
        ListView list = all.getListView();
        // The sixth catalogue entry is the tomato sauce, which has no row on the order screen, so
        // it is appended at index 9.
        list.performItemClick(list.getChildAt(5), 5, 5);
        Host.deliverResult(edit, all);
        edit.Amount.setText("4");
        shadowOf(edit).clickMenuItem(R.id.action_check);
        Host.deliverResult(table, edit);
        Product sauce = table.products.get(9);
        assertEquals("Соус томатный", sauce.name);
        assertEquals("4.0", sauce.Amount);

        shadowOf(table).clickMenuItem(R.id.action_changedate);
        Host.pickDate(30);
        // Picking a new date changes both the order's date and the toolbar subtitle.
        assertEquals(Host.day(30), table._data);
        assertEquals(Host.day(30), table.toolbar.getSubtitle().toString());

        Host.tapEndIcon(table.tvHeader);
        table.getFragmentManager().executePendingTransactions();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.idle();
        Host.confirm();
        // Choosing the second consignee and confirming switches consignee_id to G002 and rebuilds
        // the rows to 8. The added sauce is kept as row 7.
        assertEquals("G002", table.consignee_id);
        assertEquals(8, table.products.size());
        assertEquals("Соус томатный", table.products.get(7).name);
        setRow(table, 1, -1, "4");
        // Under the new consignee, row 1 is priced at 245.0.
        assertEquals("245.0", table.products.get(1).price);
    }

    @Test
    public void sendRefusedByTheServerShowsItsMessage() {
        Make_Order_Table table = checkedOrder();
        Host.call("CANCEL_REGISTER", Host.PHONE);
        shadowOf(table).clickMenuItem(R.id.action_check);
        Host.waitForToast("Ошибка - Устройство не авторизовано");
        // After the refusal the screen stays: the next started activity is the Product_Edit from
        // setRow, not MainActivity.
        assertEquals(Product_Edit.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendCancelledFromTheProgressDialogStaysOnTheScreen() {
        Make_Order_Table table = checkedOrder();
        shadowOf(table).clickMenuItem(R.id.action_check);
        ((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getButton(android.app.ProgressDialog.BUTTON_NEGATIVE).performClick();
        Host.waitForToast("Передача документа отменена!");
        assertEquals(Product_Edit.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
    }
}
