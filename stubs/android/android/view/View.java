// Stand-in for the Android framework's View.
package android.view;

public class View {
    public interface OnClickListener {
        void onClick(View v);
    }

    private OnClickListener listener;

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void performClick() {
        // With no listener set this throws NullPointerException, unlike Android, which returns
        // false.
        listener.onClick(this);
    }
}
