/*
 * Turns frames arriving on the /dev/ttyS0 serial port into factory-test actions on the device, and
 * writes framed replies back on the same port. Every received chunk goes to two independent
 * reassembly buffers. parseSerialPortData finds short frames that start with 0xAA and passes them
 * to handlerCmdData. parseGammaData finds long 0xAA 0xFE frames and passes their payload to
 * handlerGammaData. Handlers change settings through ModeSetting, VolumeUtil and App, reach the UI
 * through the static ActivityAction and ColorListener hooks, and schedule delayed steps on
 * mTvSerialHandler; replies get DataUtil.getCRC appended before sending.
 */
package com.dorsazo.factorymode.serial_service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.serialport.SerialPortManager;
import android.util.Log;
import android.view.KeyEvent;

import com.droidlogic.app.tv.TvControlManager;
import com.google.common.primitives.Bytes;
import com.dorsazo.factorymode.App;
import com.dorsazo.factorymode.bluetooth.BluetoothUtils;
import com.dorsazo.factorymode.serial_service.command.ChangeTool;
import com.dorsazo.factorymode.serial_service.command.DataUtil;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;
import com.dorsazo.factorymode.serial_service.command.VolumeUtil;
import com.dorsazo.factorymode.serial_service.command.ZLibUtils;
import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Bound clients reach the instance through MyBinder, while the static hooks declared below are
 * shared by all instances and set from outside.
 */
public class SerialService extends Service {

    /**
     * Accumulates bytes for the short-command parser. It is cleared whenever a frame is taken,
     * when it reaches 50 bytes, and again by handlerCmdData and handlerGammaData.
     */
    private ArrayList<Byte> bytesBuffer = new ArrayList();
    /**
     * Accumulates bytes for the gamma parser separately from bytesBuffer, so the same incoming
     * chunk is seen by both parsers.
     */
    private ArrayList<Byte> bytesGammaBuffer = new ArrayList();

    /**
     * Last payload sliced out of a gamma frame. It is assigned before the length check, and
     * command 0xEC sends it back whenever it is not null.
     */
    private byte[] bytesGamma = null;
    private byte[] bytesData = null;
    private final SerialPortManager mSerialPortManager = new SerialPortManager();
    private VolumeUtil volumeUtil = null;
    private byte[] ack = {(byte) 0xAB, 0x05, 0x0A, (byte) 0xDF, 0x4E};
    /**
     * Header for gamma read-back replies; the bytes at index 2 and 3 are overwritten with the real
     * length before each send.
     */
    private byte[] sendGamma = {(byte) 0xAB, (byte) 0xFE, 0x19, (byte) 0x91, (byte) 0xED, 0x02};
    /**
     * Declared size of a gamma frame whose start has been found but whose bytes have not all
     * arrived; zero means no frame is pending.
     */
    private int gammaFrameSize = 0;
    /**
     * True from the moment a gamma payload is applied until message 2002 fires about five seconds
     * later. While it is set, complete gamma frames are still parsed but not applied.
     */
    private boolean setGammaState = false;
    private MyBinder binder = new MyBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system after being killed, so the port stays closed until the
        // service is started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onCreate() {
        Utils.SLog("===========SerialService========== onCreate");
        // Both listeners are registered before openSerialPort, so the open result and the first
        // received bytes are delivered to them. The port is opened once per service instance at
        // 115200 baud.
        File device = new File("/dev/ttyS0");
        mSerialPortManager.setOnSerialPortDataListener(mOnSerialPortDataListener);
        mSerialPortManager.setOnOpenSerialPortListener(new SerialPortManager.OnOpenSerialPortListener() {
            @Override
            public void onSuccess(File device) {
                Utils.SLog("onSuccess: Open SerialPort");
            }

            @Override
            public void onFail(File device, SerialPortManager.OnOpenSerialPortListener.Status status) {
                // A failed open is only logged; nothing retries it.
                Utils.SLog("serialPort open failed: " + status);

                switch (status) {
                    case NO_READ_WRITE_PERMISSION:
                        Utils.SLog("onFail: " + device.getPath() + " 没有读写权限");
                        break;
                    default:
                        Utils.SLog("onFail: " + device.getPath() + " 串口打开失败");
                        break;
                }
            }
        }).openSerialPort(device, 115200);

        volumeUtil = new VolumeUtil(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the port opened in onCreate.
        mSerialPortManager.closeSerialPort();
    }


    // load the serialport data Listener
    private final SerialPortManager.OnSerialPortDataListener mOnSerialPortDataListener = new SerialPortManager.OnSerialPortDataListener() {

        @Override
        public void onDataReceived(byte[] bytes) {
            Utils.SLog("OnSerialPortDataListener onDataReceived [ byte[] ]: " + ChangeTool.ByteArrToHex(bytes));
            // Both parsers run on every chunk, the command parser first. Each catches its own
            // exceptions, so this catch only logs what escapes them.
            if (bytes != null) {
                try {
                    parseSerialPortData(bytes);
                    parseGammaData(bytes);
                } catch (Exception e) {
                    Utils.SLog("onDataReceived ERROR:" + e.toString());
                }
            }

        }

        @Override
        public void onDataSent(byte[] bytes) {
            Utils.SLog("onDataSent [ byte[] ]: " + ChangeTool.ByteArrToHex(bytes));
        }
    };

    // parse the serial data.
    private void parseSerialPortData(byte[] bytes) {
        // Appends the chunk, then looks for a frame whose first byte is 0xAA and whose second byte
        // gives the frame's total length. Only the first frame that fits is handled; the whole
        // buffer is then cleared, so any bytes after it are dropped. Example: buffered AA 06 x x x
        // x holds a 6-byte frame at j=0 because 6 <= 6 - 0. With only five bytes buffered, the
        // frame waits for the next chunk.
        int dataL = bytes.length;
        for (int i = 0; i < dataL; i++) {
            bytesBuffer.add(bytes[i]);
        }
        try {
            // Fewer than five bytes cannot hold a frame, so nothing is scanned yet.
            if (bytesBuffer.size() > 4) {
                int bufferSize = bytesBuffer.size();
                // Stops two short of the end so that j+1 is always a valid index for the length
                // byte.
                for (int j = 0; j < bufferSize - 2; j++) {
                    int size = 0;
                    byte head = bytesBuffer.get(j).byteValue();
                    byte len = bytesBuffer.get(j + 1).byteValue();
                    // Masks the signed byte so that lengths 0x80 to 0xFF read as 128 to 255
                    // instead of negative numbers.
                    size = (len & 0x00ff);
                    if (head == (byte) 0xAA && size <= (bytesBuffer.size() - j)) {
                        byte[] buffer = Bytes.toArray(bytesBuffer);
                        byte[] data = DataUtil.getCmdData(j, (size + j), buffer);
                        Utils.SLog("parseSerialPortData : J:" + j + "  size:" + (size + j) + "     数据： " + " " + ChangeTool.ByteArrToHex(data));
                        handlerCmdData(data);
                        bytesBuffer.clear();
                        // Forces the loop to end after this frame, because the buffer was just
                        // cleared and the old bufferSize no longer matches it.
                        j = bufferSize - 2;
                    }
                }
                // Caps growth when no valid frame forms, for example with noise or a length byte
                // larger than what arrives. Fifty or more unframed bytes are discarded at once.
                if (bytesBuffer.size() >= 50) {
                    Utils.SLog(" ====> clear 0");
                    bytesBuffer.clear();
                }
            }
        } catch (Exception e) {
            Utils.SLog("######## 异常 clear #########" + e.toString());
            e.printStackTrace();
        }
    }

    //Gamma data
    private void parseGammaData(byte[] bytes) {
        // Records whether any 0xAA 0xFE start was seen in this pass; if none was, the whole buffer
        // is thrown away below.
        boolean check = false;
        // Appends the chunk, and once more than 60 bytes are buffered looks for a gamma frame:
        // 0xAA, 0xFE, a two-byte big-endian total size, then the payload. A frame larger than what
        // has arrived leaves the buffer intact and stores its size in gammaFrameSize, so later
        // chunks are not rescanned until enough bytes exist. A complete frame clears the buffer
        // and, unless an earlier load is still settling, is applied through handlerGammaData.
        int dataL = bytes.length;
        for (int i = 0; i < dataL; i++) {
            bytesGammaBuffer.add(bytes[i]);
        }
        try {
            // Up to 60 bytes stay buffered without being examined, so a frame shorter than 61
            // bytes is never taken on its own.
            if (bytesGammaBuffer.size() > 60) {
                int bytesBufferSize = bytesGammaBuffer.size();
                Utils.SLog("***************************   " + bytesGammaBuffer.size() + "   gammaFrameSize:" + gammaFrameSize);

                // Skips rescanning while a known frame is still incomplete; for example, with 300
                // declared and 200 buffered, the chunk is only stored.
                if (gammaFrameSize != 0 && bytesBufferSize < gammaFrameSize) {
                    Utils.SLog("************Not enough data to loop***************");
                    return;
                }

                for (int j = 0; j < bytesBufferSize - 1; j++) {
                    int size = 0;
                    byte head = bytesGammaBuffer.get(j).byteValue();
                    byte type = bytesGammaBuffer.get(j + 1).byteValue();
                    Utils.SLog("###################################   j:" + j + "    " + ChangeTool.Byte2Hex(head) + "    " + ChangeTool.Byte2Hex(type));

                    // The second byte 0xFE is what tells a gamma frame apart from a short command,
                    // since both start with 0xAA.
                    if ((head == (byte) 0xAA) && (bytesBufferSize - 1 > j) && (type == (byte) 0xFE)) {
                        gammaFrameSize = 0;
                        check = true;
                        byte[] data = DataUtil.getCmdListData(bytesGammaBuffer);
                        Utils.SLog("***************************  处理 bytesGammaBuffer size : " + bytesGammaBuffer.size() + "   " + data.length);

                        // Both size bytes at j+2 and j+3 must be present before they are read.
                        if (bytesBufferSize <= (j + 3)) {
                            Utils.SLog("====Insufficient data 3, End loop====");
                            break;
                        }
                        // Combines two bytes big-endian into 0 to 65535. The high byte is
                        // sign-extended before the shift, and the 0xffff mask removes those upper
                        // bits. Example: 0x01 0x2C gives 256 + 44 = 300.
                        size = ((bytesGammaBuffer.get(j + 2).byteValue() << 8) & 0xffff) + ((bytesGammaBuffer.get(j + 3).byteValue()) & 0x00ff);
                        gammaFrameSize = size;
                        Utils.SLog("---SSS----J:" + j + " -- " + size + " -- " + (bytesGammaBuffer.size() - j) + " -- " + ChangeTool.Byte2Hex(bytesGammaBuffer.get(j + 2)) + " -- " + ChangeTool.Byte2Hex(bytesGammaBuffer.get(j + 3)));

                        // Incomplete frame: the loop stops, and gammaFrameSize keeps the declared
                        // size for the early return above.
                        if (size > (bytesGammaBuffer.size() - j)) {
                            Utils.SLog("====Insufficient data 2, End loop====");
                            break;
                        }

                        byte[] buffer = Bytes.toArray(bytesGammaBuffer);
                        // Takes the payload after the six leading bytes, up to the end bound given
                        // to DataUtil.getCmdData. bytesGamma is overwritten even if the check
                        // below rejects the slice.
                        bytesGamma = DataUtil.getCmdData(j + 6, (size + j - 2), buffer);
                        Log.d("SDX", "-------bytesGamma.length:" + bytesGamma.length + "     gammaFrameSize:" + gammaFrameSize);

                        // The payload plus eight framing bytes must equal the declared size, so a
                        // declared 300 needs a 292-byte payload. On a mismatch the pending size is
                        // dropped and the buffer is kept for the next pass.
                        if ((bytesGamma.length + 8) != gammaFrameSize) {
                            gammaFrameSize = 0;
                            Utils.SLog("====Insufficient data 1, End loop====");
                            break;
                        }

                        Log.d("SDX", "---处理date---" + setGammaState);
                        gammaFrameSize = 0;
                        // The buffer is cleared before the payload is applied, so the next frame
                        // starts from an empty buffer.
                        bytesGammaBuffer.clear();
                        // While an earlier gamma load is still going through the 2000, 2001, 2002
                        // message chain, the new payload is only kept in bytesGamma.
                        if (!setGammaState) {
                            handlerGammaData(bytesGamma);
                        }
                        j = bytesBufferSize - 1;
                    } else {
                        // Reset at every position that is not a frame start; a start found later
                        // in the same pass sets the size again.
                        gammaFrameSize = 0;
                    }
                }

                // default clear
                if (!check) {
                    gammaFrameSize = 0;
                    bytesGammaBuffer.clear();
                    Utils.SLog("#######################> clear ");
                }

            }
            //Limit buffer capacity
            if (bytesGammaBuffer != null && bytesGammaBuffer.size() > 8500) {   //set capacity
                gammaFrameSize = 0;
                bytesGammaBuffer.clear();
                Utils.SLog("################################# 异常 clear #################################");
            }
        } catch (Exception e) {
            // On an exception the pending size is dropped, but the buffered bytes remain and are
            // rescanned with the next chunk.
            gammaFrameSize = 0;
            Utils.SLog("######## 异常 clear #########" + e.toString());
            e.printStackTrace();
        }
    }

    //serialport data handle
    private boolean handlerCmdData(byte[] data) {
        // Handles one framed command: data[2] is the command byte and data[3] onward are its
        // arguments. The frame must pass DataUtil.checkCRC. The result is true for handled or
        // ignored frames and false only for a command byte not listed below; the caller does not
        // use it.
        if (data == null) {
            Utils.SLog("data = null return");
            return true;
        }
        Utils.SLog("handlerCmdData : " + ChangeTool.ByteArrToHex(data));

        if (!DataUtil.checkCRC(data)) {
            Utils.SLog(" CRC check failure！ ");
            return true;
        }
        // cmd keeps the sign of the byte, so commands from 0x80 up are negative here. The
        // comparisons mask with 0x00ff, while the switch cases use (byte) casts to match the same
        // signed values.
        int cmd = data[2];
        bytesBuffer.clear();

        // Handled before the property gate below, so the mode can be switched while every other
        // command is still ignored. The ack is sent before the mode changes.
        if ((cmd & 0x00ff) == 0x10) {  //enter/exit factory serial mode
            mSerialPortManager.sendBytes(ack);
            Utils.SLog("进入/退出工厂串口模式命令");
            if (data[3] == 0x01) {
                ModeSetting.getInstance().setFactorySerialMode(true);
            } else {
                ModeSetting.getInstance().setFactorySerialMode(false);
            }
            return true;
        }

        // With this property unset or false, every other command is dropped silently, without an
        // ack.
        if (!SystemProperties.getBoolean("persist.sys.factory_serialport", false)) {
            return true;
        }
        // Every command except 0x99 is acknowledged before its handler runs; 0x99 gets its ack
        // from message 2004 half a second later.
        if (0x99 != (cmd & 0x00ff)) {
            mSerialPortManager.sendBytes(ack);
        }

        switch (cmd) {
            case 0x10: {
                Utils.SLog("进入/退出工厂串口模式命令");
                if (data[3] == 0x01) {
                    ModeSetting.getInstance().setFactorySerialMode(true);
                } else {
                    ModeSetting.getInstance().setFactorySerialMode(false);
                }
                return true;
            }

            case 0x11: { //Factory menu command
                if (data[3] == 1) {
                    Utils.SLog("=======工厂菜单显示======");
                    ModeSetting.getInstance().startAppActivity(this, "com.dorsazo.factorymode", "com.dorsazo.factorymode.serial_service.FactoryMenuActivity");
                } else {
                    Utils.SLog("=======工厂菜单隐藏======");
                    action.OnAction(26);
                }
                return true;
            }

            case 0x13:
                if (data[3] == 1) {
                    ModeSetting.getInstance().startAppActivity(this, "com.dorsazo.factorymode", "com.dorsazo.factorymode.AgingActivity");
                } else {
                    action.OnAction(26);  //sed out action
                }
                return true;

            case 0x14:
                if (data[3] == 1) {
                    // Only a value of 1 sets the key-test property; other values leave it
                    // unchanged.
                    SystemProperties.set("persist.sys.factory_keymode", "true");//按键测试
                }
                return true;

            case 0x16://白平衡 Initialization
                Utils.SLog("白平衡初始化");
                return true;

            case 0x19://Factory restore sw
                // Only on 1: the user data of three packages is cleared before the master clear
                // and reboot.
                if (data[3] == 1) {
                    Utils.clearAppUserData("com.dorsazo.launch");
                    Utils.clearAppUserData("com.dorsazo.server");
                    Utils.clearAppUserData("com.dorsazo.player");
                    DataUtil.doMasterClear_Reboot(this);
                }
                return true;

            case 0x1E://USB device detection
                // The count is cast to one byte, so values above 255 wrap.
                int size = Utils.getUsbDeviceSize(getApplicationContext());
                // The declared length 0x07 is two more than these five bytes, covering what getCRC
                // appends. The same rule holds for the replies built below.
                byte[] sendsize = {(byte) 0xAB, 0x07, 0x1F, 0x00, 0x00};
                sendsize[3] = (byte) size;
                byte[] Dcrc1 = DataUtil.getCRC(sendsize);

                mSerialPortManager.sendBytes(Utils.addBytes(sendsize, Dcrc1));
                return true;

            case 0x25:
                // Values other than 1, 2 and 3 are ignored.
                if (data[3] == 1) {
                    action.OnAction(88);
                } else if (data[3] == 2) {
                    action.OnAction(87);
                } else if (data[3] == 3) {
                    action.OnAction(65);
                }
                return true;

            case 0x27:
                Utils.SLog("===== 0x27 ====");
                if (colorListener != null) {
                    // Only an exact 0 or 1 reaches the listener. The -1 values mean no colour
                    // components are carried.
                    if (data[3] == 0x01) {
                        Utils.SLog("===== 0x27 true====");
                        colorListener.updateColor(true, -1, -1, -1);
                    } else if (data[3] == 0x00) {
                        Utils.SLog("===== 0x27 false====");
                        colorListener.updateColor(false, -1, -1, -1);
                    }
                }
                return true;

            case 0x28:
                if (colorListener != null) {
                    Utils.SLog("===== 0x28 false====");
                    // The three colour components are read unsigned from bytes 3 to 5.
                    colorListener.updateColor(true, (data[3] & 0x000000ff), (data[4] & 0x000000ff), (data[5] & 0x000000ff));
                    return true;
                }
                return true;

            case 0x29:
                if (data[3] == 1) {
                    ModeSetting.getInstance().startAppActivity(this, "com.dorsazo.factorymode", "com.dorsazo.factorymode.ScreenBadSpotsCheckActivity");
                } else {
                    action.OnAction(26);
                }
                return true;

            case 0x2A:
                // Digits 0 to 8 become key events; any other value is ignored.
                if (data[3] == 0x00) {
                    input(KeyEvent.KEYCODE_0);
                } else if (data[3] == 0x01) {
                    input(KeyEvent.KEYCODE_1);
                } else if (data[3] == 0x02) {
                    input(KeyEvent.KEYCODE_2);
                } else if (data[3] == 0x03) {
                    input(KeyEvent.KEYCODE_3);
                } else if (data[3] == 0x04) {
                    input(KeyEvent.KEYCODE_4);
                } else if (data[3] == 0x05) {
                    input(KeyEvent.KEYCODE_5);
                } else if (data[3] == 0x06) {
                    input(KeyEvent.KEYCODE_6);
                } else if (data[3] == 0x07) {
                    input(KeyEvent.KEYCODE_7);
                } else if (data[3] == 0x08) {
                    input(KeyEvent.KEYCODE_8);
                }
                return true;

            case 0x31://Color temperature switching
                // 2 maps to 2 and 3 maps to 1; any other value, including 1, falls back to 0.
                if (data[3] == 0x02) {
                    ModeSetting.getInstance().SetColorTemperature(2, 1);
                } else if (data[3] == 0x03) {
                    ModeSetting.getInstance().SetColorTemperature(1, 1);
                } else {
                    ModeSetting.getInstance().SetColorTemperature(0, 1);
                }
                action.OnAction(1000);
                return true;

            case 0x32://Brightness switching
                Utils.SLog("=====亮度切换:=====" + (data[3] & 0x000000ff));
                ModeSetting.getInstance().SetBrightness((data[3] & 0x000000ff));
                action.OnAction(1000);
                return true;

            case 0x33:// Contrast switching
                Utils.SLog("=====对比度切换AA:=====" + (data[3] & 0x000000ff));
                ModeSetting.getInstance().SetContrast((data[3] & 0x000000ff));
                action.OnAction(1000);
                return true;

            case 0x36:// Backlight switching
                Utils.SLog("=====背光切换:=====" + (data[3] & 0x000000ff));
                ModeSetting.getInstance().SetBacklight((data[3] & 0x000000ff));
                // After the backlight change, the current media volume is stored in App.
                App.setCurVolume(volumeUtil.getMediaVolume());
                action.OnAction(1000);
                return true;

            case 0x40: {// Red Gain

                Utils.SLog("Red Gain赋值 :" + (data[3] & 0x000000ff));

                // In colour temperature 0 the raw unsigned byte is used. In 1 or 2 the byte is
                // shifted by 128 with wrap-around, so 0x90 (144) becomes 16 and 0x10 (16) becomes
                // 144. For any other temperature no gain is set, yet the refresh action still
                // runs.
                if (ModeSetting.getInstance().getColorTemperature() == 0) {
                    ModeSetting.getInstance().gainSetting(1, (data[3] & 0x000000ff), 0, 0);
                } else if (ModeSetting.getInstance().getColorTemperature() == 1 || ModeSetting.getInstance().getColorTemperature() == 2) {
                    if ((data[3] & 0x000000ff) >= 128) {
                        ModeSetting.getInstance().gainSetting(1, ((data[3] & 0x000000ff) - 256 + 128), 0, 0);

                    } else {
                        ModeSetting.getInstance().gainSetting(1, ((data[3] & 0x000000ff) + 128), 0, 0);

                    }
                }
                action.OnAction(1000);
                return true;
            }
            case 0x41: {// Green Gain
                Utils.SLog("Green Gain赋值 :" + (data[3] & 0x000000ff));

                // Same mapping as red gain, applied to the green slot.
                if (ModeSetting.getInstance().getColorTemperature() == 0) {
                    ModeSetting.getInstance().gainSetting(2, 0, (data[3] & 0x000000ff), 0);
                } else if (ModeSetting.getInstance().getColorTemperature() == 1 || ModeSetting.getInstance().getColorTemperature() == 2) {
                    if ((data[3] & 0x000000ff) >= 128) {
                        ModeSetting.getInstance().gainSetting(2, 0, ((data[3] & 0x000000ff) - 256 + 128), 0);
                    } else {
                        ModeSetting.getInstance().gainSetting(2, 0, ((data[3] & 0x000000ff) + 128), 0);
                    }
                }
                action.OnAction(1000);
                return true;
            }
            case 0x42: {// Blue Gain
                Utils.SLog("Blue Gain赋值 :" + (data[3] & 0x000000ff));

                // Same mapping as red gain, applied to the blue slot.
                if (ModeSetting.getInstance().getColorTemperature() == 0) {
                    ModeSetting.getInstance().gainSetting(3, 0, 0, (data[3] & 0x000000ff));
                } else if (ModeSetting.getInstance().getColorTemperature() == 1 || ModeSetting.getInstance().getColorTemperature() == 2) {
                    if ((data[3] & 0x000000ff) >= 128) {
                        ModeSetting.getInstance().gainSetting(3, 0, 0, ((data[3] & 0x000000ff) - 256 + 128));
                    } else {
                        ModeSetting.getInstance().gainSetting(3, 0, 0, ((data[3] & 0x000000ff) + 128));
                    }
                }
                action.OnAction(1000);
                return true;
            }

            case 0x4D: // RGB assignment
                // data[4] selects the mode. Mode 1 passes bytes 6 to 8 unchanged. Modes 2 and 3
                // apply the same 128 shift as the gain commands, so 0x80 becomes 0 and 0x7F
                // becomes 255. Any other mode sets nothing but still refreshes.
                if ((data[4] & 0x000000ff) == 1) {
                    ModeSetting.getInstance().valueSetting((data[3] & 0x000000ff), (data[4] & 0x000000ff), (data[5] & 0x000000ff), (data[6] & 0x000000ff), (data[7] & 0x000000ff), (data[8] & 0x000000ff));
                } else if ((data[4] & 0x000000ff) == 2 || (data[4] & 0x000000ff) == 3) {
                    int red = 0;
                    int green = 0;
                    int blue = 0;

                    if ((data[6] & 0x000000ff) >= 128) {
                        red = ((data[6] & 0x000000ff) - 256 + 128);
                    } else {
                        red = ((data[6] & 0x000000ff) + 128);
                    }
                    if ((data[7] & 0x000000ff) >= 128) {
                        green = ((data[7] & 0x000000ff) - 256 + 128);
                    } else {
                        green = ((data[7] & 0x000000ff) + 128);
                    }
                    if ((data[8] & 0x000000ff) >= 128) {
                        blue = ((data[8] & 0x000000ff) - 256 + 128);
                    } else {
                        blue = ((data[8] & 0x000000ff) + 128);
                    }
                    Utils.SLog("==========red:" + red + "   green:" + green + "   blue:" + blue);
                    ModeSetting.getInstance().valueSetting((data[3] & 0x000000ff), (data[4] & 0x000000ff), (data[5] & 0x000000ff), red, green, blue);
                }
                action.OnAction(1000);
                return true;

            case 0x57: //System serial version query
                byte[] versionData = App.getSystemSerialVersion();
                byte[] Vcrc5 = DataUtil.getCRC(versionData);
                mSerialPortManager.sendBytes(Utils.addBytes(versionData, Vcrc5));
                return true;

            case 0x60: //Volume gain
                // The unsigned byte 0 to 255 is passed straight to VolumeUtil.
                volumeUtil.setMediaVolume(data[3] & 0x000000ff);
                return true;

            case 0x67://Set mute status
                // Only 1 mutes; any other value unmutes.
                if (data[3] == 1) {
                    volumeUtil.setStreamMute(true);
                } else {
                    volumeUtil.setStreamMute(false);
                }
                return true;

            case 0x71://SN address assignment
                // data[1] is the frame length, so the text runs from index 3 to the bound
                // getCmdData takes from that length minus 2, leaving out the trailing check bytes.
                // The bytes are decoded with the platform default charset.
                byte[] snBytes = DataUtil.getCmdData(3, ((data[1] & 0x000000ff) - 2), data);
                String sn = new String(snBytes);
                Utils.SLog("====SN地址写入=====" + sn);
                ModeSetting.getInstance().setSNAddress(sn);
                return true;

            case (byte) 0x99: //Gamma verification command
                Log.d("SDX", " GAMMA File check");
                // This command's ack is sent from message 2004 instead of above.
                mTvSerialHandler.sendEmptyMessageDelayed(2004, 500);
                return true;

            case (byte) 0xB0://online Ethernet
                // Reads the secure setting, which defaults to 0 when absent; only 1 is reported as
                // connected.
                int ethStatus = Settings.Secure.getInt(getContentResolver(), "setting_eth0_status", 0);
                byte[] sendInternet = {(byte) 0xAB, 0x06, (byte) 0xB1, 0x00};
                if (ethStatus == 1) {
                    sendInternet[3] = 0x01;
                } else {
                    sendInternet[3] = 0x00;
                }
                byte[] crc5 = DataUtil.getCRC(sendInternet);
                mSerialPortManager.sendBytes(Utils.addBytes(sendInternet, crc5));
                return true;

            case (byte) 0x97://Status query
                // The query type in data[3] is echoed back in the reply. Type 2 returns the Wi-Fi
                // level cast to a byte, and 0x12 returns 1 or 0 for Bluetooth enabled. Other types
                // get no reply.
                if (data[3] == 2) { //WiFI check
                    int wifiLevel = App.getWIFI_level();
                    byte[] wifiReply = {(byte) 0xAB, 0x07, (byte) 0x98, data[3], (byte) wifiLevel};
                    byte[] wifiCrc = DataUtil.getCRC(wifiReply);
                    mSerialPortManager.sendBytes(Utils.addBytes(wifiReply, wifiCrc));
                } else if ((data[3] & 0x000000ff) == 0x12) { //BlueTooth check
                    BluetoothUtils.isEnabled();
                    Log.d("SDX", "-----isEnabled-----" + BluetoothUtils.isEnabled());
                    int bluetoothState = 0;
                    if (BluetoothUtils.isEnabled()) {
                        bluetoothState = 1;
                    } else {
                        bluetoothState = 0;
                    }
                    byte[] bluetoothReply = {(byte) 0xAB, 0x07, (byte) 0x98, data[3], (byte) bluetoothState};
                    byte[] bluetoothCrc = DataUtil.getCRC(bluetoothReply);
                    mSerialPortManager.sendBytes(Utils.addBytes(bluetoothReply, bluetoothCrc));
                }
                return true;

            case (byte) 0x9F://device func
                // Gamma reset: the gamma file control, gamma values, RGB and colour temperature
                // are reset in this order. Message 2003 then re-applies the gamma values a second
                // later.
                if (data[3] == 9) { //重置Gamma
                    TvControlManager tvControlManager = TvControlManager.getInstance();
                    tvControlManager.autoGammaFileControls(1);
                    ModeSetting.getInstance().resetGammaValue();
                    ModeSetting.getInstance().resetRGB();//RGB
                    ModeSetting.getInstance().valueSetting(0, 1, 1, 0x80, 0x80, 0x80);
                    ModeSetting.getInstance().SetColorTemperature(0, 1);
                    action.OnAction(1000);
                    mTvSerialHandler.sendEmptyMessageDelayed(2003, 1000);
                }
                // data[4] 0 closes and 1 opens the adapter; other values do nothing.
                if (data[3] == 4) {  //Bluetooth control
                    if (data[4] == 0) {
                        boolean closed = BluetoothUtils.closeBluetoothByCode();  //close
                        Log.d("SDX", "-----closeBluetoothByCode-----" + closed);
                    } else if (data[4] == 1) {        //open
                        boolean enabled = BluetoothUtils.enableBluetoothAdapter();
                        Log.d("SDX", "-----enableBluetoothAdapter-----" + enabled);
                    }
                }

                if (data[3] == 0x06) { //Power Indicator Control Command
                    // The property gives the LED polarity. With positive polarity, data[5] 1
                    // enables the LED; otherwise the meaning is inverted and 1 disables it.
                    boolean ledPositive = SystemProperties.getBoolean("persist.sys.led_positive_polarity", false);
                    if (ledPositive) {
                        if (data[5] == 0x00) { //01: on    00:off
                            Utils.SLog("===zheng==电源指示灯的开关====off");
                            ModeSetting.getInstance().setLedEnable(false);
                        } else if (data[5] == 0x01) {
                            Utils.SLog("===zheng==电源指示灯的开关==== on");
                            ModeSetting.getInstance().setLedEnable(true);
                        }
                    } else {
                        if (data[5] == 0x00) { //01: on    00:off
                            Utils.SLog("===fan==电源指示灯的开关====off");
                            ModeSetting.getInstance().setLedEnable(true);
                        } else if (data[5] == 0x01) {
                            Utils.SLog("===fan==电源指示灯的开关==== on");
                            ModeSetting.getInstance().setLedEnable(false);
                        }
                    }
                }
                return true;

            case 0x5C://IR TEST
                try {
                    // The length byte counts the three header bytes, the code and the two check
                    // bytes. Exceptions are caught, so a failing IR code lookup only logs.
                    byte[] irHeader = {(byte) 0xAB, (byte) (5 + App.getIR_code().length), 0x5C};
                    byte[] irReply = Utils.addBytes(irHeader, App.getIR_code());
                    byte[] crcIR = DataUtil.getCRC(irReply);
                    mSerialPortManager.sendBytes(Utils.addBytes(irReply, crcIR));
                } catch (Exception e) {
                    Utils.SLog("=按键测试=:" + e.toString());
                }
                return true;

            case 0x76://按键功能测试:
                // The reply carries the single key-test status byte taken from App.
                byte[] keyTestReply = {(byte) 0xAB, 0x06, 0x77, App.getfactory_keyTest()};
                byte[] crcFu = DataUtil.getCRC(keyTestReply);
                mSerialPortManager.sendBytes(Utils.addBytes(keyTestReply, crcFu));
                return true;

            case 0x7A://System time query
                byte[] timeReply = {(byte) 0xAB, 0x07, 0x7B, 0x00, 0x00};
                // action returns a colon-separated string. With three or more parts, part 1 goes
                // to byte 3 and part 0 to byte 4; otherwise part 0 alone goes to byte 3. A null
                // result sends zeros.
                String time = action.OnAction(84);
                if (time != null && time != "") {
                    String[] timeParts = time.split(":");
                    Utils.SLog("=========time:" + time + "   " + timeParts.length);
                    if (timeParts.length > 2) {
                        timeReply[3] = ChangeTool.HexToByte(timeParts[1]);
                        timeReply[4] = ChangeTool.HexToByte(timeParts[0]);
                        Utils.SLog("=========time:" + time + "   " + timeParts.length + "  " + timeParts[1] + "  " + timeParts[0]);
                    } else {
                        timeReply[3] = ChangeTool.HexToByte(timeParts[0]);
                        Utils.SLog("=========time:" + time + "   " + timeParts.length + "    " + timeParts[0]);
                    }
                }
                byte[] crcT = DataUtil.getCRC(timeReply);
                mSerialPortManager.sendBytes(Utils.addBytes(timeReply, crcT));
                return true;

            case (byte) 0x90://System time
                // The year byte is an offset from 2000, so 0 to 255 cover 2000 to 2255. The other
                // fields are passed through unsigned without range checks.
                int year = (data[3] & 0x000000ff) + 2000;
                int month = data[4] & 0x000000ff;
                int day = data[5] & 0x000000ff;
                int hour = data[6] & 0x000000ff;
                int minute = data[7] & 0x000000ff;
                int second = data[8] & 0x000000ff;
                Utils.SLog("  year:" + year + "  month:" + month + "  day:" + day + "  hour:" + hour + "  minute:" + minute + "  second:" + second);
                ModeSetting.getInstance().setSystemTime(year, month, day, hour, minute, second);
                return true;

            case (byte) 0x91://System time query
                // The reply bytes come entirely from ModeSetting; only the check bytes are added
                // here.
                byte[] sTime = ModeSetting.getInstance().getSystemTime();
                byte[] crcTime = DataUtil.getCRC(sTime);
                mSerialPortManager.sendBytes(Utils.addBytes(sTime, crcTime));
                return true;

            case (byte) 0xB3://MAC assignment
                byte[] mc1 = {data[3]};
                byte[] mc2 = {data[4]};
                byte[] mc3 = {data[5]};
                byte[] mc4 = {data[6]};
                byte[] mc5 = {data[7]};
                byte[] mc6 = {data[8]};
                // Each byte becomes its hex text, and the six texts are joined by colons.
                String mac = ChangeTool.ByteArrToHex(mc1) + ":" +
                        ChangeTool.ByteArrToHex(mc2) + ":" +
                        ChangeTool.ByteArrToHex(mc3) + ":" +
                        ChangeTool.ByteArrToHex(mc4) + ":" +
                        ChangeTool.ByteArrToHex(mc5) + ":" +
                        ChangeTool.ByteArrToHex(mc6);
                Utils.SLog("====MAC地址写入=====" + mac);
                // These ints are widened from signed bytes, so a byte such as 0xC8 arrives as -56
                // rather than 200.
                int data_mac[] = new int[]{data[3], data[4], data[5], data[6], data[7], data[8]};

                ModeSetting.getInstance().setMacAddress(mac, data_mac);

                // The MAC is read back after writing, and App's MAC status reflects whether that
                // read returned a non-empty string.
                String macA = ModeSetting.getInstance().getMacAddress().replaceAll(" ", "");
                Utils.SLog("====MAC地址写入=====macA:" + macA);

                if (macA != null && macA != "" && macA.isEmpty() != true) {
                    App.setMacStatus(true);
                } else {
                    App.setMacStatus(false);
                }
                return true;

            case (byte) 0xB4://MAC status query
                Utils.SLog("===== 0xB4 ====");
                // Only arguments 0 and 1 are answered. Reply byte 3 is 1 when a MAC is stored and
                // 0 otherwise.
                if (data[3] == 1 || data[3] == 0) {
                    String macAdd = ModeSetting.getInstance().getMacAddress().replaceAll(" ", "");
                    Utils.SLog("===== 0xB4 ====macAdd:" + macAdd);
                    byte[] resmac = {(byte) 0xAB, 0x06, (byte) 0xB5, 0x00};
                    if (macAdd != null && macAdd != "" && macAdd.isEmpty() != true) {
                        resmac[3] = 0x01;
                        byte[] crc2 = DataUtil.getCRC(resmac);
                        Utils.SLog("===== 0xB4 ==B==macAdd:" + macAdd);
                        mSerialPortManager.sendBytes(Utils.addBytes(resmac, crc2));
                    } else {
                        resmac[3] = 0x00;
                        byte[] crc22 = DataUtil.getCRC(resmac);
                        Utils.SLog("===== 0xB4 ==A==macAdd:" + macAdd);
                        mSerialPortManager.sendBytes(Utils.addBytes(resmac, crc22));
                    }
                }
                return true;

            case (byte) 0xBE://MAC地址查询
                if (data[3] == 0x00) {//查询MAC地址
                    // Byte 3 stays 0 and the six MAC parts fill indexes 4 to 9. Any exception,
                    // such as a part that does not parse, is logged and no reply is sent.
                    byte[] macReply = {(byte) 0xAB, 0x0C, (byte) 0xBF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    try {
                        String mac2 = ModeSetting.getInstance().getMacAddress().replaceAll(" ", "");
                        String[] sMac = mac2.split(":");
                        Utils.SLog("=MAC地址查询=:" + mac2);
                        for (int i = 0; i < sMac.length; i++) {
                            Utils.SLog("===MAC地址查询====" + sMac[i]);
                            macReply[i + 4] = ChangeTool.HexToByte(sMac[i]);
                        }
                        byte[] crc2 = DataUtil.getCRC(macReply);
                        mSerialPortManager.sendBytes(Utils.addBytes(macReply, crc2));
                    } catch (Exception e) {
                        Utils.SLog("=MAC地址查询=:" + e.toString());
                    }
                } else if (data[3] == 0x03) {//SN query
                    try {
                        // Thirty bytes with declared length 0x20 leave two for the check. Each SN
                        // character is turned into its ASCII code and written from index 4, so up
                        // to 26 characters fit and unused positions stay 0.
                        byte[] snReply = {(byte) 0xAB, 0x20, (byte) 0xBF, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                        String serialNo = ModeSetting.getInstance().getSNAddress();
                        Utils.SLog("=SN地址=:" + "   " + serialNo + "    get_sn.length():" + serialNo.length());
                        for (int i = 0; i < serialNo.length(); i++) {
                            snReply[i + 4] = ChangeTool.HexToByte(ChangeTool.parseAscii(String.valueOf(serialNo.charAt(i))));
                        }
                        byte[] crc3 = DataUtil.getCRC(snReply);
                        mSerialPortManager.sendBytes(Utils.addBytes(snReply, crc3));
                    } catch (Exception e) {
                        Utils.SLog("==============" + e.toString());
                    }
                }
                return true;

            case (byte) 0xDA:
                return true;

            case (byte) 0xDB: //本机码查询
                if (data[3] == 0x00) {
                    // The stored MAC is parsed into six bytes, with missing parts left as 0. The
                    // DataUtil.getMID_CRC32 result of those bytes follows this four-byte header.
                    byte[] idHeader = {(byte) 0xAB, 0x0A, (byte) 0xDC, 0x00};
                    byte[] macBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                    try {
                        String mac1 = ModeSetting.getInstance().getMacAddress().replaceAll(" ", "");
                        String[] macParts = mac1.split(":");
                        Utils.SLog("=MAC地址查询=:" + mac1);
                        for (int i = 0; i < macParts.length; i++) {
                            Utils.SLog("===MAC地址查询====" + macParts[i]);
                            macBytes[i] = ChangeTool.HexToByte(macParts[i]);
                        }
                        byte[] macCrc32 = DataUtil.getMID_CRC32(macBytes);
                        byte[] idReply = Utils.addBytes(idHeader, macCrc32);
                        byte[] crc = DataUtil.getCRC(idReply);
                        mSerialPortManager.sendBytes(Utils.addBytes(idReply, crc));
                    } catch (Exception e) {
                        Utils.SLog("=MAC地址查询=:" + e.toString());
                    }
                } else if (data[3] == 0x01) {
                    byte[] mpid = {(byte) 0xAB, 0x0A, (byte) 0xDC, 0x01, 0x00,
                            0x00, 0x00, 0x00};
                }
                return true;

            case (byte) 0xEA://Gamma state query
                byte[] stateData;
                // App holds a two-byte CRC after a gamma file has been loaded through
                // handlerGammaData, so a reply of 1 means loaded gamma data is present.
                if (App.getmGammaCrc() != null && App.getmGammaCrc().length == 2) {
                    stateData = new byte[]{(byte) 0xAB, 0x06, (byte) 0xEB, 0x01};
                } else {
                    stateData = new byte[]{(byte) 0xAB, 0x06, (byte) 0xEB, 0x00};
                }
                byte[] crc21s = DataUtil.getCRC(stateData);
                mSerialPortManager.sendBytes(Utils.addBytes(stateData, crc21s));
                return true;

            case (byte) 0xEC:  // gamma data read
                // With a parsed payload, the payload is echoed; otherwise /sdcard/gamma.json is
                // compressed and sent. In both paths bytes 2 and 3 get the big-endian total
                // including two check bytes: 6 header bytes plus a 300-byte payload gives 308,
                // sent as 0x01 0x34.
                if (bytesGamma != null) {
                    Utils.SLog("--- GAMMA 调试数据读取 --A--");
                    byte[] senddata = Utils.addBytes(sendGamma, bytesGamma);
                    senddata[2] = (byte) ((senddata.length + 2) >> 8);
                    senddata[3] = (byte) (senddata.length + 2);
                    byte[] GGcrc = DataUtil.getCRC(senddata);
                    mSerialPortManager.sendBytes(Utils.addBytes(senddata, GGcrc));
                } else {
                    Utils.SLog("--- GAMMA 调试数据读取 --B--");
                    byte[] senddata = ZLibUtils.compress(ZLibUtils.getBytes("/sdcard/gamma.json"));
                    byte[] sendData = Utils.addBytes(sendGamma, senddata);
                    int sendDataSize = sendData.length + 2;
                    byte[] res = {0, 0};
                    res[0] = (byte) ((sendDataSize & 0xFF00) >> 8);
                    res[1] = (byte) (sendDataSize & 0x00FF);
                    sendData[2] = res[0];
                    sendData[3] = res[1];

                    byte[] GGcrc = DataUtil.getCRC(sendData);
                    mSerialPortManager.sendBytes(Utils.addBytes(sendData, GGcrc));
                }
                return true;

        }
        // An unknown command byte ends here, after it was already acknowledged above.
        return false;
    }

    //Gamma data
    private boolean handlerGammaData(byte[] data) {
        // Applies a complete gamma payload. It is zlib-decompressed, its CRC is stored in App, and
        // the result is written to /sdcard/gamma.json before the TV layer loads it. Message 2000
        // then resets gamma values, 2001 follows one second later with the ack and refresh, and
        // 2002 clears setGammaState four seconds after that. Like other commands, this does
        // nothing unless the factory serial property is true.
        Log.d("SDX", "AutoGamma  handlerGammaData ");
        if (!SystemProperties.getBoolean("persist.sys.factory_serialport", false)) {
            return true;
        }
        // Set before any work, so that frames arriving during the load are not applied a second
        // time.
        setGammaState = true;
        gammaFrameSize = 0;
        bytesGammaBuffer.clear();
        byte[] gammabuf = ZLibUtils.decompress(data);
        byte[] crc_Gamma = DataUtil.getCRC(gammabuf);
        App.setmGammaCrc(crc_Gamma);
        //Create file(gamma.json)
        ZLibUtils.getFile(gammabuf, "/sdcard", "gamma.json");
        TvControlManager.getInstance().autoGammaFileControls(2);//load file
        // Removing a pending 2000 first keeps only one chain of steps running.
        mTvSerialHandler.removeMessages(2000);
        mTvSerialHandler.sendEmptyMessage(2000);

        // The same frame bytes were also fed to the command parser; they are discarded here.
        if (bytesBuffer != null) {
            Log.d("SDX", "bytesBuffer clear");
            bytesBuffer.clear();
        }
        return false;
    }

    /**
     * Receives colour test state from commands 0x27 and 0x28. Red, green and blue are -1 when only
     * the on/off state changes.
     */
    public interface ColorListener {
        public void updateColor(boolean isOk, int red, int green, int blue);
    }

    /**
     * Static, so one listener is shared by all service instances. It stays null until set, and
     * colour commands are ignored until then.
     */
    private static ColorListener colorListener;

    public static void setColorListener(ColorListener colorListener) {
        SerialService.colorListener = colorListener;
    }

    /**
     * Static hook called without a null check by many commands and by handler messages 2001 and
     * 2003, so it must be registered before those arrive. The returned string is used only by the
     * time query.
     */
    private static ActivityAction action;

    public interface ActivityAction {
        public String OnAction(int act);
    }

    public static void setActivityAction(ActivityAction actions) {
        action = actions;
    }

    /**
     * Returned from onBind, so a client in the same process can call getService and use the
     * instance directly.
     */
    public class MyBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * Runs the shell command "input keyevent" with the key code through Runtime.exec, without
     * waiting for it to finish. A failure to start the process is only printed.
     */
    public void input(final int keyCode) {
        String sKeyCode = "input keyevent  " + keyCode;
        try {
            Runtime.getRuntime().exec(sKeyCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service; it sequences the delayed
     * gamma steps. 2000 resets gamma values and schedules 2001 after one second. 2001 acks,
     * refreshes and schedules 2002 after four seconds. 2002 allows new gamma loads, 2003 finishes
     * a gamma reset, and 2004 sends the delayed ack for command 0x99.
     */
    Handler mTvSerialHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2000:
                    ModeSetting.getInstance().resetGammaValue();
                    // Removing before sending keeps only one pending copy of each step when loads
                    // overlap.
                    mTvSerialHandler.removeMessages(2001);
                    mTvSerialHandler.sendEmptyMessageDelayed(2001, 1000);
                    break;
                case 2001:
                    mSerialPortManager.sendBytes(ack);
                    Log.d("SDX", "Gamma 生效  OK-----> ");
                    action.OnAction(1000);
                    mTvSerialHandler.removeMessages(2002);
                    mTvSerialHandler.sendEmptyMessageDelayed(2002, 4000);
                    break;
                case 2002:
                    setGammaState = false;
                    Log.d("SDX", "setGammaState : " + setGammaState);
                    break;
                case 2003:
                    ModeSetting.getInstance().resetGammaValue();
                    action.OnAction(1000);
                    Log.d("SDX", "Gamma 初始化生效！ ");
                    break;
                case 2004:
                    Log.d("SDX", " GAMMA File check value copy");
                    if (mSerialPortManager != null) {
                        Log.d("SDX", " GAMMA File check value copy --> true");
                        mSerialPortManager.sendBytes(ack);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
