/*
 * Public fields for a server path and host, plus a login token and credentials.
 */
package com.galtenor.kxqp.bean;

public class ServerInfoBean {


  public String path;
  public String host;

  public String token;
  public String userName;
  public String password;
  public String phoneNumber;

}
