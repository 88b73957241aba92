/*
 * Shows a drop-down list of remote devices under an anchor view, built on a PopupWindow whose
 * content is a PopupListView wrapped in a vertical LinearLayout. Callers fill the list with
 * setDevices, set an anchor and call show. Show first calls measureContentHeight, which builds the
 * list on first use and sizes it from the adapter rows and the screen space around the anchor.
 * Once shown, a press held 250 ms inside the popup or a touch scroll reruns show with the input
 * method mode switched off, which can give the popup more room. Dismiss drops the list so the next
 * show rebuilds it; the anchor must be set before show, since sizing and placement both read it.
 */
package com.cyvolio.share.remotedownload;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.share.R;

import java.util.ArrayList;
import java.util.List;

public class DevicesPopupWindow {
    
    /**
     * Passed to showAsDropDown and update as the horizontal offset; nothing in this class assigns
     * it, so it stays 0.
     */
    private int xOffset;
    
    /**
     * Set by measureContentHeight to minus the background's top padding unless ignorePadding is
     * true, which raises the popup by that padding; it is also subtracted in
     * getMaxAvailableHeight.
     */
    private int yOffset;
    
    /**
     * Nothing in this class assigns it, so it stays false and the yOffset adjustment always
     * applies when a background exists.
     */
    private boolean ignorePadding;
    
    public int dropdownBackgroundRes = R.drawable.abs__menu_dropdown_panel_holo_light;
    
    /**
     * Returns the adapter created in the constructor, which reads the shared devices list
     * directly.
     */
    public DeviceAdapter getAdapter() {
        return adapter;
    }

   
    
    /**
     * 列表开始被触摸滚动时执行展开任务。
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        /**
         * When a drag starts while the mode is not yet INPUT_METHOD_NOT_NEEDED and content exists,
         * a pending delayed expand is cancelled and the expand runs at once instead of waiting for
         * its 250 ms delay.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (!isInputMethodNeeded() && popupWindow.getContentView() != null) {
                    handler.removeCallbacks(expandRunnable);
                    expandRunnable.run();
                }
            }
            
        }
                
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }
    
    /**
     * Expands only when the list holds more rows than it currently shows and the shown rows do not
     * exceed maxVisibleChildren. Switching to INPUT_METHOD_NOT_NEEDED makes getMaxAvailableHeight
     * measure down to the full display height instead of the visible frame, so the following show
     * can size the popup taller.
     */
    private class ExpandPopupRunnable implements Runnable {
        @Override
        public void run() {
            if (listView != null && listView.getCount() > listView.getChildCount() 
                    && listView.getChildCount() <= maxVisibleChildren) {
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                show();
            }
        }
    }
    
    /**
     * A down press inside the popup's bounds schedules the expand 250 ms later, and lifting the
     * finger cancels it, so a quick tap does not expand. Returning false leaves the event for the
     * popup's normal handling.
     */
    private class PopupTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (action == MotionEvent.ACTION_DOWN && popupWindow != null && popupWindow.isShowing()
                    && (x >= 0 && x < popupWindow.getWidth() && y >= 0 && y < popupWindow.getHeight())) {
                handler.postDelayed(expandRunnable, 250);
            } else if (action == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(expandRunnable);
            }
            return false;
        }
    }
    
    /**
     * Posted by show to rerun relayoutList on a later pass of the main loop, after showAsDropDown
     * has returned.
     */
    private class LayoutRunnable implements Runnable {
        @Override
        public void run() {
            relayoutList();
        }
    }
    
    /**
     * 高度
     */
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    /**
     * Set in the constructor through setContentWidth to half the screen width capped at 360 px,
     * plus background side padding; for example a 1080 px screen gives 540, capped to 360.
     * WRAP_CONTENT would use the anchor's width and MATCH_PARENT fills.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    /**
     * 视图
     */
    private View anchorView;
    
    /**
     * 弹出框
     */
    private PopupWindow popupWindow;
    
    /**
     * 听器
     */
    private OnItemClickCallback itemClickListener;
    
    private AdapterView.OnItemSelectedListener userItemSelectedListener;
    
    /**
     * Records that setFocusable was called, whatever the value. While false, the list is built to
     * report itself as focused, and show relayouts the list at once and again through the posted
     * runnable.
     */
    private boolean focusableSet;
    
    /**
     * Upper bound on shown rows for the expand to run; MAX_VALUE means no limit.
     */
    private int maxVisibleChildren = Integer.MAX_VALUE;
    /**
     * Shared with DeviceAdapter, which reads it directly; setDevices replaces its contents in
     * place, so the adapter keeps seeing the same list object.
     */
    private List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
    
    private DeviceAdapter adapter;
    
    private Context context;
    
    /**
     * Built by measureContentHeight and set back to null by dismiss; null means the next show
     * builds fresh content.
     */
    private PopupListView listView;  

    private int extraOffset = 0;

    private final ExpandPopupRunnable expandRunnable = new ExpandPopupRunnable();
    
    private final PopupTouchListener touchListener = new PopupTouchListener();
    
    private final ListScrollListener scrollListener = new ListScrollListener();
    
    private final LayoutRunnable layoutRunnable = new LayoutRunnable();
    
    /**
     * Created on the constructing thread, which therefore needs a Looper; it delays or posts the
     * expand and relayout runnables.
     */
    private Handler handler = new Handler();
    
    /**
     * Scratch rect reused by several methods to read the background padding; its values are only
     * meaningful right after a getPadding call.
     */
    private Rect padding = new Rect();

    /**
     * Copies the elements into the existing list, so later additions or removals on the caller's
     * list do not reach the popup. It does not refresh the list view; call updateListAdapter
     * afterwards.
     */
    public void setDevices(List<RemoteDevice> tempDevices) {
        this.devices.clear();
        this.devices.addAll(tempDevices);
    }
    
    
    /**
     * 通知适配器内容变化。
     */
    public void updateListAdapter() {
        // Setting the same adapter again makes the list reread the count and rebuild its rows;
        // before the popup is built nothing is needed, because measureContentHeight sets the
        // adapter when it creates the list.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Starts in INPUT_METHOD_NEEDED mode, which keeps available height within the visible display
     * frame until an expand switches it. setContentWidth runs before setBackgroundDrawable, so the
     * side padding it adds comes from whatever background the PopupWindow had at that moment.
     */
    public DevicesPopupWindow(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        popupWindow = new PopupWindow(context, attrs,defStyle);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        adapter = new DeviceAdapter();
        setContentWidth(Math.min(context.getResources().getDisplayMetrics().widthPixels / 2, 360));
        setBackgroundDrawable(new BitmapDrawable());
    }

    public void setFocusable(boolean focusable) {
        focusableSet = true;
        popupWindow.setFocusable(focusable);
    }
    
    /**
     * 设置背景
     */
    public void setBackgroundDrawable(Drawable d) {
        popupWindow.setBackgroundDrawable(d);
    }
    
    public void setAnchorView(View anchor) {
        this.anchorView = anchor;
    }
    
    /**
     * 设置内容宽度，背景的左右padding会加到宽度上。
     */
    public void setContentWidth(int width) {
        // Example: a content width of 360 with 8 px left and right padding stores 376. A popup
        // already on screen picks this up only on the next show.
        Drawable popupBackground = popupWindow.getBackground();
        if (popupBackground != null) {
            popupBackground.getPadding(padding);
            this.width = padding.left + padding.right + width;
        } else {
            this.width = width;
        }
    }
    
    public void setOnItemClickListener(OnItemClickCallback listener) {
        itemClickListener = listener;
    }
    
    
    /**
     * Two paths: when already showing, update moves and resizes the popup in place; otherwise
     * sizes, layout mode and touch interceptor are set and the popup opens below the anchor.
     */
    public void show() {
        int height = measureContentHeight();
        int widthSpec = 0;
        int heightSpec = 0;
        boolean noInputMethod = isInputMethodNeeded();
        // A WRAP_CONTENT width resolves to the anchor's current width; the update call passes -2,
        // that is WRAP_CONTENT, as its height.
        if (popupWindow.isShowing()) {
            int initialWidth = width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT 
                    : width == ViewGroup.LayoutParams.WRAP_CONTENT ? anchorView.getWidth() : width;
            // For a MATCH_PARENT height, the height layout mode becomes 0 when the mode is
            // INPUT_METHOD_NOT_NEEDED and MATCH_PARENT otherwise.
            if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (noInputMethod) {
                        popupWindow.setWindowLayoutMode(
                                width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 0);
                    } else {
                        popupWindow.setWindowLayoutMode(
                                width == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
            } else if (this.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = this.height;
            }
            popupWindow.setOutsideTouchable(true);
            popupWindow.update(anchorView, xOffset, yOffset, initialWidth, -2);
        } else {
            // A layout-mode spec of 0 makes PopupWindow use the sizes given to setWidth and
            // setHeight, while FILL_PARENT makes that dimension fill.
            if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthSpec = ViewGroup.LayoutParams.FILL_PARENT;
            } else if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                popupWindow.setWidth(anchorView.getWidth());
            } else {
                popupWindow.setWidth(width);
            }
            if (this.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                 heightSpec = ViewGroup.LayoutParams.FILL_PARENT;
            } else if (this.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                 // With the default WRAP_CONTENT height, the popup gets exactly the height
                 // measured above.
                 popupWindow.setHeight(height);
            } else {
                 popupWindow.setHeight(this.height);
            }
            popupWindow.setWindowLayoutMode(widthSpec, heightSpec);
            popupWindow.setOutsideTouchable(true);
            // The interceptor is what starts the press-and-hold expand.
            popupWindow.setTouchInterceptor(touchListener);
            popupWindow.showAsDropDown(anchorView, xOffset, yOffset);
            // Clears any selection so no row shows as selected when the popup opens.
            listView.setSelection(ListView.INVALID_POSITION);
            // Without setFocusable, or when the list is in touch mode, relayout forces touch mode
            // right away; without setFocusable it is repeated after showing through the posted
            // runnable.
            if (!focusableSet || listView.isInTouchMode()) {
                relayoutList();
            }
            if (!focusableSet) {
                handler.post(layoutRunnable);
            }
        }
    }
    
    /**
     * Detaching the content and nulling listView makes the next show build a fresh list; the
     * pending expand is removed so it does not fire after dismissal.
     */
    public void dismiss() {
        popupWindow.dismiss();
        popupWindow.setContentView(null);
        listView = null;
        handler.removeCallbacks(expandRunnable);
    }

    /**
     * Setting touchModeActive makes a list built with focusable true report touch mode, so
     * ListView draws no selection; the item-selected listener clears it again once a row is really
     * selected.
     */
    public void relayoutList() {
        if (listView != null) {
            listView.touchModeActive = true;
            listView.requestLayout();
        }
    }
    
    /**
     * True when the mode is INPUT_METHOD_NOT_NEEDED, which only happens after an expand; it starts
     * false because the constructor sets INPUT_METHOD_NEEDED.
     */
    private boolean isInputMethodNeeded() {
        return popupWindow.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
    }    
    
    /**
     * 计算弹出框内容的高度，必要时先创建列表。
     */
    private int measureContentHeight() {
        ViewGroup contentView;
        // First call after construction or dismiss: builds the list, wires its listeners and wraps
        // it in a vertical LinearLayout that becomes the popup content.
        if (listView == null) {
            Context cx = context;            
            // Passing !focusableSet makes the list claim focus when the caller never called
            // setFocusable, so it behaves as focused even if the popup window itself takes no
            // focus.
            listView = new PopupListView(cx, !focusableSet);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemClickListener != null) {
                        // itemClickListener is read at click time, so it may be set or replaced
                        // after the list is built.
                        itemClickListener.onItemClick2(parent, view, position, id);
                    }
                }
            });
            listView.setFocusable(true);
            listView.setFocusableInTouchMode(true);
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A real selection ends the forced touch mode so the selected row can be
                    // drawn.
                    if (position != ListView.INVALID_POSITION) {
                        PopupListView listView = DevicesPopupWindow.this.listView;
                        if (listView != null) {
                            listView.touchModeActive = false;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            listView.setOnScrollListener(scrollListener);
            if (userItemSelectedListener != null) {
                listView.setOnItemSelectedListener(userItemSelectedListener);
            }
            contentView = listView;                    
            LinearLayout linearLayout = new LinearLayout(cx);
            linearLayout.setOrientation(LinearLayout.VERTICAL);     
            int linearWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            linearLayout.addView(contentView, new LinearLayout.LayoutParams(linearWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1));            
            // A height spec of 0 is UNSPECIFIED with size 0, which makes PopupListView compute its
            // height as row count times first-row height.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), 0);
            popupWindow.setContentView(linearLayout);
        } else {
            // The cast relies on the content being the LinearLayout set in the branch above.
            contentView = (ViewGroup) popupWindow.getContentView();
        }
        int maxHeight = -1;
        int verticalMargin = 0;
        Drawable background = popupWindow.getBackground();
        // Vertical background padding is added to the final height, and unless ignorePadding is
        // set the popup is raised by the top padding.
        if (background != null) {
            background.getPadding(padding);
            verticalMargin = padding.top + padding.bottom;
            if (!ignorePadding) {
                yOffset = -padding.top;
            }
        }
        // Once expanded, room is measured to the bottom of the display rather than the bottom of
        // the visible frame.
        boolean useExpanded = popupWindow.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED;
        maxHeight = getMaxAvailableHeight(anchorView, yOffset, useExpanded);
        int result;
        // Default WRAP_CONTENT path: all rows summed and capped at maxHeight, with background
        // padding added only when the list has height. Example: three 60 px rows, 1 px dividers,
        // no list padding, 500 px available and 16 px of padding give 60+1+60+1+60 = 182, then
        // 198.
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            result = maxHeight;
            result += verticalMargin;
        } else {
            int listHeight = measureListHeight(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, maxHeight - 0, -1);
            result = listHeight;
            if (listHeight > 0) {
                result += 0 + verticalMargin;
            }
        }
        return result;
    }

    /**
     * Returns the larger of the space below and above the anchor, less the background's vertical
     * padding. Example: frame top 50 and bottom 1800, anchor top 300 and height 100, yOffset -8:
     * below is 1800-400+8 = 1408, above is 300-50-8 = 242, so 1408 minus padding is returned.
     */
    private int getMaxAvailableHeight(View anchor, int yOffset, boolean ignoreBottomDecorations) {
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);
        int[] anchorPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        int activityDecorationBottom = displayFrame.bottom;
        int bottomEdge;
        if (ignoreBottomDecorations) {
            bottomEdge = anchor.getContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            bottomEdge = activityDecorationBottom;
        }
        int distanceToBottom = bottomEdge - (anchorPos[1] + anchor.getHeight()) - yOffset;
        int distanceToTop = anchorPos[1] - displayFrame.top + yOffset;
        int returnedHeight = Math.max(distanceToBottom, distanceToTop);
        if (popupWindow.getBackground() != null) {
            popupWindow.getBackground().getPadding(padding);
            returnedHeight -= padding.top+padding.bottom;
        }
        return returnedHeight;
    }
    
    /**
    * 
    * @return measured height of the list
    */
   private int measureListHeight(int widthSpec, int startIndex, int endIndex, int maxHeight, int disallowPartialChildPosition) {
       // Inflates a new view for each row from startIndex to endIndex, where MATCH_PARENT (-1)
       // means the last row, measures it and adds a divider before every row after the first. With
       // no adapter, or an empty one, the result is just the list padding.
       final int paddingTop = listView.getListPaddingTop();
       final int paddingBottom = listView.getListPaddingBottom();      
       ListAdapter adapter = this.adapter;
       if (adapter == null) {
           return paddingTop + paddingBottom;
       }
       int returnedHeight = paddingTop + paddingBottom;
       // The divider counts only when both a drawable and a positive height exist; the constructor
       // of PopupListView sets both, giving 1 px.
       final int dividerHeight = ((listView.getDividerHeight() > 0) && (listView.getDivider() != null)) ? listView.getDividerHeight() : 0;
       int prevHeightWithoutPartialChild = 0;       
       if (endIndex == ViewGroup.LayoutParams.MATCH_PARENT) {
           endIndex = adapter.getCount() - 1;
       }
       for (int i = startIndex; i <= endIndex; ++i) {
           View child = adapter.getView(i, null, listView);                        
           // PopupListView sets the cache color hint to 0, so this is skipped for lists built
           // here.
           if(listView.getCacheColorHint() != 0) {
               child.setDrawingCacheBackgroundColor(listView.getCacheColorHint());
           }                
           measureChild(child, i, widthSpec);                
           if (i > 0) {
               returnedHeight += dividerHeight;
           }                
           returnedHeight += child.getMeasuredHeight();                
           // Stops at the first row that reaches maxHeight. With disallowPartialChildPosition of
           // -1, as passed here, that returns maxHeight; with a position of 0 or more and an
           // overflow past it, the height up to the last whole row is returned instead of a
           // cut-off row.
           if (returnedHeight >= maxHeight) {
               return (disallowPartialChildPosition >= 0) && 
                       (i > disallowPartialChildPosition) &&
                       (prevHeightWithoutPartialChild > 0) && 
                       (returnedHeight != maxHeight) ? 
                               prevHeightWithoutPartialChild : maxHeight;
           }
           if ((disallowPartialChildPosition >= 0) && (i >= disallowPartialChildPosition)) {
               prevHeightWithoutPartialChild = returnedHeight;
           }
       }
       return returnedHeight;
   }
   
   private void measureChild(View child, int position, int widthSpec) {        
       // Rows without layout params get MATCH_PARENT width and WRAP_CONTENT height. A positive
       // fixed height is measured EXACTLY; any other height is UNSPECIFIED so the row takes its
       // natural height, and the caller's widthSpec of 0 leaves width unconstrained.
       AbsListView.LayoutParams p = (AbsListView.LayoutParams) child.getLayoutParams();
       if (p == null) {
          p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
          child.setLayoutParams(p);
       }
       int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,listView.getPaddingLeft() + listView.getPaddingRight(), p.width);
       int lpHeight = p.height;
       child.measure(childWidthSpec, lpHeight > 0 ? 
               View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY): View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
   }    

   /**
    * Receives row clicks forwarded by the list's own click listener.
    */
   public interface OnItemClickCallback {
        void onItemClick2(AdapterView<?> parent, View view, int position, long id);
   }
   
   /**
    * Positions and ids are indices into the outer devices list, which is read live on every call.
    */
   protected class DeviceAdapter extends BaseAdapter {		

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return getDevice(position);
		}

		public RemoteDevice getDevice(int position) {
			return devices.get(position);
		}

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflating against the parent without attaching applies the layout's own params;
				// the holder caches both child views so recycled rows skip the lookups.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.abs_popup_menu_device_item_layout, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.titleView = (TextView) convertView.findViewById(R.id.abs__title);
				holder.iconView = (ImageView) convertView.findViewById(R.id.deviceIcon);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			RemoteDevice device = devices.get(position);
			holder.titleView.setText(device.name);
			// Type 1 gets the PC icons; every other type, including 2 and 5, gets the router
			// icons, each picked by the online flag.
			switch (device.type) {
				case 1:
					if (device.online) {
						holder.iconView.setImageResource(R.drawable.device_pc_online);
					} else {
						holder.iconView.setImageResource(R.drawable.device_pc_offline);
					}
					break;
				case 2:
				case 5:
					if (device.online) {
						holder.iconView.setImageResource(R.drawable.device_router_online);
					} else {
						holder.iconView.setImageResource(R.drawable.device_router_offline);
					}
					break;
				default:
					if (device.online) {
						holder.iconView.setImageResource(R.drawable.device_router_online);
					} else {
						holder.iconView.setImageResource(R.drawable.device_router_offline);
					}
			}
			// 最后一项用作"添加设备"入口
			if (position == devices.size() - 1) {
				// Whatever device sits last in the list appears only as this entry, with its name
				// replaced and its icon hidden.
				holder.titleView.setText("添加设备");
				holder.iconView.setVisibility(View.GONE);
			} else {
				// Recycled views may come from the last row, so the icon must be made visible
				// again here.
				holder.iconView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private final class ViewHolder {
			public TextView titleView;
			public ImageView iconView;
		}

	}
   
	/**
	 * When built with focusable true, claims window focus and focus at all times and reports touch
	 * mode while touchModeActive is set; with false it defers to ListView.
	 */
	private static class PopupListView extends ListView {

		/**
		 * Set by relayoutList and cleared by the item-selected listener once a row is selected.
		 */
		private boolean touchModeActive;

		private boolean focusable;

		public PopupListView(Context context, boolean focusable) {
			super(context);
			this.focusable = focusable;
			setBackgroundResource(R.drawable.abs__menu_dropdown_panel_holo_light);
			setDivider(new ColorDrawable(0xdbdbdb));
			setDividerHeight(1);
			// A zero hint makes measureListHeight skip setting a drawing cache background on its
			// measured rows.
			setCacheColorHint(0);
		}

		@Override
		public boolean isInTouchMode() {
			return (focusable && touchModeActive) || super.isInTouchMode();
		}

		@Override
		public boolean hasWindowFocus() {
			return focusable || super.hasWindowFocus();
		}

		@Override
		public boolean isFocused() {
			return focusable || super.isFocused();
		}

		@Override
		public boolean hasFocus() {
			return focusable || super.hasFocus();
		}

		/**
		 * Under an UNSPECIFIED height, ListView measures just its first row plus list padding and
		 * two fading edges. Removing those leaves one row height, which is multiplied by the item
		 * count. For example, a 60 px row and 4 items with no padding give 240. Dividers are not
		 * counted, and a bounded height spec caps the result.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			// 获得当前ListView的实际高度，然后减去它的padding
			// 因为有getVerticalFadingEdgeLength()的存在，所以系数为2
			int measureHeight = getMeasuredHeight()
					- (getListPaddingTop() + getListPaddingBottom() + 2 * getVerticalFadingEdgeLength());
			int padding = getListPaddingTop() + getListPaddingBottom();

			// 每一项都按第一项的高度计算
			int itemHeight = measureHeight;
			int height = itemHeight * getCount() + padding;
			// A bounded height, such as the popup's, caps the list so its lower rows scroll.
			if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
				height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}

	}	   
   
}
