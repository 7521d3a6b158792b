/*
 * Shows the line items of a single order. onCreate puts the order's header text from order.full
 * into a TextView and passes the order key order.kodzak to getOrderD. getOrderD adds a key filter
 * and a sort to the base item query and opens a JDBC connection from the settings held in
 * MainActivity's static fields. It then binds each result row to a row of the given ListView. Any
 * failure in connecting or querying shows the exception text in a long toast, and the list is left
 * unfilled.
 */
package com.example.testsql;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class orderD extends Activity {

    /**
     * Static, so one ConnectionClass is shared by every instance of this activity.
     */
    static ConnectionClass connectionClass = new ConnectionClass();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_d);

        TextView nameOrder = findViewById(R.id.nameorder);
        nameOrder.setText(order.full);
        getOrderD(order.kodzak, R.id.orderd, orderD.this);
    }

    public void getOrderD(String kz, int listViewId, final Context context) {
        query sql = new query();
        String query1 = sql.getSql_getOrderD();
        // The placeholder is bound to kz below, and the sort has to follow the where clause. In
        // the base query z is the item table, so this filters items by their order key.
        String where = " where z.kod = ?";
        query1 = query1 + where;
        query1 = query1 + " order by tname";

        // The connection is closed when the block exits, whether normally or through the catch.
        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid, MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1, kz);
            ResultSet rs = stmt.executeQuery();

            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                Map<String, String> datanum = new HashMap<>();
                datanum.put("kod", rs.getString("kod"));
                // Example: tname Milk, kol 2, cu 10.50 and ss 21.00 give "Milk 2X10.50" followed
                // by the fixed sum label, "21.00" and the fixed currency suffix.
                datanum.put("full", rs.getString("tname") + " " + rs.getString("kol") + "X" + rs.getString("cu") + " на сумму " + rs.getString("ss")+"грн.");
                datanum.put("tname", rs.getString("tname"));
                datanum.put("kol", rs.getString("kol"));
                datanum.put("cu", rs.getString("cu"));
                datanum.put("sumSTR", rs.getString("ss"));
                data.add(datanum);
            }

            // Keys and view ids pair up by position, e.g. "kol" goes to R.id.kol. Both arrays must
            // keep the same length and order.
            String[] fromwhere = {"tname", "kol", "cu", "sumSTR"};
            int[] viewswhere = {R.id.tname, R.id.kol, R.id.cu, R.id.sumstr};

            // The lookup runs on this activity, not on context, so listViewId must belong to this
            // activity's layout.
            ListView orders = findViewById(listViewId);
            SimpleAdapter ADAhere = new SimpleAdapter(context, data, R.layout.delaildok, fromwhere, viewswhere);
            orders.setAdapter(ADAhere);

        } catch (Exception ex) {
            // The toast uses this activity as its context, not the context parameter.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
