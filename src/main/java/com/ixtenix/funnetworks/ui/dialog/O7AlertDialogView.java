/*
 * Lays out a themed alert with an optional title, message and icon, up to three text buttons and a
 * close icon, acting as DialogContent for a hosting Dialog. Inflation finds the children, hides
 * every button and clears the title and message. Callers then set text and button listeners and
 * call init with the dialog. init shows only the buttons that have a listener and passes each
 * release to that listener with the stored dialog. dismiss clears the listeners and the dialog
 * reference, so the view needs new listeners and another init before reuse.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;

public class O7AlertDialogView extends RelativeLayout implements DialogContent{

    /**
     * Set true at the end of init and back to false by destroyView.
     */
    boolean initialised = false;

	protected LinearLayout mainLayout;
	protected TextView titleView;
	protected View separatorLine;
    protected TextView messageView;
	protected ImageView messageIcon;
	
	protected Button buttonPositive;
	protected Button buttonNeutral;
	protected Button buttonNegative;
	protected ImageView buttonClose;
	
	private Dialog dialog;
	private OnPositiveButtonListener positiveButtonListener;
    private OnNeutralButtonListener neutralButtonListener;
	private OnNegativeButtonListener negativeButtonListener;
	private OnCloseButtonListener closeButtonListener;
	
    protected Typeface customTypeface;

	/**
	 * Right-hand compound drawable of the title as inflated, kept so setTitle can restore it after
	 * removing it.
	 */
	private Drawable titleDrawable;	
	
	public O7AlertDialogView(Context context) {
		super(context);
	}
	
	public O7AlertDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public O7AlertDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
				
		mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);
		titleView = (TextView) findViewById(R.id.o7DialogTitle);
		messageView = (TextView) findViewById(R.id.o7DialogMessage);
		messageIcon = (ImageView) findViewById(R.id.o7DialogMessageIcon);
		separatorLine = findViewById(R.id.o7DialogSeparatorLine);
		
		buttonPositive = (Button) findViewById(R.id.o7DialogButtonPositive);
		buttonNeutral = (Button) findViewById(R.id.o7DialogButtonNeutral);
		buttonNegative = (Button) findViewById(R.id.o7DialogButtonNegative);
		buttonClose = (ImageView) findViewById(R.id.o7DialogButtonClose);
		
		buttonPositive.setVisibility(GONE);
		// Button labels from the layout are upper-cased once here, so text set later through the
		// button getters is not converted.
		buttonPositive.setText(buttonPositive.getText().toString().toUpperCase());
		
		buttonNeutral.setVisibility(GONE);
		buttonNeutral.setText(buttonNeutral.getText().toString().toUpperCase());
		
		buttonNegative.setVisibility(GONE);
		buttonNegative.setText(buttonNegative.getText().toString().toUpperCase());
		
		buttonClose.setVisibility(GONE);
		
		// Index 2 of getCompoundDrawables is the right-hand drawable; it is null if the layout
		// sets none.
		titleDrawable = titleView.getCompoundDrawables()[2];
		
		// In the layout editor, sample text plus the neutral and close buttons are shown for
		// preview. At run time, title and message start null and are therefore hidden.
		if (isInEditMode()) {
			setTitle("TTitle");
			setMessage("MMessage");
			
			buttonNeutral.setVisibility(VISIBLE);
			
			showButtonClose(true);
		} else {
			setTitle(null);
			setMessage(null);
			
			// The font path is read from a string resource and loaded from assets; if loadTypeface
			// yields null, the default fonts stay.
			customTypeface = Util.loadTypeface(getContext().getString(R.string.O7DialogPathToCustomFont), getContext().getAssets());
		}
		
		// Only the title and buttons get the custom font; the message keeps the layout's typeface.
		// In edit mode customTypeface is never loaded, so this block is skipped.
		if (customTypeface != null) {
		    titleView.setTypeface(customTypeface);
		    buttonPositive.setTypeface(customTypeface);
		    buttonNeutral.setTypeface(customTypeface);
		    buttonNegative.setTypeface(customTypeface);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's width spec is replaced by an AT_MOST limit equal to the main layout
		// background's intrinsic width, so the view is never wider than that background. For a 600
		// px background on a 1080 px wide screen, the view measures at most 600 px. Height uses
		// the spec the parent passed.
		super.onMeasure(MeasureSpec.makeMeasureSpec(mainLayout.getBackground().getIntrinsicWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
	}

	/**
	 * Nothing happens here; clean-up runs when the hosting dialog is dismissed.
	 */
	@Override
	public void cancel() {
	}

	@Override
	public void dismiss(){
		destroyView();
	}

	@Override
	public View getDialogView() {
		return this;
	}
	
	/**
	 * Call after the listeners are set: a listener added later gets no visible button until init
	 * runs again. Buttons without a listener keep the GONE state from inflation.
	 */
	public void init(Dialog dialog) {
		this.dialog = dialog;
		
		if (positiveButtonListener != null) {
			// The current background is drawn into a bitmap and set back as a BitmapDrawable
			// before the touch listener is attached. The neutral and negative branches below do
			// the same.
			Bitmap viewBitmap = Util.drawableToBitmap(buttonPositive.getBackground());
			BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), viewBitmap);
			buttonPositive.setBackgroundDrawable(backgroundDrawable);
			buttonPositive.setOnTouchListener(new ButtonOnActionTouchListener(true) {
				
				@Override
				public void onRelease(View view, MotionEvent event) {
					super.onRelease(view, event);
					// Both fields are checked again at release time because destroyView may have
					// cleared them after this handler was attached; a touch after dismiss calls
					// nothing.
					if (positiveButtonListener != null && O7AlertDialogView.this.dialog != null) {
						positiveButtonListener.onPositiveButton(O7AlertDialogView.this.dialog);
					}
				}
				
			});
			buttonPositive.setVisibility(VISIBLE);
		}
        
        if (neutralButtonListener != null) {
            Bitmap viewBitmap = Util.drawableToBitmap(buttonNeutral.getBackground());
            BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), viewBitmap);
            buttonNeutral.setBackgroundDrawable(backgroundDrawable);
            buttonNeutral.setOnTouchListener(new ButtonOnActionTouchListener(true) {
                
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    if (neutralButtonListener != null && O7AlertDialogView.this.dialog != null) {
                        neutralButtonListener.onNeutralButton(O7AlertDialogView.this.dialog);
                    }
                }
            });
            buttonNeutral.setVisibility(VISIBLE);
        }
		
		if (negativeButtonListener != null) {
			Bitmap viewBitmap = Util.drawableToBitmap(buttonNegative.getBackground());
			BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), viewBitmap);
			buttonNegative.setBackgroundDrawable(backgroundDrawable);
			buttonNegative.setOnTouchListener(new ButtonOnActionTouchListener(true) {
				
				@Override
				public void onRelease(View view, MotionEvent event) {
					super.onRelease(view, event);
					if (negativeButtonListener != null && O7AlertDialogView.this.dialog != null) {
						negativeButtonListener.onNegativeButton(O7AlertDialogView.this.dialog);
					}
				}
				
			});
			buttonNegative.setVisibility(VISIBLE);
		}
		
		if (closeButtonListener != null) {
			// Unlike the three text buttons, the close icon keeps its original background and uses
			// the listener's no-argument constructor.
			buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
				
				@Override
				public void onRelease(View view, MotionEvent event) {
					super.onRelease(view, event);
					if (closeButtonListener != null && O7AlertDialogView.this.dialog != null) {
						closeButtonListener.onCloseButton(O7AlertDialogView.this.dialog);
					}
				}
				
			});
			buttonClose.setVisibility(VISIBLE);
		}
		

        initialised = true;
	}

	
	/**
	 * Drops the listeners and the dialog so the view holds no reference to a dismissed dialog. The
	 * touch handlers stay attached but do nothing until init is called with new listeners. Title,
	 * message and button visibility are left as they are.
	 */
	public void destroyView() {
		positiveButtonListener = null;
        neutralButtonListener = null;
        negativeButtonListener = null;
		closeButtonListener = null;
		dialog = null;
        initialised = false;
	}
	
    public void setTitle(int resid) {
    	setTitle(getResources().getText(resid));
    }

    public void setTitle(CharSequence text) {
    	setTitle(text, false);
    }
    
    /**
     * With drawable true, the saved right-hand title drawable is shown; otherwise all compound
     * drawables are removed. A null text hides the title and its separator line together, while an
     * empty string still shows both.
     */
    public void setTitle(CharSequence text, boolean drawable) {
    	titleView.setText(text);
    	if (!drawable)
    		titleView.setCompoundDrawables(null, null, null, null);
    	else
    		titleView.setCompoundDrawables(null, null, titleDrawable, null);
        
    	if (text != null) {
     	   titleView.setVisibility(VISIBLE);
     	   separatorLine.setVisibility(VISIBLE);
    	}
    	else {
      	   titleView.setVisibility(GONE);
      	   separatorLine.setVisibility(GONE);
    	}
    }
    
    public void setMessage(int resid) {
    	setMessage(getResources().getText(resid));
    }

    /**
     * Null hides the message view; any other text, even an empty one, shows it.
     */
    public void setMessage(CharSequence text) {
        messageView.setText(text);
        
    	if (text != null)
    		messageView.setVisibility(VISIBLE);
    	else
    		messageView.setVisibility(GONE);
    }
    
    /**
     * Looks the name up as a drawable in this package; an unknown name gives 0, which hides the
     * icon.
     */
    public void setIcon(String imageName) {
    	setIcon(getResources().getIdentifier(imageName, "drawable", getContext().getPackageName()));
    }
    
    /**
     * Adds top and bottom padding derived from the image height. The bounds-only decode reads the
     * size without keeping a bitmap, and the height is divided by 2 on screens with density above
     * 1.0, or by 4 otherwise. An 80 px tall image gets 40 px above and below at density 1.5, and
     * 20 px at density 1.0. Resource id 0 hides the icon.
     */
    public void setIcon(int resourceId) {
    	if (resourceId != 0) {
	    	int paddingFactor = 4;
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(getResources(), resourceId, options);        
	        if (getResources().getDisplayMetrics().density > 1.0)
	        	paddingFactor = 2;
	        
	        int topBottomPadding = options.outHeight / paddingFactor;
	    	
	        messageIcon.setImageDrawable(getResources().getDrawable(resourceId));
	        messageIcon.setPadding(0, topBottomPadding, 0, topBottomPadding);
	        messageIcon.setVisibility(VISIBLE);
    	}
    	else {
    		messageIcon.setVisibility(GONE);
    	}    	
    }
    
    /**
     * Same name lookup as setIcon, but the icon's current padding is left unchanged.
     */
    public void setIconWithoutPadding(String imageName) {
    	int resourceId = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
    	if (resourceId != 0) {
	        messageIcon.setImageDrawable(getResources().getDrawable(resourceId));
	        messageIcon.setVisibility(VISIBLE);
    	}
    	else {
    		messageIcon.setVisibility(GONE);
    	}
    }
    
    /**
     * Only toggles visibility. If no close listener was set before init, a shown close icon has no
     * touch handler.
     */
    public void showButtonClose(boolean show) {
    	if (show)
    		buttonClose.setVisibility(VISIBLE);
    	else
    		buttonClose.setVisibility(GONE);
    }

    public OnPositiveButtonListener getOnPositiveButtonListener() {
        return positiveButtonListener;
    }

    public void setOnPositiveButtonListener(
            OnPositiveButtonListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
    }

    public OnNeutralButtonListener getOnNeutralButtonListener() {
        return neutralButtonListener;
    }

    public void setOnNeutralButtonListener(
            OnNeutralButtonListener neutralButtonListener) {
        this.neutralButtonListener = neutralButtonListener;
    }
    
    public OnNegativeButtonListener getOnNegativeButtonListener() {
        return negativeButtonListener;
    }

    public void setOnNegativeButtonListener(
            OnNegativeButtonListener negativeButtonListener) {
        this.negativeButtonListener = negativeButtonListener;
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return closeButtonListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener closeButtonListener) {
        this.closeButtonListener = closeButtonListener;
    }
    
    /**
     * The buttons are exposed for styling, but init still decides which ones are visible.
     */
    public Button getButtonPositive() {
		return buttonPositive;
	}
	
	public Button getButtonNeutral() {
		return buttonNeutral;
	}
	
	public Button getButtonNegative() {
		return buttonNegative;
	}
	
	public interface OnPositiveButtonListener {
		public void onPositiveButton(Dialog dialog);
	}

    public interface OnNeutralButtonListener {
        public void onNeutralButton(Dialog dialog);
    }
	
	public interface OnNegativeButtonListener {
		public void onNegativeButton(Dialog dialog);
	}

	public interface OnCloseButtonListener {
		public void onCloseButton(Dialog dialog);
	}
}
