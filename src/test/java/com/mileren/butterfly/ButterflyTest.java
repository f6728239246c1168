package com.mileren.butterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ButterflyTest {

    /** Starts Butterfly the way the launcher does and lets the first POI fetch finish. */
    static Butterfly launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Butterfly b = Robolectric.buildActivity(Butterfly.class, intent).setup().get();
        b.getPoiTask.get();
        ShadowLooper.idleMainLooper();
        return b;
    }

    @Test
    public void startOpensButterflyWithViewsAndLocalPOIs() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Butterfly.class.getName(), intent.getComponent().getClassName());

        Butterfly b = launch();
        FrameLayout frame = (FrameLayout) b.cv.getParent();
        assertSame(b.cv, frame.getChildAt(0));
        assertSame(frame, b.poiView.getParent());
        assertEquals(26, b.poiList.size());
    }
}
