/*
 * A compound view that shows a number between a subtract button and an add button, with bounds
 * read from XML attributes or set through setRange. Every change funnels through setNumber(int,
 * boolean), whether it comes from the buttons, the number dialog or a caller. That method clamps
 * the value to the range, updates the label, and lets callListener notify the click listener and,
 * when the value actually changed, the value-change listener. Tapping the number opens an input
 * dialog only once an Effect has been attached.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

public class ElegantNumberButton extends RelativeLayout {
    public Button addBtn;
    public Button subtractBtn;

    /**
     * Kept so the number dialog can build its AlertDialog and EditText.
     */
    private Context context;
    /**
     * attrs and styleAttr must be assigned before initView runs, because initView reads them. The
     * one-argument constructor leaves them null and 0, so every attribute takes its default.
     */
    private AttributeSet attrs;
    private Button numberButton;
    private ElegantNumberButton.OnClickListener mListener;
    private int currentNumber;
    private int finalNumber;
    /**
     * initialNumber and finalNumber are the inclusive lower and upper bounds, and default to 0 and
     * Integer.MAX_VALUE.
     */
    private int initialNumber;
    /**
     * Holds the value from before the latest setNumber, so the change listener can report both the
     * old and the new value.
     */
    private int lastNumber;
    private OnValueChangeListener mOnValueChangeListener;
    private int styleAttr;
    private int stepInterval;
    private Effect effect;

    public ElegantNumberButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ElegantNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;


        initView();
    }

    public ElegantNumberButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.attrs = attrs;
        this.styleAttr = defStyle;

        initView();
    }


    private void initView() {
        // init view
        inflate(context, R.layout.elegant_number_button, this);

        Resources res = getResources();
        int orangeColor = res.getColor(R.color.colorPrimary);
        int whiteColor = res.getColor(R.color.colorText);
        int selector = R.drawable.enb_background;

        Drawable drawable = res.getDrawable(selector);

        // init custom attributes (indices into R.styleable.ElegantNumberButton)
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ElegantNumberButton, styleAttr, 0);
        initialNumber = typedArray.getInt(3, 0);
        finalNumber = typedArray.getInt(2, Integer.MAX_VALUE);
        stepInterval = typedArray.getInt(4, 1);
        // getDimension returns pixels, so dividing by scaledDensity converts back to sp. With a
        // density of 2, the default 26 px gives 13 sp for the number, and the buttons get 17 sp.
        float textSizeInSP = typedArray.getDimension(6, 13 * res.getDisplayMetrics().scaledDensity) / res.getDisplayMetrics().scaledDensity;
        float textButtonSize = textSizeInSP + 4;
        // This color, colorPrimary by default, tints the background rather than the text; the text
        // uses the color read at index 5.
        int textColor = typedArray.getColor(0, orangeColor);
        int textColorSecondary = typedArray.getColor(5, whiteColor);
        Drawable typDrawable = typedArray.getDrawable(1);

        subtractBtn = findViewById(R.id.subtract_btn);
        addBtn = findViewById(R.id.add_btn);
        numberButton = findViewById(R.id.number_counter);

        LinearLayout layout = findViewById(R.id.layout);

        subtractBtn.setTextColor(textColorSecondary);
        addBtn.setTextColor(textColorSecondary);
        numberButton.setTextColor(textColorSecondary);

        // Standardize text button sizes
        subtractBtn.setTextSize(textButtonSize);
        addBtn.setTextSize(textButtonSize);
        // The one-argument setTextSize takes sp, which matches the converted sizes above.
        numberButton.setTextSize(textSizeInSP);

        // set background color
        // if theres a user defined background, use that, otherwise use default
        if (typDrawable != null) {
            drawable = typDrawable;
        }
        // SRC mode paints the filter color in place of the drawable's own colors, whether the
        // drawable is the default or one supplied by the user.
        drawable.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC));
        layout.setBackground(drawable);

        numberButton.setText(String.valueOf(initialNumber));

        numberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Without an Effect the tap does nothing, because the required multiple comes from
                // the effect.
                if (ElegantNumberButton.this.effect != null) {
                    final int minBeatCount = ElegantNumberButton.this.effect.getMinBeatCount();
                    String alertTitle = "Enter duration value:";

                    if (minBeatCount > 1) {
                        alertTitle = "Enter duration value:\n(must be a multiple of " + minBeatCount + ")";
                    }

                    final AlertDialog.Builder alert = new AlertDialog.Builder(ElegantNumberButton.this.context, R.style.AlertDialogStyle);

                    alert.setTitle(alertTitle);

                    final EditText input = new EditText(ElegantNumberButton.this.context);
                    // Number-class input accepts digits only, so a negative value cannot be typed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    alert.setView(input);

                    alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String durationValue = input.getText().toString();
                            try {
                                // Empty or over-long text throws NumberFormatException, which is
                                // caught below, so the dialog closes and the value stays as it
                                // was. A value that is not a multiple is dropped the same way:
                                // with a minimum of 4, entering 6 does nothing, while 8 is set and
                                // then clamped to the range.
                                int duration = Integer.parseInt(durationValue);
                                if (duration % minBeatCount == 0) {
                                    ElegantNumberButton.this.setNumber(duration, true);
                                }
                            } catch (NumberFormatException nfe) {

                            }
                        }
                    });

                    alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();
                }
            }
        });
        // lastNumber starts equal to currentNumber, so no change is reported before the first real
        // update.
        currentNumber = initialNumber;
        lastNumber = currentNumber;



        subtractBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseValue();
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseValue();
            }
        });

        // Recycled only after every attribute above has been read; a TypedArray must not be read
        // after recycling.
        typedArray.recycle();


    }

    /**
     * The click listener hears every notifying call, even one that left the value unchanged; the
     * value listener hears only real changes. For example, pressing add at the upper bound fires
     * only the click listener.
     */
    private void callListener(View v) {
        if (mListener != null)
            mListener.onClick(v);

        if (mOnValueChangeListener != null && (lastNumber != currentNumber))
            mOnValueChangeListener.onValueChange(this, lastNumber, currentNumber);
    }


    public void setStepInterval(int interval) {
        this.stepInterval = interval;
    }
    public int getStepInterval() {
        return this.stepInterval;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }
    public Effect getEffect() {
        return this.effect;
    }

    private void increaseValue() {
        int initial = currentNumber;
        int newcur;

        // Steps only when the whole step stays inside the range; otherwise the value stays where
        // it is rather than snapping to the bound. With range 0..10, step 4 and value 8, 12
        // exceeds 10, so the value remains 8.
        if (initial + stepInterval <= finalNumber && initial + stepInterval >= initialNumber) {
            newcur = initial + stepInterval;
        } else {
            newcur = initial;
        }

        setNumber(newcur, true);
    }

    private void decreaseValue() {
        int initial = currentNumber;
        int newcur;

        // Works like increaseValue in the other direction: with range 0..10, step 4 and value 3, 3
        // - 4 = -1 is below 0, so the value stays 3.
        if (initial - stepInterval <= finalNumber && initial - stepInterval >= initialNumber) {
            newcur = initial - stepInterval;
        } else {
            newcur = initial;
        }

        setNumber(newcur, true);
    }

    public int getValue() {
        return currentNumber;
    }

    public String getNumber() {
        return String.valueOf(currentNumber);
    }

    public void setNumber(String number) {
        // Integer.parseInt throws NumberFormatException on non-numeric text, and that exception
        // reaches the caller.
        setNumber(Integer.parseInt(number), true);
    }

    public void setNumber(int number, boolean notifyListener){
        // Saved before clamping, so the value listener receives the value from before this change.
        lastNumber = currentNumber;

        currentNumber = number;
        // Clamps to the upper bound first and then the lower, so with range 4..16, 20 becomes 16
        // and 1 becomes 4. If the lower bound exceeds the upper, the lower bound wins. The value
        // does not have to be a multiple of the step interval.
        if (number > finalNumber)
            currentNumber = finalNumber;
        if (currentNumber < initialNumber)
            currentNumber = initialNumber;

        numberButton.setText(String.valueOf(currentNumber));

        if (notifyListener)
            callListener(this);
    }

    public void setNumber(String number, boolean notifyListener) {
        // Sets the value silently first and notifies afterwards, so listeners see the same result
        // as the int overload with notification on.
        setNumber(Integer.parseInt(number), false);
        if (notifyListener == true) {
            callListener(this);
        }
    }

    // use ElegantNumberButton.OnClickListener instead of android.view.View.OnClickListener
    public void setOnClickListener(ElegantNumberButton.OnClickListener listener) {
        // This listener is fired from callListener after value updates, not by touches on this
        // layout itself.
        mListener = listener;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Changes only the bounds; the current value is not re-clamped until the next setNumber call
     * or button press.
     */
    public void setRange(Integer startingNumber, Integer endingNumber) {
        initialNumber = startingNumber;
        finalNumber = endingNumber;
    }

    /*for changing background from one view to another view*/
    public void updateColors(int backgroundColor, int textColor) {
        // Solid colors replace the backgrounds of the three buttons, while the tinted drawable on
        // the surrounding layout stays.
        numberButton.setBackgroundColor(backgroundColor);
        addBtn.setBackgroundColor(backgroundColor);
        subtractBtn.setBackgroundColor(backgroundColor);
        numberButton.setTextColor(textColor);
        addBtn.setTextColor(textColor);
        subtractBtn.setTextColor(textColor);
    }

    public void updateTextSize(int size, float textSize) {
        // The first argument is passed to all three buttons as the size unit, unlike initView,
        // which sets sp sizes.
        numberButton.setTextSize(size, textSize);
        addBtn.setTextSize(size, textSize);
        subtractBtn.setTextSize(size, textSize);
    }

    @FunctionalInterface
    public interface OnClickListener {
        void onClick(View view);
    }

    public interface OnValueChangeListener {
        /**
         * Called only when the old and new values differ.
         */
        void onValueChange(ElegantNumberButton view, int oldValue, int newValue);
    }
}
