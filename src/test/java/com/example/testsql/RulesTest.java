/*
 * Checks the rules the job tests take for granted. It covers which document rows each warehouse
 * shows and in what order, and how a saved warehouse filter and admin password act on the start
 * screen. It also checks that login, query and network failures end in the screen's toast.
 */
package com.example.testsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
public class RulesTest extends ShopTest {

    @Test
    public void eachDocumentTypeShowsItsRowsAndLines() {
        // The second warehouse sees only its incoming transfer.
        doc incoming = screen(1, 0, doc.class);
        load(incoming, 2, 1, 2, 31);
        ListView list = list(incoming, R.id.listnk);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Перем вх №2 от 2024-03-03 на сумму 50.00грн.", cell(list, 0, "full"));

        // The first warehouse's documents come in the order return, outgoing transfer, incoming;
        // each opens its own lines.
        doc screen = screen(0, 0, doc.class);
        load(screen, 2, 1, 2, 31);
        list = list(screen, R.id.listnk);
        assertEquals("Возврат |Перем исх |Приход ",
                cell(list, 0, "typd") + "|" + cell(list, 1, "typd") + "|" + cell(list, 2, "typd"));
        tap(screen, R.id.listnk, 0);
        assertEquals("1.000", cell(list(next(screen, rabsod.class), R.id.rabsod), 0, "kol"));
        tap(screen, R.id.listnk, 1);
        assertEquals("5.000", cell(list(next(screen, rabsod.class), R.id.rabsod), 0, "kol"));
    }

    @Test
    public void startScreenFiltersWarehousesAndGuardsTheSettings() {
        // The filter "1, 3" has a space after the comma, which the start screen strips; only
        // warehouse 1 of those exists. The admin password is 42.
        settings("secret", "1, 3", "42");
        MainActivity main = start();
        ListView list = list(main, R.id.lvSklad);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Склад А", cell(list, 0, "sname"));

        main.onSetting(null);
        find(dialog(), EditText.class).setText("41");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        // A wrong password starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onSetting(null);
        find(dialog(), EditText.class).setText("42");
        press(dialog(), Dialog.BUTTON_POSITIVE);
        next(main, setting.class);
    }

    @Test
    public void failuresEndInTheScreensToast() throws Exception {
        // A wrong password makes the server refuse the login; its message reaches the toast.
        settings("wrong", "", "");
        start();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Login failed"));

        settings("secret", "", "");
        change("drop table manager");
        // The dropped table makes the managers' query fail; the error names the table.
        screen(0, 3, manager.class);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MANAGER"));

        doc screen = screen(0, 0, doc.class);
        // Closing the server after the screen has opened makes the load's connection attempt fail
        // with an SQLException.
        stub.close();
        load(screen, 2, 1, 2, 31);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SQLException"));
    }
}
