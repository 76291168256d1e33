/*
 * Wraps a RoundedBitmapDrawable and draws it between a white rounded fill and a thin translucent
 * rounded border, all with the same corner radius. Alpha, color filter, opacity and sizes are all
 * forwarded to the inner drawable. The constructor reads the inner drawable's private mDstRectF by
 * reflection, and draw reuses that rectangle, so the fill and border line up with wherever the
 * inner drawable places the bitmap. Bounds reach the inner drawable through setBounds and again
 * through onBoundsChange.
 */
package com.selrizo.demo.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 自定义圆角图片显示方法.
 * 带白色背景以及边框
 */
public class RoundedDrawable extends Drawable {
    /**
     * Does all the bitmap drawing; this class only paints the fill below it and the border above
     * it.
     */
    private final RoundedBitmapDrawable mRoundedBitmapDrawable;
    private final Paint mBorderPaint;
    private final Paint mBGPaint;
    /**
     * The RectF object the inner drawable keeps privately, not a copy of it, so values the inner
     * drawable writes into it are seen here. It stays null if the reflective read fails, and draw
     * then skips the fill and the border.
     */
    private RectF mDstRectF;
    private final float mCornerRadius;
    /**
     * ARGB translucent black: alpha 0x33 out of 0xFF on black.
     */
    private static final int BORDER_COLOR = 0x33000000;

    public RoundedDrawable(Resources res, Bitmap bitmap, float cornerRadius) {
        mCornerRadius = cornerRadius;
        //  baseStatus
        mRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, bitmap);
        mRoundedBitmapDrawable.setCornerRadius(cornerRadius);

        mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGPaint.setColor(Color.WHITE);
        mBGPaint.setStyle(Paint.Style.FILL);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(1);
        mBorderPaint.setColor(BORDER_COLOR);

        try {
            // The field is looked up by its private name; if it is not found, the exception is
            // only printed and mDstRectF stays null.
            Field dstRectFField = RoundedBitmapDrawable.class.getDeclaredField("mDstRectF");
            dstRectFField.setAccessible(true);
            mDstRectF = (RectF) dstRectFField.get(mRoundedBitmapDrawable);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        //  baseStatus
        mRoundedBitmapDrawable.invalidateSelf();

    }

    @Override
    public void setFilterBitmap(boolean filter) {
        //  baseStatus
        mRoundedBitmapDrawable.setFilterBitmap(filter);
    }

    @Override
    public void setDither(boolean dither) {
        //  baseStatus
        mRoundedBitmapDrawable.setDither(dither);
    }

    /**
     * The inner bounds are set first, so that when super.setBounds calls onBoundsChange for a real
     * change, the inner drawable already has the new bounds; onBoundsChange then passes the same
     * rectangle to it again.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        //  baseStatus
        mRoundedBitmapDrawable.setBounds(left, top, right, bottom);
        //  custom status
        super.setBounds(left, top, right, bottom);
    }

    /**
     * The order matters: the fill goes first so it shows through transparent or rounded-off parts
     * of the bitmap, then the bitmap, then the border on top of the bitmap's edge.
     */
    @Override
    public void draw(Canvas canvas) {
        //  custom status
        if (mDstRectF != null) {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mBGPaint);
        }
        //  baseStatus
        mRoundedBitmapDrawable.draw(canvas);
        //  custom status
        if (mDstRectF != null) {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mBorderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        //  baseStatus
        mRoundedBitmapDrawable.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        //  baseStatus
        return mRoundedBitmapDrawable.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        //  baseStatus
        mRoundedBitmapDrawable.setColorFilter(colorFilter);
    }

    @Override
    public ColorFilter getColorFilter() {
        //  baseStatus
        return mRoundedBitmapDrawable.getColorFilter();
    }

    /**
     * This is the inner drawable's opacity alone; the fill and border are not counted.
     */
    @Override
    public int getOpacity() {
        //  baseStatus
        return mRoundedBitmapDrawable.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        //  baseStatus
        return mRoundedBitmapDrawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumWidth() {
        //  baseStatus
        return mRoundedBitmapDrawable.getMinimumWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        //  baseStatus
        return mRoundedBitmapDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumHeight() {
        //  baseStatus
        return mRoundedBitmapDrawable.getMinimumHeight();
    }

    /**
     * Drawable.onBoundsChange is protected, so the inner drawable's version is reached by
     * reflection. Any reflective failure is only printed, and the inner drawable keeps the bounds
     * that setBounds gave it.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        //  baseStatus drawable对象实际上是一个RoundedBitmapDrawable, 它的onBoundsChanged方法是protected的, 如果相要调用使用反射
        super.onBoundsChange(bounds);
        try {
            Method onBoundsChangeMethod = RoundedBitmapDrawable.class.getDeclaredMethod("onBoundsChange", Rect.class);
            onBoundsChangeMethod.setAccessible(true);
            onBoundsChangeMethod.invoke(mRoundedBitmapDrawable, bounds);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
