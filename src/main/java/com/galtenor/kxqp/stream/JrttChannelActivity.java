/*
 * Edits which feed channels the user follows. The top grid shows the caller's shared channel list,
 * chosen by the "resource" extra, and the bottom grid shows the remaining channels from
 * ChannelManager. Tapping a bottom channel, or a top channel other than the first while editing,
 * adds it to the other grid and slides the later cells into the gap before removing it. A snapshot
 * taken at start is compared on close, back or a plain tap. If it differs, the caller's static
 * flag is set and both lists are persisted. The animating field keeps moves from overlapping.
 */
package com.galtenor.kxqp.stream;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.stream.channel.ChannelGridAdapter;
import com.galtenor.kxqp.stream.channel.ChannelItem;
import com.galtenor.kxqp.stream.channel.ChannelManager;
import com.galtenor.kxqp.stream.channel.OtherGridView;
import com.galtenor.kxqp.stream.channel.UserChannelGridAdapter;
import com.galtenor.kxqp.stream.channel.UserGridView;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.util.ArrayList;
import java.util.List;

public class JrttChannelActivity extends Activity implements AdapterView.OnItemClickListener{

	private int userGridViewId;
	private int otherGridViewId;

	private List<ChannelItem> sourceChannels;//用户频道集合
	private List<ChannelItem> channels = new ArrayList<ChannelItem>();//初始状态的频道副本，用于判断是否变化
	private int resource = 0;//点击哪个类型进入。1表示主界面，2表示头条站内页
	private Context context;
	private UserGridView userGridView;
	private OtherGridView otherGridView;
	private UserChannelGridAdapter userAdapter;
	private ChannelGridAdapter otherAdapter;
	private ImageView closeButton;//关闭按钮
	private TextView editButton;//编辑按钮
	private List<ChannelItem> otherChannels;
	
	private boolean editing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jrtt_channel);
		context = this;
		// Any value other than 1 or 2 leaves sourceChannels null, so hasChannelChanged returns
		// false and nothing is saved.
		resource = getIntent().getIntExtra("resource", 0);
		if(resource == 1){//主界面
			sourceChannels = StreamAdFragment.channels;
		}else if(resource == 2){//站内页
			sourceChannels = JrttContentActivity.channelList;
		}
		// The snapshot is a separate list, so it keeps the starting order for comparison. An empty
		// source leaves it empty.
		if(channels != null && sourceChannels != null && sourceChannels.size() > 0){
			channels.clear();
			channels.addAll(sourceChannels);
		}
		userGridViewId = DeviceViewHelper.getId(this, "userGridView");
		otherGridViewId = DeviceViewHelper.getId(this, "otherGridView");
		userGridView = (UserGridView) findViewById(userGridViewId);
		otherGridView = (OtherGridView) findViewById(otherGridViewId);
		editButton = (TextView) findViewById(DeviceViewHelper.getId(this, "tv_edit"));
		closeButton = (ImageView) findViewById(DeviceViewHelper.getId(this, "iv_close"));
		// A transparent selector removes the default press highlight.
		userGridView.setSelector(new ColorDrawable(0));
		otherGridView.setSelector(new ColorDrawable(0));
		
		otherChannels = ChannelManager.getInstance().initDao(this).getOtherChannels();
		// The user grid is built on the caller's shared list itself.
		userAdapter = new UserChannelGridAdapter(this, sourceChannels);
		userGridView.setAdapter(userAdapter);
		otherAdapter = new ChannelGridAdapter(this, otherChannels); 
		otherGridView.setAdapter(otherAdapter);
		
		userGridView.setOnItemClickListener(this);
		otherGridView.setOnItemClickListener(this);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flagging the caller and saving happen only when the list differs from the
				// snapshot.
				if (hasChannelChanged()) {
					if(resource == 1){
						StreamAdFragment.channelListChanged = true;
					}else if(resource == 2){
						JrttContentActivity.isUserChannelListChanged = true;
					}
					saveChannels();
				}
				finish();
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleEditMode();
				// The mode is toggled first, so the adapter receives the new state.
				userAdapter.setEditMode(editing);
			}
		});
		
		userGridView.setOnEditStateListener(new UserGridView.EditStateListener() {
			
			@Override
			public void onItemClicked(final UserGridView grid, final int position) {
				// Position 0 is never moved out of the user channels.
				if(position > 0){
					View clicked = grid.getChildAt(position);
					final int width = clicked.getWidth();
					final int height = clicked.getHeight();
					if(!animating){
						// The copy to the other grid, the lock and the animation all run 10 ms
						// later on the grid's message queue.
						userGridView.postDelayed(new Runnable() {
							@Override
							public void run() {
								animating = true;
								otherAdapter.addChannel(userAdapter.getChannel(position));
								animateReorder(grid, position, width, height);
							}
						}, 10);
					}
				}
			}
			
			@Override
			public void onEditModeEntered() {
				// This only switches into editing, never out of it, so repeated calls keep editing
				// true.
				if(!editing){
					toggleEditMode();
				}
			}
		});
	}
	
	/**
	 * 判断一下频道是否变化了，与最开始的状态比较
	 */
	private boolean hasChannelChanged() {
		// A size difference means a change. Otherwise items are compared pairwise with equals, so
		// the same channels in a new order also count as changed.
		if(sourceChannels != null && channels != null){
			if(sourceChannels.size() != channels.size()){
				return true;
			}else if(sourceChannels.size() > 0 && channels.size() > 0){
				for(int i = 0; i < sourceChannels.size(); i++){
					if(!(sourceChannels.get(i).equals(channels.get(i)))){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void toggleEditMode(){ 
		//更改文字。编辑、完成
		if(!editing){
			editButton.setText(DeviceViewHelper.getString(this, "jrtt_complete"));
		}else{
			editButton.setText(DeviceViewHelper.getString(this, "jrtt_edit"));
		}
		editing = !editing;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saving happens before the default back handling, and super's result is returned so back
		// still closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (hasChannelChanged()){
				if(resource == 1){
					StreamAdFragment.channelListChanged = true;
				}else if(resource == 2){
					JrttContentActivity.isUserChannelListChanged = true;
				}
				saveChannels();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(channels != null){
			// Only the snapshot copy is cleared. The caller's shared list is kept.
			channels.clear();
		}
	}
	
	/**
	 * 保存频道类容
	 */
	private void saveChannels(){
		Log.d("JrttChannelActivity", "saveChannels");
		// The preference flag is set first. Stored channels are then cleared before both adapters'
		// current lists are written, so the saved state matches the screen.
		PrefsHelper.putBoolean(context, "jrttStream", "user_channels_changed", true);
		ChannelManager.getInstance().clearChannels();
		List<ChannelItem> userItems = userAdapter.getChannels();
		List<ChannelItem> otherItems = otherAdapter.getChannels();
		ChannelManager.getInstance().saveUserChannels(userItems);
		ChannelManager.getInstance().saveOtherChannels(otherItems);
	}
	
	/**
	 * This lock is set before a move starts and released once the clicked item has been removed.
	 */
	private boolean animating = false;

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
		
		// Taps during a move are ignored.
		if(animating){
			return;
		}
		
		if(parent.getId() == userGridViewId){ 
			
			// Outside edit mode, a tap saves any changes, records the tapped position as the
			// caller's pending page, and closes. In edit mode, top-grid moves come through
			// EditStateListener instead.
			if(!editing){
				if (hasChannelChanged()) {
					if(resource == 1){
						StreamAdFragment.channelListChanged = true;
					}else if(resource == 2){
						JrttContentActivity.isUserChannelListChanged = true;
					}
					saveChannels();
				}
				//直接跳转到对应的fragment
				if(resource == 1){//主界面
					StreamAdFragment.pendingPageIndex = position;
				}else if(resource == 2){//站内页
					JrttContentActivity.pendingPageIndex = position;
				}
				finish();
			}
			
		}else if(parent.getId() == otherGridViewId && !animating){
			animating = true;
			// The channel is added to the user grid first. The animation then removes it from the
			// other grid.
			userAdapter.addChannel(otherAdapter.getChannel(position));
			animateReorder(parent, position, view.getWidth(), view.getHeight());
		}

	}
	
	private void animateReorder(final AdapterView<?> parent, final int position, int width, int height){
		
		//动画时长为100毫秒
		//动画完成后移除被点击的条目，并解除锁定
		ViewGroup viewGroup;
		TranslateAnimation animation;
		float xOffset = 0;
		float yOffset = 0;
		
		//获取间距
		float xBlank = 0;
		float yBlank = 0;
		if(parent.getId() == userGridViewId){
			xBlank = UserGridView.horizontalSpacing;
			yBlank = UserGridView.verticalSpacing;
		}else{
			xBlank = OtherGridView.horizontalSpacing;
			yBlank = OtherGridView.verticalSpacing;
		}
		
		// RELATIVE_TO_SELF offsets are multiples of the view's size, so the spacing is turned into
		// a fraction of the cell. Example: 10 px of spacing over a 100 px width gives 0.1, so a
		// one-cell shift left is -1.1.
		float xBlankPercent = xBlank / width;
		float yBlankPercent = yBlank / height;
		
		//后面没有需要移动的条目时，直接移除
		int moveCount = 0;
		final int deleteIndex = position;
		if(parent.getId() == userGridViewId){ 
			// moveCount is the number of cells after the clicked one. Example: with 8 items and
			// position 5, two cells shift. With the last item, moveCount is 0, so it is removed at
			// once and the lock released.
			moveCount = userAdapter.getCount() - 1 - position;
			if(Math.abs(moveCount) == 0){
				userAdapter.removeChannel(position);
				animating = false;
				return;
			}
		}else{
			moveCount = otherAdapter.getCount() - 1 - position;
			if(Math.abs(moveCount) == 0){
				otherAdapter.removeChannel(position);
				animating = false;
				return;
			}
		}
		//批量加动画
		for(int move = 0; move < Math.abs(moveCount); move++){
			int positionCalculate = position;
			if(moveCount > 0){//向前移动
				// Columns are fixed at four: fromXCell and toXCell are index / 4 (the row), and
				// toYCell is index % 4 (the column). Example: position 2 with move 1 gives index
				// 4, which is row 1, column 0. That cell moves right 3 and up 1 to land at column
				// 3 of row 0. With move 0, index 3 stays in the row and moves left one cell.
				int fromXCell = positionCalculate / 4;
				positionCalculate = position + move + 1;
				int toXCell = positionCalculate / 4;
				int toYCell = positionCalculate % 4;
				if(fromXCell == toXCell){//没换行，需向左移动，xOffset为负
					xOffset = -(1 + xBlankPercent);
					yOffset = 0;
				}else if(toYCell == 0){//换行了
					xOffset = 3 * (1 + xBlankPercent);//向右边移动3格
					yOffset = -(1 + yBlankPercent);//向上移动1格
				}else{
					// This branch covers a cell in a later row that is not in column 0, such as
					// index 5 from position 2. It moves left one cell.
					xOffset = -(1 + xBlankPercent);
					yOffset = 0;
				}
				
			}else{
				positionCalculate = 0;
			}
			
			if(parent.getId() == userGridViewId){
				viewGroup = (ViewGroup)userGridView.getChildAt(positionCalculate);
				viewGroup.clearAnimation();
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						xOffset, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, yOffset);
				// FillAfter keeps shifted cells in place until removal rebuilds the grid.
				animation.setFillAfter(true);
				animation.setDuration(100);
			}else{
				viewGroup = (ViewGroup)otherGridView.getChildAt(positionCalculate);
				viewGroup.clearAnimation();
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						xOffset, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, yOffset);
				animation.setFillAfter(true);
				animation.setDuration(100);
			}
			viewGroup.startAnimation(animation);
			
			// After the last animation starts, a 110 ms post, just over the 100 ms duration,
			// removes the clicked item and releases the lock. It is posted on userGridView for
			// both grids.
			if(move == Math.abs(moveCount) - 1){
				userGridView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(parent.getId() == userGridViewId){ //从我的频道中删除
							userAdapter.removeChannel(deleteIndex);
						}else{
							otherAdapter.removeChannel(deleteIndex);
						}
						animating = false;
					}
				}, 110);
			}
		}
	}
}
