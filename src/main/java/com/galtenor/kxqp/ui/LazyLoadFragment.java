/*
 * Fragment base class that records its host context, container id and a snapshot of the global
 * swipe status, and tracks whether its view exists. On resume it compares the current swipe status
 * with the snapshot and calls onSwipeStateChanged for subclasses when they differ. Becoming
 * visible through setUserVisibleHint with a created view runs that same onResume path. It also
 * saves its hidden state and reapplies it with a fragment transaction when recreated.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galtenor.kxqp.swipe.GlobalConfigManager;

public class LazyLoadFragment extends Fragment {
    /**
     * 上下文
     */
    protected Context hostContext;
    /**
     * 当前的fragment，供子类使用
     */
    protected LazyLoadFragment selfFragment;

    /**
     * 容器的id
     */
    protected int containerId;

    /**
     * 标记当前的Fragment是否已经创建视图
     */
    protected boolean viewCreated;

    /**
     * 标记当前的手势模式
     */
    private int swipeStatus;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // containerId stays 0 when the fragment has no container.
        if (container != null) {
            containerId = container.getId();
        }
        // Baseline swipe status that onResume compares against.
        swipeStatus = GlobalConfigManager.getSwipeStatus(hostContext);
        viewCreated = true;
        isReadyToLoad();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 当viewCreated为true
     * 且isVisibleToUser为true的时候，分发可见事件，否则调用onDataChanged
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // dispatchVisible calls onResume directly, so a visible-hint change also runs the
        // swipe-status check outside the normal lifecycle.
        if (isVisibleToUser && viewCreated) {
            dispatchVisible();
        } else {
            onDataChanged();
        }
    }


    private void onDataChanged() {
    }

    private void dispatchVisible() {
        isReadyToLoad();
        onResume();
    }

    protected boolean isReadyToLoad() {
        // True only when the view has been created and the user-visible hint is set.
        final boolean done = viewCreated && getUserVisibleHint();
        return done;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfFragment = this;
        //恢复重建前保存的显示/隐藏状态
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The hidden flag written here is read back in onCreate to restore visibility.
        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
        outState.putBoolean("STATE_SAVE_IS_ADD", isAdded());
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentStatus = GlobalConfigManager.getSwipeStatus(hostContext);
        // The hook fires only on a change. The snapshot is updated first, so later resumes with
        // the same status do not call it again.
        if(currentStatus != swipeStatus) {
            swipeStatus = currentStatus;
            onSwipeStateChanged();
        }
    }

    /**
     * 手势状态变化时回调，供子类重写
     */
    public void onSwipeStateChanged(){

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
