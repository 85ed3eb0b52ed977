package com.dranolix.bioaccess;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from <content src> in res/xml/config.xml.
        loadUrl(launchUrl);
    }
}
