/*
 * Loads the client list with the SQL from query().getSql_getKlient() as soon as the screen opens,
 * and lets the user pick one client. Each row keeps the client code under "kod" and the name from
 * column kname under "name". Tapping a row stores both in static fields, returns them to the
 * caller in the result intent with RESULT_OK, and closes the screen. The loader callbacks create a
 * bare CursorLoader, and the two cursor callbacks are empty.
 */
package com.example.testsql;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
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

public class klient extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{

    ConnectionClass connectionClass = new ConnectionClass();

    /**
     * The last chosen client, kept static so it stays readable after this activity finishes.
     */
    public static String klkod;
    public static String klname;

    SimpleAdapter ADAhere;

    @Override

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klient);
        getKlient();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no client
     * data.
     */
    public void onExit(View v) {
        finish();
    }

    public void getKlient() {
        String query1 = new query().getSql_getKlient();

        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,
                MainActivity.password)) {
            // A plain Statement is used here because the client query takes no parameters.
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(query1);
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();

            while (rs.next()) {
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.put("kod", rs.getString("kod"));
                // The column kname is stored under the key "name", which fromwhere binds to text1
                // of the platform's simple_list_item_1 row.
                datanum.put("name", rs.getString("kname"));
                data.add(datanum);
            }
            String[] fromwhere = {"name"};
            int[] viewswhere = {android.R.id.text1};
            ListView lstKlt = findViewById(R.id.lvKlt);
            ADAhere = new SimpleAdapter(this, data, android.R.layout.simple_list_item_1, fromwhere, viewswhere);
            lstKlt.setAdapter(ADAhere);
            lstKlt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                    klkod = (String) obj.get("kod");
                    klname = (String) obj.get("name");

                    Intent ain = new Intent();
                    // The caller reads the extras "kodkl" and "klname"; the code key here differs
                    // from the map key "kod".
                    ain.putExtra("kodkl", klkod);
                    ain.putExtra("klname", klname);
                    // The result must be set before finish() for the caller to receive it.
                    setResult(RESULT_OK, ain);
                    finish();
                }
            });
        } catch (Exception e) {
            // On failure the list stays empty, the exception text is shown, and the user can still
            // leave through onExit.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MyCurLoader(this);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    /**
     * A CursorLoader built from a context alone, with no content URI or query set.
     */
    static class MyCurLoader extends CursorLoader {
        public MyCurLoader(Context context) {
            super(context);
        }
    }
}
