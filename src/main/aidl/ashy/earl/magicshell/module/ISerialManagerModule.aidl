package ashy.earl.magicshell.module;

import android.os.ParcelFileDescriptor;

interface ISerialManagerModule {
    String[] getSerialPorts();
    ParcelFileDescriptor openSerialPort(String name);
}
