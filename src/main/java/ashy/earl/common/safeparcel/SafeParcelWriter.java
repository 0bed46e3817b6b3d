/*
 * Writes values into an Android Parcel as tagged fields. Each field starts with a header int that
 * holds the field id in its low 16 bits and the payload size in its high 16 bits, or the marker
 * 0xffff followed by a separate size int. Fixed-size values write their header directly with a
 * known size. Variable-size values call the one-argument writeStart to reserve a size slot, write
 * the payload, then call writeEnd to back-patch the real byte count. Callers wrap a whole object
 * the same way, through the public writeStart and writeEnd pair, passing writeEnd the position
 * that writeStart returned. Most writers skip a null value entirely, so the field is simply
 * absent.
 */
package ashy.earl.common.safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public final class SafeParcelWriter {
    private SafeParcelWriter() {}
    
    /**
     * The short form packs the size into the upper 16 bits, so it is used only for sizes below
     * 65535; for example, size 4 with fieldId 3 gives 0x00040003. fieldId is expected to fit in 16
     * bits, since it is ORed into the same int as the size or the 0xffff marker.
     */
    private static void writeStart(Parcel out, int fieldId, int size) {
		if (size >= 65535) {
		    out.writeInt(0xffff0000 | fieldId);
		    out.writeInt(size);
		} else {
		    out.writeInt(size << 16 | fieldId);
		}
	}

    /**
     * Starts an outer object header under a fixed id and returns the payload start position, which
     * must be passed to writeEnd after all fields are written.
     */
    public static int writeStart(Parcel parcel) {
        return writeStart(parcel, 0x4f45);
	}

    /**
     * Always uses the long form with a zero size placeholder, because the payload length is not
     * known yet. The returned position is just past that placeholder, which is why writeEnd finds
     * the placeholder 4 bytes earlier.
     */
    private static int writeStart(Parcel parcel, int id) {
        parcel.writeInt(0xffff0000 | id);
        parcel.writeInt(0);
		return parcel.dataPosition();
	}

    /**
     * Back-patches the length. For example, with position 100 and a payload ending at 124, it
     * writes 24 at offset 96, then restores the cursor to 124 so later writes append after the
     * payload.
     */
    public static void writeEnd(Parcel parcel, int position) {
		int end = parcel.dataPosition();
		int length = end - position;
		parcel.setDataPosition(position - 4);
		parcel.writeInt(length);
		parcel.setDataPosition(end);
	}

    /**
     * Booleans, bytes and shorts are all widened to a 4-byte int, and a boolean is stored as 1 or
     * 0.
     */
    public static void writeBoolean(Parcel out, int fieldId, boolean val) {
	    writeStart(out, fieldId, 4);
	    out.writeInt(val? 1 : 0);
	}
	
	/**
	 * The boxed overloads return on null before writing anything, so neither a header nor a
	 * payload appears.
	 */
	public static void writeBoolean(Parcel out, int fieldId, Boolean val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 4);
	    out.writeInt(val? 1 : 0);
	}
	
	public static void writeByte(Parcel out, int fieldId, Byte val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 4);
	    out.writeInt(val);
	}
	
	public static void writeByte(Parcel out, int fieldId, byte val) {
	    writeStart(out, fieldId, 4);
	    out.writeInt(val);
	}
	
	public static void writeShort(Parcel out, int fieldId, short val) {
        writeStart(out, fieldId, 4);
        out.writeInt(val);
	}
	
	public static void writeShort(Parcel out, int fieldId, Short val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 4);
	    out.writeInt(val);
	}
	
	public static void writeInt(Parcel out, int fieldId, int val) {
	    writeStart(out, fieldId, 4);
	    out.writeInt(val);
	}
	
	public static void writeInt(Parcel out, int fieldId, Integer val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 4);
	    out.writeInt(val);
	}
	
	public static void writeLong(Parcel out, int fieldId, long val) {
	    writeStart(out, fieldId, 8);
	    out.writeLong(val);
	}
	
	public static void writeLong(Parcel out, int fieldId, Long val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 8);
	    out.writeLong(val);
	}
	
	public static void writeFloat(Parcel out, int fieldId, float val) {
	    writeStart(out, fieldId, 4);
	    out.writeFloat(val);
	}
	
	public static void writeFloat(Parcel out, int fieldId, Float val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 4);
	    out.writeFloat(val);
	}
	
	public static void writeDouble(Parcel out, int fieldId, double val) {
	    writeStart(out, fieldId, 8);
	    out.writeDouble(val);
	}
	
	public static void writeDouble(Parcel out, int fieldId, Double val) {
	    if (null == val) return;
	    writeStart(out, fieldId, 8);
	    out.writeDouble(val);
	}
	
	public static void writeString(Parcel out, int fieldId, String val) {
	    if (null == val) return;
	    int i = writeStart(out, fieldId);
	    out.writeString(val);
	    writeEnd(out, i);
	}
	
	/**
	 * flags go straight to the value's own writeToParcel, and the back-patched size covers
	 * whatever bytes that call writes.
	 */
	public static void writeParcelable(Parcel out, int fieldId, Parcelable val, int flags) {
	    if (null == val) return;
	    int i = writeStart(out, fieldId);
	    val.writeToParcel(out, flags);
	    writeEnd(out, i);
	}
	
	public static void writeBundle(Parcel out, int fieldId, Bundle val) {
	    if (null == val) return;
	    int i = writeStart(out, fieldId);
	    out.writeBundle(val);
	    writeEnd(out, i);
	}

    /**
     * Stores the constant's name rather than its ordinal, so the encoding depends on the enum's
     * constant names.
     */
    public static <E extends Enum<E>> void writeEnum(Parcel out, int fieldId, Enum<E> val) {
        if (null == val) return;
        int i = writeStart(out, fieldId);
        out.writeString(val.name());
        writeEnd(out, i);
    }

    /**
     * Frames one element inside an array, list or map as a length int followed by the element's
     * bytes. The length slot is first written as 1 and then overwritten with the element's real
     * byte count. Callers write a bare 0 instead of calling this for a null element.
     */
    private static <T extends Parcelable> void writeParcelablePart(Parcel parcel, T p, int flags) {
        int lengthPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        p.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(lengthPosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Writes the element count, then each element framed by writeParcelablePart or as 0 when null,
     * so a reader can step over elements by their lengths.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int fieldId, T[] array, int flags) {
        if (null == array) return;

        int i = writeStart(parcel, fieldId);
        parcel.writeInt(array.length);
        for (T n : array) {
            if (n == null) {
                parcel.writeInt(0);
            } else {
                writeParcelablePart(parcel, n, flags);
            }
        }
        writeEnd(parcel, i);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int fieldId, List<T> list, int flags) {
        if (null == list) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeInt(list.size());
        for (T n : list) {
            if (n == null) {
                parcel.writeInt(0);
            } else {
                writeParcelablePart(parcel, n, flags);
            }
        }
        writeEnd(parcel, i);
    }

    /**
     * Uses the same framing as writeParcelablePart, but the bytes are produced by maker for an
     * object that need not be Parcelable itself.
     */
    private static <T> void writeObjectPart(Parcel parcel, T obj, int flags, ObjectParcelable<T> maker) {
        int lengthPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        maker.writeToParcel(parcel, flags, obj);
        int end = parcel.dataPosition();
        parcel.setDataPosition(lengthPosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Has the same layout as writeParcelableArray, with each non-null element serialized through
     * the supplied ObjectParcelable.
     */
    public static <T> void writeObjectArray(Parcel parcel, int fieldId, T[] array, int flags, ObjectParcelable<T> maker) {
        if (null == array) return;

        int i = writeStart(parcel, fieldId);
        parcel.writeInt(array.length);
        for (T n : array) {
            if (n == null) {
                parcel.writeInt(0);
            } else {
                writeObjectPart(parcel, n, flags, maker);
            }
        }
        writeEnd(parcel, i);
    }

    public static <T> void writeObjectList(Parcel parcel, int fieldId, List<T> list, int flags, ObjectParcelable<T> maker) {
        if (null == list) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeInt(list.size());
        for (T n : list) {
            if (n == null) {
                parcel.writeInt(0);
            } else {
                writeObjectPart(parcel, n, flags, maker);
            }
        }
        writeEnd(parcel, i);
    }

    public static void writeByteArray(Parcel parcel, int fieldId, byte[] bytes) {
        if (null == bytes) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeByteArray(bytes);
        writeEnd(parcel, i);
    }

    public static void writeBinder(Parcel parcel, int fieldId, IBinder binder) {
        if (null == binder) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeStrongBinder(binder);
        writeEnd(parcel, i);
    }

    public static void writeStringArray(Parcel parcel, int fieldId, String[] array) {
        if (null == array) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeStringArray(array);
        writeEnd(parcel, i);
    }

    public static void writeStringList(Parcel parcel, int fieldId, List<String> list) {
        if (null == list) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeStringList(list);
        writeEnd(parcel, i);
    }

    /**
     * Writes the entry count, followed by alternating key and value strings in the map's iteration
     * order.
     */
    public static void writeStringStringMap(Parcel parcel, int fieldId, Map<String, String> map) {
        if (null == map) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeInt(map.size());
        for (Map.Entry<String, String> en : map.entrySet()) {
            parcel.writeString(en.getKey());
            parcel.writeString(en.getValue());
        }
        writeEnd(parcel, i);
    }

    /**
     * Writes the entry count; each entry is then a key string followed by the framed value, or by
     * 0 when the value is null.
     */
    public static <T extends Parcelable> void writeMap(Parcel parcel, int fieldId, Map<String, T> map, int flags) {
        if (null == map) return;
        int i = writeStart(parcel, fieldId);
        parcel.writeInt(map.size());
        for (Map.Entry<String, T> en : map.entrySet()) {
            parcel.writeString(en.getKey());
            if (en.getValue() == null) {
                parcel.writeInt(0);
            } else {
                writeParcelablePart(parcel, en.getValue(), flags);
            }
        }
        writeEnd(parcel, i);
    }

    /**
     * Unlike the other writers, a null source can still emit a header with size 0 when writeEmpty
     * is true. Otherwise the whole data range of p, from 0 to dataSize, is copied in as the field
     * payload.
     */
    public static void write(Parcel parcel, int fieldId, Parcel p, boolean writeEmpty) {
        if (p == null) {
            if (writeEmpty) {
                writeStart(parcel, fieldId, 0);
            }

            return;
        }

        int i = writeStart(parcel, fieldId);
        parcel.appendFrom(p, 0, p.dataSize());
        writeEnd(parcel, i);
    }

    /**
     * Null handling matches the Parcel overload, and the list contents are encoded by
     * Parcel.writeList.
     */
    public static void write(Parcel parcel, int fieldId, List list, boolean writeEmpty) {
        if (list == null) {
            if (writeEmpty) {
                writeStart(parcel, fieldId, 0);
            }

            return;
        }

        int i = writeStart(parcel, fieldId);
        parcel.writeList(list);
        writeEnd(parcel, i);
    }
	
}
