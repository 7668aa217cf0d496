/*
 * Queues statistics events onto a background worker and saves them in a local bean store, keeping
 * only events whose category and action pair appears in the worker's control map. report drops
 * forbidden beans at once, then on the worker checks that the bean holds data and is allowed, and
 * either merges it into a matching stored record or inserts it with the current time. One
 * instance, created lazily from the first non-null Context, owns the worker, channel and store.
 */
package com.galtenor.staticslio;

import android.content.Context;

import com.galtenor.staticslio.bean.StatBean;
import com.galtenor.staticslio.annotation.Column;
import com.galtenor.staticslio.annotation.ID;
import com.galtenor.staticslio.db.BeanStore;
import com.galtenor.staticslio.util.DeviceUtil;
import com.galtenor.staticslio.util.Logger;

import java.lang.reflect.Field;
import java.util.Map;

public class StatisticsManager2 {
    private Context context;
    private static StatisticsManager2 instance;
    private StatisticsWorker worker;
    private String channel;
    /**
     * Database
     */
    BeanStore store;

    private StatisticsManager2(Context context) {
        this.context = context;
        worker = StatisticsWorker.getInstance(this.context);
        channel = DeviceUtil.payMode(this.context);
       store = new BeanStore(context);
    }

    /**
     * Synchronized so only one instance is ever built; a null context before the first creation
     * returns null, and later calls return the existing instance whatever context they pass.
     */
    public static synchronized StatisticsManager2 getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new StatisticsManager2(context);
        }
        return instance;
    }

    /**
     * Does nothing for a null bean or worker. The data and control checks run inside execute, so
     * they see the control map as it is when the task runs.
     */
    public void report(final StatBean bean) {
        if (bean != null && worker != null) {
            if (bean.isForbidden()) {
                Logger.print("forbid " + bean);
                return;
            }

            worker.post(worker.new Task() {
                @Override
                protected void execute() {
                    Logger.log("AdvStatisticsManager", "setBean: " + bean.getCategory() + "  " + bean.getAction());
                    Logger.log("AdvStatisticsManager", "checkBeanValue(bean)>>>" + checkBeanValue(bean) + "checkConformControl(bean)>>>" + isConformControl(bean));
                    if (checkBeanValue(bean) && isConformControl(bean)) {
                        // When the stored match holds data, the two beans are merged and updated;
                        // otherwise the new bean gets the current time and is inserted, so within
                        // this method only a first insert sets the time.
                        StatBean queryBean = (StatBean) store.query(bean);
                        if (checkBeanValue(queryBean)) {
                            Logger.log("AdvStatisticsManager", "AdvStatisticsManager setBean  checkBeanValue: true");
                            StatBean finalBean = store.merge(queryBean, bean);
                            store.update(finalBean);
                        } else {
                            Logger.log("AdvStatisticsManager", "AdvStatisticsManager setBean checkBeanValue: false");
                            bean.setTime(System.currentTimeMillis());
                            store.insert(bean);
                        }
                    }
                }
            });
        }
    }
    //检查bean是否符合条件
    final boolean isConformControl(StatBean bean) {

        // The lookup key is "category,action", e.g. category "ad" and action "click" give
        // "ad,click"; a null map lets nothing through.
        Map<String, String> serverStatisticsMap = worker.controlMap;
        Logger.log("AdvStatisticsManager", "checkConformControl:" + (bean.getCategory() + "," + bean.getAction()));
        return (serverStatisticsMap != null && serverStatisticsMap.containsKey(String.valueOf(bean.getCategory() + "," + bean.getAction())));
    }

    /**
     * @return has control configuration
     */
    public boolean hasControlConfig() {
        return worker != null && worker.controlMap != null && worker.controlMap.size() != 0;
    }

    /**
     * 判断数据是否有效
     */
    final boolean checkBeanValue(StatBean queryBean) {
        // Only fields declared on the bean's own class are scanned. The result is true at the
        // first @Column field without @ID whose string form is not "null", "0" or "false"; e.g. a
        // count of 0 and a flag of false with a name "x" still give true. A field that cannot be
        // read is printed and skipped.
        Field[] fields = queryBean.getClass().getDeclaredFields();
        for (Field fd : fields) {
            fd.setAccessible(true);
            Column column = fd.getAnnotation(Column.class);//获取指定Annotation
            ID id = fd.getAnnotation(ID.class);
            if (column != null) {
                if (id != null) {
                    continue;
                }
                //判断是否有数据
                try {
                    String fieldValue = String.valueOf(fd.get(queryBean));
                    if (fieldValue != null && !fieldValue.equals("null")
                            && !fieldValue.equals("0")
                            && !fieldValue.equals("false")) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
