// Stand-in for the Android framework's android.view.View, which only a device has: just the
// click listener that the example app uses.
package android.view;

public class View {
    public interface OnClickListener {
        void onClick(View v);
    }

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public boolean performClick() {
        if (onClickListener == null) {
            return false;
        }
        onClickListener.onClick(this);
        return true;
    }
}
