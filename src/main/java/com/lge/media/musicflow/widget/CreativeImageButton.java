package com.lge.media.musicflow.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;

/**
 * Layers a CreativeImageView background under a TextView. Standard text attributes from XML are
 * applied to the inner TextView.
 */
public class CreativeImageButton extends RelativeLayout {
    private static final int TEXT_ATTRS[] = new int[] {
            android.R.attr.text
    };

    private static final int TEXT_SIZE_ATTRS[] = new int[] {
            android.R.attr.textSize,
            android.R.attr.maxLines
    };

    private static final int SHADOW_ATTRS[] = new int[] {
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius
    };

    private static final int COLOR_ATTRS[] = new int[] {
            android.R.attr.textColor,
            android.R.attr.shadowColor
    };

    private static final int APPEARANCE_ATTRS[] = new int[] {
            android.R.attr.textAppearance
    };

    private static final int GRAVITY_ATTRS[] = new int[] {
            android.R.attr.gravity
    };

    private TextView textView;
    private CreativeImageView imageView;

    /**
     * Code-only constructor: nothing is applied, so the text view keeps the layout's defaults.
     */
    public CreativeImageButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CreativeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false and the view is added explicitly, so its layout params are
        // generated for this RelativeLayout.
        View view = inflater.inflate(R.layout.widget_creative_image_button, this, false);
        addView(view);
        textView = (TextView) view.findViewById(R.id.text);
        imageView = (CreativeImageView) view.findViewById(R.id.background);
    }

    /**
     * Every getX(n) index is a position within its own attribute array. Keep each array in
     * ascending attribute order, as obtainStyledAttributes expects, or the indices read the wrong
     * values.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray ta1 = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
        TypedArray ta2 = context.obtainStyledAttributes(attrs, TEXT_SIZE_ATTRS);
        TypedArray ta3 = context.obtainStyledAttributes(attrs, SHADOW_ATTRS);
        TypedArray ta4 = context.obtainStyledAttributes(attrs, COLOR_ATTRS);
        TypedArray ta5 = context.obtainStyledAttributes(attrs, APPEARANCE_ATTRS);
        TypedArray ta6 = context.obtainStyledAttributes(attrs, GRAVITY_ATTRS);
        TypedArray ta7 = context.obtainStyledAttributes(attrs, R.styleable.CreativeImageButton);

        if (ta1.hasValue(0))
            textView.setText(ta1.getString(0));
        // getDimensionPixelSize already returns pixels, so the PX unit avoids scaling twice.
        if (ta2.hasValue(0))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta2.getDimensionPixelSize(0, 16));
        if (ta2.hasValue(1))
            textView.setMaxLines(ta2.getInt(1, 1));

        if (ta4.hasValue(0))
            textView.setTextColor(ta4.getColor(0, Color.BLACK));

        // Padding starts from the layout's values. Index 0 overrides all four sides; indices 1 to
        // 4 then override left, top, right and bottom. E.g. 0=8px and 2=4px give (8, 4, 8, 8).
        int left = textView.getPaddingLeft();
        int right = textView.getPaddingRight();
        int top = textView.getPaddingTop();
        int bottom = textView.getPaddingBottom();
        if (ta7.hasValue(0)) {
            left = right = top = bottom = ta7.getDimensionPixelSize(0, 0);
        }

        if (ta7.hasValue(1)) {
            left = ta7.getDimensionPixelSize(1, left);
        }
        if (ta7.hasValue(2)) {
            top = ta7.getDimensionPixelSize(2, top);
        }
        if (ta7.hasValue(3)) {
            right = ta7.getDimensionPixelSize(3, right);
        }
        if (ta7.hasValue(4)) {
            bottom = ta7.getDimensionPixelSize(4, bottom);
        }
        textView.setPadding(left, top, right, bottom);

        // Read after textColor is applied, so the shadow color defaults to the resolved text
        // color.
        int defColor = textView.getCurrentTextColor();

        float dx = 0, dy = 0, radius = 0;
        if (ta3.hasValue(0))
            dx = ta3.getFloat(0, 0);
        if (ta3.hasValue(1))
            dy = ta3.getFloat(1, 0);
        if (ta3.hasValue(2))
            radius = ta3.getFloat(2, 0);

        int color = defColor;
        if (ta4.hasValue(1))
            color = ta4.getColor(1, defColor);
        // Always applied; with no shadow attributes the radius is 0.
        textView.setShadowLayer(radius, dx, dy, color);
        // Applied after size and color, so any value the appearance style defines replaces them.
        if (ta5.hasValue(0)) {
            // The overload without a Context exists only from API 23.
            if (Build.VERSION.SDK_INT < 23) {
                textView.setTextAppearance(context, ta5.getResourceId(0, android.R.style.TextAppearance_Medium));
            } else {
                textView.setTextAppearance(ta5.getResourceId(0, android.R.style.TextAppearance_Medium));
            }
        }

        if (ta6.hasValue(0))
            textView.setGravity(ta6.getInt(0, Gravity.CENTER));

        ta1.recycle();
        ta2.recycle();
        ta3.recycle();
        ta4.recycle();
        ta5.recycle();
        ta6.recycle();
        ta7.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        inflateLayout(context);
        applyAttributes(context, attrs);
    }

    public void setBackgroundListener(CreativeImageView.BitmapCreator l) {
        imageView.loadBitmap(l);
    }
    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setBackgroundImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
