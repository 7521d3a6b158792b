/*
 * Builds a two-level product list for the order being edited. getTovar reads the product groups
 * for MainActivity.userkod, then reads each group's products at work.kodskl, filling both
 * collections before onCreate creates the adapter. A tap on a product asks for a quantity.
 * addTovar then inserts a line for add_order.CurrID on the server and appends the same line to
 * add_order's static list and refreshes its adapter. The screen therefore needs MainActivity, work
 * and add_order to have set their static fields first. It opens its own connection for the load
 * and for each added line.
 */
package com.example.testsql;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The product picker of a new order: the signed-in manager's product groups, each with its
 * products, price and stock at the chosen warehouse. A picked product becomes a line of
 * add_order's current order.
 */
public class tovar extends Activity {

    ConnectionClass connectionClass = new ConnectionClass();
    ExpandableListAdapter ADAhere;
    /**
     * Groups in query order, each a map with kod and groupName.
     */
    final ArrayList<Map<String, String>> listDataHeader = new ArrayList<Map<String, String>>();
    /**
     * Children are keyed by group name, not kod, so two groups with the same name share one entry,
     * and the later group's products replace the earlier ones.
     */
    final HashMap<String, ArrayList<Map<String, String>>> listDataChild = new HashMap<String, ArrayList<Map<String, String>>>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tovar);
        // The lists are filled before the adapter is built, so the adapter reads them already
        // full. On failure they stay partly filled, and the screen shows what was read.
        getTovar();
        ADAhere = new ExpandableListAdapter(this, listDataHeader, listDataChild) {
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                // The lookup goes from position to group name to child list, and returns the child
                // map that the click handler casts to Map.
                return listDataChild.get(listDataHeader.get(groupPosition).get("groupName")).get(childPosition);
            }
        };
        ExpandableListView lv = findViewById(R.id.lvTovar);
        lv.setAdapter(ADAhere);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled.
                askKol((Map<String, String>) ADAhere.getChild(groupPosition, childPosition));
                return true;
            }
        });
    }

    public void getTovar() {
        query sql = new query();
        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid, MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(sql.getSql_getGrouptov());
            // The only parameter is the user code from the settings; it selects the groups shown.
            stmt.setString(1, MainActivity.userkod);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> group = new HashMap<String, String>();
                group.put("kod", rs.getString("kod"));
                group.put("groupName", rs.getString("grnm"));
                listDataHeader.add(group);
            }
            for (Map<String, String> group : listDataHeader) {
                // One more query per group on the same connection: with N groups this makes N+1
                // queries, and all of them close with the connection at the end.
                PreparedStatement stmt2 = con.prepareStatement(sql.getSql_getTovar());
                // Product group first, then warehouse.
                stmt2.setString(1, group.get("kod"));
                stmt2.setString(2, work.kodskl);
                ResultSet rs2 = stmt2.executeQuery();
                ArrayList<Map<String, String>> children = new ArrayList<Map<String, String>>();
                while (rs2.next()) {
                    Map<String, String> child = new HashMap<String, String>();
                    // All seven columns are kept as text. cena must later parse as a number in
                    // addTovar.
                    for (String col : new String[]{"tname", "fasov", "id_scan", "tkod", "cena", "ost", "article"}) {
                        child.put(col, rs2.getString(col));
                    }
                    children.add(child);
                }
                listDataChild.put(group.get("groupName"), children);
            }
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    void askKol(final Map<String, String> child) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(child.get("tname"));
        adb.setMessage("Количество");
        final EditText et = new EditText(this);
        // The keyboard asks for a decimal number, but the text can still be empty, which goes
        // through unchanged.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        adb.setView(et);
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addTovar(child, et.getText().toString());
            }
        });
        adb.setNegativeButton("Отмена", null);
        adb.show();
    }

    void addTovar(Map<String, String> child, String kol) {
        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid, MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(new query().getSql_addOrder());
            // Parameters are the current order's id, the product's tkod and the quantity exactly
            // as typed; the server converts the text.
            stmt.setString(1, add_order.CurrID);
            stmt.setString(2, child.get("tkod"));
            stmt.setString(3, kol);
            stmt.execute();

            // The keys that add_order's list and its change and delete handlers read.
            Map<String, String> line = new HashMap<String, String>();
            line.put("kod", child.get("tkod"));
            line.put("tname", child.get("tname"));
            line.put("kol", kol);
            line.put("cu", child.get("cena"));
            // For example, cena "15.00" and kol "2" give "30.00". The format follows the device's
            // default locale, so the separator may be a comma. A value Double.valueOf can't parse
            // throws here and ends in the toast below.
            line.put("sumSTR", String.format("%.2f", Double.valueOf(child.get("cena")) * Double.valueOf(kol)));
            add_order.dataOrder.add(line);
            // add_order's adapter wraps dataOrder, so the new line shows when the order screen
            // returns.
            add_order.ADAhere.notifyDataSetChanged();
            Toast.makeText(this, "Добавлено", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
