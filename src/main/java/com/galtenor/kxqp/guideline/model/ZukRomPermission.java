/*
 * Supplies a device settings screen for the manufacturer and model strings it returns, as a single
 * instance. The private constructor leaves getInstance as the only way in.
 */
package com.galtenor.kxqp.guideline.model;

public class ZukRomPermission extends PhoneModel {
  private ZukRomPermission() {
  }

  private static class SingletonHolder {
    private static final ZukRomPermission INSTANCE = new ZukRomPermission();
  }

  public static ZukRomPermission getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  public String getModelName() {
    return "zuk z2131";
  }

  @Override
  public String getManufacturerName() {
    return "zuk";
  }

  @Override
  public AppInfo getAppInfo(int type) {
    // Only type 4 yields an AppInfo, pointing at one security-center activity; every other type
    // returns null.
    switch (type) {
      case 4:
        return new AppInfo("com.zui.safecenter",
            "com.lenovo.safecenter.MainTab.LeSafeMainActivity", "zuk_relevance_permiss_prompt", "");
      default:
        return null;
    }
  }
}
