/*
 * Pairs an index with a list of ParallelAdBean entries; the index starts at -1 and the list starts
 * as an empty ArrayList.
 */
package com.galtenor.kxqp.splash.bean;

import java.util.ArrayList;
import java.util.List;

public class ParallelArrayBean {

    private int arrayIndex = -1;
    private List<ParallelAdBean> beanList = new ArrayList<>();

    public int getArrayIndex() {
        return arrayIndex;
    }

    public void setArrayIndex(int arrayIndex) {
        this.arrayIndex = arrayIndex;
    }

    public List<ParallelAdBean> getBeanList() {
        return beanList;
    }

    /**
     * The list is replaced by reference, so passing null makes getBeanList return null.
     */
    public void setBeanList(List<ParallelAdBean> beanList) {
        this.beanList = beanList;
    }

    @Override
    public String toString() {
        return "SplashArrayBean{" +
            "arrayIndex=" + arrayIndex +
            ", beanList=" + beanList +
            '}';
    }
}
