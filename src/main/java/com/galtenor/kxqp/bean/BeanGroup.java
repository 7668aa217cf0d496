/*
 * Bundles device, statistics and server beans. Only deviceInfo and statBean start non-null; the
 * other three start null.
 */
package com.galtenor.kxqp.bean;

public class BeanGroup {

  public DeviceInfo armInfo;
  public DeviceInfo deviceInfo = new DeviceInfo();
  public StatBean statBean = new StatBean();
  public StatBean appInfo;

  public ServerInfoBean serverInfo;

}
