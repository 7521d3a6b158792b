/*
 * Opens a new order in a remote SQL database the moment the screen starts, then lets the user edit
 * that order's header and lines. onCreate calls createOrderSQL before building the views; it reads
 * a new id and number, inserts the order row and keeps the id in the static CurrID, which every
 * later update (date, note, client, ready flag, line edit, line delete) binds as its order key.
 * Header values are written to the database as soon as a dialog is confirmed or the box is ticked,
 * each through its own short-lived connection on the UI thread. The content tab shows dataOrder
 * through ADAhere, and context-menu edits change the database first and the local row only after
 * success.
 */
package com.example.testsql;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class add_order extends Activity{

    /**
     * These static fields keep their values across instances. createOrderSQL clears CurrID,
     * CurrNum and DD first, so a failed creation leaves them null, not the previous order's.
     */
    static String DD;
    static String CurrNum;
    static String CurrID;
    /**
     * Static, so it outlives this instance; onCreate replaces it with an adapter over the fresh
     * dataOrder list each time.
     */
    static SimpleAdapter ADAhere;
    /**
     * The backing list of ADAhere; a change to it shows only after notifyDataSetChanged.
     */
    static List<Map<String, String>> dataOrder = null;
    TextView info;
    TextView tvDD;
    TextView tvKlt;
    TextView tvPrim;
    CheckBox ChReady;
    /**
     * Filled by createOrderSQL from today's date; myMonth is 1-based.
     */
    int myYear;
    int myMonth;
    int myDay;

    /**
     * Request code for the client picker; onActivityResult only acts on replies carrying it.
     */
    private static final int SelKlt = 0;

    public View.OnClickListener selKlt_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // The chosen client comes back in onActivityResult under request code SelKlt.
        Intent intent = new Intent(add_order.this, klient.class);
        startActivityForResult(intent, SelKlt);
    }
    };

    public View.OnClickListener selDD_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder adb = new AlertDialog.Builder(add_order.this);
            adb.setTitle("Дата поставки");
            // The picker opens on the current date.
            final DatePicker et = new DatePicker(add_order.this);
            adb.setView(et);
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //получаем пикер
                    int dd = et.getDayOfMonth();
                    // getMonth is 0-based and Calendar.set takes the same 0-based month, so no +1
                    // is needed here: month index 2 prints as "03".
                    int md = et.getMonth();
                    int yd = et.getYear();
                    Calendar cal = Calendar.getInstance();
                    cal.set(yd, md, dd, 0, 0);
                    // This pattern pads and orders as yyyy-MM-dd, unlike the M.d.yyyy text
                    // createOrderSQL builds.
                    String sd = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
                    tvDD.setText(sd);
                    // setDD stores the date on the order row keyed by CurrID right away.
                    setDD(sd);
                }
            });
            adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.show();
        }
    };

    public View.OnClickListener selPrim_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder adb = new AlertDialog.Builder(add_order.this);
            adb.setTitle("Примечание");
            final EditText et = new EditText(add_order.this);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            InputFilter[] ifa = {new InputFilter.LengthFilter(60)}; //ограничиваем длину ввода
            et.setFilters(ifa);
            et.setText(tvPrim.getText());//устанавливаем имеющийся текст
            adb.setView(et);
            et.requestFocus(); //принудительно ставим курсор в поле ввода
            adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The note goes both to the screen and, through setPrim, to the order row.
                    tvPrim.setText(et.getText().toString());
                    setPrim(et.getText().toString());
                }
            });
            adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //не обрабатываем
                }
            });
            // The dialog is created rather than shown from the builder so its window can be told
            // to show the soft keyboard before it appears.
            Dialog d = adb.create();
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);//показываем клаву
            d.show();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh list per launch, so a new order starts with no lines; ADAhere is built over it
        // further down.
        dataOrder = new ArrayList<Map<String, String>>();
        // Runs before any handler can fire, since each of them binds CurrID as the order key.
        createOrderSQL();
        setContentView(R.layout.new_order);

        // The header uses the same "m" prefix that createOrderSQL writes as the order's number.
        info = findViewById(R.id.info);
        // If createOrderSQL failed, these can be null.
        info.setText("Заказ #m" + CurrNum + " от " + DD);

        TabHost tabHost = findViewById(R.id.tabhost);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec headSpec = tabHost.newTabSpec("Head");
        headSpec.setIndicator("Заголовок");
        headSpec.setContent(R.id.head);
        TabHost.TabSpec SodSpec = tabHost.newTabSpec("Sod");
        SodSpec.setIndicator("Содержимое");
        SodSpec.setContent(R.id.sod);
        tabHost.addTab(headSpec);
        tabHost.addTab(SodSpec);
        tabHost.setCurrentTab(0);//0 - первый таб

        tvDD = findViewById(R.id.dpost);
        tvKlt = findViewById(R.id.klt);
        tvPrim = findViewById(R.id.prim);
        ChReady = findViewById(R.id.chReady);

        tvDD.setOnClickListener(selDD_click);
        tvPrim.setOnClickListener(selPrim_click);
        tvKlt.setOnClickListener(selKlt_click);

        ChReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the box's state after the click; setReady stores it as "T" or "F".
                setReady(((CheckBox) v).isChecked());
            }
        });

        ListView lv = findViewById(R.id.lbZakSod); //ListView для содержимого в табе 2
        // A long press on a row opens the menu from onCreateContextMenu, and the row's position
        // reaches the handlers through AdapterContextMenuInfo.
        registerForContextMenu(lv);
        // Each key is paired with the view id at the same index in whereto; rows also hold "kod",
        // which is not shown but is used by EditTovar and DelTovar.
        String[] fromwhere = {"tname", "kol", "cu", "sumSTR"};
        int[] whereto = {R.id.tname, R.id.kol, R.id.cu, R.id.sumstr};
        ADAhere = new SimpleAdapter(this, dataOrder, R.layout.delaildok, fromwhere, whereto);
        lv.setAdapter(ADAhere);
    }

    /**
     * Gets a new id, then a number, builds today's date, and inserts the order. If a query returns
     * several rows the last one wins; if it returns none the field stays null.
     */
    public  void createOrderSQL(){
        CurrID = CurrNum = DD = null; // no earlier order's values if this one fails
        ConnectionClass connectionClass = new ConnectionClass();
        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
            Statement stmt = con.createStatement();
            String query1 = new query().getSql_getID(); //ID нового заказа
            ResultSet rs = stmt.executeQuery(query1);
            while (rs.next()) {CurrID = rs.getString("id");}
            query1 = new query().getSql_getNum(); //Номер нового заказа
            rs = stmt.executeQuery(query1);
            while (rs.next()) {CurrNum = rs.getString("num");}
            Calendar cal = Calendar.getInstance();
            myYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so +1 gives the calendar month; DD is unpadded
            // month.day.year, e.g. month 3 and day 5 give "3.5." followed by the year.
            myMonth = cal.get(Calendar.MONTH) + 1;
            myDay = cal.get(Calendar.DAY_OF_MONTH);
            DD = myMonth + "." + myDay + "." + myYear;
            query1 = new query().getSql_createOrder(); //Создать новый заказ
            PreparedStatement stmt2 = con.prepareStatement(query1);
            // The eight values must follow the placeholder order of getSql_createOrder: id, DD
            // twice, the user code, "0", an empty note, "m" plus the number, and work.kodskl.
            stmt2.setString(1, CurrID);
            stmt2.setString(2, DD);
            stmt2.setString(3, DD);
            stmt2.setString(4,MainActivity.userkod);
            stmt2.setString(5, "0");

            stmt2.setString(6, ""); //PRIM
            stmt2.setString(7, "m" + CurrNum);
            stmt2.setString(8, work.kodskl);
            stmt2.execute();
        }
        catch (Exception ex){
            Toast.makeText(this,ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1, 2 and 3 are the values onContextItemSelected compares against.
        menu.add(Menu.NONE, 1, 0,"Добавить позицию");
        menu.add(Menu.NONE, 2, 0,"Изменить позицию");
        menu.add(Menu.NONE, 3, 0,"Удалить позицию");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        if (item.getItemId() == 1) {
            // Same screen and "owner" extra as btnTovar.
            Intent intent = new Intent(this, tovar.class);
            intent.putExtra("owner", "order");
            startActivity(intent);
            return true;
        }
        else if (item.getItemId() == 2){
            EditTovar(item);
            return true;
        }
        else if (item.getItemId() == 3){
            DelTovar(item);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public void EditTovar(final MenuItem item) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); //используем AlertDialog.Builder
        alertDialog.setTitle("Подтвердить изменение...");
        alertDialog.setMessage("Вы уверены, что хотите это изменить?");
        alertDialog.setIcon(R.mipmap.ic_edit);
        final EditText et = new EditText(this); //в алерте будет поле ввода
        // Allows signed decimal input, but the text can still be "" or "-", which the check below
        // rejects.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); //ТОЛЬКО ЧИСЛО
        InputFilter[] ifa = {new InputFilter.LengthFilter(60)}; //длина ввода
        alertDialog.setView(et);
        et.requestFocus(); //принудительно ставим курсор в поле ввода
        alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void onClick(DialogInterface dialog, int which) {
                // The menu info holds the long-pressed row's position, which indexes both ADAhere
                // and dataOrder because the adapter wraps that list.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The rows in dataOrder must be HashMap instances, otherwise this cast throws
                // ClassCastException.
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(info.position);
                final String kodtov = (String) obj.get("kod");
                final String s = (String) obj.get("kol");
                final String newkol = et.getText().toString();

                String query1 = new query().getSql_editOrderD(); //Собственно изменение
                // Uses the static connectionClass of orderD instead of a new ConnectionClass;
                // try-with-resources closes the connection on every path.
                try (Connection con = orderD.connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
                    Double.valueOf(newkol); // text that is no number ("" or "-") fails here, before the update
                    PreparedStatement stmt = con.prepareStatement(query1);
                    // The raw typed text is stored, while the local list gets the "%.3f" form; the
                    // parameters are quantity, order id, goods code.
                    stmt.setString(1, newkol);
                    stmt.setString(2, CurrID);
                    stmt.setString(3, kodtov);
                    stmt.execute();
                }
                catch (Exception ex){
                    Toast.makeText(add_order.this,ex.toString(), Toast.LENGTH_LONG).show();
                    return;
                }

                // This runs only after the update succeeded. "%.3f" turns 2 into "2.000" in the
                // default locale.
                dataOrder.get(info.position).put("kol", String.format("%.3f", Double.valueOf(newkol)));
                // Redraws the list from the changed row.
                ADAhere.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(),"Изменено", Toast.LENGTH_SHORT).show();
            }
        });
        // "Нет"
        alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(),"Изменение отменено", Toast.LENGTH_SHORT).show();
                // Closes the dialog without touching the database or the list.
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void DelTovar(final MenuItem item){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); //используем AlertDialog.Builder
        alertDialog.setTitle("Подтвердить удаление...");
        alertDialog.setMessage("Вы уверены, что хотите это удалить?");
        alertDialog.setIcon(R.mipmap.ic_delete);

        alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(info.position);
                final String kodtov = (String) obj.get("kod");

                String query1 = new query().getSql_delOrderD(); //Собственно удаление
                // The connection is closed on every path; on failure the handler returns before
                // the local row is touched.
                try (Connection con = orderD.connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
                    PreparedStatement stmt = con.prepareStatement(query1);
                    // The parameter order is order id, then goods code, matching getSql_delOrderD.
                    stmt.setString(1, CurrID);
                    stmt.setString(2, kodtov);
                    stmt.execute();
                }
                catch (Exception ex){
                    Toast.makeText(add_order.this,ex.toString(), Toast.LENGTH_LONG).show();
                    return;
                }

                // The row leaves the local list only after the delete succeeded.
                dataOrder.remove(info.position);
                // Positions after the removed row shift down by one, so the list is redrawn at
                // once.
                ADAhere.notifyDataSetChanged();
                Toast.makeText(getApplicationContext(),"Удалено", Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getApplicationContext(),"Удаление отменено", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void btnexit (View view){
    // Only closes the screen; nothing in this class removes the order row already inserted.
    finish();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // A cancelled pick or another request code changes nothing.
        if (reqCode == SelKlt) {
            if (resCode == RESULT_OK) {
                // klient must return "kodkl" and "klname" extras; the name is shown and only the
                // code is stored.
                String kk = data.getExtras().getString("kodkl");
                String kn = data.getExtras().getString("klname");
                tvKlt.setText(kn);
                setKlt(kk);
            }
        }
    }

    public void btnTovar(View view){
        // Opens the same goods screen as context-menu item 1.
        Intent intent = new Intent(this, tovar.class);
        intent.putExtra("owner", "order");
        startActivity(intent);
    }

    public void setDD(String dd){ //выбор даты с датапикера
        // Like setPrim, setKlt and setReady, this binds the new value first and CurrID second,
        // opens its own connection closed by try-with-resources, and on failure only shows a toast
        // while the screen keeps the new value.
        try (Connection con = new ConnectionClass().CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
            String query1 = new query().getSql_updateDate();
            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1, dd);
            stmt.setString(2, CurrID);
            stmt.execute();
        }
        catch (Exception ex){
            Toast.makeText(this,ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setPrim(String prim){ //ввод примечания
        try (Connection con = new ConnectionClass().CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
            String query1 = new query().getSql_updatePrim();
            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1, prim);
            stmt.setString(2, CurrID);
            stmt.execute();
        }
        catch (Exception ex){
            Toast.makeText(this,ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setKlt(String kk){ //выбор клиента
        try (Connection con = new ConnectionClass().CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
            String query1 = new query().getSql_updateKlt();
            PreparedStatement stmt = con.prepareStatement(query1);
            stmt.setString(1, kk);
            stmt.setString(2, CurrID);
            stmt.execute();
        }
        catch (Exception ex){
            Toast.makeText(this,ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setReady(Boolean status){ //Готовность
        try (Connection con = new ConnectionClass().CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,MainActivity.password)) {
            String query1 = new query().getSql_updateReady();
            PreparedStatement stmt = con.prepareStatement(query1);
            String s;
            // The ready flag is stored as "T" when checked and "F" when not.
            if (status) {s = "T";} else {s = "F";}
            stmt.setString(1, s);
            stmt.setString(2, CurrID);
            stmt.execute();
        }
        catch (Exception ex){
            Toast.makeText(this,ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

}
