/*
 * Checks the versioned parcel format used by ScreenShotConfig and ProcessInfo. A full object
 * round-trips, and file descriptors and null members survive. Fields with unknown ids are skipped,
 * absent ones keep their defaults, and inconsistent sizes raise ReadException. Several tests end
 * by comparing data position with data size, proving the reader consumed exactly the block.
 */
package ashy.earl.common.safeparcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.Surface;

import ashy.earl.magicshell.module.ProcessInfo;
import ashy.earl.magicshell.module.ScreenShotConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeParcelTest {
    @Test
    public void configRoundTripsThroughParcel() {
        ScreenShotConfig config = new ScreenShotConfig.Builder().size(1920, 1080)
                .saveFormat(ScreenShotConfig.FORMAT_PNG).quality(90).cropRect(new Rect(1, 2, 3, 4))
                .rotation(Surface.ROTATION_90).displayId(2).build();
        Parcel p = Parcel.obtain();
        config.writeToParcel(p, 0);
        p.writeInt(0x1234);   // whatever follows the object stays readable
        p.setDataPosition(0);
        ScreenShotConfig back = ScreenShotConfig.CREATOR.createFromParcel(p);
        // Reading the trailing int back proves createFromParcel stopped at the end of the object's
        // block.
        assertEquals(0x1234, p.readInt());
        assertEquals(config.toString(), back.toString());
        assertEquals(new Rect(1, 2, 3, 4), back.cropRect);
        p.recycle();
    }

    @Test
    public void processInfoCarriesDescriptorsAndIds() throws Exception {
        File file = File.createTempFile("pinfo", ".txt");
        ParcelFileDescriptor in =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        Parcel p = Parcel.obtain();
        new ProcessInfo(in, null, null, 321, 7).writeToParcel(p, 0);
        p.setDataPosition(0);
        ProcessInfo info = ProcessInfo.CREATOR.createFromParcel(p);
        assertEquals(321, info.pid);
        assertEquals(7, info.token);
        assertNotNull(info.input);
        assertNull(info.output);
        assertNull(info.error);
        // The descriptor and both nulls were read back with no bytes left over.
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();
        file.delete();
    }

    @Test
    public void unknownFieldsAreSkippedAndMissingOnesKeepDefaults() {
        Parcel p = Parcel.obtain();
        // The returned start is handed to writeEnd, which closes the block around the fields
        // written in between.
        int start = SafeParcelWriter.writeStart(p);
        SafeParcelWriter.writeInt(p, 1, 640);
        // Ids 99 and 98 are unknown to ScreenShotConfig, so the reader skips them by their sizes
        // and still finds field 4 after them.
        SafeParcelWriter.writeString(p, 99, "from a newer writer");
        SafeParcelWriter.writeLong(p, 98, 5L);
        SafeParcelWriter.writeInt(p, 4, 70);
        SafeParcelWriter.writeEnd(p, start);
        p.setDataPosition(0);
        ScreenShotConfig back = ScreenShotConfig.CREATOR.createFromParcel(p);
        assertEquals(640, back.width);
        assertEquals(70, back.quality);
        // Height was never written and stays 0; saveFormat keeps its default FORMAT_JPG.
        assertEquals(0, back.height);
        assertEquals(ScreenShotConfig.FORMAT_JPG, back.saveFormat);
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();
    }

    @Test
    public void badSizesAreRefused() {
        Parcel p = Parcel.obtain();
        int start = SafeParcelWriter.writeStart(p);
        SafeParcelWriter.writeLong(p, 1, 640L);   // width written with size 8 instead of 4
        SafeParcelWriter.writeEnd(p, start);
        assertRefused(p, ScreenShotConfig.CREATOR);

        // Reuses the refused parcel: the int one slot after its start is the block size, rewritten
        // so the header claims more bytes than exist.
        p.setDataPosition(4);
        p.writeInt(1000);   // block size past the end of the data
        assertRefused(p, ProcessInfo.CREATOR);

        // Empties the parcel so a fresh block starts at offset 0.
        p.setDataSize(0);
        start = SafeParcelWriter.writeStart(p);
        p.writeInt(0xffff0000 | 99);   // an unknown field whose long-form size is negative
        p.writeInt(-8);
        SafeParcelWriter.writeEnd(p, start);
        assertRefused(p, ScreenShotConfig.CREATOR);
        p.recycle();
    }

    /**
     * Rewinds first, so each call parses from the start; a successful parse fails the test, and
     * any exception other than ReadException escapes and fails it too.
     */
    private static void assertRefused(Parcel p, Parcelable.Creator<?> creator) {
        p.setDataPosition(0);
        try {
            creator.createFromParcel(p);
            fail();
        } catch (SafeParcelReader.ReadException expected) {
        }
    }
}
