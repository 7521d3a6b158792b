/*
 * Shows the lines of one document. The document key and header text arrive as the Intent extras
 * "kodnakl" and "full". getrabsod runs the item query for that key and, for each row, picks the
 * quantity and sum to display from the row's typd. Types 1, 5 and 55 use kolpr and ss, type 8 uses
 * kolrs and sv, and type 9 computes the difference between the two quantities. Any failure is
 * shown as a long toast with the exception text.
 */
package com.example.testsql;

import android.app.Activity;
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

public class rabsod extends Activity {
    ConnectionClass connectionClass = new ConnectionClass();
    SimpleAdapter ADAhere;
    /**
     * kn and fname are set in onCreate before getrabsod reads them.
     */
    String kn, fname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docview);

        // Requires the launching Intent to carry extras. reviziya supplies both keys.
        kn = getIntent().getExtras().getString("kodnakl");
        fname = getIntent().getExtras().getString("full");
        getrabsod();
    }

    public void getrabsod() {
        TextView nameDoc = findViewById(R.id.namedoc);
        nameDoc.setText(fname);

        query sql = new query();
        String query1 = sql.getSql_getrabsod();

        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid, MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(query1);
            // kn is the query's only placeholder.
            stmt.setString(1, kn);

            ResultSet rs = stmt.executeQuery();

            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                Map<String, String> datanum = new HashMap<>();
                datanum.put("kod", rs.getString("kod"));
                // A row whose typd matches no case gets a map holding only "kod", so its list row
                // shows empty fields. A null typd throws inside the try and ends in the toast.
                switch (rs.getString("typd")) {
                    case "1":
                        datanum.put("full", rs.getString("tname") + " " + rs.getString("kolpr") + "X" + rs.getString("cu") + " на сумму " + rs.getString("ss")+"грн.");
                        datanum.put("tname", rs.getString("tname"));
                        datanum.put("kol", rs.getString("kolpr"));
                        datanum.put("cu", rs.getString("cu"));
                        datanum.put("sumSTR", rs.getString("ss"));
                        break;
                    case "5":
                        datanum.put("full", rs.getString("tname") + " " + rs.getString("kolpr") + "X" + rs.getString("cu") + " на сумму " + rs.getString("ss")+"грн.");
                        datanum.put("tname", rs.getString("tname"));
                        datanum.put("kol", rs.getString("kolpr"));
                        datanum.put("cu", rs.getString("cu"));
                        datanum.put("sumSTR", rs.getString("ss"));
                        break;
                    case "55":
                        datanum.put("full", rs.getString("tname") + " " + rs.getString("kolpr") + "X" + rs.getString("cu") + " на сумму " + rs.getString("ss")+"грн.");
                        datanum.put("tname", rs.getString("tname"));
                        datanum.put("kol", rs.getString("kolpr"));
                        datanum.put("cu", rs.getString("cu"));
                        datanum.put("sumSTR", rs.getString("ss"));
                        break;
                    case "8":
                        // Type 8 shows the kolrs quantity with its matching sv sum.
                        datanum.put("full", rs.getString("tname") + " " + rs.getString("kolrs") + "X" + rs.getString("cu") + " на сумму " + rs.getString("sv")+"грн.");
                        datanum.put("tname", rs.getString("tname"));
                        datanum.put("kol", rs.getString("kolrs"));
                        datanum.put("cu", rs.getString("cu"));
                        datanum.put("sumSTR", rs.getString("sv"));
                        break;
                    case "9":
                        // revision: quantity and sum are the difference between kolpr and kolrs
                        datanum.put("full", rs.getString("tname") + " " + rs.getString("kolrs") + "X" + rs.getString("cu") + " на сумму " + rs.getString("sv")+"грн.");
                        datanum.put("tname", rs.getString("tname"));
                        // Subtraction shown to three decimals, e.g. 10 - 7.5 gives "2.500". A NULL
                        // column reads as 0.
                        datanum.put("kol", String.format("%.3f", rs.getDouble("kolpr") - rs.getDouble("kolrs")));
                        datanum.put("cu", rs.getString("cu"));
                        // Uses the default locale and, because of %n, ends with a line separator.
                        // Example: kolpr 10, kolrs 7.5 and cu 4 give 2.5 × 4 = "10.00" followed by
                        // a newline.
                        String sumStr = String.format("%.2f%n", ((rs.getDouble("kolpr") - rs.getDouble("kolrs"))*rs.getDouble("cu")));
                        datanum.put("sumSTR", sumStr);
                        break;
                }
                data.add(datanum);
            }

            String[] fromwhere = {"tname", "kol", "cu", "sumSTR"};
            int[] viewswhere = {R.id.tname, R.id.kol, R.id.cu, R.id.sumstr};

            ListView lsttovar = findViewById(R.id.rabsod);
            // The adapter is kept in the ADAhere field. It is built from the same key and view
            // arrays as orderD, on the delaildok row layout.
            ADAhere = new SimpleAdapter(this, data, R.layout.delaildok, fromwhere, viewswhere);
            lsttovar.setAdapter(ADAhere);

        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
