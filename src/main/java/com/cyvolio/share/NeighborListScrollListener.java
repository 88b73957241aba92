/*
 * Shows or hides the task list's loading footer when the user stops at the last row, and hands the
 * first visible row to the list. While the fragment's callbackLevel is at the first or second
 * stage the footer is added; at the overdue or final stage it is removed.
 */
package com.cyvolio.share;

import android.widget.AbsListView;

class NeighborListScrollListener implements AbsListView.OnScrollListener {
    final LixianFragment fragment;

    NeighborListScrollListener(LixianFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState) {
            // State 0 is AbsListView's idle state, so nothing happens while the list is still
            // scrolling or flinging.
            case 0:{
                int count = view.getCount();
                if(view.getLastVisiblePosition() == count - 1) {
                    switch(this.fragment.callbackLevel) {
                        case FIRST_CALLBACK:
                        case SECOND_CALLBACK:{
                            this.fragment.logger2.debug("onScrollStateChanged call_back_level=" + String.valueOf(this.fragment.callbackLevel));
                            // The footer is added only when the list has none, so repeated stops
                            // at the end add it once.
                            if(this.fragment.listView.getFooterViewsCount() == 0) {
                                this.fragment.listView.addFooterView(this.fragment.taskFooterView);
                            }

                            this.fragment.lixianAdapter.notifyDataSetChanged();
                            break;
                        }
                        case OVERDUE_CALLBACK:
                        case FINAL_CALLBACK:{
                            this.fragment.logger2.debug("onScrollStateChanged call_back_level=" + String.valueOf(this.fragment.callbackLevel));
                            this.fragment.listView.removeFooterView(this.fragment.taskFooterView);
                            this.fragment.lixianAdapter.notifyDataSetChanged();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.fragment.listView.setFirstVisibleItem(firstVisibleItem);
    }
}
