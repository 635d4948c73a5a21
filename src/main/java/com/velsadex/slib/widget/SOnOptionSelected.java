/*
 * Option callback where selection is required and click notification is optional.
 */
package com.velsadex.slib.widget;

import android.view.View;

abstract public class SOnOptionSelected {
    public abstract void onOptionSelected(View option);
    public void onOptionClicked(View option) {}
}
