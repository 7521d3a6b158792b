package com.example.testsql;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * The work menu for the warehouse chosen on the start screen.
 */
public class work extends Activity {

    /**
     * The chosen warehouse's kod; the screens opened from here read it.
     */
    public static String kodskl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work);
    }

    public void onDoc(View view) {
        startActivity(new Intent(this, doc.class));
    }

    public void onRev(View view) {
        startActivity(new Intent(this, reviziya.class));
    }

    public void onOrder(View view) {
        startActivity(new Intent(this, order.class));
    }

    public void onManager(View view) {
        startActivity(new Intent(this, manager.class));
    }
}
