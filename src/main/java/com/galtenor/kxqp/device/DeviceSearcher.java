/*
 * Discovers peers on the local network over UDP: run() broadcasts discovery requests to port
 * 50000, collects replies and sends a confirmation back to each newly seen sender. run() calls
 * onStart(), then calls sendDiscovery() five times with sequence arguments 0, 1, 2, 1, 0. Each
 * call sends one request built by buildRequest() and reads replies until a 2 second receive
 * timeout. Each reply passes through parseReply(), which adds a DeviceInfo keyed by sender address
 * to the shared set. buildRequest() reads the messageType and mDeviceIp fields that
 * sendDiscovery() sets just before it, so those steps must stay in that order. After all rounds,
 * onDevicesFound() receives the collected set on this thread.
 */
package com.galtenor.kxqp.device;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.info.DualaidApkInfoUser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

public abstract class DeviceSearcher extends Thread {
    /**
     * Checked only before each outer round in run(), so stopSearch() mostly ends a search by
     * closing the socket, which makes a blocked send or receive throw.
     */
    private boolean isRunning = true;
    private DatagramSocket mDatagramSocket;

    /**
     * Found peers; DeviceInfo equality uses only the address, so the set holds one entry per
     * sender IP.
     */
    private Set<DeviceInfo> devices = new HashSet<>();

    /**
     * Second header byte of the next request built by buildRequest(): 0x10 for discovery, 0x12 for
     * a confirmation.
     */
    private byte messageType;

    /**
     * Set to the last replier's address in sendDiscovery(); buildRequest() sends it as the
     * confirmation payload and, for discovery, extends it with '|' and the APK version code.
     */
    private String mDeviceIp;
    private final Context mContext;


    public DeviceSearcher(String threadName, Context context) {
        super(threadName);
        this.mContext = context;
    }

    /**
     * Closing the socket makes a pending receive in sendDiscovery() throw an IOException that
     * run() catches, so onDevicesFound() is skipped after a stop.
     */
    public void stopSearch() {
        isRunning = false;
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
    }

    @Override
    public void run() {
        super.run();
        Log.d("DeviceSearcher", "run ");
        try {
            onStart();
            mDatagramSocket = new DatagramSocket();
            // Each receive waits at most 2 seconds; the first timeout ends the reply loop of the
            // current sendDiscovery() call.
            mDatagramSocket.setSoTimeout(2000);

            // The outer loop makes one pass. Within it the first inner loop sends sequence
            // arguments 0, 1, 2 and the second sends 1, 0, so five broadcasts go out to the
            // limited broadcast address on port 50000.
            for (int i = 0; i < 1 && isRunning; i++) {
                for (int j = 0; j < 3; j++) {
                    // The buffer is replaced by setData() in sendDiscovery(); only the packet's
                    // address and port are used.
                    byte[] buf = new byte[10240];
                    DatagramPacket requestLen = new DatagramPacket(buf,
                            buf.length, InetAddress
                            .getByName("255.255.255.255"), 50000);
                    sendDiscovery(requestLen, j);
                }
                for (int j = 1; j >= 0; j--) {
                    byte[] buf = new byte[10240];
                    DatagramPacket requestLen = new DatagramPacket(buf,
                            buf.length, InetAddress
                            .getByName("255.255.255.255"), 50000);
                    sendDiscovery(requestLen, j);
                }
            }
            // Reached only when no IOException occurred; the set passed in is the devices field
            // itself.
            onDevicesFound(devices);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mDatagramSocket != null) {
                mDatagramSocket.close();
            }
        }
    }

    public abstract void onStart();

    public abstract void onDevicesFound(Set devices);

    private void sendDiscovery(DatagramPacket request, int seq)
            throws IOException {
        // Reset on every call because an earlier reply switched it to 0x12.
        messageType = (byte) 0x10;
        request.setData(buildRequest(seq));
        mDatagramSocket.send(request);
        byte[] responsePackData = new byte[10240];
        DatagramPacket response = new DatagramPacket(responsePackData,
                responsePackData.length);
        // Reads up to 200 replies per request. i also gives the confirmation's sequence argument i
        // - 1, and any argument of 3 or more maps to sequence 1 in buildRequest(), so only i = 3,
        // 2, 1 send sequences 3, 2, 1.
        for (int i = 200; i > 0; i--) {
            try {
                response.setData(responsePackData);
                mDatagramSocket.receive(response);
                // Empty datagrams are skipped but still count toward the 200 reads.
                if (response.getLength() <= 0) {
                    continue;
                }
                // Stored before parsing because buildRequest() sends this address back as the
                // confirmation payload.
                mDeviceIp = response.getAddress().getHostAddress();
                Log.d("DeviceSearcher", "mDeviceIp = " + mDeviceIp);
                boolean result = parseReply(response);
                if (result) {
                    Log.d("DeviceSearcher", "device online ："
                            + mDeviceIp);
                    // The confirmation reuses the reply packet, so it goes to the replier's
                    // address and port.
                    messageType = (byte) 0x12;
                    response.setData(buildRequest(i - 1));
                    mDatagramSocket.send(response);
                }
            } catch (SocketTimeoutException e) {
                // 超时即不再等待回复
                return;
            }
        }
    }

    /**
     * Returns true only for a sender not yet in the set whose reply starts with 0x24 0x11 and
     * contains a 0x20 field. A known sender gives false, so each peer is confirmed at most once
     * per search.
     */
    private boolean parseReply(DatagramPacket response) {
        if (response == null) {
            return false;
        }
        if (response.getAddress() == null) {
            return false;
        }
        String ip = response.getAddress().getHostAddress();
        for (DeviceInfo d : devices) {
            if (d.getAddress().equals(ip)) {
                return false;
            }
        }
        String deviceModel = "";
        String mPkgList = "";
        int port = -1;
        int charPort = -1;
        int dataLen = response.getLength();
        if (dataLen < 2) {
            return false;
        }
        // Copies from the packet offset so that parsing can index from 0.
        byte[] data = new byte[dataLen];
        System.arraycopy(response.getData(), response.getOffset(), data, 0,
                dataLen);
        if (data[0] != (byte) 0x24) {
            return false;
        }
        if (data[1] != (byte) 0x11) {
            return false;
        }
        int pos = 2;
        DeviceInfo dToAdd = null;
        // Each field is a type byte, a 4-byte little-endian length and the value. The loop needs
        // more than 5 bytes left to read a field header, so a shorter trailing fragment is
        // ignored.
        while (pos + 5 < data.length) {
            int type = data[pos++];
            // Example: length bytes 0x05 0x01 0x00 0x00 give 5 + 256 = 261.
            int stringLen = data[pos++] & 0xFF;
            stringLen |= ((data[pos++] & 0xFF) << 8);
            stringLen |= ((data[pos++] & 0xFF) << 16);
            stringLen |= ((data[pos++] & 0xFF) << 24);
            // A top length byte of 0x80 or more makes stringLen negative. That, or a length
            // running past the packet, stops parsing and keeps any DeviceInfo already built.
            if (stringLen < 0 || stringLen > data.length - pos) {
                break;
            }
            if (type == (byte) 0x20) {
                // 只处理deviceInfo
                String ssid = new String(data, pos, stringLen, Charset.forName("UTF-8"));
                dToAdd = new DeviceInfo();
                Log.d("DeviceSearcher", "name = " + ssid);
                int index1 = -1, index2 = -1;
                // The expected value forms are 'model=pkgList|port' and
                // 'model=pkgList|port+charPort'. For example, 'X1=a.b|53000+53001' gives model X1,
                // pkgList a.b, port 53000 and charPort 53001.
                if (ssid.contains("=")) {
                    index1 = ssid.indexOf("=");
                }
                if (ssid.contains("|")) {
                    // The '|' is searched for after the '=', so a '|' in the model part is
                    // skipped.
                    index2 = ssid.indexOf("|", index1 + 1);
                }
                if (index1 >= 0 && index2 >= 0) {
                    deviceModel = ssid.substring(0, index1);
                    mPkgList = ssid.substring(index1 + 1, index2);
                    String portStr = ssid.substring(index2 + 1);
                    try {
                        // If the value has '+' but does not split into exactly two parts, both
                        // ports stay -1. A non-numeric part is logged, and the ports not yet
                        // parsed stay -1.
                        if (portStr.contains("+")) {
                            String[] portArr = portStr.split("\\+");
                            if (portArr != null && portArr.length == 2) {
                                port = Integer.parseInt(portArr[0]);
                                charPort = Integer.parseInt(portArr[1]);
                            }
                        } else {
                            port = Integer.parseInt(portStr);
                        }
                    } catch (NumberFormatException e) {
                        Log.d("DeviceSearcher", "invalid port = " + portStr);
                    }
                } else {
                    // Without both separators, the whole value becomes the model and port stays
                    // -1.
                    mPkgList = "";
                    deviceModel = ssid;
                }

                dToAdd.setModel(deviceModel);
                Log.d("DeviceSearcher", "model = " + deviceModel + ", ip = " + ip + ", port = " + port + ", port2 = " + charPort + ", pkgList = " + mPkgList);
                dToAdd.setPkgList(mPkgList);
                dToAdd.setAddress(ip);
                dToAdd.setPort(port);
                // When the reply had no '+' part, charPort keeps the DeviceInfo default of 0.
                if (charPort != -1) {
                    dToAdd.setCharPort(charPort);
                }
            }
            // Skips the value of every field, including types other than 0x20.
            pos += stringLen;
        }
        if (dToAdd != null) {
            // The object is added only here, so a reply with several 0x20 fields keeps the last
            // one.
            devices.add(dToAdd);
            return true;
        }
        return false;
    }

    /**
     * Builds 0x24, messageType, the 4-byte little-endian sequence and a UTF-8 payload, then trims
     * the result to the bytes actually used.
     */
    private byte[] buildRequest(int seq) {
        byte[] data = new byte[10240];
        int pos = 0;
        data[pos++] = 0x24;
        data[pos++] = messageType;

        int sendSeq = 1;
        // Arguments 0, 1, 2 become sequences 1, 2, 3, and any larger argument becomes 1. This
        // keeps the value in the 1..3 range that DeviceWaitingSearch accepts for discovery.
        if (seq < 3) {
            sendSeq = 1 + seq;
        }
        Log.d("DeviceSearcher", "seq = " + sendSeq);
        data[pos++] = (byte) (sendSeq);
        data[pos++] = (byte) (sendSeq >> 8);
        data[pos++] = (byte) (sendSeq >> 16);
        data[pos++] = (byte) (sendSeq >> 24);

        byte[] typeByte;

        // A confirmation carries the address the reply came from, which DeviceWaitingSearch
        // compares with its own Wi-Fi IP.
        if (messageType == (byte) 0x12) {
            typeByte = mDeviceIp.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(typeByte, 0, data, pos, typeByte.length);
            pos += typeByte.length;
        }

        if (messageType == (byte) 0x10) {
            Log.d("DeviceSearcher", "deviceIp = " + mDeviceIp);
            // The version is appended only when mDeviceIp has no '|'. After that it is sent
            // unchanged until a new reply overwrites it. Before any reply the payload is '|' plus
            // the version code, for example '|42'.
            if (mDeviceIp == null || !mDeviceIp.contains("|")) {
                //附加版本号
                int versionCode = DualaidApkInfoUser.getApkVersion(mContext);
                if (mDeviceIp == null) {
                    mDeviceIp = "|" + versionCode;
                } else {
                    mDeviceIp = mDeviceIp + "|" + versionCode;
                }
            } else {
                Log.d("DeviceSearcher", "mDeviceIp is not null or contain | ");
            }
            Log.d("DeviceSearcher", "deviceIp = " + mDeviceIp);
            typeByte = mDeviceIp.getBytes(Charset.forName("UTF-8"));
            System.arraycopy(typeByte, 0, data, pos, typeByte.length);
            pos += typeByte.length;
        }

        Log.d("DeviceSearcher", "seq = " + sendSeq + ", deviceIp = " + mDeviceIp);
        byte[] result = new byte[pos];
        System.arraycopy(data, 0, result, 0, pos);
        String ss = new String(result, Charset.forName("UTF-8"));
        Log.d("DeviceSearcher", "result length = " + result.length + ", data length = " + data.length + ", offset = " + pos
                + ", ss = " + ss);
        return result;
    }

    /**
     * Fields are package-private and filled by parseReply(). Equality and hash use only address,
     * so address must be set before an instance enters a hash set; parseReply() does this before
     * adding it.
     */
    public static class DeviceInfo {
        String address;
        int port;
        int charPort;

        String model;

        //支持的包名列表
        String pkgList;

        boolean online;

        public String getPkgList() {
            return pkgList;
        }

        public void setPkgList(String pkgList) {
            this.pkgList = pkgList;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeviceInfo) {
                return address.equals(((DeviceInfo) obj).getAddress());
            }
            return super.equals(obj);
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getCharPort() {
            return charPort;
        }

        public void setCharPort(int charPort) {
            this.charPort = charPort;
        }
    }

}
