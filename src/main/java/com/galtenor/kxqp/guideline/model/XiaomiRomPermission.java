/*
 * Supplies a device settings screen for the manufacturer and model strings it returns, as a single
 * instance. The private constructor makes getInstance the only way to get it.
 */
package com.galtenor.kxqp.guideline.model;

public class XiaomiRomPermission extends PhoneModel {
  private XiaomiRomPermission() {
  }

  private static class SingletonHolder {
    private static final XiaomiRomPermission INSTANCE = new XiaomiRomPermission();
  }

  public static XiaomiRomPermission getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public String getModelName() {
    return "mi 4lte";
  }

  @Override
  public String getManufacturerName() {
    return "xiaomi";
  }

  @Override
  public AppInfo getAppInfo(int type) {
    // Only type 2 yields an AppInfo; every other type returns null.
    switch (type) {
      case 2:
        return new AppInfo("com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.PowerHideModeActivity", "xiaomi_4_charge_permiss_prompt", "");
      default:
        return null;
    }
  }
}
