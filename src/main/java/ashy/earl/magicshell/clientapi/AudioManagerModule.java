/*
 * Singleton proxy for the remote "audio" module that sets the audio mode. It returns false after
 * logging when the service is unavailable or the remote call fails.
 */
package ashy.earl.magicshell.clientapi;

import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.common.app.App;
import ashy.earl.magicshell.module.IAudioManagerModule;

public class AudioManagerModule extends ClientModule<IAudioManagerModule> {

    private static volatile AudioManagerModule sSelf;

    public static AudioManagerModule get() {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (AudioManagerModule.class) {
            if (sSelf == null) {
                sSelf = new AudioManagerModule();
            }
        }
        return sSelf;
    }

    private AudioManagerModule() {
        super("audio");
    }

    @Override
    protected IAudioManagerModule asInterfaceLocked(IBinder binder) {
        return IAudioManagerModule.Stub.asInterface(binder);
    }

    public boolean setMode(int mode) {
        final IAudioManagerModule module = mModule;
        if (module == null) {
            logError("setMode", "service not available!", null);
            return false;
        }
        try {
            // App.getPkg() is sent together with the mode, so the remote side receives both with
            // the request.
            return module.setMode(mode, App.getPkg());
        } catch (RemoteException e) {
            logError("setMode", null, e);
        }
        return false;
    }
}
