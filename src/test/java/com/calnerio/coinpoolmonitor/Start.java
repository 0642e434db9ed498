/*
 * main serves stubs/www on local port 80, runs this class's single test through JUnit in the same
 * JVM, then stops the server and exits with 0 only if the test passed. The server is started
 * before the test and stopped after it, so it answers for the whole run. The test takes the Pools
 * activity from Device's launch and waits on idleUntil for the ticker. It then prints what the
 * screen shows and draws the window to a PNG.
 */
package com.calnerio.coinpoolmonitor;

import static com.calnerio.coinpoolmonitor.Device.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import coinchoose.RatesServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts the app, launched from the manifest's launcher with the
 * exchange-rate stand-in serving stubs/www. It prints the Pools screen and writes target/pools.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) throws Exception {
        HttpServer rates = RatesServer.start(new File("stubs/www"), 80);
        boolean ok = JUnitCore.runClasses(Start.class).wasSuccessful();
        // A delay of 0 means stop does not wait for exchanges that are still open.
        rates.stop(0);
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Pools pools = launch().get();
        // Without this wait the prints below could run before the ticker text contains "/BTC:".
        idleUntil(() -> text(pools.txtTicker).contains("/BTC:"));

        System.out.println("title: " + pools.getTitle());
        ListView list = pools.getListView();
        System.out.println("pools: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("pool: " + ((TextView) list.getChildAt(i)).getText());
        System.out.println("ticker top: " + text(pools.txtTicker));
        System.out.println("ticker bottom: " + text(pools.txtTickerBottom));

        View screen = pools.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening this stream throws.
        try (FileOutputStream out = new FileOutputStream("target/pools.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/pools.png");
    }
}
