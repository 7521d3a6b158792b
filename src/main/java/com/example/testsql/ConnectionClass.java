package com.example.testsql;

import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a jTDS connection to the shop's SQL Server. The screens call it on the UI thread, so the
 * thread is allowed to use the network. A failure is thrown to the caller, whose catch shows it.
 */
public class ConnectionClass {

    public Connection CONN(String server, String database, String user, String password)
            throws ClassNotFoundException, SQLException {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        String url = "jdbc:jtds:sqlserver://" + server + ";databaseName=" + database;
        return DriverManager.getConnection(url, user, password);
    }
}
