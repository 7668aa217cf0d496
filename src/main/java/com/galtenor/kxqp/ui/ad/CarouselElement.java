/*
 * Holds one carousel slot's state (position, view, ad factory, native ad, platform, request order)
 * on top of BaseAvd, and finds where a slot belongs in a list ordered by position.
 */
package com.galtenor.kxqp.ui.ad;

import android.util.SparseArray;
import android.view.View;

import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.BaseAvd;
import com.galtenor.kxqp.avds.NativeAvd;
import com.galtenor.kxqp.util.DebugLog;

import java.util.ArrayList;

public class CarouselElement extends BaseAvd {

    public CarouselElement(int position){
        this.position = position;
    }
    public int position = 0;
    public SparseArray<Object> values = new SparseArray<Object>();

    public View view;
    public boolean isUpdated = false;
    public AvdsFactory adsFactory;
    public String name;
    public NativeAvd nativeAd;
    public int adPlat;
    /**
     * Starts at 1; BannerAdLoader copies it into the "order" field of its statistics.
     */
    public int requestOrder = 1;
    public String adId;
    public int realAdPlat;

    @Override
    public int getAd_source() {
        return super.getAd_source();
    }

    /**
     * 寻找插入的位置
     */
    public int findInsertIndex(ArrayList<CarouselElement> list){
        // Returns the index just after the last entry with a smaller position, so an equal
        // position goes before the existing entry. A null or empty list gives 0.
        int j = 0;
        if (list == null){
            return 0;
        }
        DebugLog.error("Carouselement","this i:"+ position +" count:"+list.size());
        if (list.size() == 0){
            return j;
        }
        // Starting at min(position, size - 1) skips nothing when positions are distinct,
        // non-negative and ascending. Example: positions 0, 2, 5 with this position 3 start at
        // index 2, stop at 1, and return 2.
        for (j = Math.min(this.position, list.size() - 1); j >= 0; j--) {
            DebugLog.error("Carouselement","j:"+ j +"  compare "+list.get(j).position+" < "+position+"  :"+(list.get(j).position < this.position));
            if (list.get(j).position < this.position) {
                break;
            }
        }
        if (j >= 0){
            j++;
        }else {
            j = 0;
        }
        DebugLog.error("Carouselement","j:"+j);
        return j;
    }

    @Override
    public String toString() {
        return "Carouselement{" +
                "i=" + position +
                ", values=" + values +
                ", view=" + view +
                ", isUpdated=" + isUpdated +
                ", adsFactory=" + adsFactory +
                ", name='" + name + '\'' +
                ", nativeAd=" + nativeAd +
                ", adPlat=" + adPlat +
                ", requestOrder=" + requestOrder +
                ", adId='" + adId + '\'' +
                ", realAdPlat=" + realAdPlat +
                '}';
    }
}
