// Stand-in for the serial-port library class android.serialport.SerialPortManager, written from its
// caller (SerialService). It opens the device file it is given, or the path in the Java system
// property "serialport.device" when that is set (tests name a pty of their own there). The baud
// rate is not applied: a pty or a regular file needs none. A reader thread polls the file and hands
// each read to onDataReceived on a HandlerThread of the manager's own, so the listener runs on a
// thread with a Looper. sendBytes writes on the caller's thread and then reports onDataSent there.
package android.serialport;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialPortManager {

    private static final String TAG = "SerialPortManager";
    private static final long POLL_MS = 10;

    public interface OnOpenSerialPortListener {
        enum Status {
            NO_READ_WRITE_PERMISSION,
            OPEN_FAIL
        }

        void onSuccess(File device);

        void onFail(File device, Status status);
    }

    public interface OnSerialPortDataListener {
        void onDataReceived(byte[] bytes);

        void onDataSent(byte[] bytes);
    }

    private OnOpenSerialPortListener mOnOpenSerialPortListener;
    private OnSerialPortDataListener mOnSerialPortDataListener;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;
    private HandlerThread mReceiveThread;
    private Handler mReceiveHandler;
    private Thread mReadThread;
    private volatile boolean mReading;

    public SerialPortManager setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        mOnOpenSerialPortListener = listener;
        return this;
    }

    public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        mOnSerialPortDataListener = listener;
        return this;
    }

    public boolean openSerialPort(File device, int baudRate) {
        String path = System.getProperty("serialport.device");
        if (path != null && !path.isEmpty()) {
            device = new File(path);
        }
        Log.i(TAG, "openSerialPort: " + device.getPath() + " (" + baudRate + ")");
        if (!device.exists()) {
            fail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            return false;
        }
        // Missing rights fail at once. The library class first tries to chmod the device through
        // su and reports NO_READ_WRITE_PERMISSION only if that fails. It also has no separate
        // existence check, so a missing device ends there too, rather than as OPEN_FAIL as it does
        // here.
        if (!device.canRead() || !device.canWrite()) {
            fail(device, OnOpenSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            return false;
        }
        try {
            mInputStream = new FileInputStream(device);
            // Append, so that a regular file standing in for the port is not truncated.
            mOutputStream = new FileOutputStream(device, true);
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort", e);
            closeStreams();
            fail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            return false;
        }
        startReading(mInputStream);
        if (mOnOpenSerialPortListener != null) {
            mOnOpenSerialPortListener.onSuccess(device);
        }
        return true;
    }

    public void closeSerialPort() {
        mReading = false;
        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mReadThread = null;
        }
        if (mReceiveThread != null) {
            mReceiveThread.quitSafely();
            mReceiveThread = null;
            mReceiveHandler = null;
        }
        closeStreams();
    }

    public boolean sendBytes(byte[] bytes) {
        FileOutputStream out = mOutputStream;
        if (out == null || bytes == null) {
            return false;
        }
        try {
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "sendBytes", e);
            return false;
        }
        if (mOnSerialPortDataListener != null) {
            mOnSerialPortDataListener.onDataSent(bytes);
        }
        return true;
    }

    private void fail(File device, OnOpenSerialPortListener.Status status) {
        if (mOnOpenSerialPortListener != null) {
            mOnOpenSerialPortListener.onFail(device, status);
        }
    }

    /**
     * Polls with available(), so that closeSerialPort can stop the reader without leaving it
     * blocked in read() on a closed descriptor.
     */
    private void startReading(final FileInputStream in) {
        mReceiveThread = new HandlerThread("SerialPortReceive");
        mReceiveThread.start();
        mReceiveHandler = new Handler(mReceiveThread.getLooper());
        final Handler handler = mReceiveHandler;
        mReading = true;
        mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (mReading) {
                    try {
                        int size = in.available() > 0 ? in.read(buffer) : 0;
                        if (size > 0) {
                            final byte[] data = Arrays.copyOf(buffer, size);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOnSerialPortDataListener != null) {
                                        mOnSerialPortDataListener.onDataReceived(data);
                                    }
                                }
                            });
                        } else if (size < 0) {
                            break;
                        } else {
                            Thread.sleep(POLL_MS);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "read", e);
                        break;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "SerialPortRead");
        mReadThread.setDaemon(true);
        mReadThread.start();
    }

    private void closeStreams() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
        mInputStream = null;
        mOutputStream = null;
    }
}
