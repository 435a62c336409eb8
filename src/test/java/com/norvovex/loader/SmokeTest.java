package com.norvovex.loader;

import static org.junit.Assert.assertEquals;

import com.norvovex.loader.ui.BootstrapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() throws Exception {
        // A server that never answers keeps the check running.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        System.setProperty("kuro.updates", "http://127.0.0.1:" + silent.getLocalPort());
        BootstrapActivity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        assertEquals("Opening Kuro", activity.binding.titleView.getText().toString());
        assertEquals("Checking for updates", activity.binding.statusView.getText().toString());
    }
}
