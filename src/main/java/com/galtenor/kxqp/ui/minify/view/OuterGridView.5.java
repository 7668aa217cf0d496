package com.galtenor.kxqp.ui.minify.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.ui.AliWebViewActivity;
import com.galtenor.kxqp.ui.PayWebViewActivity;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 外层的Grid
 */

public class OuterGridView extends MoveGradleView
  implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener
{
	Context context;
	private int columnCount;
	private WindowManager.LayoutParams dragLayoutParams;
	private Bitmap dragBitmap;
	private WindowManager windowManager;
	private SharedPreferences prefs;
	private InnerCellView innerCellView; //Inner Grid
	private ImageView dragImageView;
	private int dragPosition; //開始拖拽的位置
	/**
	 * 開始拖拽時手指在被拖拽項內的偏移
	 * dragOffsetX: Y 方向
	 * dragOffsetX2: X 方向
	 */
	private int dragOffsetX;
	private int dragOffsetX2;
	private int dragOffsetAdjust;
	private int dragFromPosition;
	private int dragStartY;
	private String animationTag;
	private Animation dragAnimation;
	private int dragWidth;
	private int dragHeight;
	private int downX;
	private int downY;
	private int lastX;
	private int lastY;
	private int dragX;
	private int dragY;
	private int pressedPosition;
	private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();

	/**
	 *  各種文件夾
	 */
	private ArrayList<FolderInfo> adapterList = new ArrayList<>();

	private ArrayList<Set> setList = new ArrayList<>();
	private String packageName = null;
	private int column = 0;
	private int headerOffset = 0;
	private GridAdapter adapter;
	private boolean debugEnabled = true;
	private int dragSlop = 0;
	private boolean cancelOnMove = false;
	private GridView gridView = null;

	private boolean hasHeader = false;
	private boolean showPrivacySpace = false;
	private boolean showMultiIcon = false;
	public int displayMode = 0;
	List<GaltenorAppInfo> appList = new ArrayList<>();

	private ArrayList<GaltenorAppInfo> extraAppList2 = new ArrayList<>();

	private long longPressDelay = 800L;
	private boolean pendingStop;
	private boolean dragging = false;
	private View dragSourceView = null;
	private GaltenorAppInfo dragApp = null;
	private boolean isAutoScrolling = false;
	private int moveDirection = 0;
	private boolean dragEnded = false;
	private int downTouchX;
	private int downTouchY;

  	public View getItemView(int paramPosition) {
  		if (this.adapter != null) {
	      int i = this.adapter.findPositionById(paramPosition);
	      // A negative result means the id is not in the adapter, so there is no view to return.
	      if (i >= 0) {
	        return getChildAt(i);
	      }
    	}
    	return null;
  	}

  	public boolean setInnerCellShown(boolean paramBoolean) {
  		// Returns whether an inner cell was open. True closes it with an animation; false removes
  		// it at once.
  		if (this.innerCellView != null) {
    		if (paramBoolean) {
    			this.innerCellView.closeWithAnimation();
    		} else {
        		removeInnerCell();
      		}
      		return true;
    	}
    	return false;	
	}

  	private void removeInnerCell()
	{
    if (this.innerCellView != null)
    {
      // 8 is View.GONE and 16908290 is android.R.id.content, the activity content frame the inner
      // cell was added to.
      this.innerCellView.setVisibility(8);
      ViewGroup viewGroup = (ViewGroup)((Activity)this.context).getWindow().getDecorView();
      viewGroup = (ViewGroup)viewGroup.findViewById(16908290);
      viewGroup.removeView(this.innerCellView);
      this.innerCellView = null;
    }
  }

	/**
	* 取消等待中的拖拽
	*/
  	public void cancelPendingDrag() {
		// Removing dropRunnable keeps a long-press that has not fired yet from starting a drag.
		if (this.messageHandler != null) {
			this.messageHandler.removeCallbacks(this.dropRunnable);
			if (this.dragImageView != null) {
				stopDrag();
			}
		}
  	}

  	public void finishDrag() {
    // dragEnded keeps a drag already stopped from being stopped a second time.
    if (this.dragImageView != null && !dragEnded)
    {
      stopDrag();
      this.dragging = false;
    }
    if (this.innerCellView != null) {
      this.innerCellView.onDragFinished();
    }
  }

  	@Override
  	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent)
	{
    switch (paramMotionEvent.getAction())
    {
    default:
    	break;
    case 0:
      resetTouchState();
      this.downX = ((int)paramMotionEvent.getX());
      this.downY = ((int)paramMotionEvent.getY());
      this.downTouchX = getScreenX(paramMotionEvent);
      this.downTouchY = getScreenY(paramMotionEvent);
      this.dragStartY = this.downTouchY;
      this.pressedPosition = pointToPosition(this.downX, this.downY);

      boolean multi = false;
      GaltenorAppInfo app = null;
	      if (this.hasHeader || this.showPrivacySpace) {
		      if (this.appList.size() > this.pressedPosition && this.pressedPosition >= 0) {
		        app = (GaltenorAppInfo) this.appList.get(this.pressedPosition);
		        // 特殊图标的uid
		        if (app.getUid() == -2147483644 || app.getUid() == -2147483647 || app.getUid() == -2147483643 || app.getUid() == -2147483641) {
		          multi = true;
		        }
      		}
      	}
      boolean isDraggable = isDraggablePosition(this.pressedPosition);

      if ((this.pressedPosition != -1) && (isDraggable || multi)){

        // Child indexes are relative to the first visible position, not the adapter position.
        this.dragSourceView = getChildAt(this.pressedPosition - getFirstVisiblePosition());
        if (this.dragSourceView == null) {
          return super.dispatchTouchEvent(paramMotionEvent);
        }
        this.dragApp = null;
        // By operator precedence this reads (app != null && uid < 0) || mode check, so the
        // long-press timer is armed only for negative-uid apps or in that mode. Otherwise
        // dropRunnable never fires from this press.
        if (app != null && app.getUid() < 0 || AppConfig.currentMode == -2147483640) {
	        this.messageHandler.removeCallbacks(this.dropRunnable);
	        this.messageHandler.postDelayed(this.dropRunnable, this.longPressDelay);
		}
        this.dragWidth = (this.dragSourceView.getRight() - this.dragSourceView.getLeft());
        this.dragHeight = (this.dragSourceView.getBottom() - this.dragSourceView.getTop());
        // Despite its name, dragOffsetX is the vertical offset of the finger inside the pressed
        // cell, and dragOffsetX2 is the horizontal one.
        this.dragOffsetX = (this.downY - this.dragSourceView.getTop());
        this.dragOffsetX2 = (this.downX - this.dragSourceView.getLeft());
        this.dragSourceView.destroyDrawingCache();
        this.dragSourceView.setDrawingCacheEnabled(true);
        this.dragSourceView.buildDrawingCache();
        // The bitmap is copied before the drawing cache is disabled, because disabling the cache
        // may release the cached bitmap.
        this.dragBitmap = Bitmap.createBitmap(this.dragSourceView.getDrawingCache());
        this.dragSourceView.setDrawingCacheEnabled(false);
      }
    	break;
  	    case 1:
  	    case 3:
  	      this.messageHandler.removeCallbacks(this.dropRunnable);
  	      this.messageHandler.removeCallbacks(this.autoScrollRunnable);
  	      if (this.dragSourceView == null) {
  	        return super.dispatchTouchEvent(paramMotionEvent);
  	      }
  	      // If the roof controller refuses the listener, the drag stops at once. If a reorder
  	      // animation is still running, the stop is deferred through pendingStop, and
  	      // onAnimationEnd finishes it.
  	      if (!MinifyRoofController.getInstance().registerRoofListener(this))
  	      {
  	        stopDrag();
  	      }
  	      else if (isAutoScrolling) {
  	        pendingStop = true;
  	      }else
	      {
	        animateReorder(downX,downY);
	      }

  	      this.gridView.requestDisallowInterceptTouchEvent(false);
  	      if (this.dragging) {
  	        this.dragging = false; 
  	        // The up event is consumed while dragging so the cell under the finger does not also
  	        // see a click.
  	        return true;
  	      }
    	break;
      case 2:
          if (this.dragSourceView == null) {
              return super.dispatchTouchEvent(paramMotionEvent);
            }
            this.lastX = ((int)paramMotionEvent.getX());
            this.lastY = ((int)paramMotionEvent.getY());
            // Moving off the source cell before the drag has started cancels the pending
            // long-press and lets the grid handle the gesture normally.
            if (!isPointInView(this.dragSourceView, this.lastX, this.lastY) && !dragging) {
              this.messageHandler.removeCallbacks(this.dropRunnable);
              return super.dispatchTouchEvent(paramMotionEvent);
            }
            if ((this.cancelOnMove) && (this.dragging))
            {
              this.messageHandler.removeCallbacks(this.dropRunnable);
              this.messageHandler.removeCallbacks(this.autoScrollRunnable);
              stopDrag();
            }
            else
            {
              this.dragX = getScreenX(paramMotionEvent);
              this.dragY = getScreenY(paramMotionEvent);
              // The image only follows the finger once it has moved more than dragSlop from the
              // down point and the drag is active.
              if (((Math.abs(this.lastX - this.downX) > this.dragSlop) || (Math.abs(this.lastY - this.downY) > this.dragSlop)) && this.dragging)
              {
                if (this.dragY - this.dragStartY > 0) {
                  this.moveDirection = 1;
                }
                else {
                  this.moveDirection = -1;
                }
                updateDragImage();
                // The y passed on is the top of the dragged image, not the finger position.
                MinifyRoofController.getInstance().handleMove(this.dragX, this.dragY - this.dragOffsetX);
                // Returning false keeps this move from reaching the children or the grid's own
                // scrolling.
                return false;
              }
            }
          break;
    }
    return super.dispatchTouchEvent(paramMotionEvent);
  }

  	private void showDragImage(Bitmap paramBitmap, int paramInt1, int paramInt2)
	{
		logDebug("bitmap " + paramBitmap);
		this.dragLayoutParams = null;
		this.dragLayoutParams = new WindowManager.LayoutParams();
		// -3 is PixelFormat.TRANSLUCENT and 51 is Gravity.TOP | Gravity.LEFT, so x and y are
		// screen offsets of the image's top-left corner.
		this.dragLayoutParams.format = -3;
		this.dragLayoutParams.gravity = 51;
		this.dragLayoutParams.x = (paramInt1 - this.dragOffsetX2);
		this.dragLayoutParams.y = (paramInt2 - this.dragOffsetX);
		this.dragLayoutParams.width = -2;
		this.dragLayoutParams.height = -2;
		// 1048 is FLAG_FULLSCREEN | FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE, so the floating image
		// never takes touches away from this view.
		this.dragLayoutParams.flags = 1048;
		this.dragImageView = new ImageView(getContext());
		this.dragImageView.setImageBitmap(paramBitmap);
		this.dragImageView.setSystemUiVisibility(1024);
		this.windowManager.addView(this.dragImageView, this.dragLayoutParams);
	}

  	private void removeDragImage()
  {
    logDebug("removeDragImage  mDragImageView : " + this.dragImageView);
    if (this.dragImageView != null)
    {
      this.windowManager.removeView(this.dragImageView);
      this.dragImageView = null;
      if (this.adapter != null) {
        this.adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * 移动圖片
   */
  	private void updateDragImage()
  {
    if (this.dragImageView == null) {
      return;
    }
    this.dragLayoutParams.x = (this.dragX - this.dragOffsetX2);
    this.dragLayoutParams.y = (this.dragY - this.dragOffsetX - this.dragOffsetAdjust);
    this.windowManager.updateViewLayout(this.dragImageView, this.dragLayoutParams);

    if (!isAutoScrolling) {
		animateReorder(lastX, lastY);
	}
	messageHandler.post(autoScrollRunnable);
  }

  	private void animateReorder(int paramInt1, int paramInt2)
  {
    final int i = pointToPosition(paramInt1, paramInt2);
    //不可拖拽的位置 直接return
    boolean isDraggable = isDraggablePosition(i);

    if ((i == this.dragPosition)||(i == -1) || !isDraggable) {
      return;
    }

    final int tempPosition = this.dragPosition;
    this.dragFromPosition = i;
    getChildAt(this.dragFromPosition - getFirstVisiblePosition());
    final View itemView = getChildAt(tempPosition - getFirstVisiblePosition());
    int offset = 0;
    float translateX = 0.0f; float translateY = 0.0f;
    float moveToX = 1.0f; float moveToY = 0.0f;

    offset = this.dragFromPosition - tempPosition;
    if (offset == 0) {
      return;
    }

    // With TranslateAnimation in RELATIVE_TO_SELF units, 1.0 means one cell's own width or height.
    float itemWidth = (float)dragWidth / dragWidth;
    float itemHeight = (float)dragHeight / dragHeight;

    // Each cell between the drop target and the drag origin shifts one slot toward the origin. A
    // cell that crosses a row boundary jumps to the other end of the neighbouring row instead.
    for (int j = 1; j <= Math.abs(offset); j++) {
      int step;

      if (offset > 0) {
        // The first check tests whether the step stays in the origin's row. Note the else-if
        // branch below can still apply when it does not.
        if ((tempPosition + j) / this.columnCount == tempPosition / this.columnCount) {
          translateX = -itemWidth;
          if (moveToY != 0.0f) {
            translateY = 0.0f;
          } else {
            moveToX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        } else if ((tempPosition + j) % this.columnCount == 0) {
          // A cell at the start of a row moves to the end of the row above. With columnCount 4 it
          // moves 3 widths right and one height up.
          translateX = itemWidth * (this.columnCount - 1);
          translateY = -itemHeight;
          moveToX = 0.0f;
          moveToY = itemHeight;
        } else {
          translateX = -itemWidth;
          if (moveToY != 0.0f) {
            translateY = 0.0f;
          } else {
            moveToX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        }
        if ((j == 2) && (offset == j)) {
          moveToX = -1.0f;
          moveToY = itemHeight;   
        }
        step = j;
      } else {
        step = -j;

        if (tempPosition / this.columnCount == (tempPosition + step) / this.columnCount) {
          if (moveToY != 0.0f) {
            translateX = itemWidth;
            translateY = 0.0f;
          } else {
            moveToX = -itemWidth;
            translateX = itemWidth;
            translateY = 0.0f;
            moveToY = 0.0f;
          }
        } else if ((tempPosition + step + 1) % this.columnCount == 0) {
          translateX = -itemWidth * (this.columnCount - 1);
          moveToY = -itemHeight;
          moveToX = 0.0f;
          translateY = itemHeight;
        } else if (moveToY != 0.0f) {
          translateX = itemWidth;
          translateY = 0.0f;
        } else {
          moveToX = -itemWidth;
          translateX = itemWidth;
          translateY = 0.0f;
          moveToY = 0.0f;
        }

        if ((step == -2) && (offset == step)) {
          moveToY = -itemHeight;   
          moveToX = 1.0f;
        }

      }

      int ii = tempPosition + step;
      final ViewGroup targetView = (ViewGroup)getChildAt(ii - getFirstVisiblePosition());
      if (targetView == null) {
        return;
      }
      final ViewGroup dragView = (ViewGroup)getChildAt(tempPosition - getFirstVisiblePosition());

      Animation an = createTranslateAnimation(translateX, translateY);

      an.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationEnd(Animation paramAnonymousAnimation) {
          if (targetView == null) {
            return;
          }
          targetView.clearAnimation();

          // Only the tagged animation commits the move. The others just clear their own
          // translation.
          if (paramAnonymousAnimation.toString().equalsIgnoreCase(animationTag))
          {
            if (dragView != null) {
              dragView.clearAnimation();
            }
            logDebug("tempPosition  " + dragFromPosition + "  mDragPosition  " + tempPosition + "   isMoving:" + isAutoScrolling);
            // The adapter is reordered before dragPosition advances, so the next reorder starts
            // from the new slot.
            adapter.moveItem(dragFromPosition, tempPosition);
            isAutoScrolling = false;
            dragPosition = dragFromPosition;

            if (itemView != null) {
              itemView.setVisibility(0);
              itemView.setAlpha(1.0F);
            }
            boolean b = dragEnded;
            for (int j = 0; j < getChildCount(); j++) {
              View childAt = getChildAt(j);
              if (childAt != null) {
                childAt.clearAnimation();
              }
            }
            // The finger was lifted during the animation, so one more reorder runs toward the down
            // point and the notify is skipped this time.
            if (pendingStop) {
              animateReorder(downX, downY);
              pendingStop = false;
              return;
            }

            adapter.notifyDataSetChanged();
          }
        }

        public void onAnimationRepeat(Animation paramAnonymousAnimation) {}

        public void onAnimationStart(Animation paramAnonymousAnimation) {
          isAutoScrolling = true;

          if (paramAnonymousAnimation.toString().equalsIgnoreCase(animationTag)) {
            if ((OuterGridView.this.dragAnimation != null) && (dragView != null)) {
              // The dragged cell's animation reuses this listener. Its toString differs from the
              // tag, so its end only clears its own translation.
              OuterGridView.this.dragAnimation.setAnimationListener(this);
              dragView.startAnimation(OuterGridView.this.dragAnimation);
            }
          }
        } 
      });
      targetView.startAnimation(an);

      // Only the animation on the drop-target cell is tagged. Its start launches the dragged
      // cell's move and its end commits the reorder.
      if (ii == this.dragFromPosition) {
        this.animationTag = targetView.getAnimation().toString();
        this.dragAnimation = createTranslateAnimation(moveToX, moveToY);
      }
    }
  }

  	public Animation createTranslateAnimation(float paramFloat1, float paramFloat2)
  {
    // Type 1 is Animation.RELATIVE_TO_SELF. fillAfter keeps each cell at its shifted place until
    // clearAnimation is called in onAnimationEnd.
    TranslateAnimation translate = new TranslateAnimation(1, 0.0f, 1, paramFloat1, 1, 0.0f, 1, paramFloat2);
    translate.setFillAfter(true);
    translate.setDuration(300L);
    return translate;
  }

  	private void stopDrag()
  {
    DebugLog.log("OuterGridView", "onStopDrag: ");
    MinifyRoofController.getInstance().setState(context, 4);
    // The cell made visible again is the last drop target, which is where the dragged item ended
    // up.
    View localView = getChildAt(this.dragFromPosition - getFirstVisiblePosition());
    if (localView != null)
    {
      localView.setVisibility(View.VISIBLE);
      localView.setAlpha(1.0F);
		dragEnded = true;
    }
    removeDragImage();
    this.dragSourceView = null;
  }

  	private boolean isDraggablePosition(int paramInt)
  {
    return isPositionMovable(paramInt, true);
  }

  	/**
  	 * Movable slots lie after the fixed leading slots (header, multi icon and privacy space, one
  	 * each) and, when paramBoolean is set, before the trailing extra apps. For example, with a
  	 * header and privacy space, 10 apps and 2 extras, only positions 2 to 7 are movable.
  	 */
  	private boolean isPositionMovable(int paramInt, boolean paramBoolean)
	{
		if ((this.groupedApps == null) || (this.adapter == null)) {
			return false;
		}
		int appListSize = this.appList.size();

		//排除末尾的额外列表
		if ((this.extraAppList2 != null) && (this.extraAppList2.size() > 0) && paramBoolean) {
			appListSize -= this.extraAppList2.size();
		}
		int rs;
		if (this.hasHeader) {
			rs = 1;
		} else {
			rs = 0;
		}
		if (this.showMultiIcon) {
			rs++;
		}

		if (this.showPrivacySpace) {
			rs++;
		}
		if ((paramInt >= rs) && (paramInt < appListSize)) {
			return true;
		}
		return false;
	}

  	private boolean isPointInView(View paramView, int paramInt1, int paramInt2)
	{
		int left = paramView.getLeft();
		int top = paramView.getTop();

		if ((paramInt1 >= left) && (paramInt1 <= left + paramView.getWidth()) && (paramInt2 >= top) && (paramInt2 <= top + paramView.getHeight())) {
			return true;
		}
		return false;
	}

	private void logDebug(String str) {
		if (this.debugEnabled) {
			DebugLog.log("OuterGridView", " MSG:  " + str);
		}
	}

  /**
   * 检查AppList是否有改动
   */
	private boolean hasAppListChanged() {
		// The list counts as changed when the folder count differs or any folder's uid has no
		// group.
		if (groupedApps.size() != adapterList.size()) {
			return true;
		}
		for (int i = 0; i < adapterList.size(); i++) {
			FolderInfo folder = adapterList.get(i);
			if (folder == null) {
				return true;
			}
			if (groupedApps.get(folder.getUid()) == null) {
				return true;
			}
		}
		return false;
	}

  	public void setPosition(int paramInt)
  {
    setPositionAnimated(paramInt, false);
  }

  public void setPositionAnimated(int paramInt, boolean paramBoolean)
  {
    setPositionWith(paramInt, paramBoolean, true);
  }

  public void setPositionWith(int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    this.displayMode = paramInt;
    if (paramBoolean1) {
      refreshList(paramBoolean2);
    }
  }

	/**
	 *  根據本地保存的順序
	 *  排好Applist 的順序
	 */

	private synchronized void sortAppsBySavedOrder() {
		if (appList.size() == 0) {
			return;
		}

		String orderString = PrefsHelper.getString(context, "app_position", "app_position_string", "");
		if (TextUtils.isEmpty(orderString)) {
			return;
		}
		final List<String> order = Arrays.asList(orderString.split(";"));
		if ((order == null) || (order.size() == 0)) {
			return;
		}

		// 按保存的顺序排序，都未保存的按uid排序
		Collections.sort(appList, new Comparator<Object>() {
			public int compare(Object object1, Object object2) {
				GaltenorAppInfo app1 = (GaltenorAppInfo) object1;
				GaltenorAppInfo app2 = (GaltenorAppInfo) object2;
				String str2 = app2.getAppPackageName();
				if (str2 == null) {
					return -1;
				}
				String str1 = app1.getAppPackageName();
				if (str1 == null) {
					return 1;
				}

				int i1 = order.indexOf(str1 + "_" + app1.getUid());
				int i2 = order.indexOf(str2 + "_" + app2.getUid());

				if ((i1 == -1) && (i2 == -1)) {
					return app1.getUid() - app2.getUid();
				}
				if ((i1 != -1) && (i2 == -1)) {
					return -1;
				}

				if ((i1 == -1) && (i2 != -1)) {
					return 1;
				}

				return i1 - i2;
			}
		});
		// Writing the sorted order back adds the unsaved apps to the stored string in their new
		// places.
		saveAppOrder();
	}

	private interface ViewClickCallback {
		void onViewClick(View paramView);
	}

	private class AppViewHolder {
		ImageView appIcon;
		TextView nameText;
		ImageView cornerIcon;
		ImageView arrowView;
		ImageView guardFree;
		ImageView freeGuardFlash;
		ImageView badgeImage;
		RelativeLayout clickArea;
	}

	private class CompactViewHolder {
		PreviewImageView previewImage;
		ImageView hintPoint;
		RelativeLayout itemLayout;
		TextView titleText;
		ImageView badgeImage;
	}

	private class FolderViewHolder {
		ImageView appIcon;
		TextView appName;
		ImageView deleteIcon;
		ImageView flagIcon;
		LinearLayout rootLayout;
		FrameLayout frame;
	}

	private class PreviewViewHolder {
		PreviewImageView previewImage;
		TextView titleText;
		ImageView cornerIcon;
		RelativeLayout root;
		FrameLayout frame;
		ImageView badgeIcon;
		ImageView badgeView;
		TextView subtitleText;
	}

	public static void saveAppPosition(Context paramContext, String pakName, int pos)
	{
		DebugLog.log("OuterGridView", "saveLocalAppToSP " + pos);
		String str= PrefsHelper.getString(paramContext, "app_position", "app_position_string", "");
		DebugLog.log("OuterGridView", "pakNameString=" + str);
		DebugLog.log("OuterGridView", "pgkName=" + pakName);
		String[] splitStr= str.split(";");

		List<String> allPackages= new ArrayList();
		if (splitStr != null) {
			for (int i = 0; i < splitStr.length; i++) {
				allPackages.add(splitStr[i]);
			}
		}

		// pos must lie within 0 and the current entry count, or add throws. A name already present
		// leaves the stored order unchanged.
		if (allPackages.contains(pakName)) {
			// exist
		} else {
			DebugLog.log("OuterGridView", "saveLocalAppToSP: position = " + pos + ", pkgName = " + pakName);
			allPackages.add(pos, pakName);

			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < allPackages.size(); i++) {
				sb.append((String) allPackages.get(i));
				if (i < allPackages.size() - 1) {
					sb.append(";");
				}
			}
			DebugLog.log("OuterGridView", "saveLocalAppToSP: sb = " + sb.toString());
			PrefsHelper.putString(paramContext, "app_position", "app_position_string", sb.toString());
		}
	}

	private void saveAppOrder() {
		StringBuilder localStringBuilder = new StringBuilder();
		// Fixed leading slots are skipped so only movable apps are stored, as entries like
		// "pkg_0;other_3" with the trailing ';' removed.
		int j = this.hasHeader ? 1 : 0;
		if (this.showMultiIcon) {
			j++;
		}
		if (this.showPrivacySpace) {
			j++;
		}
		for (int i = j; i < this.appList.size(); i++) {
			GaltenorAppInfo localAppInfo = (GaltenorAppInfo) this.appList.get(i);
			String pkgName = localAppInfo.getAppPackageName();
			if (pkgName != null) {
				localStringBuilder.append(pkgName + "_" + localAppInfo.getUid() + ";");
			}
		}
		if (localStringBuilder.length() != 0) {
			localStringBuilder.deleteCharAt(localStringBuilder.length() - 1);
		}
		PrefsHelper.putString(this.context, "app_position", "app_position_string", localStringBuilder.toString());
	}

	final void openTabActivity() {
		Intent intent = new Intent();
		intent.setClassName(this.context, "com.galtenor.kxqp.bitmap.ui.imp.TabContentActivityImp");
		this.context.startActivity(intent);
	}

  	final void openContainActivity() {
		Intent intent = new Intent();
		intent.setClassName(this.context, "com.galtenor.kxqp.ui.ContainActivity");
		this.context.startActivity(intent);
	}

  	private boolean openAppLink(GaltenorAppInfo paramAppInfo) {
		return openAppUrl(paramAppInfo, "");
	}

	private boolean openAppUrl(GaltenorAppInfo paramAppInfo, String type) {
		Class<?> clz = AliWebViewActivity.class;
		// Only type "0" opens the pay page. openAppLink passes "", so it always uses
		// AliWebViewActivity.
		if (TextUtils.equals(type, "0")) {
			clz = PayWebViewActivity.class;
		}
		Intent localIntent1 = new Intent(this.context, clz);
		String url= paramAppInfo.getUrl();
		if (!TextUtils.isEmpty(url)) {
			localIntent1.putExtra("click_url", paramAppInfo.getUrl());
			// Links ending in ".apk" are flagged so the page hands them to the system browser as a
			// download.
			if (url.endsWith(".apk")) {
				localIntent1.putExtra("type", "apk");
				localIntent1.putExtra("browserType", "system");
			}
			this.context.startActivity(localIntent1);
			recordActivityIcon(paramAppInfo.getGameId());
			return true;
		}
		DebugLog.log("OuterGridView", "activity icon url is empty");
		return false;
	}

}
