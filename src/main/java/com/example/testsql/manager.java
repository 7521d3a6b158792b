/*
 * Lists managers as code and name rows from the SQL in query().getSql_manager(), all within
 * onCreate. It connects through the static connectionClass field on orderD, using the credentials
 * held in static fields on MainActivity. The layout is set only after the query has returned and
 * all rows have been read.
 */
package com.example.testsql;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class manager extends Activity {
   SimpleAdapter ADAhere;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query1 = new query().getSql_manager();
        try (Connection con = orderD.connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,
                MainActivity.password)) {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query1);
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();

            while (rs.next()) {
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.put("kod", rs.getString("kod"));
                datanum.put("mname", rs.getString("mname"));
                data.add(datanum);
            }
            String[] fromwhere = {"kod", "mname"};
            // This is reached only when the query succeeds. If any step above throws, the toast
            // appears and this activity never sets this layout.
            setContentView(R.layout.manager);
            ListView lstman = findViewById(R.id.listMan);
            registerForContextMenu(lstman); // контекстное меню на списке
            // The column kod maps to the view kodMan, and mname maps to nameMan, each by position
            // in fromwhere.
            ADAhere = new SimpleAdapter(this, data, R.layout.man_item, fromwhere, new int[]{R.id.kodMan, R.id.nameMan});
            lstman.setAdapter(ADAhere);
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
