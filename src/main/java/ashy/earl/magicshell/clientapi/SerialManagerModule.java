package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.magicshell.module.ISerialManagerModule;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens serial ports through the remote "serial" module. The module hands back a file descriptor
 * that android.hardware.SerialPort then uses locally.
 */
public class SerialManagerModule extends ClientModule<ISerialManagerModule> {
    private final static String TAG = "serial";
    private static volatile SerialManagerModule sSelf;

    public static SerialManagerModule get() {
        SerialManagerModule self = sSelf;
        if (self != null) {
            return self;
        }

        synchronized (ServiceMangerModule.class) {
            if (sSelf == null) {
                sSelf = new SerialManagerModule();
            }
        }
        return sSelf;
    }

    private SerialManagerModule() {
        super(TAG);
    }

    @Override
    protected ISerialManagerModule asInterfaceLocked(IBinder binder) {
        return ISerialManagerModule.Stub.asInterface(binder);
    }

    public String[] getSerialPorts() {
        ISerialManagerModule module = mModule;
        if (module == null) {
            logError("getSerialPorts", "service not available!", null);
            return null;
        }

        try {
            return module.getSerialPorts();
        } catch (RemoteException e) {
            logError("getSerialPorts", null, e);
            return null;
        }
    }

    /**
     * open the serial device.
     * 
     * @param name
     *            the port name
     * @param baudRate
     *            the port speed
     */
    public SerialPort openSerialPort(String name, int baudRate) throws IOException {
        ISerialManagerModule module = mModule;
        if (module == null) {
            // Returns null rather than throwing when the service is absent.
            logError("openSerialPort", "service not available!", null);
            return null;
        }

        try {
            ParcelFileDescriptor pfd = module.openSerialPort(name);

            // A null descriptor is reported as IOException. A RemoteException is logged and yields
            // null, so callers must handle both outcomes.
            if (pfd == null) {
                throw new IOException("Could not open serial port " + name);
            }

            try {
                return new SerialPort(name, pfd, baudRate);
            } catch (IOException | RuntimeException e) {
                // The port did not take the descriptor, so it is closed here.
                pfd.close();
                throw e;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "exception in UsbManager.openDevice", e);
        }

        return null;

    }

    /**
     * Thin wrapper over android.hardware.SerialPort. Reads and writes use the local descriptor
     * without further service calls.
     */
    public static class SerialPort {

        private final android.hardware.SerialPort mAndroidPort;

        SerialPort(String name, ParcelFileDescriptor pfd, int baudRate) throws IOException {
            mAndroidPort = new android.hardware.SerialPort(name);
            // open applies baudRate to the descriptor from the service. Its IOException propagates
            // to the caller of openSerialPort.
            mAndroidPort.open(pfd, baudRate);
        }

        public void close() throws IOException {
            mAndroidPort.close();
        }

        /**
         * Returns the name of the serial port
         *
         * @return the serial port name
         */
        public String getName() {
            return mAndroidPort.getName();
        }

        /**
         * Reads data from the serial port.
         *
         * @param buffer
         *            the buffer for data to be read into.
         * @return the number of bytes actually read.
         */
        public int read(ByteBuffer buffer) throws IOException {
            return mAndroidPort.read(buffer);
        }

        /**
         * Writes count bytes from buffer to the serial port
         *
         * @param buffer
         *            the buffer containing the bytes to write
         * @param count
         *            the number of bytes to write
         */
        public void write(ByteBuffer buffer, int count) throws IOException {
            mAndroidPort.write(buffer, count);
        }

        /** Sends a break on the serial port */
        public void sendBreak() {
            mAndroidPort.sendBreak();
        }
    }
}
