/*
 * Base class for the Robolectric tests. Before each test it starts a new SqlServerStub on a free
 * loopback port, with its own in-memory database loaded from the two scripts, and saves MyPref
 * settings that point at it. After each test it waits for all client sessions to end, fails if any
 * stay open, and stops the server. The static helpers drive screens as a user does (row taps,
 * dialog button clicks, date picks) and run the main looper after each so that posted work
 * finishes. db and change reach the database directly, past the app.
 */
package com.example.testsql;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import stubs.SqlServerStub;

/** Runs each test against the SQL Server stand-in, loaded with db/schema.sql and test.sql. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    SqlServerStub stub;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port; the server accepts user shop with password secret.
        stub = new SqlServerStub(0, "shop", "secret", "db/schema.sql", "src/test/resources/test.sql");
        settings("secret", "", "");
    }

    /** Every screen closes the connections it opened. */
    @After
    public void stopServer() throws Exception {
        try {
            // Sessions drop only when the server's thread sees the socket close, so the test waits
            // up to 100 times 20 ms, 2 seconds in all.
            for (int i = 0; i < 100 && stub.sessions() > 0; i++) Thread.sleep(20);
            assertEquals("connections left open", 0, stub.sessions());
        } finally {
            stub.close();
        }
    }

    /** Saves the settings under setting's keys in MyPref. */
    void settings(String pass, String sklads, String admin) {
        // commit writes at once, so the next activity started reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putString("host", "127.0.0.1:" + stub.getPort()).putString("db", "shop")
                .putString("login", "shop").putString("pass", pass).putString("user", "1")
                .putString("skl", sklads).putString("admin", admin).commit();
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The start screen, a tap on the warehouse at that position, then work's button. */
    <T extends Activity> T screen(int warehouse, int button, Class<T> type) {
        MainActivity main = start();
        tap(main, R.id.lvSklad, warehouse);
        work menu = next(main, work.class);
        // The work layout's root is the first child of the content frame. As the tests use it,
        // index 0 opens doc, 1 reviziya, 2 order and 3 manager.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(button).performClick();
        return next(menu, type);
    }

    /** The activity that from started, created with its intent. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the target class before building, so navigation to the wrong screen fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void tap(Activity a, int listId, int position) {
        AdapterView<?> list = a.findViewById(listId);
        // The position doubles as the row id.
        list.performItemClick(null, position, position);
        idle();
    }

    static ListView list(Activity a, int listId) {
        return a.findViewById(listId);
    }

    /** Picks both dates through the screen's date pickers, then loads. */
    static void load(Activity a, int month1, int day1, int month2, int day2) {
        pickDate(a, R.id.tvDate1, 2024, month1, day1);
        // After the second date, the view at index 2 under tvDate1's parent is clicked as the load
        // button.
        pickDate(a, R.id.tvDate2, 2024, month2, day2);
        ((ViewGroup) a.findViewById(R.id.tvDate1).getParent()).getChildAt(2).performClick();
    }

    static void pickDate(Activity a, int field, int year, int month, int day) {
        a.findViewById(field).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        press(picker, Dialog.BUTTON_POSITIVE);
    }

    static void press(Dialog dialog, int which) {
        // Screens use both the support and the platform AlertDialog; getButton is looked up on
        // whichever class the dialog is.
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    static void idle() {
        // Runs the tasks posted to the main thread, such as dialog dismissal and list updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of that type in the dialog. */
    static <T extends View> T find(Dialog dialog, Class<T> type) {
        List<View> views = new ArrayList<View>();
        views.add(dialog.getWindow().getDecorView());
        // Breadth-first over the dialog's view tree, so the match closest to the root comes first.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (type.isInstance(v)) return type.cast(v);
            if (v instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first column of each row the query gives, as text, rows joined by "|". */
    String db(String sql) throws Exception {
        try (Connection c = stub.database(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            // Rows are joined with "|" and a null cell appears as "null"; "" means no rows.
            StringBuilder out = new StringBuilder();
            while (rs.next()) out.append(out.length() == 0 ? "" : "|").append(rs.getString(1));
            return out.toString();
        }
    }

    /** Runs a statement on the database behind the stand-in. */
    void change(String sql) throws Exception {
        try (Connection c = stub.database()) {
            c.createStatement().execute(sql);
        }
    }

    @SuppressWarnings("unchecked")
    static String cell(ListView list, int position, String key) {
        // The screens' adapters hold maps of column name to text.
        return ((java.util.Map<String, String>) list.getAdapter().getItem(position)).get(key);
    }
}
