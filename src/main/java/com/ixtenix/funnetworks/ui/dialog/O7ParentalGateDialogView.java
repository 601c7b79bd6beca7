/*
 * Shows a parental check: three randomly drawn targets are displayed as entries from a string
 * array, and the user must tap matching number buttons in the same order. init picks the targets,
 * clears the input and attaches touch handlers to every Button directly inside the two button
 * groups, plus the clear and close icons. Each tap fills the next empty input slot. The third tap
 * locks input, computes passed by comparing the entered values with the target indices, and half a
 * second later reports the result with the stored dialog to the input-finished listener. dismiss
 * only drops the dialog reference.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;

import java.util.Random;

public class O7ParentalGateDialogView extends RelativeLayout implements DialogContent{

    private LinearLayout mainLayout;
    private TextView titleView;
    private TextView firstShownNumber;
    private TextView secondShownNumber;
    private TextView thirdShownNumber;
    private TextView firstInputView;
    private TextView secondInputView;
    private TextView thirdInputView;
    private ImageView clearButton;


    private ViewGroup buttonsLayout1;
    private ViewGroup buttonsLayout2;

    private ImageView closeButton;
    
    /**
     * Set by init and read by the close handler and the delayed result callback; dismiss sets it
     * to null.
     */
    Dialog dialog;
    
    /**
     * Indices into the parental numbers string array, each from 0 to 5. A slot matches when the
     * tapped button's text parses to the same integer.
     */
    private int[] targetNumbers = new int[3];
    private int[] enteredNumbers = new int[3];

    private Typeface customTypeface;

    OnInputFinishedListener inputFinishedListener;
    private OnCloseButtonListener closeButtonListener;
    boolean initialised = false;
    
    /**
     * Null until a third number has been entered, then the result of the latest attempt; init does
     * not reset it.
     */
    Boolean passed = null;
    
    public O7ParentalGateDialogView(Context context) {
        super(context);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }	
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);
        titleView = (TextView) findViewById(R.id.o7DialogParentalTitle);
        firstShownNumber = (TextView) findViewById(R.id.o7DialogParentNumberShowFirst);
        secondShownNumber = (TextView) findViewById(R.id.o7DialogParentNumberShowSecond);
        thirdShownNumber = (TextView) findViewById(R.id.o7DialogParentNumberShowThird);
        firstInputView = (TextView) findViewById(R.id.o7DialogParentNumberInputFirst);
        secondInputView = (TextView) findViewById(R.id.o7DialogParentNumberInputSecond);
        thirdInputView = (TextView) findViewById(R.id.o7DialogParentNumberInputThird);
        clearButton = (ImageView) findViewById(R.id.o7DialogParentNumberInputClear);
        buttonsLayout1 =(ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout1);
        buttonsLayout2 =(ViewGroup) findViewById(R.id.o7DialogParentButtonsLayout2);
        closeButton = (ImageView) findViewById(R.id.o7DialogButtonClose);
        
    
        if (!isInEditMode()) {
            clearInput();
            customTypeface = Util.loadTypeface(getContext().getString(R.string.O7DialogPathToCustomFont), getContext().getAssets());
        }

        if (customTypeface != null) {
            titleView.setTypeface(customTypeface);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // As in the alert view, width is capped at the main layout background's intrinsic width,
        // and height follows the parent's spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
    }

    @Override
    public void cancel() {
    }

    /**
     * Only the dialog reference is dropped; listeners and typed digits stay. O7ParentalGateDialog
     * runs init again whenever it opens.
     */
    @Override
    public void dismiss() {
        dialog = null;
    }

    @Override
    public View getDialogView() {
        return this;
    }

    /**
     * Each call picks new targets, replaces every touch listener and clears the input.
     */
    public void init(Dialog dialog) {
        this.dialog = dialog;
        clearInput();
        clearButton.setEnabled(true);
    
        // nextInt(6) gives 0 to 5, so the string array needs at least six entries. Targets may
        // repeat, for example 3, 3, 0.
        Random random = new Random();
        String[] numbers = getResources().getStringArray(R.array.dialog_parental_numbers);
        
        for (int i=0; i<targetNumbers.length; i++){
            targetNumbers[i] = random.nextInt(6);
        }

        // The text shown is the array entry, while the expected answer is the index itself: a
        // target of 4 is displayed as numbers[4] and matched by a button labelled 4.
        firstShownNumber.setText(numbers[targetNumbers[0]]);
        secondShownNumber.setText(numbers[targetNumbers[1]]);
        thirdShownNumber.setText(numbers[targetNumbers[2]]);
        
        
        setupButtons(buttonsLayout1);
        setupButtons(buttonsLayout2);
        
        // The clear icon ignores taps while disabled, which happens once the third number is
        // entered; init enables it again.
        clearButton.setOnTouchListener(new ButtonOnActionTouchListener() {

            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                if(view.isEnabled()){
                    clearInput();
                }
            }
          
        });
        
        // closeButtonListener is read at release time, so a listener set after init still takes
        // effect. After a completed attempt the field is null and this touch handler is removed.
        closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {
                
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                if (closeButtonListener != null && O7ParentalGateDialogView.this.dialog != null) {
                    closeButtonListener.onCloseButton(O7ParentalGateDialogView.this.dialog);
                }
            }
            
        });
        

        
        initialised = true;
    }


    /**
     * Only direct children that are Buttons are wired; other views, including buttons nested
     * deeper, get no handler. Each button's text must parse as an int.
     */
    private void setupButtons(ViewGroup buttonLayoutGroup) {
        for ( int i = 0; i < buttonLayoutGroup.getChildCount(); i++){
            if(buttonLayoutGroup.getChildAt(i) instanceof Button){
                Button button = (Button) buttonLayoutGroup.getChildAt(i);

                Bitmap viewBitmap = Util.drawableToBitmap(button.getBackground());
                BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), viewBitmap);
                button.setBackgroundDrawable(backgroundDrawable);

                button.setOnTouchListener(new ButtonOnActionTouchListener() {
                    
                    @Override
                    public void onRelease(View view, MotionEvent event) {
                        super.onRelease(view, event);
                        Button button = (Button)view;
                        // Once the third number is in, further taps change nothing.
                        if (thirdInputView.getText() != null && !thirdInputView.getText().equals("")) {
                            return;
                        }
                        String numberString = button.getText().toString();
                        // parseInt throws NumberFormatException if a button label is not a plain
                        // integer.
                        int number =  Integer.parseInt(numberString);                
                        // The clear icon appears with the first digit and stays until the input is
                        // complete or cleared.
                        clearButton.setVisibility(View.VISIBLE);
                        // Slots fill strictly in order: the first empty one among first, second
                        // and third gets the tapped value, so taps 2, 5, 1 fill the slots as 2, 5,
                        // 1.
                        if (firstInputView.getText() == null || firstInputView.getText().equals("")){
                            enteredNumbers[0] = number;
                            firstInputView.setText(""+number);
                        }
                        else if (secondInputView.getText() == null || secondInputView.getText().equals("")){
                            enteredNumbers[1] = number;
                            secondInputView.setText(""+number);
                        }
                        else {
                            if (thirdInputView.getText() == null || thirdInputView.getText().equals("") ){
                                enteredNumbers[2] = number;
                                thirdInputView.setText(""+number);
                            }
                            // All numbers entered: lock the input and evaluate it
                            clearButton.setEnabled(false);
                            clearButton.setVisibility(View.INVISIBLE);
                            // Clearing the listener and the touch handler stops the close icon
                            // from acting while the result is pending. init reattaches the
                            // handler, but a listener must be set again.
                            closeButtonListener = null;
                            closeButton.setClickable(false);
                            closeButton.setOnTouchListener(null);
                            // passed starts true and is ANDed with each slot comparison, so a
                            // single mismatch makes it false. Targets 1, 4, 4 with input 1, 4, 3
                            // give false.
                            passed = true;
                            for (int i=0; i<targetNumbers.length; i++) {
                                passed &= targetNumbers[i] == enteredNumbers[i];
                            }
                            // The result is posted to run 500 ms later; dialog and passed are read
                            // when it runs, not at the time of the tap.
                            postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if(inputFinishedListener != null){
                                        inputFinishedListener.onInputFinished(dialog, passed);
                                    }
                                }
                                
                            }, 500);
                            
                        }
                        
                        
                    }
                });
            

            }           
        }
    }
    

    
    /**
     * Empties the three slots and hides the clear icon. enteredNumbers is left as is, because the
     * slots' text, not that array, decides which slot fills next.
     */
    private void clearInput() {
        clearButton.setVisibility(View.INVISIBLE);
        firstInputView.setText(null);
        secondInputView.setText(null);
        thirdInputView.setText(null);
    }

    
    public OnCloseButtonListener getOnCloseButtonListener() {
        return closeButtonListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener closeButtonListener) {
        this.closeButtonListener = closeButtonListener;
    }


    public void setOnInputFinishedListener(OnInputFinishedListener inputFinishedListener) {
        this.inputFinishedListener = inputFinishedListener;
    }
    
    public interface OnInputFinishedListener {
        public void onInputFinished(Dialog dialog, boolean passed);
    }

    public interface OnCloseButtonListener {
        public void onCloseButton(Dialog dialog);
    }

    /**
     * Returns null if no attempt has been completed yet.
     */
    public Boolean getPassed() {
        return passed;
    }

}
