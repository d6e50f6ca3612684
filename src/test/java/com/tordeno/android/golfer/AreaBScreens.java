package com.tordeno.android.golfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tordeno.android.AppTestSupport;
import com.tordeno.android.util.MenuBuilder;

import org.robolectric.Robolectric;

/** Opens area B's screens the way the side menu does: a tap on a MenuBuilder item ("Title|Subtext|action|..."). */
final class AreaBScreens {
    private AreaBScreens() {}

    static <T extends Activity> T open(String item, Class<T> screen) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MenuBuilder.ButtonListener(host, item.split("\\|")).onClick(new View(host));
        return start(shadowOf(host).getNextStartedActivity(), screen);
    }

    static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppTestSupport.settle();
        return activity;
    }
}
