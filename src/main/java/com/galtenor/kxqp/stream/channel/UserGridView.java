/*
 * Lets the user reorder channel cells by dragging them while the adapter is in edit mode. A long
 * press, or any press once edit mode is on, snapshots the touched cell into a bitmap and shows it
 * in a floating window that follows the finger in screen coordinates. As the finger crosses other
 * cells, animateReorder slides each cell in between by one slot. When the target cell's animation
 * ends, the adapter moves the channel and dragPosition advances. The touch handler and the
 * animation callbacks coordinate through dragPosition, targetPosition, animating and animationTag.
 * Short presses in edit mode are reported through EditStateListener.
 */
package com.galtenor.kxqp.stream.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public class UserGridView extends GridView {

    /**
     * Gaps between cells. animateReorder adds them to one cell's size to get a one-slot shift, so
     * they must match the spacing the grid actually lays out.
     */
    public static int horizontalSpacing = 16;
    public static int verticalSpacing = 16;
    /**
     * Used for the row and column arithmetic in animateReorder, so it has to equal the grid's real
     * column count.
     */
    private int columnCount = 4;

    private int dragPosition;// 开始拖动的position
    private int targetPosition;// 拖动到的position
    /**
     * While true, ACTION_DOWN starts no drag and ACTION_MOVE starts no reorder step. Any slide
     * animation sets it; the tagged animation's end, ACTION_UP or ACTION_CANCEL clears it.
     */
    private boolean animating = false;// 是否正在执行动画
    /**
     * Holds the toString of the target cell's animation, so only that animation's end commits the
     * move to the adapter.
     */
    private String animationTag;// 动画标记

    /**
     * Despite its name, ACTION_UP sets it true when the press lasted 200 ms or less, meaning a
     * tap.
     */
    private boolean longClicked = false;// 是否识别为长点击
    private long downTime;// 按下时间
    private int downX;// 按下坐标
    private int downY;
    private int rawDownX;
    private int rawDownY;
    private int downPosition;// 被按下的item position

    private WindowManager windowManager;// window窗口管理器
    /**
     * x and y hold the screen position of the floating image's top-left corner.
     */
    private WindowManager.LayoutParams dragLayoutParams;// 拖动item时根据坐标变换的参数
    private ImageView dragImageView;// 拖动实现的view

    /**
     * Distance from the touch point to the dragged cell's top-left corner, so the image keeps the
     * same grab point under the finger.
     */
    private int offsetX;// 拖动偏移量
    private int offsetY;
    private int itemWidth;// item宽高
    private int itemHeight;
    private Vibrator vibrator;

    private UserChannelGridAdapter adapter;// 用户频道adapter
    private EditStateListener editStateListener;
    private int movingPosition;// 滑动过程中正在执行动画的item position

    public UserGridView(Context context) {
        this(context, null);
    }

    public UserGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initServices(context);
    }

    private void initServices(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getAdapter() may still be null while the view is being constructed, so later code
        // fetches it again when it is null.
        adapter = (UserChannelGridAdapter) getAdapter();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置最大高度，使此gridview不可滚动
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 触摸事件分发 来移动频道
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                rawDownX = (int) ev.getRawX();
                rawDownY = (int) ev.getRawY();
                // INVALID_POSITION when the press lands outside every cell.
                downPosition = pointToPosition(downX, downY);// 按下
                longClicked = false;
                downTime = System.currentTimeMillis();

                if (!animating) {
                    if (adapter == null)
                        adapter = (UserChannelGridAdapter) getAdapter();
                    // In edit mode a drag starts right on touch-down, without waiting for a long
                    // press.
                    if (adapter.isEditMode() && downPosition != AdapterView.INVALID_POSITION) {
                        startDrag(downPosition);
                        adapter.setHiddenPosition(dragPosition);// 隐藏此item
                    }
                }
                // Sets up the long-press listener again on every down.
                setupLongClickListener();
                break;
            case MotionEvent.ACTION_UP:
                // 释放时，移除镜像并刷新频道位置
                if (dragImageView != null && dragPosition != AdapterView.INVALID_POSITION) {
                    removeDragImage();// 移除镜像
                    updateTargetPosition(x, y);// 移动频道
                    animating = false;// 解除动画禁止调用
                }

                // 点击事件转发
                if (System.currentTimeMillis() - downTime > 200) {
                    longClicked = false;
                } else {
                    longClicked = true;
                }
                if (longClicked && adapter.isEditMode()) {
                    removeDragImage();
                    if (downPosition != AdapterView.INVALID_POSITION) {
                        if (editStateListener != null) {
                            editStateListener.onItemClicked(this, downPosition);
                        }
                        longClicked = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // 取消时，移除镜像并刷新频道位置
                if (dragImageView != null && dragPosition != AdapterView.INVALID_POSITION) {
                    updateTargetPosition(x, y);
                    animating = false;
                }
                removeDragImage();
                longClicked = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动时，使拖动的item跟随移动
                moveDragImage((int) ev.getRawX(), (int) ev.getRawY());

                // 动画移动gridview的item
                if (dragImageView != null && !animating) {
                    if (dragPosition != AdapterView.INVALID_POSITION) {
                        animateReorder(x, y);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 设置长击事件
     */
    public void setupLongClickListener() {
        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null)
                    adapter = (UserChannelGridAdapter) getAdapter();
                if (!adapter.isEditMode()) {
                    // 进入编辑模式
                    adapter.setEditMode(true);
                    // The first long press switches the adapter to edit mode, notifies the
                    // listener and vibrates for 50 ms. Later long presses only start a drag.
                    editStateListener.onEditModeEntered();

                    // 震动
                    vibrator.vibrate(50);
                }
                startDrag(position);
                adapter.setHiddenPosition(dragPosition);// 隐藏此item
                return true;
            }
        });
    }

    /**
     * 开始拖动
     */
    private void startDrag(int position) {
        // Stored even for position 0, which returns early and gets no floating image.
        dragPosition = position;

        if (dragPosition == 0) {
            // 第一个item不允许移动
            return;
        }

        if (dragPosition != AdapterView.INVALID_POSITION) {
            // getChildAt takes a child index. It matches the adapter position here because
            // onMeasure lays out all rows, starting from child 0.
            ViewGroup layout = (ViewGroup) getChildAt(dragPosition);
            itemWidth = layout.getWidth();
            itemHeight = layout.getHeight();

            offsetX = downX - layout.getLeft();// 偏移量
            offsetY = downY - layout.getTop();

            // The drawing cache is rebuilt so the snapshot is current. Bitmap.createBitmap copies
            // it, so the cache can be turned off right after.
            layout.destroyDrawingCache();
            layout.setDrawingCacheEnabled(true);
            Bitmap bm = Bitmap.createBitmap(layout.getDrawingCache());

            layout.setDrawingCacheEnabled(false);
            // 创建镜像
            showDragImage(bm, rawDownX, rawDownY);
            animating = false;// 允许执行动画
        }
    }

    /**
     * 显示镜像
     */
    private void showDragImage(Bitmap bitmap, int x, int y) {
        // Removing first keeps at most one floating image attached.
        removeDragImage();
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: rawDownX 300 with offsetX 40 puts the image's left edge at 260, right over the
        // cell's on-screen left edge.
        dragLayoutParams.x = x - offsetX;
        dragLayoutParams.y = y - offsetY;
        dragLayoutParams.width = bitmap.getWidth();
        dragLayoutParams.height = bitmap.getHeight();
        // FLAG_NOT_TOUCHABLE lets touches pass through the image, so move and up events keep
        // reaching this grid.
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        windowManager.addView(imageView, dragLayoutParams);
        dragImageView = imageView;
    }

    /**
     * 隐藏镜像
     */
    private void removeDragImage() {
        // The null check lets up, cancel and showDragImage all call this without removing the same
        // view twice.
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    /**
     * 记录目的位置并刷新频道
     */
    private void updateTargetPosition(int x, int y) {
        // May be INVALID_POSITION. The refresh only redraws the moves that onAnimationEnd already
        // committed.
        targetPosition = pointToPosition(x, y);
        if (adapter == null)
            adapter = (UserChannelGridAdapter) getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * 移动镜像跟随手指
     */
    private void moveDragImage(int x, int y) {
        if (dragImageView != null && dragLayoutParams != null) {
            // 此句是在拖动item时不让listview等父view截获拖动事件
            getParent().requestDisallowInterceptTouchEvent(true);
            dragLayoutParams.x = x - offsetX;
            dragLayoutParams.y = y - offsetY;
            windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        }
    }

    /**
     * 移动gridview的item
     */
    private void animateReorder(int x, int y) {
        Log.v("UserGridView", "onMove");
        final int targetPosition = pointToPosition(x, y);
        // Excludes INVALID_POSITION (-1) and slot 0, so no cell is ever moved into the first slot.
        if (targetPosition > 0) {
            if (targetPosition == dragPosition) {
                return;// 拖动到自身
            }

            this.targetPosition = targetPosition;
            // Example: dragging from 2 to 5 gives 3, so cells 3, 4 and 5 each slide back one slot.
            // Dragging from 5 to 2 gives -3.
            int moveSlot = this.targetPosition - dragPosition;// 需移动的item数量
            // RELATIVE_TO_SELF fractions: one cell plus one gap. With itemWidth 160 and spacing
            // 16, this is 1.1.
            float widthMoveSlot = (horizontalSpacing / (float) itemWidth) + 1;// 水平移动偏移量
            float heightMoveSlot = (verticalSpacing / (float) itemHeight) + 1;// 竖直移动偏移量

            for (int i = 0; i < Math.abs(moveSlot); i++) {
                float xMove = 0f;// x方向移动距离
                float yMove = 0f;// y方向移动距离

                if (moveSlot > 0) {
                    movingPosition = dragPosition + i + 1;// 移动过程中依次变换的item position
                    // With 4 columns and a drag from 2 to 5, cell 3 (same row) moves by -1.1. Cell
                    // 4 starts a row, so it jumps +3.3 and up one row to the end of the row above.
                    // Cell 5 moves by -1.1.
                    if (dragPosition / columnCount == movingPosition / columnCount) {
                        xMove = -widthMoveSlot;
                    } else {
                        if (movingPosition % columnCount == 0) {
                            xMove = (columnCount - 1) * widthMoveSlot;
                            yMove = -heightMoveSlot;
                        } else {
                            xMove = -widthMoveSlot;
                        }
                    }
                } else {
                    movingPosition = dragPosition - i - 1;
                    if (dragPosition / columnCount == movingPosition / columnCount) {
                        xMove = widthMoveSlot;
                    } else {
                        // With a drag from 5 to 2, cell 4 moves by +1.1. Cell 3 ends a row, so it
                        // jumps -3.3 and down one row to the start of the next row. Cell 2 moves
                        // by +1.1.
                        if ((movingPosition + 1) % columnCount == 0) {
                            xMove = -(columnCount - 1) * widthMoveSlot;
                            yMove = heightMoveSlot;
                        } else {
                            xMove = widthMoveSlot;
                        }
                    }
                }

                ViewGroup moveView = (ViewGroup) getChildAt(movingPosition);
                TranslateAnimation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, xMove, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                        yMove);
                // Fill-after holds the cells in their shifted places until the adapter rebinds
                // them.
                moveAnimation.setFillAfter(true);
                moveAnimation.setDuration(200L);

                // All slide animations start together and last the same 200 ms, so the target
                // cell's end stands for the whole step.
                if (movingPosition == this.targetPosition) {
                    // 给动画设置tag来区分是否同一个动画
                    animationTag = moveAnimation.toString();
                }

                moveAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;// 当动画没有执行完毕时不允许其它操作
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 只针对itemView move动画end
                        if (animation.toString().equalsIgnoreCase(animationTag)) {
                            // 移动adapter
                            if (adapter == null)
                                adapter = (UserChannelGridAdapter) getAdapter();
                            adapter.moveChannel(dragPosition, targetPosition);
                            // Later steps are measured from the slot the dragged channel now sits
                            // in.
                            dragPosition = targetPosition;// 设置当前被拖动的item位置
                            animating = false;
                        }
                    }
                });

                moveView.startAnimation(moveAnimation);
            }
        }
    }

    /**
     * 设置编辑状态改变监听器
     */
    public void setOnEditStateListener(EditStateListener listener) {
        // The long-press path calls onEditModeEntered, and taps in edit mode call onItemClicked.
        editStateListener = listener;
    }

    /**
     * 编辑状态监听器
     */
    public interface EditStateListener {
        void onEditModeEntered();

        void onItemClicked(UserGridView parent, int position);
    }
}
