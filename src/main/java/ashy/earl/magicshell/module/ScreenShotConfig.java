/*
 * Describes a screenshot request: size, output format, quality, crop area, rotation and display.
 * Callers build it with Builder, whose build() fills in defaults. It crosses a Parcel as
 * SafeParcel fields 1 to 7, written and read by field id. The Parcel constructor has its own
 * defaults for fields that are absent.
 */
package ashy.earl.magicshell.module;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

import androidx.annotation.IntDef;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ScreenShotConfig implements SafeParcelable {

    /**
     * Values start at 1 because the Builder treats 0 as "no format chosen".
     */
    public static final int FORMAT_JPG = 1;
    public static final int FORMAT_PNG = 2;
    public static final int FORMAT_WEBP = 3;

    /**
     * Taken from Builder.size as maxWidth and maxHeight. Neither has a default, so both are 0 if
     * size was never called.
     */
    public final int width;
    public final int height;
    public final int quality;
    public final int saveFormat;
    public final Rect cropRect;
    public final int rotation;
    public final int displayId;


    /**
     * Setters only store their values and return the builder for chaining. Defaults are applied in
     * build(), not in the field initialisers.
     */
    public static final class Builder {
        private int maxWidth;
        private int maxHeight;

        private int saveFormat;
        // 0 means unset; build() falls back to 80
        private int quality = 0;
        private Rect cropRect;
        /**
         * -1 is the "unset" sentinel here because Surface.ROTATION_0 is 0, a real choice.
         */
        private int rotation = -1;
        /**
         * build() applies no fallback here, so the default display id is 0.
         */
        private int displayId;

        public Builder size(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder saveFormat(@Format int format) {
            this.saveFormat = format;
            return this;
        }

        /**
         * 0 cannot be requested. build() turns it into 80.
         */
        public Builder quality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder cropRect(Rect cropRect) {
            this.cropRect = cropRect;
            return this;
        }

        public Builder rotation(@Rotation int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder displayId(int displayId) {
            this.displayId = displayId;
            return this;
        }

        /**
         * The defaults are written back into the builder's own fields. A second build() on the
         * same builder therefore sees them as already chosen: after one build with no format set,
         * saveFormat stays FORMAT_JPG.
         */
        public ScreenShotConfig build() {
            if (saveFormat == 0) {
                saveFormat = FORMAT_JPG;
            }
            if (cropRect == null) {
                // An empty Rect stands for "no crop" and keeps cropRect non-null.
                cropRect = new Rect();
            }
            if (rotation == -1) {
                rotation = 0;
            }
            // Example: new Builder().build() gives format jpg, quality 80, rotation 0, an empty
            // crop rect, size 0x0 and display 0.
            if (quality == 0) {
                quality = 80;
            }
            return new ScreenShotConfig(this);
        }

    }

    @IntDef({FORMAT_JPG, FORMAT_PNG, FORMAT_WEBP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Format {
    }

    /**
     * These are the four Surface rotation constants, 0 to 3, with no degree values.
     */
    @IntDef({Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Rotation {
    }

    private ScreenShotConfig(Builder builder) {
        this.width = builder.maxWidth;
        this.height = builder.maxHeight;
        this.saveFormat = builder.saveFormat;
        this.quality = builder.quality;
        this.cropRect = builder.cropRect;
        this.rotation = builder.rotation;
        this.displayId = builder.displayId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field ids written here must stay in step with the switch in the Parcel constructor.
        final int token = SafeParcelWriter.writeStart(dest);

        SafeParcelWriter.writeInt(dest, 1, width);
        SafeParcelWriter.writeInt(dest, 2, height);
        SafeParcelWriter.writeInt(dest, 3, saveFormat);
        SafeParcelWriter.writeInt(dest, 4, quality);
        SafeParcelWriter.writeParcelable(dest, 5, cropRect, flags);
        SafeParcelWriter.writeInt(dest, 6, rotation);
        SafeParcelWriter.writeInt(dest, 7, displayId);

        SafeParcelWriter.writeEnd(dest, token);
    }

    public static final Parcelable.Creator<ScreenShotConfig> CREATOR = new Parcelable.Creator<ScreenShotConfig>() {
        @Override
        public ScreenShotConfig createFromParcel(Parcel source) {
            return new ScreenShotConfig(source);
        }

        @Override
        public ScreenShotConfig[] newArray(int size) {
            return new ScreenShotConfig[size];
        }
    };

    /**
     * Unlisted values produce "unknow-" plus the number, for example 7 becomes "unknow-7".
     */
    public static String formatToString(int format) {
        switch (format) {
            case FORMAT_JPG:
                return "jpg";
            case FORMAT_PNG:
                return "png";
            case FORMAT_WEBP:
                return "webp";
        }
        return "unknow-" + format;
    }

    /**
     * Maps Surface.ROTATION_90 (value 1) to "90". Other values follow the same "unknow-" pattern
     * as formatToString.
     */
    public static String rotationToString(int rotate) {
        switch (rotate) {
            case Surface.ROTATION_0:
                return "0";
            case Surface.ROTATION_90:
                return "90";
            case Surface.ROTATION_180:
                return "180";
            case Surface.ROTATION_270:
                return "270";
        }
        return "unknow-" + rotate;
    }

    @Override
    public String toString() {
        // cropRect is printed with Rect.toString(), unquoted, while format and rotation go through
        // the two helper methods.
        return "{" + "\"width\":" + width + ", \"height\":" + height + ", \"saveFormat\":" +
                formatToString(saveFormat) + ", \"quality\":" + quality + ", \"cropRect\":" +
                cropRect + ", \"rotation\":" + rotationToString(rotation) + ", \"displayId\":" +
                displayId + '}';
    }

    /**
     * A missing quality field reads as 95, not the Builder's 80. So a config written without field
     * 4 decodes differently from one made by build().
     */
    protected ScreenShotConfig(Parcel in) {
        int width = 0;
        int height = 0;
        int saveFormat = FORMAT_JPG;
        int quality = 95;
        Rect cropRect = new Rect();
        int rotation = 0;
        int displayId = 0;

        final int end = SafeParcelReader.readStart(in);

        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readSingleInt(in);
            int fieldId = SafeParcelReader.getFieldId(header);

            switch (fieldId) {
                case 1:
                    width = SafeParcelReader.readInt(in, header);
                    break;
                case 2:
                    height = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    saveFormat = SafeParcelReader.readInt(in, header);
                    break;
                case 4:
                    quality = SafeParcelReader.readInt(in, header);
                    break;
                case 5:
                    cropRect = SafeParcelReader.readParcelable(in, header, Rect.CREATOR);
                    break;
                case 6:
                    rotation = SafeParcelReader.readInt(in, header);
                    break;
                case 7:
                    displayId = SafeParcelReader.readInt(in, header);
                    break;
                default:
                    // Unknown field ids are skipped by header so that newer writers stay readable.
                    SafeParcelReader.skip(in, header);
            }
        }

        // Throws if a field read overshot the block end recorded by readStart.
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ReadException(end, in);
        }

        this.width = width;
        this.height = height;
        this.saveFormat = saveFormat;
        this.quality = quality;
        this.cropRect = cropRect;
        this.rotation = rotation;
        this.displayId = displayId;

    }
}
