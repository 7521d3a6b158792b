/*
 * Robolectric tests that reach each screen as a user would, through the start screen, a warehouse
 * and a work button, against the server that ShopTest starts. Each test checks the widgets'
 * adapter rows and, through db, the database rows. ShopTest's helpers do the navigation: screen
 * taps a warehouse and a work button, next follows the started intent, and load picks a date range
 * and presses the load button. Some tests alter the schema with change so that later server calls
 * fail, and then check that the screen keeps its state.
 */
package com.example.testsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** One test a job, each from the start screen. */
public class JobsTest extends ShopTest {

    /** A context menu item chosen on the row at that position. */
    static RoboMenuItem menuItem(int id, final int position) {
        // Context menu handlers read the row from getMenuInfo. An AdapterContextMenuInfo with no
        // view and the position as both position and id takes the place of a long press on that
        // row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void startListsWarehousesAndOpensWork() {
        MainActivity main = start();
        ListView list = list(main, R.id.lvSklad);
        // With no warehouse filter saved, both warehouses of the test data are listed.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Склад Б", cell(list, 1, "sname"));
        tap(main, R.id.lvSklad, 1);
        next(main, work.class);
        // Position 1 holds kod "2", which the tap stored in the static field.
        assertEquals("2", work.kodskl);
    }

    @Test
    public void settingsAreSavedShownAndUsed() {
        // setup runs create, start and resume, so onResume has already loaded the settings and the
        // list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No admin password is saved by default, so setting opens without a dialog.
        controller.get().onSetting(null);
        setting screen = next(controller.get(), setting.class);
        assertEquals("127.0.0.1:" + stub.getPort(), screen.setHost.getText().toString());
        // The fields are filled, then the view at index 7 under the admin field's parent is
        // clicked as the save button; the toast confirms the save.
        screen.lstSklad.setText("2");
        screen.setUser.setText("7");
        ((android.view.ViewGroup) screen.setAdmin.getParent()).getChildAt(7).performClick();
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        SharedPreferences pref = screen.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals("2", pref.getString("skl", null));

        // Pause and resume run onResume again, which rereads MyPref. The user code "7" and the
        // filter "2" take effect at once, leaving one warehouse.
        controller.pause().resume();
        assertEquals("7", MainActivity.userkod);
        ListView list = list(controller.get(), R.id.lvSklad);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Склад Б", cell(list, 0, "sname"));
    }

    @Test
    public void documentsListAndOpenTheirLines() {
        doc screen = screen(0, 0, doc.class);
        // DatePicker months count from zero, so month 2 is March: the range is 1 March to 31 March
        // 2024.
        load(screen, 2, 1, 2, 31);
        // The field shows the month one-based and first: March 1 becomes "3.1.2024".
        assertEquals("3.1.2024", screen.tvDate1.getText().toString());
        ListView list = list(screen, R.id.listnk);
        assertEquals(3, list.getAdapter().getCount());
        // The trailing space is part of the type text as it comes from the server.
        assertEquals("Возврат ", cell(list, 0, "typd"));
        tap(screen, R.id.listnk, 2);
        rabsod lines = next(screen, rabsod.class);
        assertEquals("Приход Клиент 1 №1 от 2024-03-02 на сумму 100.00грн.",
                ((TextView) lines.findViewById(R.id.namedoc)).getText().toString());
        ListView rows = list(lines, R.id.rabsod);
        assertEquals(1, rows.getAdapter().getCount());
        // Quantities come with three decimals and sums with two.
        assertEquals("10.000", cell(rows, 0, "kol"));
        assertEquals("100.00", cell(rows, 0, "sumSTR"));
    }

    @Test
    public void revisionsListAndShowTheDifference() {
        reviziya screen = screen(0, 1, reviziya.class);
        load(screen, 2, 1, 2, 31);
        ListView list = list(screen, R.id.listnk);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ревизия №4 от 2024-03-05 на сумму 25.00грн.", cell(list, 0, "full"));
        tap(screen, R.id.listnk, 0);
        ListView rows = list(next(screen, rabsod.class), R.id.rabsod);
        assertEquals("2.500", cell(rows, 0, "kol"));
        // Only the start of the sum is checked.
        assertTrue(cell(rows, 0, "sumSTR").startsWith("25.00"));
    }

    @Test
    public void ordersListAndOpenTheirLines() {
        order screen = screen(0, 2, order.class);
        load(screen, 2, 1, 2, 31);
        ListView list = list(screen, R.id.orderlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Заказ №m1 от 2024-03-06 по менеджеру Петров на сумму 30.00", cell(list, 0, "full"));
        tap(screen, R.id.orderlist, 0);
        orderD lines = next(screen, orderD.class);
        ListView rows = list(lines, R.id.orderd);
        assertEquals("Сок", cell(rows, 0, "tname"));
        assertEquals("30.00", cell(rows, 0, "sumSTR"));
    }

    @Test
    public void deleteOrderAfterConfirming() throws Exception {
        order screen = screen(0, 2, order.class);
        load(screen, 2, 1, 2, 31);
        // Deleting from the context menu waits for the confirmation dialog; the test presses Yes.
        screen.onContextItemSelected(menuItem(R.id.delItem, 0));
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        // db returns "" when no row matches, so the order head is gone from the database.
        assertEquals("", db("select kod from ZAKAZSAG where kod = 21"));
        assertEquals(0, list(screen, R.id.orderlist).getAdapter().getCount());
    }

    /** The new order from the orders list's menu. */
    add_order newOrder() {
        order screen = screen(0, 2, order.class);
        load(screen, 2, 1, 2, 31);
        // The add item creates a new order and opens add_order, which sets CurrID.
        screen.onContextItemSelected(menuItem(R.id.addItem, 0));
        return next(screen, add_order.class);
    }

    @Test
    public void newOrderIsCreatedAndItsHeadReachesTheDatabase() throws Exception {
        add_order screen = newOrder();
        String kod = add_order.CurrID;
        // The head gets number m1, warehouse kod 1 (position 0 on the start screen) and manager 1
        // (the user code from the settings).
        assertEquals("m1|1|1", db("select concat(num, '|', sklad, '|', kodman) from ZAKAZSAG where kod = " + kod));

        screen.findViewById(R.id.dpost).performClick();
        // updateDate(2024, 4, 20) picks 20 May, stored below as 2024-05-20.
        find(dialog(), DatePicker.class).updateDate(2024, 4, 20);
        press(dialog(), Dialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.prim).performClick();
        find(dialog(), EditText.class).setText("Позвонить");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.klt).performClick();
        // klient is started for a result. The test builds it from that intent, taps client 2, and
        // hands its result back by hand.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        klient clients = Robolectric.buildActivity(klient.class, pick.intent).setup().get();
        tap(clients, R.id.lvKlt, 1);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
        ((CheckBox) screen.findViewById(R.id.chReady)).performClick();

        // Ticking the ready box stores T in flk.
        assertEquals("Клиент 2", ((TextView) screen.findViewById(R.id.klt)).getText().toString());
        assertEquals("2024-05-20|Позвонить|2|T", db("select concat(cast(datazak as date), '|', prim, '|', kodpost, '|', flk)"
                + " from ZAKAZSAG where kod = " + kod));

        // A new order that the server fails to create leaves the last one alone.
        change("drop table rabfold");
        // With rabfold gone, the server's id query fails, so this order gets no id; the note typed
        // next must not land on the earlier order.
        screen = newOrder();
        screen.findViewById(R.id.prim).performClick();
        find(dialog(), EditText.class).setText("Чужой");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Позвонить", db("select prim from ZAKAZSAG where kod = " + kod));
    }

    @Test
    public void orderLinesAreAddedChangedAndDeleted() throws Exception {
        add_order screen = newOrder();
        String kod = add_order.CurrID;
        // btnTovar opens the product picker for the current order.
        screen.btnTovar(null);
        tovar picker = next(screen, tovar.class);
        ExpandableListView groups = picker.findViewById(R.id.lvTovar);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // Groups are listed by name.
        assertEquals("Соки - литр", groups.getExpandableListAdapter().getGroup(1));
        groups.expandGroup(1);
        assertEquals("15.00", ((java.util.Map<?, ?>) groups.getExpandableListAdapter().getChild(1, 0)).get("ost"));
        // Only group 1 is expanded, so flat position 0 is group 0, position 1 is group 1, and
        // position 2 is its first product.
        groups.performItemClick(null, 2, 0);
        find(dialog(), EditText.class).setText("2");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        // The line stores product kod 1 and quantity 2 with three decimals.
        assertEquals("1|2.000", db("select concat(kodtov, '|', kol) from ZAKAZSOD where kod = " + kod));
        assertEquals(1, list(screen, R.id.lbZakSod).getAdapter().getCount());

        // A quantity that is no number, and changes the server refuses, leave the line as it is.
        screen.onContextItemSelected(menuItem(2, 0));
        // Item 2 is the change action; "-" is no number, so nothing is sent.
        find(dialog(), EditText.class).setText("-");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        // With the table renamed, the change to 7 and the delete (item 3) both fail on the server.
        change("alter table ZAKAZSOD rename to ZAKAZSOD_OFF");
        screen.onContextItemSelected(menuItem(2, 0));
        find(dialog(), EditText.class).setText("7");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        screen.onContextItemSelected(menuItem(3, 0));
        press(dialog(), Dialog.BUTTON_POSITIVE);
        change("alter table ZAKAZSOD_OFF rename to ZAKAZSOD");
        // The local line still shows the old quantity, and the last toast carries the server's
        // error naming the table.
        assertEquals("2", cell(list(screen, R.id.lbZakSod), 0, "kol"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ZAKAZSOD"));

        screen.onContextItemSelected(menuItem(2, 0));
        find(dialog(), EditText.class).setText("5");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        // Once the table is back, the change reaches the database.
        assertEquals("5.000", db("select kol from ZAKAZSOD where kod = " + kod));
        screen.onContextItemSelected(menuItem(3, 0));
        press(dialog(), Dialog.BUTTON_POSITIVE);
        // After the delete, no line is left for the order, either in the database or in the list.
        assertEquals("", db("select kol from ZAKAZSOD where kod = " + kod));
        assertEquals(0, list(screen, R.id.lbZakSod).getAdapter().getCount());
    }

    @Test
    public void managersAreListed() {
        // Button index 3 of the work menu opens the managers' list.
        manager screen = screen(0, 3, manager.class);
        ListView list = list(screen, R.id.listMan);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Андреев", cell(list, 0, "mname"));
    }
}
