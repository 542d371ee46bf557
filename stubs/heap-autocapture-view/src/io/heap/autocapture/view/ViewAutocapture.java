// Stand-in for the client: prints what it gets, then does the original work.
package io.heap.autocapture.view;

import android.view.View;

public class ViewAutocapture {
    public static void onClick(View view) {
        System.out.println("Heap: click on a " + view.getClass().getName());
    }

    public static void setOnClickListener(View view, View.OnClickListener listener, String caller) {
        System.out.println("Heap: setOnClickListener called in " + caller);
        view.setOnClickListener(listener);
    }
}
