package com.selsavex.rcv4;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not part of the test suite: does what the Android launcher does
 * (builds ActivityMain and brings it to the resumed state) and prints what the main screen shows.
 * Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && View.VISIBLE == view.getVisibility()) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
