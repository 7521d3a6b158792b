/*
 * Lists the orders of warehouse work.kodskl dated between two picked dates. Tapping an order opens
 * orderD, and a long press offers deletion after confirmation or opens add_order. Date picking
 * works like the document screen: a button sets DIALOG_DATE, the managed dialog with that id
 * opens, and myCallBack writes month.day.year into the chosen field. The chosen order's code goes
 * into the static kodzak, and no intent extras are sent. delorder reports success, and only a
 * successful delete reloads the list and shows the confirmation toast.
 */
package com.example.testsql;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class order extends Activity {
	
	ConnectionClass connectionClass = new ConnectionClass();
	SimpleAdapter ADAhere;
	/**
	 * The code and summary of the last tapped or long-pressed order. They are static, so the next
	 * screens can reach them without intent extras.
	 */
	public static String kodzak,full;
	
	/**
	 * 1 targets tvDate1 and 2 targets tvDate2. onclick1 and onclick2 set it before showDialog, and
	 * myCallBack reads it.
	 */
	int DIALOG_DATE = 1;
	TextView tvDate1,tvDate2;
    int myYear, myMonth, myDay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);
        tvDate1 = findViewById(R.id.tvDate1);
        tvDate2 = findViewById(R.id.tvDate2);
// находим текущую дату. Это будет начальной датой
        Calendar cal = Calendar.getInstance();
        myYear = cal.get(Calendar.YEAR);
        myMonth = cal.get(Calendar.MONTH);
        myDay = cal.get(Calendar.DAY_OF_MONTH);
    }

    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myYear = year;
            // Shifted to one-based only to build the displayed text. For example, monthOfYear 0 is
            // shown as 1, and the later step returns myMonth to 0.
            myMonth = monthOfYear + 1;
            myDay = dayOfMonth;
            if (DIALOG_DATE == 1) tvDate1.setText(myMonth + "." + myDay + "." + myYear);
            else if (DIALOG_DATE == 2) tvDate2.setText(myMonth + "." + myDay + "." + myYear);
            myMonth -= 1;
        }
    };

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
     * Each id gets its own picker, built once and then reused by showDialog, so a reopened picker
     * keeps the date it last showed.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == 1 || id == 2)
            return new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
        return super.onCreateDialog(id);
    }
// убираем клавиатуру при открытии календаря
    protected void hideSoftKeyboard(EditText input) {
        input.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    public void onClick(View v) {
        getorder();
    }

    public void getorder() {
        String query1 = new query().getSql_getOrder();
        // No space is inserted here, so the base SQL must end with whitespace for the WHERE clause
        // to join correctly. The parameters are bound below as start date, end date and warehouse,
        // in that order.
        String query2 = query1 + "where datazak between ? and ? and sklad = ?";

        try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,
                MainActivity.password)) {
            PreparedStatement stmt = con.prepareStatement(query2);
            stmt.setString(1, tvDate1.getText().toString());
            stmt.setString(2, tvDate2.getText().toString());
            stmt.setString(3, work.kodskl);
            ResultSet rs = stmt.executeQuery();
            List<Map<String, String>> data = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                Map<String, String> datanum = new HashMap<String, String>();
                datanum.put("kod", rs.getString("kod"));
                // The columns datazak2 and sumz2 are stored under the keys datadok2 and SO2. This
                // lets the order list reuse the lbdok1 row layout and the same key list as the
                // document list.
                datanum.put("full", "Заказ №" + rs.getString("num") + " от " + rs.getString("datazak2") + " по менеджеру " + rs.getString("mname") + " на сумму " + rs.getString("sumz2"));
                datanum.put("kname", rs.getString("kname"));
                datanum.put("num", rs.getString("num"));
                datanum.put("datadok2", rs.getString("datazak2"));
                datanum.put("SO2", rs.getString("sumz2"));
                datanum.put("typd", "Заявка ");
                data.add(datanum);
            }
            String[] fromwhere = {"kname", "num", "typd", "datadok2", "SO2"};
            ListView lstorder = findViewById(R.id.orderlist);
            // Registering on every load is harmless, since it only makes a long press on the list
            // open context_menu_order.
            registerForContextMenu(lstorder); // контекстное меню на списке
            ADAhere = new SimpleAdapter(this, data, R.layout.lbdok1, fromwhere, new int[]{R.id.klt, R.id.numDok, R.id.typd, R.id.dataDok, R.id.sumDok});
            lstorder.setAdapter(ADAhere);
            lstorder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, Object> obj = (HashMap<String, Object>) ADAhere.getItem(position);
                    kodzak = (String) obj.get("kod");
                    full = (String) obj.get("full");
                    // orderD receives no extras, so the chosen order is available only through
                    // kodzak and full.
                    Intent intent = new Intent(order.this, orderD.class);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

	@Override // контекстное меню для добавления и удаления заявок
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu_order, menu); // ссылка на xml
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the menu was registered on a ListView, and acmi.position indexes
		// into ADAhere.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		HashMap<String,Object> obj = (HashMap<String,Object>)ADAhere.getItem(acmi.position);
		// kodzak is set before the switch, so the delete dialog and add_order both work on the
		// long-pressed row. It is set even when the default branch handles the item.
		kodzak = (String)obj.get("kod");

		switch (item.getItemId()) { // переключатель случаев контекста

			case R.id.delItem: {
				showAlertWithTwoButton();
				return true;
			}
			case R.id.addItem: {
				Intent intent = new Intent(this, add_order.class);
				startActivity(intent);
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

	}
	/**
	 * Asks for confirmation before deleting the order in kodzak. "ДА" deletes it and, on success,
	 * reloads the list; "НЕТ" only shows a cancel toast.
	 */
	public void showAlertWithTwoButton() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// заголовок диалогового окна
		alertDialog.setTitle("Подтвердить удаление...");
		alertDialog.setMessage("Вы уверены, что хотите это удалить?");
		// устанавливает значок в диалоге
		alertDialog.setIcon(R.mipmap.ic_delete);
		// кнопка да
		alertDialog.setPositiveButton("ДА", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!delorder(kodzak)) return; // вызов удаления; при ошибке только её тост
				getorder(); // повторное обновление списка
				Toast.makeText(getApplicationContext(), "Удалено", Toast.LENGTH_SHORT).show();
			}
		});
		// кнопка нет
		alertDialog.setNegativeButton("НЕТ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getApplicationContext(), "Удаление отменено", Toast.LENGTH_SHORT).show();
				dialog.cancel(); // закрывает диалог
			}
		});
		// показывает диалог
		alertDialog.show();
	}

	/**
	 * "?" is appended directly, so the getSql_getdelOrder SQL must end just before the order code,
	 * for example "... where kod = ". The result of execute() is ignored, so this returns true
	 * whenever no exception is thrown, even if no row matched.
	 */
	public boolean delorder(String k) {
		String query1 = new query().getSql_getdelOrder();
		String query2 = query1 + "?";
		try (Connection con = connectionClass.CONN(MainActivity.servid, MainActivity.sdbid, MainActivity.userid,
				MainActivity.password)) {
			PreparedStatement stmt = con.prepareStatement(query2);
			stmt.setString(1, k);
			stmt.execute();
			return true;
		} catch (Exception ex) {
			// A failed delete shows only this toast, and the confirm handler neither reloads the
			// list nor reports it deleted.
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
			return false;
		}

	}



}
