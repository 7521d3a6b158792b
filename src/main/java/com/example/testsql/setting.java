/*
 * Edits the connection and user settings. onCreate fills seven fields from MainActivity's static
 * values, not from the stored preferences. The onClick handler writes all seven fields to the
 * private "MyPref" preferences and then shows a confirmation toast. Saving updates only the
 * preferences: no code in this class writes back to MainActivity's fields.
 */
package com.example.testsql;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class setting extends AppCompatActivity {

    /**
     * These preference keys must match the keys used by whatever code reads "MyPref".
     */
    final String HOST = "host";
    final String DB = "db";
    final String LOGIN = "login";
    final String PASS = "pass";
    final String USER = "user";
    final String sklads = "skl";
    final String Admin = "admin";

    /**
     * Each field is saved under the key of the same position: setHost under HOST, lstSklad under
     * sklads, setAdmin under Admin.
     */
    EditText setHost, setDB, setLogin, setPass, setUser, lstSklad, setAdmin;

    SharedPreferences sPref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        setHost = findViewById(R.id.setHost);
        setDB = findViewById(R.id.setDB);
        setLogin = findViewById(R.id.setLogin);
        setPass = findViewById(R.id.setPass);
        setUser = findViewById(R.id.setUser);
        lstSklad = findViewById(R.id.setLstSklad);
        setAdmin = findViewById(R.id.passAdm);

        loadText();
    }

    public void onClick(View view) {
        saveText();
        Toast.makeText(this, getString(R.string.saveok), Toast.LENGTH_SHORT).show();
    }

    void saveText() {
        sPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(HOST, setHost.getText().toString());
        ed.putString(DB, setDB.getText().toString());
        ed.putString(LOGIN, setLogin.getText().toString());
        ed.putString(PASS, setPass.getText().toString());
        ed.putString(USER, setUser.getText().toString());
        ed.putString(sklads, lstSklad.getText().toString());
        ed.putString(Admin, setAdmin.getText().toString());
        // commit writes synchronously, so the values are stored before the toast in onClick
        // appears.
        ed.commit();
    }

    void loadText() {
        // sPref is fetched here, but the fields are filled from MainActivity's values, not from
        // it.
        sPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        setHost.setText(MainActivity.servid);
        setDB.setText(MainActivity.sdbid);
        setLogin.setText(MainActivity.userid);
        setPass.setText(MainActivity.password);
        // MainActivity.userkod goes into setUser, which saveText stores under the "user" key.
        setUser.setText(MainActivity.userkod);
        lstSklad.setText(MainActivity.otdels);
        setAdmin.setText(MainActivity.passAdmin);
    }
}
