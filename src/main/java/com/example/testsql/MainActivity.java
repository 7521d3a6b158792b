/*
 * Reads the connection settings from the MyPref preferences into static fields each time the start
 * screen resumes. It then queries the warehouse list and shows, by name, only the warehouses the
 * settings allow. A tap stores the warehouse's kod in work.kodskl and opens work. The static
 * fields are shared state: tovar reads servid, sdbid, userid, password and userkod from here, so
 * they hold whatever loadSettings read last. onSetting opens setting directly when no admin
 * password is saved, and otherwise only after that password is typed in a dialog.
 */
package com.example.testsql;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start screen: loads the settings that setting saves in MyPref and lists the warehouses. A
 * tap on a warehouse opens work for it.
 */
public class MainActivity extends Activity {

    /**
     * Written only by loadSettings, with "" for any key that was never saved, so the other screens
     * see empty strings rather than the connection they expect until the settings are saved.
     */
    public static String servid, sdbid, userid, password, userkod, otdels, passAdmin;

    ConnectionClass connectionClass = new ConnectionClass();
    SimpleAdapter ADAhere;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded each time the screen comes back, so newly saved settings are used at once.
        loadSettings();
        getsklad();
    }

    void loadSettings() {
        SharedPreferences sPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        servid = sPref.getString("host", "");
        sdbid = sPref.getString("db", "");
        userid = sPref.getString("login", "");
        password = sPref.getString("pass", "");
        userkod = sPref.getString("user", "");
        otdels = sPref.getString("skl", "");
        passAdmin = sPref.getString("admin", "");
    }

    public void getsklad() {
        String query1 = new query().getSql_getsklad();
        // The settings' warehouse list, codes separated by commas; empty means every warehouse.
        List<String> allowed = Arrays.asList(otdels.replace(" ", "").split(","));
        // The try-with-resources closes the connection once the list is built or the query fails;
        // ShopTest fails any test that leaves a session open.
        try (Connection con = connectionClass.CONN(servid, sdbid, userid, password)) {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query1);
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                // The filter runs here, row by row after the query. With otdels "1, 3" the list is
                // [1, 3], so a row with kod 2 is skipped. A blank otdels skips the check, because
                // splitting "" gives [""], which would hide every row. A code in the settings must
                // match the kod text exactly.
                if (!otdels.trim().isEmpty() && !allowed.contains(rs.getString("kod"))) continue;
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.put("kod", rs.getString("kod"));
                datanum.put("sname", rs.getString("sname"));
                data.add(datanum);
            }
            ListView lstSklad = findViewById(R.id.lvSklad);
            ADAhere = new SimpleAdapter(this, data, android.R.layout.simple_list_item_1,
                    new String[]{"sname"}, new int[]{android.R.id.text1});
            lstSklad.setAdapter(ADAhere);
            lstSklad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's items are the HashMaps built above, so the cast holds, and
                    // position indexes data directly.
                    HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                    work.kodskl = (String) obj.get("kod");
                    startActivity(new Intent(MainActivity.this, work.class));
                }
            });
        } catch (Exception ex) {
            // Any failure, from a refused login to a missing table, ends here as a long toast with
            // the exception text; the list keeps its previous adapter.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void onSetting(View view) {
        // An empty saved admin password means the settings are not guarded.
        if (passAdmin.isEmpty()) {
            startActivity(new Intent(this, setting.class));
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Пароль администратора");
        final EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        adb.setView(et);
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comparison is exact and case-sensitive. A wrong entry only shows a toast and
                // opens nothing.
                if (et.getText().toString().equals(passAdmin)) {
                    startActivity(new Intent(MainActivity.this, setting.class));
                } else {
                    Toast.makeText(MainActivity.this, "Неверный пароль", Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton("Отмена", null);
        adb.show();
    }
}
