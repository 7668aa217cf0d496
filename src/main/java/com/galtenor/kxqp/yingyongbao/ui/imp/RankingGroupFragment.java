/*
 * Builds a ViewPager in code whose adapter makes one RankingListFragment for each entry of KEYS
 * and passes that entry under the argument "key"; Factory turns such a key into a matching request
 * and response pair.
 */
package com.galtenor.kxqp.yingyongbao.ui.imp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.kxqp.yingyongbao.AppListRequest;
import com.galtenor.kxqp.yingyongbao.AppListResponse;
import com.galtenor.kxqp.yingyongbao.BaseRequest;
import com.galtenor.kxqp.yingyongbao.BaseResponse;
import com.galtenor.kxqp.yingyongbao.RecommendListRequest;
import com.galtenor.kxqp.yingyongbao.RecommendResponse2;

/**
 * 应用排行页：排行榜（key 1）和推荐（key 2）两页，每页一个 RankingListFragment
 */
public class RankingGroupFragment extends Fragment {

    private static final int[] KEYS = {1, 2};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(inflater.getContext());
        // FragmentPagerAdapter adds its pages to the container by view id, so a pager made in code
        // needs a generated one.
        pager.setId(View.generateViewId());
        // Pages go through the child fragment manager so they follow this fragment's lifecycle.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                RankingListFragment fragment = new RankingListFragment();
                Bundle arguments = new Bundle();
                // Position 0 gets key 1 and position 1 gets key 2.
                arguments.putInt("key", KEYS[position]);
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public int getCount() {
                return KEYS.length;
            }
        });
        return pager;
    }

    /**
     * 按页的 key 生成请求和解析：1 为排行榜，其它为推荐
     */
    public static class Factory {

        public static BaseRequest createRequest(int key) {
            return key == 1 ? new AppListRequest() : new RecommendListRequest();
        }

        public static BaseResponse createResponse(int key) {
            // Both methods must switch on the same test so that a key's request and response stay
            // paired.
            return key == 1 ? new AppListResponse() : new RecommendResponse2();
        }
    }
}
