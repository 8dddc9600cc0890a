package com.lorvinex.taclibrary.Classes;

import android.view.MenuItem;

/**
 * Holds the menu item that shows one progress of CTaskManager (send queue, upload, sync or SIP
 * phone). The activity that shows the menu binds its item here; CTaskManager sets its title and
 * icon.
 */
public class CProgressHandler {
    public MenuItem menuProgressBar = null;
}
