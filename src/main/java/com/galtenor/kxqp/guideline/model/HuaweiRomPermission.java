/*
 * Supplies device settings screens for the manufacturer and model strings it returns, through one
 * shared instance. getAppInfo maps types 1, 2 and 3 to activities in one system-manager package,
 * and returns null for any other type.
 */
package com.galtenor.kxqp.guideline.model;

public class HuaweiRomPermission extends PhoneModel {

  /**
   * Holds the instance, which class initialization creates once, on the first getInstance call.
   */
  private static class SingletonHolder {
    private static final HuaweiRomPermission INSTANCE = new HuaweiRomPermission();
  }

  public static HuaweiRomPermission getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public String getModelName() {
    return "vtr-al00";
  }

  @Override
  public String getManufacturerName() {
    return "huawei";
  }

  @Override
  public AppInfo getAppInfo(int type) {
    switch (type) {
      case 1:
        return new AppInfo("com.huawei.systemmanager",
            "com.huawei.notificationmanager.ui.NotificationManagmentActivity",
            "huawei_notification_permiss_prompt", "");
      case 2:
        return new AppInfo("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
            "huawei_charge_permiss_prompt", "");
      case 3:
        // Only type 3 uses the five-argument AppInfo constructor, which adds "applist_default".
        return new AppInfo("com.huawei.systemmanager",
            "com.huawei.permissionmanager.ui.MainActivity", "applist_permission_hint", "",
            "applist_default");
      default:
        return null;
    }
  }
}
