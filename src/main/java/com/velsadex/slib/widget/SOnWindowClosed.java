package com.velsadex.slib.widget;

/**
 * Close callback of the prompt, waiting and palette windows. option is the answer the window
 * closed with (0 when it has none).
 */
public interface SOnWindowClosed {
    void onClosed(int option);
}
