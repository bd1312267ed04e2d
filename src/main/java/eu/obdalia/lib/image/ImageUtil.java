/*
 * Builds bitmaps by drawing onto a canvas that is backed by an ARGB_8888 bitmap, and places
 * drawables or bitmaps inline in spannable text. ImageMerge holds the bitmap, its canvas and a
 * context. A static start method creates an ImageMerge sized to a blank area or to a drawable, and
 * chained applyImage and applyText calls paint further layers over it in call order. getBitmap or
 * getBitmapDescriptor then hands the result on, for example as a map marker icon. Small helpers
 * convert dp to pixels and read the night-mode flag.
 */
package eu.obdalia.lib.image;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class ImageUtil {

    public static ImageMerge startRawImageInMerge(Context context, int width, int height) {
        return new ImageMerge(context, width, height);
    }

    public static ImageMerge startImageInMerge(Context context, int resId) {
        return new ImageMerge(context, resId, null, null, null, null);
    }

    public static ImageMerge startImageInMerge(Context context, int resId, int tint) {
        return new ImageMerge(context, resId, tint, null, null, null);
    }

    public static ImageMerge startImageInMerge(Context context, int resId, int tint, int width, int height) {
        return new ImageMerge(context, resId, tint, null, width, height);
    }

    public static ImageMerge startImageInMerge(Context context, int resId, ColorFilter filter) {
        return new ImageMerge(context, resId, null, filter, null, null);
    }


    /**
     * The descriptor wraps a bitmap sized to the drawable's intrinsic width and height, with no
     * tint or filter.
     */
    public static BitmapDescriptor vectorToBitmapDesc(Context context, @DrawableRes int id) {
        return BitmapDescriptorFactory.fromBitmap(vectorToBitmap(context, id));
    }

    public static Bitmap vectorToBitmap(Context context, @DrawableRes int id) {
        return startImageInMerge(context, id).getBitmap();
    }

    public static Bitmap vectorToBitmap(Context context, @DrawableRes int id, int tint) {
        return startImageInMerge(context, id, tint).getBitmap();
    }


    public static void addImage(Context context, SpannableStringBuilder message, @DrawableRes int resourceId, int size) {
        // Resource ID 0 is never a valid resource, so it is treated as "no image" and the text is
        // left unchanged.
        if (resourceId == 0) return;
        try {
            Drawable d = AppCompatResources.getDrawable(context, resourceId);
            // The appended space is the character that the image span replaces, so the span always
            // covers exactly the last character. If memory runs out after this append, the space
            // stays in the text without a span.
            message.append(" ");
            // Uses the system display density, so 16 dp at density 2.625 gives 42 px after
            // truncation.
            size = dpToPx(size);
            d.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
            message.setSpan(imageSpan,
                    message.length() - 1,
                    message.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (OutOfMemoryError e) {
            // Don't add the image if too high resolution
            System.gc(); // Cleanup garbage
        }
    }

    public static void addImage(Context context, SpannableStringBuilder message, @DrawableRes int resourceId, int width, int height) {
        if (resourceId == 0) return;
        try {
            Drawable d = AppCompatResources.getDrawable(context, resourceId);
            message.append(" ");
            width = dpToPx(width);
            height = dpToPx(height);
            d.setBounds(0, 0, width, height);
            ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
            message.setSpan(imageSpan,
                    message.length() - 1,
                    message.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (OutOfMemoryError e) {
            // Don't add the image if too high resolution
            System.gc(); // Cleanup garbage
        }
    }

    /**
     * Unlike the resource overloads, the span draws the bitmap at its own size, with no dp
     * scaling.
     */
    public static void addImage(Context context, SpannableStringBuilder message, Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            message.append(" ");
            ImageSpan imageSpan = new ImageSpan(context, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
            message.setSpan(imageSpan,
                    message.length() - 1,
                    message.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } catch (OutOfMemoryError e) {
            // Don't add the image if too high resolution
            System.gc(); // Cleanup garbage
        }
    }

    public static int dpToPx(int dp) {
        // The cast truncates toward zero, so 10 dp at density 2.625 gives 26.25 and then 26 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean usingDarkMode(Context applicationContext) {
        // Only the night bits of uiMode are kept, so NIGHT_NO and NIGHT_UNDEFINED both return
        // false.
        int nightModeFlags =
                applicationContext.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /** To handle image merging */
    public static class ImageMerge {
        /**
         * Every apply call draws into this same bitmap through the canvas below, so the object
         * returned by getBitmap keeps changing if drawing continues.
         */
        Bitmap bitmap;
        Canvas canvas;
        Context context;


        public ImageMerge(Context context, int width, int height) {
            this.context = context;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        public ImageMerge(Context context, int resId, Integer rgbTint, ColorFilter filter, Integer width, Integer height) {
            this.context = context;
            Drawable drawable = AppCompatResources.getDrawable(context, resId);

            // A null width or height falls back to the drawable's intrinsic size. Passing only one
            // of them stretches the drawable to the mixed size, because the bounds fill the whole
            // canvas.
            bitmap = Bitmap.createBitmap(width == null ? drawable.getIntrinsicWidth() : width,
                    height == null ? drawable.getIntrinsicHeight() : height,
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            // The color filter is set before the tint. When both are set, the drawable decides
            // which one wins.
            if (filter != null) drawable.setColorFilter(filter);
            if (rgbTint != null) DrawableCompat.setTint(drawable, rgbTint);
            drawable.draw(canvas);
        }


        public void applyImage(Bitmap image, int x, int y, int width, int height) {
            Rect r = new Rect(x, y, x+width, y+height);
            // A null source rectangle takes the whole image, which is then scaled to fit the
            // width-by-height box at x, y.
            canvas.drawBitmap(image, null, r, null);
        }

        private void applyImage(int resId, int x, int y, int width, int height, Integer rgbTint,
                               ColorFilter filter) {
            Drawable drawable = AppCompatResources.getDrawable(context, resId);
            // The bounds place and scale the drawable inside the existing bitmap. Parts outside
            // the canvas are clipped.
            drawable.setBounds(x, y, x+width, y+height);
            if (filter != null) drawable.setColorFilter(filter);
            if (rgbTint != null) DrawableCompat.setTint(drawable, rgbTint);
            drawable.draw(canvas);
        }

        public void applyImage(int resId, int x, int y, int width, int height) {
            applyImage(resId, x, y, width, height, null, null);
        }


        private void applyImage(int resId, Integer rgbTint, ColorFilter filter) {
            // Stretches the drawable over the full canvas, so it lines up with a base image made
            // from a drawable of the same size.
            applyImage(resId, 0, 0, canvas.getWidth(), canvas.getHeight(), rgbTint, filter);
        }

        public ImageMerge applyImage(int resId) {
            applyImage(resId, (Integer) null, null);
            return this;
        }

        public ImageMerge applyImage(int resId, int rgbTint) {
            applyImage(resId, rgbTint, null);
            return this;
        }

        public ImageMerge applyImage(int resId, ColorFilter filter) {
            applyImage(resId, null, filter);
            return this;
        }

        public ImageMerge applyCenteredText(String text, int textSizeSp, int rgbColor) {
            return applyText(text, textSizeSp, rgbColor, Layout.Alignment.ALIGN_CENTER);
        }

        public ImageMerge applyRightText(String text, int textSizeSp, int rgbColor) {
            return applyText(text, textSizeSp, rgbColor, Layout.Alignment.ALIGN_OPPOSITE);
        }

        public ImageMerge applyRightTextWithInvertedShadow(String text, int textSizeSp,
                                                           int rgbColor, int offsetPx) {
            canvas.save();
            // Moves the shadow offsetPx to the left and offsetPx down. save and restore make sure
            // the main text that follows is drawn at the untranslated position.
            canvas.translate(-offsetPx, offsetPx);
            // The XOR flips only the RGB bits and keeps alpha, for example 0xFFFF0000 becomes
            // 0xFF00FFFF. The shadow is drawn first so the real text lands on top of it.
            applyText(text, textSizeSp, rgbColor ^ 0xFFFFFF, Layout.Alignment.ALIGN_OPPOSITE);
            canvas.restore();
            applyText(text, textSizeSp, rgbColor, Layout.Alignment.ALIGN_OPPOSITE);
            return this;
        }

        public ImageMerge applyLeftText(String text, int textSizeSp, int rgbColor) {
            return applyText(text, textSizeSp, rgbColor, Layout.Alignment.ALIGN_NORMAL);
        }

        /**
         * Add a text to the image
         * @param text Text to draw
         * @param textSizeSp Text size in SP
         * @param rgbColor RGB color for the text
         * @param textAlignment Text Alignment
         */
        public ImageMerge applyText(String text, int textSizeSp, int rgbColor, Layout.Alignment textAlignment) {
            // A null text draws nothing and still returns this, so a chain of calls keeps working.
            if (text != null) {
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                // Converts sp to pixels by multiplying by the context's display density, so 12 at
                // density 2.0 gives 24 px.
                textPaint.setTextSize(textSizeSp * context.getResources().getDisplayMetrics().density);
                textPaint.setColor(rgbColor);
                int maxWidth = canvas.getWidth();
                // Text wraps at the canvas width, and the alignment is applied within that width.
                // The layout is drawn from the canvas's current origin, which is the top-left
                // corner unless translated.
                StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxWidth)
                        .setAlignment(textAlignment)
                        .setLineSpacing(0, 1)
                        .setIncludePad(false)
                        .build();
                staticLayout.draw(canvas);
            }
            return this;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public BitmapDescriptor getBitmapDescriptor() {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }


}
