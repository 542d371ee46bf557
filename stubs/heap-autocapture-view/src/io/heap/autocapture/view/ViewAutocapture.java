// Stand-in for the view autocapture client's runtime: the calls its specs inject. It prints what
// it receives, then does the original work.
package io.heap.autocapture.view;

import android.view.View;

public final class ViewAutocapture {
    private ViewAutocapture() {
    }

    public static void onClick(View view) {
        System.out.println("Heap: click on a " + view.getClass().getName());
    }

    public static void setOnClickListener(View view, View.OnClickListener listener, String callerClassName) {
        System.out.println("Heap: setOnClickListener called in " + callerClassName);
        view.setOnClickListener(listener);
    }
}
