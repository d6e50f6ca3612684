package com.tordeno.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordeno.android.golfer.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric against the club server stand-in, from the launcher
 * activity named in the manifest, and prints the texts the screen shows; with -Dstart.member=EMAIL and
 * -Dstart.password=PASSWORD the member signs in on the welcome screen's sign-in page first. Writes target/screen.png where graphics can be drawn.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // the permissions a member grants when the app asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        AppTestSupport.settle();
        String member = System.getProperty("start.member", "");
        if (!member.isEmpty()) {
            // as a member signs in: Sign In, the e-mail and password typed into the sign-in page, OK
            Activity welcome = controller.get();
            welcome.findViewById(R.id.sign_in).performClick();
            ((TextView) welcome.findViewById(R.id.welcome_login_email)).setText(member);
            ((TextView) welcome.findViewById(R.id.welcome_login_password)).setText(System.getProperty("start.password", ""));
            welcome.findViewById(R.id.welcome_login_ok).performClick();
            AppTestSupport.settle();
        }
        // follow the screens the app opens, as the system would: a screen that finished is destroyed
        for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) continue;
            if (controller.get().isFinishing()) controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            AppTestSupport.settle();
        }
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("== its message: " + ShadowToast.getTextOfLatestToast());
        View menuButton = activity.findViewById(R.id.golfer_main_show_menu);
        if (menuButton != null) {
            menuButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppTestSupport.settle();
            System.out.println("== its side menu shows:");
            printTexts(root);
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/screen.png");
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            boolean hidden = ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod;
            System.out.println("  " + (hidden ? text.toString().replaceAll(".", "\u2022") : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
