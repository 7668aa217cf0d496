/*
 * Answers the UDP discovery broadcasts that DeviceSearcher sends to port 50000 and reports each
 * peer that confirms. run() binds port 50000, then in a loop reads two packets and checks both
 * with parseCode(). It replies to the sender of the second with a packet from buildSearchPacket()
 * and buildField(). It then waits up to 2 seconds for a confirmation, which verifyReply() matches
 * against this device's Wi-Fi address. deviceModel is built once in the constructor and briefly
 * shortened while a reply is sent. VersionManager.autoConvey is set from the parse results, and
 * onDeviceConfirmed() runs on this thread.
 */
package com.galtenor.kxqp.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.galtenor.app.VersionManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 类功能：等待其他设备搜索
 */

public abstract class DeviceWaitingSearch extends Thread {
    /**
     * Posted to the handler when port 50000 cannot be bound; stopWaiting() removes it again.
     */
    private static final int MSG_PC_DISCONNECT = 122;

    private String deviceModel;
    private String deviceBrand;

    private volatile boolean running = true;
    private volatile DatagramSocket socket;
    /**
     * Fixed listening port, the same as the broadcast port used by DeviceSearcher.
     */
    private static int port = 50000;
    private final String tag = "DeviceWaitingSearch";
    private Context context;
    private final Handler handler;
    private final String ports;

    /**
     * deviceModel becomes brand, a space and model (brand is left out when model already contains
     * it), then pkgList, then '|port+port2' from the map. For example, brand Acme, model X1, an
     * empty pkgList and ports 53000 and 53001 give 'Acme X1|53000+53001'.
     */
    public DeviceWaitingSearch(Context context, String model,
                               String brand, String pkgList, Map<String, Integer> map, Handler mHandler) {
        this.context = context;
        if (!model.contains(brand)) {
            this.deviceModel = brand + " " + model;
        } else {
            this.deviceModel = model;
        }
        this.deviceModel += pkgList;
        this.handler = mHandler;
        String port = String.valueOf(map.get("port"));
        String charPort = String.valueOf(map.get("port2"));
        this.ports = port + "+" + charPort;
        this.deviceModel += ("|" + this.ports);
        Log.d(tag, "deviceModel = " + deviceModel);
        Log.d(tag, "length = " + deviceModel.getBytes().length);
        this.deviceBrand = brand;
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends run(); running is checked only
     * between loop passes.
     */
    public void stopWaiting() {
        running = false;
        if (handler != null) {
            handler.removeMessages(MSG_PC_DISCONNECT);
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void run() {
        super.run();
        Log.d(tag, "run ");
        socket = null;
        try {
            try {
                // Bound without address reuse, so a second listener on the same port fails here
                // and posts MSG_PC_DISCONNECT.
                socket = new DatagramSocket(port); //no reuseAddr.
                Log.d(tag, "success port = " + port);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, "udp socket failed " + port + " " + e.getMessage());
                if (handler != null) {
                    handler.removeMessages(MSG_PC_DISCONNECT);
                    handler.sendEmptyMessage(MSG_PC_DISCONNECT);
                }
                return;
            }
            byte[] buffer = new byte[10240];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (running) {
                // Two packets are read per pass, and both must be discovery requests. The reply
                // goes to the sender of the second one because packet is reused.
                socket.receive(packet);
                int frstRst = parseCode(packet);
                socket.receive(packet);
                int lastRst = parseCode(packet);
                Log.d(tag, "result1 = " + frstRst + ", result2 = " + lastRst);
                // A -1 from either packet drops the pair, and the next pass reads two new packets.
                if (frstRst == -1 || lastRst == -1) {
                    continue;
                }
                String fullModel = deviceModel;
                // When both packets are exactly 6 bytes, the reply leaves out the '+port2' suffix.
                // Requests from DeviceSearcher always carry a payload containing '|', so they take
                // the else branch.
                if (frstRst == 0 && lastRst == 0) {
                    Log.d(tag, "deviceModel = " + deviceModel);
                    if (deviceModel.contains("+")) {
                        // Cuts at the last '+'; for example, 'Acme X1|53000+53001' becomes 'Acme
                        // X1|53000'.
                        int index = deviceModel.lastIndexOf("+");
                        deviceModel = deviceModel.substring(0, index);
                    }

                    Log.d(tag, "deviceModel = " + deviceModel);
                    VersionManager.autoConvey = true;
                } else {
                    VersionManager.autoConvey = false;
                }
                //auto return. udp send message
                byte[] sendMsg = buildSearchPacket();
                InetAddress oldIp = packet.getAddress();
                int oldPort = packet.getPort();
                DatagramPacket udpSend = new DatagramPacket(sendMsg, sendMsg.length, oldIp, oldPort);
                Log.d(tag, " send message to old device ip = " + oldIp + " : " + oldPort);
                socket.send(udpSend);
                // Restores the full string so the next pass starts from the constructor's value.
                deviceModel = fullModel;

                Log.d(tag, "wait old device sure");
                // Only the confirmation wait is bounded; the timeout is reset to 0 (wait without
                // limit) before the next discovery read.
                socket.setSoTimeout(2_000);
                try { //wait old device connect.
                    socket.receive(packet);
                    if (verifyReply(packet)) {
                        Log.d(tag, " sure success");
                        onDeviceConfirmed((InetSocketAddress) packet.getSocketAddress());
                    }
                } catch (SocketTimeoutException e) {
                }
                socket.setSoTimeout(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * 构建搜索包内容
     */
    private byte[] buildSearchPacket() {
        // Layout is 0x24, 0x11, a 0x20 field with deviceModel and a 0x21 field with deviceBrand.
        // DeviceSearcher's parseReply() accepts this header and reads only the 0x20 field.
        byte[] data = new byte[10_240];
        int pos = 0;
        data[pos++] = (byte) 0x24;
        data[pos++] = (byte) 0x11;

        //设备型号
        byte[] typeByte = buildField((byte) 0x20, deviceModel);
        System.arraycopy(typeByte, 0, data, pos, typeByte.length);
        pos += typeByte.length;

        //设备品牌
        typeByte = buildField((byte) 0x21, deviceBrand);
        System.arraycopy(typeByte, 0, data, pos, typeByte.length);
        pos += typeByte.length;

        byte[] result = new byte[pos];
        System.arraycopy(data, 0, result, 0, pos);
        return result;
    }

    /**
     * 通用的构建方法：类型 + 4字节长度 + 内容
     */
    private byte[] buildField(byte type, String value) {
        // A null value gives an empty array, so that field is left out. Example: 'Acme' gives 9
        // bytes: the type, 4, 0, 0, 0, then the 4 UTF-8 bytes.
        byte[] res = new byte[0];
        if (value != null) {
            byte[] vBytes = value.getBytes(Charset.forName("UTF-8"));
            res = new byte[vBytes.length + 5];
            res[0] = type;

            res[1] = (byte) vBytes.length;
            res[2] = (byte) (vBytes.length >> 8);
            res[3] = (byte) (vBytes.length >> 16);
            res[4] = (byte) (vBytes.length >> 24);
            System.arraycopy(vBytes, 0, res, 5, vBytes.length);
        }
        return res;
    }

    /**
     * 解析
     *
     * @return -1:非目标的包
     */
    private int parseCode(DatagramPacket receivePacket) {
        Log.d(tag, "pack length = " + receivePacket.getLength());
        byte[] data = receivePacket.getData();
        int offset = receivePacket.getOffset();
        Log.d(tag, "data length = " + data.length + ", offset = " + offset);
        // Returns -1 unless the packet has the 6-byte header 0x24, 0x10 and a sequence in 1..3. It
        // returns 0 for a bare header and 1 when a payload follows.
        if (receivePacket.getLength() < 6) {
            return -1;
        }
        int pos = offset;

        if (data[pos++] != (byte) 0x24) {
            return -1;
        }

        if (data[pos++] != (byte) 0x10) {
            return -1;
        }

        // Little-endian sequence; DeviceSearcher only sends 1, 2 or 3.
        int sendSep = data[pos++] & 0xFF;
        Log.d(tag, "sendSep 0 = " + sendSep);
        sendSep |= (data[pos++] << 8);
        Log.d(tag, "sendSep 1 = " + sendSep);
        sendSep |= (data[pos++] << 16);
        Log.d(tag, "sendSep 2 = " + sendSep);
        sendSep |= (data[pos++] << 24);
        Log.d(tag, "sendSep 3 = " + sendSep);
        Log.d(tag, "sendSep 4 = " + (sendSep >= 1 && sendSep <= 3));
        Log.d(tag, "offset = " + pos + ", pack length = " + receivePacket.getLength());
        if (sendSep < 1 || sendSep > 3) {
            return -1;
        }

        if (receivePacket.getLength() == 6) {
            return 0;
        } else {
            // A payload also clears autoConvey here, before run() sets it from both results.
            VersionManager.autoConvey = false;
            return 1;
        }
    }


    /**
     * 校验对方回复的确认包
     */
    private boolean verifyReply(DatagramPacket data) {
        Log.d(tag, "pack length = " + data.getLength());
        // Accepts 0x24 0x12 with a sequence in 1..200 and a payload equal to this device's Wi-Fi
        // IP. DeviceSearcher fills that payload with the address it saw the reply come from.
        if (data.getLength() < 6) {
            return false;
        }
        byte[] datas = data.getData();
        int offset = data.getOffset();
        int pos = offset;
        if (datas[pos++] != (byte) 0x24) {
            return false;
        }
        if (datas[pos++] != (byte) 0x12) {
            return false;
        }

        int sendSep = datas[pos++] & 0xFF;
        sendSep |= (datas[pos++] << 8);
        sendSep |= (datas[pos++] << 16);
        sendSep |= (datas[pos++] << 24);
        if (sendSep < 1 || sendSep > 200) {
            return false;
        }

        // The text after the 6-byte header is the address being confirmed.
        String devicesIp = new String(datas, pos, data.getLength() - pos, Charset.forName("UTF-8"));

        Log.d(tag, "verifyCheckData ip from host=" + devicesIp);
        return devicesIp.equals(localIp());
    }

    /**
     * 当前设备的ip
     */
    private String localIp() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off the result is an empty string, so only a confirmation with an empty
        // payload would match.
        if (!wifiManager.isWifiEnabled()) {
            return "";
        }
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        Log.d(tag, " current device IP=" + formatIp(ipAddress));
        return formatIp(ipAddress);
    }

    /**
     * The Wi-Fi address int holds the first octet in its lowest byte; for example, 0x0164A8C0
     * gives 192.168.100.1.
     */
    private String formatIp(int ipAddress) {
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    /**
     * Called on the waiting thread with the confirming sender's address and port.
     */
    public abstract void onDeviceConfirmed(InetSocketAddress address);
}
