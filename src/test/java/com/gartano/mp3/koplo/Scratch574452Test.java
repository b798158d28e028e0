package com.gartano.mp3.koplo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Scratch574452Test {
    Audio574452 open() {
        ScreenTestSupport s = new ScreenTestSupport();
        return s.open(Audio574452.class, java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio574452.class)).get();
    }
    @Test
    public void plainFirst() throws Exception {
        Audio574452 b = open();
        b.showDialog(2);
        b.showingTrackInfo = true; b.trackInfoTitle = "t"; b.trackInfoDescription = "d";
        b.removeDialog(2); b.showDialog(2);
        System.out.println("plainFirst ok");
    }
    @Test
    public void noPrepare() throws Exception {
        Audio574452 b = open();
        b.showingTrackInfo = true;
        b.showDialog(2);
        System.out.println("prepared-all-null ok");
    }
}
