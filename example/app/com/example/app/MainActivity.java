/*
 * Sets a click listener on each of two views, one as an anonymous class and one as a lambda set
 * from inside another lambda; main then clicks both, so the two messages print in that order.
 */
package com.example.app;

import android.view.View;

public class MainActivity {
    private final View button = new View();
    private final View otherButton = new View();

    void onCreate() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("App: button clicked");
            }
        });
        Runnable later = () -> otherButton.setOnClickListener(v -> System.out.println("App: other button clicked"));
        later.run();
    }

    public static void main(String[] args) {
        MainActivity activity = new MainActivity();
        activity.onCreate();
        activity.button.performClick();
        activity.otherButton.performClick();
    }
}
