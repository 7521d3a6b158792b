/*
 * Lets the user pick a start and an end date, then loads the documents of the warehouse in
 * work.kodskl for that range and lists them. Both date fields share one picker callback, and
 * DIALOG_DATE records which field the open picker fills. getnakl connects with the credentials
 * held in static fields on MainActivity and runs the SQL from query().getSql_getdok(). It turns
 * each row into a map for a SimpleAdapter. Tapping a row copies that map into this class's static
 * strings and opens rabsod with the document code and its summary line.
 */
package com.example.testsql;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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

public class doc extends Activity {
    /**
     * Which date field the picker fills: 1 means tvDate1 and 2 means tvDate2. onclick1 and
     * onclick2 set it before showDialog, and myCallBack reads it, so it must be set before the
     * dialog opens.
     */
    int DIALOG_DATE = 1;
    ConnectionClass connectionClass = new ConnectionClass();
    TextView tvDate1, tvDate2;
    /**
     * The date a new picker opens on. myMonth is zero-based like Calendar.MONTH, except briefly
     * inside onDateSet, where it is made one-based for display.
     */
    int myYear, myMonth, myDay;
    SimpleAdapter ADAhere;
    /**
     * Fields of the last tapped document, kept static so they can be read after this activity
     * starts rabsod; each tap overwrites all seven.
     */
    public static String kodnakl, full, num, kname, datadok2, so2, typd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.document);

        // Both views are cast to EditText in onclick1 and onclick2, so the layout must declare
        // them as EditText or a subclass, or those casts throw ClassCastException.
        tvDate1 = findViewById(R.id.tvDate1);
        tvDate2 = findViewById(R.id.tvDate2);

        // находим текущую дату. Это будет начальной датой
        Calendar cal = Calendar.getInstance();
        myYear = cal.get(Calendar.YEAR);
        myMonth = cal.get(Calendar.MONTH);
        myDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Marks the start-date field as the target, keeps the keyboard away, then requests dialog 1.
     * Activity keeps managed dialogs by id, so onCreateDialog builds each id's picker once and
     * later calls reuse it.
     */
    public void onclick1(View view) {
        DIALOG_DATE = 1;
        hideSoftKeyboard((EditText) tvDate1);
        showDialog(DIALOG_DATE);
    }

    public void onclick2(View view) {
        DIALOG_DATE = 2;
        hideSoftKeyboard((EditText) tvDate2);
        showDialog(DIALOG_DATE);
    }
    /**
     * Runs the query with whatever text the two date fields hold at that moment.
     */
    public void onClick(View view) {
        getnakl();
    }

    /**
     * Both pickers share this callback. Example: choosing day 5 of the third month gives
     * monthOfYear 2, so the field shows 3.5.<year> (month.day.year), and myMonth goes back to 2
     * afterwards.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myYear = year;
            myMonth = monthOfYear + 1;
            myDay = dayOfMonth;
            if (DIALOG_DATE == 1) tvDate1.setText(myMonth + "." + myDay + "." + myYear);
            else if (DIALOG_DATE == 2) tvDate2.setText(myMonth+ "." + myDay + "." + myYear);
            // Restores the zero-based month that DatePickerDialog expects, for any picker built
            // later in onCreateDialog.
            myMonth -= 1 ;
        }
    };
    /**
     * Ids 1 and 2 both get a date picker, seeded from myYear, myMonth and myDay and wired to
     * myCallBack. Any other id goes to the default handling.
     */
    protected Dialog onCreateDialog(int id) {

        if (id == 1|| id == 2)
            return new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
        return super.onCreateDialog(id);
    }
    /**
     * TYPE_NULL stops the field from raising the soft keyboard on focus, so dates come only from
     * the picker. hideSoftInputFromWindow also closes a keyboard that is already showing.
     */
    protected void hideSoftKeyboard(EditText input) {
        input.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * The bind order must match the placeholders in the getSql_getdok SQL: warehouse code, then
     * start-date text, then end-date text. The date text is passed exactly as displayed. Each call
     * builds a new adapter, which replaces what the list showed before.
     */
    public void getnakl() {
        String query1 = new query().getSql_getdok();
        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,
                MainActivity.password)) {

            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1,work.kodskl);
            stmt.setString(2,tvDate1.getText().toString());
            stmt.setString(3,tvDate2.getText().toString());
            ResultSet rs = stmt.executeQuery();
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            // Every row adds a map holding "kod". Only typd values 1, 8, 5 and 55 also fill the
            // display keys, so a row of any other type appears with blank columns. A null typd
            // makes the String switch throw NullPointerException, and the catch below turns that
            // into a toast.
            while (rs.next()) {
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.put("kod", rs.getString("kod"));
                switch (rs.getString("typd")) {
                    case "1": {
                        // "full" holds the whole summary line passed on to rabsod. The "typd" key
                        // stores a display label rather than the numeric code. Types 5 and 55
                        // leave kname out of "full" but still store it for the list column.
                        datanum.put("full", "Приход " + rs.getString("kname") + " №" + rs.getString("num") + " от " + rs.getString("datadok2") + " на сумму " + rs.getString("SO2") + "грн.");
                        datanum.put("kname", rs.getString("kname"));
                        datanum.put("num", rs.getString("num"));
                        datanum.put("datadok2", rs.getString("datadok2"));
                        datanum.put("SO2", rs.getString("SO2"));
                        datanum.put("typd", "Приход ");
                        break;
                    }
                    case "8": {
                        datanum.put("full", "Возврат " + rs.getString("kname") + " №" + rs.getString("num") + " от " + rs.getString("datadok2") + " на сумму " + rs.getString("SO2") + "грн.");
                        datanum.put("kname", rs.getString("kname"));
                        datanum.put("num", rs.getString("num"));
                        datanum.put("datadok2", rs.getString("datadok2"));
                        datanum.put("SO2", rs.getString("SO2"));
                        datanum.put("typd", "Возврат ");
                        break;
                    }
                    case "5": {
                        datanum.put("full", "Перем исх №" + rs.getString("num") + " от " + rs.getString("datadok2") + " на сумму " + rs.getString("SO2") + "грн.");
                        datanum.put("kname", rs.getString("kname"));
                        datanum.put("num", rs.getString("num"));
                        datanum.put("datadok2", rs.getString("datadok2"));
                        datanum.put("SO2", rs.getString("SO2"));
                        datanum.put("typd", "Перем исх ");
                        break;
                    }
                    case "55": {
                        datanum.put("full", "Перем вх №" + rs.getString("num") + " от " + rs.getString("datadok2") + " на сумму " + rs.getString("SO2") + "грн.");
                        datanum.put("kname", rs.getString("kname"));
                        datanum.put("num", rs.getString("num"));
                        datanum.put("datadok2", rs.getString("datadok2"));
                        datanum.put("SO2", rs.getString("SO2"));
                        datanum.put("typd", "Перем вх ");
                        break;
                    }
                }
                data.add(datanum);
            }
            // Keys and view ids pair up by position: kname to klt, num to numDok, typd to typd,
            // datadok2 to dataDok, and SO2 to sumDok. "kod" and "full" are not displayed but stay
            // in each map for the click handler.
            String[] fromwhere = {"kname", "num", "typd", "datadok2", "SO2"};
            ListView lstnakl = findViewById(R.id.listnk);
            ADAhere = new SimpleAdapter(this, data, R.layout.lbdok1, fromwhere, new int[]{R.id.klt, R.id.numDok, R.id.typd, R.id.dataDok, R.id.sumDok});
            lstnakl.setAdapter(ADAhere);
            lstnakl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem returns the map added to data for that position, and the cast holds
                    // because every row was built as a HashMap.
                    HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                    kodnakl = (String) obj.get("kod");
                    full = (String) obj.get("full");
                    num = (String) obj.get("num");
                    kname = (String) obj.get("kname");
                    datadok2 = (String) obj.get("datadok2");
                    so2 = (String) obj.get("SO2");
                    typd = (String) obj.get("typd");
                    // The intent carries only the code and the summary line. The other fields of
                    // the chosen document are left in the static strings.
                    Intent intent = new Intent(doc.this, rabsod.class);
                    intent.putExtra("kodnakl", kodnakl);
                    intent.putExtra("full", full);
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            // Any failure in connecting, querying or reading columns shows the exception text as a
            // long toast. The list keeps whatever adapter it had before.
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
