/*
 * Builds one KSSQLiteOpenTool at app start and exposes it through the static db field.
 */
package com.obmefen.Walnut2.bean;

import android.app.Application;

import com.obmefen.Walnut2.model.KSSQLiteOpenTool;

public class KSApplication extends Application {

    public static KSSQLiteOpenTool db;

    public void onCreate() {
        super.onCreate();
        db = new KSSQLiteOpenTool(this);

    }

}
