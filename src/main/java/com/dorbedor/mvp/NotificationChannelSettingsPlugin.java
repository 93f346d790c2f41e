package com.dorbedor.mvp;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; the web page calls no method of it in this code. */
@CapacitorPlugin(name = "NotificationChannelSettings")
public class NotificationChannelSettingsPlugin extends Plugin {
}
