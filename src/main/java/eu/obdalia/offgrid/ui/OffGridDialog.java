/*
 * Base DialogFragment for the app's dialogs: it builds a title-less Dialog whose back key goes
 * first to handleBackButton, applies an optional window animation from getWindowAnimationStyle,
 * and on each resume sizes the window to 90% of the display with a transparent background and a
 * bordered, padded root view. Subclasses customize behaviour by overriding the two protected
 * hooks.
 */
package eu.obdalia.offgrid.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.R;

public class OffGridDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Give handler a chance to handle back button
                if (handleBackButton()) {
                    return;
                }
                super.onBackPressed();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int animationStyle = getWindowAnimationStyle();
        // Zero means no custom animation; the default hook returns 0, so the window keeps its
        // theme's animation.
        if (animationStyle != 0) {
            Window w = dialog.getWindow();
            w.setWindowAnimations(animationStyle);
        }
        return dialog;
    }

    /**
     * Return true to consume the back press; false lets the dialog handle it as usual.
     */
    protected boolean handleBackButton() {
        // To be overridden
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);
        // Example: on a 1080 × 1920 display the window becomes 972 × 1728 pixels.
        window.setLayout((int)(size.x * 0.9), (int)(size.y * 0.9));
        window.setGravity(Gravity.CENTER);
        // A transparent window background lets the border drawable on the root view define the
        // visible frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getView().setBackgroundResource(R.drawable.border_dialog);
        int padding = ImageUtil.dpToPx(4);
        getView().setPadding(padding, padding, padding, padding);
        super.onResume();
    }

    protected int getWindowAnimationStyle() {
        return 0;
    }
}
