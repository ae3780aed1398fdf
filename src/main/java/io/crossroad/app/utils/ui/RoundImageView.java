/*
 * onDraw first gets a bitmap: the drawable's own, or one that getBitmap draws. It scales the
 * bitmap evenly so its shorter side equals the circle's diameter and centers it on the content
 * area. It then paints that circle through a BitmapShader carrying the matrix. The paint and
 * matrix fields are reused on every draw, while a new shader is made each time.
 */
package io.crossroad.app.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture cropped to the largest circle its content area holds. The
 * picture is scaled to fill that circle and centered.
 */
public class RoundImageView extends ImageView {

    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix _matrix = new Matrix();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn when there is no drawable or padding leaves no content area.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = getBitmap(drawable);
        if (bitmap == null) {
            return;
        }

        float diameter = Math.min(width, height);
        // Example: a 100x60 content area gives a diameter of 60; a 400x300 bitmap then gets a
        // scale of 60/300 = 0.2. That makes it 80x60, so the shorter side spans the circle and the
        // longer one is cropped.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        _matrix.reset();
        _matrix.setScale(scale, scale);
        // The translation puts the scaled bitmap's center at (cx, cy). In the example above, with
        // no padding, cx=50 and cy=30, so the offset is (50-40, 30-30) = (10, 0).
        _matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);

        // Because the shorter side spans the whole diameter and is centered, the circle lies
        // inside the bitmap and the CLAMP edges stay out of view.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(_matrix);
        _paint.setShader(shader);
        canvas.drawCircle(cx, cy, diameter / 2f, _paint);
    }

    /**
     * The drawable's own bitmap, or the drawable drawn into a new one.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size are drawn at the view's own size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        // Returning null here makes onDraw draw nothing.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
