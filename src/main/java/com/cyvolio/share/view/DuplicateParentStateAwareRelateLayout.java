/*
 * Relative layout that passes its pressed state straight to the children set to duplicate their
 * parent's state.
 */
package com.cyvolio.share.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DuplicateParentStateAwareRelateLayout extends RelativeLayout
{
	
	public DuplicateParentStateAwareRelateLayout(Context context) 
	{
		super(context);
	}
	
	public DuplicateParentStateAwareRelateLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public DuplicateParentStateAwareRelateLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * Skipping super means only children with duplicate parent state enabled get setPressed; all
	 * others keep their own pressed state.
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed)
	{
		for (int i = 0; i < getChildCount(); ++i)
		{
			if (getChildAt(i).isDuplicateParentStateEnabled())
				getChildAt(i).setPressed(pressed);
		}	
	}
}
