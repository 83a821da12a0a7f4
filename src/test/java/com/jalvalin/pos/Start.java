package com.jalvalin.pos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start: `mvn -q test -Dtest=Start` launches the app against the stand-ins and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        PosHost host = PosHost.launch();
        System.out.println("---- screen ----");
        host.texts().forEach(System.out::println);
        File png = new File("target/start.png");
        host.writePng(png);
        System.out.println("---- picture: " + png.getPath() + " ----");
    }
}
