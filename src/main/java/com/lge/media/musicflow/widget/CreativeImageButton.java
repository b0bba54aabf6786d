/*
 * A RelativeLayout that inflates a single child holding a text label and a CreativeImageView
 * background, and exposes both to the caller. The XML constructor reads standard TextView
 * attributes plus its own padding styleable, and applies them all to the label. The code-only
 * constructor inflates the same layout without any styling. Background content comes either from a
 * resource id or from a bitmap creator that is passed through to the image view.
 */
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

public class CreativeImageButton extends RelativeLayout {
    /**
     * Each array holds framework attribute ids for obtainStyledAttributes, and applyAttributes
     * reads the values back by their position in the array. The ids must stay in ascending order,
     * as that call expects.
     */
    private static final int TEXT_ATTRS[] = new int[] {
            android.R.attr.text
    };

    private static final int TEXT_SIZE_ATTRS[] = new int[] {
            android.R.attr.textSize,
            android.R.attr.maxLines
    };

    /**
     * Positions 0, 1 and 2 give the x offset, the y offset and the blur radius passed to
     * setShadowLayer.
     */
    private static final int SHADOW_ATTRS[] = new int[] {
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius
    };

    /**
     * Position 0 sets the label color and position 1 sets the shadow color.
     */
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
     * Inflates the layout but applies no attributes, so the label keeps the defaults from the
     * layout.
     */
    public CreativeImageButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public CreativeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The layout is inflated with attachToRoot set to false and then added, so its own root
     * becomes this view's child. Every other method uses the two references found here, which
     * requires the layout to contain both ids.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widget_creative_image_button, this, false);
        addView(view);
        textView = (TextView) view.findViewById(R.id.text);
        imageView = (CreativeImageView) view.findViewById(R.id.background);
    }

    /**
     * Obtains seven TypedArrays and recycles all of them at the end. Each setter runs only when
     * its attribute was given, so unset values keep what the layout defined. The shadow layer is
     * the exception and is always set.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray textAttrs = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
        TypedArray textSizeAttrs = context.obtainStyledAttributes(attrs, TEXT_SIZE_ATTRS);
        TypedArray shadowAttrs = context.obtainStyledAttributes(attrs, SHADOW_ATTRS);
        TypedArray colorAttrs = context.obtainStyledAttributes(attrs, COLOR_ATTRS);
        TypedArray appearanceAttrs = context.obtainStyledAttributes(attrs, APPEARANCE_ATTRS);
        TypedArray gravityAttrs = context.obtainStyledAttributes(attrs, GRAVITY_ATTRS);
        TypedArray buttonAttrs = context.obtainStyledAttributes(attrs, R.styleable.CreativeImageButton);

        if (textAttrs.hasValue(0))
            textView.setText(textAttrs.getString(0));
        if (textSizeAttrs.hasValue(0))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeAttrs.getDimensionPixelSize(0, 16));
        if (textSizeAttrs.hasValue(1))
            textView.setMaxLines(textSizeAttrs.getInt(1, 1));

        if (colorAttrs.hasValue(0))
            textView.setTextColor(colorAttrs.getColor(0, Color.BLACK));

        // Padding starts from the layout's values. Styleable index 0 sets all four sides, then
        // indexes 1 to 4 override left, top, right and bottom. For example, a uniform 8 px with a
        // left value of 20 px gives 20, 8, 8, 8.
        int left = textView.getPaddingLeft();
        int right = textView.getPaddingRight();
        int top = textView.getPaddingTop();
        int bottom = textView.getPaddingBottom();
        if (buttonAttrs.hasValue(0)) {
            left = right = top = bottom = buttonAttrs.getDimensionPixelSize(0, 0);
        }

        if (buttonAttrs.hasValue(1)) {
            left = buttonAttrs.getDimensionPixelSize(1, left);
        }
        if (buttonAttrs.hasValue(2)) {
            top = buttonAttrs.getDimensionPixelSize(2, top);
        }
        if (buttonAttrs.hasValue(3)) {
            right = buttonAttrs.getDimensionPixelSize(3, right);
        }
        if (buttonAttrs.hasValue(4)) {
            bottom = buttonAttrs.getDimensionPixelSize(4, bottom);
        }
        textView.setPadding(left, top, right, bottom);

        // Read after any textColor has been applied, so the shadow defaults to the label's own
        // color.
        int defColor = textView.getCurrentTextColor();

        float dx = 0, dy = 0, radius = 0;
        if (shadowAttrs.hasValue(0))
            dx = shadowAttrs.getFloat(0, 0);
        if (shadowAttrs.hasValue(1))
            dy = shadowAttrs.getFloat(1, 0);
        if (shadowAttrs.hasValue(2))
            radius = shadowAttrs.getFloat(2, 0);

        int color = defColor;
        if (colorAttrs.hasValue(1))
            color = colorAttrs.getColor(1, defColor);
        // Runs even when no shadow attributes are given. In that case the radius is 0, which
        // removes the shadow layer.
        textView.setShadowLayer(radius, dx, dy, color);
        // Applied after size, color and shadow, so any of those that the appearance style defines
        // replace the values set above.
        if (appearanceAttrs.hasValue(0)) {
            // Before API 23 only the overload that takes a Context exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(context, appearanceAttrs.getResourceId(0, android.R.style.TextAppearance_Medium));
            } else {
                textView.setTextAppearance(appearanceAttrs.getResourceId(0, android.R.style.TextAppearance_Medium));
            }
        }

        if (gravityAttrs.hasValue(0))
            textView.setGravity(gravityAttrs.getInt(0, Gravity.CENTER));

        textAttrs.recycle();
        textSizeAttrs.recycle();
        shadowAttrs.recycle();
        colorAttrs.recycle();
        appearanceAttrs.recycle();
        gravityAttrs.recycle();
        buttonAttrs.recycle();
    }

    private void init(Context context, AttributeSet attrs) {
        inflateLayout(context);
        applyAttributes(context, attrs);
    }

    /**
     * Hands the creator to the image view's loadBitmap, which decides how the bitmap is produced.
     */
    public void setBackgroundListener(CreativeImageView.BitmapCreator bitmapCreator) {
        imageView.loadBitmap(bitmapCreator);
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
