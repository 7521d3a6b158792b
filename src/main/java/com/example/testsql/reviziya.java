/*
 * Lets the user pick a date range with two date pickers, then lists the type 9 documents for the
 * store in work.kodskl between those dates. Tapping a row copies its values into public static
 * fields and opens rabsod with the key and header text. DIALOG_DATE records which field the open
 * picker fills, and myYear, myMonth and myDay carry the last chosen date into the next picker that
 * is created. Both date fields should be set before onClick runs getnakl, because their text is
 * bound as query parameters.
 */
package com.example.testsql;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class reviziya extends Activity {

    SimpleAdapter ADAhere;
    ConnectionClass connectionClass = new ConnectionClass();

    /**
     * These views are cast to EditText in onclick1 and onclick2, so the layout must declare them
     * as EditText.
     */
    TextView tvDate1, tvDate2;

    /**
     * Static, so the values of the last tapped document can be read without an instance of this
     * activity.
     */
    public static String kodnakl;
    public static String full;
    public static String num;
    public static String typd;
    public static String so2;
    public static String datadok2;
    public static String kname;

    /**
     * Serves as both the dialog id and the marker for which field receives the date. The values
     * used are 1 and 2.
     */
    int DIALOG_DATE = 1;
    int myYear;
    /**
     * Stays zero-based between callbacks, matching what DatePickerDialog expects.
     */
    int myMonth;
    int myDay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document);

        tvDate1 = findViewById(R.id.tvDate1);
        tvDate2 = findViewById(R.id.tvDate2);

        Calendar cal = Calendar.getInstance();
        myYear = cal.get(Calendar.YEAR);
        myMonth = cal.get(Calendar.MONTH);
        myDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    public void onclick1(View v) {
        DIALOG_DATE = 1;
        hideSoftKeyboard((EditText) tvDate1);
        // showDialog creates a dialog through onCreateDialog only once per id and then reuses it,
        // so myYear, myMonth and myDay set the starting date only the first time.
        showDialog(DIALOG_DATE);
    }

    public void onclick2(View v) {
        DIALOG_DATE = 2;
        hideSoftKeyboard((EditText) tvDate2);
        showDialog(DIALOG_DATE);
    }

    protected void hideSoftKeyboard(EditText input) {
        // With the input type set to none, tapping the field does not bring the keyboard back.
        input.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    public void onClick(View view) {
        getnakl();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1 || id == 2) {
            return new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
        }
        return super.onCreateDialog(id);
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myYear = year;
            // Shifted to one-based only for display. Example: monthOfYear 2 and dayOfMonth 5 give
            // "3.5." followed by the year.
            myMonth = monthOfYear + 1;
            myDay = dayOfMonth;
            if(DIALOG_DATE == 1) {
                tvDate1.setText(myMonth + "." + myDay + "." + myYear);
            } else if(DIALOG_DATE == 2) {
                tvDate2.setText(myMonth + "." + myDay + "." + myYear);
            }
            // back to the zero-based month the picker expects
            myMonth = myMonth - 1;
        }
    };

    public void getnakl() {
        query sql = new query();
        String query1 = sql.getSql_getRev();
        // getSql_getRev already ends inside a where clause, so these filters start with "and".
        // They bind the store, the start date and the end date.
        String where = " and sklad = ? and datadok between ? and ?";
        query1 = query1 + where;
        query1 = query1 + " order by datadok desc, num";

        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid, MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1, work.kodskl);
            // The field text is bound as a plain string and the server converts it to a date. A
            // field that was never set sends an empty string.
            stmt.setString(2, tvDate1.getText().toString());
            stmt.setString(3, tvDate2.getText().toString());
            ResultSet rs = stmt.executeQuery();

            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                Map<String, String> datanum = new HashMap<>();
                datanum.put("kod", rs.getString("kod"));
                // Example: num 12, datadok2 D and SO2 100.00 give the fixed prefix, "12", the
                // fixed word, D, the fixed sum label, "100.00" and the currency suffix.
                datanum.put("full", "Ревизия №" + rs.getString("num") + " от " + rs.getString("datadok2") +
                        " на сумму " + rs.getString("SO2") + "грн.");
                datanum.put("num", rs.getString("num"));
                datanum.put("datadok2", rs.getString("datadok2"));
                datanum.put("SO2", rs.getString("SO2"));
                datanum.put("typd", "Ревизия ");
                data.add(datanum);
            }

            // "typd" appears twice, so the fixed label fills both R.id.klt and R.id.typd.
            String[] fromwhere = {"typd", "num", "typd", "datadok2", "SO2"};
            int[] viewswhere = {R.id.klt, R.id.numDok, R.id.typd, R.id.dataDok, R.id.sumDok};

            ListView lstnakl = findViewById(R.id.listnk);
            ADAhere = new SimpleAdapter(this, data, R.layout.lbdok1, fromwhere, viewswhere);
            lstnakl.setAdapter(ADAhere);

            lstnakl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the map built for that row, and the cast holds because every
                    // row is a HashMap.
                    HashMap<String, Object> obj = (HashMap) ADAhere.getItem(position);
                    kodnakl = (String) obj.get("kod");
                    full = (String) obj.get("full");
                    num = (String) obj.get("num");
                    datadok2 = (String) obj.get("datadok2");
                    so2 = (String) obj.get("SO2");
                    typd = (String) obj.get("typd");

                    // rabsod reads only the "kodnakl" and "full" extras it needs to run and title
                    // its query.
                    Intent intent = new Intent(reviziya.this, rabsod.class);
                    intent.putExtra("owner", "reviziya");
                    intent.putExtra("kodnakl", kodnakl);
                    intent.putExtra("full", full);
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            // Any connection or query failure leaves the list as it was and shows the exception
            // text.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
